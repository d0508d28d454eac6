/*
 * Drives HomeActivity through its start-up, drawer, back-stack, deep-link and offer paths,
 * checking which fragment holds content_frame after each step. Every activity comes from
 * HomeSupport.launch, which builds it from a launcher intent or from a VIEW intent. Each tap is
 * followed by settle, so fragment transactions, loaders and queries have delivered before the next
 * check. setUp installs the store for every test, and tests that expect synced content also run a
 * backend sync before launching. State written by one launch, such as the closed tutorial, carries
 * into the next launch within the same test.
 */
package com.dravitro.smartalarm.ui;

import static com.dravitro.smartalarm.ui.HomeSupport.launch;
import static com.dravitro.smartalarm.ui.HomeSupport.pastTutorial;
import static com.dravitro.smartalarm.ui.HomeSupport.settle;
import static com.dravitro.smartalarm.ui.HomeSupport.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.dravitro.smartalarm.app.DeviceTest;
import com.dravitro.smartalarm.constants.RingtoneSource;
import com.dravitro.smartalarm.provider.domain.MusicTrack;
import com.dravitro.smartalarm.provider.query.MusicTracks;
import com.dravitro.smartalarm.googleplay.free.R;
import com.dravitro.smartalarm.sync.SyncSupport;
import com.dravitro.smartalarm.ui.fragment.AlarmPagerFragment;
import com.dravitro.smartalarm.ui.fragment.PagedHelpFragment;
import com.dravitro.smartalarm.ui.fragment.PromoPagerFragment;
import com.dravitro.smartalarm.ui.fragment.SettingsFragment;
import com.dravitro.smartalarm.ui.fragment.TestFragment;
import com.dravitro.smartalarm.ui.fragment.TrialInfoFragment;
import com.dravitro.smartalarm.ui.fragment.TutorialFragment;
import com.dravitro.smartalarm.ui.fragment.TwoPanelReportsFragment;
import com.dravitro.smartalarm.ui.fragment.UpgradeFragment;
import com.dravitro.smartalarm.ui.fragment.MusicFragment;
import com.dravitro.smartalarm.ui.fragment.StatisticsOverviewFragment;

import org.junit.Before;
import org.junit.Test;

/**
 * The app field used for strings and the content resolver comes from DeviceTest.
 */
public class HomeActivityTest extends DeviceTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so every launch below finds the store installed.
        SyncSupport.installStore(app);
    }

    @Test
    public void firstRunShowsLaunchTutorialAndClosingItShowsTheAlarmScreen() {
        // With no link, launch sends a main launcher intent, and on a first run the tutorial takes
        // content_frame instead of the alarm screen.
        HomeActivity activity = launch(null);
        assertTrue(shown(activity) instanceof TutorialFragment);
        // Every drawer tap leads back to the tutorial until it is closed.
        activity.findViewById(R.id.menu_settings).performClick();
        // Without settle, the fragment transaction started by the click may not have run yet, and
        // shown would still return the old fragment.
        settle();
        assertTrue(shown(activity) instanceof TutorialFragment);

        // Robolectric's clickMenuItem dispatches the options item as if the Close action had been
        // tapped.
        shadowOf(activity).clickMenuItem(R.id.action_close);
        settle();
        assertTrue(shown(activity) instanceof AlarmPagerFragment);
        // The drawer marks the screen being shown by activating its item, and once the tutorial
        // closes that item is the alarm entry.
        assertTrue(activity.findViewById(R.id.menu_alarm).isActivated());

        // A later run opens the alarm screen directly.
        activity.finish();
        // Finishing and then relaunching in the same test shows that the closed tutorial is
        // remembered beyond the activity instance.
        assertTrue(shown(launch(null)) instanceof AlarmPagerFragment);
    }

    @Test
    public void drawerNavigationAndBack() throws Exception {
        // Syncs before launch, so screens that read synced data have it when they open.
        SyncSupport.sync(SyncSupport.backendSync());
        HomeActivity activity = pastTutorial();
        // Each row pairs a drawer item's view id with the fragment class it must show; the Object
        // array is why the loop below has to cast.
        Object[][] destinations = {
                {R.id.menu_music, MusicFragment.class}, {R.id.menu_statistics, StatisticsOverviewFragment.class},
                {R.id.menu_reports, TwoPanelReportsFragment.class}, {R.id.menu_settings, SettingsFragment.class},
                {R.id.menu_promo, PromoPagerFragment.class}, {R.id.menu_upgrade, UpgradeFragment.class},
                {R.id.menu_help, PagedHelpFragment.class}};
        for (Object[] destination : destinations) {
            activity.findViewById((Integer) destination[0]).performClick();
            settle();
            assertTrue(destination[1] + " shown", ((Class<?>) destination[1]).isInstance(shown(activity)));
            assertTrue(activity.findViewById((Integer) destination[0]).isActivated());
            // Back from every destination must return to the alarm screen, so each pass starts
            // from the same place instead of stacking screens.
            activity.onBackPressed();
            settle();
            assertTrue(shown(activity) instanceof AlarmPagerFragment);
        }
        // Support opens no screen: the alarm screen stays.
        activity.findViewById(R.id.menu_support).performClick();
        settle();
        assertTrue(shown(activity) instanceof AlarmPagerFragment);

        // Sub-screens go back to their parents.
        activity.findViewById(R.id.menu_settings).performClick();
        settle();
        // openTestScreen is called directly while settings is shown, and the two back presses
        // below pop first to settings and then to the alarm screen.
        activity.openTestScreen();
        settle();
        assertTrue(shown(activity) instanceof TestFragment);
        activity.onBackPressed();
        settle();
        assertTrue(shown(activity) instanceof SettingsFragment);
        activity.onBackPressed();
        settle();
        assertTrue(shown(activity) instanceof AlarmPagerFragment);
        // Back from the alarm screen leaves the app.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tutorialHelpUpgradeAndPromoPagesPage() throws Exception {
        SyncSupport.sync(SyncSupport.backendSync());
        HomeActivity activity = launch(null);
        // 0 is never a resource id, so it marks the first pass, which checks the tutorial shown at
        // launch. Each later pass closes whatever is shown and then opens that drawer item.
        for (int item : new int[]{0, R.id.menu_help, R.id.menu_upgrade, R.id.menu_promo}) {
            if (item != 0) {
                shadowOf(activity).clickMenuItem(R.id.action_close);
                activity.findViewById(item).performClick();
                settle();
                assertTrue(shown(activity) instanceof UpgradeFragment || shown(activity) instanceof PromoPagerFragment);
            }
            // findPager returns the first ViewPager in the fragment's view tree, and more than one
            // page means the screen can actually page.
            android.support.v4.view.ViewPager pager = findPager(shown(activity).getView());
            assertTrue(pager.getAdapter().getCount() > 1);
        }
    }

    @Test
    public void trialLinkOpensTheTrialCountdown() throws Exception {
        // The tutorial is closed in a first activity that is then finished, so the linked launch
        // below skips the tutorial.
        pastTutorial().finish();
        SyncSupport.sync(SyncSupport.backendSync());
        // A link makes launch send a VIEW intent with that URI, which the activity routes to the
        // trial screen.
        HomeActivity activity = launch(Uri.parse("sportsalarm://trial_info"));
        Fragment trial = shown(activity);
        assertTrue(trial instanceof TrialInfoFragment);
        assertEquals(app.getString(R.string.trial_full_version_preview_title), activity.getTitle());
        // Back from a linked screen lands on the alarm screen rather than leaving the app.
        activity.onBackPressed();
        settle();
        assertTrue(shown(activity) instanceof AlarmPagerFragment);
    }

    @Test
    public void offersAtCheckpointsShowAsDialogAndAsHtmlPage() throws Exception {
        pastTutorial().finish();
        SyncSupport.sync(SyncSupport.backendSync());
        HomeActivity activity = launch(null);
        // The alarm screen's checkpoint shows the trial offer as an in-app dialog.
        TextView ok = (TextView) activity.findViewById(R.id.btn_ok);
        assertNotNull(ok);
        assertEquals("Start trial", ok.getText().toString());
        ok.performClick();
        settle();
        // After the tap the dialog is gone, so the lookup returns null.
        assertEquals(null, activity.findViewById(R.id.btn_ok));
        // Changing the wake-up track opens the music offer's HTML page.
        activity.findViewById(R.id.alarm_wakeup_music_track).performClick();
        settle();
        ViewPager tabs = (ViewPager) activity.findViewById(R.id.music_sources_view_pager);
        // Page 1 of the music sources pager holds the built-in tracks.
        tabs.setCurrentItem(1);
        settle();
        // The third built-in track, at position 2, is read from the provider so that its display
        // title can locate its row. The cursor is closed only after the builder has read from it.
        Cursor builtIn = app.getContentResolver().query(MusicTracks.uriForBuiltIn(), null, null, null, null);
        builtIn.moveToPosition(2);
        MusicTrack pick = new MusicTrack.MusicTrackBuilder(RingtoneSource.APP_INTERNAL, builtIn).build();
        builtIn.close();
        HomeSupport.clickRow(tabs, pick.getDisplayTitle(app));
        // getNextStartedActivity returns the intent the activity sent, which must target
        // HtmlMessageActivity.
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(HtmlMessageActivity.class.getName(), page.getComponent().getClassName());
        // Downloading a free bundle shows its offer.
        activity.findViewById(R.id.menu_music).performClick();
        settle();
        // clickText taps the nearest clickable view around the bundle's title, which selects that
        // bundle before its action button is pressed.
        HomeSupport.clickText(activity.getWindow().getDecorView(), "Nature Sounds");
        activity.findViewById(R.id.music_bundle_action_button).performClick();
        settle();
        // A second offer dialog now shows its confirm button.
        assertNotNull(activity.findViewById(R.id.btn_ok));
    }

    /**
     * Searches depth-first in child index order: it returns the view itself if it is a ViewPager,
     * otherwise the first match among its descendants, or null when there is none.
     */
    private static android.support.v4.view.ViewPager findPager(android.view.View view) {
        if (view instanceof android.support.v4.view.ViewPager) {
            return (android.support.v4.view.ViewPager) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.support.v4.view.ViewPager pager = findPager(group.getChildAt(i));
                if (pager != null) {
                    return pager;
                }
            }
        }
        return null;
    }
}
