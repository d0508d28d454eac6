/*
 * Runs the placement test screen. While resumed, it asks the host TestListener to start the test
 * and listens on the local broadcast manager for level and failure events. Each level event plays
 * that level's sound and lights the level icons, which return to their normal state 1000 ms after
 * the last event. The SoundPool is built in onActivityCreated with one loaded sound per
 * PlacementLevel and released in onDestroyView, and onPause unregisters the receiver and asks the
 * host to stop.
 */
package com.dravitro.smartalarm.ui.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.dravitro.smartalarm.googleplay.free.R;
import com.dravitro.smartalarm.motion.PlacementLevel;
import com.dravitro.smartalarm.ui.BaseAlarmFragment;
import com.dravitro.smartalarm.ui.HomeActivity;

import java.util.HashMap;

public class TestFragment extends BaseAlarmFragment {

    /**
     * Host activity as a TestListener; null when the activity does not implement it, in which case
     * no test is started or stopped.
     */
    private TestListener listener;

    /**
     * Keeps startTest and stopTest paired across resume and pause, so a repeated onResume does not
     * start a second test.
     */
    private boolean testRunning = false;
    /**
     * Created with the fragment, so its runnables run on the looper of the thread that constructed
     * it.
     */
    private Handler handler = new Handler();

    /**
     * Passing null to updateLevelIcons returns every icon to the normal drawable.
     */
    private final Runnable resetIcons = new Runnable() {
        @Override
        public void run() {
            updateLevelIcons(null);
        }
    };

    private SoundPool soundPool;
    private HashMap<Integer, Integer> soundIds;
    private float volume;

    private ImageView icon1;
    private ImageView icon2;
    private ImageView icon3;
    private ImageView icon4;
    private ImageView icon5;

    private BroadcastReceiver testReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // A level event carries the level index, defaulting to -1 when missing; a failure
            // event carries a string resource id, and -1 means no message is shown.
            if ("com.dravitro.smartalarm.googleplay.free.action.TEST_EVENT".equals(action)) {
                int index = intent.getIntExtra("motion_test_level", -1);
                PlacementLevel level = PlacementLevel.fromIndex(index);
                onMotionTestLevel(level);
            } else if ("com.dravitro.smartalarm.googleplay.free.action.TEST_FAILURE".equals(action)) {
                int resId = intent.getIntExtra("motion_test_reason", -1);
                if (resId != -1) {
                    String message = getString(resId);
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof TestListener) {
            listener = (TestListener) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_settings_test, container, false);
        if (view != null) {

            icon1 = (ImageView) view.findViewById(R.id.ic_test_1);
            icon2 = (ImageView) view.findViewById(R.id.ic_test_2);
            icon3 = (ImageView) view.findViewById(R.id.ic_test_3);
            icon4 = (ImageView) view.findViewById(R.id.ic_test_4);
            icon5 = (ImageView) view.findViewById(R.id.ic_test_5);
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Context context = getActivity();
        if (context == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to Activity");
        }

        // initialize the sound pool and audio manager to handle placement sounds
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The music stream's current volume, read once here and passed as both channel volumes on
        // every play.
        volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        PlacementLevel[] levels = PlacementLevel.values();
        // Allows up to 4 simultaneous streams on the music stream; sound ids are keyed by level
        // ordinal so playLevelSound can find them.
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
        soundIds = new HashMap<>();
        for (PlacementLevel level : levels) {
            soundIds.put(level.ordinal(), soundPool.load(context, level.getSoundResId(), 1));
        }

        // now update action bar
        final Activity activity = getActivity();
        if (activity instanceof HomeActivity) {

            final ActionBar actionBar = activity.getActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }

            HomeActivity homeActivity = (HomeActivity) activity;
            homeActivity.setDrawerIndicatorEnabled(false);
            homeActivity.setOptionsMenuVisible(false);
            homeActivity.setActionBarTitle(getString(R.string.settings_test_title));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // listen the test events
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dravitro.smartalarm.googleplay.free.action.TEST_EVENT");
        intentFilter.addAction("com.dravitro.smartalarm.googleplay.free.action.TEST_FAILURE");
        // Registering in onResume and removing in onPause keeps the receiver active only while the
        // fragment is resumed.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(testReceiver, intentFilter);

        // notify test listener
        if (listener != null && !testRunning) {
            testRunning = true;
            listener.startTest();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // unregister test receiver
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(testReceiver);

        // notify listener that test has been interrupted
        if (listener != null && testRunning) {
            testRunning = false;
            listener.stopTest();
        }
    }

    @Override
    public void onDestroyView() {
        // The pool created in onActivityCreated is released here, freeing its loaded sounds when
        // the view goes away.
        if (soundPool != null) {
            soundPool.release();
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The up arrow behaves like the back key and is reported as handled.
            case android.R.id.home:
                final Activity activity = getActivity();
                if (activity != null) {
                    activity.onBackPressed();
                }
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    public void onMotionTestLevel(final PlacementLevel level) {
        Log.d(null, "onMotionTestLevel(" + level + ")");

        // The broadcast is handled on the handler's thread. The icons are reset 1000 ms after the
        // latest event.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // play level & update UI
                playLevelSound(level);
                updateLevelIcons(level);

                // reset UI
                handler.removeCallbacks(resetIcons);
                handler.postDelayed(resetIcons, 1000);
            }
        });
    }

    private void playLevelSound(PlacementLevel level) {
        // Looks up the sound loaded for the level's ordinal and plays it once (loop 0) at normal
        // rate with priority 1.
        final Integer levelSoundId = soundIds.get(level.ordinal());
        soundPool.play(levelSoundId, volume, volume, 1, 0, 1.0f);
    }

    private void updateLevelIcons(PlacementLevel level) {
        // Icon n is active when the level's ordinal is at least LEVEL_n's, so higher levels light
        // more icons; with ordinals rising from LEVEL_1 to LEVEL_5, LEVEL_3 lights icons 1 to 3. A
        // null level clears all five.
        setLevelIcon(icon1, (level != null && level.ordinal() >= PlacementLevel.LEVEL_1.ordinal()));
        setLevelIcon(icon2, (level != null && level.ordinal() >= PlacementLevel.LEVEL_2.ordinal()));
        setLevelIcon(icon3, (level != null && level.ordinal() >= PlacementLevel.LEVEL_3.ordinal()));
        setLevelIcon(icon4, (level != null && level.ordinal() >= PlacementLevel.LEVEL_4.ordinal()));
        setLevelIcon(icon5, (level != null && level.ordinal() >= PlacementLevel.LEVEL_5.ordinal()));
    }

    private void setLevelIcon(ImageView icon, boolean active) {
        int resId = active ? R.drawable.ic_test_active : R.drawable.ic_test_norm;
        icon.setImageResource(resId);
    }

    /**
     * Implemented by the host to start and stop the placement test; the fragment calls these from
     * onResume and onPause.
     */
    public interface TestListener {

        public void startTest();
        public void stopTest();
    }
}
