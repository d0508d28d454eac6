package com.dravitro.backend.provider.contract;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.HashMap;
import java.util.Map;

/**
 * Data contract for the app message table of the content provider
 */
public final class AppMessageDataContract {

  /**
   * Holds only constants and static helpers, so it is never instantiated.
   */
  private AppMessageDataContract() {
  }

  /**
   * define table columns (used for projections)
   */

  /**
   * <dl>
   * <dt>Columns</dt>
   * <dd>_id (INTEGER PRIMARY KEY ON CONFLICT IGNORE) - row id</dd>
   * <dd>crm_id (TEXT UNIQUE ON CONFLICT REPLACE) - associated app message</dd>
   * <dd>seen (INTEGER) - was the app message seen</dd>
   * </dl>
   */
  public interface Columns extends BaseColumns {
    String CRM_ID = "crm_id";
    String SEEN = "seen";
  }

  /**
   * Qualified versions of the columns (used when querying joins, when the column name is ambiguous)
   */
  public interface Qualified {
    /**
     * Table-qualified names such as "app_message.crm_id" keep a column unambiguous when a join
     * brings in another table with the same column name.
     */
    String _ID = TABLE_NAME + "." + Columns._ID;
    String CRM_ID = TABLE_NAME + "." + Columns.CRM_ID;
    String SEEN = TABLE_NAME + "." + Columns.SEEN;
  }

  /**
   * Prefixed versions of the columns (used for cursor column renaming, when the column name is ambiguous)
   */
  public interface Names {
    /**
     * Aliases such as "app_message_crm_id" are the names the cursor exposes, and AppMessageData
     * reads its columns by these names.
     */
    String _ID = TABLE_NAME + "_" + Columns._ID;
    String CRM_ID = TABLE_NAME + "_" + Columns.CRM_ID;
    String SEEN = TABLE_NAME + "_" + Columns.SEEN;
  }

  public static final String TABLE_NAME = "app_message";

  public static final Uri CONTENT_URI = Uri.parse("content://com.dravitro.backend" + '/' + TABLE_NAME);
  public static final String CONTENT_TYPE_LIST = "vnd.android.cursor.dir/vnd.com.sport.backend" + '.' + TABLE_NAME;
  public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.com.sport.backend" +
      '.' + TABLE_NAME;
  public static final String SORT_ORDER = Qualified.CRM_ID + " ASC";
  /**
   * List of queryable column names
   */
  public static final String[] PROJECTION = new String[]{
      Columns._ID,
      Names._ID,
      Names.CRM_ID,
      Names.SEEN
  };

  /**
   * Map of column names to their projection specifiers
   */
  public static final Map<String, String> PROJECTION_MAP = new HashMap<>();

  static {
    // The bare _id key has no alias, so results keep a plain "_id" column next to the prefixed
    // one.
    PROJECTION_MAP.put(Columns._ID, Qualified._ID);
    PROJECTION_MAP.put(Names._ID, Qualified._ID + " AS " + Names._ID);
    PROJECTION_MAP.put(Names.CRM_ID, Qualified.CRM_ID + " AS " + Names.CRM_ID);
    PROJECTION_MAP.put(Names.SEEN, Qualified.SEEN + " AS " + Names.SEEN);
  }

  /**
   * query segments
   */
  public static final String SEGMENT_CRM_ID = "crm_id";
  public static final String SEGMENT_SEEN = "seen";

  /**
   * URIs
   */
  public static final String URI_PATH = TABLE_NAME;
  /**
   * In UriMatcher patterns "#" matches one numeric segment and "*" matches any text segment.
   */
  public static final String URI_PATH_ID = URI_PATH + "/#";
  public static final String URI_PATH_CRM_ID = URI_PATH + "/" + SEGMENT_CRM_ID + "/*";
  /**
   * The seen segment is numeric because buildBySeenUri writes 0 or 1, not true or false.
   */
  public static final String URI_PATH_SEEN = URI_PATH + "/" + SEGMENT_SEEN + "/#";

  /**
   * helper methods
   */

  public static Uri buildUri(long id) {
    return ContentUris.withAppendedId(CONTENT_URI, id);
  }

  public static Uri buildBySeenUri(boolean seen) {
    return CONTENT_URI.buildUpon()
        .appendEncodedPath(SEGMENT_SEEN)
        .appendEncodedPath(String.valueOf(seen(seen)))
        .build();
  }

  /**
   * crmId is appended as already encoded, so a value containing '/' becomes several segments and
   * no longer matches URI_PATH_CRM_ID.
   */
  public static Uri buildByCrmIdUri(String crmId) {
    return CONTENT_URI.buildUpon()
        .appendEncodedPath(SEGMENT_CRM_ID)
        .appendEncodedPath(crmId)
        .build();
  }

  /**
   * Only a fresh install (oldVersion 0) gets SQL. Every other oldVersion returns null, and
   * newVersion is not consulted.
   */
  public static String getSql(int oldVersion, int newVersion) {
    switch (oldVersion) {
      case 0:
        return getCreateSql();
      default:
        return null;
    }
  }

  private static String getCreateSql() {
    final StringBuilder sb = new StringBuilder();
    // The table is dropped before it is created so that re-creation starts empty. The two
    // statements are joined into one string by "//".
    sb.append("DROP TABLE IF EXISTS ").append(TABLE_NAME);
    // statement separator
    sb.append("//");
    sb.append("CREATE TABLE ").append(TABLE_NAME).append("(");
    // Inserting an existing _id is silently ignored. A second row with the same crm_id replaces
    // the first, so each message keeps one seen flag.
    sb.append(Columns._ID).append(" INTEGER PRIMARY KEY ON CONFLICT IGNORE,");
    sb.append(Columns.CRM_ID).append(" TEXT UNIQUE ON CONFLICT REPLACE,");
    sb.append(Columns.SEEN).append(" INTEGER");
    sb.append(")");

    return sb.toString();
  }

  /**
   * Convert from java {@code boolean} values to sqlite {@code integer}
   *
   * @param bool the {@code boolean} to convert
   * @return the {@code integer} value of the given {@code boolean}
   */
  public static int seen(boolean bool) {
    return bool ? 1 : 0;
  }

  /**
   * Convert from sqlite {@code integer} to java {@code boolean} values
   *
   * @param integer the {@code integer} to convert
   * @return the {@code boolean} value of the given {@code integer}
   */
  public static boolean seen(int integer) {
    // Any stored value other than 1 reads as false.
    return integer == 1;
  }
}
