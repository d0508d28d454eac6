/*
 * Shows a swipeable set of cross-promotion pages, each a PromoPage subclass, with a dot indicator
 * held in a footer that stays at the pager's bottom. onCreateView builds the pager and the footer.
 * onActivityCreated then attaches a PromoPagerAdapter, links the indicator to the pager with this
 * fragment as page listener, and sets up the host HomeActivity's action bar. The page shown at
 * start, and each page selected later, is reported to AnalyticsTracker as "promo_page_" plus the
 * page index. A page's button opens the URL from its string resource with ACTION_VIEW and records
 * a button press and a "cross promo" event.
 */
package com.dravitro.smartalarm.ui.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravitro.backend.ui.CrmAnalyticsIgnorable;
import com.dravitro.smartalarm.app.AnalyticsTracker;
import com.dravitro.smartalarm.googleplay.free.R;
import com.dravitro.smartalarm.ui.BaseAlarmFragment;
import com.dravitro.smartalarm.ui.HomeActivity;
import com.dravitro.smartalarm.ui.widget.FragmentPagerAdapterBase;
import com.viewpagerindicator.CirclePageIndicator;

public class PromoPagerFragment extends BaseAlarmFragment implements
        ViewPager.OnPageChangeListener, CrmAnalyticsIgnorable {

    /**
     * Set in onCreateView and read later for the adapter, the indicator and the page index sent to
     * analytics.
     */
    private ViewPager pager;
    /**
     * Found inside the footer; stays null if inflating the footer returned null.
     */
    private CirclePageIndicator indicator;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Without this, onOptionsItemSelected would not receive the home button press.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_promo_pager, container,
                false);

        if (rootView != null) {
            pager = (ViewPager) rootView.findViewById(R.id.promo_pager);
            // Clears whatever children the inflated layout gave the pager, so it holds only the
            // footer and the pages the adapter adds.
            pager.removeAllViews();

            View footer = inflater.inflate(R.layout.include_promo_pager_footer, pager, false);
            if (footer != null) {
                indicator = (CirclePageIndicator) footer
                        .findViewById(R.id.pager_indicator);

                ViewPager.LayoutParams
                        params = new ViewPager.LayoutParams();
                params.width = ViewPager.LayoutParams.MATCH_PARENT;
                params.height = ViewPager.LayoutParams.WRAP_CONTENT;
                // As a decor view the footer is laid out as a fixed strip at the gravity's edge
                // instead of being counted as a page, so it stays in place while pages swipe.
                params.isDecor = true;
                params.gravity = Gravity.BOTTOM;
                // Index -1 appends the footer after any existing children.
                pager.addView(footer, -1, params);
            }
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        PromoPagerAdapter adapter = new PromoPagerAdapter(getFragmentManager());
        adapter.clearFragments(pager.getId());
        pager.setAdapter(adapter);
        indicator.setViewPager(pager);
        // CirclePageIndicator registers itself as the pager's listener in setViewPager and
        // forwards page events to the listener set here, so the listener goes on the indicator and
        // not on the pager.
        indicator.setOnPageChangeListener(this);
        // With getCount fixed at 2 the dots are shown; an adapter with a single page would hide
        // them.
        indicator.setVisibility(adapter.getCount() > 1 ? View.VISIBLE : View.GONE);

        Activity activity = getActivity();
        if (activity != null) {
            if (activity instanceof HomeActivity) {
                ActionBar actionBar = activity.getActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }

                HomeActivity homeActivity = (HomeActivity) activity;
                // The drawer toggle stays enabled while home-as-up is also turned on; a home press
                // is handled in onOptionsItemSelected as a back press.
                homeActivity.setDrawerIndicatorEnabled(true);
                homeActivity.setOptionsMenuVisible(false);
                homeActivity.setActionBarTitle(getString(R.string.menu_promo));
            }
        } else {
            // Reached only when getActivity returns null at this point in the lifecycle.
            throw new IllegalStateException("Fragment " + this + " not attached to Activity");
        }

        // Reports the page showing at start; onPageSelected reports every later change.
        AnalyticsTracker.sendAppView(getActivity(), "promo_page_" + pager.getCurrentItem());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The action bar's home button behaves like the back key.
            case android.R.id.home:
                Activity activity = getActivity();
                if (activity != null) {
                    activity.onBackPressed();
                }
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Page events can arrive after the fragment has been removed; isAdded guards the
        // getActivity call that the tracker needs.
        if (isAdded()) {
            if (pager != null) {
                // The logged index is read from the pager, not taken from the position argument.
                AnalyticsTracker.sendAppView(getActivity(), "promo_page_" + pager.getCurrentItem());
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Base for one promo page: a subclass only fills the protected fields in its constructor, and
     * onCreateView and onClick read them. The constructor runs before the framework calls
     * onCreateView, so the fields are set by the time the view is bound. Each resource id must be
     * set, because 0 is not a valid Android resource and setText or getString would throw
     * Resources.NotFoundException.
     */
    public static abstract class PromoPage extends BaseAlarmFragment implements View.OnClickListener, CrmAnalyticsIgnorable {

        protected int iconRes;
        protected int titleRes;
        protected int descriptionRes;
        protected int urlRes;
        protected int buttonTextRes;
        /**
         * eventName goes to sendButtonPress; analyticsLabel is the label of the "menu" / "cross
         * promo" event.
         */
        protected String eventName;
        protected String analyticsLabel;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_promo_page, container,
                    false);

            if (rootView != null) {
                ImageView icon = (ImageView) rootView
                        .findViewById(R.id.promo_icon);
                TextView title = (TextView) rootView
                        .findViewById(android.R.id.text1);
                TextView description = (TextView) rootView
                        .findViewById(android.R.id.text2);
                final TextView getNow = (TextView) rootView
                        .findViewById(R.id.promo_get_now);

                if (getNow != null) {
                    getNow.setText(buttonTextRes);
                    getNow.setOnClickListener(this);
                }

                if (icon != null) {
                    icon.setImageResource(iconRes);
                    // The description string also serves as the image's accessibility content
                    // description.
                    icon.setContentDescription(getString(descriptionRes));
                }

                if (title != null) {
                    title.setText(titleRes);
                }
                if (description != null) {
                    description.setText(descriptionRes);
                }
            }

            return rootView;
        }

        @Override
        public void onClick(View view) {
            // getString and startActivity need an attached fragment, so clicks after detach do
            // nothing.
            if (isAdded()) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(getString(urlRes)));
                // FLAG_ACTIVITY_NEW_TASK starts the viewer in its own task, apart from this app's
                // back stack.
                startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                AnalyticsTracker.sendButtonPress(getActivity(), eventName);
                AnalyticsTracker.sendEvent(
                        getActivity(),
                        "menu",
                        "cross promo",
                        analyticsLabel);
            }
        }
    }

    public static class MovesTrackerPromo extends PromoPage {
        public MovesTrackerPromo() {
            iconRes = R.drawable.promo_movestracker_android;
            titleRes = R.string.promo_movestracker_title;
            descriptionRes = R.string.promo_movestracker_description;
            urlRes = R.string.promo_movestracker_url;
            buttonTextRes = R.string.promo_get_now;
            eventName = "open_movestracker_from_promo";
            analyticsLabel = "move tracker";
        }
    }

    public static class YogaPromo extends PromoPage {
        public YogaPromo() {
            iconRes = R.drawable.promo_yoga_studio;
            titleRes = R.string.promo_yoga_studio_title;
            descriptionRes = R.string.promo_yoga_studio_description;
            urlRes = R.string.promo_yoga_studio_url;
            buttonTextRes = R.string.promo_get_now;
            eventName = "open_yoga_from_promo";
            analyticsLabel = "yoga";
        }
    }

    /**
     * Builds a new page fragment on each getItem call: position 0 is YogaPromo and 1 is
     * MovesTrackerPromo. getCount must agree with the switch, because any other position returns
     * null.
     */
    private static class PromoPagerAdapter extends FragmentPagerAdapterBase {

        public PromoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new YogaPromo();

                case 1:
                    return new MovesTrackerPromo();

                default:
                    return null;
            }
        }
    }
}
