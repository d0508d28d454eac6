/*
 * Serves the app's SQLite data through the ContentProvider calls. Each call parses its URI into a
 * SqlArguments, which supplies the table, the URI's row filter, the projection map, group-by,
 * limit and type; the call then runs the matching SQLiteDatabase operation on the helper's
 * writable database. Insert, update and delete notify observers only after a row really changed,
 * and query ties its cursor to the same URI so those notifications reach it. applyBatch runs
 * operations through these same methods inside one transaction, and openFile reuses query before
 * handing the single row to SqlArguments.
 */
package com.dravitro.smartalarm.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Map;

/**
 * The app's ContentProvider, authority com.dravitro.smartalarm.googleplay.free. SqlArguments maps
 * each URI to its table, filter, projection map and MIME type.
 */
public class DbProvider extends ContentProvider {

	private DbHelper dbHelper;

	@Override
	public boolean onCreate() {
		// Every other method reaches the database through this helper.
		dbHelper = new DbHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return new SqlArguments(uri).getType();
	}

	/**
	 * With a projection map, every key of the map is selected, whatever the caller asked for.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		final SqlArguments args = new SqlArguments(uri);
		final SelectionBuilder where = args.getSelection();
		final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(args.getTableName());
		final Map<String, String> map = args.getProjectionMap(projection);
		if (map != null && !map.isEmpty()) {
			qb.setProjectionMap(map);
			// The caller's column list is replaced by the map's keys, and the builder expands each
			// key; with a map like AlarmContract's, alarm_hour becomes alarm.hour AS alarm_hour.
			projection = map.keySet().toArray(new String[map.size()]);
		}
		final Cursor c = qb.query(dbHelper.getWritableDatabase(), projection, where.getSelection(selection),
				where.getSelectionArgs(selectionArgs), args.getGroupBy(), null, sortOrder, args.getLimit());
		// Lets a CursorLoader reload when insert, update or delete later notify this URI.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// replaceOrThrow replaces a row that conflicts on a key instead of failing, and throws on
		// other SQL errors.
		final long id = dbHelper.getWritableDatabase().replaceOrThrow(new SqlArguments(uri).getTableName(), null, values);
		// Without a positive row id there is no row URI to return, so null comes back and nobody
		// is notified.
		if (id <= 0) {
			return null;
		}
		// The new id is appended, e.g. id 5 on .../alarm gives .../alarm/5, and that row URI is
		// the one notified.
		final Uri result = ContentUris.withAppendedId(uri, id);
		SqlArguments.notifyChange(getContext(), result);
		return result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// An empty ContentValues gives no SET clause, so 0 is returned without touching the
		// database.
		if (values.size() == 0) {
			return 0;
		}
		final SqlArguments args = new SqlArguments(uri);
		final SelectionBuilder where = args.getSelection();
		final int result = dbHelper.getWritableDatabase().update(args.getTableName(), values,
				where.getSelection(selection), where.getSelectionArgs(selectionArgs));
		if (result > 0) {
			SqlArguments.notifyChange(getContext(), uri);
		}
		return result;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		final SqlArguments args = new SqlArguments(uri);
		final SelectionBuilder where = args.getSelection();
		final int result = dbHelper.getWritableDatabase().delete(args.getTableName(),
				where.getSelection(selection), where.getSelectionArgs(selectionArgs));
		if (result > 0) {
			SqlArguments.notifyChange(getContext(), uri);
		}
		return result;
	}

	/**
	 * All operations share one transaction: if one throws, every change is rolled back.
	 */
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		// The operations call back into this provider's insert, update and delete, which use the
		// same helper's database and so run inside this transaction.
		db.beginTransaction();
		try {
			final ContentProviderResult[] results = new ContentProviderResult[operations.size()];
			for (int i = 0; i < results.length; i++) {
				// Passing the results so far lets an operation back-reference an earlier result,
				// such as an inserted id.
				results[i] = operations.get(i).apply(this, results, i);
			}
			// Reached only when no operation threw; endTransaction then commits, otherwise it
			// rolls back.
			db.setTransactionSuccessful();
			return results;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Exactly one row must match the URI.
	 */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Goes through query, so the URI's filter picks the row; the cursor is closed in finally.
		final Cursor c = query(uri, null, null, null, null);
		try {
			if (c.getCount() != 1) {
				throw new FileNotFoundException(c.getCount() + " entries for " + uri);
			}
			// SqlArguments gets the cursor placed on that single row.
			c.moveToFirst();
			return new SqlArguments(uri).openFile(getContext(), c);
		} finally {
			c.close();
		}
	}
}
