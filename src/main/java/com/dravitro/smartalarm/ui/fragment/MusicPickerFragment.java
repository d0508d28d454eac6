/*
 * Lets the user pick the wake-up or chill-out track of one alarm from six tabbed track sources.
 * Each tab is a ListView built by the pager adapter. Creating a page starts that tab's cursor
 * loader and destroying it stops the loader, and each loaded cursor is swapped into its page's
 * adapter. Tapping a row plays or pauses the track through one shared playback controller and
 * writes the choice into the alarm row in the background. The last picked track is added to
 * favorites on detach. Locked tabs open an unlock prompt instead, and the favorites tab supports
 * deleting several rows at once in an action mode.
 */
package com.dravitro.smartalarm.ui.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dravitro.backend.saa.checkpoint.ChilloutTrackChangedUiCheckpointEvent;
import com.dravitro.backend.saa.checkpoint.WakeupTrackChangedUiCheckpointEvent;
import com.dravitro.backend.sync.UserAccountManager;
import com.dravitro.backend.ui.CrmAnalyticsIgnorable;
import com.dravitro.crm.io.model.CrmTrackParam;
import com.dravitro.smartalarm.app.AnalyticsTracker;
import com.dravitro.smartalarm.app.MarketProducts2;
import com.dravitro.smartalarm.app.MusicService;
import com.dravitro.smartalarm.constants.DownloadState;
import com.dravitro.smartalarm.constants.RingtoneSource;
import com.dravitro.smartalarm.googleplay.free.R;
import com.dravitro.smartalarm.provider.domain.Alarm;
import com.dravitro.smartalarm.provider.domain.FavoriteMusicTrack;
import com.dravitro.smartalarm.provider.domain.MusicBundle;
import com.dravitro.smartalarm.provider.domain.MusicSelection;
import com.dravitro.smartalarm.provider.domain.MusicTrack;
import com.dravitro.smartalarm.provider.query.AlarmContract;
import com.dravitro.smartalarm.provider.query.FavoriteMusicTracks;
import com.dravitro.smartalarm.provider.query.MusicTrackBundleView;
import com.dravitro.smartalarm.provider.query.MusicTracks;
import com.dravitro.smartalarm.sync.SyncAdapter;
import com.dravitro.smartalarm.ui.BaseAlarmFragment;
import com.dravitro.smartalarm.ui.HomeActivity;
import com.dravitro.smartalarm.ui.ActivityHost;
import com.dravitro.smartalarm.ui.widget.AlarmMusicController;
import com.dravitro.smartalarm.ui.widget.HeaderFooterAdapter;
import com.dravitro.smartalarm.ui.widget.MainMenuController;
import com.dravitro.smartalarm.ui.widget.PurchaseButtonView;
import com.dravitro.smartalarm.ui.widget.SlidingTabLayout;
import com.dravitro.smartalarm.util.AppUiCallback;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class MusicPickerFragment extends BaseAlarmFragment implements LoaderManager.LoaderCallbacks,
    ViewPager.OnPageChangeListener, ActionMode.Callback, View.OnClickListener,
    AbsListView.MultiChoiceModeListener, AdapterView.OnItemClickListener, CrmAnalyticsIgnorable,
    MusicService.PlaybackListener, MarketProducts2.OnConfigChangedListener,
    MainMenuController.StateSaver {

  /**
   * Ties each pager page to a title, a cursor loader id and a row reader. The pager position
   * equals the ordinal, so this declaration order is the tab order and also the index into the
   * pager's page arrays. Loader ids 1 to 6 must match the cases in onCreateLoader and
   * onTrackCursorLoaded.
   */
  private enum TrackTab {
    FAVORITE(R.string.tracks_favorites, 1, new FavoriteTrackReader()) {
      @Override
      public boolean isLockedFor(final boolean deviceMusicLocked) {
        return false;
      }
    }, BUILT_IN(R.string.built_in_tracks, 2, new BuiltInTrackReader()) {
      @Override
      public boolean isLockedFor(final boolean deviceMusicLocked) {
        return false;
      }
    }, PACKAGE(R.string.tracks_packages, 3, new PackageTrackReader()) {
      @Override
      public boolean isLockedFor(final boolean deviceMusicLocked) {
        return false;
      }
    }, LIBRARY(R.string.tracks_library, 4, new TrackCursorReader(RingtoneSource.DEVICE_LIBRARY)) {
      @Override
      public boolean isLockedFor(final boolean deviceMusicLocked) {
        // The three device-media tabs are locked exactly when device music is locked; the first
        // three tabs are never locked.
        return deviceMusicLocked;
      }
    }, ALARM(R.string.tracks_alarms, 5, new TrackCursorReader(RingtoneSource.SYSTEM_ALARM)) {
      @Override
      public boolean isLockedFor(final boolean deviceMusicLocked) {
        return deviceMusicLocked;
      }
    }, RINGTONE(R.string.tracks_ringtones, 6, new TrackCursorReader(
        RingtoneSource.SYSTEM_RINGTONE)) {
      @Override
      public boolean isLockedFor(final boolean deviceMusicLocked) {
        return deviceMusicLocked;
      }
    };
    private final int titleRes;
    private final int loaderId;
    private final TrackReader reader;

    private TrackTab(final int titleRes, final int loaderId, final TrackReader reader) {
      this.titleRes = titleRes;
      this.loaderId = loaderId;
      this.reader = reader;
    }

    /**
     * Linear search over the tabs; an id that no tab owns, such as 7, throws instead of returning
     * null.
     */
    public static TrackTab fromLoaderId(final int loaderId) {
      for (TrackTab tab : TrackTab.values()) {
        if (tab.loaderId == loaderId) {
          return tab;
        }
      }
      throw new IllegalArgumentException("There is no tab with loader id " + loaderId);
    }

    /**
     * Gives the enum name for a pager position, which onPageSelected lowercases into an analytics
     * screen tag; positions outside 0..5 throw.
     */
    public static String nameAt(final int position) {
      if (position < 0 || position >= TrackTab.values().length) {
        throw new IllegalArgumentException("There is no tab with ordinal " + position);
      }
      return TrackTab.values()[position].name();
    }

    /**
     * The position must be a valid ordinal; unlike nameAt there is no explicit range check here.
     */
    private static boolean isLockedAt(final int position, final boolean deviceMusicLocked) {
      return TrackTab.values()[position].isLockedFor(deviceMusicLocked);
    }

    public abstract boolean isLockedFor(final boolean deviceMusicLocked);
  }

  /**
   * Builds the arguments that onCreateView requires; both keys must be present. Mode 0 selects the
   * wake-up part of the alarm and 1 the chill-out part, as the switches in AlarmUpdateHandler
   * treat it.
   */
  public static Bundle newArguments(final Alarm alarm, final int alarmMode) {
    final Bundle arguments = new Bundle();
    arguments.putParcelable("alarm", alarm);
    arguments.putInt("mode", alarmMode);
    return arguments;
  }

  /**
   * Activity side of the picker; showMusicPicker is called when the import row is tapped, and the
   * inherited messaging methods show unlock prompts.
   */
  public interface PickerHost extends ActivityHost {
    void showMusicPicker();
  }

  private static final String STATE_KEY_PLAYING = "playing";

  /**
   * Stays null when the attaching activity does not implement PickerHost, and is cleared again in
   * onDetach.
   */
  private PickerHost host;

  /**
   * Taken only from HomeActivity in onActivityCreated.
   */
  private MarketProducts2 unlockManager;
  private AlarmUpdateHandler alarmUpdater;
  private FavoriteUpdateHandler favoriteUpdater;

  /**
   * Latest known alarm values. It is replaced on every track change and on re-query, so later
   * diffs compare against the newest copy.
   */
  private Alarm alarm;
  /**
   * 0 for wake-up, 1 for chill-out; any other value makes updateAlarmTrack and onUpdateComplete
   * throw IllegalStateException.
   */
  private int alarmMode;

  private TrackPagerAdapter pagerAdapter;
  private ViewPager viewPager;
  private SlidingTabLayout tabLayout;
  private PurchaseButtonView purchaseButton;
  private MusicService.PlaybackController musicPlayer;

  /**
   * Last track tapped on this screen; on detach it is added to favorites and reported to
   * analytics.
   */
  private MusicTrack selectedTrack;
  private ActionMode actionMode;
  /**
   * Restored from saved state so that onStart can resume playback after the fragment is recreated.
   */
  private boolean playing = false;

  /**
   * The raw LoaderCallbacks interface passes untyped values; onCreateLoader only creates
   * CursorLoaders, so both casts hold.
   */
  @Override
  public void onLoadFinished(final Loader loader, final Object data) {
    onTrackCursorLoaded((Loader<Cursor>) loader, (Cursor) data);
  }

  @Override
  public void onAttach(final Activity activity) {
    super.onAttach(activity);
    if (activity instanceof PickerHost) {
      host = (PickerHost) activity;
    }
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
    final Activity activity = getActivity();
    // One controller per fragment, handed to every page adapter, so all rows read the same play
    // state; this fragment receives its preparing, state and error callbacks.
    musicPlayer = new MusicService.PlaybackController(activity).setRestartSameMusic(false)
        .setListener(this);
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup parent,
      final Bundle savedInstanceState) {
    final Bundle arguments = getArguments();
    // Both keys are checked even when restoring, because the mode is read only from the arguments.
    if (arguments == null || !arguments.containsKey("alarm")
        || !arguments.containsKey("mode")) {
      throw new IllegalArgumentException("Fragment has incorrect args!");
    }
    readArguments(savedInstanceState, arguments);
    final View root = inflater.inflate(R.layout.fragment_alarm_music_track_internal, parent, false);
    if (root != null) {
      viewPager = (ViewPager) root.findViewById(R.id.music_sources_view_pager);
      tabLayout = (SlidingTabLayout) root.findViewById(R.id.sliding_tabs);
      purchaseButton = (PurchaseButtonView) root.findViewById(R.id.unlock_button);
    }
    return root;
  }

  /**
   * Saved state wins for the alarm because it holds the track chosen before recreation; the mode
   * always comes from the arguments, and -1 is only the fallback for a missing key.
   */
  private void readArguments(final Bundle state, final Bundle arguments) {
    if (state != null) {
      // The current field value is the default, so a bundle without the key leaves it false.
      playing = state.getBoolean(STATE_KEY_PLAYING, playing);
      alarm = state.getParcelable("alarm");
    } else {
      alarm = arguments.getParcelable("alarm");
    }
    alarmMode = arguments.getInt("mode", -1);
  }

  @Override
  public void onActivityCreated(final Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    final Activity activity = getActivity();
    if (activity instanceof HomeActivity) {
      unlockManager = ((HomeActivity) activity).getPurchaseHelper();
    }
    // create and assign adapters
    pagerAdapter = new TrackPagerAdapter(getActivity(), unlockManager, musicPlayer, alarm,
        alarmMode, new TrackPagerAdapter.PageListener() {
          @Override
          public void onTabAdded(final TrackTab tab) {
            // Loader lifetime follows the page. initLoader reuses a live loader with the same id,
            // so a page created again gets its last cursor back instead of a new query.
            getLoaderManager().initLoader(tab.loaderId, null, MusicPickerFragment.this);
          }

          @Override
          public void onTabRemoved(final TrackTab tab) {
            // Dropping an offscreen page also destroys its loader, which is started again when the
            // page returns.
            getLoaderManager().destroyLoader(tab.loaderId);
          }
        });
    // Both listeners have to be set before setAdapter, because instantiateItem reads them when it
    // builds each page; pages built earlier would keep null listeners.
    pagerAdapter.setOnItemClickListener(this);
    pagerAdapter.setMultiChoiceModeListener(this);
    viewPager.setAdapter(pagerAdapter);
    // The tab strip builds each tab through the pager adapter's createTabView, which adds the lock
    // icon to locked tabs.
    tabLayout.setCustomTabViewFactory(pagerAdapter);
    tabLayout.setViewPager(viewPager);
    tabLayout.setOnPageChangeListener(this);
    purchaseButton.setOnClickListener(this);
    // Registering here makes purchase and configuration changes reach onConfigChanged, which
    // redraws lock state.
    unlockManager.addListener(this);
    // Both handlers use the activity's content resolver to run their queries and updates off the
    // main thread.
    alarmUpdater = new AlarmUpdateHandler(getActivity());
    favoriteUpdater = new FavoriteUpdateHandler(getActivity());
    if (activity instanceof HomeActivity) {
      final ActionBar bar = activity.getActionBar();
      if (bar != null) {
        bar.setDisplayHomeAsUpEnabled(true);
      }
      final HomeActivity home = (HomeActivity) activity;
      // While the picker is shown, HomeActivity hides its drawer indicator and options menu, and
      // the up arrow is routed to back in onOptionsItemSelected.
      home.setDrawerIndicatorEnabled(false);
      home.setOptionsMenuVisible(false);
      home.setActionBarTitle(getString(R.string.set_track));
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // The controller is registered on every start; playback resumes only when it was playing at
    // the time state was saved.
    musicPlayer.register();
    if (playing) {
      musicPlayer.play();
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    // Leaving the screen always pauses playback; the playing field is not cleared here, but
    // onSaveInstanceState records the controller's real state.
    musicPlayer.unregister();
    musicPlayer.pause();
    final Context context = getActivity();
    if (context != null) {
      AnalyticsTracker.sendEvent(context, "ui_action", "out", "ringtones");
    }
  }

  @Override
  public void onSaveInstanceState(final Bundle outState) {
    // Only an attached fragment writes state. The saved alarm is the last updated copy, so a
    // recreated fragment shows the user's choice rather than the original argument.
    if (isAdded()) {
      outState.putBoolean(STATE_KEY_PLAYING, musicPlayer.isPlaying());
      outState.putParcelable("alarm", alarm);
    }
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onDetach() {
    host = null;
    if (selectedTrack != null) {
      // The favorite check and insert run asynchronously in FavoriteUpdateHandler with the
      // application context, so they do not depend on this fragment once it detaches.
      favoriteUpdater.addFavoriteIfMissing(selectedTrack);
    }
    reportTrackSelection();
    super.onDetach();
  }

  /**
   * Turns the track's source into an analytics label; any source not listed falls back to "more".
   * Nothing is sent when no track was picked.
   */
  private void reportTrackSelection() {
    if (selectedTrack != null) {
      String type;
      switch (selectedTrack.type) {
      case APP_DOWNLOADED:
        type = "app downloaded";
        break;
      case APP_INTERNAL:
        type = "app internal";
        break;
      case DEVICE_LIBRARY:
        type = "device library";
        break;
      case SYSTEM_ALARM:
        type = "system alarm";
        break;
      case SYSTEM_RINGTONE:
        type = "system ringtone";
        break;
      default:
        type = "more";
      }
      AnalyticsTracker.sendEvent(getActivity(), "alarm clock", "set music", type);
    }
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean result;
    switch (item.getItemId()) {
    // The up arrow behaves exactly like the back key and is always reported as handled.
    case android.R.id.home:
      final Activity activity = getActivity();
      if (activity != null) {
        activity.onBackPressed();
      }
      result = true;
      break;
    default:
      result = super.onOptionsItemSelected(item);
    }
    return result;
  }

  // ////////////////////////////////////////////////////////////////////////////////////////
  // ////////// LoaderCallbacks<Cursor>
  // ////////////////////////////////////////////////////////////////////////////////////////

  @Override
  public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
    // Returns null while detached. Otherwise one loader per tab id, each with the projection its
    // tab's reader expects.
    CursorLoader cursorLoader = null;
    if (!isAdded()) {
      cursorLoader = null;
    } else {
      cursorLoader = new CursorLoader(getActivity());
      switch (id) {
      // Favorites are listed newest first by row id.
      case 1:
        cursorLoader.setUri(FavoriteMusicTracks.contentUri);
        cursorLoader.setProjection(FavoriteMusicTracks.projection);
        cursorLoader.setSortOrder("favorite_music_track._id DESC");
        break;
      case 2:
        cursorLoader.setUri(MusicTracks.uriForBuiltIn());
        cursorLoader.setProjection(MusicTracks.projection);
        cursorLoader.setSortOrder("music_track.title ASC");
        break;
      // Only tracks whose download state is DOWNLOADED; sorted preloaded first, then by bundle
      // order, then by title, which keeps each bundle's tracks together for the bundle headers.
      case 3:
        cursorLoader.setUri(MusicTrackBundleView.uriForPreloadedState(DownloadState.DOWNLOADED));
        cursorLoader.setProjection(MusicTrackBundleView.columns);
        // ORDER BY: preloaded DESC, sort_order ASC, title ASC
        cursorLoader.setSortOrder(
            "music_track.preloaded DESC, music_bundle.sort_order ASC, music_track.title ASC");
        break;
      case 4:
        // The device library reads all audio on external storage, with no filter and no sort
        // order.
        cursorLoader.setUri(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        cursorLoader.setProjection(MusicTracks.projectionFor(RingtoneSource.DEVICE_LIBRARY));
        break;
      case 5:
        cursorLoader.setUri(MediaStore.Audio.Media.INTERNAL_CONTENT_URI);
        cursorLoader.setProjection(MusicTracks.projectionFor(RingtoneSource.SYSTEM_ALARM));
        // The alarm and ringtone tabs both read internal audio and differ only in the MediaStore
        // flag they filter on.
        cursorLoader.setSelection("is_alarm=1");
        break;
      case 6:
        cursorLoader.setUri(MediaStore.Audio.Media.INTERNAL_CONTENT_URI);
        cursorLoader.setProjection(MusicTracks.projectionFor(RingtoneSource.SYSTEM_RINGTONE));
        cursorLoader.setSelection("is_ringtone=1");
        break;
      }
    }
    return cursorLoader;
  }

  /**
   * Runs when a tab's loader delivers a cursor. Ids outside 1..6 are ignored. A page that is no
   * longer instantiated has no view, so its cursor is not used.
   */
  public void onTrackCursorLoaded(final Loader<Cursor> loader, final Cursor data) {
    final Activity activity = getActivity();
    if (!isAdded() || activity == null) {
      return;
    }
    final int loaderId = loader.getId();
    switch (loaderId) {
    case 1:
    case 2:
    case 3:
    case 4:
    case 5:
    case 6:
      final TrackTab tab = TrackTab.fromLoaderId(loaderId);
      final ListView listView = pagerAdapter.getPageView(tab);
      if (listView != null) {
        final TrackListAdapter adapter = (TrackListAdapter) listView.getAdapter();
        adapter.swapCursor2(data);
        // Scroll position is reapplied after the swap, because when the page was created its list
        // was still empty and setSelectionFromTop had no rows to move to.
        pagerAdapter.restorePageState(tab);
      }
      break;
    }
  }

  @Override
  public void onLoaderReset(final Loader loader) {
  }

  /**
   * Three outcomes. The import row opens the host's external picker; any row on a locked tab shows
   * the unlock prompt; otherwise the adapter resolves the row, the alarm is updated, and every
   * live page moves its selection to the new track.
   */
  @Override
  public void onItemClick(final AdapterView<?> parent, final View view, final int position,
      final long id) {
    final Activity activity = getActivity();
    if (!isAdded() || activity == null) {
      return;
    }
    // The import row is tested before the lock, so it works on the package tab whatever the lock
    // state.
    if (view.getId() == R.id.alarm_music_track_import && host != null) {
      host.showMusicPicker();
    } else if (pagerAdapter.isLockedTab(parent)) {
      showUnlockPrompt();
    } else {
      final TrackListAdapter adapter = (TrackListAdapter) parent.getAdapter();
      // getTrackAt has side effects: it starts the track or toggles play and pause of the selected
      // one, then redraws the page. It returns null for rows that are not tracks.
      final MusicTrack musicTrack = adapter.getTrackAt(position);
      if (musicTrack != null) {
        selectedTrack = musicTrack;
        alarmUpdater.updateAlarmTrack(activity, musicTrack);
        final Uri uri = musicTrack.getPlayUri(activity);
        // Pushing the new URI to every live page clears the radio button of the previous choice on
        // other tabs as well.
        pagerAdapter.setSelectedUri(uri);
      }
    }
  }

  // ////////////////////////////////////////////////////////////////////////////////////////
  // ////////// OnClickListener
  // ////////////////////////////////////////////////////////////////////////////////////////

  @Override
  public void onClick(final View view) {
    if (view.getId() == R.id.unlock_button) {
      showUnlockPrompt();
    }
  }

  // ////////////////////////////////////////////////////////////////////////////////////////
  // ////////// StateSaver
  // ////////////////////////////////////////////////////////////////////////////////////////

  @Override
  public void save(final Bundle savedState) {
    // Given a saved bundle that holds an alarm, re-queries that alarm's row;
    // AlarmUpdateHandler.onQueryComplete then reloads the alarm and the selected URI from the
    // database. A null bundle or a bundle without an alarm does nothing.
    if (savedState != null) {
      final Alarm savedAlarm = savedState.getParcelable("alarm");
      if (savedAlarm != null) {
        alarmUpdater.startQuery(0, null, savedAlarm.getUri(), AlarmContract.projection, null, null,
            null);
      }
    }
  }

  // ////////////////////////////////////////////////////////////////////////////////////////
  // ////////// MusicService.PlaybackListener
  // ////////////////////////////////////////////////////////////////////////////////////////

  @Override
  public void onPlaybackStateChanged(final boolean playing) {
    // Only the switch to not playing redraws the page here; preparing and errors redraw through
    // their own callbacks.
    if (!playing) {
      refreshCurrentPage();
    }
  }

  @Override
  public void onPreparing() {
    refreshCurrentPage();
  }

  @Override
  public void onError() {
    refreshCurrentPage();
    Toast.makeText(getActivity(), getString(R.string.sleep_sound_play_failure), Toast.LENGTH_LONG)
        .show();
  }

  /**
   * Only the page at the pager's current position is redrawn, using that position as the tab
   * ordinal; a page that is not instantiated is skipped.
   */
  private void refreshCurrentPage() {
    if (isAdded()) {
      final int position = viewPager.getCurrentItem();
      final TrackTab tab = TrackTab.values()[position];
      final ListView view = pagerAdapter.getPageView(tab);
      if (view != null) {
        ((BaseAdapter) view.getAdapter()).notifyDataSetChanged();
      }
    }
  }

  // ////////////////////////////////////////////////////////////////////////////////////////
  // ////////// OnPageChangeListener
  // ////////////////////////////////////////////////////////////////////////////////////////

  @Override
  public void onPageScrolled(final int position, final float positionOffset,
      final int positionOffsetPixels) {
  }

  @Override
  public void onPageSelected(final int position) {
    // The purchase button follows the lock of the tab just shown. The action mode belongs only to
    // favorites, so moving to any other tab ends it. Tag example: mode 0 on position 1 gives
    // "set_music_wake_up_built_in"; any mode other than 0 gives "chill_out_".
    purchaseButton.setLocked(TrackTab.isLockedAt(position, unlockManager.isDeviceMusicLocked()));
    if (actionMode != null && position != TrackTab.FAVORITE.ordinal()) {
      actionMode.finish();
    }
    final String alarmTag = "set_music_" + (alarmMode == 0
        ? "wake_up_" : "chill_out_") + TrackTab.nameAt(position).toLowerCase();
    AnalyticsTracker.sendAppView(viewPager.getContext(), alarmTag);
  }

  @Override
  public void onPageScrollStateChanged(final int state) {
  }

  // ////////////////////////////////////////////////////////////////////////////////////////
  // ////////// ActionMode.Callback
  // ////////////////////////////////////////////////////////////////////////////////////////

  @Override
  public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
    mode.getMenuInflater().inflate(R.menu.music_picker, menu);
    // Kept so onPageSelected can end the mode when the user leaves the favorites tab.
    actionMode = mode;
    return true;
  }

  @Override
  public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
    return false; // nothing was changed
  }

  @Override
  public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
    // Delete is the only action. The checked rows are read before finish(), because ending a modal
    // choice mode clears the list's checked positions.
    if (item.getItemId() == R.id.menu_delete) {
      deleteCheckedFavorites();
      mode.finish();
      return true;
    } else {
      throw new IllegalArgumentException("Undefined menu with id 0x"
          + Integer.toHexString(item.getItemId()));
    }
  }

  @Override
  public void onDestroyActionMode(final ActionMode mode) {
    // Cleared so onPageSelected does not finish a mode that has already ended.
    actionMode = null;
  }

  // ////////////////////////////////////////////////////////////////////////////////////////
  // ////////// AbsListView.MultiChoiceModeListener
  // ////////////////////////////////////////////////////////////////////////////////////////

  @Override
  public void onItemCheckedStateChanged(final ActionMode mode, final int position, final long id,
      final boolean checked) {
    // Only the favorites page uses multi-choice, so its checked count is the title count, for
    // example "3" after three rows are checked.
    final ListView list = pagerAdapter.getPageView(TrackTab.FAVORITE);
    if (list != null) {
      mode.setTitle(getString(R.string.title_selected, list.getCheckedItemCount()));
    }
  }

  // ////////////////////////////////////////////////////////////////////////////////////////
  // ////////// OnConfigChangedListener
  // ////////////////////////////////////////////////////////////////////////////////////////

  @Override
  public void onConfigChanged() {
    // Lock state may have changed: refreshAll updates the disabled look of each live page, and
    // setting the pager on the tab strip again rebuilds the tabs with current lock icons.
    if (isAdded()) {
      pagerAdapter.refreshAll();
      tabLayout.setViewPager(viewPager);
    }
  }

  // ////////////////////////////////////////////////////////////////////////////////////////
  // ////////// Utils
  // ////////////////////////////////////////////////////////////////////////////////////////

  private void showUnlockPrompt() {
    // A non-empty market id means a purchase can be offered. Otherwise the user is told purchase
    // data is missing, and a sync that fetches backend settings is requested so the data can
    // arrive later.
    final String cancelMessage = unlockManager.getDeviceMusicMarketId();
    if (!TextUtils.isEmpty(cancelMessage)) {
      host.showPurchaseMessage(cancelMessage);
    } else {
      host.showMessage(R.string.no_purchase_data);
      UserAccountManager.getInstance().requestSync(
          new SyncAdapter.SyncRequestBuilder().enableFetchBackendSetting().build());
    }
  }

  /**
   * Collects the row id of every checked favorite and deletes them in one statement. Each checked
   * position's cursor row is read as a FavoriteMusicTrack to get its id; the Set merges
   * duplicates. Nothing is deleted when the favorites page is not instantiated.
   */
  private void deleteCheckedFavorites() {
    final ListView listView = pagerAdapter.getPageView(TrackTab.FAVORITE);
    final Set<Long> idsForDelete = new HashSet<Long>();
    if (listView != null) {
      final SparseBooleanArray checkedItems = listView.getCheckedItemPositions();
      final TrackCursorAdapter adapter = (TrackCursorAdapter) listView.getAdapter();
      // The array can hold false entries for rows that were checked and then unchecked, hence the
      // valueAt test; a null array gives zero iterations.
      for (int i = 0, size = checkedItems != null ? checkedItems.size() : 0; i < size; i++) {
        if (checkedItems.valueAt(i)) {
          final int position = checkedItems.keyAt(i);
          final Cursor rawCursor = adapter.getRawCursor(position);
          final FavoriteMusicTrack track = new FavoriteMusicTrack.Builder(rawCursor).build();
          idsForDelete.add(track.id);
        }
      }
      favoriteUpdater.removeFavorites(idsForDelete);
    }
  }

  // ////////////////////////////////////////////////////////////////////////////////////////
  // ////////// Inner classes
  // ////////////////////////////////////////////////////////////////////////////////////////

  private class AlarmUpdateHandler extends AsyncQueryHandler {

    /**
     * Inner, non-static handler, because it reads alarmMode and reads and replaces the fragment's
     * alarm and pager selection from its callbacks.
     */
    private AlarmUpdateHandler(final Context context) {
      super(context.getContentResolver());
    }

    /**
     * Copies the alarm, sets the track id, play URI and source on the wake-up or chill-out part by
     * mode, and starts an update only when the copy differs. Tapping the current track again
     * writes nothing. The fragment's alarm is replaced right away, before the write completes, so
     * a quick second tap is compared with the new values.
     */
    private void updateAlarmTrack(final Context context, final MusicTrack musicTrack) {
      final long trackId = musicTrack.trackId;
      final Uri trackUri = musicTrack.getPlayUri(context);
      final RingtoneSource type = musicTrack.type;
      Alarm update = new Alarm(alarm);
      switch (alarmMode) {
      case 0:
        update.wakeUp.musicTrackId = trackId;
        update.wakeUp.musicTrackUri = trackUri;
        update.wakeUp.musicType = type;
        break;
      case 1:
        update.chillOut.musicTrackId = trackId;
        update.chillOut.musicTrackUri = trackUri;
        update.chillOut.musicType = type;
        break;
      default:
        throw new IllegalStateException();
      }
      if (!alarm.equals(update)) {
        // Token 1 with the track as cookie lets onUpdateComplete report which track was set; only
        // the changed columns are written.
        startUpdate(1, musicTrack, update.getUri(), update.getChangedValues(alarm), null, null);
        alarm = update;
      }
    }

    @Override
    protected void onUpdateComplete(final int token, final Object cookie, final int result) {
      if (token == 1) {
        final MusicTrack musicTrack = (MusicTrack) cookie;
        final Activity activity = getActivity();
        switch (alarmMode) {
        case 0:
          AnalyticsTracker.sendMusicTrackWakeUpChanged(activity, musicTrack.getKey());
          AnalyticsTracker.sendCrmEvent(activity, 312, new CrmTrackParam(
              "product_id", musicTrack.getKey()));
          UserAccountManager.getInstance().performCheckpointEvent(
              new WakeupTrackChangedUiCheckpointEvent(activity, new AppUiCallback(activity, host,
                  null)));
          UserAccountManager.getInstance().requestSync(
              new SyncAdapter.SyncRequestBuilder().enableFetchBackendSetting().build());
          break;
        case 1:
          AnalyticsTracker.sendMusicTrackChillOutChanged(activity, musicTrack.getKey());
          AnalyticsTracker.sendCrmEvent(activity, 313, new CrmTrackParam(
              "product_id", musicTrack.getKey()));
          UserAccountManager.getInstance().performCheckpointEvent(
              new ChilloutTrackChangedUiCheckpointEvent(activity, new AppUiCallback(activity, host,
                  null)));
          UserAccountManager.getInstance().requestSync(
              new SyncAdapter.SyncRequestBuilder().enableFetchBackendSetting().build());
          break;
        default:
          throw new IllegalStateException();
        }
      }
    }

    @Override
    protected void onQueryComplete(final int token, final Object cookie, final Cursor cursor) {
      try {
        if (isAdded() && cursor != null && cursor.moveToFirst()) {
          alarm = new Alarm(cursor);
          pagerAdapter.setSelectedUri(AlarmMusicController.getTrackUri(alarm, alarmMode));
        }
      } finally {
        if (cursor != null) {
          cursor.close();
        }
      }
    }
  }

  /**
   * Static handler holding the application context, so its pending callbacks keep neither the
   * fragment nor the activity. Tokens: 1 for the existence query, 2 for the insert, 3 for the
   * delete.
   */
  private static class FavoriteUpdateHandler extends AsyncQueryHandler {
    private final Context context;

    private FavoriteUpdateHandler(final Context context) {
      super(context.getContentResolver());
      this.context = context.getApplicationContext();
    }

    /**
     * Two-step insert: first query favorites for this track id and source; onQueryComplete inserts
     * only when no row comes back, so repeated picks of one track do not create duplicate
     * favorites.
     */
    private void addFavoriteIfMissing(final MusicTrack musicTrack) {
      startQuery(1, musicTrack, FavoriteMusicTracks.uriForTrackAndType(musicTrack.trackId,
          musicTrack.type), FavoriteMusicTracks.projection, null, null, null);
    }

    @Override
    protected void onQueryComplete(final int token, final Object cookie, final Cursor cursor) {
      if (token == 1) {
        boolean favoriteExists = false;
        if (cursor != null) {
          // An empty cursor gives false here, and a null cursor also counts as missing, so in both
          // cases a favorite is inserted.
          favoriteExists = cursor.moveToFirst();
          cursor.close();
        }
        if (!favoriteExists) {
          final MusicTrack musicTrack = (MusicTrack) cookie;
          final FavoriteMusicTrack favoriteMusicTrack = new FavoriteMusicTrack.Builder()
              .fromMusicTrack(context, musicTrack).build();
          startInsert(2, null, FavoriteMusicTracks.contentUri,
              favoriteMusicTrack.toContentValues());
        }
      }
    }

    /**
     * No completion callback for the delete is overridden, so its result is not observed.
     */
    public void removeFavorites(final Set<Long> idsForDelete) {
      final String whereClause = buildIdSelection(idsForDelete);
      startDelete(3, null, FavoriteMusicTracks.contentUri, whereClause, null);
    }

    /**
     * Builds the where clause from Long ids, so no quoting is needed; for example {3, 8} gives
     * "_id IN(3,8)", in the Set's iteration order. The initial capacity is only a size hint.
     */
    private String buildIdSelection(final Set<Long> idsForDelete) {
      final StringBuilder sb = new StringBuilder(idsForDelete.size() * 2);
      sb.append("_id").append(" IN(");
      for (final Iterator<Long> it = idsForDelete.iterator(); it.hasNext();) {
        final Long id = it.next();
        sb.append(id);
        if (it.hasNext()) {
          sb.append(",");
        }
      }
      sb.append(")");
      return sb.toString();
    }
  }

  /**
   * Converts the cursor row at the cursor's current position into a MusicTrack; each tab's reader
   * has to match its loader's projection. Every implementation here returns null for a null
   * cursor.
   */
  private interface TrackReader {
    MusicTrack readTrack(Cursor cursor);
  }

  /**
   * Used by the three MediaStore tabs; the source fixed per tab decides which columns are read and
   * the type stored on the track.
   */
  private static final class TrackCursorReader implements TrackReader {

    private final RingtoneSource source;

    private TrackCursorReader(final RingtoneSource source) {
      this.source = source;
    }

    @Override
    public MusicTrack readTrack(final Cursor cursor) {
      return null == cursor ? null : new MusicTrack.MusicTrackBuilder(source, cursor).build();
    }
  }

  /**
   * Package rows come from the bundle view, so they are parsed as a MusicSelection holding track
   * and bundle, and only the track is kept.
   */
  private static final class PackageTrackReader implements TrackReader {
    @Override
    public MusicTrack readTrack(final Cursor cursor) {
      return cursor == null ? null : new MusicSelection(cursor, RingtoneSource.APP_DOWNLOADED)
          .track;
    }
  }

  private static final class BuiltInTrackReader implements TrackReader {
    @Override
    public MusicTrack readTrack(final Cursor cursor) {
      return cursor == null ? null
          : new MusicTrack.MusicTrackBuilder(RingtoneSource.APP_INTERNAL, cursor).build();
    }
  }

  /**
   * Favorite rows are first read as FavoriteMusicTrack and then converted to a MusicTrack.
   */
  private static final class FavoriteTrackReader implements TrackReader {
    @Override
    public MusicTrack readTrack(final Cursor cursor) {
      return cursor == null ? null : new MusicTrack.MusicTrackBuilder(
          new FavoriteMusicTrack.Builder(cursor).build()).build();
    }
  }

  /**
   * Shared by the plain cursor adapter and the bundle wrapper, so fragment code can cast any
   * page's adapter to this type without knowing which tab it belongs to.
   */
  private interface TrackListAdapter {
    MusicTrack getTrackAt(int position);

    void swapCursor2(Cursor cursor);

    void setSelectedUri(Uri uri);

    void setDownloading(boolean downloading);
  }

  /**
   * Creates one ListView per tab and keeps it in pageViews by position while it exists. pageStates
   * keeps each tab's scroll position across page destruction and through saveState and
   * restoreState. It is static, so all fragment data arrives through the constructor and the
   * listeners.
   */
  private static final class TrackPagerAdapter extends PagerAdapter
      implements SlidingTabLayout.TabViewFactory {
    private interface PageListener {
      void onTabAdded(final TrackTab tab);

      void onTabRemoved(final TrackTab tab);
    }

    private final static String STATE_SUB_ADAPTERS = "adapter_state";
    private final static String STATE_FIRST_VISIBLE_POSITION = "list_first_visible_position";
    private final static String STATE_FIRST_ROW_TOP = "list_first_row_top";

    private final Context context;
    private final LayoutInflater inflater;
    private final MarketProducts2 unlockManager;
    private final MusicService.PlaybackController playbackController;
    private final int alarmMode;
    private final Alarm alarm;
    /**
     * Last selection; createPageAdapter applies it to each new page, so a recreated page shows the
     * current choice rather than the alarm's original track.
     */
    private Uri selectedUri;
    private final PageListener pageListener;
    private final ListView[] pageViews;
    private final Bundle[] pageStates;

    private AdapterView.OnItemClickListener onItemClickListener;
    private AbsListView.MultiChoiceModeListener multiChoiceListener;

    private TrackPagerAdapter(final Context context, final MarketProducts2 products,
        final MusicService.PlaybackController playbackController, final Alarm alarm,
        final int alarmMode, final PageListener listener) {
      super();
      this.context = context;
      this.unlockManager = products;
      this.playbackController = playbackController;
      this.alarm = alarm;
      this.alarmMode = alarmMode;
      this.selectedUri = AlarmMusicController.getTrackUri(alarm, alarmMode);
      this.pageListener = listener;
      this.inflater = LayoutInflater.from(context);
      // Both arrays are sized to the tab count and indexed by ordinal.
      this.pageViews = new ListView[getCount()];
      this.pageStates = new Bundle[getCount()];
    }

    @Override
    public boolean isViewFromObject(final View view, final Object object) {
      // Each page object is the ListView itself, so identity is enough.
      return view == object;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
      // Order matters here: the tag set below is read by isLockedTab and destroyItem, and the view
      // is stored in pageViews before onTabAdded starts the loader, because the loader callback
      // looks the page up there.
      final ListView view = (ListView) inflater.inflate(R.layout.page_tracks_list, container, false);
      if (view != null) {
        final TrackTab tab = TrackTab.values()[position];
        if (tab == TrackTab.FAVORITE) {
          // Only favorites support multi-select; a long press starts the action mode handled by
          // the fragment.
          view.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
          view.setMultiChoiceModeListener(multiChoiceListener);
        }
        view.setOnItemClickListener(onItemClickListener);
        final BaseAdapter adapter = createPageAdapter(tab);
        view.setAdapter(adapter);
        view.setTag(tab);
        restorePageState(view, position);
        container.addView(view);
        pageViews[position] = view;
        pageListener.onTabAdded(tab);
      }
      return view;
    }

    public void setOnItemClickListener(final AdapterView.OnItemClickListener onItemClickListener) {
      this.onItemClickListener = onItemClickListener;
    }

    public void setMultiChoiceModeListener(
        final AbsListView.MultiChoiceModeListener multiChoiceListener) {
      this.multiChoiceListener = multiChoiceListener;
    }

    /**
     * The PACKAGE tab wraps the cursor adapter to add bundle headers and the import row. The
     * initial selection is the last URI set, starting from the alarm given at construction; the downloading flag mirrors
     * the tab's lock.
     */
    private BaseAdapter createPageAdapter(final TrackTab tab) {
      // Each page gets its own cursor adapter with the tab's reader and the shared playback
      // controller.
      final TrackCursorAdapter trackAdapter = new TrackCursorAdapter(context, tab.reader,
          playbackController);
      BaseAdapter adapter = null;
      if (tab == TrackTab.PACKAGE) {
        adapter = new BundleTrackAdapter(context, trackAdapter);
      } else {
        adapter = trackAdapter;
      }
      final Uri uri = selectedUri;
      ((TrackListAdapter) adapter).setSelectedUri(uri);
      ((TrackListAdapter) adapter).setDownloading(tab.isLockedFor(unlockManager
          .isDeviceMusicLocked()));
      return adapter;
    }

    /**
     * Re-evaluates the lock of every live page, then notifies the pager; pages that are not
     * instantiated pick up the lock in createPageAdapter.
     */
    public void refreshAll() {
      for (final ListView view : pageViews) {
        if (view != null) {
          ((TrackListAdapter) view.getAdapter()).setDownloading(isLockedTab(view));
        }
      }
      notifyDataSetChanged();
    }

    public ListView getPageView(final TrackTab tab) {
      // Null while the tab's page is not instantiated.
      return pageViews[tab.ordinal()];
    }

    /**
     * Kept for pages created later and pushed at once to every live page.
     */
    public void setSelectedUri(final Uri uri) {
      selectedUri = uri;
      for (final ListView view : pageViews) {
        if (view != null) {
          ((TrackListAdapter) view.getAdapter()).setSelectedUri(uri);
        }
      }
    }

    @Override
    public Parcelable saveState() {
      final Bundle state = new Bundle();
      final TrackTab[] values = TrackTab.values();
      for (final TrackTab tab : values) {
        final int ordinal = tab.ordinal();
        if (pageViews[ordinal] != null) {
          savePageState(pageViews[ordinal], ordinal);
        }
      }
      state.putParcelableArray(STATE_SUB_ADAPTERS, pageStates);
      return state;
    }

    @Override
    public void restoreState(final Parcelable state, final ClassLoader loader) {
      if (state != null) {
        final Bundle saved = (Bundle) state;
        final Parcelable[] adapterStates = saved.getParcelableArray(STATE_SUB_ADAPTERS);
        for (int i = 0; i < adapterStates.length; ++i) {
          pageStates[i] = (Bundle) adapterStates[i];
        }
      }
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
      final ListView view = (ListView) object;
      savePageState(view, position);
      container.removeView(view);
      pageViews[position] = null;
      pageListener.onTabRemoved((TrackTab) view.getTag());
    }

    /**
     * Reuses the existing bundle for the position. Stores the first visible row and the pixel
     * offset of its top: scrolled to row 12 with its top 30 px above the list, restorePageState
     * calls setSelectionFromTop(12, -30). An empty list stores offset 0.
     */
    private void savePageState(final ListView listView, final int position) {
      Bundle adapterState = null;
      if (pageStates[position] != null) {
        adapterState = pageStates[position];
      } else {
        adapterState = new Bundle();
      }
      pageStates[position] = adapterState;
      adapterState.putInt(STATE_FIRST_VISIBLE_POSITION, listView.getFirstVisiblePosition());
      final View topView = listView.getChildAt(0);
      adapterState.putInt(STATE_FIRST_ROW_TOP, topView != null ? topView.getTop() : 0);
    }

    private void restorePageState(final ListView view, final int position) {
      // With no stored bundle the list stays at its top.
      final Bundle adapterState = pageStates[position];
      if (adapterState != null) {
        final int firstVisibleRowId = adapterState.getInt(STATE_FIRST_VISIBLE_POSITION);
        final int firstVisibleRowTop = adapterState.getInt(STATE_FIRST_ROW_TOP);
        view.setSelectionFromTop(firstVisibleRowId, firstVisibleRowTop);
      }
    }

    public void restorePageState(final TrackTab tab) {
      // Public form used after a cursor swap; it does nothing for a tab whose page is not live.
      final int position = tab.ordinal();
      final ListView listView = pageViews[position];
      if (listView != null) {
        restorePageState(listView, position);
      }
    }

    @Override
    public int getCount() {
      return TrackTab.values().length;
    }

    @Override
    public CharSequence getPageTitle(final int position) {
      final TrackTab tab = TrackTab.values()[position];
      return context.getString(tab.titleRes);
    }

    @Override
    public View createTabView(final int position) {
      final TrackTab tab = TrackTab.values()[position];
      final TextView view = (TextView) inflater.inflate(R.layout.list_item_view_pager_tab, null,
          false);
      final boolean locked = tab.isLockedFor(unlockManager.isDeviceMusicLocked());
      view.setCompoundDrawablesWithIntrinsicBounds(null, null, locked ? context.getResources()
          .getDrawable(R.drawable.ic_tab_lock) : null, null);
      return view;
    }

    @Override
    public TextView getTitleView(final View tabView) {
      return (TextView) tabView;
    }

    public boolean isLockedTab(final View view) {
      // Depends on the tag set in instantiateItem; onItemClick passes the page ListView as the
      // view.
      final TrackTab tab = (TrackTab) view.getTag();
      return tab.isLockedFor(unlockManager.isDeviceMusicLocked());
    }
  }

  /**
   * Caches a row's subviews in its tag so bindView does not look them up again.
   */
  private static class TrackListRowHolder {
    TextView title;
    RadioButton selectedRadio;
    View progressView;
    View pauseView;

    public void bindViews(final View view) {
      title = (TextView) view.findViewById(android.R.id.text1);
      selectedRadio = (RadioButton) view.findViewById(R.id.music_track_selected);
      progressView = view.findViewById(R.id.music_track_progress);
      pauseView = view.findViewById(R.id.music_track_pause);
    }

    public void bindTrack(final Context context, final MusicTrack musicTrack, final boolean selected,
        final boolean preparing, final boolean playing, final boolean downloadMusic) {
      // A locked tab dims the title and hides the radio button. Preparing takes precedence and
      // shows the spinner; playing shows the pause icon; otherwise neither is shown.
      title.setText(musicTrack.getDisplayTitle(context));
      title.setEnabled(!downloadMusic);
      selectedRadio.setChecked(selected);
      selectedRadio.setVisibility(downloadMusic ? View.GONE : View.VISIBLE);
      if (preparing) {
        progressView.setVisibility(View.VISIBLE);
        pauseView.setVisibility(View.GONE);
      } else if (playing) {
        progressView.setVisibility(View.GONE);
        pauseView.setVisibility(View.VISIBLE);
      } else {
        progressView.setVisibility(View.GONE);
        pauseView.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Cursor adapter for one tab. It starts with no cursor, so rows appear only after swapCursor2.
   * It keeps its own selectedUri, and getTrackAt also drives playback.
   */
  private static class TrackCursorAdapter extends CursorAdapter implements TrackListAdapter {

    private final TrackReader reader;
    private final Context context;
    private final LayoutInflater inflater;
    private final MusicService.PlaybackController playbackController;

    private Uri selectedUri;
    private boolean downloading;

    public TrackCursorAdapter(final Context context, final TrackReader reader,
        final MusicService.PlaybackController playbackController) {
      // No initial cursor and no automatic requery; fresh data comes only from the loader.
      super(context, null, false);
      this.reader = reader;
      this.context = context;
      this.playbackController = playbackController;
      this.downloading = false;
      this.inflater = LayoutInflater.from(context);
    }

    public MusicTrack readTrackAt(final int position) {
      return readTrack((Cursor) super.getItem(position));
    }

    private MusicTrack readTrack(final Cursor cursor) {
      return reader.readTrack(cursor);
    }

    public MusicSelection getBundleTrackAt(final int position) {
      // Wraps the row in a MusicSelection read as a downloaded bundle row, whatever the tab; this
      // is only meaningful for rows of the package view.
      final Cursor cursor = getRawCursor(position);
      return cursor == null ? null : new MusicSelection(cursor, RingtoneSource.APP_DOWNLOADED);
    }

    public Cursor getRawCursor(final int position) {
      return (Cursor) super.getItem(position);
    }

    @Override
    public Object getItem(final int position) {
      // getItem returns the MusicSelection instead of the cursor, which lets the bundle header
      // provider cast each item and read its bundle.
      return getBundleTrackAt(position);
    }

    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
      final View view = inflater.inflate(R.layout.list_item_alarm_music_internal_track, parent,
          false);
      if (view != null) {
        // The row holder is created once per inflated row and found again through the tag when the
        // row is recycled.
        final TrackListRowHolder rowHolder = new TrackListRowHolder();
        rowHolder.bindViews(view);
        view.setTag(rowHolder);
      }
      return view;
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
      final TrackListRowHolder rowHolder = (TrackListRowHolder) view.getTag();
      if (rowHolder != null && cursor != null) {
        final MusicTrack musicTrack = readTrack(cursor);
        // The selected row is found by comparing play URIs, and only that row reflects the
        // controller's play state; every other row shows neither indicator.
        final boolean selected = (selectedUri != null && //
            selectedUri.equals(musicTrack.getPlayUri(context)));
        final boolean playing = selected ? playbackController.isPlaying() : false;
        final boolean preparing = selected ? playbackController.isPaused() : false;
        rowHolder.bindTrack(context, musicTrack, selected, preparing, playing, downloading);
      }
    }

    @Override
    public MusicTrack getTrackAt(final int position) {
      MusicTrack track = null;
      final MusicTrack musicTrack = readTrackAt(position);
      if (musicTrack == null) {
        Log.e(null, "There is no record for position " + position);
      } else {
        final Uri uri = musicTrack.getPlayUri(context);
        if (uri.equals(selectedUri)) {
          playbackController.playOrPause(uri);
        } else {
          playbackController.play(uri);
          selectedUri = uri;
        }
        notifyDataSetChanged();
        track = musicTrack;
      }
      return track;
    }

    public void refreshSelection() {
      // Used when a row that is not a track is tapped; it only pauses playback.
      playbackController.pause();
    }

    @Override
    public void setSelectedUri(final Uri uri) {
      // Reference comparison, so an equal but distinct Uri object still causes a redraw, while the
      // same object causes none.
      final boolean same = selectedUri == uri;
      selectedUri = uri;
      if (!same) {
        notifyDataSetChanged();
      }
    }

    @Override
    public void swapCursor2(final Cursor cursor) {
      swapCursor(cursor);
    }

    @Override
    public void setDownloading(final boolean downloading) {
      // Always redraws, so rows switch between the locked and unlocked look at once.
      this.downloading = downloading;
      notifyDataSetChanged();
    }
  }

  /**
   * Wraps the package cursor adapter with a fixed import row at the top and a bundle header row
   * before the first track of each bundle.
   */
  private static class BundleTrackAdapter extends HeaderFooterAdapter implements TrackListAdapter {

    private final TrackCursorAdapter trackAdapter;

    public BundleTrackAdapter(final Context context, final TrackCursorAdapter adapter) {
      super(adapter, new HeaderFooterAdapter.FixedViewProvider() {
        // Relies on rows being requested in cursor order and on tracks sorted by bundle. Bundle
        // ids 5, 5, 7 give headers before the first 5 and before the 7. refresh resets to -1 so
        // the first track gets its header again.
        private long lastBundleId = -1;

        @Override
        public HeaderFooterAdapter.FixedView findFixedView(final Object item) {
          HeaderFooterAdapter.FixedView bundleRow = null;
          final MusicBundle musicBundle = ((MusicSelection) item).bundle;
          if (lastBundleId != musicBundle.bundleId) {
            View rowView = LayoutInflater.from(context).inflate(
                R.layout.list_item_alarm_music_internal_bundle, null, false);
            if (rowView != null) {
              TextView bundleTitle = (TextView) rowView.findViewById(android.R.id.text1);
              if (bundleTitle != null) {
                bundleTitle.setText(musicBundle.getDisplayTitle(context));
              }
            }
            bundleRow = new HeaderFooterAdapter.FixedView(rowView, musicBundle, false);
          }
          lastBundleId = musicBundle.bundleId;
          return bundleRow;
        }

        @Override
        public void refresh() {
          lastBundleId = -1;
        }
      });
      this.trackAdapter = adapter;
      final View importBundle = LayoutInflater.from(context).inflate(
          R.layout.list_item_alarm_music_bundle_import, null, false);
      if (importBundle != null) {
        // The import row is shown here without its lock and disabled indicators.
        importBundle.findViewById(R.id.music_bundle_add_lock).setVisibility(View.GONE);
        importBundle.findViewById(R.id.music_bundle_add_disabled).setVisibility(View.GONE);
        addHeader(importBundle, null, true);
      }
    }

    @Override
    public MusicTrack getTrackAt(final int position) {
      MusicTrack track = null;
      final int trackPosition = getWrappedPosition(position);
      if (trackPosition != -1) {
        track = trackAdapter.getTrackAt(trackPosition);
      } else {
        trackAdapter.refreshSelection();
      }
      return track;
    }

    @Override
    public void setSelectedUri(final Uri uri) {
      trackAdapter.setSelectedUri(uri);
    }

    @Override
    public void swapCursor2(final Cursor cursor) {
      trackAdapter.swapCursor2(cursor);
    }

    @Override
    public void setDownloading(final boolean downloading) {
      trackAdapter.setDownloading(downloading);
    }
  }
}
