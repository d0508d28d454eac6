/*
 * Uploads the sleep phases of each record returned by the share-URL to-do query, stores the URL
 * the server returns, and keeps a per-record share status. performSync is the entry point: it runs
 * only when sleep-record sync is enabled, and it maps provider and Retrofit failures onto
 * SyncResult fields. uploadSleepRecords posts one JSON body per record, built by buildUploadJson,
 * and queues a provider update only when that record's status differs from the stored one. The
 * queued updates are applied as one batch with per-row notification turned off, followed by a
 * single change notification.
 */
package com.dravitro.smartalarm.sync;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.dravitro.smartalarm.googleplay.free.R;
import com.dravitro.smartalarm.constants.SleepPhaseType;
import com.dravitro.smartalarm.io.ApiException;
import com.dravitro.smartalarm.io.HttpJsonClient;
import com.dravitro.smartalarm.io.response.ShareUrlResponse;
import com.dravitro.smartalarm.provider.SqlArguments;
import com.dravitro.smartalarm.provider.domain.SleepPhase;
import com.dravitro.smartalarm.provider.domain.SleepRecord;
import com.dravitro.smartalarm.provider.query.SleepPhaseTable;
import com.dravitro.smartalarm.provider.query.SleepRecordTable;
import com.dravitro.smartalarm.util.ListFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;

public final class SleepRecordSync {
  private static final String TAG = SleepRecordSync.class.getSimpleName();

  private SleepRecordSync() {
    //no op
  }

  public static void performSync(Context context, SyncAdapter.SyncParams syncParams, SyncResult syncResult) {
    if (shouldSkipSleepRecordSync(syncParams)) return;
    try {
      Log.i(TAG, "Performing sync");
      long startTime = System.currentTimeMillis();
      uploadSleepRecords(context, syncResult);
      Log.d(TAG, "Remote sync took " + (System.currentTimeMillis() - startTime) + "ms");
      // The counters go up once per successful pass, not once per uploaded record.
      syncResult.stats.numUpdates++;
      syncResult.stats.numEntries++;
      Log.i(TAG, "Sync complete");
    } catch (RemoteException e) {
      Log.e(TAG, "Error updating database: " + e.toString());
      syncResult.databaseError = true;
    } catch (OperationApplicationException e) {
      Log.e(TAG, "Error updating database: " + e.toString());
      syncResult.databaseError = true;
    } catch (RetrofitError retrofitError) {
      syncResult.stats.numIoExceptions++;
      Log.e(TAG, "Retrofit error: " + retrofitError.toString(), retrofitError);
    }
  }

  private static boolean shouldSkipSleepRecordSync(SyncAdapter.SyncParams syncParams) {
    return !syncParams.enableSleepRecord;
  }

  private static void uploadSleepRecords(Context context, SyncResult syncResult) throws RemoteException, OperationApplicationException {
    ArrayList<ContentProviderOperation> providerOperations = new ArrayList<ContentProviderOperation>();
    ContentResolver resolver = context.getContentResolver();
    for (SleepRecord sleepRecord : SleepRecordTable.queryRecords(resolver, SleepRecordTable.getShareUrlTodoUri())) {
      SleepRecord.SyncStatus status;
      // A failure on one record only sets that record's status, and the loop moves on to the next
      // record.
      try {
        final List<SleepPhase> sleepPhases = ListFactory.newArrayList();
        Uri recordPhasesUri = SleepPhaseTable.getRecordPhasesUri(sleepRecord.id);
        SleepPhaseTable.forEachPhase(context.getContentResolver(), recordPhasesUri, new SleepPhaseTable.SleepPhaseConsumer() {
          @Override
          public void accept(SleepPhase sleepPhase) {
            sleepPhases.add(sleepPhase);
          }
        });
        ShareUrlResponse shareUrlResponse = new HttpJsonClient().postJson(context.getString(R.string.sleep_upload_url),
          buildUploadJson(sleepPhases, context.getPackageName()), ShareUrlResponse.class);
        // If validate throws, the ApiException branch runs before shareUrl is assigned, so the
        // record keeps its old URL and gets ERROR_INVALID_RESPONSE.
        shareUrlResponse.validate();
        sleepRecord.shareUrl = shareUrlResponse.url;
        status = SleepRecord.SyncStatus.DONE;
      } catch (ApiException e) {
        Log.e(TAG, "Error parsing server response", e);
        syncResult.stats.numParseExceptions++;
        status = SleepRecord.SyncStatus.ERROR_INVALID_RESPONSE;
      } catch (IOException e) {
        Log.e(TAG, "Error requesting server key", e);
        syncResult.stats.numIoExceptions++;
        status = SleepRecord.SyncStatus.ERROR_NO_CONNECTION;
      }

      // A record whose status stays the same, for example one that fails with no connection on two
      // runs, produces no write. When a write is made, all of the record's content values go into
      // it, including any new shareUrl.
      if (status != sleepRecord.shareUrlStatus) {
        sleepRecord.shareUrlStatus = status;
        // withoutNotify stops each row update in the batch from notifying on its own; the single
        // notifyChange after the batch covers all of them.
        ContentProviderOperation.Builder model = ContentProviderOperation.newUpdate(SqlArguments.withoutNotify(SleepRecordTable.CONTENT_URI))
          .withValues(sleepRecord.toContentValues())
          .withSelection("_id=?", new String[]{String.valueOf(sleepRecord.id)});
        providerOperations.add(model.build());
      }
    }

    // When no record changed, both the batch and the notification are skipped.
    if (!providerOperations.isEmpty()) {
      resolver.applyBatch("com.dravitro.smartalarm.googleplay.free", providerOperations);
      resolver.notifyChange(SleepRecordTable.CONTENT_URI, null);
    }
  }

  /**
   * Builds an object holding gmt_offset, package, platform and a stages array with one object per
   * phase, in list order. A JSONException thrown by put is rethrown unchecked as
   * IllegalStateException, so callers handle no checked exception.
   */
  private static String buildUploadJson(List<SleepPhase> phases, String packageName) {
    try {
      JSONObject result = new JSONObject();
      // The current offset includes daylight saving time. For example, 3600000 ms becomes 3600.
      result.put("gmt_offset", toSeconds(TimeZone.getDefault().getOffset(System.currentTimeMillis())));
      result.put("package", packageName);
      result.put("platform", "android");
      JSONArray json = new JSONArray();
      result.put("stages", json);
      int i = 0;
      for (SleepPhase sleepPhase : phases) {
        JSONObject item = new JSONObject();
        // Start and end are each cut to whole seconds before subtracting. A phase from 10900 ms to
        // 20100 ms reports start_date 10 and duration 20 - 10 = 10.
        long startSec = toSeconds(sleepPhase.startDate.toMillis(false));
        // The index runs opposite to the enum order: with N constants, ordinal 0 maps to N-1 and
        // the last ordinal maps to 0. With 3 constants, ordinal 0 gives 2 and ordinal 2 gives 0.
        int type = SleepPhaseType.values().length - sleepPhase.type.ordinal() - 1;
        item.put("start_date", startSec);
        item.put("duration", toSeconds(sleepPhase.endDate.toMillis(false)) - startSec);
        item.put("type", type);
        // i grows by one for each phase, so the stages fill consecutive array slots starting at 0.
        json.put(i++, item);
      }
      return result.toString();
    } catch (JSONException e) {
      throw new IllegalStateException("Error building json", e);
    }
  }

  /**
   * Long division truncates toward zero, so 1999 ms becomes 1 and -1500 ms becomes -1.
   */
  private static long toSeconds(long millis) {
    return millis / 1000L;
  }

}
