/*
 * Decides which screen fragment the activity shows and keeps the navigation drawer in step with
 * that choice. Menu taps, back presses, alarm load and selection callbacks, and the public show
 * methods all go through selectItem. selectItem applies the tutorial and upgrade redirects, builds
 * the fragment and tag for an integer id, and hands both to the Navigator set by the host. The
 * controller keeps the selected id, its arguments, the selected alarm and the tutorial state,
 * writes them to a Bundle in save and reads them back in its constructor. setNavigator must run
 * before any fragment is actually created, and the nested LinkHandler separately turns link
 * strings into purchase, action, browser and store intents.
 */
package com.dravitro.smartalarm.ui.widget;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.URLUtil;

import com.dravitro.backend.sync.UserAccountManager;
import com.dravitro.smartalarm.app.AnalyticsTracker;
import com.dravitro.smartalarm.app.MarketProducts2;
import com.dravitro.smartalarm.constants.AlarmState;
import com.dravitro.smartalarm.constants.LaunchState;
import com.dravitro.smartalarm.googleplay.free.R;
import com.dravitro.smartalarm.provider.domain.Alarm;
import com.dravitro.smartalarm.sync.SyncAdapter;
import com.dravitro.smartalarm.ui.ActivityHost;
import com.dravitro.smartalarm.ui.helper.MessageNotifier;
import com.dravitro.smartalarm.ui.fragment.ActiveModeFragment;
import com.dravitro.smartalarm.ui.fragment.AlarmPagerFragment;
import com.dravitro.smartalarm.ui.fragment.AlternateModeFragment;
import com.dravitro.smartalarm.ui.fragment.AlertFragment;
import com.dravitro.smartalarm.ui.fragment.CustomSleepModeFragment;
import com.dravitro.smartalarm.ui.fragment.DefaultModeFragment;
import com.dravitro.smartalarm.ui.fragment.MusicFragment;
import com.dravitro.smartalarm.ui.fragment.MusicPickerFragment;
import com.dravitro.smartalarm.ui.fragment.MusicHelpFragment;
import com.dravitro.smartalarm.ui.fragment.PagedHelpFragment;
import com.dravitro.smartalarm.ui.fragment.PromoPagerFragment;
import com.dravitro.smartalarm.ui.fragment.ReportTimePeriodFragment;
import com.dravitro.smartalarm.ui.fragment.ReportWeekdayFragment;
import com.dravitro.smartalarm.ui.fragment.ReportsGraphFragment;
import com.dravitro.smartalarm.ui.fragment.SettingsFragment;
import com.dravitro.smartalarm.ui.fragment.SleepModeFragment;
import com.dravitro.smartalarm.ui.fragment.SleepRecordFragment;
import com.dravitro.smartalarm.ui.fragment.TestFragment;
import com.dravitro.smartalarm.ui.fragment.TutorialFragment;
import com.dravitro.smartalarm.ui.fragment.TrialInfoFragment;
import com.dravitro.smartalarm.ui.fragment.TwoPanelReportsFragment;
import com.dravitro.smartalarm.ui.fragment.UpgradeFragment;
import com.dravitro.smartalarm.ui.fragment.WatchFragment;
import com.dravitro.smartalarm.ui.fragment.WeatherFragment;
import com.dravitro.smartalarm.util.FacebookShare;

import java.util.List;

public class MainMenuController implements View.OnClickListener {

    // Fragment ids
    private static final int FRAGMENT_ALARMS_LIST = 0;
    private static final int FRAGMENT_MUSIC = 1;
    private static final int FRAGMENT_STATISTICS = 2;
    private static final int FRAGMENT_SETTINGS = 3;
    private static final int FRAGMENT_CROSS_PROMO = 4;
    private static final int FRAGMENT_UPGRADE = 5;
    /**
     * FRAGMENT_SUPPORT has no fragment class or tag, so createFragment and getFragmentTag both
     * throw for it. selectItem handles it in its own branch before either of them is reached.
     */
    private static final int FRAGMENT_SUPPORT = 6;
    private static final int FRAGMENT_ALARM_SLEEP_MODE = 7;
    private static final int FRAGMENT_ALARM_CUSTOM_SLEEP_MODE = 8;
    private static final int FRAGMENT_STATISTICS_DAY = 9;
    private static final int FRAGMENT_ALARM_TRACK = 10;
    private static final int FRAGMENT_TEST = 11;
    private static final int FRAGMENT_WEATHER = 12;
    private static final int FRAGMENT_WATCH = 13;
    private static final int FRAGMENT_SLEEP_RECORD = 14;
    private static final int FRAGMENT_ALERT = 15;
    private static final int FRAGMENT_HELP = 16;
    private static final int FRAGMENT_TUTORIAL = 17;
    /**
     * The ids are not contiguous: 18, 19, 21, 22 and 25 to 27 have no constant in this class. A
     * switch default, not a range check, is what rejects an unknown id in createFragment and
     * getFragmentTag.
     */
    private static final int FRAGMENT_UPGRADE_PAGE = 20;
    private static final int FRAGMENT_UPGRADE_MUSIC = 23;
    private static final int FRAGMENT_TRIAL_INFO = 24;
    private static final int FRAGMENT_LAUNCH_TUTORIAL = 28;
    private static final int FRAGMENT_REPORTS = 29;
    private static final int FRAGMENT_REPORT_SLEEP_QUALITY = 30;
    private static final int FRAGMENT_REPORT_SLEEP_QUALITY_WEEKDAY = 31;
    private static final int FRAGMENT_REPORT_TIME_IN_BED = 32;
    private static final int FRAGMENT_REPORT_TIME_IN_BED_WEEKDAY = 33;
    private static final int FRAGMENT_REPORT_TIME_TO_BED = 34;
    private static final int FRAGMENT_REPORT_TIME_TO_BED_WEEKDAY = 35;

    /**
     * Created along with the controller. Its handleTrialIntent calls the outer selectItem, so it
     * reads and changes this controller's state.
     */
    private final IntentHandler intentHandler = new IntentHandler();

    private final View alarmItem;
    private final View musicItem;
    private final View statisticsItem;
    private final View reportsItem;
    private final View settingsItem;
    private final View promoItem;
    private final UpgradeMenuView upgradeItem;
    private final View helpItem;
    private final View supportItem;

    private final ActionBarDrawerToggle drawerToggle;
    /**
     * Read from a boolean resource in the constructor. It is used only to decide whether the alarm
     * list may sit in the two-panel layout (see isTwoPanelCompatible).
     */
    private final boolean showAdOnAlarmScreen;
    /**
     * Holds tutorialCompleted, which selectItem checks for every id that is not an alarm detail
     * screen or the launch tutorial. save writes it to the Bundle, and the constructor restores
     * it.
     */
    private final LaunchState alarmPreferences;
    private final MarketProducts2 appSettings;

    /**
     * Arguments of the most recently selected screen. selectFragmentForAlarm passes them again
     * when it reopens the current non-detail screen, showStatisticsDay overwrites them in
     * two-panel mode, and save stores them across recreation.
     */
    private Bundle fragmentArguments;
    /**
     * Last alarm given to onAlarmSelected or to a non-null selectFragmentForAlarm call. Back
     * handling for weather and custom sleep mode rebuilds its target from this value, and it stays
     * null until one of those calls sets it.
     */
    private Alarm selectedAlarm;
    /**
     * Comes from a resource. It picks the statistics fragment classes and changes both the back
     * target of the day view and the behaviour of showStatisticsDay.
     */
    private final boolean twoPanelEnabled;

    /**
     * Null until setNavigator runs. While it is null, selectItem still records the id and
     * arguments and updates the menu highlight, but it creates no fragment.
     */
    private Navigator navigator;
    private Activity activity;
    private final DrawerLayoutWrapper drawerLayout;
    /**
     * The two-panel value saved by the previous instance. shouldReloadFragment compares it with
     * twoPanelEnabled to notice a layout change across recreation. It starts false when there is
     * no saved state.
     */
    private boolean twoPanelShown;
    /**
     * -1 means no screen has been selected yet. selectFragmentForAlarm maps -1 to the alarm list,
     * and getFragmentTag has no tag for it.
     */
    private int selectedFragmentId = -1;

    /**
     * Drawer destinations. selectItem moves the menu highlight only for these ids.
     */
    public static boolean isTopLevel(int fragmentId) {
        switch (fragmentId) {
        case FRAGMENT_ALARMS_LIST:
        case FRAGMENT_MUSIC:
        case FRAGMENT_STATISTICS:
        case FRAGMENT_SETTINGS:
        case FRAGMENT_CROSS_PROMO:
        case FRAGMENT_UPGRADE:
        case FRAGMENT_HELP:
        case FRAGMENT_UPGRADE_MUSIC:
        case FRAGMENT_REPORTS:
            return true;

        default:
            return false;
        }
    }

    /**
     * Returns a new fragment for each call. args are attached only in some cases: the alarm list,
     * music, settings, promo, upgrade, upgrade music, reports and trial info fragments ignore args
     * even when they are non-null. Any id with no case, FRAGMENT_SUPPORT included, throws
     * IllegalArgumentException.
     */
    private static Fragment createFragment(int fragmentId, Bundle args, boolean twoPanelEnabled) {
        Fragment fragment = null;
        switch (fragmentId) {
        case FRAGMENT_ALARMS_LIST:
            fragment = new AlarmPagerFragment();
            break;
        case FRAGMENT_MUSIC:
            fragment = new MusicFragment();
            break;
        case FRAGMENT_STATISTICS:
            // With two panels, both statistics ids use ActiveModeFragment. With one panel, the
            // overview uses AlternateModeFragment and the day view (below) uses
            // DefaultModeFragment.
            if (twoPanelEnabled) {
                fragment = new ActiveModeFragment();
            } else {
                fragment = new AlternateModeFragment();
            }
            fragment.setArguments(args);
            break;
        case FRAGMENT_SETTINGS:
            fragment = new SettingsFragment();
            break;
        case FRAGMENT_CROSS_PROMO:
            fragment = new PromoPagerFragment();
            break;
        case FRAGMENT_UPGRADE:
            fragment = new UpgradeFragment();
            break;
        case FRAGMENT_ALARM_SLEEP_MODE:
            fragment = new SleepModeFragment();
            fragment.setArguments(args);
            break;
        case FRAGMENT_ALARM_CUSTOM_SLEEP_MODE:
            fragment = new CustomSleepModeFragment();
            fragment.setArguments(args);
            break;
        case FRAGMENT_STATISTICS_DAY:
            if (twoPanelEnabled) {
                fragment = new ActiveModeFragment();
            } else {
                fragment = new DefaultModeFragment();
            }
            fragment.setArguments(args);
            break;
        case FRAGMENT_ALARM_TRACK:
            fragment = new MusicPickerFragment();
            fragment.setArguments(args);
            break;
        case FRAGMENT_TEST:
            fragment = new TestFragment();
            fragment.setArguments(args);
            break;
        case FRAGMENT_WEATHER:
            fragment = new WeatherFragment();
            fragment.setArguments(args);
            break;
        case FRAGMENT_WATCH:
            fragment = new WatchFragment();
            fragment.setArguments(args);
            break;
        case FRAGMENT_SLEEP_RECORD:
            fragment = new SleepRecordFragment();
            fragment.setArguments(args);
            break;
        case FRAGMENT_ALERT:
            fragment = new AlertFragment();
            fragment.setArguments(args);
            break;
        case FRAGMENT_HELP:
            fragment = new PagedHelpFragment();
            fragment.setArguments(args);
            break;
        case FRAGMENT_TUTORIAL:
            fragment = new TutorialFragment();
            fragment.setArguments(args);
            break;
        // Uses the same PagedHelpFragment class as FRAGMENT_HELP. The two differ only in the args
        // they receive and the tag from getFragmentTag.
        case FRAGMENT_UPGRADE_PAGE:
            fragment = new PagedHelpFragment();
            fragment.setArguments(args);
            break;
        case FRAGMENT_UPGRADE_MUSIC:
            fragment = new MusicHelpFragment();
            break;
        case FRAGMENT_LAUNCH_TUTORIAL:
            fragment = new TutorialFragment();
            fragment.setArguments(args);
            break;
        case FRAGMENT_REPORTS:
            fragment = new TwoPanelReportsFragment();
            break;
        case FRAGMENT_TRIAL_INFO:
            fragment = new TrialInfoFragment();
            break;
        // The three report ids share one fragment class, and so do the three weekday ids below.
        // The report kind travels in the args built by showFragmentWithArgs, and each id still
        // gets its own tag.
        case FRAGMENT_REPORT_SLEEP_QUALITY:
        case FRAGMENT_REPORT_TIME_IN_BED:
        case FRAGMENT_REPORT_TIME_TO_BED:
            fragment = new ReportTimePeriodFragment();
            fragment.setArguments(args);
            break;
        case FRAGMENT_REPORT_SLEEP_QUALITY_WEEKDAY:
        case FRAGMENT_REPORT_TIME_IN_BED_WEEKDAY:
        case FRAGMENT_REPORT_TIME_TO_BED_WEEKDAY:
            fragment = new ReportWeekdayFragment();
            fragment.setArguments(args);
            break;
        default:
            throw new IllegalArgumentException("Unknown position: " + fragmentId);
        }
        return fragment;
    }

    /**
     * Gives the tag the navigator files the fragment under. selectItem also passes it to switchTo
     * to find a screen that is already shown, so each id here has a distinct tag. Unknown ids
     * throw, as in createFragment.
     */
    private static String getFragmentTag(int fragmentId) {
        String tag = null;
        switch (fragmentId) {
        case FRAGMENT_ALARMS_LIST:
            tag = "alarm";
            break;
        case FRAGMENT_MUSIC:
            tag = "music";
            break;
        case FRAGMENT_STATISTICS:
            tag = "statistics_overview_days";
            break;
        case FRAGMENT_SETTINGS:
            tag = "settings";
            break;
        case FRAGMENT_CROSS_PROMO:
            tag = "promo";
            break;
        case FRAGMENT_UPGRADE:
            tag = "upgrade";
            break;
        case FRAGMENT_ALARM_SLEEP_MODE:
            tag = "alarm_sleep_mode";
            break;
        case FRAGMENT_ALARM_CUSTOM_SLEEP_MODE:
            tag = "alarm_custom_sleep_mode";
            break;
        case FRAGMENT_STATISTICS_DAY:
            tag = "statistics_overview_day";
            break;
        case FRAGMENT_ALARM_TRACK:
            tag = "alarm_music_track_internal";
            break;
        case FRAGMENT_TEST:
            tag = "settings_test";
            break;
        case FRAGMENT_WEATHER:
            tag = "weather";
            break;
        case FRAGMENT_WATCH:
            tag = "watch";
            break;
        case FRAGMENT_SLEEP_RECORD:
            tag = "sleep_record";
            break;
        case FRAGMENT_ALERT:
            tag = "alert";
            break;
        case FRAGMENT_HELP:
            tag = "help";
            break;
        case FRAGMENT_TUTORIAL:
            tag = "tutorial";
            break;
        case FRAGMENT_UPGRADE_PAGE:
            tag = "upgrade_page";
            break;
        case FRAGMENT_UPGRADE_MUSIC:
            tag = "upgrade_music";
            break;
        case FRAGMENT_LAUNCH_TUTORIAL:
            tag = "launch_tutorial";
            break;
        case FRAGMENT_REPORTS:
            tag = "reports";
            break;
        case FRAGMENT_REPORT_SLEEP_QUALITY:
            tag = "report_sleep_quality";
            break;
        case FRAGMENT_REPORT_SLEEP_QUALITY_WEEKDAY:
            tag = "report_sleep_quality_weekday";
            break;
        case FRAGMENT_REPORT_TIME_IN_BED:
            tag = "report_time_in_bed";
            break;
        case FRAGMENT_REPORT_TIME_IN_BED_WEEKDAY:
            tag = "report_time_in_bed_weekday";
            break;
        case FRAGMENT_REPORT_TIME_TO_BED:
            tag = "report_time_to_bed";
            break;
        case FRAGMENT_REPORT_TIME_TO_BED_WEEKDAY:
            tag = "report_time_to_bed_weekday";
            break;
        case FRAGMENT_TRIAL_INFO:
            tag = "trial_info";
            break;
        default:
            throw new IllegalArgumentException("Unknown position: " + fragmentId);
        }
        return tag;
    }

    /**
     * Screens that need a specific alarm. selectItem lets them past the tutorial check, and
     * selectFragmentForAlarm never reopens them without an alarm.
     */
    private static boolean isAlarmDetailFragment(int position) {
        boolean isAlarmDetailFragment = false;
        switch (position) {
        case FRAGMENT_WATCH:
        case FRAGMENT_SLEEP_RECORD:
        case FRAGMENT_ALERT:
            isAlarmDetailFragment = true;
            break;
        default:
            isAlarmDetailFragment = false;
            break;
        }
        return isAlarmDetailFragment;
    }

    /**
     * Tells the navigator whether the screen may appear in the two-panel layout. The alarm list
     * follows the show_ad_on_alarm_screen resource, and the listed promo, upgrade, sleep mode,
     * watch and tutorial screens always return false. Every other id returns true, including ids
     * with no constant.
     */
    private static boolean isTwoPanelCompatible(int fragmentId, boolean showAdOnAlarmScreen) {
        switch (fragmentId) {
        case FRAGMENT_ALARMS_LIST:
            return showAdOnAlarmScreen;
        case FRAGMENT_CROSS_PROMO:
        case FRAGMENT_UPGRADE:
        case FRAGMENT_ALARM_SLEEP_MODE:
        case FRAGMENT_WATCH:
        case FRAGMENT_TUTORIAL:
        case FRAGMENT_UPGRADE_PAGE:
        case FRAGMENT_UPGRADE_MUSIC:
        case FRAGMENT_LAUNCH_TUTORIAL:
            return false;
        default:
            return true;
        }
    }

    /**
     * Maps the current screen to its parent screen and returns true when it navigated. The alarm
     * list, watch, sleep record, alert, launch tutorial and -1 have no case, so the method returns
     * false and leaves the press to the caller.
     */
    public boolean onBackPressed() {
        Log.d(null, "onBackPressed(" + alarmPreferences + ") selectedFragmentId:" + selectedFragmentId);
        Log.d(null, "onBackPressed(" + alarmPreferences.tutorialCompleted + ")");
        boolean handled = true;
        switch (selectedFragmentId) {
        case FRAGMENT_MUSIC:
        case FRAGMENT_STATISTICS:
        case FRAGMENT_SETTINGS:
        case FRAGMENT_CROSS_PROMO:
        case FRAGMENT_UPGRADE:
        case FRAGMENT_HELP:
        case FRAGMENT_UPGRADE_MUSIC:
        case FRAGMENT_REPORTS:
        case FRAGMENT_TRIAL_INFO:
            // Top-level drawer screens and trial info all return to the alarm list. That call
            // still passes through selectItem, so an unfinished tutorial turns it into the launch
            // tutorial instead.
            showAlarm();
            break;
        case FRAGMENT_TUTORIAL:
            // the tutorial is shown again until it is completed
            if (!alarmPreferences.tutorialCompleted) {
                showTutorial();
            } else {
                showAlarm();
            }
            break;
        case FRAGMENT_REPORT_SLEEP_QUALITY:
        case FRAGMENT_REPORT_SLEEP_QUALITY_WEEKDAY:
        case FRAGMENT_REPORT_TIME_IN_BED:
        case FRAGMENT_REPORT_TIME_IN_BED_WEEKDAY:
        case FRAGMENT_REPORT_TIME_TO_BED:
        case FRAGMENT_REPORT_TIME_TO_BED_WEEKDAY:
            // A single report view returns to the combined reports screen rather than to the alarm
            // list.
            showReports();
            break;
        case FRAGMENT_ALARM_TRACK:
            showAlarm();
            break;
        // With two panels the day view uses the same ActiveModeFragment as the overview, so back
        // goes straight to the alarm list. With one panel it returns to the statistics overview.
        case FRAGMENT_STATISTICS_DAY:
            if (twoPanelEnabled) {
                showAlarm();
            } else {
                showStatistics();
            }
            break;
        case FRAGMENT_WEATHER:
            // Rebuilds the screen that suits selectedAlarm. With a non-null alarm this opens the
            // watch, alert or sleep record screen according to the alarm's state.
            selectFragmentForAlarm(selectedAlarm);
            break;
        case FRAGMENT_TEST:
            showSettings();
            break;
        case FRAGMENT_UPGRADE_PAGE:
            showAlarm();
            break;
        case FRAGMENT_ALARM_SLEEP_MODE:
            showAlarm();
            break;
        case FRAGMENT_ALARM_CUSTOM_SLEEP_MODE:
            // Custom sleep mode steps back to the plain sleep mode screen, whose arguments are
            // rebuilt from selectedAlarm.
            showSleepMode(SleepModeFragment.createArguments(selectedAlarm));
            break;
        default:
            handled = false;
            break;
        }
        return handled;
    }

    /**
     * Returns true for every defined id except FRAGMENT_SUPPORT and FRAGMENT_LAUNCH_TUTORIAL, and
     * false for -1. It is true for the alarm list even though onBackPressed returns false for that
     * id.
     */
    public boolean canGoBack() {
        boolean canGoBack = false;
        switch (selectedFragmentId) {
        case FRAGMENT_ALARMS_LIST:
        case FRAGMENT_MUSIC:
        case FRAGMENT_STATISTICS:
        case FRAGMENT_SETTINGS:
        case FRAGMENT_CROSS_PROMO:
        case FRAGMENT_UPGRADE:
        case FRAGMENT_ALARM_SLEEP_MODE:
        case FRAGMENT_ALARM_CUSTOM_SLEEP_MODE:
        case FRAGMENT_STATISTICS_DAY:
        case FRAGMENT_ALARM_TRACK:
        case FRAGMENT_TEST:
        case FRAGMENT_WEATHER:
        case FRAGMENT_WATCH:
        case FRAGMENT_SLEEP_RECORD:
        case FRAGMENT_ALERT:
        case FRAGMENT_HELP:
        case FRAGMENT_TUTORIAL:
        case FRAGMENT_UPGRADE_PAGE:
        case FRAGMENT_UPGRADE_MUSIC:
        case FRAGMENT_REPORTS:
        case FRAGMENT_TRIAL_INFO:
        case FRAGMENT_REPORT_SLEEP_QUALITY:
        case FRAGMENT_REPORT_SLEEP_QUALITY_WEEKDAY:
        case FRAGMENT_REPORT_TIME_IN_BED:
        case FRAGMENT_REPORT_TIME_IN_BED_WEEKDAY:
        case FRAGMENT_REPORT_TIME_TO_BED:
        case FRAGMENT_REPORT_TIME_TO_BED_WEEKDAY:
            canGoBack = true;
            break;
        default:
            canGoBack = false;
            break;
        }
        return canGoBack;
    }

    /**
     * Checks the launching intent for a trial link and selects the trial info screen if one is
     * found. A fragment is created for it only if setNavigator has already run. Otherwise only the
     * id is recorded.
     */
    public void onActivityCreated(Activity activity) {
        intentHandler.handleTrialIntent(activity);
    }

    public void onActivityStopped(Activity activity) {
        //stub method
    }

    /**
     * Writes the same keys the constructor reads back. two_panel stores the current resource
     * value, so the next instance can tell whether the layout changed.
     */
    public void save(Bundle outState) {
        alarmPreferences.saveToBundle(outState);
        outState.putInt("fragment_id", selectedFragmentId);
        outState.putBundle("fragment_arguments", fragmentArguments);
        outState.putParcelable("alarm", selectedAlarm);
        outState.putBoolean("two_panel", twoPanelEnabled);
    }

    public void onRestoreState(Bundle savedInstanceState) {
        //stub method
    }

    /**
     * Makes the toggle's indicator match whether the drawer is currently open.
     */
    public void syncDrawerState() {
        drawerToggle.syncState();
    }

    public void onDestroy() {
        //stub method
    }

    public void onDrawerConfigChanged(Configuration newConfig) {
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * When home is pressed while the left drawer is closed, any other open drawer is closed first.
     * The toggle then handles the item, and its answer is returned so the caller knows whether the
     * item was consumed.
     */
    public boolean onMenuItemSelected(MenuItem item) {
        if (item != null && item.getItemId() == android.R.id.home && !drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawers();
        }
        return drawerToggle.onOptionsItemSelected(item);
    }

    /**
     * Upgrade taps send no analytics event. Support goes through the branch in selectItem that
     * opens no fragment.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.menu_alarm:
            // Each analytics event is sent after selectItem returns. It is sent whatever redirect
            // selectItem applied, so a music tap before the tutorial is done still logs music even
            // though the launch tutorial opens.
            selectItem(FRAGMENT_ALARMS_LIST, null);
            AnalyticsTracker.sendEvent(activity, "menu", "tap", "alarm");
            break;
        case R.id.menu_music:
            selectItem(FRAGMENT_MUSIC, null);
            AnalyticsTracker.sendEvent(activity, "menu", "tap", "music");
            break;
        case R.id.menu_statistics:
            selectItem(FRAGMENT_STATISTICS, null);
            AnalyticsTracker.sendEvent(activity, "menu", "tap", "statistic");
            break;
        case R.id.menu_upgrade:
            selectItem(FRAGMENT_UPGRADE, null);
            break;
        case R.id.menu_help:
            selectItem(FRAGMENT_HELP, null);
            AnalyticsTracker.sendEvent(activity, "menu", "tap", "help");
            break;
        case R.id.menu_reports:
            selectItem(FRAGMENT_REPORTS, null);
            AnalyticsTracker.sendEvent(activity, "menu", "tap", "reports");
            break;
        case R.id.menu_promo:
            selectItem(FRAGMENT_CROSS_PROMO, null);
            AnalyticsTracker.sendEvent(activity, "menu", "tap", "cross promo");
            break;
        case R.id.menu_settings:
            selectItem(FRAGMENT_SETTINGS, null);
            AnalyticsTracker.sendEvent(activity, "menu", "tap", "setting");
            break;
        case R.id.menu_support:
            selectItem(FRAGMENT_SUPPORT, null);
            AnalyticsTracker.sendEvent(activity, "menu", "tap", "support");
            break;
        default:
            break;
        }
    }

    /**
     * Looks up the drawer views in the activity's content, so the layout must already be set. It
     * restores the saved state when there is one, and otherwise loads the tutorial state from
     * default shared preferences. No fragment is shown here: only the menu highlight is set for
     * the restored id, and nothing is highlighted for -1 or for ids without a menu item.
     */
    public MainMenuController(Activity activity, Bundle savedInstanceState, MarketProducts2 appSettings) {
        this.activity = activity;

        alarmItem = activity.findViewById(R.id.menu_alarm);
        musicItem = activity.findViewById(R.id.menu_music);
        statisticsItem = activity.findViewById(R.id.menu_statistics);
        reportsItem = activity.findViewById(R.id.menu_reports);
        settingsItem = activity.findViewById(R.id.menu_settings);
        promoItem = activity.findViewById(R.id.menu_promo);
        // The upgrade view is cast to UpgradeMenuView here and to DrawerLayout.DrawerListener
        // below, so the view in the layout must be both.
        upgradeItem = (UpgradeMenuView) activity.findViewById(R.id.menu_upgrade);
        helpItem = activity.findViewById(R.id.menu_help);
        supportItem = activity.findViewById(R.id.menu_support);

        alarmItem.setOnClickListener(this);
        musicItem.setOnClickListener(this);
        statisticsItem.setOnClickListener(this);
        reportsItem.setOnClickListener(this);
        settingsItem.setOnClickListener(this);
        promoItem.setOnClickListener(this);
        upgradeItem.setOnClickListener(this);
        helpItem.setOnClickListener(this);
        supportItem.setOnClickListener(this);

        // The lock and disabled overlays on the music item are always hidden.
        activity.findViewById(R.id.menu_music_lock).setVisibility(View.GONE);
        activity.findViewById(R.id.menu_music_disabled).setVisibility(View.GONE);

        // The root view is cast to DrawerLayoutWrapper. Three listeners are registered on it for
        // the left drawer: the toggle, the upgrade view and an analytics listener that reports
        // each opening.
        drawerLayout = (DrawerLayoutWrapper) activity.findViewById(R.id.drawer_root);
        drawerToggle = new ActionBarDrawerToggle(activity, drawerLayout, R.drawable.ic_drawer, R.string.drawer_open,
                R.string.drawer_close);
        drawerLayout.addListenerForGravity(drawerToggle, Gravity.LEFT);
        drawerLayout.addListenerForGravity((DrawerLayout.DrawerListener) upgradeItem, Gravity.LEFT);
        drawerLayout.addListenerForGravity(new DrawerLayout.SimpleDrawerListener() {

            @Override
            public void onDrawerOpened(View drawerView) {
                AnalyticsTracker.sendAppView(drawerView.getContext(), "main_menu");
                AnalyticsTracker.sendEvent(drawerView.getContext(), "menu", "open", null);
            }

        }, Gravity.LEFT);

        this.appSettings = appSettings;

        // The upgrade item is enabled from appSettings here, and again whenever
        // refreshPurchaseState runs.
        upgradeItem.setEnable(appSettings.isUpgradeAvailable2());
        showAdOnAlarmScreen = activity.getResources().getBoolean(R.bool.show_ad_on_alarm_screen);

        alarmPreferences = new LaunchState(PreferenceManager.getDefaultSharedPreferences(this.activity));

        twoPanelEnabled = activity.getResources().getBoolean(R.bool.show_statistics_two_panel);

        // Saved values replace the defaults. twoPanelShown falls back to the current resource
        // value when its key is missing, so a missing key never forces a reload.
        if (savedInstanceState != null) {
            alarmPreferences.restoreFromBundle(savedInstanceState);
            selectedFragmentId = savedInstanceState.getInt("fragment_id", selectedFragmentId);
            fragmentArguments = savedInstanceState.getBundle("fragment_arguments");
            selectedAlarm = savedInstanceState.getParcelable("alarm");
            twoPanelShown = savedInstanceState.getBoolean("two_panel", twoPanelEnabled);
        } else {
            alarmPreferences.loadFromPreferences();
        }

        selectMenuItemFor(selectedFragmentId);
    }

    /**
     * When disabled, the drawer icon is hidden and the drawer is locked closed, so it can be
     * neither tapped nor swiped open. Enabling restores both.
     */
    public void setDrawerIndicatorEnabled(boolean enabled) {
        drawerToggle.setDrawerIndicatorEnabled(enabled);
        int lockMode = enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED;
        drawerLayout.setDrawerLockMode(lockMode, Gravity.LEFT);
    }

    public void showAlarm() {
        selectItem(FRAGMENT_ALARMS_LIST, null);
    }

    public void showMusic() {
        selectItem(FRAGMENT_MUSIC, null);
    }

    public void showStatistics() {
        selectItem(FRAGMENT_STATISTICS, null);
    }

    /**
     * markCompleted runs before showAlarm because selectItem sends every non-detail id to the
     * launch tutorial while tutorialCompleted is false.
     */
    public void resetAlarm() {
        alarmPreferences.markCompleted();
        showAlarm();
    }

    public void showSleepMode(Bundle args) {
        selectItem(FRAGMENT_ALARM_SLEEP_MODE, args);
    }

    public void showCustomSleepMode(Bundle args) {
        selectItem(FRAGMENT_ALARM_CUSTOM_SLEEP_MODE, args);
    }

    /**
     * With two panels the day view is not navigated to; only fragmentArguments changes. A later
     * selectFragmentForAlarm(null) then reopens the current screen with these arguments.
     */
    public void showStatisticsDay(Bundle args) {
        if (twoPanelEnabled) {
            fragmentArguments = args;
        } else {
            selectItem(FRAGMENT_STATISTICS_DAY, args);
        }
    }

    public void showReports() {
        selectItem(FRAGMENT_REPORTS, null);
    }

    /**
     * Each report method passes a screen id plus a base report type. The weekday variants reuse
     * the non-weekday id as the type. For example, showSleepQualityWeekdayReport opens id 31 with
     * type 30.
     */
    public void showSleepQualityReport(boolean sharing) {
        showFragmentWithArgs(FRAGMENT_REPORT_SLEEP_QUALITY, FRAGMENT_REPORT_SLEEP_QUALITY, sharing);
    }

    public void showTimeInBedReport(boolean sharing) {
        showFragmentWithArgs(FRAGMENT_REPORT_TIME_IN_BED, FRAGMENT_REPORT_TIME_IN_BED, sharing);
    }

    public void showTimeToBedReport(boolean sharing) {
        showFragmentWithArgs(FRAGMENT_REPORT_TIME_TO_BED, FRAGMENT_REPORT_TIME_TO_BED, sharing);
    }

    public void showSleepQualityWeekdayReport(boolean sharing) {
        showFragmentWithArgs(FRAGMENT_REPORT_SLEEP_QUALITY_WEEKDAY, FRAGMENT_REPORT_SLEEP_QUALITY, sharing);
    }

    public void showTimeInBedWeekdayReport(boolean sharing) {
        showFragmentWithArgs(FRAGMENT_REPORT_TIME_IN_BED_WEEKDAY, FRAGMENT_REPORT_TIME_IN_BED, sharing);
    }

    public void showTimeToBedWeekdayReport(boolean sharing) {
        showFragmentWithArgs(FRAGMENT_REPORT_TIME_TO_BED_WEEKDAY, FRAGMENT_REPORT_TIME_TO_BED, sharing);
    }

    public void showMusicTrack(Bundle args) {
        selectItem(FRAGMENT_ALARM_TRACK, args);
    }

    public void showSettings() {
        selectItem(FRAGMENT_SETTINGS, null);
    }

    /**
     * The event is logged under the setting category, which matches the back path from test to
     * settings.
     */
    public void showSettingsTest() {
        selectItem(FRAGMENT_TEST, null);
        AnalyticsTracker.sendEvent(activity, "setting", "test", null);
    }

    public void showWeather() {
        selectItem(FRAGMENT_WEATHER, null);
        AnalyticsTracker.sendEvent(activity, "setting", "weather", null);
    }

    public void showWatch(Bundle args) {
        selectItem(FRAGMENT_WATCH, args);
    }

    /**
     * Private: only selectFragmentForAlarm opens the sleep record, and only for an alarm in SHARED
     * state.
     */
    private void showSleepRecord(Bundle args) {
        selectItem(FRAGMENT_SLEEP_RECORD, args);
    }

    public void showAlert(Bundle args) {
        selectItem(FRAGMENT_ALERT, args);
    }

    public void showTutorial() {
        selectItem(FRAGMENT_TUTORIAL, null);
    }

    /**
     * A null alarm means there is none to show. Before the tutorial is completed this goes
     * straight to the launch tutorial. After that, the current non-detail screen or the alarm list
     * is reopened.
     */
    public void onAlarmLoaded(Alarm alarm) {
        Log.d(null, "onAlarmLoaded(" + alarm + ")");
        if (alarm != null) {
            selectFragmentForAlarm(alarm);
        } else {
            if (!alarmPreferences.tutorialCompleted) {
                selectItem(FRAGMENT_LAUNCH_TUTORIAL, null);
            } else {
                selectFragmentForAlarm((Alarm) null);
            }
        }
    }

    /**
     * Only records the alarm. No screen changes until onBackPressed or another caller uses
     * selectedAlarm.
     */
    public void onAlarmSelected(Alarm alarm) {
        Log.d(null, "onAlarmSelected(" + alarm + ")");
        selectedAlarm = alarm;
    }

    public void refreshPurchaseState() {
        upgradeItem.setEnable(appSettings.isUpgradeAvailable2());
    }

    /**
     * Ids without a menu item, such as the detail, report, test, weather and tutorial screens and
     * -1, leave the current highlight as it is. The upgrade music screen highlights the music
     * item.
     */
    private void selectMenuItemFor(int fragmentId) {
        switch (fragmentId) {
        case FRAGMENT_ALARMS_LIST:
            setActiveMenuItem(R.id.menu_alarm);
            break;
        case FRAGMENT_MUSIC:
        case FRAGMENT_UPGRADE_MUSIC:
            setActiveMenuItem(R.id.menu_music);
            break;
        case FRAGMENT_STATISTICS:
            setActiveMenuItem(R.id.menu_statistics);
            break;
        case FRAGMENT_REPORTS:
            setActiveMenuItem(R.id.menu_reports);
            break;
        case FRAGMENT_CROSS_PROMO:
            setActiveMenuItem(R.id.menu_promo);
            break;
        case FRAGMENT_UPGRADE:
            setActiveMenuItem(R.id.menu_upgrade);
            break;
        case FRAGMENT_HELP:
            setActiveMenuItem(R.id.menu_help);
            break;
        case FRAGMENT_SETTINGS:
            setActiveMenuItem(R.id.menu_settings);
            break;
        case FRAGMENT_SUPPORT:
            setActiveMenuItem(R.id.menu_support);
            break;
        default:
            break;
        }
    }

    /**
     * Sets activated on the matching item and clears it on the other eight. A matching id
     * therefore leaves exactly one item highlighted, and an unknown id clears them all.
     */
    private void setActiveMenuItem(int itemId) {
        alarmItem.setActivated(itemId == R.id.menu_alarm);
        musicItem.setActivated(itemId == R.id.menu_music);
        statisticsItem.setActivated(itemId == R.id.menu_statistics);
        reportsItem.setActivated(itemId == R.id.menu_reports);
        settingsItem.setActivated(itemId == R.id.menu_settings);
        promoItem.setActivated(itemId == R.id.menu_promo);
        upgradeItem.setActivated(itemId == R.id.menu_upgrade);
        helpItem.setActivated(itemId == R.id.menu_help);
        supportItem.setActivated(itemId == R.id.menu_support);
    }

    /**
     * Without an alarm, the current screen is reopened, or the alarm list when the id is -1. With
     * an alarm, its state picks the screen: ENABLED or SNOOZED shows the watch, FIRED the alert,
     * SHARED the sleep record, and any other state throws IllegalStateException.
     */
    public void selectFragmentForAlarm(Alarm alarm) {
        Log.d(null, "selectSelectedItem(" + alarm + "):" + selectedFragmentId);
        // A null argument leaves selectedAlarm at its previous value.
        if (alarm != null) {
            selectedAlarm = alarm;
        }
        if (alarm == null) {
            if (!isAlarmDetailFragment(selectedFragmentId)) {
                int fragmentId = selectedFragmentId == -1 ? FRAGMENT_ALARMS_LIST : selectedFragmentId;
                // Reselecting the current id with no layout change takes the switchTo branch in
                // selectItem, so the existing fragment is reused with the stored arguments.
                selectItem(fragmentId, fragmentArguments);
            } else {
                selectItem(FRAGMENT_ALARMS_LIST, null);
            }
        } else if (alarm.state == AlarmState.ENABLED || alarm.state == AlarmState.SNOOZED) {
            showWatch(WatchFragment.createArguments(alarm));
        } else if (alarm.state == AlarmState.FIRED) {
            showAlert(AlertFragment.createArguments(alarm));
        } else if (alarm.state == AlarmState.SHARED) {
            showSleepRecord(SleepRecordFragment.createArguments(alarm));
        } else {
            throw new IllegalStateException();
        }
    }

    /**
     * targetId picks the fragment class and tag. type and sharing go into the arguments built by
     * ReportsGraphFragment.createArguments.
     */
    private void showFragmentWithArgs(int targetId, int type, boolean sharing) {
        Bundle args = ReportsGraphFragment.createArguments(type, sharing);
        selectItem(targetId, args);
    }

    /**
     * Alarm detail screens and the launch tutorial skip the checks below. Every other id becomes
     * the launch tutorial, with its args dropped, while the tutorial is incomplete, and upgrade
     * becomes the alarm list when no upgrade is available. For example, showSettings before the
     * tutorial is done opens id 28, not 3.
     */
    private void selectItem(int fragmentId, Bundle args) {
        Log.d(null, "selectItem(" + fragmentId + ") selectedFragmentId:" + selectedFragmentId + " "
                + alarmPreferences);

        boolean alarmDetailFragment = isAlarmDetailFragment(fragmentId);
        if (alarmDetailFragment || fragmentId == FRAGMENT_LAUNCH_TUTORIAL) {
            // Nothing to do here
        } else {
            if (!alarmPreferences.tutorialCompleted) {
                fragmentId = FRAGMENT_LAUNCH_TUTORIAL;
                args = null;
            }
            if (fragmentId == FRAGMENT_UPGRADE && !appSettings.isUpgradeAvailable2()) {
                fragmentId = FRAGMENT_ALARMS_LIST;
            }
        }

        // Support opens no fragment. It clears the navigator's back stack, reapplies the highlight
        // of the screen that is still selected, and closes the drawer. selectedFragmentId is left
        // unchanged.
        if (fragmentId == FRAGMENT_SUPPORT) {
            navigator.clearBackStack();
            selectMenuItemFor(selectedFragmentId);
            drawerLayout.closeDrawer(Gravity.LEFT);
        } else {

            // A new id creates a fresh fragment, and so does a statistics screen after a
            // panel-layout change. Because of short-circuiting, shouldReloadFragment runs only
            // when the id is unchanged, so only then does it copy the layout flag into
            // twoPanelShown.
            if (selectedFragmentId != fragmentId || shouldReloadFragment(fragmentId)) {
                // The id and arguments are recorded even when navigator is null, so save keeps
                // them before any navigator is attached.
                selectedFragmentId = fragmentId;
                fragmentArguments = args;
                if (navigator != null) {
                    Fragment fragment = createFragment(fragmentId, args, twoPanelEnabled);
                    navigator.showFragment(fragment, getFragmentTag(fragmentId), args,
                            isTwoPanelCompatible(fragmentId, showAdOnAlarmScreen));
                }
                // Detail screens therefore keep the drawer item they were reached from
                // highlighted.
                if (isTopLevel(selectedFragmentId)) {
                    selectMenuItemFor(selectedFragmentId);
                }
            } else {
                // The id is unchanged, so the fragment is not recreated. The navigator is asked to
                // bring back the existing tag with the new arguments.
                fragmentArguments = args;
                if (navigator != null) {
                    navigator.switchTo(getFragmentTag(fragmentId), args);
                }
            }

            // The drawer closes after every selection, including a reselection of the current
            // screen.
            drawerLayout.closeDrawer(Gravity.LEFT);
        }
    }

    public void setNavigator(Navigator navigator) {
        this.navigator = navigator;
    }

    /**
     * Shape of a callback that writes into a Bundle. This class's own save method has the same
     * signature but does not implement the interface.
     */
    public interface StateSaver {
        void save(Bundle state);
    }

    /**
     * Returns true at most once per layout change. The first call after a change copies
     * twoPanelEnabled into twoPanelShown, so later calls return false even for statistics ids, and
     * a call for any other id uses up the change too.
     */
    private boolean shouldReloadFragment(int fragmentId) {
        boolean shouldReloadFragment = false;
        if (twoPanelShown != twoPanelEnabled) {
            twoPanelShown = twoPanelEnabled;
            if (fragmentId == FRAGMENT_STATISTICS || fragmentId == FRAGMENT_STATISTICS_DAY) {
                shouldReloadFragment = true;
            }
        }
        return shouldReloadFragment;
    }

    /**
     * Throws IllegalArgumentException while no screen has been selected (id -1), because
     * getFragmentTag has no tag for it.
     */
    public String getCurrentFragmentTag() {
        return getFragmentTag(selectedFragmentId);
    }

    /**
     * Implemented by the host. showFragment receives a new instance with its tag, switchTo reuses
     * a fragment already known by its tag, and this class calls clearBackStack only for the
     * support item.
     */
    public interface Navigator {

        void showFragment(Fragment fragment, String tag, Bundle args, boolean isTwoPaneCompatible);

        void switchTo(String tag, Bundle args);

        void clearBackStack();
    }

    /**
     * A non-static inner class, so it can call the outer selectItem directly.
     */
    public class IntentHandler {

        public void handleTrialIntent(Activity activity2) {
            final Intent intent = activity2.getIntent();
            if (intent != null) {
                final Uri data = intent.getData();
                if (data != null) {
                    // Scheme and host are both compared case-insensitively. Any other URI leaves
                    // the intent untouched.
                    if ("sportsalarm".equalsIgnoreCase(data.getScheme())) {
                        if ("trial_info".equalsIgnoreCase(data.getHost())) {
                            // Clearing the data and setting the intent back means a later
                            // getIntent on this activity no longer carries the trial link.
                            intent.setData(null);
                            activity2.setIntent(intent);
                            selectItem(FRAGMENT_TRIAL_INFO, null);
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns link strings into actions: custom-scheme links are dispatched by host, and other valid
     * URLs open in a browser. finishListener, when set, is told after background, browser, store
     * and share actions. Purchase and close links do not notify it.
     */
    public static class LinkHandler implements FacebookShare.ShareCallback {
        private final Activity activity;
        private final ActivityHost purchaseView;
        private final MessageNotifier controller;
        private final LinkFinishListener finishListener;

        public interface LinkFinishListener {
            void onLinkFinished();
        }

        public LinkHandler(Activity activity, ActivityHost purchaseView, MessageNotifier controller, LinkFinishListener finishListener) {
            this.activity = activity;
            this.purchaseView = purchaseView;
            this.controller = controller;
            this.finishListener = finishListener;
        }
        /**
         * Returns true for any sportsalarm link whose host is purchase, action or background, even
         * when the nested handler finds nothing to do, and for any URL that URLUtil accepts. A
         * null host is replaced before the switch, because switching on a null String throws
         * NullPointerException.
         */
        public boolean handleLink(String stringUri) {
            Log.d(null, "handleLink(" + stringUri + ")");
            boolean handled = false;
            final Uri uri = Uri.parse(stringUri);
            final String host = uri.getHost();
            final List<String> paths = uri.getPathSegments();

            if ("sportsalarm".equalsIgnoreCase(uri.getScheme())) {
                switch (host != null ? host : "") {
                case "purchase":
                    handlePurchaseLink(paths);
                    handled = true;
                    break;
                case "action":
                    handleActionLink(uri, paths);
                    handled = true;
                    break;
                case "background":
                    // A background link is sent out again as a VIEW intent for the same URI, and
                    // the system picks the activity that handles it.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(stringUri)));
                    finishLinkHandling();
                    handled = true;
                    break;
                }
            } else if (URLUtil.isValidUrl(stringUri)) {
                openInBrowser(stringUri);
                handled = true;
            }
            return handled;
        }

        private void openInBrowser(String stringUri) {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(stringUri));
            activity.startActivity(intent);
            finishLinkHandling();
        }

        private void handlePurchaseLink(List<String> paths) {
            if ((purchaseView != null) && (paths != null) && (!paths.isEmpty())) {
                final String state = paths.get(0);
                showPurchaseData(state);
            }
        }

        private void handleActionLink(Uri uri, List<String> paths) {
            if ((paths != null) && (!paths.isEmpty())) {
                final String action = paths.get(0);
                // Only the first segment picks the action, and unknown actions do nothing.
                // fb_open_page also needs a second segment and a controller, and passes this
                // handler to FacebookShare as its callback.
                switch (action) {
                case "open_app_in_play":
                    // The target URI is read from the uri query parameter of the link. Without
                    // that parameter nothing opens and finishListener is not told.
                    final String stringUri = uri.getQueryParameter("uri");
                    if (stringUri != null) {
                        openInPlayStore(stringUri);
                    }
                    break;
                case "fb_open_page":
                    if ((paths.size() > 1) && (controller != null)) {
                        FacebookShare.shareThenRun(activity, controller, paths.get(1), this);
                    }
                    break;
                case "close":
                    // Finishes the hosting activity without notifying finishListener.
                    activity.finish();
                    break;
                }
            }
        }

        /**
         * A non-empty state is shown as a purchase message. An empty or null state shows the
         * no-purchase-data text instead and requests a sync that fetches backend settings.
         */
        private void showPurchaseData(String state) {
            if (purchaseView != null) {
                if (!TextUtils.isEmpty(state)) {
                    purchaseView.showPurchaseMessage(state);
                } else {
                    purchaseView.showMessage(R.string.no_purchase_data);
                    UserAccountManager userAccountManager = UserAccountManager.getInstance();
                    userAccountManager.requestSync(new SyncAdapter.SyncRequestBuilder().enableFetchBackendSetting().build());
                }
            }
        }

        private void openInPlayStore(String stringUri) {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            // FLAG_ACTIVITY_NEW_TASK starts the store activity in a new task rather than on top of
            // this one.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            intent.setData(Uri.parse(stringUri));
            activity.startActivity(intent);
            finishLinkHandling();
        }

        /**
         * Callback given to FacebookShare.shareThenRun for fb_open_page links. It ends link
         * handling in the same way as the other outbound actions.
         */
        @Override
        public void onShared() {
            finishLinkHandling();
        }

        /**
         * With a null listener, nothing is notified.
         */
        private void finishLinkHandling() {
            if (finishListener != null) finishListener.onLinkFinished();
        }
    }
}
