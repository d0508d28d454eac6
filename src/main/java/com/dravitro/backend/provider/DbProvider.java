/*
 * Serves the app_message table through the ContentProvider interface. Each call wraps its URI in
 * SqlArguments, which resolves the table, the URI's own filter and the projection map.
 * SelectionBuilder merges that filter with the caller's selection before the call reaches the
 * database opened by DbHelper. Writes that change rows send notifications through
 * SqlArguments.notifyChange, and applyBatch runs a list of operations inside one transaction.
 */
package com.dravitro.backend.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class DbProvider extends ContentProvider {

	/** Database helper. */
	private DbHelper dbHelper;

	/**
	 * Returning false when there is no Context leaves dbHelper unset.
	 */
	@Override
	public boolean onCreate() {
		final Context context = getContext();
		if (context == null) {
			return false;
		}
		dbHelper = new DbHelper(context);
		return true;
	}

	@Override
	public String getType(Uri uri) {
		Log.d(null, "getType(" + uri + ")");
		final SqlArguments args = new SqlArguments(uri);
		return args.getType();
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {

		Cursor c = null;
		final SqlArguments args = new SqlArguments(uri);
		final SelectionBuilder where = args.getWhereClause();

		// The URI's clause comes first and the caller's selection is ANDed after it;
		// getSelectionArgs appends the caller's arguments in the same order, so the placeholders
		// line up. For example, app_message/5 with selection "seen = ?" and args ["0"] gives
		// "(app_message._id = ?) AND (seen = ?)" with ["5", "0"].
		selection = where.getSelection(selection);
		selectionArgs = where.getSelectionArgs(selectionArgs);

		final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(args.getTableName());

		// When the map is non-empty, the caller's projection is replaced by all of its keys, so
		// every mapped column is returned.
		final Map<String, String> map = args.getProjectionMap(projection);
		if (map != null && !map.isEmpty()) {
			qb.setProjectionMap(map);
			final Set<String> set = map.keySet();
			projection = set.toArray(new String[set.size()]);
		}

		final String groupBy = args.getGroupBy();
		final String limit = args.getLimit();

		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db != null) {
			c = qb.query(db, projection, selection, selectionArgs, groupBy, null, sortOrder, limit);
			if (c != null) {
				final Context ctx = getContext();
				if (ctx != null) {
					// Registering the request URI lets the cursor observe the notifyChange calls
					// made by the write methods.
					c.setNotificationUri(ctx.getContentResolver(), uri);
				}
			}
		}

		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri result = null;

		final SqlArguments args = new SqlArguments(uri);

		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db != null) {
			final String nullColumnHack = null;
			final String tableName = args.getTableName();
			// replaceOrThrow deletes any row that conflicts on a unique key and then inserts the
			// new one; only a positive row id builds the item URI and triggers a notification.
			final long id = db.replaceOrThrow(tableName, nullColumnHack, values);
			if (id > 0) {
				result = ContentUris.withAppendedId(uri, id);
				SqlArguments.notifyChange(getContext(), result);
			}
		}

		return result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int result = 0;

		final SqlArguments args = new SqlArguments(uri);

		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db != null) {
			// An empty ContentValues skips the update, leaving result at 0 and sending no
			// notification.
			if (values.size() > 0) {
				final SelectionBuilder where = args.getWhereClause();
				selection = where.getSelection(selection);
				selectionArgs = where.getSelectionArgs(selectionArgs);
				result = db.update(args.getTableName(), values, selection, selectionArgs);
			}
			if (result > 0) {
				SqlArguments.notifyChange(getContext(), uri);
			}
		}

		return result;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		final SqlArguments args = new SqlArguments(uri);

		final SelectionBuilder where = args.getWhereClause();

		selection = where.getSelection(selection);
		selectionArgs = where.getSelectionArgs(selectionArgs);

		int result = 0;
		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db != null) {
			result = db.delete(args.getTableName(), selection, selectionArgs);
			if (result > 0) {
				SqlArguments.notifyChange(getContext(), uri);
			}
		}
		return result;
	}

	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db == null) {
			return new ContentProviderResult[0];
		}
		// All operations share one transaction: if any apply call throws, setTransactionSuccessful
		// is not reached and endTransaction rolls back every change.
		db.beginTransaction();
		try {
			final int numOperations = operations.size();
			final ContentProviderResult[] results = new ContentProviderResult[numOperations];
			for (int i = 0; i < numOperations; i++) {
				// Passing results and the index lets an operation resolve back-references to the
				// results of earlier operations in the same batch.
				results[i] = operations.get(i).apply(this, results, i);
			}
			db.setTransactionSuccessful();
			return results;
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		final SqlArguments args = new SqlArguments(uri);
		// The URI must resolve to exactly one row. For zero or several matches the cursor is
		// closed before throwing; otherwise it is closed after the file is opened.
		final Cursor c = query(uri, null, null, null, null);
		final int numFiles = (c != null) ? c.getCount() : 0;
		if (numFiles != 1) {
			if (c != null) {
				c.close();
			}
			if (numFiles == 0) {
				throw new FileNotFoundException("No entry for " + uri);
			}
			throw new FileNotFoundException("Multiple items at " + uri);
		}
		c.moveToFirst();
		try {
			return args.openFile(getContext(), c);
		} finally {
			c.close();
		}
	}

}
