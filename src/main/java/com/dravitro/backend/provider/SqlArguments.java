/*
 * Maps content URIs under the com.dravitro.backend authority to SQL pieces for DbProvider. A
 * static UriMatcher turns each URI into a match code once, in the constructor. The instance
 * methods switch on that code to give the MIME type, table name, projection map and a
 * SelectionBuilder holding the URI's own filter. Static helpers add query parameters and send
 * change notifications.
 */
package com.dravitro.backend.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.dravitro.backend.provider.contract.AppMessageDataContract;

import java.io.FileNotFoundException;
import java.util.List;
import java.util.Map;

public class SqlArguments {

	private static final String APPLICATION_ID = "com.dravitro.backend";

	private static final int APPMSG_LIST = 101;
	private static final int APPMSG_ITEM_BY_ID = 102;
	private static final int APPMSG_LIST_BY_SEEN = 103;
	private static final int APPMSG_ITEM_BY_CRM_ID = 104;

	private static final UriMatcher URI_MATCHER;

	private static final String PARAMETER_NOTIFY = "notify";
	private static final String PARAMETER_LIMIT = "limit";

	static {
		// Unregistered URIs match NO_MATCH (-1), which getTableName rejects with an
		// IllegalArgumentException.
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		URI_MATCHER.addURI(APPLICATION_ID, "app_message", APPMSG_LIST);
		// "#" accepts only a numeric segment and "*" accepts any text, so app_message/crm_id/abc
		// matches but app_message/seen/abc does not.
		URI_MATCHER.addURI(APPLICATION_ID, "app_message/#",
				APPMSG_ITEM_BY_ID);
		URI_MATCHER.addURI(APPLICATION_ID, "app_message/crm_id/*",
				APPMSG_ITEM_BY_CRM_ID);
		URI_MATCHER.addURI(APPLICATION_ID, "app_message/seen/#",
				APPMSG_LIST_BY_SEEN);
	}

	/**
	 * Adds notify=false, which hasNotNotify detects so that notifyChange stays silent for that
	 * URI.
	 */
	public static Uri uriWithNotNotify(Uri uri) {
		return uri.buildUpon().appendQueryParameter(PARAMETER_NOTIFY, "false").build();
	}

	public static Uri uriWithLimit(Uri uri, int limit) {
		return uri.buildUpon().appendQueryParameter(PARAMETER_LIMIT, Integer.toString(limit))
				.build();
	}

	public static Uri uriWithCallerIsSync(Uri uri) {
		return uri.buildUpon().appendQueryParameter("caller_is_syncadapter", "true")
				.build();
	}

	public static boolean hasNotNotify(Uri uri) {
		return TextUtils.equals("false", uri.getQueryParameter(PARAMETER_NOTIFY));
	}

	public static void notifyChange(Context ctx, Uri uri) {

		Uri[] extras;

		final int match = URI_MATCHER.match(uri);
		// A change to a single row matched by id also notifies AppMessageDataContract.CONTENT_URI
		// so list observers refresh; other URIs notify only themselves.
		switch (match) {
		case APPMSG_ITEM_BY_ID:
			extras = new Uri[] { AppMessageDataContract.CONTENT_URI };
			break;
		default:
			extras = new Uri[] {};
			break;
		}

		if (!hasNotNotify(uri)) {
			final ContentResolver cr = ctx.getContentResolver();
			cr.notifyChange(uri, null);
			for (final Uri extra : extras) {
				cr.notifyChange(extra, null);
			}
		}
	}

	private final Uri uri;
	private final int match;

	SqlArguments(Uri uri) {
		this.uri = uri;
		match = URI_MATCHER.match(uri);
	}

	String getType() {
		String result = null;
		switch (match) {
		case APPMSG_LIST:
		case APPMSG_LIST_BY_SEEN:
			result = "vnd.android.cursor.dir/vnd.com.sport.backend.app_message";
			break;
		case APPMSG_ITEM_BY_ID:
		case APPMSG_ITEM_BY_CRM_ID:
			result = "vnd.android.cursor.item/vnd.com.sport.backend.app_message";
			break;
		}
		return result;
	}

	/**
	 * Each registered code returns the same AppMessageDataContract map; the projection argument is
	 * not read, and an unmatched URI gives null.
	 */
	Map<String, String> getProjectionMap(String[] projection) {
		Map<String, String> result = null;
		switch (match) {
		case APPMSG_LIST:
		case APPMSG_ITEM_BY_ID:

		case APPMSG_LIST_BY_SEEN:
		case APPMSG_ITEM_BY_CRM_ID:
			result = AppMessageDataContract.PROJECTION_MAP;
			break;
		}
		return result;
	}

	/**
	 * Throws for an unregistered URI, so the query, insert, update and delete paths reject it
	 * before any SQL runs.
	 */
	String getTableName() {
		String result = null;
		switch (match) {
		case APPMSG_LIST:
		case APPMSG_ITEM_BY_ID:
		case APPMSG_LIST_BY_SEEN:
		case APPMSG_ITEM_BY_CRM_ID:
			result = "app_message";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		return result;
	}

	SelectionBuilder getWhereClause() {
		final SelectionBuilder result = new SelectionBuilder();
		switch (match) {
		case APPMSG_ITEM_BY_ID:
			// parseId reads the last path segment, for example 42 from app_message/42.
			result.appendWhere("app_message._id", "=", ContentUris.parseId(uri));
			break;
		case APPMSG_LIST_BY_SEEN:
			// Path segments exclude the authority, so app_message/seen/1 gives ["app_message",
			// "seen", "1"]. get(2) then yields "1", producing "(app_message.seen = ?)" with
			// argument "1".
			final List<String> seenSegments = uri.getPathSegments();
			if (seenSegments != null) {
				result.appendWhere("app_message.seen", "=", seenSegments.get(2));
			}
			break;
		case APPMSG_ITEM_BY_CRM_ID:
			final List<String> crmIdSegments = uri.getPathSegments();
			if (crmIdSegments != null) {
				result.appendWhere("app_message.crm_id", "=", crmIdSegments.get(2));
			}
			break;
		}
		return result;
	}

	String getGroupBy() {
		return null;
	}

	/**
	 * Returns the raw limit parameter, or null when the URI has none, which leaves the query
	 * unlimited.
	 */
	public String getLimit() {
		return uri.getQueryParameter(PARAMETER_LIMIT);
	}

	public ParcelFileDescriptor openFile(Context context, Cursor c) throws FileNotFoundException {
		throw new FileNotFoundException("Unknown uri: " + uri);
	}

	@Override
	public String toString() {
		return "SqlArguments [uri=" + uri + ", match=" + match + ", projectionMap="
				+ getProjectionMap(null) + ", tableName=" + getTableName() + ", whereClause="
				+ getWhereClause().getSelection(null) + "]";
	}

}
