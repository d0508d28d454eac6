package com.dravitro.backend.settings;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.dravitro.backend.BackendUserConfig;
import com.dravitro.backend.attributes.OfferViewedUserAttribute;
import com.dravitro.backend.provider.contract.AppMessageDataContract;
import com.dravitro.backend.provider.domain.AppMessageData;
import com.dravitro.backend.sync.UserAccountManager;
import com.dravitro.crm.io.model.CrmUserAttributeOp;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Manager that takes care of the state of the AppMessages from the user point of view
 */
public class AppMessageManager {

    private final Context context;
    private final ContentResolver resolver;
    /**
     * Stays null until loadSeen() runs. While it is null, isSeen() queries the provider once per
     * message.
     */
    private Set<String> seenSet;

    public AppMessageManager(Context context) {
        this.context = context;
        this.resolver = context.getContentResolver();
    }

    /**
     * load from db all the messages that have already been seen by the user
     */
    public AppMessageManager loadSeen() {
        // Replaced on every call. A null or closed cursor leaves an empty set, so every
        // non-permanent message then reads as unseen.
        seenSet = new HashSet<>();
        Cursor data = null;
        try {
            data = resolver.query(AppMessageDataContract.buildBySeenUri(true),
                    AppMessageDataContract.PROJECTION, null, null, null);
            if (data != null && !data.isClosed()) {
                // Resets to before the first row, so the first moveToNext() lands on row 0.
                data.moveToPosition(-1);
                final int crmIdColIndex = data.getColumnIndex("app_message_crm_id");
                while (data.moveToNext()) {
                    seenSet.add(data.getString(crmIdColIndex));
                }
            }
        } finally {
            if (data != null) {
                data.close();
            }
        }
        return this;
    }

    /**
     * check whether the message has already been seen by the user or not
     */
    public boolean isSeen(final AppMessage message) {
        // Permanent messages always report unseen, and the seen state is never stored for them.
        if (!message.permanent) {
            if (seenSet != null) {
                return seenSet.contains(message.id);
            } else {
                return querySeen(message.id);
            }
        } else {
            return false;
        }
    }

    /**
     * Returns false when the cursor is null or closed, or when no row exists for the id.
     */
    private boolean querySeen(String id) {
        Cursor data = null;
        try {
            final Uri uri = AppMessageDataContract.buildByCrmIdUri(id);
            data = resolver.query(uri, AppMessageDataContract.PROJECTION, null, null, null);
            if (data == null) {
                return false;
            }
            if (data.isClosed()) {
                return false;
            }

            if (data.moveToFirst()) {
                final int seen = data.getInt(data.getColumnIndex("app_message_seen"));
                return AppMessageDataContract.seen(seen);
            } else {
                return false;
            }

        } finally {
            if (data != null) {
                data.close();
            }
        }
    }

    /**
     * set an app message as seen by the user
     */
    public void setSeen(AppMessage message, final boolean seen) {
        if (!message.permanent) {
            setSeen(message.id, seen, false);
        }
    }

    /**
     * set an app message id as seen by the user
     * @param forceLoad we force an in memory reload of the seen messages stored in the db. {@link #loadSeen()}
     */
    public void setSeen(final String crmId, final boolean seen, final boolean forceLoad) {
        final BackendUserConfig config = new BackendUserConfig(PreferenceManager.getDefaultSharedPreferences(context));
        // Any stored message with this id that is permanent stops the call before anything is
        // written.
        final List<AppMessage> appMessages = config.offers.getAppMessages();
        /* check if the message is permanent, in that case it cannot be set as viewed */
        for (AppMessage message : appMessages) {
            if (crmId.equals(message.id)) {
                if (message.permanent) {
                    return;
                }
            }
        }
        final ContentValues values = new ContentValues();
        final Uri byCrmId = AppMessageDataContract.buildByCrmIdUri(crmId);
        values.put("seen", AppMessageDataContract.seen(seen));
        // Updates first and inserts only when no row matched, so repeated calls do not add rows
        // here.
        if (resolver.update(byCrmId, values, null, null) == 0) {
            final AppMessageData data = new AppMessageData(crmId, seen);
            resolver.insert(AppMessageDataContract.CONTENT_URI, data.toContentValues());
        }

        // Sent on every call that reaches this point, whether seen is true or false.
        UserAccountManager.getInstance().getCrmManager().saveUserAttributes(
                new CrmUserAttributeOp[]{new OfferViewedUserAttribute().add(crmId).build()});

        // Reloads only when a cache already exists or forceLoad is set, so a loaded cache reflects
        // the write just made.
        if (seenSet != null || forceLoad) {
            /* reload app messages seen */
            loadSeen();
        }
    }

}
