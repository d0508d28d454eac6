/*
 * Checks screens from the alarm pager outward by tapping views, then reading the alarm back from
 * the provider through stored. Each check therefore sees what was persisted rather than what a
 * view shows. currentPage and currentAlarm locate the pager page actually displayed, and the tests
 * start from that page to reach the alarm's controls. The volume helpers reach into the volume bar
 * by reflection to read its sample player on its own thread's looper. Tests that depend on the
 * store or the catalog install and sync it themselves.
 */
package com.dravitro.smartalarm.ui;

import static com.dravitro.smartalarm.ui.HomeSupport.pastTutorial;
import static com.dravitro.smartalarm.ui.HomeSupport.settle;
import static com.dravitro.smartalarm.ui.HomeSupport.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dravitro.smartalarm.app.Device;
import com.dravitro.smartalarm.app.DeviceTest;
import com.dravitro.smartalarm.constants.AlarmStrategy;
import com.dravitro.smartalarm.constants.SleepMode;
import com.dravitro.smartalarm.googleplay.free.R;
import com.dravitro.smartalarm.provider.domain.Alarm;
import com.dravitro.smartalarm.provider.query.AlarmContract;
import com.dravitro.smartalarm.sync.SyncAdapter;
import com.dravitro.smartalarm.sync.SyncSupport;
import com.dravitro.smartalarm.ui.fragment.AlarmPagerFragment;
import com.dravitro.smartalarm.ui.fragment.CustomSleepModeFragment;
import com.dravitro.smartalarm.ui.fragment.SettingsFragment;
import com.dravitro.smartalarm.ui.fragment.SleepModeFragment;
import com.dravitro.smartalarm.ui.fragment.WeatherFragment;
import com.dravitro.smartalarm.constants.SimpleLocation;
import com.dravitro.widget.scrolltimepicker.ScrollTimePickerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;

/**
 * The alarm, sleep-mode, music drawer, watch, weather and settings screens, used as a user does.
 */
public class ScreensTest extends DeviceTest {

    /**
     * Does a fresh provider read on each call, so repeated calls see later writes.
     */
    private Alarm stored(long id) {
        return AlarmContract.queryById(app.getContentResolver(), id);
    }

    /**
     * The pager's children are only the pages it keeps, so the child index i is not a page
     * position. The chosen page is the one whose time picker tag equals the current item as an
     * Integer, and when none matches the test fails.
     */
    private static View currentPage(HomeActivity activity) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.alarm_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            ScrollTimePickerView picker = (ScrollTimePickerView) pager.getChildAt(i).findViewById(R.id.alarm_set_time);
            if (picker != null && Integer.valueOf(pager.getCurrentItem()).equals(picker.getTag())) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no current page");
    }

    /**
     * The page's own tag holds the Alarm it shows.
     */
    private static Alarm currentAlarm(HomeActivity activity) {
        return (Alarm) currentPage(activity).getTag();
    }

    @Test
    public void pageBetweenAlarmsAndSetTheTime() {
        HomeActivity activity = pastTutorial();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.alarm_pager);
        // Two alarms give two pages, so item 1 must show a different alarm from item 0.
        assertEquals(2, pager.getAdapter().getCount());
        long first = currentAlarm(activity).alarmId;
        pager.setCurrentItem(1);
        settle();
        Alarm second = currentAlarm(activity);
        assertTrue(second.alarmId != first);

        ((ScrollTimePickerView) currentPage(activity).findViewById(R.id.alarm_set_time)).setCurrentHour(6, true);
        settle();
        assertEquals(6, stored(second.alarmId).hour);
        assertFalse(stored(first).hour == 6);
    }

    @Test
    public void chooseASleepModeLockedOnesStartThePurchaseFlow() throws Exception {
        SyncSupport.installStore(app);
        SyncSupport.sync(SyncSupport.backendSync());
        HomeActivity activity = pastTutorial();
        long id = currentAlarm(activity).alarmId;
        currentPage(activity).findViewById(R.id.sleep_mode).performClick();
        settle();
        ListView modes = (ListView) shown(activity).getView().findViewById(android.R.id.list);
        // The current mode's row is marked, and its description still reads on the mark.
        View current = modes.getChildAt(modes.getCheckedItemPosition() - modes.getFirstVisiblePosition());
        int description = ((TextView) current.findViewById(R.id.sleep_mode_type_description)).getCurrentTextColor();
        // 4.5 is the WCAG minimum contrast ratio for normal text. getCurrent picks the background
        // drawable for the row's present state, which must be a plain color.
        assertTrue(ColorUtils.calculateContrast(description, ((ColorDrawable) current.getBackground().getCurrent()).getColor()) >= 4.5);
        // The position passed is the enum ordinal, so the rows are in SleepMode declaration order;
        // the click passes no view and an id of 0.
        modes.performItemClick(null, SleepMode.REGULAR_ALARM.ordinal(), 0);
        settle();
        assertEquals(SleepMode.REGULAR_ALARM, stored(id).sleepMode.type);
        assertTrue(shown(activity) instanceof AlarmPagerFragment);

        currentPage(activity).findViewById(R.id.sleep_mode).performClick();
        settle();
        modes = (ListView) shown(activity).getView().findViewById(android.R.id.list);
        // FULL is a locked mode, so the tap starts a purchase instead of storing the mode.
        modes.performItemClick(null, SleepMode.FULL.ordinal(), 0);
        settle();
        // The store sells nothing here: the purchase fails and the mode stays locked.
        assertTrue(HomeSupport.showsText(activity.getWindow().getDecorView(), app.getString(R.string.no_internet_connection)));
        assertEquals(SleepMode.REGULAR_ALARM, stored(id).sleepMode.type);
        assertTrue(shown(activity) instanceof SleepModeFragment);
    }

    @Test
    public void theCustomModeKeepsItsRules() {
        HomeActivity activity = pastTutorial();
        Alarm alarm = currentAlarm(activity);
        // The default alarm starts in best phase mode, which the phase rule below depends on.
        assertEquals(AlarmStrategy.BEST_PHASE, alarm.sleepMode.alarmMode);
        // onAlarmUpdated is called directly with the alarm and opens the custom mode screen for
        // it.
        activity.onAlarmUpdated(alarm);
        settle();
        assertTrue(shown(activity) instanceof CustomSleepModeFragment);
        // Best phase needs phase tracking: turning it off moves the alarm to the set time.
        activity.findViewById(R.id.custom_sleep_mode_phase).performClick();
        settle();
        assertFalse(stored(alarm.alarmId).sleepMode.phase);
        assertEquals(AlarmStrategy.SET_TIME, stored(alarm.alarmId).sleepMode.alarmMode);
        // Accept closes the custom mode screen and returns to the alarm pager.
        shadowOf(activity).clickMenuItem(R.id.action_accept);
        settle();
        assertTrue(shown(activity) instanceof AlarmPagerFragment);
    }

    @Test
    public void theMusicDrawerSwitchesChillOutAndSetsItsDuration() {
        HomeActivity activity = pastTutorial();
        long id = currentAlarm(activity).alarmId;
        // The switch writes the chill-out flag to the stored alarm.
        activity.findViewById(R.id.alarm_chillout_switch).performClick();
        settle();
        assertTrue(stored(id).chillOut.enabled);

        activity.findViewById(R.id.alarm_chillout_duration).performClick();
        settle();
        // The duration choices open in an AlertDialog, and getLatestDialog returns the one just
        // shown.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String[] values = app.getResources().getStringArray(R.array.pref_chill_out_values);
        dialog.getListView().performItemClick(null, 1, 0);
        settle();
        // Item 1 stores the second entry of the values array parsed as an int, so the list's order
        // matches the array's.
        assertEquals(Integer.parseInt(values[1]), stored(id).chillOut.duration);
    }

    @Test
    public void theWatchShowsTheWeatherAndTheForecastScreenLists() throws Exception {
        HomeActivity activity = pastTutorial();
        // Starting the alarm queues service work that runs when Device.runServices is called;
        // settle then lets the watch screen update.
        activity.findViewById(R.id.action_start).performClick();
        Device.runServices();
        settle();
        // The smart alarm's time shows on both clocks.
        assertFalse((Boolean) ReflectionHelpers.getField(activity.findViewById(R.id.analog_clock), "alarmHandHidden"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.digital_clock).findViewById(R.id.alarm_time_description).getVisibility());
        // Runs a weather sync for a fixed location; the forecast checked later must name Berlin.
        SyncSupport.sync(new SyncAdapter.SyncRequestBuilder().enableWeather(new SimpleLocation(52.5, 13.4)).build());
        settle();
        TextView weather = (TextView) activity.findViewById(R.id.weather);
        assertEquals(View.VISIBLE, weather.getVisibility());
        // Any digit in the weather text counts as a shown reading.
        assertTrue(weather.getText().toString().matches(".*\\d.*"));

        weather.performClick();
        settle();
        WeatherFragment forecast = (WeatherFragment) shown(activity);
        // The seven days are dated at noon; once today's noon has passed, the list starts tomorrow.
        Calendar noon = Calendar.getInstance();
        noon.set(Calendar.HOUR_OF_DAY, 12);
        noon.set(Calendar.MINUTE, 0);
        noon.set(Calendar.SECOND, 0);
        // Comparing whole seconds drops the milliseconds that the noon calendar still carries over
        // from the current time. At 11:00 seven days are expected, and at 15:00 six.
        assertEquals(System.currentTimeMillis() / 1000 <= noon.getTimeInMillis() / 1000 ? 7 : 6, forecast.getListAdapter().getCount());
        assertTrue(HomeSupport.showsText(forecast.getView(), "Berlin"));

        // Back on the watch, the weather already stored shows at once.
        activity.onBackPressed();
        settle();
        // No sync runs here, so the weather must come from what is already stored.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.weather).getVisibility());
    }

    /**
     * Sends a key-down straight to the dialog fragment's OnKeyListener with no view argument, so
     * the fragment must implement that listener.
     */
    private static void press(DialogFragment dialog, int key) {
        ((View.OnKeyListener) dialog).onKey(null, key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
    }

    /** The looper of the volume bar's sample thread. */
    private static Looper sampler(View bar) {
        // Two reflective field reads: first the bar's volumizer, then its handler.
        return ((Handler) ReflectionHelpers.getField(ReflectionHelpers.getField(bar, "volumizer"), "handler")).getLooper();
    }

    /** The volume bar's sample player, once its thread has handled what was sent to it. */
    private static MediaPlayer sample(View bar) {
        // Idling the sample thread's own looper runs the messages the key press sent, so the
        // player read below reflects them; that player may be null, as the mute check allows.
        shadowOf(sampler(bar)).idle();
        Object volumizer = ReflectionHelpers.getField(bar, "volumizer");
        return ReflectionHelpers.getField(ReflectionHelpers.getField(volumizer, "player"), "mediaPlayer");
    }

    /**
     * Calls the preference's click listener directly, without a view to tap.
     */
    private static void click(Preference preference) {
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    @Test
    public void settingsVolumeDialogAndRestorePurchases() throws Exception {
        HomeActivity activity = pastTutorial();
        activity.findViewById(R.id.menu_settings).performClick();
        settle();
        PreferenceFragment settings = (PreferenceFragment) shown(activity);
        ListPreference snooze = (ListPreference) settings.findPreference("pref_snooze_duration");
        // setValue stores the string, and getSnoozeDuration reads it back as the int 5.
        snooze.setValue("5");
        assertEquals(5, SettingsFragment.getSnoozeDuration(app));

        click(settings.findPreference("pref_alarm_volume"));
        settle();
        // The volume dialog is found by its fragment tag, and the seek bar inside its dialog holds
        // the volumizer.
        DialogFragment volume = (DialogFragment) activity.getFragmentManager().findFragmentByTag("alarm_volume");
        View bar = volume.getDialog().findViewById(R.id.seek_bar);
        // Volume up plays the sample; after the mute key resets it, volume up plays it again.
        press(volume, KeyEvent.KEYCODE_VOLUME_UP);
        assertTrue(sample(bar).isPlaying());
        press(volume, KeyEvent.KEYCODE_VOLUME_MUTE);
        MediaPlayer stopped = sample(bar);
        assertTrue(stopped == null || !stopped.isPlaying());
        press(volume, KeyEvent.KEYCODE_VOLUME_UP);
        MediaPlayer again = sample(bar);
        assertTrue(again != null && again.isPlaying());
        // The thread is taken before dismiss, and join then waits at most two seconds for it to
        // end.
        Thread sampler = sampler(bar).getThread();
        volume.dismiss();
        settle();
        sampler.join(2000);
        assertFalse("the sample thread ends with the dialog", sampler.isAlive());

        // Restoring purchases must issue exactly one sync request, counted before and after the
        // click.
        int before = SyncSupport.syncRequests();
        click(settings.findPreference("pref_restore_purchase"));
        assertEquals(before + 1, SyncSupport.syncRequests());
    }
}
