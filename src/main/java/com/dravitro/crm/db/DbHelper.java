/*
 * Owns the SQLite database file and builds its schema from the SQL text that the request contract
 * produces for a version step. Creation is handled as an upgrade from version 0, and that text may
 * hold several statements joined by "//".
 */
package com.dravitro.crm.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.dravitro.crm.db.contract.CrmRequestTypedContract;

public class DbHelper extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;

    private static final String DATABASE_NAME = "crm.sqlite";

    private static final String TAG = "DbHelper";

    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (Log.isLoggable(TAG, Log.INFO)) {
        		Log.i(TAG, "Bootstrapping database");
        }

        int version = 0;
        // Version 0 is the one value for which the contract returns create statements, so a fresh
        // database gets its table here.
        onUpgrade(db, version, DATABASE_VERSION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "Upgrading from " + oldVersion + " to " + newVersion);
        }

        String sql = CrmRequestTypedContract.getSql(oldVersion, newVersion);

        execSQL(db, sql);
    }

    private void execSQL(SQLiteDatabase db, String sql) {
        // Null or empty SQL, as returned for any step not starting at 0, runs nothing.
        if (!TextUtils.isEmpty(sql)) {
            sql = sql.trim();
            // SQLiteDatabase.execSQL runs one statement, so combined text is split on each "//"; a
            // statement must not contain that sequence itself, and blank pieces are skipped.
            if (sql.contains("//")) {
                String[] lines = sql.split("//");
                for (String line : lines) {
                    line = line.trim();
                    if (!TextUtils.isEmpty(line)) {
                        if (Log.isLoggable(TAG, Log.INFO)) {
                            Log.i(TAG, line);
                        }
                        db.execSQL(line);
                    }
                }
            } else {
                db.execSQL(sql);
            }
        }
    }
}
