/*
 * Runs one weather sync pass and records its outcome in the supplied SyncResult. The pass is
 * skipped unless weather is enabled and settings are present. Otherwise the forecast task runs
 * first and the current-weather task second, and their content provider operations are gathered
 * into one list, forecast first. That list is applied through the content resolver in a single
 * batch. No exception leaves performSync: each caught type is logged and mapped to a SyncResult
 * counter or flag.
 */
package com.dravitro.smartalarm.sync;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.os.RemoteException;
import android.util.Log;

import com.dravitro.smartalarm.io.ApiException;
import com.dravitro.smartalarm.io.sync.CurrentWeatherTask;
import com.dravitro.smartalarm.io.sync.ForecastWeatherTask;

import java.io.IOException;
import java.util.ArrayList;

import retrofit.RetrofitError;

public final class SyncHelper {

    private static final String TAG = SyncHelper.class.getSimpleName();

    private SyncHelper() {
    }

    /**
     * Both tasks must finish before anything is written, so if either throws, no operation from
     * either task reaches the provider.
     */
    public static void performSync(Context context, SyncAdapter.SyncParams syncParams, SyncResult syncResult) {
        if (shouldSkipSync(syncParams)) {
            return;
        }

        try {
            Log.i(TAG, "Performing sync");
            long start = System.currentTimeMillis();

            // Holds every operation from both tasks so that one applyBatch call can write them
            // together.
            final ArrayList<ContentProviderOperation> batch = new ArrayList<>();
            ForecastWeatherTask forecastWeatherTask = new ForecastWeatherTask(context, syncParams.settings);
            forecastWeatherTask.execute();
            batch.addAll(forecastWeatherTask.operations);

            CurrentWeatherTask currentWeatherTask = new CurrentWeatherTask(context, syncParams.settings);
            currentWeatherTask.execute();
            batch.addAll(currentWeatherTask.operations);

            // Apply all batched operations in one call.
            context.getContentResolver().applyBatch("com.dravitro.smartalarm.googleplay.free", batch);
            batch.clear();

            long elapsedTime = System.currentTimeMillis() - start;
            Log.d(TAG, "Remote sync took " + elapsedTime + "ms");

            // Counts the whole pass as one update and one entry, however many operations the batch
            // held.
            syncResult.stats.numUpdates += 1L;
            syncResult.stats.numEntries += 1L;

            Log.i(TAG, "Sync complete");

        } catch (IOException e) {
            // Network read failures raise numIoExceptions, which the sync framework treats as a
            // soft error.
            syncResult.stats.numIoExceptions += 1L;
            Log.e(TAG, "Error reading from network: " + e.toString(), e);
        } catch (ApiException e) {
            Log.e(TAG, "Error parsing feed: " + e.toString(), e);
            syncResult.stats.numParseExceptions += 1L;
        } catch (RemoteException e) {
            // A failed batch sets databaseError instead of raising a counter, for both remote and
            // operation failures.
            Log.e(TAG, "Error updating database: " + e.toString());
            syncResult.databaseError = true;
        } catch (OperationApplicationException e) {
            Log.e(TAG, "Error updating database: " + e.toString());
            syncResult.databaseError = true;
        } catch (RetrofitError e) {
            // RetrofitError is unchecked, and it is counted as an I/O error like IOException.
            syncResult.stats.numIoExceptions += 1L;
            Log.e(TAG, "Retrofit error: " + e.toString(), e);
        }
    }

    /**
     * Returns true when weather sync is turned off or no settings were given; the weather check
     * comes first.
     */
    private static boolean shouldSkipSync(SyncAdapter.SyncParams syncParams) {
        if (!syncParams.enableWeather) {
            // Sync is weather-related. Nothing to do here.
            return true;
        }

        if (syncParams.settings == null) {
            // User settings were not supplied.
            return true;
        }

        return false;
    }
}
