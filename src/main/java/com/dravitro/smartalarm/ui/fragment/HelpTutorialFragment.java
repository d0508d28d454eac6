/*
 * Tutorial pager that treats the action bar home item as a back press on the host activity and
 * passes every other item to the parent implementation.
 */
package com.dravitro.smartalarm.ui.fragment;

import android.app.Activity;
import android.view.MenuItem;

public class HelpTutorialFragment extends TutorialPagerFragment {

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home: {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.onBackPressed();
                }
                result = true;
                break;
            }
            default: {
                result = super.onOptionsItemSelected(item);
            }
        }
        return result;
    }
}
