package com.dravitro.backend.provider.domain;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.dravitro.backend.provider.contract.AppMessageDataContract;
import com.dravitro.backend.settings.AppMessage;

/**
 * The App message data
 */
public class AppMessageData implements Parcelable {
  /**
   * Unique identifier of the row
   */
  public final long id;
  /**
   * Unique identifier of the {@link com.dravitro.backend.settings.AppMessage AppMessage}
   */
  public final String crmId;
  /**
   * Was the message seen by the user
   */
  public final boolean seen;

  /**
   * Construct the {@link AppMessageData app message data} out of a {@link Cursor cursor} row
   *
   * @param cursor the raw data
   */
  public AppMessageData(final Cursor cursor) {
    // Columns are read by their prefixed alias names, so the cursor must come from a projection
    // that uses Names. A missing column throws IllegalArgumentException.
    id = cursor.getLong(cursor.getColumnIndexOrThrow(AppMessageDataContract.Names._ID));
    crmId = cursor.getString(cursor.getColumnIndexOrThrow(AppMessageDataContract.Names.CRM_ID));
    seen = cursor.getInt(cursor.getColumnIndexOrThrow(AppMessageDataContract.Names.SEEN)) == 1;
  }

  /**
   * Construct the {@link AppMessageData app message data} out of a {@link Parcel parcel} object
   *
   * @param parcel the raw data
   */
  public AppMessageData(final Parcel parcel) {
    // The read order must match writeToParcel: id, crmId, seen.
    id = parcel.readLong();
    crmId = parcel.readString();
    seen = parcel.readInt() == 1;
  }

  /**
   * Create a new draft row for {@link AppMessage CRM model}
   *
   * @param msg  the new CRM model
   * @param seen was the message already seen
   */
  public AppMessageData(final AppMessage msg, final boolean seen) {
    // Id 0 marks a draft with no row yet.
    this.id = 0;
    this.crmId = msg.id;
    this.seen = seen;
  }

  /**
   * Create a new draft row for storing the seen status of app message
   *
   * @param crmId the id of the app message
   * @param seen  was the message seen
   */
  public AppMessageData(final String crmId, final boolean seen) {
    this.id = 0;
    this.crmId = crmId;
    this.seen = seen;
  }

  /**
   * Convert current object to database-friendly entity
   *
   * @return the {@link ContentValues data} to be used in content provider operations
   */
  public ContentValues toContentValues() {
    final ContentValues cv = new ContentValues();

    // Ids of 0 or below are written as null, so the INTEGER PRIMARY KEY gets a new rowid instead
    // of a fixed one.
    cv.put(AppMessageDataContract.Columns._ID, this.id <= 0 ? null : this.id);
    cv.put(AppMessageDataContract.Columns.CRM_ID, this.crmId);
    // The boolean is stored as 1 or 0, which matches the == 1 test used when a cursor is read.
    cv.put(AppMessageDataContract.Columns.SEEN, this.seen);

    return cv;
  }

  public Uri buildUri() {
    return AppMessageDataContract.buildUri(id);
  }

  /**
   * Parcelable implementation
   */

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(final Parcel dest, final int flags) {
    dest.writeLong(id);
    dest.writeString(crmId);
    // Only 1 reads back as true in the Parcel constructor.
    dest.writeInt(seen ? 1 : 0);
  }

  public static final Creator<AppMessageData> CREATOR = new AppMessageCreator();

  private static class AppMessageCreator implements Creator<AppMessageData> {
    @Override
    public AppMessageData createFromParcel(final Parcel source) {
      return new AppMessageData(source);
    }

    @Override
    public AppMessageData[] newArray(final int size) {
      return new AppMessageData[size];
    }
  }
}
