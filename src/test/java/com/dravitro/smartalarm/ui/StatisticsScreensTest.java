/*
 * Checks the statistics history, the sleep record shown after waking up with its sharing, and the
 * six reports, each run against nights that storeNight writes into the content provider through
 * the recorder's own PhaseWriter, plus one noise clip file per night. Every test stores its nights
 * first and then opens the home activity with pastTutorial or launch. It moves through the screens
 * with clicks followed by settle(). It checks results through views, options menu items, private
 * fragment fields read by reflection, and provider rows. The app and its content resolver come
 * from DeviceTest.
 */
package com.dravitro.smartalarm.ui;

import static com.dravitro.smartalarm.ui.HomeSupport.launch;
import static com.dravitro.smartalarm.ui.HomeSupport.pastTutorial;
import static com.dravitro.smartalarm.ui.HomeSupport.settle;
import static com.dravitro.smartalarm.ui.HomeSupport.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.widget.DrawerLayout;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.Gravity;
import android.widget.ListView;
import android.widget.TextView;

import com.dravitro.smartalarm.app.DeviceTest;
import com.dravitro.smartalarm.constants.AlarmState;
import com.dravitro.smartalarm.constants.SleepPhaseType;
import com.dravitro.smartalarm.googleplay.free.R;
import com.dravitro.smartalarm.motion.SleepRecorder;
import com.dravitro.smartalarm.provider.domain.Alarm;
import com.dravitro.smartalarm.provider.domain.SleepRecord;
import com.dravitro.smartalarm.provider.query.AlarmContract;
import com.dravitro.smartalarm.provider.query.SleepRecordTable;
import com.dravitro.smartalarm.provider.query.SleepSoundProjection;
import com.dravitro.smartalarm.provider.query.SleepSoundTable;
import com.dravitro.smartalarm.sync.SyncAdapter;
import com.dravitro.smartalarm.sync.SyncSupport;
import com.dravitro.smartalarm.ui.fragment.DefaultModeFragment;
import com.dravitro.smartalarm.ui.fragment.ReportTimePeriodFragment;
import com.dravitro.smartalarm.ui.fragment.ReportWeekdayFragment;
import com.dravitro.smartalarm.ui.fragment.ShareDialogFragment;
import com.dravitro.smartalarm.ui.fragment.SleepRecordFragment;
import com.dravitro.smartalarm.ui.fragment.AlarmPagerFragment;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Statistics, reports, the sleep record after waking up and sharing, on records stored as a night
 * of recording stores them.
 */
public class StatisticsScreensTest extends DeviceTest {

    private ContentResolver resolver() {
        return app.getContentResolver();
    }

    /** A night that ended the given days ago: phases written by the recorder's writer, one noise clip. */
    private SleepRecord storeNight(int daysAgo) throws Exception {
        // With the default awake first phase, the night holds 1 hour awake, 3 hours deep and 3
        // hours light sleep.
        return storeNight(daysAgo, SleepPhaseType.SLEEP_PHASE_AWAKE);
    }

    private SleepRecord storeNight(int daysAgo, SleepPhaseType first) throws Exception {
        // The night is tied to the first stored alarm, so the test needs at least one alarm row,
        // or get(0) throws.
        Alarm alarm = AlarmContract.queryAlarms(resolver(), AlarmContract.contentUri).get(0);
        // The start is daysAgo days plus 8 hours before now; for example, daysAgo 1 starts 32
        // hours ago and, with the 7-hour end below, ends 25 hours ago, while daysAgo 0 ends 1 hour
        // ago. The int times long product is computed as a long.
        long start = System.currentTimeMillis() - daysAgo * DateUtils.DAY_IN_MILLIS - 8 * DateUtils.HOUR_IN_MILLIS;
        Time startTime = new Time();
        startTime.set(start);
        SleepRecord record = new SleepRecord(alarm, startTime);
        // The record row is inserted before anything else so that its id, parsed from the returned
        // URI, is set before the writer and the sound row refer to it.
        record.id = ContentUris.parseId(resolver().insert(SleepRecordTable.CONTENT_URI, record.toContentValues()));
        SleepRecorder.PhaseWriter writer = new SleepRecorder.PhaseWriter(app, alarm, record);
        // Each phase starts at its given time and lasts until the next one starts: the first phase
        // from the start, deep from +1 h, light from +4 h.
        writer.writePhase(first, start);
        writer.writePhase(SleepPhaseType.SLEEP_PHASE_DEEP, start + DateUtils.HOUR_IN_MILLIS);
        writer.writePhase(SleepPhaseType.SLEEP_PHASE_LIGHT, start + 4 * DateUtils.HOUR_IN_MILLIS);
        Time end = new Time();
        end.set(start + 7 * DateUtils.HOUR_IN_MILLIS);
        // The end at start + 7 h closes the last light phase.
        writer.updateEnd(end);
        // The clip is named after the record id, so the delete test can rebuild the same path and
        // check that the file is gone.
        File clip = new File(app.getFilesDir(), "noise-" + record.id + ".wav");
        try (FileOutputStream out = new FileOutputStream(clip)) {
            out.write(new byte[4096]);
        }
        ContentValues sound = new ContentValues();
        sound.put("sleep_record_id", record.id);
        // The sound starts 2 hours in, inside the deep phase, and lasts 5 seconds; its path points
        // at the clip written above.
        sound.put("start_date", start + 2 * DateUtils.HOUR_IN_MILLIS);
        sound.put("durationSeconds", 5);
        sound.put("path", clip.getAbsolutePath());
        resolver().insert(SleepSoundTable.CONTENT_URI, sound);
        return record;
    }


    @Test
    public void theHistoryShowsARecordItsSoundsPlaysSharesAndDeletesThem() throws Exception {
        // A single stored night, so the history list must hold exactly one row.
        SleepRecord night = storeNight(1);
        HomeActivity activity = pastTutorial();
        activity.findViewById(R.id.menu_statistics).performClick();
        settle();
        ListView records = (ListView) activity.findViewById(R.id.sleep_record_list);
        assertEquals(1, records.getAdapter().getCount());
        // Clicking the row with its own item id opens that record in DefaultModeFragment.
        records.performItemClick(records.getChildAt(0), 0, records.getItemIdAtPosition(0));
        settle();
        assertTrue(shown(activity) instanceof DefaultModeFragment);
        // The alarm screen's music drawer stays hidden and locked here.
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.action_alarm_wake_up_chill_out).isVisible());
        // Close belongs to the opened sleep-cycles help, which shows only after its info item.
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_info_close).isVisible());
        // The right-hand drawer stays shut and cannot be swiped open on this screen.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                ((DrawerLayout) activity.findViewById(R.id.drawer_root)).getDrawerLockMode(Gravity.RIGHT));
        // The deep phase label reads on the dark background.
        TextView deep = (TextView) activity.findViewById(R.id.sleep_record_deep_phases_title);
        // A contrast ratio of 4.5 is the WCAG AA minimum for normal-size text.
        assertTrue(ColorUtils.calculateContrast(deep.getCurrentTextColor(), app.getResources().getColor(R.color.window_background)) >= 4.5);

        ListView sounds = (ListView) activity.findViewById(R.id.sleep_sound_list);
        assertEquals(1, sounds.getAdapter().getCount());
        // Clicking the only sound row starts playback in the shown fragment.
        sounds.performItemClick(sounds.getChildAt(0), 0, sounds.getItemIdAtPosition(0));
        settle();
        // The fragment's private mediaPlayer field is read by reflection to check that it is
        // playing.
        MediaPlayer player = ReflectionHelpers.getField(shown(activity), "mediaPlayer");
        assertTrue(player.isPlaying());
        // The clip is shared as a file other apps can open.
        long soundId = sounds.getItemIdAtPosition(0);
        // The openable URI for the sound id must yield a readable file descriptor.
        assertNotNull(resolver().openFileDescriptor(SleepSoundProjection.getOpenableUri(soundId), "r"));

        // Deleting from the menu must remove the record row, every sound row (only one was stored)
        // and the clip file.
        shadowOf(activity).clickMenuItem(R.id.menu_delete);
        settle();
        assertEquals(0, count(SleepRecordTable.getItemUri(night.id)));
        assertEquals(0, count(SleepSoundTable.CONTENT_URI));
        assertFalse(new File(app.getFilesDir(), "noise-" + night.id + ".wav").exists());
    }

    @Test
    public void theRecordAfterWakingUpIsSharedToAPickedAppAndClosed() throws Exception {
        // The tutorial is passed once and that activity finished, so the launch below starts a
        // fresh activity that reads the alarm state written here.
        pastTutorial().finish();
        // Asleep from the first phase on.
        SleepRecord night = storeNight(0, SleepPhaseType.SLEEP_PHASE_LIGHT);
        Alarm alarm = AlarmContract.queryAlarms(resolver(), AlarmContract.contentUri).get(0);
        ContentValues shared = new ContentValues();
        // An alarm in the SHARED state that points at this record is the case in which
        // launch(null) shows SleepRecordFragment, as asserted below.
        shared.put("state", AlarmState.SHARED.ordinal());
        shared.put("sleep_record_id", night.id);
        resolver().update(alarm.getUri(), shared, null, null);
        // A notes app on the device takes shared text.
        ComponentName notes = new ComponentName("org.example.notes", "org.example.notes.NewNoteActivity");
        // The notes activity is registered with an ACTION_SEND text/plain filter so that the share
        // dialog lists it as a target.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(notes);
        IntentFilter sendText = new IntentFilter(Intent.ACTION_SEND);
        sendText.addCategory(Intent.CATEGORY_DEFAULT);
        sendText.addDataType("text/plain");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(notes, sendText);

        HomeActivity activity = launch(null);
        assertTrue(shown(activity) instanceof SleepRecordFragment);
        assertTrue(HomeSupport.showsText(activity.findViewById(R.id.sleep_quality), "100%"));
        activity.findViewById(R.id.action_share).performClick();
        settle();
        // The sync runs with sleep records enabled; afterwards the record's shareUrl is read back
        // from the provider.
        SyncSupport.sync(new SyncAdapter.SyncRequestBuilder().enableSleepRecord().build());
        // The sync notifies the record table; Android hands that to observers of its rows too,
        // Robolectric only to observers of the table itself.
        resolver().notifyChange(SleepRecordTable.getItemUri(night.id), null);
        settle();
        // The URL is read after the sync and the notify, and the sent intent must carry the same
        // text.
        String url = SleepRecordTable.queryRecords(resolver(), SleepRecordTable.getItemUri(night.id)).get(0).shareUrl;
        Fragment dialog = activity.getFragmentManager().findFragmentByTag("share_dialog");
        assertTrue(dialog instanceof ShareDialogFragment);
        // The dialog row is found by the package name and clicked inside the dialog's own window.
        HomeSupport.clickRow(((ShareDialogFragment) dialog).getDialog().getWindow().getDecorView(), "org.example.notes");
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(notes, sent.getComponent());
        assertEquals(url, sent.getStringExtra(Intent.EXTRA_TEXT));

        // Closing must return the alarm to NONE and show the alarm pager again.
        activity.findViewById(R.id.action_close).performClick();
        settle();
        assertEquals(AlarmState.NONE, AlarmContract.queryById(resolver(), alarm.alarmId).state);
        assertTrue(shown(activity) instanceof AlarmPagerFragment);
    }

    /**
     * Opens report row number report, checks that the opened screen's title equals the row text,
     * and reads the report fragment's private state field as a string, such as NO_DATA or GRAPH.
     * It then presses back so that the next call finds the list again.
     */
    private String reportState(HomeActivity activity, int report) {
        ListView list = (ListView) activity.getFragmentManager().findFragmentByTag("two_panel_reports:left_panel")
                .getView().findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(report), report, list.getItemIdAtPosition(report));
        settle();
        // After the click, the left-panel tag refers to the opened report fragment instead of the
        // list.
        Fragment shown = activity.getFragmentManager().findFragmentByTag("two_panel_reports:left_panel");
        assertTrue(shown instanceof ReportTimePeriodFragment || shown instanceof ReportWeekdayFragment);
        assertEquals("the row opens its own report", list.getItemAtPosition(report).toString(), activity.getTitle().toString());
        String state = ReflectionHelpers.getField(shown, "state").toString();
        // Back must restore the list; otherwise the next lookup of android.R.id.list on the left
        // panel fails.
        activity.onBackPressed();
        settle();
        return state;
    }

    /**
     * Two nights give NO_DATA in all six reports and a third night gives GRAPH in all of them, so
     * for these reports the data threshold lies at three records.
     */
    @Test
    public void theSixReportsDrawWithEnoughRecordsAndSayNoDataWithTooFew() throws Exception {
        storeNight(1);
        storeNight(2);
        HomeActivity activity = pastTutorial();
        activity.findViewById(R.id.menu_reports).performClick();
        settle();
        // The six report rows sit at indices 0 to 5.
        for (int report = 0; report < 6; report++) {
            assertEquals("NO_DATA", reportState(activity, report));
        }
        storeNight(3);
        // The screen switches to the alarm view and back so that the reports list is opened again
        // after the third night has been stored.
        activity.findViewById(R.id.menu_alarm).performClick();
        settle();
        activity.findViewById(R.id.menu_reports).performClick();
        settle();
        for (int report = 0; report < 6; report++) {
            assertEquals("GRAPH", reportState(activity, report));
        }
    }
}


