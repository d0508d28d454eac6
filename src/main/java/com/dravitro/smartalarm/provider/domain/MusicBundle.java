/*
 * Models a purchasable music bundle as an immutable value that moves between three forms: a
 * database row, a Cursor row and a Parcel. Builders construct every instance, since the
 * constructor is private: one copies an existing bundle so a few fields can be replaced, one reads
 * a query cursor and one reads a parcel. Going the other way, toContentValues writes the full row,
 * toChangedValues narrows it to the columns that differ from an earlier copy, and writeToParcel
 * writes the fields in the order the parcel builder reads them. The nested MusicTracksInfo carries
 * download state, size and count, and takes part in each of these conversions through its own
 * builder.
 */
package com.dravitro.smartalarm.provider.domain;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.dravitro.smartalarm.constants.DownloadState;
import com.dravitro.smartalarm.googleplay.free.R;
import com.dravitro.smartalarm.provider.query.MusicBundles;
import com.dravitro.smartalarm.util.ContentValuesHelper;
import com.dravitro.smartalarm.util.CursorHelper;
import com.dravitro.smartalarm.util.ParcelUtils2;

import java.io.File;

/**
 * Every field is final; to change one, copy the bundle into a MusicBundleBuilder, assign the field
 * and build a new bundle.
 */
public class MusicBundle implements Parcelable {

    public final long bundleId;
    public final String productId;
    public final String title;
    public final String summary;
    public final String shortSummary;
    public final String imageName;
    public final Uri imageUrl;
    public final File imagePath;
    public final int sortOrder;
    public final String marketId;
    public final String price;
    /**
     * The nested info object is shared by reference: the copying builder hands on the same
     * instance, and its public fields can still be assigned. toContentValues, toChangedValues and
     * writeToParcel dereference it, so it must be non-null.
     */
    public final MusicTracksInfo musicTracksInfo;

    private MusicBundle(long bundleId, String productId, String title, String summary, String shortSummary, String imageName,
                        Uri imageUrl, File imagePath, int sortOrder, String marketId, String price, MusicTracksInfo musicTracksInfo) {
        this.bundleId = bundleId;
        this.productId = productId;
        this.title = title;
        this.summary = summary;
        this.shortSummary = shortSummary;
        this.imageName = imageName;
        this.imageUrl = imageUrl;
        this.imagePath = imagePath;
        this.sortOrder = sortOrder;
        this.marketId = marketId;
        this.price = price;
        this.musicTracksInfo = musicTracksInfo;
    }

    /**
     * A bundle with id 0 and an empty or null title gets the localized built_in_tracks string; any
     * other bundle returns its title as stored, which may be null or empty when the id is nonzero.
     */
    public String getDisplayTitle(Context context) {
        return bundleId == 0 && TextUtils.isEmpty(title)
                ? context.getString(R.string.built_in_tracks)
                : title;
    }

    public Uri getUri() {
        return MusicBundles.uriForId(bundleId);
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        // A bundleId of 0 is written as a null _id instead of the number 0; any other id is
        // written unchanged.
        values.put("_id", bundleId == 0 ? null : bundleId);
        values.put("product_id", productId);
        values.put("title", title);
        values.put("summary", summary);
        values.put("short_summary", shortSummary);
        values.put("image_name", imageName);
        // Uri and File values go through ContentValuesHelper because ContentValues.put has no
        // overload for either type.
        ContentValuesHelper.putUri(values, "image_url", imageUrl);
        ContentValuesHelper.putFile(values, "image_path", imagePath);
        values.put("sort_order", sortOrder);
        values.put("market_id", marketId);
        values.put("price", price);
        // The nested info adds its music_tracks_state, music_tracks_size and music_tracks_count
        // columns to this same map.
        musicTracksInfo.toContentValues(values);
        return values;
    }

    // Keeps only the columns whose values differ from the given bundle.
    public ContentValues toChangedValues(MusicBundle original) {
        // Puts every column first and then removes each one whose value equals the one in
        // original. For example, if only the title differs, the map ends with a single "title"
        // entry, and if nothing differs it is empty. Text fields compare with TextUtils.equals,
        // which treats two nulls as equal. original and its musicTracksInfo must be non-null.
        ContentValues values = toContentValues();
        if (bundleId == original.bundleId) {
            values.remove("_id");
        }
        if (TextUtils.equals(productId, original.productId)) {
            values.remove("product_id");
        }
        if (TextUtils.equals(title, original.title)) {
            values.remove("title");
        }
        if (TextUtils.equals(summary, original.summary)) {
            values.remove("summary");
        }
        if (TextUtils.equals(shortSummary, original.shortSummary)) {
            values.remove("short_summary");
        }
        if (TextUtils.equals(imageName, original.imageName)) {
            values.remove("image_name");
        }
        // Uri and File use a null-aware equals check: two nulls count as unchanged, and null
        // against non-null counts as changed.
        if (imageUrl != null ? imageUrl.equals(original.imageUrl) : original.imageUrl == null) {
            values.remove("image_url");
        }
        if (imagePath != null ? imagePath.equals(original.imagePath) : original.imagePath == null) {
            values.remove("image_path");
        }
        if (sortOrder == original.sortOrder) {
            values.remove("sort_order");
        }
        if (TextUtils.equals(marketId, original.marketId)) {
            values.remove("market_id");
        }
        if (TextUtils.equals(price, original.price)) {
            values.remove("price");
        }
        // Last, the nested info puts its three columns again and strips those that match
        // original's info.
        musicTracksInfo.toChangedValues(values, original.musicTracksInfo);
        return values;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the contract with MusicBundleBuilder(Parcel), which reads fields
        // back by position; adding, removing or reordering a field on one side without the other
        // misaligns every later read.
        dest.writeLong(bundleId);
        ParcelUtils2.writeNullableString(dest, productId);
        ParcelUtils2.writeNullableString(dest, title);
        ParcelUtils2.writeNullableString(dest, summary);
        ParcelUtils2.writeNullableString(dest, shortSummary);
        ParcelUtils2.writeNullableString(dest, imageName);
        ParcelUtils2.writeParcelable(dest, flags, imageUrl);
        ParcelUtils2.writeFile(dest, imagePath);
        dest.writeInt(sortOrder);
        ParcelUtils2.writeNullableString(dest, marketId);
        ParcelUtils2.writeNullableString(dest, price);
        musicTracksInfo.writeToParcel(dest);
    }

    @Override
    public String toString() {
        return "MusicBundle{" +
                "id=" + bundleId +
                ", productId='" + productId + '\'' +
                ", title='" + title + '\'' +
                ", summary='" + summary + '\'' +
                ", shortSummary='" + shortSummary + '\'' +
                ", imageName='" + imageName + '\'' +
                ", imageUrl=" + imageUrl +
                ", imagePath=" + imagePath +
                ", sortOrder=" + sortOrder +
                ", marketId='" + marketId + '\'' +
                ", price='" + price + '\'' +
                ", musicTracksInfo=" + musicTracksInfo +
                '}';
    }

    /**
     * Mutable staging area for a MusicBundle. All fields are public, so callers may assign any of
     * them directly, while setters exist only for imagePath, price and musicTracksInfo and return
     * the builder for chaining.
     */
    public static class MusicBundleBuilder {

        public long bundleId;
        public String productId;
        public String title;
        public String summary;
        public String shortSummary;
        public String imageName;
        public Uri imageUrl;
        public File imagePath;
        public int sortOrder;
        public String marketId;
        public String price;
        public MusicTracksInfo musicTracksInfo;

        /**
         * Copies every field of an existing bundle; musicTracksInfo, the Uri and the File are
         * shared, not duplicated.
         */
        public MusicBundleBuilder(MusicBundle music) {
            bundleId = music.bundleId;
            productId = music.productId;
            title = music.title;
            summary = music.summary;
            shortSummary = music.shortSummary;
            imageName = music.imageName;
            imageUrl = music.imageUrl;
            imagePath = music.imagePath;
            sortOrder = music.sortOrder;
            marketId = music.marketId;
            price = music.price;
            musicTracksInfo = music.musicTracksInfo;
        }

        /**
         * Reads the cursor's current row from columns carrying the music_bundle_ prefix, such as
         * music_bundle_title, not the bare names that toContentValues writes.
         * getColumnIndexOrThrow throws IllegalArgumentException when music_bundle__id or
         * music_bundle_sort_order is absent from the projection, and the nested info builder reads
         * its own music_bundle_music_tracks_* columns from the same row.
         */
        public MusicBundleBuilder(Cursor cursor) {
            // music_bundle__id is the music_bundle_ prefix followed by the _id column name.
            bundleId = cursor.getLong(cursor.getColumnIndexOrThrow("music_bundle__id"));
            productId = CursorHelper.getString(cursor, "music_bundle_product_id");
            title = CursorHelper.getString(cursor, "music_bundle_title");
            summary = CursorHelper.getString(cursor, "music_bundle_summary");
            shortSummary = CursorHelper.getString(cursor, "music_bundle_short_summary");
            imageName = CursorHelper.getString(cursor, "music_bundle_image_name");
            imageUrl = CursorHelper.getUri(cursor, "music_bundle_image_url");
            imagePath = CursorHelper.getFile(cursor, "music_bundle_image_path");
            sortOrder = cursor.getInt(cursor.getColumnIndexOrThrow("music_bundle_sort_order"));
            marketId = CursorHelper.getString(cursor, "music_bundle_market_id");
            price = CursorHelper.getString(cursor, "music_bundle_price");
            musicTracksInfo = new MusicTracksInfo.MusicTracksInfoBuilder(cursor).build();
        }

        /**
         * Reads fields in exactly the order writeToParcel wrote them, ending with the nested info,
         * which consumes its own state, size and count.
         */
        public MusicBundleBuilder(Parcel parcel) {
            bundleId = parcel.readLong();
            productId = ParcelUtils2.readNullableString(parcel);
            title = ParcelUtils2.readNullableString(parcel);
            summary = ParcelUtils2.readNullableString(parcel);
            shortSummary = ParcelUtils2.readNullableString(parcel);
            imageName = ParcelUtils2.readNullableString(parcel);
            imageUrl = ParcelUtils2.readParcelable(parcel, Uri.CREATOR);
            imagePath = ParcelUtils2.readFile(parcel);
            sortOrder = parcel.readInt();
            marketId = ParcelUtils2.readNullableString(parcel);
            price = ParcelUtils2.readNullableString(parcel);
            musicTracksInfo = new MusicTracksInfo.MusicTracksInfoBuilder(parcel).build();
        }

        public MusicBundleBuilder setImagePath(File imagePath) {
            this.imagePath = imagePath;
            return this;
        }

        public MusicBundleBuilder setPrice(String price) {
            this.price = price;
            return this;
        }

        public MusicBundleBuilder setMusicTracksInfo(MusicTracksInfo musicTracksInfo) {
            this.musicTracksInfo = musicTracksInfo;
            return this;
        }

        /**
         * No field is checked; whatever the builder holds, including nulls, goes into the new
         * bundle.
         */
        public MusicBundle build() {
            return new MusicBundle(bundleId, productId, title, summary, shortSummary, imageName, imageUrl, imagePath, sortOrder, marketId, price, musicTracksInfo);
        }
    }

    /**
     * Download status of a bundle's tracks: a DownloadState plus a size and a count. Unlike
     * MusicBundle, its fields are public and not final.
     */
    public static class MusicTracksInfo {

        public DownloadState state;
        public int size;
        public int count;

        private MusicTracksInfo(DownloadState state, int size, int count) {
            this.state = state;
            this.size = size;
            this.count = count;
        }

        public MusicTracksInfoBuilder toBuilder() {
            return new MusicTracksInfoBuilder(this);
        }

        public void toContentValues(ContentValues values) {
            ContentValuesHelper.putEnum(values, "music_tracks_state", state);
            values.put("music_tracks_size", size);
            values.put("music_tracks_count", count);
        }

        /**
         * Unlike SourceInfo.toChangedValues, this puts its three columns first and then removes
         * those equal to original's, so it also works on a map that lacks them; state is compared
         * by identity, which is enough for enum constants.
         */
        public void toChangedValues(ContentValues values, MusicTracksInfo original) {
            toContentValues(values);
            if (state == original.state) {
                values.remove("music_tracks_state");
            }
            if (size == original.size) {
                values.remove("music_tracks_size");
            }
            if (count == original.count) {
                values.remove("music_tracks_count");
            }
        }

        /**
         * State, size and count are written in the order MusicTracksInfoBuilder(Parcel) reads
         * them.
         */
        public void writeToParcel(Parcel dest) {
            ParcelUtils2.writeEnum(dest, state);
            dest.writeInt(size);
            dest.writeInt(count);
        }

        @Override
        public String toString() {
            return "MusicTracksInfo{" +
                    "state=" + state +
                    ", size=" + size +
                    ", count=" + count +
                    '}';
        }

        public static class MusicTracksInfoBuilder {

            public DownloadState state;
            public int size;
            public int count;

            public MusicTracksInfoBuilder(MusicTracksInfo musicTracksInfo) {
                state = musicTracksInfo.state;
                size = musicTracksInfo.size;
                count = musicTracksInfo.count;
            }

            /**
             * Reads the music_tracks columns under the same music_bundle_ prefix that the
             * enclosing bundle's cursor uses.
             */
            public MusicTracksInfoBuilder(Cursor cursor) {
                state = CursorHelper.getEnum(cursor, "music_bundle_music_tracks_state", DownloadState.values());
                size = cursor.getInt(cursor.getColumnIndexOrThrow("music_bundle_music_tracks_size"));
                count = cursor.getInt(cursor.getColumnIndexOrThrow("music_bundle_music_tracks_count"));
            }

            public MusicTracksInfoBuilder(Parcel parcel) {
                state = ParcelUtils2.readEnum(parcel, DownloadState.values());
                size = parcel.readInt();
                count = parcel.readInt();
            }

            public MusicTracksInfoBuilder setState(DownloadState state) {
                this.state = state;
                return this;
            }

            public MusicTracksInfoBuilder setSize(int size) {
                this.size = size;
                return this;
            }

            public MusicTracksInfoBuilder setCount(int count) {
                this.count = count;
                return this;
            }

            public MusicTracksInfo build() {
                return new MusicTracksInfo(state, size, count);
            }
        }
    }

    /**
     * Rebuilds a bundle through MusicBundleBuilder(Parcel), so the read order is defined in one
     * place. newArray only allocates an array of nulls.
     */
    private static class MusicBundleCreator implements Creator<MusicBundle> {
        @Override
        public MusicBundle createFromParcel(final Parcel in) {
            return new MusicBundleBuilder(in).build();
        }

        @Override
        public MusicBundle[] newArray(final int size) {
            return new MusicBundle[size];
        }
    }

    /**
     * Android finds this public static field named CREATOR when it recreates MusicBundle instances
     * from a Parcel.
     */
    public static final Creator<MusicBundle> CREATOR = new MusicBundleCreator();

}
