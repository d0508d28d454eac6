/*
 * Runs the account part of a sync against the backend and then repairs local alarm sounds. The
 * static performSync entry point gates on the sync flags and calls a fixed sequence of
 * user-account operations. It then calls refreshAlarmMusic, which rewrites alarms whose sounds no
 * longer have a source. Network and Retrofit failures are recorded in the SyncResult instead of
 * being thrown.
 */
package com.dravitro.smartalarm.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dravitro.backend.BackendUserConfig;
import com.dravitro.backend.sync.UserAccountManager;
import com.dravitro.smartalarm.provider.domain.Alarm;
import com.dravitro.smartalarm.provider.domain.MusicTrack;
import com.dravitro.smartalarm.provider.query.AlarmContract;
import com.dravitro.smartalarm.provider.query.MusicTracks;
import com.dravitro.smartalarm.sync.SyncAdapter.SyncParams;

import java.io.IOException;

import retrofit.RetrofitError;

public final class AccountSyncHelper {
    private static final String TAG = AccountSyncHelper.class.getSimpleName();

    private AccountSyncHelper() {
    }

    /**
     * Returns true to skip, so the sync runs only for a manual (force) request with the
     * backend-setting flag set and neither initialize nor upload; for example force=true,
     * flag=true, upload=false, initialize=false gives false and the sync proceeds.
     */
    static boolean isSyncNotNeeded(SyncParams params) {
        return params.initialize || params.upload || !params.force
                || !params.enableFetchBackendSetting;
    }

    /**
     * Syncs the server-side, backend stored data with the local client data.
     */
    public static void performSync(Context context, UserAccountManager userAccountManager,
                                   SyncParams params, SyncResult syncResult) {
        if (isSyncNotNeeded(params)) return;
        try {
            long start = System.currentTimeMillis();

            Log.i(TAG, "Performing sync");

            // Device registration and login come first, before the later calls that push CRM
            // requests, fetch attributes and fetch settings.
            userAccountManager.registerDevice();
            userAccountManager.loginByFacebookInfo();
            userAccountManager.retrieveFacebookInfo();

            userAccountManager.pushCrmRequests();
            userAccountManager.fetchUserAttributes();

            userAccountManager.fetchUserSetting();

            userAccountManager.syncResources(context);

            // When updating user attributes reports a change, the push and fetch round is repeated
            // so local settings reflect the updated attributes.
            if (userAccountManager.updateUserAttributes()) {
                userAccountManager.pushCrmRequests();
                userAccountManager.fetchUserAttributes();
                userAccountManager.fetchUserSetting();
            }

            // Runs only if every backend step above finished, because an exception skips straight
            // to the catch blocks.
            refreshAlarmMusic(context);

            long time = System.currentTimeMillis() - start;
            Log.d(TAG, "Remote sync took " + time + "ms");
        } catch (final IOException e) {
            // Both failure kinds are counted as I/O exceptions, so the sync framework sees them as
            // network errors and not as database errors.
            syncResult.stats.numIoExceptions++;
            Log.e(TAG, "Error reading from network: " + e.toString(), e);
        } catch (final RetrofitError e) {
            syncResult.stats.numIoExceptions++;
            Log.e(TAG, "Retrofit error: " + e.toString(), e);
        }
    }

    /**
     * When device music is not available, alarm sounds taken from the device rather than from the
     * app are switched to the default track. Only alarms that actually changed are written back.
     */
    private static void refreshAlarmMusic(Context context) {
        // Without a default track there is nothing to switch to, so alarms are left as they are.
        MusicTrack default_sound = MusicTracks.queryDefault(context.getContentResolver());
        if (default_sound == null) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        BackendUserConfig userConfig = new BackendUserConfig(prefs);
        // When device music is still available, device-based alarm sounds remain valid and need no
        // change.
        if (userConfig.getMusicSources().isMusicFromDeviceAvailable()) {
            return;
        }

        for (Alarm old_alarm : AlarmContract.queryAlarms(context.getContentResolver(),
                AlarmContract.contentUri)) {
            // Works on a copy so the untouched original stays available for the equality check and
            // for computing only the changed columns.
            Alarm new_alarm = new Alarm(old_alarm);
            if (!new_alarm.wakeUp.musicType.isAppLocal()) {
                new_alarm.wakeUp.setTrack(context, default_sound);
            }
            if (!new_alarm.chillOut.musicType.isAppLocal()) {
                new_alarm.chillOut.setTrack(context, default_sound);
            }
            // An alarm whose sounds are both app-local compares equal to its copy, so no write is
            // issued; otherwise only the differing values are updated, with no selection
            // arguments.
            if (!old_alarm.equals(new_alarm)) {
                context.getContentResolver().update(
                        new_alarm.getUri(),
                        new_alarm.getChangedValues(old_alarm),
                        null,
                        null
                );
            }
        }
    }
}
