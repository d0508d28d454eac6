package com.dravitro.smartalarm.ui.fragment;

/**
 * Statistics overview that shows record info, without detail pane or multi-select.
 */
public class DefaultModeFragment extends StatisticsOverviewFragment {

    /**
     * Only these three flags differ among DefaultModeFragment, ActiveModeFragment and
     * AlternateModeFragment.
     */
    @Override
    protected boolean showsDetailPane() {
        return false;
    }

    @Override
    protected boolean allowsMultiSelect() {
        return false;
    }

    @Override
    protected boolean showsRecordInfo() {
        return true;
    }
}
