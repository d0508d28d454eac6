/*
 * Represents a saved favourite track as an immutable value and converts it between a database
 * cursor, a Parcel and ContentValues. Instances come only from Builder. Builder fills its public
 * fields from a cursor row, a parcel or a MusicTrack, and build copies them into the final fields.
 * writeToParcel and the private Builder(Parcel) constructor share one field order, and
 * toContentValues produces the full row for storage.
 */
package com.dravitro.smartalarm.provider.domain;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.dravitro.smartalarm.constants.RingtoneSource;
import com.dravitro.smartalarm.provider.query.FavoriteMusicTracks;
import com.dravitro.smartalarm.util.ContentValuesHelper;
import com.dravitro.smartalarm.util.CursorHelper;
import com.dravitro.smartalarm.util.ParcelUtils2;

public class FavoriteMusicTrack implements Parcelable {
    public static Parcelable.Creator<FavoriteMusicTrack> CREATOR = new FavoriteMusicTrackCreator();
    public final long id;
    public final long trackId;
    public final RingtoneSource musicType;
    public final String title;
    public final Uri uri;

    /**
     * Private, so every instance is made through Builder.build.
     */
    private FavoriteMusicTrack(long id, long trackId, RingtoneSource musicType, String title, Uri uri) {
        this.id = id;
        this.trackId = trackId;
        this.musicType = musicType;
        this.title = title;
        this.uri = uri;
    }

    public Uri getUri() {
        return FavoriteMusicTracks.uriForId(id);
    }

    /**
     * Writes every column rather than only the changed ones, with musicType stored by its id.
     */
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        // An id of 0 or less is stored as null. This includes a Builder filled only through
        // fromMusicTrack, which leaves id at 0.
        cv.put("_id", id > 0 ? id : null);
        cv.put("track_id", trackId);
        cv.put("title", title);
        ContentValuesHelper.putUri(cv, "uri", uri);
        cv.put("music_type", musicType.getId());
        return cv;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order (id, trackId, title, uri, type id) must match Builder(Parcel).
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(trackId);
        dest.writeString(title);
        ParcelUtils2.writeParcelable(dest, flags, uri);
        dest.writeInt(musicType.getId());
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("FavoriteMusicTrack{");
        sb.append("id=").append(id);
        sb.append(", trackId=").append(trackId);
        sb.append(", musicType=").append(musicType);
        sb.append(", title='").append(title).append('\'');
        sb.append(", uri=").append(uri);
        sb.append('}');
        return sb.toString();
    }


    /**
     * Decodes through Builder(Parcel) and then build.
     */
    private static class FavoriteMusicTrackCreator implements Creator<FavoriteMusicTrack> {

        @Override
        public FavoriteMusicTrack createFromParcel(Parcel source) {
            return new Builder(source).build();
        }

        @Override
        public FavoriteMusicTrack[] newArray(int size) {
            return new FavoriteMusicTrack[size];
        }

    }


    /**
     * Mutable staging for a FavoriteMusicTrack. Unassigned fields keep Java defaults: id and
     * trackId are 0, and musicType, title and uri are null.
     */
    public static class Builder {
        public long id;
        public long trackId;
        public RingtoneSource musicType;
        public String title;
        public Uri uri;

        public Builder() {
        }

        /**
         * Reads columns by their favorite_music_track_-prefixed names through CursorHelper.
         */
        public Builder(Cursor cursor) {
            id = CursorHelper.getLong(cursor, "favorite_music_track__id");
            trackId = CursorHelper.getLong(cursor, "favorite_music_track_track_id");
            title = CursorHelper.getString(cursor, "favorite_music_track_title");
            uri = CursorHelper.getUri(cursor, "favorite_music_track_uri");
            musicType = RingtoneSource.fromId(CursorHelper.getInt(cursor, "favorite_music_track_music_type"));
        }

        private Builder(Parcel source) {
            id = source.readLong();
            trackId = source.readLong();
            title = source.readString();
            uri = ParcelUtils2.readParcelable(source, Uri.CREATOR);
            musicType = RingtoneSource.fromId(source.readInt());
        }

        /**
         * Copies the track id, display title, play URI and type from the track and returns this
         * for chaining. id is left untouched.
         */
        public Builder fromMusicTrack(Context context, MusicTrack musicTrack) {
            trackId = musicTrack.trackId;
            title = musicTrack.getDisplayTitle(context);
            Uri uri = musicTrack.getPlayUri(context);
            // The URI is rebuilt from its string form with Uri.parse; a null play URI stays null.
            this.uri = uri == null ? null : Uri.parse(uri.toString());
            // The track's type is converted through its id into a RingtoneSource.
            musicType = RingtoneSource.fromId(musicTrack.type.getId());
            return this;
        }

        public FavoriteMusicTrack build() {
            return new FavoriteMusicTrack(id, trackId, musicType, title, uri);
        }
    }
}
