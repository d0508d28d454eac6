/*
 * Resets every alarm whose sleep mode the backend configuration no longer offers back to the
 * calculated-alarm mode. The pass first collects the stale alarms while walking the provider and
 * then updates each one, so no write happens while the alarms are still being iterated. The whole
 * pass is skipped when the shared account-sync check reports that no sync is needed.
 */
package com.dravitro.smartalarm.sync;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dravitro.backend.BackendUserConfig;
import com.dravitro.smartalarm.constants.SleepMode;
import com.dravitro.smartalarm.provider.domain.Alarm;
import com.dravitro.smartalarm.provider.query.AlarmContract;

import java.util.ArrayList;
import java.util.List;

public final class SleepModeAlarmSync {

  public static void syncSleepModeAlarms(final Context context, SyncAdapter.SyncParams syncParams) {
    if (!shouldSkipSleepSync(syncParams)) {
      SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
      final BackendUserConfig config = new BackendUserConfig(sharedPreferences);
      final List<Alarm> staleAlarms = new ArrayList<Alarm>();
      AlarmContract.forEachAlarm(context.getContentResolver(), AlarmContract.contentUri, new AlarmContract.AlarmCallback() {
        @Override
        public void accept(Alarm alarm) {
          // An alarm is stale when the mode key of its sleep mode type is not available in the
          // backend's sleep mode products.
          if (!config.sleepModeMarketProducts.isAvailable(alarm.sleepMode.type.getModeKey()))
            staleAlarms.add(alarm);
        }
      });
      for (Alarm staleAlarm : staleAlarms) {
        // The copy is the one changed, so staleAlarm stays as it was and serves as the baseline
        // that getChangedValues compares against.
        Alarm updateAlarm = new Alarm(staleAlarm);
        updateAlarm.sleepMode.type = SleepMode.CALCULATED_ALARM;
        ContentValues values = updateAlarm.getChangedValues(staleAlarm);
        context.getContentResolver().update(updateAlarm.getUri(), values, null, null);
      }
    }
  }

  private static boolean shouldSkipSleepSync(SyncAdapter.SyncParams syncParams) {
    return AccountSyncHelper.isSyncNotNeeded(syncParams);
  }
}
