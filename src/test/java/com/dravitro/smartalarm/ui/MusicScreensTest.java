/*
 * Exercises the music store and the alarm's track picker against the catalog loaded by a backend
 * sync in setUp. Store tests read each bundle's download state straight from the provider through
 * state. They press the bundle's single action button through action, whose effect depends on that
 * state. Picker tests read the alarm and the favourites from the provider to check what a pick
 * stores. Native graphics mode lets Paint measure text as a device does, so tab titles can be
 * checked for width.
 */
package com.dravitro.smartalarm.ui;

import static com.dravitro.smartalarm.ui.HomeSupport.clickRow;
import static com.dravitro.smartalarm.ui.HomeSupport.clickText;
import static com.dravitro.smartalarm.ui.HomeSupport.pastTutorial;
import static com.dravitro.smartalarm.ui.HomeSupport.settle;
import static com.dravitro.smartalarm.ui.HomeSupport.shown;
import static com.dravitro.smartalarm.ui.HomeSupport.showsText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dravitro.smartalarm.app.Device;
import com.dravitro.smartalarm.app.DeviceTest;
import com.dravitro.smartalarm.app.MarketProducts2;
import com.dravitro.smartalarm.constants.DownloadState;
import com.dravitro.smartalarm.googleplay.free.R;
import com.dravitro.smartalarm.provider.domain.Alarm;
import com.dravitro.smartalarm.provider.domain.MusicTrack;
import com.dravitro.smartalarm.provider.query.AlarmContract;
import com.dravitro.smartalarm.provider.query.FavoriteMusicTracks;
import com.dravitro.smartalarm.provider.query.MusicBundles;
import com.dravitro.smartalarm.provider.query.MusicTracks;
import com.dravitro.smartalarm.sync.SyncSupport;
import com.dravitro.smartalarm.ui.fragment.MusicPickerFragment;
import com.dravitro.smartalarm.ui.widget.PurchaseButtonView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * The music store and the alarm's track picker, with the catalog served by the stand-in. Text is
 * measured as the device measures it, so widths can be checked.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MusicScreensTest extends DeviceTest {

    /**
     * Set in setUp and shared by the helpers and the provider queries.
     */
    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        resolver = app.getContentResolver();
        // The store is installed before the sync, and both run before each test, so every screen
        // opened below finds the synced bundles.
        SyncSupport.installStore(app);
        SyncSupport.sync(SyncSupport.backendSync());
    }

    /**
     * Queries the bundle row by product id on each call, so the result reflects writes the screen
     * has made since the last call.
     */
    private DownloadState state(String bundle) {
        return MusicBundles.queryByProductId(resolver, bundle).musicTracksInfo.state;
    }

    /**
     * The same button downloads, cancels or deletes, depending on the bundle's state at the time
     * of the tap; settle waits for that change to take effect.
     */
    private void action(HomeActivity activity) {
        activity.findViewById(R.id.music_bundle_action_button).performClick();
        settle();
    }

    @Test
    @Config(qualifiers = "h1000dp")
    public void theStoreDownloadsCancelsDeletesAndSellsBundles() throws Exception {
        HomeActivity activity = pastTutorial();
        activity.findViewById(R.id.menu_music).performClick();
        settle();
        View screen = activity.getWindow().getDecorView();
        assertTrue(showsText(screen, "Nature Sounds"));
        assertTrue(showsText(screen, "Piano Dreams"));
        // The phone layout shows the bundles once, in the tab strip, with no grid under it.
        assertNull(activity.findViewById(R.id.grid));

        clickText(screen, "Nature Sounds");
        // Three presses trace the cycle: none to downloading, then back to none on cancel, then
        // downloading again, which the next backend sync completes to downloaded.
        action(activity);
        assertEquals(DownloadState.DOWNLOADING, state("nature_sounds"));
        action(activity);
        assertEquals("cancelled", DownloadState.NONE, state("nature_sounds"));
        action(activity);
        SyncSupport.sync(SyncSupport.backendSync());
        settle();
        assertEquals(DownloadState.DOWNLOADED, state("nature_sounds"));
        TextView tab = HomeSupport.findText(activity.findViewById(R.id.pager_container), "Nature Sounds");
        // The tab title must be at least as wide as its measured text; this check only has meaning
        // because native graphics measure real glyphs.
        assertTrue("the strip's title is readable", tab.getWidth() >= tab.getPaint().measureText("Nature Sounds"));

        // A downloaded track previews.
        clickRow(screen, "Soft Rain");
        // The preview player is read from the shown fragment's player field.
        MediaPlayer player = ReflectionHelpers.getField(shown(activity), "player");
        assertTrue(player.isPlaying());

        // Read before the delete so that the track's file path can still be checked once the
        // bundle is gone.
        MusicTrack rain = MusicTracks.queryByProductId(resolver, "nature_rain");
        action(activity);
        // The state and file checks below come after the queued service work that runs here.
        Device.runServices();
        assertEquals(DownloadState.NONE, state("nature_sounds"));
        assertFalse("deleted", rain.sourceInfo.path.exists());

        // A paid bundle goes to the store, which sells nothing here.
        clickText(screen, "Piano Dreams");
        // With nothing for sale the purchase fails: the no-connection message shows, the bundle is
        // flagged unavailable and its state stays none.
        action(activity);
        assertTrue(showsText(screen, app.getString(R.string.no_internet_connection)));
        assertTrue(new MarketProducts2(app).isBundleUnavailable(MusicBundles.queryByProductId(resolver, "piano_dreams")));
        assertEquals(DownloadState.NONE, state("piano_dreams"));
    }

    @Test
    public void thePickerListsItsTabsLocksDeviceMusicAndStoresThePick() throws Exception {
        // Counted first, so the favourites checks below are relative to whatever rows already
        // exist.
        int favourites = count(FavoriteMusicTracks.contentUri);
        HomeActivity activity = pastTutorial();
        activity.findViewById(R.id.alarm_wakeup_music_track).performClick();
        settle();
        MusicPickerFragment picker = (MusicPickerFragment) shown(activity);
        // The alarm handed to the picker keeps the track it started with, which is used later to
        // pick that track again.
        Alarm alarm = picker.getArguments().getParcelable("alarm");
        long alarmId = alarm.alarmId;
        ViewPager pager = (ViewPager) activity.findViewById(R.id.music_sources_view_pager);
        // There are six source tabs. The loop below expects tabs 0 to 2 unlocked and tabs 3 to 5
        // locked, so tab 3 is the first whose rows need the device-music purchase.
        assertEquals(6, pager.getAdapter().getCount());
        PurchaseButtonView unlock = (PurchaseButtonView) activity.findViewById(R.id.unlock_button);
        assertEquals(app.getString(R.string.unlock_music_from_device), unlock.getText().toString());
        for (int tab = 0; tab < 6; tab++) {
            pager.setCurrentItem(tab);
            settle();
            assertEquals("tab " + tab + " locked", tab >= 3, unlock.locked);
        }

        // Tapping a locked row asks to buy device music.
        pager.setCurrentItem(3);
        settle();
        // On a locked tab the unlock button starts the purchase, which fails with the
        // no-connection message.
        unlock.performClick();
        settle();
        assertTrue(showsText(activity.getWindow().getDecorView(), app.getString(R.string.no_internet_connection)));

        // A built-in track is picked and stored on the alarm; leaving keeps it as a favourite.
        pager.setCurrentItem(1);
        settle();
        MusicTrack pick = null;
        Cursor builtIn = resolver.query(MusicTracks.uriForBuiltIn(), null, null, null, null);
        builtIn.moveToPosition(2);
        pick = new MusicTrack.MusicTrackBuilder(com.dravitro.smartalarm.constants.RingtoneSource.APP_INTERNAL, builtIn).build();
        builtIn.close();
        clickRow(pager, pick.getDisplayTitle(app));
        // A row tap writes the track id to the alarm at once, and the check reads it back from the
        // provider, not from the picker.
        assertEquals(pick.trackId, AlarmContract.queryById(resolver, alarmId).wakeUp.musicTrackId);
        // Picking the first track again stores it again, and the pick is restored for the rest.
        clickRow(pager, MusicTracks.queryFirst(resolver, MusicTracks.uriForId(alarm.wakeUp.musicTrackId)).getDisplayTitle(app));
        assertEquals(alarm.wakeUp.musicTrackId, AlarmContract.queryById(resolver, alarmId).wakeUp.musicTrackId);
        // Picking the chosen track last means the back press keeps it, and exactly one favourite
        // row is added.
        clickRow(pager, pick.getDisplayTitle(app));
        activity.onBackPressed();
        settle();
        assertEquals(favourites + 1, count(FavoriteMusicTracks.contentUri));

        // The favourite is deleted from the favourites tab.
        activity.findViewById(R.id.alarm_wakeup_music_track).performClick();
        settle();
        // The picker has been opened again, so its pager is looked up anew.
        pager = (ViewPager) activity.findViewById(R.id.music_sources_view_pager);
        pager.setCurrentItem(0);
        settle();
        // The title's parent is the row and the row's parent is the list; checking that row's
        // adapter position gives the action mode one item to delete.
        ListView favouriteList = (ListView) HomeSupport.findText(pager, pick.getDisplayTitle(app)).getParent().getParent();
        favouriteList.setItemChecked(favouriteList.getPositionForView(
                (View) HomeSupport.findText(pager, pick.getDisplayTitle(app)).getParent()), true);
        // What the action mode's Delete item runs.
        ReflectionHelpers.callInstanceMethod(shown(activity), "deleteCheckedFavorites");
        settle();
        assertEquals(favourites, count(FavoriteMusicTracks.contentUri));
    }

}


