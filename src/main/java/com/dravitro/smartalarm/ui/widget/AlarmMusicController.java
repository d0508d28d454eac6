/*
 * Binds an alarm's wake-up and chill-out music settings to the views of a right-side drawer and
 * keeps them in step with the content provider. setAlarm and register both lead to reloadTracks,
 * which starts asynchronous queries (token 0 for wake-up, 1 for chill-out) whose cursors come back
 * in onQueryComplete, become MusicTrack objects and are shown by updateViews. Row clicks go to the
 * AlarmMusicListener with mode 0 or 1, the same codes getTrackUri accepts, and the checkbox writes
 * the chill-out flag back through startUpdate. A ContentObserver added in register and removed in
 * unregister re-runs the track queries, and chilloutEnabled survives recreation through saveState
 * and the constructor's Bundle.
 */
package com.dravitro.smartalarm.ui.widget;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dravitro.smartalarm.app.AnalyticsTracker;
import com.dravitro.smartalarm.constants.RingtoneSource;
import com.dravitro.smartalarm.googleplay.free.R;
import com.dravitro.smartalarm.provider.domain.Alarm;
import com.dravitro.smartalarm.provider.domain.MusicTrack;
import com.dravitro.smartalarm.provider.query.FavoriteMusicTracks;
import com.dravitro.smartalarm.provider.query.MusicTracks;
import com.dravitro.smartalarm.util.AppUi;
import com.dravitro.smartalarm.util.TimeFormatter;

/**
 * Controls the wake up and chill out music settings of an alarm in the music drawer.
 */
public class AlarmMusicController extends AsyncQueryHandler implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    private static final String TAG = AlarmMusicController.class.getSimpleName();

    /**
     * Receives requests to pick a track or a duration; mode is 0 for the wake-up music and 1 for
     * the chill-out music.
     */
    public interface AlarmMusicListener {
        void onSelectTrack(Alarm alarm, int mode);

        void onSelectDuration(Alarm alarm, int mode);
    }

    private final Context context;
    private final DrawerLayoutWrapper drawerLayout;
    private final CheckBox chilloutSwitch;
    private final TextView wakeupTrackView;
    private final TextView chilloutTrackView;
    private final TextView chilloutDurationView;
    private final View chilloutTrackRow;

    private final View chilloutDurationRow;

    private final AlarmMusicListener listener;

    /**
     * Null until bindMenu finds the item, so every use checks it first.
     */
    private MenuItem chilloutMenuItem;

    private Alarm alarm;
    /**
     * Cached tracks for the current alarm; a null track is shown as "silent", and a null chill-out
     * track also hides the duration row.
     */
    private MusicTrack wakeupTrack;
    private MusicTrack chilloutTrack;
    /**
     * Starts true, is restored from the saved Bundle and decides in bindMenu whether the toggle
     * menu item is visible.
     */
    private boolean chilloutEnabled = true;
    /**
     * Built with a Handler on the constructing thread, so onChange and the reload it starts run on
     * that thread's looper.
     */
    private AlarmUriObserver observer;


    public AlarmMusicController(Activity activity, Bundle savedInstanceState,
            AlarmMusicListener listener) {
        // AsyncQueryHandler runs startQuery and startUpdate on a worker thread and delivers their
        // results back on the thread that created this object.
        super(activity.getContentResolver());
        context = activity;
        this.listener = listener;

        this.observer = new AlarmUriObserver();
        this.drawerLayout = (DrawerLayoutWrapper)activity.findViewById(R.id.drawer_root);
        this.wakeupTrackView = (TextView)activity.findViewById(R.id.alarm_wakeup_music_track_value);
        this.chilloutTrackView = (TextView)activity.findViewById(
                R.id.alarm_chillout_music_track_value);
        chilloutDurationRow = activity.findViewById(R.id.alarm_chillout_duration);
        this.chilloutDurationView = (TextView)activity.findViewById(
                R.id.alarm_chillout_duration_value);
        chilloutSwitch = (CheckBox)activity.findViewById(R.id.alarm_chillout_switch);
        // The checked listener is set before updateViews, so any later setChecked call in
        // updateViews that changes the state also reaches onCheckedChanged.
        chilloutSwitch.setOnCheckedChangeListener(this);

        activity.findViewById(R.id.alarm_wakeup_music_track).setOnClickListener(this);
        chilloutTrackRow = activity.findViewById(R.id.alarm_chillout_music_track);
        chilloutTrackRow.setOnClickListener(this);
        chilloutDurationRow.setOnClickListener(this);
        activity.findViewById(R.id.promo_music).setOnClickListener(this);
        activity.findViewById(R.id.promo_music_upgrade).setOnClickListener(this);

        // Only the right-gravity drawer, which holds the music views, reports its opening to
        // analytics.
        drawerLayout.addListenerForGravity(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                // track
                AnalyticsTracker.sendAppView(drawerView.getContext(), "music_menu");
            }
        }, Gravity.RIGHT);

        if (savedInstanceState != null) {
            chilloutEnabled = savedInstanceState.getBoolean("enabled");
        }
        // At this point no alarm or track is set, so both labels read "silent", the duration row
        // is hidden and the checkbox is disabled.
        updateViews();
    }

    /**
     * Maps a mode to the alarm's stored track URI: 0 gives the wake-up URI and 1 the chill-out
     * URI; mode 2, for example, throws.
     */
    public static Uri getTrackUri(Alarm alarm, int mode) {
        switch (mode) {
            case 0: {
                return alarm.wakeUp.musicTrackUri;
            }
            case 1: {
                return alarm.chillOut.musicTrackUri;
            }
            default: {
                throw new IllegalStateException("There is no uri in alarm for mode " + mode);
            }
        }
    }

    /**
     * The second argument is true, so changes to any URI below the favorites URI also trigger a
     * reload; reloadTracks then runs at once for the current alarm.
     */
    public void register() {
        context.getContentResolver().registerContentObserver(FavoriteMusicTracks.contentUri, true,
                observer);
        reloadTracks();
    }

    /**
     * Must follow a matching register call, since the same observer instance is the one removed.
     */
    public void unregister() {
        context.getContentResolver().unregisterContentObserver(observer);
    }

    public void saveState(Bundle outState) {
        outState.putBoolean("enabled", chilloutEnabled);
    }

    /**
     * The item may not exist in the given menu; when found, its visibility follows
     * chilloutEnabled.
     */
    public void bindMenu(Menu menu) {
        chilloutMenuItem = menu.findItem(R.id.action_alarm_wake_up_chill_out);
        if (chilloutMenuItem != null) {
            chilloutMenuItem.setVisible(chilloutEnabled);
        }
    }

    /**
     * Returns true only for the chill-out toggle item; it closes the music drawer if open,
     * otherwise closes every drawer before opening it.
     */
    public boolean onToggleSelected(MenuItem menuItem) {
        if (menuItem != null && menuItem.getItemId() == R.id.action_alarm_wake_up_chill_out) {
            if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                drawerLayout.closeDrawer(Gravity.RIGHT);
            } else {
                // other drawers - close
                drawerLayout.closeDrawers();
                // music - open
                drawerLayout.openDrawer(Gravity.RIGHT);
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onClick(View view) {
        // Clicks do nothing until setAlarm has supplied an alarm.
        if (alarm == null) {
            return;
        }
        switch (view.getId()) {
            // Each picker row hands the alarm and its mode to the listener and then closes the
            // drawer; with no listener the drawer stays open.
            case R.id.alarm_wakeup_music_track: {
                if (listener != null) {
                    listener.onSelectTrack(alarm, 0);
                    drawerLayout.closeDrawer(Gravity.RIGHT);
                }
                break;
            }
            case R.id.alarm_chillout_music_track: {
                if (listener != null) {
                    listener.onSelectTrack(alarm, 1);
                    drawerLayout.closeDrawer(Gravity.RIGHT);
                }
                break;
            }
            case R.id.alarm_chillout_duration: {
                if (listener != null) {
                    listener.onSelectDuration(alarm, 1);
                    drawerLayout.closeDrawer(Gravity.RIGHT);
                }
                break;
            }
            case R.id.promo_music:
            case R.id.promo_music_upgrade: {
                // Both promo views open the upgrade URL from resources with ACTION_VIEW and then
                // log the button press.
                Uri uri = Uri.parse(context.getString(R.string.market_upgrade_url));
                context.startActivity(new Intent(Intent.ACTION_VIEW)
                        .setData(uri)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                // track
                AnalyticsTracker.sendButtonPress(context, "upgrade_from_banner_set_music");
                break;
            }
        }
    }

    /**
     * A null or empty cursor leaves the cached track as it was and skips updateViews; the finally
     * block closes the cursor on every path after the null check, including the empty return.
     */
    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        if (cursor == null) {
            return;
        }
        try {
            if (!cursor.moveToFirst()) {
                return;
            }
            // The cookie is the alarm's musicType passed to startQuery, and it also selects which
            // MusicTrack builder layout is read from the cursor.
            RingtoneSource ringtoneSource = ( RingtoneSource) cookie;
            switch (token) {
                case 0: {
                    wakeupTrack = new MusicTrack.MusicTrackBuilder(ringtoneSource, cursor)
                            .build();
                    break;
                }
                case 1: {
                    chilloutTrack = new MusicTrack.MusicTrackBuilder(ringtoneSource, cursor)
                            .build();
                    break;
                }
                default: {
                    // Only tokens 0 and 1 are queried; the update in onCheckedChanged also uses
                    // token 0 but completes through onUpdateComplete, not here.
                    throw new IllegalStateException();
                }
            }
            updateViews();
        } finally {
            cursor.close();
        }
    }

    /**
     * Disabling locks the music drawer closed so it cannot be swiped open, and hides the toggle
     * menu item when it is bound.
     */
    public void setChilloutEnabled(boolean enabled) {
        this.chilloutEnabled = enabled;

        // 0 - unlocked, 1 - locked closed
        int mode = enabled ? 0 : 1;
        drawerLayout.setDrawerLockMode(mode, Gravity.RIGHT);

        if (chilloutMenuItem != null) {
            chilloutMenuItem.setVisible(enabled);
        }
    }

    /**
     * Compares by reference, so passing the same instance again does nothing even if its fields
     * changed; a null alarm only locks the drawer and hides the item, without clearing tracks or
     * labels.
     */
    public void setAlarm(Alarm value) {
        if (this.alarm != value) {
            this.alarm = value;
            if (value == null) {
                setChilloutEnabled(false);
            } else {
                reloadTracks();
                // Shows whatever is cached right away; each query that finishes calls updateViews
                // again with the loaded track.
                updateViews();
            }
        }
    }

    private void reloadTracks() {
        queryWakeupTrack();
        queryChilloutTrack();
    }

    /**
     * A missing alarm or track URI clears the cache synchronously; otherwise a query runs only if
     * no track is cached or the cached trackId differs, so with cached id 5 and alarm id 5 even an
     * observer change starts no query.
     */
    private void queryWakeupTrack() {
        if (alarm == null) {
            wakeupTrack = null;
            return;
        }
        if (alarm.wakeUp.musicTrackUri == null) {
            wakeupTrack = null;
            return;
        }
        if (wakeupTrack == null || wakeupTrack.trackId != alarm.wakeUp.musicTrackId) {
            final Uri uri = MusicTracks.uriForAlarm(alarm.wakeUp);
            final String[] projection = MusicTracks.projectionFor(alarm.wakeUp.musicType);
            startQuery(0, alarm.wakeUp.musicType, uri, projection, null, null, null);
        }
    }

    /**
     * Same rules as the wake-up query, using token 1 and the chill-out settings.
     */
    private void queryChilloutTrack() {
        if (alarm == null) {
            chilloutTrack = null;
            return;
        }
        if (alarm.chillOut.musicTrackUri == null) {
            chilloutTrack = null;
            return;
        }
        if (chilloutTrack == null || chilloutTrack.trackId != alarm.chillOut.musicTrackId) {
            final Uri uri = MusicTracks.uriForAlarm(alarm.chillOut);
            final String[] projection = MusicTracks.projectionFor(alarm.chillOut.musicType);
            startQuery(1, alarm.chillOut.musicType, uri, projection, null, null, null);
        }
    }

    private void updateViews() {
        if (wakeupTrack == null) {
            wakeupTrackView.setText(context.getString(R.string.silent));
        } else {
            wakeupTrackView.setText(wakeupTrack.getDisplayTitle(context));
        }

        if (chilloutTrack == null) {
            chilloutTrackView.setText(context.getString(R.string.silent));
            // hide chill out options
            chilloutDurationRow.setVisibility(View.GONE);
        } else {
            chilloutTrackView.setText(chilloutTrack.getDisplayTitle(context));
            // show chill out options
            chilloutDurationRow.setVisibility(View.VISIBLE);
            // duration is stored in minutes
            if (alarm != null) {
                // The stored minutes are multiplied by 60 before formatting, so a 15-minute
                // chill-out is passed as 900.
                chilloutDurationView.setText( TimeFormatter.formatColoredElapsed(context,
                        alarm.chillOut.duration * 60));
            }
        }

        // The checkbox is usable only with an alarm; its state and the enabling of the chill-out
        // rows then follow alarm.chillOut.enabled.
        boolean enabled = alarm != null;
        chilloutSwitch.setEnabled(enabled);
        if (enabled) {
            chilloutSwitch.setChecked(alarm.chillOut.enabled);
            updateChilloutVisibility(alarm.chillOut.enabled);
        }
    }

    /**
     * The rows follow the checkbox at once; with an alarm, a copy carrying the new flag is
     * compared to the current alarm and only a real difference is written.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        updateChilloutVisibility(checked);

        if (alarm != null) {
            // copy with the new chill out state
            Alarm newAlarm = new Alarm(alarm);
            newAlarm.chillOut.enabled = checked;
            // changed?
            if (!alarm.equals(newAlarm)) {
                final Uri uri = newAlarm.getUri();
                // The changed values must be computed against the alarm before its flag is updated
                // two lines below, otherwise the difference would be lost.
                final ContentValues values = newAlarm.getChangedValues(alarm);
                startUpdate(0, null, uri, values, null, null);
                // Keeping the held alarm in step means a repeated event with the same value
                // compares equal and starts no second update.
                alarm.chillOut.enabled = checked;
            }
        }
    }

    /**
     * Enables or disables the chill-out track and duration rows together.
     */
    private void updateChilloutVisibility(boolean enabled) {
        AppUi.setEnabledAll(enabled, chilloutTrackRow, chilloutDurationRow);
    }

    private class AlarmUriObserver extends ContentObserver {

        public AlarmUriObserver() {
            super(new Handler());
        }

        /**
         * Any change reported under the favorites URI re-runs both track queries, which still skip
         * a track whose id is unchanged.
         */
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Log.d(TAG, "onChange(" + selfChange + "," + uri + ")");
            reloadTracks();
        }
    }
}
