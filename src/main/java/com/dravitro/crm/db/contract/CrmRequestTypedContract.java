/*
 * Defines the schema of the queued-request table and the helpers that write and read its rows.
 * Each row holds a type, a priority, a creation time and a JSON payload, and reads order by
 * priority so the smallest number comes first. Reading goes through a Fetcher callback that
 * receives one CrmRequestTyped per cursor row and then onComplete. DbHelper obtains the create
 * statements from getSql.
 */
package com.dravitro.crm.db.contract;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.google.gson.Gson;
import com.dravitro.crm.db.domain.CrmRequestTyped;
import com.dravitro.crm.io.request.CrmRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class CrmRequestTypedContract {

    public static final String  TABLE_NAME     = "request";
    /**
     * Ascending priority: PRIORITY_HIGH (5) rows come before PRIORITY_COMMON (10), PRIORITY_LOW
     * (15) and PRIORITY_LOWEST (20).
     */
    public static final String  SORT_ORDER     = Columns.PRIORITY;
    public static final int     PRIORITY_HIGH = 5;
    public static final int     PRIORITY_COMMON = 10;
    public static final int     PRIORITY_LOW = 15;
    public static final int     PRIORITY_LOWEST = 20;
    /**
     * Maps each projected column name to the SQL that SQLiteQueryBuilder substitutes, e.g.
     * "request_type" becomes "request.type AS request_type"; bare "_id" maps to "request._id"
     * without an alias.
     */
    public static final Map<String, String> PROJECTION_MAP = new HashMap<String, String>();

    public interface Columns extends BaseColumns {
        String TYPE     = "type";
        String PRIORITY = "priority";
        String TIME     = "time";
        String PAYLOAD  = "payload";
    }

    public interface Qualified {
        String _ID      = TABLE_NAME + "." + Columns._ID;
        String TYPE     = TABLE_NAME + "." + Columns.TYPE;
        String PRIORITY = TABLE_NAME + "." + Columns.PRIORITY;
        String TIME     = TABLE_NAME + "." + Columns.TIME;
        String PAYLOAD  = TABLE_NAME + "." + Columns.PAYLOAD;
    }

    public interface Names {
        String _ID      = TABLE_NAME + "_" + Columns._ID;
        String TYPE     = TABLE_NAME + "_" + Columns.TYPE;
        String PRIORITY = TABLE_NAME + "_" + Columns.PRIORITY;
        String TIME     = TABLE_NAME + "_" + Columns.TIME;
        String PAYLOAD  = TABLE_NAME + "_" + Columns.PAYLOAD;
    }

    static {
        PROJECTION_MAP.put(Columns._ID, Qualified._ID);
        PROJECTION_MAP.put(Names._ID, Qualified._ID + " AS " + Names._ID);
        PROJECTION_MAP.put(Names.TYPE, Qualified.TYPE + " AS " + Names.TYPE);
        PROJECTION_MAP.put(Names.PRIORITY, Qualified.PRIORITY + " AS " + Names.PRIORITY);
        PROJECTION_MAP.put(Names.TIME, Qualified.TIME + " AS " + Names.TIME);
        PROJECTION_MAP.put(Names.PAYLOAD, Qualified.PAYLOAD + " AS " + Names.PAYLOAD);
    }

    private CrmRequestTypedContract() {

    }

    public static String getSql(int oldVersion, int requestedVersion) {

        StringBuilder stringBuilder = null;
        // Only a step from version 0 yields SQL; every other step returns null, which DbHelper
        // treats as nothing to run.
        if (oldVersion == 0) {
            stringBuilder = new StringBuilder(getCreateSql());

        }

        return stringBuilder != null ? stringBuilder.toString() : null;
    }

    private static String getCreateSql() {
        StringBuilder sql = new StringBuilder();
        sql.append("DROP TABLE IF EXISTS ").append(TABLE_NAME);
        // Separator that DbHelper splits on, so the drop and the create run as two statements.
        sql.append("//");
        sql.append("CREATE TABLE ").append(TABLE_NAME).append("(");
        // ON CONFLICT IGNORE silently drops a plain insert whose _id already exists; an explicit
        // OR REPLACE in the statement, as replaceOrThrow issues, takes precedence over it.
        sql.append(Columns._ID).append(" INTEGER PRIMARY KEY ON CONFLICT IGNORE,");
        sql.append(Columns.TYPE).append(" TEXT,");
        sql.append(Columns.PRIORITY).append(" INTEGER,");
        sql.append(Columns.TIME).append(" INTEGER,");
        sql.append(Columns.PAYLOAD).append(" TEXT");
        sql.append(")");
        return sql.toString();
    }

    /**
     * No-op Fetcher so callers override only the callback they need, as load does.
     */
    public static class SimpleFetcher implements Fetcher {

        @Override
        public void onCrmOperationTyped(CrmRequestTyped state) {}

        @Override
        public void onComplete() {}
    }

    /**
     * Runs a full fetch collecting every row and returns the first, or null when the query gives
     * none.
     */
    public static CrmRequestTyped load(ContentResolver contentResolver, Uri uri) {
        final List<CrmRequestTyped> list = new ArrayList<CrmRequestTyped>(1);
        fetch(contentResolver, uri, new SimpleFetcher() {
            @Override
            public void onCrmOperationTyped(CrmRequestTyped state) {
                list.add(state);
            }
        });
        return list.size() > 0 ? list.get(0) : null;
    }

    /**
     * Queries the provider with no selection or sort, hands each row to the fetcher in cursor
     * order, then calls onComplete, also when the cursor is null. Exceptions are not caught, so on
     * failure onComplete is skipped, but the cursor is still closed.
     */
    public static void fetch(ContentResolver contentResolver, Uri uri, Fetcher fetcher) {
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(uri, CrmRequestTyped.Query.PROJECTION, null, null, null);

            if (cursor != null) {
                // Resetting to before the first row lets the moveToNext loop visit row 0.
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    CrmRequestTyped state = new CrmRequestTyped(cursor);
                    fetcher.onCrmOperationTyped(state);
                }
            }

            fetcher.onComplete();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    public interface Fetcher {
        void onCrmOperationTyped(CrmRequestTyped state);

        void onComplete();
    }

    /**
     * Stores the request as a row timestamped with the current time in milliseconds. A
     * JSONException while building the payload stores nothing, and an SQLException on write is
     * logged and swallowed, so the caller cannot tell whether the row was saved.
     */
    public static void saveRequest(SQLiteDatabase database, Gson gson, CrmRequest request, int priority) {
        JSONObject payload = null;
        try {
            payload = request.buildPayload(gson);
        } catch (JSONException e) {
            Log.e(null, null, e);
            return;
        }
        CrmRequestTyped stateTyped = new CrmRequestTyped(request.getType(),
            priority,
            System.currentTimeMillis(),
            payload);

        try {
            database.replaceOrThrow(TABLE_NAME, null, stateTyped.toContentValues());
        } catch (SQLException e) {
            Log.e(null, null, e);
        }
    }

    /**
     * Returns the single row with the lowest priority value, or null when the table is empty or
     * the query fails; the cursor is closed on every path.
     */
    public static CrmRequestTyped loadRequest(SQLiteDatabase database) {
        Cursor cursor = null;
        try {
            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            queryBuilder.setTables(TABLE_NAME);
            queryBuilder.setProjectionMap(CrmRequestTypedContract.PROJECTION_MAP);

            cursor = queryBuilder.query(
                database,
                CrmRequestTyped.Query.PROJECTION,
                null,
                null,
                null,
                null,
                SORT_ORDER,
                "1");
            if (cursor != null && cursor.moveToFirst()) {
                return new CrmRequestTyped(cursor);
            }

            return null;
        } catch (SQLException e) {
            Log.e(null, null, e);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Delivers up to limit rows of the given type, in priority order, to the fetcher and returns
     * how many were delivered; a limit of 0 or less means no limit. An SQLException is logged,
     * skips onComplete if raised before it, and leaves the count at the rows already delivered.
     */
    public static int fetchRequests(SQLiteDatabase database, Fetcher fetcher, String type, int limit) {
        Cursor cursor = null;
        int count = 0;
        try {
            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            queryBuilder.setTables(TABLE_NAME);
            queryBuilder.setProjectionMap(CrmRequestTypedContract.PROJECTION_MAP);

            cursor = queryBuilder.query(
                database,
                CrmRequestTyped.Query.PROJECTION,
                Names.TYPE + "=?",
                new String[] {type},
                null,
                null,
                SORT_ORDER,
                limit > 0 ? String.valueOf(limit) : null);

            count = 0;

            if (cursor != null) {
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    CrmRequestTyped stateTyped = new CrmRequestTyped(cursor);
                    fetcher.onCrmOperationTyped(stateTyped);
                    count++;
                }
            }

            fetcher.onComplete();
        } catch (SQLException e) {
            Log.e(null, null, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }
}
