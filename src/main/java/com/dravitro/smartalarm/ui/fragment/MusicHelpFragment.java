/*
 * Upgrade pager variant that, inside HomeActivity, titles the action bar with the music menu
 * string, and in any host selects pager item 2 once the parent setup has run.
 */
package com.dravitro.smartalarm.ui.fragment;

import android.app.Activity;
import android.os.Bundle;

import com.dravitro.smartalarm.googleplay.free.R;
import com.dravitro.smartalarm.ui.HomeActivity;

@Deprecated
public class MusicHelpFragment extends UpgradeFragment {
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Activity activity = getActivity();
        if (activity instanceof HomeActivity) {
            HomeActivity homeActivity = (HomeActivity) activity;
            homeActivity.setActionBarTitle(getString(R.string.menu_music));
        }

        getPager().setCurrentItem(2);
    }
}
