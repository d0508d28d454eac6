/*
 * Hosts the app's main screens. MainMenuController owns the drawer and picks the screen, showing
 * it through the Navigator methods here, while AlarmMusicController keeps the music toggle on the
 * selected alarm. A CursorLoader on the alarm table finds the newest alarm in any state but NONE.
 * When that alarm's id or state differs from the last one, a posted runnable hands it to both
 * controllers. Lifecycle calls are forwarded to the controllers, and the fragment listener methods
 * turn user actions into menu navigation, dialogs or the start of the enable, disable and record
 * services.
 */
package com.dravitro.smartalarm.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;

import com.dravitro.backend.sync.UserAccountManager;
import com.dravitro.smartalarm.app.AlarmDisableService;
import com.dravitro.smartalarm.app.AlarmEnableService;
import com.dravitro.smartalarm.app.RecordService;
import com.dravitro.smartalarm.constants.AlarmState;
import com.dravitro.smartalarm.googleplay.free.R;
import com.dravitro.smartalarm.provider.domain.Alarm;
import com.dravitro.smartalarm.provider.domain.SleepRecord;
import com.dravitro.smartalarm.provider.query.AlarmContract;
import com.dravitro.smartalarm.sync.SyncAdapter;
import com.dravitro.smartalarm.ui.fragment.AlarmDurationDialogFragment;
import com.dravitro.smartalarm.ui.fragment.AlarmPagerFragment;
import com.dravitro.smartalarm.ui.fragment.CustomSleepModeFragment;
import com.dravitro.smartalarm.ui.fragment.MusicFragment;
import com.dravitro.smartalarm.ui.fragment.MusicPickerFragment;
import com.dravitro.smartalarm.ui.fragment.SettingsFragment;
import com.dravitro.smartalarm.ui.fragment.ShareableFragment;
import com.dravitro.smartalarm.ui.fragment.SleepModeFragment;
import com.dravitro.smartalarm.ui.fragment.StatisticsOverviewFragment;
import com.dravitro.smartalarm.ui.fragment.TestFragment;
import com.dravitro.smartalarm.ui.fragment.TrialInfoFragment;
import com.dravitro.smartalarm.ui.fragment.TutorialFragment;
import com.dravitro.smartalarm.ui.fragment.VolumeDialogFragment;
import com.dravitro.smartalarm.ui.fragment.WatchFragment;
import com.dravitro.smartalarm.ui.widget.AlarmMusicController;
import com.dravitro.smartalarm.ui.widget.MainMenuController;

/**
 * The launcher: the left drawer menu and the right music drawer around the screen that
 * MainMenuController picks. The alarm that is running, ringing or waiting to be reviewed decides
 * the first screen; without one, the launch tutorial or the alarm list opens.
 */
public class HomeActivity extends BaseActivity implements MainMenuController.Navigator,
        AlarmMusicController.AlarmMusicListener, AlarmPagerFragment.AlarmActionListener,
        WatchFragment.WatchActionListener, SleepModeFragment.SleepModeHost,
        CustomSleepModeFragment.SleepModeListener, SettingsFragment.SettingsListener,
        TestFragment.TestListener, TutorialFragment.TutorialCloseListener,
        TrialInfoFragment.TrialInfoListener, MusicPickerFragment.PickerHost, MusicFragment.HostCallbacks,
        ShareableFragment.ShareHost, StatisticsOverviewFragment.SleepRecordSelectionListener,
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Created on the main thread, so posted work runs there after onLoadFinished returns.
     */
    private final Handler handler = new Handler();
    private MainMenuController mainMenu;
    private AlarmMusicController musicController;
    /**
     * False until the first load, so the first result is always passed on, even with no alarm,
     * when id 0 and a null state would otherwise match the starting values.
     */
    private boolean alarmLoaded;
    /**
     * Together with currentAlarmState, the last alarm handed to the controllers; 0 and null mean
     * none was found.
     */
    private long currentAlarmId;
    private AlarmState currentAlarmState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);

        mainMenu = new MainMenuController(this, savedInstanceState, getPurchaseHelper());
        // The navigator is set before onActivityCreated, so a screen the controller opens there
        // already goes through showFragment.
        mainMenu.setNavigator(this);
        musicController = new AlarmMusicController(this, savedInstanceState, this);
        mainMenu.onActivityCreated(this);
        // Covers a link that launched the activity; later links come through onNewIntent.
        handleLink(getIntent());

        // Loader id 0 is the one onHostRefresh restarts.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent would keep returning the intent that first started the
        // activity.
        setIntent(intent);
        mainMenu.onActivityCreated(this);
        handleLink(intent);
    }

    /**
     * A sportsalarm://background/... link carries a backend action, such as accepting a trial
     * bonus; the sync applies it.
     */
    private void handleLink(Intent intent) {
        Uri data = intent.getData();
        if (data != null && "sportsalarm".equalsIgnoreCase(data.getScheme())
                && "background".equalsIgnoreCase(data.getHost())) {
            UserAccountManager.getInstance().requestSync(new SyncAdapter.SyncRequestBuilder().enableDeepLink(data).build());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer toggle after the saved state is restored.
        mainMenu.syncDrawerState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with unregister in onPause, so the controller listens only while the activity is
        // in front.
        musicController.register();
    }

    @Override
    protected void onPause() {
        super.onPause();
        musicController.unregister();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mainMenu.onActivityStopped(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mainMenu.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both controllers write into the bundle that their constructors read back in onCreate.
        mainMenu.save(outState);
        musicController.saveState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mainMenu.onDrawerConfigChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home, menu);
        musicController.bindMenu(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer menu gets the item first, then the music toggle, then the default handling;
        // the first true stops the chain.
        return mainMenu.onMenuItemSelected(item) || musicController.onToggleSelected(item)
                || super.onOptionsItemSelected(item);
    }

    /**
     * The shown screen goes back first, then the menu controller maps the screen to its parent;
     * the activity closes only from the screens that have none.
     */
    @Override
    public void onBackPressed() {
        if (mainMenu.canGoBack()) {
            Fragment fragment = getFragmentManager().findFragmentByTag(mainMenu.getCurrentFragmentTag());
            // A screen that handles back itself consumes the press, and nothing else runs.
            if (fragment instanceof BaseAlarmFragment && ((BaseAlarmFragment) fragment).handleBack()) {
                return;
            }
        }
        if (!mainMenu.onBackPressed()) {
            super.onBackPressed();
        }
    }

    // Screen chrome, one member per kind of change.

    public void setActionBarTitle(String title) {
        setTitle(title);
    }

    public void setDrawerIndicatorEnabled(boolean enabled) {
        mainMenu.setDrawerIndicatorEnabled(enabled);
    }

    /**
     * The activity's own action item is the music drawer toggle of the alarm screen.
     */
    public void setOptionsMenuVisible(boolean visible) {
        musicController.setChilloutEnabled(visible);
        // Rebuilding the menu runs onCreateOptionsMenu again, where bindMenu picks up the new
        // state.
        invalidateOptionsMenu();
    }

    // The current alarm.

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // All alarms with the highest id first, so the scan below prefers the highest-id active
        // alarm.
        return new CursorLoader(this, AlarmContract.contentUri, AlarmContract.projection, null, null, "alarm._id DESC");
    }

    /**
     * The screen follows the current alarm only when it changes, so the user's own navigation is
     * kept while nothing happens to the alarm.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        Alarm current = null;
        // Rewinds the cursor, since the loader can hand back a cursor that was already read.
        cursor.moveToPosition(-1);
        // Stops at the first alarm whose state is neither null nor NONE; with rows 3 (NONE), 2
        // (SNOOZED), 1 (ENABLED) the current alarm is 2.
        while (current == null && cursor.moveToNext()) {
            Alarm alarm = new Alarm(cursor);
            if (alarm.state != null && alarm.state != AlarmState.NONE) {
                current = alarm;
            }
        }
        final long id = current == null ? 0 : current.alarmId;
        final AlarmState state = current == null ? null : current.state;
        // For example, a reload after a snooze keeps id 2 but changes the state from ENABLED to
        // SNOOZED, so the controllers are told; a reload with both unchanged does nothing.
        if (!alarmLoaded || id != currentAlarmId || state != currentAlarmState) {
            alarmLoaded = true;
            currentAlarmId = id;
            currentAlarmState = state;
            final Alarm loaded = current;
            // Posting moves the controllers' fragment changes out of onLoadFinished, where
            // fragment transactions are not allowed.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The activity can be closing by the time the runnable runs.
                    if (!isFinishing()) {
                        mainMenu.onAlarmLoaded(loaded);
                        // With no current alarm, the music controller keeps the alarm it already
                        // had.
                        if (loaded != null) {
                            musicController.setAlarm(loaded);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    // MainMenuController.Navigator

    @Override
    public void showFragment(Fragment fragment, String tag, Bundle args, boolean isTwoPaneCompatible) {
        // Allows state loss because this can run from the posted load runnable after the state was
        // saved; the replaced screen gets no back-stack entry.
        getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment, tag).commitAllowingStateLoss();
    }

    @Override
    public void switchTo(String tag, Bundle args) {
        // Shows nothing; it only passes args to a screen already added under that tag that
        // implements StateSaver, and does nothing for null args or any other screen.
        Fragment fragment = getFragmentManager().findFragmentByTag(tag);
        if (fragment instanceof MainMenuController.StateSaver && args != null) {
            ((MainMenuController.StateSaver) fragment).save(args);
        }
    }

    @Override
    public void clearBackStack() {
        // A null name with INCLUSIVE pops every back-stack entry.
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    // The screens' requests.

    @Override
    public void onSleepModeClicked(Alarm alarm) {
        mainMenu.showSleepMode(SleepModeFragment.createArguments(alarm));
    }

    @Override
    public void onStartClicked(Alarm alarm) {
        // The alarm is started by the service, not here.
        startService(AlarmEnableService.createIntent(this, alarm));
    }

    @Override
    public void onAlarmSelected(Alarm alarm) {
        // Both controllers move to the chosen alarm, so the screen and the music toggle agree.
        mainMenu.onAlarmSelected(alarm);
        musicController.setAlarm(alarm);
    }

    @Override
    public void onWeatherClicked() {
        mainMenu.showWeather();
    }

    @Override
    public void onStopAlarm(Alarm alarm) {
        startService(AlarmDisableService.createIntent(this, alarm));
    }

    @Override
    public void onAlarmUpdated(Alarm alarm) {
        mainMenu.showCustomSleepMode(CustomSleepModeFragment.createArguments(alarm));
    }

    @Override
    public void onPresetSelected() {
        mainMenu.showAlarm();
    }

    @Override
    public void onFinished() {
        mainMenu.showAlarm();
    }

    @Override
    public void onSelectTrack(Alarm alarm, int mode) {
        mainMenu.showMusicTrack(MusicPickerFragment.newArguments(alarm, mode));
    }

    @Override
    public void onSelectDuration(Alarm alarm, int mode) {
        // A dialog on top of the current screen rather than a menu screen.
        AlarmDurationDialogFragment.newInstance(alarm, mode).show(getFragmentManager(), "alarm_duration");
    }

    @Override
    public void openVolumeSettings() {
        VolumeDialogFragment.newInstance(AudioManager.STREAM_ALARM).show(getFragmentManager(), "alarm_volume");
    }

    @Override
    public void openTestScreen() {
        mainMenu.showSettingsTest();
    }

    @Override
    public void startTest() {
        // Test recording starts and stops through RecordService; this activity holds no test
        // state.
        startService(RecordService.getStartTestIntent(this));
    }

    @Override
    public void stopTest() {
        startService(RecordService.getStopTestIntent(this));
    }

    @Override
    public void onTutorialClosed() {
        mainMenu.resetAlarm();
    }

    @Override
    public void startPurchase(String marketId) {
        showPurchaseMessage(marketId);
    }

    @Override
    public void showMusicPicker() {
        mainMenu.showMusic();
    }

    @Override
    public void onRecordSelected(SleepRecord sleepRecord) {
        mainMenu.showStatisticsDay(StatisticsOverviewFragment.createArguments(sleepRecord));
    }

    /**
     * After an ad or a sleep-mode change: the purchase state and the current alarm are read again.
     */
    @Override
    public void onHostRefresh() {
        mainMenu.refreshPurchaseState();
        // Restarting queries again, but onLoadFinished still passes the alarm on only when its id
        // or state changed.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onConfigChanged() {
        // Unlike onHostRefresh, the alarm is not reloaded.
        mainMenu.refreshPurchaseState();
    }
}
