/*
 * Shows a catalogue of music bundles and lets the user preview, download, cancel or delete the
 * selected one. One cursor adapter over the bundles loader feeds both the tab strip and the grid.
 * Choosing a bundle fills the header, the two progress bars and the action view, then restarts a
 * second loader that lists that bundle's tracks inside an ad-wrapping adapter. A single
 * MediaPlayer plays one track at a time and moves on to the next track when one finishes. Download
 * actions step the bundle's download state through an AsyncQueryHandler, whose completion requests
 * a sync, starts the delete service, or copies the new state onto the bundle's tracks. Scroll
 * position, the playing track, its playback offset and the selected bundle survive instance-state
 * saves.
 */
package com.dravitro.smartalarm.ui.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.SyncStatusObserver;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dravitro.backend.BackendUserConfig;
import com.dravitro.backend.saa.checkpoint.DownloadMusicPackageUiCheckpointEvent;
import com.dravitro.backend.sync.UserAccountManager;
import com.dravitro.banners.ui.widget.AdContainer;
import com.dravitro.banners.ui.widget.AdWrapperAdapter;
import com.dravitro.smartalarm.app.AdsManager;
import com.dravitro.smartalarm.app.AnalyticsTracker;
import com.dravitro.smartalarm.app.MarketProducts2;
import com.dravitro.smartalarm.app.MusicBundleDeleteService;
import com.dravitro.smartalarm.constants.DownloadState;
import com.dravitro.smartalarm.constants.RingtoneSource;
import com.dravitro.smartalarm.googleplay.free.R;
import com.dravitro.smartalarm.provider.domain.MusicBundle;
import com.dravitro.smartalarm.provider.domain.MusicTrack;
import com.dravitro.smartalarm.provider.query.MusicBundles;
import com.dravitro.smartalarm.provider.query.MusicTracks;
import com.dravitro.smartalarm.sync.SyncAdapter;
import com.dravitro.smartalarm.ui.ActivityHost;
import com.dravitro.smartalarm.ui.BaseAlarmFragment;
import com.dravitro.smartalarm.ui.HomeActivity;
import com.dravitro.smartalarm.ui.widget.MusicBundleActionView;
import com.dravitro.smartalarm.ui.widget.MusicBundleProgressBar;
import com.dravitro.smartalarm.ui.widget.SlidingTabView;
import com.dravitro.smartalarm.util.AppUi;
import com.dravitro.smartalarm.util.AppUiCallback;
import com.dravitro.smartalarm.util.ContentValuesHelper;
import com.dravitro.smartalarm.util.NetworkUtils;
import com.dravitro.smartalarm.util.StorageUtils;

import java.io.IOException;

/**
 * The fragment registers itself as the listener for its loaders, list clicks, the action view,
 * both progress bars and the tab strip. The field `bundle` holds the selected bundle and is shared
 * by all of these paths: setBundle replaces it, and so does BundleStateUpdater.onUpdateComplete.
 */
public class MusicFragment extends BaseAlarmFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener, AdContainer.AdDataListener, AdContainer.AdActionListener, MarketProducts2.OnConfigChangedListener,
        MusicBundleActionView.OnActionListener, MusicBundleProgressBar.OnStopClickListener, SlidingTabView.OnTabSelectedListener {

    /**
     * Tokens passed to startUpdate and switched on in onUpdateComplete. TOKEN_CANCEL_DOWNLOAD has
     * no case there, so a cancel only leads to the track source-state update.
     */
    private static final int TOKEN_DOWNLOAD_MUSIC = 1;
    private static final int TOKEN_CANCEL_DOWNLOAD = 2;
    private static final int TOKEN_DELETE_MUSIC = 3;

    /**
     * Loader ids. The bundles loader starts in onActivityCreated. The tracks loader starts only
     * from refreshBundle, with the bundle id in its args.
     */
    private static final int BUNDLES_LOADER = 1;
    private static final int TRACKS_LOADER = 2;

    /**
     * Created when the fragment is constructed, so Runnables posted by syncObserver run on that
     * thread's looper and can touch views there.
     */
    private final Handler handler = new Handler();

    private SlidingTabView tabs;
    private GridView grid;
    private ListView list;
    private TextView titleView;
    private TextView tracksInfoView;
    private MusicBundleActionView actionView;
    private MusicBundleProgressBar headerProgressBar;
    private MusicBundleProgressBar progressBar;
    private TextView summaryView;
    private View progressHeader;

    private BundleAdapter bundleAdapter;
    private TrackListAdapter trackAdapter;

    private MusicBundle bundle;

    private MediaPlayer player;

    /**
     * savedTop and savedPosition restore the track list scroll position and are used only once, on
     * the first tracks load after a restore. -1 in savedPosition means there is nothing to
     * restore.
     */
    private int savedTop;
    private int savedPosition;
    /**
     * Cursor position of a track to resume after a restore, or -1. handleLoadResult uses it once
     * and then clears it.
     */
    private int playingPosition;
    /**
     * Offset to seek to in the next onPrepared, or -1. It is cleared after one use, so only the
     * resumed track starts mid-way.
     */
    private int playingOffsetMillis;
    /**
     * Index into the bundles cursor. It is shared by the tabs and the grid, and survives
     * instance-state saves.
     */
    private int bundlePosition;

    private boolean syncActive;

    /**
     * Token from ContentResolver.addStatusChangeListener. It is held from onResume until onPause
     * removes it.
     */
    private Object statusListenerHandle;

    private BundleStateUpdater bundleUpdater;

    /**
     * Run and cleared after the next bundles load finishes in handleLoadResult.
     */
    private Runnable pendingTask;

    private HostCallbacks callbacks;
    private MarketProducts2 featureManager;

    /**
     * Besides system sync callbacks, this is invoked directly with 0 from onResume, refreshBundle
     * and onUpdateComplete to refresh the indicator at once. The status argument is never read.
     */
    private SyncStatusObserver syncObserver = new SyncStatusObserver() {
        @Override
        public void onStatusChanged(int i) {
            MusicFragment.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Skips the update when the fragment is detached or no bundle is selected yet.
                    if (!MusicFragment.this.isAdded() || bundle == null) {
                        return;
                    }
                    boolean active = UserAccountManager.getInstance().isSyncActive();
                    Log.d(null, "syncActive:" + active + " syncPending:" + UserAccountManager.getInstance().isSyncPending());
                    MusicFragment.this.syncActive = active;
                    MusicFragment.this.actionView.setRefreshing(syncActive);
                }
            });
        }
    };

    /**
     * Caches a track row's views. It also keeps the row's cursor position, because onItemClick
     * gets a list index that is offset by the two header views and any ad rows.
     */
    private static class TrackViewHolder {

        final TextView titleView;
        final View previewView;
        final View playView;
        final View progressView;

        private int position;

        private TrackViewHolder(final View view) {
            titleView = (TextView) view.findViewById(R.id.music_track_title);
            previewView = view.findViewById(R.id.music_track_preview);
            playView = view.findViewById(R.id.music_track_play);
            progressView = view.findViewById(R.id.music_track_progress);
        }

        private void bind(final Context context, final MusicTrack track, final boolean previewing, final boolean playing, final int position) {
            titleView.setText(track.getDisplayTitle(context));
            // The preview marker shows only on tracks whose source state is not DOWNLOADED.
            previewView.setVisibility(track.sourceInfo.state == DownloadState.DOWNLOADED ? View.GONE : View.VISIBLE);
            playView.setActivated(playing);
            // While the current track is preparing, a progress indicator replaces the play button.
            if (previewing) {
                playView.setVisibility(View.GONE);
                progressView.setVisibility(View.VISIBLE);
            } else {
                playView.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.GONE);
            }
            this.position = position;
        }

        public int getPosition() {
            return position;
        }
    }

    /**
     * Wraps TrackAdapter so that ad rows are mixed into the list. It forwards playback state to
     * the inner adapter, so the fragment never has to translate positions itself.
     */
    private static class TrackListAdapter extends AdWrapperAdapter {

        public TrackListAdapter(final Context context, final TrackAdapter trackAdapter) {
            this(context, trackAdapter, AdsManager.from(context));
        }

        public TrackListAdapter(final Context context, final TrackAdapter trackAdapter, final AdsManager adsManager) {
            // The ad banner is enabled by AdsManager under a fixed key. The remaining integer
            // arguments are passed straight to AdWrapperAdapter.
            super(context, trackAdapter, adsManager.getBanner(), adsManager.isAdEnabled("com.plussports.sleeptracker.ads.music"), 4, 5);
        }

        @Override
        protected BaseAdapter getWrappedAdapter() {
            return getTrackAdapter();
        }

        protected TrackAdapter getTrackAdapter() {
            return (TrackAdapter) super.getWrappedAdapter();
        }

        public int getDownloadedCount() {
            return getTrackAdapter().getDownloadedCount();
        }

        public MusicTrack getCurrentTrack() {
            return getTrackAdapter().getCurrentTrack();
        }

        public int getNextPosition() {
            return getTrackAdapter().getNextPosition();
        }

        public boolean isCurrent(int position) {
            return getTrackAdapter().isCurrent(position);
        }

        public int getCurrentPosition() {
            return getTrackAdapter().getCurrentPosition();
        }

        public void setCurrentPosition(int currentPosition) {
            getTrackAdapter().setCurrentPosition(currentPosition);
        }

        public boolean isPlaying() {
            return getTrackAdapter().isPlaying();
        }

        public void setPlaying(boolean playing) {
            getTrackAdapter().setPlaying(playing);
        }

        public boolean isPreviewing() {
            return getTrackAdapter().isPreviewing();
        }

        public void setPreviewing(boolean previewing) {
            getTrackAdapter().setPreviewing(previewing);
        }

        public void swapCursor(final Cursor cursor) {
            getTrackAdapter().swapCursor(cursor);
        }
    }

    /**
     * Cursor adapter for the tracks. It also owns playback state: currentPosition (a cursor
     * position, -1 for none), playing and previewing. Each setter calls notifyDataSetChanged so
     * that the visible rows rebind.
     */
    private static class TrackAdapter extends CursorAdapter {

        private final LayoutInflater inflater;

        private boolean playing;
        private boolean previewing;
        private int downloadedCount;

        private int currentPosition = -1;

        @Override
        public Object getItem(int i) {
            return getTrack(i);
        }

        public TrackAdapter(Activity activity) {
            super(activity, null, false);
            this.inflater = LayoutInflater.from(activity);
        }

        /**
         * Builds a fresh MusicTrack from the row on every call. Any position outside 0 to
         * getCount()-1, including -1, yields null.
         */
        public MusicTrack getTrack(int position) {
            MusicTrack track = null;
            if (position >= 0 && position < getCount()) {
                // CursorAdapter.getItem returns the cursor moved to that position.
                Cursor c = (Cursor) super.getItem(position);
                track = c == null ? null : new MusicTrack.MusicTrackBuilder(RingtoneSource.APP_DOWNLOADED, c).build();
            }
            return track;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            final View view = inflater.inflate(R.layout.list_item_music_track, viewGroup, false);
            if (view != null) {
                view.setTag(new TrackViewHolder(view));
            }
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final TrackViewHolder holder = (TrackViewHolder) view.getTag();
            if (holder != null && cursor != null) {
                MusicTrack track = new MusicTrack.MusicTrackBuilder(RingtoneSource.APP_DOWNLOADED, cursor).build();
                int position = cursor.getPosition();
                MusicTrack currentTrack = getCurrentTrack();
                // Only the row whose track equals the current track shows the previewing or
                // playing state. For example, with currentPosition 2 and playing true, only row
                // 2's play view is activated.
                holder.bind(context, track, previewing && track.equals(currentTrack), playing && track.equals(currentTrack), position);
            }

        }

        @Override
        public Cursor swapCursor(Cursor cursor) {
            // Recounts downloaded tracks on every swap. A null cursor gives getCount() 0, so the
            // count resets to 0.
            Cursor old = super.swapCursor(cursor);
            downloadedCount = 0;
            for (int i = 0; i < getCount(); i++) {
                MusicTrack track = getTrack(i);
                if (track != null) {
                    downloadedCount += track.sourceInfo.state == DownloadState.DOWNLOADED ? 1 : 0;
                }
            }

            return old;
        }

        public int getDownloadedCount() {
            return downloadedCount;
        }

        public MusicTrack getCurrentTrack() {
            return getTrack(currentPosition);
        }

        /**
         * Returns -1 after the last track. For example, with 5 tracks and currentPosition 4,
         * position 5 >= 5 returns -1 and autoplay stops. From -1 it returns 0.
         */
        public int getNextPosition() {
            int position = currentPosition + 1;
            return (position >= getCount()) ? -1 : position;
        }

        /**
         * Position -1 never counts as current, even when nothing is selected.
         */
        public boolean isCurrent(int position) {
            return position != -1 && currentPosition == position;
        }

        public int getCurrentPosition() {
            return currentPosition;
        }

        public void setCurrentPosition(int currentPosition) {
            this.currentPosition = currentPosition;
            notifyDataSetChanged();
        }

        public boolean isPreviewing() {
            return previewing;
        }

        public void setPreviewing(boolean previewing) {
            this.previewing = previewing;
            notifyDataSetChanged();
        }

        public boolean isPlaying() {
            return playing;
        }

        /**
         * Sends a preview-listened analytics event every time playing is set to true for a track
         * that is not downloaded.
         */
        public void setPlaying(boolean playing) {
            this.playing = playing;
            if (playing) {
                MusicTrack track = getCurrentTrack();
                if (track != null && track.isNotDownloaded()) {
                    AnalyticsTracker.sendMusicTrackPreviewListened(
                            inflater.getContext(), track.getKey());
                }
            }
            notifyDataSetChanged();
        }

    }

    /**
     * Caches a bundle tile's views and the MusicBundle built from the row it was last bound to.
     */
    private static class BundleViewHolder {

        final View root;
        final ImageView iconView;
        final TextView titleView;
        final TextView priceView;
        final View downloadedView;

        MusicBundle bundle;

        private BundleViewHolder(View view) {
            root = view;
            iconView = (ImageView) view.findViewById(R.id.music_bundle_icon);
            titleView = (TextView) view.findViewById(R.id.music_bundle_title);
            priceView = (TextView) view.findViewById(R.id.music_bundle_price);
            downloadedView = view.findViewById(R.id.music_bundle_downloaded);
        }

        private void bind(Context context, Cursor cursor, MarketProducts2 featureManager, long selectedId) {
            // Builds the bundle from the cursor's current row, which CursorAdapter has positioned
            // before bindView.
            bundle = new MusicBundle.MusicBundleBuilder(cursor).build();
            titleView.setText(bundle.title);
            String price = featureManager.getBundleProductId(bundle);
            // The label shows the string from getBundleProductId only when that string is
            // non-empty and featureManager reports the bundle as unavailable.
            if (!TextUtils.isEmpty(price) && featureManager.isBundleUnavailable(bundle)) {
                priceView.setVisibility(View.VISIBLE);
                priceView.setText(price);
            } else {
                priceView.setVisibility(View.GONE);
            }
            // Picasso loads the bundle image asynchronously into the icon view.
            com.squareup.picasso.Picasso.with(context).load(bundle.imagePath).into(iconView);
            boolean downloaded = bundle.musicTracksInfo.state == DownloadState.DOWNLOADED;
            downloadedView.setVisibility(downloaded ? View.VISIBLE : View.GONE);
            // The tile is highlighted when its bundle id matches selectedId. selectedId starts at
            // -1 until refreshBundle sets it.
            root.setActivated(bundle.bundleId == selectedId);
        }
    }

    /**
     * Because the tab strip and the grid use this same adapter, they always show the same rows and
     * the same selection highlight.
     */
    private static class BundleAdapter extends CursorAdapter {

        private final LayoutInflater inflater;

        private long selectedId = -1;

        private final MarketProducts2 featureManager;

        @Override
        public Object getItem(int i) {
            return getBundle(i);
        }

        public BundleAdapter(Context context, MarketProducts2 featureManager) {
            super(context, null, false);
            this.featureManager = featureManager;
            this.inflater = LayoutInflater.from(context);
        }

        public MusicBundle getBundle(int position) {
            MusicBundle bundle = null;
            // Returns null for an empty cursor or an out-of-range position. setBundle then
            // receives null, and the header hides.
            if (getCount() != 0 && position >= 0 && position < getCount()) {
                Cursor c = (Cursor) super.getItem(position);
                bundle = c == null ? null : new MusicBundle.MusicBundleBuilder(c).build();
            }
            return bundle;

        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            final View view = inflater.inflate(R.layout.list_item_music_bundle, viewGroup, false);
            if (view != null) {
                view.setTag(new BundleViewHolder(view));
            }
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final BundleViewHolder holder = (BundleViewHolder) view.getTag();
            if (holder != null && cursor != null) {
                holder.bind(context, cursor, featureManager, selectedId);
            }
        }

        public void setSelectedId(long selectedId) {
            this.selectedId = selectedId;
            notifyDataSetChanged();
        }
    }

    /**
     * The host is stored only when the activity implements this, and onHostRefresh,
     * checkDownloadPurchase and onPurchase use it.
     */
    public interface HostCallbacks extends ActivityHost {
    }

    /**
     * Forces the bundles loader to reload. Its onLoadFinished then re-selects the bundle at
     * bundlePosition.
     */
    private class ReloadTracksTask implements Runnable {

        @Override
        public void run() {
            LoaderManager loader = getLoaderManager();
            if (loader != null) {
                Loader l = loader.getLoader(BUNDLES_LOADER);
                if (l != null) {
                    l.forceLoad();
                }
            }
        }
    }

    /**
     * Writes the bundle's next download state asynchronously. Completion then triggers the
     * follow-up for that state and copies the state onto the bundle's track rows through
     * sourceHandler. Completion callbacks arrive on the thread that created the handler, here the
     * fragment's UI thread.
     */
    private class BundleStateUpdater extends AsyncQueryHandler {

        private final BundleSourceStateUpdater sourceHandler;

        public BundleStateUpdater(ContentResolver contentResolver) {
            super(contentResolver);
            sourceHandler = new BundleSourceStateUpdater(contentResolver);
        }

        @Override
        protected void onUpdateComplete(int token, Object cookie, int result) {
            // The cookie is the newBundle passed to startUpdate. Adopting it means the next
            // advanceBundleState, for example from onStopClick, starts from the new state.
            bundle = (MusicBundle) cookie;
            syncObserver.onStatusChanged(0);
            if (isAdded() && bundle != null) {
                final Activity activity = getActivity();
                switch (token) {
                    // The download state is written even when the device is offline; only a
                    // warning is shown. The sync request that follows asks to fetch backend
                    // settings.
                    case TOKEN_DOWNLOAD_MUSIC:
                        if (!NetworkUtils.isConnected(activity)) {
                            AppUi.showErrorMessage(activity, R.string.no_internet_connection);
                        }
                        if (featureManager.isBundleUnpurchasable(bundle)) {
                            Toast.makeText(activity, R.string.music_temporary_free,
                                    Toast.LENGTH_LONG).show();
                        }
                        UserAccountManager.getInstance().requestSync(
                                new SyncAdapter.SyncRequestBuilder().enableFetchBackendSetting().build());
                        break;
                    case TOKEN_DELETE_MUSIC:
                        if (activity != null) {
                            activity.startService(MusicBundleDeleteService.createDeleteIntent(activity, bundle ));
                        }
                        break;
                }

                // Runs for every token, including a cancel, so track rows always get the bundle's
                // new state.
                sourceHandler.updateSourceState(bundle);
            }
        }

        /**
         * State machine: NONE becomes DOWNLOADING (download), DOWNLOADING becomes NONE (cancel),
         * DOWNLOADED becomes DELETING (delete). DELETING is ignored, and any other state throws.
         */
        private void advanceBundleState(MusicBundle bundle) {
            MusicBundle.MusicTracksInfo.MusicTracksInfoBuilder musicTracksInfoBuilder =
                    bundle.musicTracksInfo.toBuilder();
            int token;
            switch (bundle.musicTracksInfo.state) {
                case NONE:
                    token = TOKEN_DOWNLOAD_MUSIC;
                    musicTracksInfoBuilder.setState(DownloadState.DOWNLOADING);
                    break;

                case DOWNLOADING:
                    token = TOKEN_CANCEL_DOWNLOAD;
                    musicTracksInfoBuilder.setState(DownloadState.NONE);
                    break;

                case DOWNLOADED:
                    token = TOKEN_DELETE_MUSIC;
                    musicTracksInfoBuilder.setState(DownloadState.DELETING);
                    break;

                case DELETING:
                    return;

                default:
                    throw new IllegalStateException();
            }
            MusicBundle newBundle = new MusicBundle.MusicBundleBuilder(bundle)
                    .setMusicTracksInfo(musicTracksInfoBuilder.build()).build();
            // toChangedValues holds only the columns that differ. When nothing changed, no update
            // runs and onUpdateComplete is not called.
            final ContentValues values = newBundle.toChangedValues(bundle);
            if (values.size() > 0) {
                startUpdate(token, newBundle, newBundle.getUri(), values, null, null);
            }
        }
    }

    /**
     * Updates track rows with token 0 and a null cookie. Nothing here handles its completion.
     */
    private static class BundleSourceStateUpdater extends AsyncQueryHandler {

        public BundleSourceStateUpdater(ContentResolver cr) {
            super(cr);
        }

        private void updateSourceState(MusicBundle bundle) {
            ContentValues values = new ContentValues(1);
            // Writes one column, the bundle's download state as source_state, to every track under
            // the bundle's tracks URI.
            ContentValuesHelper.putEnum(values, "source_state", bundle.musicTracksInfo.state);
            startUpdate(0, null, MusicTracks.uriForBundleId(bundle.bundleId), values, null, null);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof HostCallbacks) {
            callbacks = (HostCallbacks) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the values written by onSaveInstanceState. Each default of -1 means there is
        // nothing to resume.
        if (savedInstanceState != null) {
            savedTop = savedInstanceState.getInt("top", 0);
            savedPosition = savedInstanceState.getInt("position", -1);
            playingPosition = savedInstanceState.getInt("playing_position", -1);
            playingOffsetMillis = savedInstanceState.getInt("playing_offset_mills", -1);
            bundlePosition = savedInstanceState.getInt("music_bundle_position", 0);
        } else {
            savedTop = 0;
            savedPosition = -1;
            playingPosition = -1;
            playingOffsetMillis = -1;
        }
    }

    /**
     * summaryView and progressHeader are inflated without a parent because they become list
     * headers in onActivityCreated. The pinned progressBar starts hidden, and the scroll listener
     * shows it later.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_music, container, false);
        if (root != null) {
            tabs = (SlidingTabView) root.findViewById(R.id.pager_container);
            grid = (GridView) root.findViewById(R.id.grid);
            list = (ListView) root.findViewById(android.R.id.list);
            titleView = (TextView) root.findViewById(R.id.music_bundle_title);
            summaryView = (TextView) inflater.inflate(R.layout.view_music_bundle_summary, null);
            tracksInfoView = (TextView) root.findViewById(R.id.music_bundle_tracks_info);

            actionView = (MusicBundleActionView) root.findViewById(R.id.music_bundle_action);
            actionView.setOnActionListener(this);

            progressBar = (MusicBundleProgressBar) root.findViewById(R.id.music_bundle_progress);
            progressBar.setOnStopClickListener(this);
            progressBar.setHidden(true);

            progressHeader = inflater.inflate(R.layout.include_music_bundle_progress_header, null);
            headerProgressBar = (MusicBundleProgressBar) progressHeader.findViewById(R.id.music_bundle_progress);
            headerProgressBar.setOnStopClickListener(this);
        }
        return root;
    }

    /**
     * Order matters here. featureManager must be set before BundleAdapter and actionView use it.
     * Header views are added before setAdapter, which ListView requires on older platform
     * versions.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Activity activity = getActivity();
        if (activity instanceof HomeActivity) {
            featureManager = ((HomeActivity) activity).getPurchaseHelper();
        }
        featureManager.addListener(this);
        actionView.setFeatureManager(featureManager);

        bundleAdapter = new BundleAdapter(activity, featureManager);

        if (tabs != null) {
            tabs.setTabListener(this);
            tabs.setCurrentPosition(bundlePosition);
            tabs.setAdapter(bundleAdapter);
        }

        if (grid != null) {
            // A grid tap goes through the same onTabSelected path as a tab tap, then scrolls the
            // grid to that tile.
            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
                    onTabSelected(index);
                    grid.smoothScrollToPosition(index);
                }
            });
            grid.setAdapter(bundleAdapter);
        }

        TrackAdapter adapter = new TrackAdapter(getActivity());
        this.trackAdapter = new TrackListAdapter(getActivity(), adapter);
        this.trackAdapter.addListener(this);
        list.addHeaderView(summaryView);
        list.addHeaderView(progressHeader);
        list.setAdapter(this.trackAdapter);
        list.setOnItemClickListener(this);

        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The pinned bar stays hidden while the first list item (the summary header) is
                // visible. For example, firstVisibleItem 0 keeps it hidden, and 1 shows it once
                // the header bar has scrolled away.
                progressBar.setHidden(firstVisibleItem < 1);
            }
        });

        bundleUpdater = new BundleStateUpdater(activity.getContentResolver());

        LoaderManager loader = getLoaderManager();
        if (loader != null) {
            // Only the bundles loader starts here. Its result selects a bundle, which in turn
            // starts the tracks loader.
            loader.initLoader(BUNDLES_LOADER, null, this);
        }

        // Normally runs before any bundle is loaded, so the header views start hidden.
        updateHeader();

        if (activity instanceof HomeActivity) {
            ActionBar actionBar = activity.getActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
            HomeActivity homeActivity = (HomeActivity) activity;
            homeActivity.setDrawerIndicatorEnabled(true);
            homeActivity.setOptionsMenuVisible(false);
            homeActivity.setTitle(getString(R.string.menu_music));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the indicator at once, then listens for both pending and active sync changes
        // until onPause.
        syncObserver.onStatusChanged(0);
        statusListenerHandle = ContentResolver.addStatusChangeListener(
                ContentResolver.SYNC_OBSERVER_TYPE_PENDING | ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE, syncObserver);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (statusListenerHandle != null) {
            ContentResolver.removeStatusChangeListener(statusListenerHandle);
            statusListenerHandle = null;
        }
    }

    /**
     * Saves the first visible row and its top offset. The playing position and player offset are
     * saved only while playing, otherwise -1. For example, track 3 at 12000 ms is saved as 3 and
     * 12000; after a restore, the tracks load calls togglePlayback(3), and onPrepared seeks to
     * 12000.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (isAdded()) {
            if (list != null) {
                View view = list.getChildAt(0);
                int top = view != null ? view.getTop() : 0;
                outState.putInt("top", top);
                outState.putInt("position", list.getFirstVisiblePosition());
                outState.putInt("playing_position", trackAdapter.isPlaying() ? trackAdapter.getCurrentPosition() : -1);
                outState.putInt("playing_offset_mills", trackAdapter.isPlaying() && player != null ? player.getCurrentPosition() : -1);
            }
            outState.putInt("music_bundle_position", bundlePosition);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDetach() {
        // Releases the player's native resources when the fragment leaves its activity.
        if (player != null) {
            player.release();
        }
        callbacks = null;
        AppUi.setProgressVisible(getActivity(), false);
        super.onDetach();
    }

    /**
     * Returns null when the fragment is detached, or for TRACKS_LOADER without a non-zero bundle
     * id. Any unknown id gets an unconfigured CursorLoader.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> result = null;
        if (isAdded()) {
            Activity activity = getActivity();
            CursorLoader cursorLoader = new CursorLoader(activity);
            switch (id) {
                case BUNDLES_LOADER:
                    cursorLoader.setUri(MusicBundles.contentUri);
                    cursorLoader.setProjection(MusicBundles.projection);
                    result = cursorLoader;
                    break;
                case TRACKS_LOADER:
                    long musicBundleId = args.getLong("music_bundle_id");
                    if (musicBundleId != 0) {
                        cursorLoader.setUri(MusicTracks.uriForBundleId(musicBundleId));
                        cursorLoader.setProjection(MusicTracks.projection);
                        cursorLoader.setSortOrder("music_track.title ASC");
                        result = cursorLoader;
                    }
                    break;
                default:
                    result = cursorLoader;
                    break;
            }
        }
        return result;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        handleLoadResult(loader, cursor);
    }

    /**
     * For bundles, an empty result shows the progress indicator again when online, so the user
     * waits for data, or an offline error otherwise. It then selects the bundle at bundlePosition.
     * For tracks, it applies the restored scroll and playback once each and updates both progress
     * bars.
     */
    public void handleLoadResult(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case BUNDLES_LOADER:
                AppUi.setProgressVisible(getActivity(), false);
                if (cursor == null || cursor.getCount() == 0) {
                    if (isAdded()) {
                        if (NetworkUtils.isConnected(getActivity())) {
                            AppUi.setProgressVisible(getActivity(), true);
                        } else {
                            AppUi.showErrorMessage(getActivity(), R.string.no_internet_connection);
                        }
                    }
                }
                bundleAdapter.swapCursor(cursor);
                setBundle(bundleAdapter.getBundle(bundlePosition));
                // Runs a task queued before this load only after the new bundle is selected, then
                // drops it so it runs just once.
                if (pendingTask != null) {
                    pendingTask.run();
                    pendingTask = null;
                }
                break;

            case TRACKS_LOADER:
                trackAdapter.swapCursor(cursor);
                if (savedPosition != -1) {
                    if (list != null) {
                        list.setSelectionFromTop(savedPosition, savedTop);
                    }
                    savedPosition = -1;
                }
                if (playingPosition != -1) {
                    togglePlayback(playingPosition);
                    playingPosition = -1;
                }
                // Both progress bars receive the number of tracks whose state is DOWNLOADED.
                setProgress(trackAdapter.getDownloadedCount());
                break;

        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Also reached from grid taps. Each call records a bundle-viewed analytics event for the new
     * bundle.
     */
    @Override
    public void onTabSelected(int index) {
        bundlePosition = index;
        setBundle(bundleAdapter.getBundle(index));
        if (bundle != null) {
            AnalyticsTracker.sendMusicBundleViewed(getActivity(), bundle.productId);
        }
    }

    /**
     * Rows without a TrackViewHolder tag, such as the two header views, are ignored. The holder's
     * stored cursor position is used rather than the list index.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
        Object tag = view.getTag();
        if (tag instanceof TrackViewHolder) {
            TrackViewHolder holder = (TrackViewHolder) tag;
            togglePlayback(holder.getPosition());
        }
    }

    @Override
    public void onHostRefresh() {
        if (callbacks != null) {
            callbacks.onHostRefresh();
        }
    }

    @Override
    public void onDownloadAction() {
        if (!isAdded()) {
            return;
        }

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        com.b.a.a_2.a(activity);
        // Without a selected bundle the tap does nothing.
        if (bundle != null) {
            // Free space must be strictly greater than the bundle size. The check applies only
            // when the action starts a download.
            if (bundle.musicTracksInfo.state != DownloadState.NONE
                    || StorageUtils.getFreeSpace(activity) > bundle.musicTracksInfo.size) {
                // The check runs before the state advances, so it sees the state the user tapped:
                // NONE means this click starts a download.
                checkDownloadPurchase(activity);
                bundleUpdater.advanceBundleState(bundle);
            } else {
                // The message includes the bundle size formatted as readable text, so the user
                // sees how much space the download needs.
                AppUi.showMessage(activity, R.drawable.ic_low_disc_space, R.string.alarm_low_disc_space_title,
                        getString(R.string.music_no_disc_space_summary, Formatter.formatFileSize(activity, bundle.musicTracksInfo.size)),
                        null);
            }
        }
    }

    /**
     * Acts only when the tapped bundle is still in state NONE and the backend config in the
     * default shared preferences lists its product as free. It then runs the download checkpoint
     * event with a callback bound to the host.
     */
    private void checkDownloadPurchase(Activity activity) {
        if (bundle != null && bundle.musicTracksInfo.state == DownloadState.NONE) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            BackendUserConfig userConfig = new BackendUserConfig(prefs);
            if (userConfig.getMusicBundleMarketProducts().isFree(bundle.productId)) {
                AppUiCallback callback = new AppUiCallback(activity, callbacks, null);
                DownloadMusicPackageUiCheckpointEvent event = new DownloadMusicPackageUiCheckpointEvent(activity, callback);
                UserAccountManager.getInstance().performCheckpointEvent(event);
            }
        }
    }

    @Override
    public void onPurchase() {
        if (isAdded()) {
            com.b.a.a_2.a(getActivity());
            // Needs both a host and a bundle. An empty market id shows no purchase message.
            if (callbacks != null && bundle != null) {
                String skuId = featureManager.getBundleMarketId(bundle);
                if (!TextUtils.isEmpty(skuId)) {
                    callbacks.showPurchaseMessage(skuId);
                }
            }
        }
    }

    @Override
    public void onConfigChanged() {
        if (isAdded()) {
            // The task runs once right away. Because it stays in pendingTask, it runs again after
            // the next bundles load completes, which then clears it.
            pendingTask = new ReloadTracksTask();
            pendingTask.run();
        }
    }

    /**
     * Both progress bars route their stop button here. While the bundle is DOWNLOADING this
     * cancels; in other states it takes the same step as the action view.
     */
    @Override
    public void onStopClick() {
        if (bundle != null) {
            bundleUpdater.advanceBundleState(bundle);
        }
    }

    /**
     * Pushes the selected bundle into the grid, the adapter highlight, the action view, both
     * progress bars and the header. With reload, it also clears the track list and restarts the
     * tracks loader for this bundle. A bundle in DELETING clears any pending playback restore and
     * starts no loader.
     */
    private void refreshBundle(boolean reload) {
        if (bundle != null) {
            if (grid != null) {
                grid.setSelection(bundlePosition);
            }
            bundleAdapter.setSelectedId(bundle.bundleId);
            actionView.setMusicBundle(bundle);
            applyBundleToProgress(bundle);
            updateHeader();
            // Playback stops only when the track list is reloaded.
            if (reload) {
                stopPlayer();
                trackAdapter.swapCursor(null);
            }
            syncObserver.onStatusChanged(0);
            if (bundle.musicTracksInfo.state == DownloadState.DELETING) {
                playingPosition = -1;
                playingOffsetMillis = -1;
            } else if (reload) {
                LoaderManager loader = getLoaderManager();
                if (loader != null) {
                    Bundle args = new Bundle();
                    args.putLong("music_bundle_id", bundle.bundleId);
                    // Destroying first makes the new args take effect, because initLoader with an
                    // existing id reuses the old loader and ignores new args.
                    if (loader.<Cursor>getLoader(TRACKS_LOADER) != null) {
                        loader.destroyLoader(TRACKS_LOADER);
                    }
                    loader.initLoader(TRACKS_LOADER, args, this);
                }
            }
        }
    }

    private void setBundle(MusicBundle bundle) {
        MusicBundle bundle2 = this.bundle;
        this.bundle = bundle;
        // Reloads the tracks only when either bundle is null or the product id changed. A reloaded
        // row for the same product, for example after its state moves to DOWNLOADED, refreshes the
        // views without stopping playback.
        refreshBundle(bundle == null || bundle2 == null || !bundle.productId.equals(bundle2.productId));
    }

    /**
     * Keeps the scrolling header bar and the pinned bar showing the same bundle.
     */
    private void applyBundleToProgress(MusicBundle bundle) {
        headerProgressBar.setMusicBundle(bundle);
        progressBar.setMusicBundle(bundle);
    }

    /**
     * Receives the downloaded-track count from the tracks load.
     */
    private void setProgress(int downloaded) {
        headerProgressBar.setProgress(downloaded);
        progressBar.setProgress(downloaded);
    }

    /**
     * Tapping the current track pauses it, or resumes it if it has finished preparing, and then
     * copies the player's real state into the adapter. Tapping another track makes it current and
     * prepares it, creating the player and its listeners once on first use.
     */
    private void togglePlayback(int index) {
        final Context context = getActivity();
        if (!isAdded() || context == null) {
            return;
        }

        if (trackAdapter.isCurrent(index)) {
            if (player != null) {
                if (player.isPlaying()) {
                    player.pause();
                } else if (!trackAdapter.isPreviewing()) {
                    player.start();
                }
                trackAdapter.setPlaying(player.isPlaying());
            }
        } else {
            if (player == null) {
                player = new MediaPlayer();
                player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mediaPlayer, int i, int i2) {
                        // Returning true marks the error handled, so MediaPlayer does not also
                        // call the completion listener.
                        trackAdapter.setPreviewing(false);
                        trackAdapter.setPlaying(false);

                        Toast.makeText(context, R.string.sleep_sound_play_failure, Toast.LENGTH_LONG).show();
                        return true;
                    }
                });
                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        // Seeks only for a position restored from saved state. The offset is then
                        // cleared so later tracks start at 0.
                        if (playingOffsetMillis != -1) {
                            mediaPlayer.seekTo(playingOffsetMillis);
                            playingOffsetMillis = -1;
                        }
                        mediaPlayer.start();

                        trackAdapter.setPreviewing(false);
                        trackAdapter.setPlaying(true);
                    }
                });
                // Autoplay moves to the next cursor position and stops after the last track.
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        trackAdapter.setPlaying(false);
                        int position = trackAdapter.getNextPosition();
                        if (position != -1) {
                            trackAdapter.setCurrentPosition(position);
                            MusicTrack musicTrack = trackAdapter.getCurrentTrack();
                            playTrack(musicTrack);
                        }
                    }
                });
            }
            trackAdapter.setCurrentPosition(index);
            MusicTrack musicTrack = trackAdapter.getCurrentTrack();
            if (musicTrack != null) {
                playTrack(musicTrack);
            } else {
                Toast.makeText(context, R.string.sleep_sound_play_failure, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * reset returns the player to its idle state so it can be reused. Clearing the current
     * position removes the row highlight.
     */
    private void stopPlayer() {
        Activity activity = getActivity();
        if (isAdded() && activity != null) {
            if (player != null) {
                player.reset();
            }
            trackAdapter.setCurrentPosition(-1);
        }
    }

    /**
     * Shows the previewing state until onPrepared or the error listener clears it. reset is needed
     * before setDataSource whatever state the player is in. A missing URI is turned into an
     * IOException so that it shares the single failure path, which clears the current track and
     * shows a toast.
     */
    private void playTrack(MusicTrack musicTrack) {
        Activity activity = getActivity();
        trackAdapter.setPreviewing(true);
        try {
            player.reset();
            Uri uri = activity == null ? null : musicTrack.getPlayUri(activity);
            if (uri != null) {
                player.setDataSource(uri.toString());
                player.prepareAsync();
            } else {
                throw new IOException();
            }
        } catch (IOException e) {
            Log.e(null, e.getMessage(), e);
            trackAdapter.setPreviewing(false);
            trackAdapter.setCurrentPosition(-1);
            if (activity != null) {
                Toast.makeText(activity, R.string.sleep_sound_play_failure, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Hides the title, summary and track info when no bundle is selected. Otherwise the track info
     * combines a plural count string with the total size formatted by Formatter.formatFileSize.
     */
    private void updateHeader() {
        if (bundle == null) {
            titleView.setVisibility(View.GONE);
            summaryView.setVisibility(View.GONE);
            tracksInfoView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            summaryView.setVisibility(View.VISIBLE);
            tracksInfoView.setVisibility(View.VISIBLE);

            titleView.setText(bundle.title);
            summaryView.setText(bundle.summary);
            MusicBundle.MusicTracksInfo musicTracksInfo = bundle.musicTracksInfo;
            String countText = getResources().getQuantityString(R.plurals.tracks_count, musicTracksInfo.count, musicTracksInfo.count);
            String sizeText = Formatter.formatFileSize(getActivity(), musicTracksInfo.size);
            tracksInfoView.setText(getString(R.string.music_bundle_tracks_info, countText, sizeText));
        }
    }
}
