/*
 * Deletes every music bundle returned for the bundles URI, together with its tracks, each track's
 * file and the bundle's image file, on the IntentService worker thread. Bundles, and then each
 * bundle's tracks, are first gathered into lists. Rows and files are removed only after each
 * listing has finished.
 */
package com.dravitro.smartalarm.app;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;
import android.util.Log;

import com.dravitro.smartalarm.provider.domain.MusicBundle;
import com.dravitro.smartalarm.provider.domain.MusicTrack;
import com.dravitro.smartalarm.provider.query.MusicBundles;
import com.dravitro.smartalarm.provider.query.MusicTracks;
import com.dravitro.smartalarm.util.ListFactory;

import java.io.File;
import java.util.ArrayList;

/**
 * Удаляет подборки музыки вместе с их треками и файлами.
 */
public class MusicTrackDeleteService extends IntentService {

    private static final String logTag = MusicTrackDeleteService.class.getSimpleName();

    public MusicTrackDeleteService() {
        super(logTag);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final ContentResolver cr = getContentResolver();
        final ArrayList<MusicBundle> bundles = ListFactory.newArrayList();
        MusicBundles.forEachBundle(cr, MusicBundles.contentUri,
                new MusicBundles.MusicBundleConsumer() {
                    @Override
                    public void accept(final MusicBundle item) {
                        bundles.add(item);
                    }
                });

        // For each bundle the tracks go first, then the image file, then the bundle row; a failed
        // file delete is only logged, and the row is still removed.
        for (final MusicBundle bundle : bundles) {
            deleteTracks(bundle, cr);

            final File imagePath = bundle.imagePath;
            if (imagePath != null && !imagePath.delete()) {
                Log.e(logTag, "Unable delete: " + imagePath);
            }

            cr.delete(bundle.getUri(), null, null);
        }
    }

    private void deleteTracks(final MusicBundle bundle, final ContentResolver cr) {
        final ArrayList<MusicTrack> tracks = ListFactory.newArrayList();
        MusicTracks.forEachTrack(cr, MusicTracks.uriForBundleId(bundle.bundleId),
                new MusicTracks.MusicTrackConsumer() {
                    @Override
                    public void accept(final MusicTrack item) {
                        tracks.add(item);
                    }
                });

        // Each track has its own try block, so a track that fails is logged and the remaining
        // tracks are still deleted.
        for (final MusicTrack track : tracks) {
            try {
                final File file = track.sourceInfo.path;
                // A null path means there is no file to remove, so only the row is deleted.
                if (file != null && !file.delete()) {
                    Log.e(logTag, "Unable delete: " + file);
                }

                cr.delete(track.getUri(), null, null);
            } catch (Exception e) {
                Log.e(logTag, e.getMessage(), e);
            }
        }
    }

}
