/*
 * Holds one stored request (type, priority, time and JSON payload) and converts it to and from a
 * database cursor row, ContentValues for writing, and a Parcel. The cursor constructor reads
 * columns by the index constants in Query, so the cursor must be built with Query.PROJECTION in
 * that order. The Parcel constructor and writeToParcel must keep one field order: id, type,
 * priority, time, payload. toContentValues(old) builds a full row, then drops every column whose
 * value matches old, which leaves only the changed columns.
 */
package com.dravitro.crm.db.domain;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.dravitro.crm.util.CursorUtils;
import com.dravitro.crm.util.ParcelUtils;

import org.json.JSONObject;

public class CrmRequestTyped implements Parcelable {
    public final String type;
    public final int priority;
    public final long timeMillis;
    public final JSONObject payload;

    /**
     * Mutable and not final; 0 means the record has no stored row yet, and toContentValues writes
     * it as a null _id.
     */
    public long id;

    /**
     * Delegates with id 0, the value toContentValues treats as unsaved.
     */
    public CrmRequestTyped(String type, int priority, long timeMillis, JSONObject payload) {
        this(0, type, priority, timeMillis, payload);
    }

    public CrmRequestTyped(long id, String type, int priority, long timeMillis, JSONObject payload) {
        this.id = id;
        this.type = type;
        this.priority = priority;
        this.timeMillis = timeMillis;
        this.payload = payload;
    }

    /**
     * Reads each column by its fixed position from Query, not by name, so any change to PROJECTION
     * order must also change the index constants; type and payload go through the CursorUtils opt
     * helpers.
     */
    public CrmRequestTyped(Cursor cursor) {
        this.id = cursor.getLong(Query._ID);
        this.type = CursorUtils.optString(cursor, Query.TYPE);
        this.priority = cursor.getInt(Query.PRIORITY);
        this.timeMillis = cursor.getLong(Query.TIME);
        this.payload = CursorUtils.optJSONObject(cursor, Query.PAYLOAD);
    }

    /**
     * Reads in exactly the order writeToParcel writes; reordering either side shifts every later
     * field.
     */
    public CrmRequestTyped(Parcel in) {
        this.id = in.readLong();
        this.type = ParcelUtils.readString(in);
        this.priority = in.readInt();
        this.timeMillis = in.readLong();
        this.payload = ParcelUtils.readJSONObject(in);
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        // An id of 0 is stored as null rather than 0.
        values.put("_id", id == 0 ? null : id);
        values.put("type", type);
        values.put("priority", priority);
        values.put("time", timeMillis);
        // payload must be non-null here, since toString is called on it directly.
        values.put("payload", payload.toString());
        return values;
    }

    /**
     * Example: if old has priority 1 and this has priority 3 with every other field equal, the
     * result holds only priority=3. type must be non-null, because equals is called on it.
     */
    public ContentValues toContentValues(CrmRequestTyped old) {
        ContentValues values = toContentValues();
        // Dropping an unchanged _id keeps the key column out of the update.
        if (id == old.id) values.remove("_id");
        if (type.equals(old.type)) values.remove("type");
        if (priority == old.priority) values.remove("priority");
        if (timeMillis == old.timeMillis) values.remove("time");
        // Payloads are compared by their serialized JSON text; a null old payload becomes the text
        // "null".
        if (payload.toString().equals(String.valueOf(old.payload)))
            values.remove("payload");
        return values;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(id);
        ParcelUtils.writeString(out, type);
        out.writeInt(priority);
        out.writeLong(timeMillis);
        ParcelUtils.writeJSONObject(out, payload);
    }

    /**
     * Parcelable needs this static CREATOR to rebuild instances from a Parcel.
     */
    public static final Creator<CrmRequestTyped> CREATOR = new Creator<CrmRequestTyped>() {
        @Override
        public CrmRequestTyped createFromParcel(Parcel in) {
            return new CrmRequestTyped(in);
        }

        @Override
        public CrmRequestTyped[] newArray(int size) {
            return new CrmRequestTyped[size];
        }
    };

    @Override
    public String toString() {
        return "CrmOperationTyped{" +
                "type='" + type + '\'' +
                ", priority=" + priority +
                ", timeMillis=" + timeMillis +
                ", payload=" + payload +
                ", id=" + id +
                '}';
    }

    /**
     * Each index constant must equal its column's position in PROJECTION, because the cursor
     * constructor reads by position.
     */
    public interface Query {
        String[] PROJECTION = {
                "_id",
                "request_type",
                "request_priority",
                "request_time",
                "request_payload",
        };

        int _ID = 0;
        int TYPE = 1;
        int PRIORITY = 2;
        int TIME = 3;
        int PAYLOAD = 4;
    }
}
