package com.dravitro.smartalarm.ui.fragment;

/**
 * Statistics overview that allows multi-select, without detail pane or record info.
 */
public class AlternateModeFragment extends StatisticsOverviewFragment {

    @Override
    protected boolean showsDetailPane() {
        return false;
    }

    /**
     * Among the three overview modes, only this one enables multi-select.
     */
    @Override
    protected boolean allowsMultiSelect() {
        return true;
    }

    @Override
    protected boolean showsRecordInfo() {
        return false;
    }
}
