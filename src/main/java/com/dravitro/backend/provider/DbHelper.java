/*
 * Creates and upgrades the app's SQLite database by taking the schema script for a version range
 * from AppMessageDataContract and running it one statement at a time.
 */
package com.dravitro.backend.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.dravitro.backend.provider.contract.AppMessageDataContract;

public class DbHelper extends SQLiteOpenHelper {

	private static final String TAG = DbHelper.class.getSimpleName();

	/**
	 * Database constants
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "backend.sqlite";

	public DbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.i(TAG, "Bootstrapping database");
		// A new database is treated as an upgrade from version 0, so the same script path builds
		// the full schema.
		onUpgrade(db, 0, DATABASE_VERSION);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i(TAG, "Upgrading from " + oldVersion + " to " + newVersion);

		String sql = AppMessageDataContract.getSql(oldVersion, newVersion);
		// Statements in the script are separated by "//", so each one is passed to execSQL on its
		// own.
		execSQL(db, sql, "//");

	}

	/**
	 * Execute SQLs delimited by the passed in token.
	 * 
	 * @param db
	 * @param sql
	 * @param token
	 */
	private void execSQL(SQLiteDatabase db, String sql, String token) {
		if (TextUtils.isEmpty(sql)) {
			return;
		}
		sql = sql.trim();
		// A script without the token runs as a single statement; empty pieces, such as those after
		// a trailing delimiter, are skipped.
		if (sql.contains(token)) {
			for (String part : sql.split(token)) {
				part = part.trim();
				if (!TextUtils.isEmpty(part)) {
					Log.i(TAG, part);
					db.execSQL(part);
				}
			}
		} else {
			db.execSQL(sql);
		}
	}
}
