/*
 * Brings the local music library into line with the backend music catalog and its product
 * availability. syncMusic runs a fixed sequence: the catalog task, icon download and cleanup,
 * track downloads, a bundle pass that refreshes or deletes each bundle, deferred change
 * notifications, favorite cleanup, and then replacement of alarm tracks. The four helper classes
 * each take a snapshot of provider state in their constructors, which run before
 * catalogTask.execute, and act on that snapshot after the catalog has changed. One operations list
 * is reused for the three batches and cleared after each, while changedUris gathers the URIs to
 * notify in one pass at the end.
 */
package com.dravitro.smartalarm.sync;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.net.Uri;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.dravitro.backend.BackendUserConfig;
import com.dravitro.backend.settings.MusicBundleMarketProducts;
import com.dravitro.backend.settings.MusicSourceMarketProducts;
import com.dravitro.smartalarm.constants.DownloadState;
import com.dravitro.smartalarm.constants.RingtoneSource;
import com.dravitro.smartalarm.io.ApiException;
import com.dravitro.smartalarm.io.sync.MusicCatalogTask;
import com.dravitro.smartalarm.provider.SqlArguments;
import com.dravitro.smartalarm.provider.domain.Alarm;
import com.dravitro.smartalarm.provider.domain.FavoriteMusicTrack;
import com.dravitro.smartalarm.provider.domain.MusicBundle;
import com.dravitro.smartalarm.provider.domain.MusicTrack;
import com.dravitro.smartalarm.provider.query.AlarmContract;
import com.dravitro.smartalarm.provider.query.FavoriteMusicTracks;
import com.dravitro.smartalarm.provider.query.MusicBundles;
import com.dravitro.smartalarm.provider.query.MusicTracks;
import com.dravitro.smartalarm.util.FileUtils;
import com.dravitro.smartalarm.util.ListFactory;
import com.dravitro.smartalarm.util.NetworkUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;

public final class SyncMusicHelper {

  public static void syncMusic(Context context, SyncAdapter.SyncParams syncParams, SyncResult syncResult) {
    try {
      // The skip rule in shouldSkipMusicSync decides whether anything below runs; when it skips,
      // no counters change.
      if (!shouldSkipMusicSync(syncParams)) {
        Log.i("SyncMusicHelper", "Performing sync");
        long startTime = System.currentTimeMillis();
        final ContentResolver resolver = context.getContentResolver();
        final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        final ArrayList<Uri> changedUris = new ArrayList<Uri>();
        BackendUserConfig config = new BackendUserConfig(PreferenceManager.getDefaultSharedPreferences(context));
        final MusicBundleMarketProducts productMarket = config.getMusicBundleMarketProducts();
        final MusicSourceMarketProducts sourceMarket = config.getMusicSources();
        // These constructors read favorites, downloaded tracks, existing icon files and alarm
        // tracks now, before the catalog task below rewrites the music tables.
        FavoriteMusicSync favoriteMusicSync = new FavoriteMusicSync(context);
        AlarmMusicSync alarmMusicSync = new AlarmMusicSync(context);
        IconSync iconSync = new IconSync(context, "icons");
        DownloadSync downloadSync = new DownloadSync(context, "musics");
        MusicCatalogTask catalogTask = new MusicCatalogTask(context, productMarket.productMap);
        Log.i("SyncMusicHelper", "Remote syncing musics");
        // The catalog task is given the product map, and its queued operations are read only after
        // execute returns.
        catalogTask.execute();
        operations.addAll(catalogTask.operations);
        if (operations.size() > 0) {
          // Each batch is applied only when it is non-empty. MusicBundles.contentUri can be added
          // to changedUris once per applied batch, so the same URI may be notified up to three
          // times.
          resolver.applyBatch("com.dravitro.smartalarm.googleplay.free", operations);
          changedUris.add(MusicBundles.contentUri);
        }
        // Clearing is required because the same list collects the icon operations next and then
        // the bundle pass operations.
        operations.clear();
        Log.i("SyncMusicHelper", "Downloading musics icons");
        operations.addAll(iconSync.syncIcons());
        if (operations.size() > 0) {
          resolver.applyBatch("com.dravitro.smartalarm.googleplay.free", operations);
          changedUris.add(MusicBundles.contentUri);
        }
        operations.clear();
        Log.i("SyncMusicHelper", "Downloading musics");
        // Downloads run before the bundle pass, so the counts and states recomputed below include
        // tracks downloaded in this run.
        downloadSync.syncDownloads(productMarket);
        MusicBundles.forEachBundle(resolver, MusicBundles.contentUri, new MusicBundles.MusicBundleConsumer() {

          @Override
          public void accept(MusicBundle bundle) {
            // A bundle whose product ID is missing from the product map is deleted; any other
            // bundle has its track totals recomputed.
            if (productMarket.productMap.containsKey(bundle.productId))
              refreshBundleStatus(bundle, resolver, operations);
            else
              operations.add(ContentProviderOperation.newDelete(bundle.getUri()).build());
          }
        });
        if (operations.size() > 0) {
          resolver.applyBatch("com.dravitro.smartalarm.googleplay.free", operations);
          changedUris.add(MusicBundles.contentUri);
        }
        operations.clear();
        // Notifications are sent only after all three batches, so observers are not notified
        // between batches. Updates made directly by downloadSync are not added to this list.
        for (Uri uri : changedUris) {
          SqlArguments.notifyChange(context, uri);
        }
        // Favorites and alarms are handled last, against the catalog and downloads as they stand
        // after the steps above.
        favoriteMusicSync.syncFavorites(productMarket, sourceMarket);
        alarmMusicSync.updateAlarms(productMarket);
        Log.d("SyncMusicHelper", "Remote sync took " +
          (System.currentTimeMillis() - startTime) + "ms");
        syncResult.stats.numUpdates++;
        syncResult.stats.numEntries++;
        Log.i("SyncMusicHelper", "Sync complete");
      }
    } catch (IOException e) {
      syncResult.stats.numIoExceptions++;
      Log.e("SyncMusicHelper", "Error reading from network: " + e.toString(), e);
    } catch (ApiException e) {
      Log.e("SyncMusicHelper", "Error parsing feed: " + e.toString(), e);
      syncResult.stats.numParseExceptions++;
    } catch (RemoteException e) {
      Log.e("SyncMusicHelper", "Error updating database: " + e.toString());
      syncResult.databaseError = true;
    } catch (OperationApplicationException e) {
      Log.e("SyncMusicHelper", "Error updating database: " + e.toString());
      syncResult.databaseError = true;
    } catch (RetrofitError retrofitError) {
      syncResult.stats.numIoExceptions++;
      Log.e("SyncMusicHelper", "Retrofit error: " + retrofitError.toString(), retrofitError);
    }
  }

  private static boolean shouldSkipMusicSync(SyncAdapter.SyncParams syncParams) {
    // Music sync runs only for a forced sync that is neither an upload nor an initialization and
    // that has backend setting fetch enabled; failing any one of the four conditions skips it.
    return syncParams.upload || syncParams.initialize || !syncParams.force || !syncParams.enableFetchBackendSetting;
  }

  /**
   * Recomputes a bundle's track count, total size and download state from its tracks, and queues
   * an update only when a value changed. A track counts as loaded when it is preloaded or
   * DOWNLOADED. The state is DOWNLOADED only when every track is loaded: 3 tracks with 2 loaded
   * give NONE with count 3, while a bundle with no tracks gives 0 == 0 and therefore DOWNLOADED.
   */
  private static void refreshBundleStatus(MusicBundle bundle, final ContentResolver resolver,
                                          final ArrayList<ContentProviderOperation> operations) {
    final ArrayList<MusicTrack> tracks = ListFactory.newArrayList();
    MusicTracks.forEachTrack(resolver, MusicTracks.uriForBundleId(bundle.bundleId), new MusicTracks.MusicTrackConsumer() {
      @Override
      public void accept(MusicTrack musicTrack) {
        tracks.add(musicTrack);
      }
    });
    int size = 0;
    int loadedCount = 0;
    int count = 0;
    for (MusicTrack track : tracks) {
      if (track.preloaded || track.sourceInfo.state == DownloadState.DOWNLOADED) loadedCount++;
      count++;
      size += track.sourceInfo.size;
    }
    MusicBundle.MusicTracksInfo tracksInfo = bundle.musicTracksInfo.toBuilder()
        .setState(count == loadedCount ? DownloadState.DOWNLOADED : DownloadState.NONE)
        .setCount(count)
        .setSize(size)
        .build();
    MusicBundle updatedBundle = new MusicBundle.MusicBundleBuilder(bundle)
        .setMusicTracksInfo(tracksInfo)
        .build();
    // Values are computed against the original bundle, so a bundle whose totals did not change
    // adds no operation.
    ContentValues values = updatedBundle.toChangedValues(bundle);
    if (values.size() > 0) {
      operations.add(ContentProviderOperation.newUpdate(updatedBundle.getUri())
          .withValues(values)
          .build());
    }
  }

  /**
   * At construction, favorites of type APP_DOWNLOADED whose track and bundle both carry product
   * IDs are kept as FavoriteEntry values. Favorites of any other type except APP_INTERNAL go into
   * unmanagedFavorites, and APP_INTERNAL favorites are ignored. syncFavorites later compares these
   * entries with the current market.
   */
  private static class FavoriteMusicSync {
    private final ArrayList<FavoriteEntry> favoriteEntries = new ArrayList<FavoriteEntry>();
    private final ArrayList<FavoriteMusicTrack> unmanagedFavorites = new ArrayList<FavoriteMusicTrack>();
    private final Context context;

    private FavoriteMusicSync(final Context context) {
      final ContentResolver resolver = context.getContentResolver();
      FavoriteMusicTracks.forEachFavorite(resolver, FavoriteMusicTracks.contentUri, new FavoriteMusicTracks.FavoriteMusicTrackConsumer() {

        @Override
        public void accept(FavoriteMusicTrack favoriteMusicTrack) {
          if (favoriteMusicTrack.musicType == RingtoneSource.APP_DOWNLOADED)
            collectDownloaded(favoriteEntries, favoriteMusicTrack);
          else if (favoriteMusicTrack.musicType != RingtoneSource.APP_INTERNAL)
            unmanagedFavorites.add(favoriteMusicTrack);
        }

        // A favorite is dropped from the snapshot when its track is gone, the track has no product
        // ID or has bundle id 0, or the bundle is missing or has no product ID.
        private void collectDownloaded(ArrayList<FavoriteEntry> favoriteEntries, FavoriteMusicTrack favoriteMusicTrack) {
          Uri uri = MusicTracks.uriForId(favoriteMusicTrack.trackId);
          MusicTrack musicTrack = MusicTracks.queryFirst(resolver, uri);
          if (musicTrack == null || TextUtils.isEmpty(musicTrack.productId)) return;
          if (musicTrack.musicBundleId == 0) return;
          MusicBundle musicBundle = MusicBundles.queryById(resolver, musicTrack.musicBundleId);
          if (musicBundle == null || TextUtils.isEmpty(musicBundle.productId)) return;
          // The entry stores the track's product ID as trackId and the bundle's product ID as
          // productId, so availability is judged per bundle product.
          favoriteEntries.add(new FavoriteEntry(favoriteMusicTrack.id, musicTrack.productId, musicBundle.productId));
        }
      });
      this.context = context;
    }

    /**
     * Each entry is looked up again by its stored favorite ID. A favorite that still exists is
     * deleted when its bundle product is no longer available. A favorite that has vanished is
     * inserted again when the product is available. Present-and-available and
     * absent-and-unavailable are both left alone.
     */
    private void syncFavorites(MusicBundleMarketProducts productMarket, MusicSourceMarketProducts sourceMarket) {
      ContentResolver resolver = context.getContentResolver();
      for (FavoriteEntry favoriteEntry : favoriteEntries) {
        FavoriteMusicTrack favoriteTrack = FavoriteMusicTracks.queryById(resolver, favoriteEntry.favoriteId);
        boolean available = productMarket.isAvailable(favoriteEntry.productId);
        if (favoriteTrack != null && !available) {
          resolver.delete(favoriteTrack.getUri(), null, null);
        } else if (favoriteTrack == null && available) {
          insertFavorite(resolver, favoriteEntry);
        }
      }
      // When the source market does not offer music from the device, every favorite collected into
      // unmanagedFavorites is deleted.
      if (!sourceMarket.isMusicFromDeviceAvailable()) {
        for (FavoriteMusicTrack favoriteTrack : unmanagedFavorites) {
          resolver.delete(favoriteTrack.getUri(), null, null);
        }
      }
    }

    private void insertFavorite(ContentResolver resolver, FavoriteEntry favoriteEntry) {
      // The track is found by product ID rather than by the old row ID. Nothing is inserted when
      // no track has that product ID.
      MusicTrack musicTrack = MusicTracks.queryByProductId(resolver, favoriteEntry.trackId);
      if (musicTrack != null) {
        FavoriteMusicTrack track = new FavoriteMusicTrack.Builder()
            .fromMusicTrack(context, musicTrack)
            .build();
        resolver.insert(FavoriteMusicTracks.contentUri, track.toContentValues());
      }
    }

    private static class FavoriteEntry {
      private final long favoriteId;
      private final String trackId;
      private final String productId;

      private FavoriteEntry(long favoriteId, String trackId, String productId) {
        this.favoriteId = favoriteId;
        this.trackId = trackId;
        this.productId = productId;
      }
    }
  }

  /**
   * The constructor records, for each bundle that matches the DOWNLOADED tracks-state query, each
   * downloaded track that has a product ID and a file that exists on disk, keeping the file path,
   * the track's product ID and the bundle's product ID.
   */
  private static class DownloadSync {
    private final ArrayList<DownloadEntry> downloadEntries = new ArrayList<DownloadEntry>();
    private final Context context;
    private final String directoryName;

    private DownloadSync(final Context context, String directoryName) {
      final ContentResolver resolver = context.getContentResolver();
      MusicBundles.forEachBundle(resolver, MusicBundles.uriForTracksState(DownloadState.DOWNLOADED), new MusicBundles.MusicBundleConsumer() {
        @Override
        public void accept(final MusicBundle bundle) {
          Uri uri = MusicTracks.uriForBundleTracksState(bundle.bundleId, DownloadState.DOWNLOADED);
          MusicTracks.forEachTrack(resolver, uri, new MusicTracks.MusicTrackConsumer() {
            @Override
            public void accept(MusicTrack musicTrack) {
              File path = musicTrack.sourceInfo.path;
              if (TextUtils.isEmpty(musicTrack.productId) || path == null || !path.exists()) return;
              downloadEntries.add(new DownloadEntry(path.getAbsolutePath(), musicTrack.productId, bundle.productId));
            }
          });
        }
      });
      this.context = context;
      this.directoryName = directoryName;
    }


    /**
     * Works in two phases. First, every snapshot entry whose bundle product is no longer available
     * has its file deleted and its track path cleared. Then tracks in DOWNLOADING state are
     * downloaded bundle by bundle, and each bundle's status is refreshed once its tracks are done.
     */
    private void syncDownloads(MusicBundleMarketProducts productMarket) throws RemoteException, OperationApplicationException {
      ContentResolver resolver = context.getContentResolver();
      for (DownloadEntry downloadEntry : downloadEntries) {
        // When deleting the file fails, the error is only logged; the track row is still looked up
        // and its path cleared.
        if (!productMarket.isAvailable(downloadEntry.productId)) {
          File file = new File(downloadEntry.filePath);
          if (!file.delete()) Log.e("SyncMusicHelper", "Unable remove [" + downloadEntry.filePath + "]");
          MusicTrack musicTrack1 = MusicTracks.queryByProductId(resolver, downloadEntry.trackId);
          if (musicTrack1 != null) {
            MusicTrack.SourceInfo info = musicTrack1.sourceInfo.toBuilder().setPath(null).build();
            MusicTrack updatedTrack = new MusicTrack.MusicTrackBuilder(musicTrack1).setSourceInfo(info).build();
            ContentValues values = updatedTrack.toChangedValues(musicTrack1);
            if (values.size() > 0) resolver.update(updatedTrack.getUri(), values, null, null);
          }
        }
      }
      Uri uri = MusicBundles.uriForTracksState(DownloadState.DOWNLOADING);
      MusicBundle musicBundle;
      // Both loops re-query instead of iterating a list. The outer loop ends only when no bundle
      // matches DOWNLOADING, and the inner loop only when no track of this bundle does, so
      // progress depends on the writes below moving rows out of those queries.
      while ((musicBundle = MusicBundles.queryFirst(resolver, uri)) != null) {
        MusicTrack musicTrack;
        while ((musicTrack = MusicTracks.queryFirst(resolver, MusicTracks.uriForBundleTracksState(musicBundle.bundleId, DownloadState.DOWNLOADING))) != null) {
          File file = null;
          try {
            // When the file cannot be resolved, file stays null and the track's path is written as
            // null below.
            file = FileUtils.ensureDirectory(context, directoryName, musicTrack.sourceInfo.name);
          } catch (IOException e) {
            Log.e("SyncMusicHelper", "Unable create file " + musicTrack.sourceInfo, e);
          }
          // A file that already exists is not downloaded again and is recorded as the path
          // unchanged.
          if (file != null && !file.exists() && musicTrack.sourceInfo.url != null) {
            try {
              NetworkUtils.download(new URL(musicTrack.sourceInfo.url.toString()), file);
            } catch (IOException e) {
              Log.e("SyncMusicHelper", "Unable download " + musicTrack, e);
              // A failed download removes any partial file, but the path below is still set to
              // this file object.
              if (file.exists() && !file.delete()) Log.e("SyncMusicHelper", "Unable remove [" + file + "]");
            }
          }
          MusicTrack.SourceInfo info = musicTrack.sourceInfo.toBuilder().setPath(file).build();
          MusicTrack updatedTrack = new MusicTrack.MusicTrackBuilder(musicTrack).setSourceInfo(info).build();
          ContentValues values = updatedTrack.toChangedValues(musicTrack);
          if (values.size() > 0) resolver.update(updatedTrack.getUri(), values, null, null);
        }
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        // Each bundle's refresh is applied right away instead of being collected, so the status is
        // written before the next bundle is queried.
        refreshBundleStatus(musicBundle, resolver, operations);
        if (operations.size() > 0) resolver.applyBatch("com.dravitro.smartalarm.googleplay.free", operations);
      }
    }

    private static class DownloadEntry {
      private final String filePath;
      private final String trackId;
      private final String productId;

      private DownloadEntry(String filePath, String trackId, String productId) {
        this.filePath = filePath;
        this.trackId = trackId;
        this.productId = productId;
      }
    }
  }

  /**
   * The constructor records the absolute paths of the icon files that already exist for the
   * bundles present before the catalog task. syncIcons removes from that list every path a current
   * bundle still resolves to, downloads missing icons, queues image-path updates, and deletes the
   * files left on the list. A bundle whose icon path cannot be resolved is skipped in both passes.
   */
  private static class IconSync {
    private final ArrayList<String> iconPaths = new ArrayList<String>();
    private final Context context;
    private final String directoryName;

    private IconSync(final Context context, final String directoryName) {
      ContentResolver resolver = context.getContentResolver();
      MusicBundles.forEachBundle(resolver, MusicBundles.contentUri, new MusicBundles.MusicBundleConsumer() {
        @Override
        public void accept(MusicBundle bundle) {
          try {
            File file = FileUtils.ensureDirectory(context, directoryName, bundle.imageName);
            if (file.exists()) {
              iconPaths.add(file.getAbsolutePath());
            }
          } catch (IOException e) {
            // bundles whose icon file cannot be resolved are skipped
          }
        }
      });
      this.context = context;
      this.directoryName = directoryName;
    }

    private List<ContentProviderOperation> syncIcons() {
      final ContentResolver resolver = context.getContentResolver();
      // Working on a copy leaves iconPaths itself unchanged.
      final ArrayList<String> paths = new ArrayList<String>(iconPaths);
      final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
      MusicBundles.forEachBundle(resolver, MusicBundles.contentUri, new MusicBundles.MusicBundleConsumer() {
        @Override
        public void accept(MusicBundle bundle) {
          try {
            File iconFile = FileUtils.ensureDirectory(context, directoryName, bundle.imageName);
            // The path is taken off the list before any download is attempted, so an icon that is
            // still in use is never deleted, even when its download fails.
            paths.remove(iconFile.getAbsolutePath());
            if (!iconFile.exists() && bundle.imageUrl != null) {
              try {
                NetworkUtils.download(new URL(bundle.imageUrl.toString()), iconFile);
              } catch (IOException e) {
                if (iconFile.exists() && !iconFile.delete()) Log.e("SyncMusicHelper", "Unable remove [" + iconFile + "]");
                // The rethrow reaches the outer catch, which logs the error and skips the update
                // for this bundle only; the remaining bundles are still handled.
                throw e;
              }
            }
            MusicBundle updatedBundle = new MusicBundle.MusicBundleBuilder(bundle)
                .setImagePath(iconFile.exists() ? iconFile : null)
                .build();
            ContentValues values = updatedBundle.toChangedValues(bundle);
            if (values.size() > 0) {
              operations.add(ContentProviderOperation.newUpdate(updatedBundle.getUri())
                  .withValues(values)
                  .build());
            }

          } catch (IOException e) {
            Log.e("SyncMusicHelper", e.getMessage(), e);
          }
        }
      });
      // The paths still left belong to no current bundle, so their files are deleted.
      for (String path : paths) {
        File file = new File(path);
        if (!file.delete()) Log.e("SyncMusicHelper", "Unable remove [" + path + "]");
      }
      return operations;
    }
  }

  /**
   * The constructor records a pending entry for each alarm's wake-up track (slot 1) and chill-out
   * track (slot 2) when that track and its bundle carry product IDs. updateAlarms then reloads
   * each alarm and, for the recorded slot, points it at the track with the same product ID if that
   * bundle product is still available, or otherwise at the default track.
   */
  private static class AlarmMusicSync {
    private final ArrayList<PendingAlarmTrack> pendingTracks = new ArrayList<PendingAlarmTrack>();
    private final Context context;

    private AlarmMusicSync(Context context) {
      final ContentResolver resolver = context.getContentResolver();
      AlarmContract.forEachAlarm(resolver, AlarmContract.contentUri, new AlarmContract.AlarmCallback() {
        @Override
        public void accept(Alarm alarm) {
          if (alarm.wakeUp.musicTrackId != 0) {
            PendingAlarmTrack wakePendingAlarmTrack = createPendingTrack(alarm.alarmId, alarm.wakeUp.musicTrackId, 1);
            if (wakePendingAlarmTrack != null) pendingTracks.add(wakePendingAlarmTrack);
          }
          if (alarm.chillOut.musicTrackId != 0) {
            PendingAlarmTrack chillPendingAlarmTrack = createPendingTrack(alarm.alarmId, alarm.chillOut.musicTrackId, 2);
            if (chillPendingAlarmTrack != null) pendingTracks.add(chillPendingAlarmTrack);
          }
        }

        private PendingAlarmTrack createPendingTrack(long alarmId, long musicTrackId, int slot) {
          MusicTrack musicTrack = MusicTracks.queryFirst(resolver, MusicTracks.uriForId(musicTrackId));
          // A track with no product ID or with bundle id 0 gets no entry, so alarms using it are
          // not changed.
          if (musicTrack == null || TextUtils.isEmpty(musicTrack.productId) || musicTrack.musicBundleId == 0)
            return null;
          MusicBundle musicBundle = MusicBundles.queryById(resolver, musicTrack.musicBundleId);
          if (musicBundle == null || TextUtils.isEmpty(musicBundle.productId)) return null;
          return new PendingAlarmTrack(slot, alarmId, musicTrack.productId, musicBundle.productId);
        }
      });
      this.context = context;
    }

    private void updateAlarms(MusicBundleMarketProducts productMarket) {
      ContentResolver resolver = context.getContentResolver();
      for (PendingAlarmTrack pendingTrack : pendingTracks) {
        final Alarm alarm = AlarmContract.queryById(resolver, pendingTrack.alarmId);
        // Alarms deleted since the snapshot are skipped.
        if (alarm == null) continue;
        MusicTrack musicTrack = null;
        if (productMarket.isAvailable(pendingTrack.productId))
          musicTrack = MusicTracks.queryByProductId(resolver, pendingTrack.trackId);
        // When the product is unavailable or no track has that product ID, the default track is
        // used. When there is no default track either, the alarm is left as it is.
        if (musicTrack == null)
          musicTrack = MusicTracks.queryDefault(resolver);
        if (musicTrack == null) continue;
        Alarm updatedAlarm = new Alarm(alarm);
        // The constructor creates only slots 1 and 2, so the default branch cannot be reached for
        // entries it created.
        switch (pendingTrack.slot) {
          case 1:
            updatedAlarm.wakeUp.musicTrackId = musicTrack.trackId;
            updatedAlarm.wakeUp.musicTrackUri = musicTrack.getPlayUri(context);
            updatedAlarm.wakeUp.musicType = musicTrack.type;
            break;
          case 2:
            updatedAlarm.chillOut.musicTrackId = musicTrack.trackId;
            updatedAlarm.chillOut.musicTrackUri = musicTrack.getPlayUri(context);
            updatedAlarm.chillOut.musicType = musicTrack.type;
            break;
          default:
            throw new IllegalStateException();
        }
        // Only fields that differ from the reloaded alarm are written, so an alarm whose track did
        // not change gets no update.
        ContentValues values = updatedAlarm.getChangedValues(alarm);
        if (values.size() > 0) {
          resolver.update(updatedAlarm.getUri(), values, null, null);
        }
      }

    }

    private static class PendingAlarmTrack {
      private final int slot;
      private final long alarmId;
      private final String trackId;
      private final String productId;

      private PendingAlarmTrack(int slot, long alarmId, String trackId, String productId) {
        this.slot = slot;
        this.alarmId = alarmId;
        this.trackId = trackId;
        this.productId = productId;
      }
    }
  }
}
