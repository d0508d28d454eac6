/*
 * Base class for fragments that share a sleep record through a link. share() shows
 * ShareDialogFragment at once when the record already has a shareUrl; otherwise it marks the
 * record as in progress, saves it through SleepRecordQueryHandler, requests a sync, and watches
 * the record's URI with a ContentObserver. Each change reloads the row, and once its
 * shareUrlStatus reaches DONE the observer is removed and the dialog opens with the new URL. The
 * chosen target comes back through onShareTargetSelected, which reads the stored sleepRecord.
 */
package com.dravitro.smartalarm.ui.fragment;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.facebook.widget.FacebookDialog;
import com.dravitro.backend.sync.UserAccountManager;
import com.dravitro.smartalarm.googleplay.free.R;
import com.dravitro.smartalarm.provider.SqlArguments;
import com.dravitro.smartalarm.provider.domain.SleepRecord;
import com.dravitro.smartalarm.provider.query.SleepRecordTable;
import com.dravitro.smartalarm.sync.SyncAdapter;
import com.dravitro.smartalarm.ui.BaseAlarmFragment;
import com.dravitro.smartalarm.ui.ShareHostCallbacks;
import com.dravitro.smartalarm.util.AppUi;
import com.dravitro.smartalarm.util.FacebookShare;
import com.dravitro.smartalarm.util.NetworkUtils;

public abstract class ShareableFragment extends BaseAlarmFragment implements ShareDialogFragment.ShareCallback {

    /**
     * Host activity, which must implement ShareHost; it presents the Facebook dialog and supplies
     * the session manager.
     */
    private ShareHost host;
    private SleepRecordQueryHandler queryHandler;
    /**
     * Watches the record being shared while its URL is generated; share() unregisters the previous
     * one before registering a new one.
     */
    private ContentObserver observer;

    private SleepRecord sleepRecord;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        queryHandler = new SleepRecordQueryHandler(getActivity());

        // Sharing cannot work without the host, so any other activity fails fast with
        // IllegalStateException.
        if (getActivity() instanceof ShareHost) {
            host = (ShareHost) getActivity();
        } else {
            throw new IllegalStateException("To support sharing host activity must implement Callbacks!");
        }

        // Restores the record being shared so that a target picked after recreation still finds
        // it.
        sleepRecord = savedInstanceState != null ? (SleepRecord) savedInstanceState.getParcelable("state.SHARE_SLEEP_RECORD") : null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("state.SHARE_SLEEP_RECORD", sleepRecord);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Unregistering a pending observer and hiding progress stops reloads once the fragment
        // leaves its activity.
        if (observer != null) {
            getActivity().getContentResolver().unregisterContentObserver(observer);
            getActivity().setProgressBarVisibility(false);
        }
    }

    protected void share(SleepRecord sleepRecord) {
        // Returns early when detached or offline; the offline case shows a toast and leaves
        // sleepRecord unchanged.
        if (!isAdded()) {
            return;
        }

        if (!NetworkUtils.isConnected(getActivity())) {
            Toast.makeText(getActivity(), R.string.no_internet_connection, Toast.LENGTH_LONG).show();
            return;
        }

        this.sleepRecord = sleepRecord;

        // A record that already has a URL skips the save and the sync.
        if (!TextUtils.isEmpty(sleepRecord.shareUrl)) {
            ShareDialogFragment.show(this, sleepRecord.shareUrl);
        } else {

            AppUi.setProgressVisible(getActivity(), true);

            if (observer != null) {
                getActivity().getContentResolver().unregisterContentObserver(observer);
            }

            observer = new SleepRecordObserver();
            getActivity().getContentResolver().registerContentObserver(SleepRecordTable.getItemUri(sleepRecord.id), false, observer);
            // The save marks the record IN_PROGRESS; the observer's later onChange starts the
            // reload that checks for the URL.
            queryHandler.saveRecord(sleepRecord);
        }
    }

    @Override
    public void onShareTargetSelected(ShareDialogFragment.ShareApp app, Intent recommendedIntent) {
        if (sleepRecord != null && isAdded()) {
            // FACEBOOK uses the SDK share dialog when it can be presented and otherwise falls back
            // to a feed post via the host's session manager; every other app receives the intent
            // built by the dialog.
            if (app == ShareDialogFragment.ShareApp.FACEBOOK) {
                if (host != null) {
                    if (FacebookDialog.canPresentShareDialog(getActivity(), FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
                        FacebookDialog shareDialog = FacebookShare.buildShareDialog(getActivity(), sleepRecord.shareUrl);
                        host.presentDialog(shareDialog);
                    } else {
                        FacebookShare.shareViaFeed(getActivity(), host.getSessionManager(), sleepRecord.shareUrl);
                    }
                }
            } else {
                getActivity().startActivity(recommendedIntent);
            }
        }
    }

    protected void setSleepRecord(SleepRecord sleepRecord) {
        this.sleepRecord = sleepRecord;
    }

    public interface ShareHost extends ShareHostCallbacks {
    }

    private class SleepRecordObserver extends ContentObserver {

        public SleepRecordObserver() {
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            queryHandler.loadRecord();
        }
    }

    private class SleepRecordQueryHandler extends AsyncQueryHandler {

        /**
         * The tokens tell the completion callbacks which kind of request finished.
         */
        public static final int TOKEN_SAVE = 1;
        public static final int TOKEN_QUERY = 2;

        /**
         * Record last saved or loaded; loadRecord does nothing until saveRecord has set it.
         */
        private SleepRecord record;

        private SleepRecordQueryHandler(Context context) {
            super(context.getContentResolver());
        }

        /**
         * Sets the passed record's status to IN_PROGRESS, then writes all its values to its item
         * URI; when the update completes, onUpdateComplete requests a sync of sleep records.
         */
        public void saveRecord(SleepRecord record) {
            this.record = record;
            this.record.shareUrlStatus = SleepRecord.SyncStatus.IN_PROGRESS;
            final Uri uri = SleepRecordTable.getItemUri(record.id);
            startUpdate(TOKEN_SAVE, null, SqlArguments.withoutNotify(uri), record.toContentValues(), null, null);
        }

        public void loadRecord() {
            if (record != null) {
                startQuery(TOKEN_QUERY, null, SleepRecordTable.getItemUri(record.id), SleepRecordTable.PROJECTION, null, null, null);
            }
        }

        @Override
        protected void onUpdateComplete(int token, Object cookie, int result) {
            if (token == TOKEN_SAVE) {
                UserAccountManager.getInstance().requestSync(new SyncAdapter.SyncRequestBuilder()
                        .enableSleepRecord()
                        .build());
            }
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // Results that arrive after detach are only closed. If the cursor has no row, record
            // keeps its previous value, so the checks below see the saved IN_PROGRESS state.
            if (token == TOKEN_QUERY && isAdded()) {

                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        record = new SleepRecord(cursor);
                    }
                    cursor.close();

                    setSleepRecord(record);

                    // DONE stops watching and opens the dialog, and ERROR_NO_CONNECTION only shows
                    // a toast; any status other than IN_PROGRESS hides the progress bar, so
                    // progress stays visible while the URL is pending.
                    if (record.shareUrlStatus == SleepRecord.SyncStatus.DONE) {
                        if (observer != null) {
                            getActivity().getContentResolver().unregisterContentObserver(observer);
                            observer = null;
                        }
                        ShareDialogFragment.show(ShareableFragment.this, record.shareUrl);
                    } else if (record.shareUrlStatus == SleepRecord.SyncStatus.ERROR_NO_CONNECTION) {
                        Toast.makeText(getActivity(), R.string.no_internet_connection, Toast.LENGTH_LONG).show();
                    }

                    // hide all loading indicators
                    if (record.shareUrlStatus != SleepRecord.SyncStatus.IN_PROGRESS) {
                        getActivity().setProgressBarVisibility(false);
                    }
                }
            } else if (cursor != null) {
                cursor.close();
            }
        }
    }
}
