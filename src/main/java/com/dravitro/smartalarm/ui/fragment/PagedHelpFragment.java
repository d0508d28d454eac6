/*
 * Upgrade pager variant that turns off the HomeActivity drawer indicator and opens the pager at
 * the page given by the "page" argument.
 */
package com.dravitro.smartalarm.ui.fragment;

import android.app.Activity;
import android.os.Bundle;

import com.dravitro.smartalarm.ui.HomeActivity;

@Deprecated
public class PagedHelpFragment extends UpgradeFragment {


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Activity activity = getActivity();
        if (activity instanceof HomeActivity) {
            HomeActivity homeActivity = (HomeActivity) activity;
            homeActivity.setDrawerIndicatorEnabled(false);
        }

        getPager().setCurrentItem(getPageArgument());
    }

    /**
     * Missing arguments or a missing "page" key both give page 0.
     */
    private int getPageArgument() {
        Bundle args = getArguments();
        return args != null ? args.getInt("page") : 0;
    }
}
