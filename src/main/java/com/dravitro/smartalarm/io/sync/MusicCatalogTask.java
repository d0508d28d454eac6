/*
 * Synchronises music bundles and their tracks from a localized JSON catalog by mark and sweep, all
 * as one ordered batch in operations. The batch first flags every bundle and every non-preloaded
 * track as deleted. For each catalog product found in the bundles map it then adds an update that
 * clears the flag, or an insert, followed by that bundle's track updates or inserts, and it ends
 * by deleting whatever is still flagged. Existing rows are looked up through the content resolver
 * during parsing to choose between update and insert. Track operations can refer back to their
 * bundle's position in the list, so the list must be applied whole and in order.
 */
package com.dravitro.smartalarm.io.sync;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;

import com.google.gson.stream.JsonReader;
import com.dravitro.smartalarm.googleplay.free.R;
import com.dravitro.backend.settings.internal.MusicBundleMarketProduct;
import com.dravitro.smartalarm.constants.DownloadState;
import com.dravitro.smartalarm.io.JsonFetchTask;
import com.dravitro.smartalarm.provider.SqlArguments;
import com.dravitro.smartalarm.provider.domain.MusicBundle;
import com.dravitro.smartalarm.provider.domain.MusicTrack;
import com.dravitro.smartalarm.provider.query.MusicBundles;
import com.dravitro.smartalarm.provider.query.MusicTracks;
import com.dravitro.smartalarm.util.ListFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MusicCatalogTask extends JsonFetchTask {

    /**
     * Positions matter: the two mark updates take indexes 0 and 1, and each bundle operation's
     * index is used as a back-reference by the tracks after it.
     */
    public final ArrayList<ContentProviderOperation> operations = ListFactory.newArrayList();

    /**
     * Replaced by the constructor argument and keyed by catalog product id; it supplies market id
     * and purchase state, and a null map makes parseProducts throw NullPointerException.
     */
    public transient Map<String, MusicBundleMarketProduct> bundles = new HashMap<String, MusicBundleMarketProduct>();
    private String language;

    public MusicCatalogTask(final Context context, Map<String, MusicBundleMarketProduct> bundles) {
        super(context);

        this.bundles = bundles;

        Configuration config = context.getResources().getConfiguration();

        this.language = (config.locale == null) ? "" : config.locale.getLanguage();
        // Chinese is requested as zh-CN; other codes pass through unchanged, so "de" selects
        // de.json.
        this.language = (this.language.equals("zh")) ? "zh-CN" : this.language;
    }

    /**
     * Reports true when any key in newValues differs from existingValues; keys found only in
     * existingValues are ignored, and null or empty input counts as no change. equals is
     * type-sensitive, so an Integer 5 compared with a Long 5 counts as a change.
     */
    private static boolean hasChanges(ContentValues existingValues, ContentValues newValues) {
        if (existingValues == null || newValues == null || newValues.size() == 0) {
            return false;
        }

        for (String key : newValues.keySet()) {
            Object newValue = newValues.get(key);
            Object existingValue = existingValues.get(key);

            if (existingValue == null) {
                if (newValue != null) {
                    return true;
                }
            } else if (!existingValue.equals(newValue)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public Uri buildUrl() {
        String path = language + ".json";

        // The catalog address setting is joined to the file name with a slash, giving the setting
        // followed by /en.json for English.
        return Uri.parse(context.getString(R.string.music_catalog_url) + "/" + path);
    }

    @Override
    protected void parse(final JsonReader reader) throws IOException {
        operations.clear();

        // mark existing items as deleted.
        operations.add(ContentProviderOperation
                .newUpdate(SqlArguments.withoutNotify(MusicBundles.contentUri))
                .withValue("deleted", 1)
                .build());

        // Preloaded tracks are not flagged, so the sweep below leaves them alone unless they
        // already carry deleted=1.
        operations.add(ContentProviderOperation
                .newUpdate(SqlArguments.withoutNotify(MusicTracks.contentUri))
                .withValue("deleted", 1)
                .withSelection("preloaded=0", null)
                .build());

        // Parse the root JSON object.
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();

            if (name.equals("products")) {
                // Product operations fall between the marks and the sweeps, which is what lets
                // them rescue rows before deletion.
                parseProducts(reader);

            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        // remove the items that are still marked as deleted.
        operations.add(ContentProviderOperation
                .newDelete(SqlArguments.withoutNotify(MusicBundles.contentUri))
                .withSelection("deleted=1", null)
                .build());

        // Runs after the bundle sweep; tracks still flagged because their product was skipped or
        // dropped from the catalog are removed here.
        operations.add(ContentProviderOperation
                .newDelete(SqlArguments.withoutNotify(MusicTracks.contentUri))
                .withSelection("deleted=1", null)
                .build());
    }

    private void parseProducts(JsonReader reader) throws IOException {
        reader.beginArray();

        while (reader.hasNext()) {
            ContentValues valuesBundle = new ContentValues();

            reader.beginObject();

            // Stays null when a product has no tracks key; that product's existing tracks then
            // stay flagged and are swept.
            ArrayList<ContentValues> valuesTracks = null;

            while (reader.hasNext()) {
                String name = reader.nextName();

                if (name.equals("id")) {
                    valuesBundle.put("product_id", reader.nextString());

                } else if (name.equals("name")) {
                    valuesBundle.put("title", reader.nextString());

                } else if (name.equals("description")) {
                    valuesBundle.put("summary", reader.nextString());

                } else if (name.equals("description-short")) {
                    valuesBundle.put("short_summary", reader.nextString());

                } else if (name.equals("image-link")) {
                    valuesBundle.put("image_url", reader.nextString());

                } else if (name.equals("image-local")) {
                    valuesBundle.put("image_name", reader.nextString());

                } else if (name.equals("sort-order")) {
                    valuesBundle.put("sort_order", reader.nextInt());

                } else if (name.equals("tracks")) {
                    valuesTracks = parseTracks(reader);

                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();

            // process values
            String productId = valuesBundle.getAsString("product_id");
            // Products missing from the bundles map get no operation, so their stored bundle stays
            // flagged and is deleted by the sweep.
            if (bundles.containsKey(productId)) {
                MusicBundleMarketProduct bundleProduct = bundles.get(productId);

                // Reserves the bundle's slot with a placeholder before anything is built, which
                // fixes the index its tracks will reference; for the first product that index is
                // 2, after the two mark updates. The placeholder is replaced at the end of this
                // block.
                int bundleReferenceForTracks = operations.size();
                operations.add(null);
                // -1 marks a bundle being inserted, whose row id is only known when the batch
                // runs.
                long bundleId = -1;

                ContentProviderOperation.Builder builder;
                Uri bundlesContentUri = MusicBundles.contentUri;
                MusicBundle existingBundle = MusicBundles.queryByProductId(this.context.getContentResolver(), productId);
                if (existingBundle != null) {
                    bundleId = existingBundle.bundleId;
                    builder = ContentProviderOperation.newUpdate(bundlesContentUri);

                    ContentValues existingValues = existingBundle.toContentValues();
                    // Catalog fields and the modified time are written only when something
                    // differs; deleted=0 is set regardless, so unchanged bundles survive the
                    // sweep.
                    if (hasChanges(existingValues, valuesBundle)) {
                        builder.withValues(valuesBundle);
                        builder.withValue("date_modified", System.currentTimeMillis());
                    }
                    builder.withValue("deleted", 0);
                    builder.withSelection("product_id=?", new String[]{productId});

                } else {
                    builder = ContentProviderOperation.newInsert(bundlesContentUri);
                    builder.withValues(valuesBundle);
                    // New bundles start with no tracks downloaded; updates leave the stored state
                    // alone.
                    builder.withValue("music_tracks_state", DownloadState.NONE.ordinal());
                    builder.withValue("date_modified", System.currentTimeMillis());
                }
                // Market id and purchase flag come from the map on both paths, so they refresh
                // even when the catalog fields are unchanged.
                builder.withValue("market_id", bundleProduct.marketId);
                builder.withValue("purchased", bundleProduct.available);

                operations.set(bundleReferenceForTracks, builder.build());

                if (valuesTracks != null && valuesTracks.size() > 0) {
                    // Tracks are appended right after their bundle, so the next product's slot
                    // index already counts them: with three tracks on the first product, the
                    // second product's bundle lands at index 6.
                    addTrackOperations(valuesTracks, bundleId, bundleReferenceForTracks);
                }
            }
        }

        reader.endArray();
    }

    /**
     * Turns the tracks array into one ContentValues per track, mapping catalog keys to column
     * names.
     */
    private ArrayList<ContentValues> parseTracks(JsonReader reader) throws IOException {
        ArrayList<ContentValues> listTracks = new ArrayList<ContentValues>();

        reader.beginArray();

        while (reader.hasNext()) {
            ContentValues valuesTrack = new ContentValues();

            reader.beginObject();

            while (reader.hasNext()) {
                String name = reader.nextName();

                if (name.equals("id")) {
                    valuesTrack.put("product_id", reader.nextString());

                } else if (name.equals("title")) {
                    valuesTrack.put("title", reader.nextString());

                } else if (name.equals("name")) {
                    valuesTrack.put("source_name", reader.nextString());

                } else if (name.equals("total-bytes")) {
                    // nextInt throws NumberFormatException for sizes beyond int range, which
                    // aborts the whole parse.
                    valuesTrack.put("source_size", reader.nextInt());

                } else if (name.equals("link")) {
                    valuesTrack.put("source_url", reader.nextString());

                } else if (name.equals("preview-link")) {
                    valuesTrack.put("preview_url", reader.nextString());

                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();

            listTracks.add(valuesTrack);
        }

        reader.endArray();

        return listTracks;
    }

    /**
     * One resolver query per track decides between update and insert.
     */
    private void addTrackOperations(ArrayList<ContentValues> listValues, long bundleId, int bundleOperationIndex) {
        Uri musicTracksContentUri = MusicTracks.contentUri;

        for (ContentValues values : listValues) {
            String productId = values.getAsString("product_id");

            MusicTrack track = MusicTracks.queryByProductId(this.context.getContentResolver(), productId);
            if (track != null) {
                // update based on product id.
                ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(musicTracksContentUri);

                ContentValues existingValues = track.toContentValues();
                if (hasChanges(existingValues, values)) {
                    builder.withValues(values);
                    builder.withValue("date_modified", System.currentTimeMillis());
                }

                // For a new bundle the id comes from the result of the bundle insert at
                // bundleOperationIndex; an update's result holds a row count instead of an id, so
                // existing bundles pass their id directly.
                if (bundleId == -1) {
                    builder.withValueBackReference("music_bundle_id", bundleOperationIndex);
                } else {
                    // The bundle link is set on every update, so a track moved to another product
                    // in the catalog follows it.
                    builder.withValue("music_bundle_id", bundleId);
                }
                // Clearing the flag keeps the track out of the final sweep.
                builder.withValue("deleted", 0);
                builder.withSelection("product_id=?", new String[]{productId});

                operations.add(builder.build());

            } else {
                // insert as new item
                ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(musicTracksContentUri);
                builder.withValues(values);

                if (bundleId == -1) {
                    builder.withValueBackReference("music_bundle_id", bundleOperationIndex);
                } else {
                    builder.withValue("music_bundle_id", bundleId);
                }
                // New tracks start as not downloaded; updates keep their stored source_state.
                builder.withValue("source_state", DownloadState.NONE.ordinal());
                builder.withValue("date_modified", System.currentTimeMillis());

                operations.add(builder.build());
            }
        }
    }
}
