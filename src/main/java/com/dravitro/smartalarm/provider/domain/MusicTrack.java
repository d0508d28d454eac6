/*
 * Models one playable sound whose RingtoneSource type tells where it comes from: the app itself,
 * the system alarm or ringtone sounds, or the device's music library. MusicTrackBuilder is the
 * only way to create one. It copies an existing track, reads a parcel, converts a favorite entry,
 * or reads a cursor row whose columns depend on the type: app tracks read music_track_* columns
 * and the others read MediaStore audio columns. The nested SourceInfo records the downloadable
 * file (state, size, name, url and local path), and its builder keeps state and path in step. From
 * a track, getKey, getDisplayTitle and getPlayUri derive a key, a label and the URI to play, while
 * toContentValues, toChangedValues and writeToParcel convert it back to a row or a parcel.
 */
package com.dravitro.smartalarm.provider.domain;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.dravitro.smartalarm.constants.DownloadState;
import com.dravitro.smartalarm.constants.RingtoneSource;
import com.dravitro.smartalarm.provider.query.MusicTracks;
import com.dravitro.smartalarm.util.ContentValuesHelper;
import com.dravitro.smartalarm.util.CursorHelper;
import com.dravitro.smartalarm.util.ParcelUtils2;

import java.io.File;

/**
 * Fields are final; equals and hashCode cover all eight of them, so two tracks built separately
 * are equal when every field matches.
 */
public class MusicTrack implements Parcelable {

    public final long trackId;
    public final boolean preloaded;
    public final long musicBundleId;
    public final String productId;
    public final String title;
    public final Uri previewUrl;
    public final SourceInfo sourceInfo;
    public final RingtoneSource type;

    /**
     * Parameter order differs from field order: title comes last, after type.
     */
    private MusicTrack(long trackId, boolean preloaded, long musicBundleId, String productId, Uri previewUrl,
                       SourceInfo sourceInfo, RingtoneSource type, String title) {
        this.trackId = trackId;
        this.preloaded = preloaded;
        this.musicBundleId = musicBundleId;
        this.productId = productId;
        this.previewUrl = previewUrl;
        this.sourceInfo = sourceInfo;
        this.type = type;
        this.title = title;
    }

    // Builds an identifying key prefixed by the track's source type.
    public String getKey() {
        String key;
        switch (type) {
            case SYSTEM_ALARM:
                key = "alarm." + previewUrl;
                break;
            case SYSTEM_RINGTONE:
                key = "ringtone." + previewUrl;
                break;
            case APP_INTERNAL:
            case APP_DOWNLOADED:
                key = TextUtils.isEmpty(productId) ? "favorite." + previewUrl : productId;
                break;
            case DEVICE_LIBRARY:
                key = "library." + previewUrl;
                break;
            default:
                key = "unknown." + previewUrl;
                break;
        }
        return key;
    }

    /**
     * Returns the title when it is non-empty, otherwise the string resource whose name is
     * productId, and null when both are empty. If no string resource has that name, getIdentifier
     * returns 0 and getString throws Resources.NotFoundException.
     */
    public String getDisplayTitle(Context context) {
        return TextUtils.isEmpty(title)
                ? (TextUtils.isEmpty(productId) ? null
                : getStringResourceByName(context, productId))
                : title;
    }

    /**
     * A preloaded track plays from the raw resource named by productId, or returns null when it
     * has no productId. Any other track plays its local file once sourceInfo.path is set and falls
     * back to previewUrl until then; for example, a library track with no path plays its
     * MediaStore content URI.
     */
    public Uri getPlayUri(Context context) {
        return preloaded ?
                (TextUtils.isEmpty(productId)
                        ? null : getRawResourceUri(context, productId))
                : (sourceInfo.path == null
                ? previewUrl : Uri.fromFile(sourceInfo.path));
    }

    /**
     * Decided by the path alone, not by sourceInfo.state; SourceInfoBuilder.setPath keeps the two
     * in step, but setState can set a state without a path.
     */
    public boolean isNotDownloaded() {
        return sourceInfo.path == null;
    }

    public static String getStringResourceByName(Context context, String resourceName) {
        // The name is resolved at runtime, and getIdentifier returns 0 when no string resource
        // matches.
        int resourceId = context.getResources().getIdentifier(resourceName, "string", context.getPackageName());
        return context.getString(resourceId);
    }

    public static Uri getRawResourceUri(Context context, String resourceName) {
        int resourceId = context.getResources().getIdentifier(resourceName, "raw", context.getPackageName());
        return Uri.parse("android.resource://" + context.getPackageName() + "/" + resourceId);
    }

    public Uri getUri() {
        return MusicTracks.uriForId(trackId);
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        // A trackId of 0 is written as a null _id; preloaded is stored as 1 or 0, and preview_url
        // as the URI's string form.
        values.put("_id", trackId == 0 ? null : trackId);
        values.put("preloaded", preloaded ? 1 : 0);
        values.put("music_bundle_id", musicBundleId);
        values.put("product_id", productId);
        values.put("title", title);
        values.put("preview_url", previewUrl != null ? previewUrl.toString() : null);
        // sourceInfo adds its five source_* columns to the same map; type has no column in this
        // map.
        sourceInfo.toContentValues(values);
        return values;
    }

    // Keeps only the columns whose values differ from the given track.
    public ContentValues toChangedValues(MusicTrack original) {
        // Same put-then-remove approach as the bundle: every column is put, then each one equal to
        // original's is removed. Because type is not among the columns, a changed type does not
        // appear in the result. sourceInfo only removes its unchanged columns, relying on
        // toContentValues having put them just above.
        ContentValues values = toContentValues();
        if (trackId == original.trackId) {
            values.remove("_id");
        }
        if (preloaded == original.preloaded) {
            values.remove("preloaded");
        }
        if (musicBundleId == original.musicBundleId) {
            values.remove("music_bundle_id");
        }
        if (TextUtils.equals(productId, original.productId)) {
            values.remove("product_id");
        }
        if (TextUtils.equals(title, original.title)) {
            values.remove("title");
        }
        if (previewUrl != null ? previewUrl.equals(original.previewUrl) : original.previewUrl == null) {
            values.remove("preview_url");
        }
        sourceInfo.toChangedValues(values, original.sourceInfo);
        return values;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is the contract with MusicTrackBuilder(Parcel): long, int flag, long,
        // two strings, the URI, the five SourceInfo fields, then the name of type.
        dest.writeLong(trackId);
        dest.writeInt(preloaded ? 1 : 0);
        dest.writeLong(musicBundleId);
        ParcelUtils2.writeNullableString(dest, productId);
        ParcelUtils2.writeNullableString(dest, title);
        ParcelUtils2.writeParcelable(dest, flags, previewUrl);
        sourceInfo.writeToParcel(dest, flags);
        ParcelUtils2.writeNullableString(dest, type.name());
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("MusicTrack{");
        sb.append("id=").append(trackId);
        sb.append(", preloaded=").append(preloaded);
        sb.append(", musicBundleId=").append(musicBundleId);
        sb.append(", productId=").append(productId);
        sb.append(", title='").append(title).append('\'');
        sb.append(", previewUrl=").append(previewUrl);
        sb.append(", sourceInfo=").append(sourceInfo);
        sb.append(", type=").append(type);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Compares all eight fields; previewUrl, productId and title are null-aware, while sourceInfo
     * and type are dereferenced and must be non-null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MusicTrack)) {
            return false;
        }

        MusicTrack that = (MusicTrack) o;

        if (trackId != that.trackId) {
            return false;
        }
        if (musicBundleId != that.musicBundleId) {
            return false;
        }
        if (preloaded != that.preloaded) {
            return false;
        }
        if (previewUrl != null ? !previewUrl.equals(that.previewUrl) : that.previewUrl != null) {
            return false;
        }
        if (productId != null ? !productId.equals(that.productId) : that.productId != null) {
            return false;
        }
        if (!sourceInfo.equals(that.sourceInfo)) {
            return false;
        }
        if (title != null ? !title.equals(that.title) : that.title != null) {
            return false;
        }
        return type.equals(that.type);
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XOR-ing its high half into its low half; for
        // example, 0x100000002 gives 0x100000003, which the int cast turns into 3. Each later
        // field is mixed in with the multiply-by-31 step, and the fields are the same ones equals
        // compares.
        int result = (int) (trackId ^ (trackId >>> 32));
        result = 31 * result + (preloaded ? 1 : 0);
        result = 31 * result + (int) (musicBundleId ^ (musicBundleId >>> 32));
        result = 31 * result + (productId != null ? productId.hashCode() : 0);
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (previewUrl != null ? previewUrl.hashCode() : 0);
        result = 31 * result + sourceInfo.hashCode();
        result = 31 * result + type.hashCode();
        return result;
    }

    /**
     * Staging object for a track, with public fields and a single setter, for sourceInfo. title is
     * private, so it can only come from one of the constructors.
     */
    public static class MusicTrackBuilder {

        public long trackId;
        public boolean preloaded;
        public long musicBundleId;
        public String productId;
        private String title;
        public Uri previewUrl;
        public SourceInfo sourceInfo;
        public RingtoneSource type;

        /**
         * Copies every field, sharing the same SourceInfo and Uri objects.
         */
        public MusicTrackBuilder(MusicTrack music) {
            trackId = music.trackId;
            preloaded = music.preloaded;
            musicBundleId = music.musicBundleId;
            productId = music.productId;
            previewUrl = music.previewUrl;
            sourceInfo = music.sourceInfo;
            type = music.type;
            title = music.title;
        }

        /**
         * Reads fields in the order writeToParcel wrote them.
         */
        public MusicTrackBuilder(Parcel parcel) {
            trackId = parcel.readLong();
            preloaded = parcel.readInt() == 1;
            musicBundleId = parcel.readLong();
            productId = ParcelUtils2.readNullableString(parcel);
            title = ParcelUtils2.readNullableString(parcel);
            previewUrl = ParcelUtils2.readParcelable(parcel, Uri.CREATOR);
            sourceInfo = new SourceInfo.SourceInfoBuilder(parcel).build();
            // type comes back through RingtoneSource.valueOf, which throws
            // IllegalArgumentException for a name that is not one of its constants.
            type = RingtoneSource.valueOf(parcel.readString());
        }

        /**
         * The columns read depend on type. App-local types read music_track_* columns together
         * with SourceInfo's music_track_source_* columns. All other types read MediaStore audio
         * columns and get fixed defaults: bundle id -1, not preloaded, no productId and a
         * SourceInfo in state NONE.
         */
        public MusicTrackBuilder(RingtoneSource type, Cursor cursor) {
            if (type.isAppLocal()) {
                trackId = cursor.getLong(cursor.getColumnIndexOrThrow("music_track__id"));
                preloaded = cursor.getInt(cursor.getColumnIndexOrThrow("music_track_preloaded")) == 1;
                musicBundleId = cursor.getLong(cursor.getColumnIndexOrThrow("music_track_music_bundle_id"));
                productId = CursorHelper.getString(cursor, "music_track_product_id");
                title = CursorHelper.getString(cursor, "music_track_title");
                previewUrl = CursorHelper.getUri(cursor, "music_track_preview_url");
                sourceInfo = new SourceInfo.SourceInfoBuilder(cursor).build();
            } else {
                musicBundleId = -1;
                preloaded = false;
                productId = null;
                sourceInfo = new SourceInfo.SourceInfoBuilder()
                        .setState(DownloadState.NONE)
                        .build();
                // System sounds build the play URI on MediaStore's internal audio volume and
                // library songs on the external one, each by appending the row's _id. For example,
                // a library row with _id 42, artist "Ann" and title "Song" gets the title "Ann -
                // Song" and a URI ending in /42; with no artist, the title is just "Song".
                if (type.isSystem()) {
                    trackId = CursorHelper.getLong(cursor, BaseColumns._ID);
                    title = CursorHelper.getString(cursor, MediaStore.Audio.AudioColumns.TITLE);
                    previewUrl = ContentUris.withAppendedId(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, trackId);
                } else if (type == RingtoneSource.DEVICE_LIBRARY) {
                    trackId = CursorHelper.getLong(cursor, BaseColumns._ID);
                    String songTitle = CursorHelper.getString(cursor, MediaStore.Audio.AudioColumns.TITLE);
                    String songArtist = CursorHelper.getString(cursor, MediaStore.Audio.AudioColumns.ARTIST);
                    title = TextUtils.isEmpty(songArtist) ? songTitle : String.format("%s - %s", songArtist, songTitle);
                    previewUrl = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, trackId);
                } else {
                    // Any type that is neither app-local, nor system, nor DEVICE_LIBRARY is
                    // rejected here.
                    throw new IllegalArgumentException("Undefined music type " + type);
                }
            }
            // type is assigned after the branches, so every path that does not throw sets it.
            this.type = type;
        }

        /**
         * Turns a favorite entry into a track: the id, title, URI and type come from the favorite,
         * and the rest takes the same defaults as MediaStore-based tracks.
         */
        public MusicTrackBuilder(FavoriteMusicTrack music) {
            trackId = music.trackId;
            title = music.title;
            previewUrl = music.uri;
            type = music.musicType;
            musicBundleId = -1;
            preloaded = false;
            productId = null;
            sourceInfo = new SourceInfo.SourceInfoBuilder()
                    .setState(DownloadState.NONE)
                    .build();
        }

        public MusicTrackBuilder setSourceInfo(SourceInfo sourceInfo) {
            this.sourceInfo = sourceInfo;
            return this;
        }

        public MusicTrack build() {
            return new MusicTrack(trackId, preloaded, musicBundleId, productId, previewUrl, sourceInfo, type, title);
        }
    }

    /**
     * Rebuilds a track through MusicTrackBuilder(Parcel), so the read order is defined in one
     * place.
     */
    private static class MusicTrackCreator implements Creator<MusicTrack> {
        @Override
        public MusicTrack createFromParcel(final Parcel in) {
            return new MusicTrackBuilder(in).build();
        }

        @Override
        public MusicTrack[] newArray(final int size) {
            return new MusicTrack[size];
        }
    }

    /**
     * Android finds this public static field named CREATOR when it recreates MusicTrack instances
     * from a Parcel.
     */
    public static final Creator<MusicTrack> CREATOR = new MusicTrackCreator();

    /**
     * Describes the file behind a track: its DownloadState, size, name, url and local path. Fields
     * are final, and equals and hashCode cover all five.
     */
    public static class SourceInfo {

        public final DownloadState state;
        public final int size;
        public final String name;
        public final Uri url;
        public final File path;

        private SourceInfo(DownloadState state, int size, String name, Uri url, File path) {
            this.state = state;
            this.size = size;
            this.name = name;
            this.url = url;
            this.path = path;
        }

        public SourceInfoBuilder toBuilder() {
            return new SourceInfoBuilder(this);
        }

        /**
         * Writes five source_* columns; url is stored as its string form and path goes through
         * ContentValuesHelper.
         */
        public void toContentValues(ContentValues values) {
            ContentValuesHelper.putEnum(values, "source_state", state);
            values.put("source_size", size);
            values.put("source_name", name);
            values.put("source_url", url == null ? null : url.toString());
            ContentValuesHelper.putFile(values, "source_path", path);
        }

        /**
         * Only removes entries: it expects the source_* columns to be in values already, as
         * MusicTrack.toChangedValues puts them through toContentValues first. On a map without
         * them, it leaves the map unchanged.
         */
        public void toChangedValues(ContentValues values, SourceInfo original) {
            if (state == original.state) {
                values.remove("source_state");
            }
            if (size == original.size) {
                values.remove("source_size");
            }
            if (TextUtils.equals(name, original.name)) {
                values.remove("source_name");
            }
            if (url != null ? url.equals(original.url) : original.url == null) {
                values.remove("source_url");
            }
            if (path != null ? path.equals(original.path) : original.path == null) {
                values.remove("source_path");
            }
        }

        /**
         * The order must match SourceInfoBuilder(Parcel): state, size, name, url, path.
         */
        public void writeToParcel(Parcel dest, int flags) {
            ParcelUtils2.writeEnum(dest, state);
            dest.writeInt(size);
            ParcelUtils2.writeNullableString(dest, name);
            ParcelUtils2.writeParcelable(dest, flags, url);
            ParcelUtils2.writeFile(dest, path);
        }

        @Override
        public String toString() {
            final StringBuffer sb = new StringBuffer("SourceInfo{");
            sb.append("state=").append(state);
            sb.append(", size=").append(size);
            sb.append(", name='").append(name).append('\'');
            sb.append(", url=").append(url);
            sb.append(", path=").append(path);
            sb.append('}');
            return sb.toString();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof SourceInfo)) {
                return false;
            }

            SourceInfo that = (SourceInfo) o;

            if (size != that.size) {
                return false;
            }
            if (name != null ? !name.equals(that.name) : that.name != null) {
                return false;
            }
            if (state != that.state) {
                return false;
            }
            if (url != null ? !url.equals(that.url) : that.url != null) {
                return false;
            }
            return path != null ? path.equals(that.path) : that.path == null;

        }

        @Override
        public int hashCode() {
            int result = state.hashCode();
            result = 31 * result + size;
            result = 31 * result + (name != null ? name.hashCode() : 0);
            result = 31 * result + (url != null ? url.hashCode() : 0);
            result = 31 * result + (path != null ? path.hashCode() : 0);
            return result;
        }

        public static class SourceInfoBuilder {

            public DownloadState state;
            public int size;
            public String name;
            public Uri url;
            public File path;

            /**
             * Starts with every field unset, and state stays null until setState or setPath
             * assigns it; the MediaStore and favorite paths call setState(NONE).
             */
            public SourceInfoBuilder() {
            }

            public SourceInfoBuilder(SourceInfo sourceInfo) {
                state = sourceInfo.state;
                size = sourceInfo.size;
                name = sourceInfo.name;
                url = sourceInfo.url;
                path = sourceInfo.path;
            }

            /**
             * Reads the music_track_source_* columns of the current cursor row;
             * getColumnIndexOrThrow throws IllegalArgumentException if the size column is missing.
             */
            public SourceInfoBuilder(Cursor cursor) {
                state = CursorHelper.getEnum(cursor, "music_track_source_state", DownloadState.values());
                size = cursor.getInt(cursor.getColumnIndexOrThrow("music_track_source_size"));
                name = CursorHelper.getString(cursor, "music_track_source_name");
                url = CursorHelper.getUri(cursor, "music_track_source_url");
                path = CursorHelper.getFile(cursor, "music_track_source_path");
            }

            public SourceInfoBuilder(Parcel parcel) {
                state = ParcelUtils2.readEnum(parcel, DownloadState.values());
                size = parcel.readInt();
                name = ParcelUtils2.readNullableString(parcel);
                url = ParcelUtils2.readParcelable(parcel, Uri.CREATOR);
                path = ParcelUtils2.readFile(parcel);
            }

            public SourceInfoBuilder setState(DownloadState state) {
                this.state = state;
                return this;
            }

            // The state follows whether the given file is actually present.
            public SourceInfoBuilder setPath(File path) {
                // Overwrites any state set before it and drops a path that does not exist on disk
                // at the time of the call; a later setState call wins over it. For example, a file
                // deleted after download comes back as NONE with a null path, so isNotDownloaded
                // reports true.
                if (path == null || !path.exists()) {
                    this.state = DownloadState.NONE;
                    this.path = null;
                } else {
                    this.state = DownloadState.DOWNLOADED;
                    this.path = path;
                }
                return this;
            }

            public SourceInfo build() {
                return new SourceInfo(state, size, name, url, path);
            }
        }
    }
}
