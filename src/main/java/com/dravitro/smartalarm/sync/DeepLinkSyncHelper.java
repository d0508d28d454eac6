/*
 * Applies a deep link received through a sync request to the user account, then refreshes account
 * data from the backend when the link changed something. It runs only for a manual request that
 * has deep linking enabled and a non-empty link, and records network or Retrofit failures in the
 * SyncResult.
 */
package com.dravitro.smartalarm.sync;

import android.content.SyncResult;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dravitro.backend.sync.UserAccountManager;
import com.dravitro.smartalarm.sync.SyncAdapter.SyncParams;

import java.io.IOException;

import retrofit.RetrofitError;

public final class DeepLinkSyncHelper {

    private static boolean isDeepLinkSyncNotNeeded(SyncParams params) {
        // Returns true to skip: the deep link is handled only for a manual request with deep links
        // enabled that is neither an initialize nor an upload request.
        return params.initialize || params.upload || !params.force || !params.deepLinkEnabled;
    }

    public static void performDeepLinkSync(UserAccountManager userAccountManager,
                                           SyncParams params, SyncResult syncResult) {
        // An empty or absent link string also skips, so Uri.parse below always receives text.
        if (isDeepLinkSyncNotNeeded(params) || TextUtils.isEmpty(params.deepLinkUri)) return;
        try {
            long start = System.currentTimeMillis();

            Log.i("SyncDeepLinkHelper", "Performing sync");

            // A push and fetch round follows only when handling the link reports that it was
            // applied.
            boolean deep_link_applied = userAccountManager.handleDeepLink(Uri.parse(params.deepLinkUri));
            if (deep_link_applied) {
                userAccountManager.pushCrmRequests();
                userAccountManager.fetchUserAttributes();
                userAccountManager.fetchUserSetting();
            }

            long time = System.currentTimeMillis() - start;
            Log.d("SyncDeepLinkHelper", "Remote sync took " + time + "ms");
        } catch (final IOException e) {
            syncResult.stats.numIoExceptions++;
            Log.e("SyncDeepLinkHelper", "Error reading from network: " + e.toString(), e);
        } catch (final RetrofitError e) {
            syncResult.stats.numIoExceptions++;
            Log.e("SyncDeepLinkHelper", "Retrofit error: " + e.toString(), e);
        }
    }
}
