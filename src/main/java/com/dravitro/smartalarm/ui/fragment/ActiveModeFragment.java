package com.dravitro.smartalarm.ui.fragment;

/**
 * Statistics overview that shows the detail pane only.
 */
public class ActiveModeFragment extends StatisticsOverviewFragment {

    /**
     * Among the three overview modes, only this one shows the detail pane.
     */
    @Override
    protected boolean showsDetailPane() {
        return true;
    }

    @Override
    protected boolean allowsMultiSelect() {
        return false;
    }

    @Override
    protected boolean showsRecordInfo() {
        return false;
    }
}
