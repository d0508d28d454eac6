package com.dravitro.smartalarm.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;

import com.dravitro.smartalarm.ResourceIds;

import java.io.IOException;

/**
 * Volume slider seekbar that reflects a specific streamType.
 * <p/>
 * This control directly adjusts the stream volume as it is being dragged.
 */
public class VolumeSeekBarView extends SeekBar {
    //================================================================================
    // Class properties
    //================================================================================

    private static final String TAG = VolumeSeekBarView.class.getSimpleName();

    /**
     * Null in edit mode and after detach. Every public method checks for null.
     */
    private Volumizer volumizer;
    private boolean attached;

    //================================================================================
    // Constructors
    //================================================================================

    public VolumeSeekBarView(final Context context) {
        super(context);
        init(context, null, 0);
    }

    public VolumeSeekBarView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public VolumeSeekBarView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    //================================================================================
    // Overrides
    //================================================================================

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!attached) {
            attached = true;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Release is permanent. The volumizer is created only in init, so after a detach every
        // method below does nothing.
        if (attached) {
            attached = false;
            release();
        }
    }

    //================================================================================
    // Public methods
    //================================================================================

    /**
     * Initializes this volume control based on the given AttributeSet object
     *
     * @param context      the current context.
     * @param attrs        a collection of attributes.
     * @param defaultStyle the default style to apply to this view.
     */
    public void init(final Context context, final AttributeSet attrs, final int defaultStyle) {
        // This default is used when the attribute is missing or the TypedArray is null.
        int streamType = AudioManager.STREAM_ALARM;
        final TypedArray array =
                context.obtainStyledAttributes(attrs, ResourceIds.Styleables.VolumeSeekBarView,
                        defaultStyle, 0);
        if (array != null) {
            try {
                // read custom stream type
                streamType = array.getInt(0, AudioManager.STREAM_ALARM);
            } finally {
                array.recycle();
            }
        }

        // No Volumizer in the layout editor, so no thread, audio service or player is used there.
        if (!isInEditMode()) {
            volumizer = new Volumizer(getContext(), this, streamType);
        }
    }

    /**
     * @param uri the uri of a sample sound to play after the user adjusts the volume.
     */
    public void setSampleUri(final Uri uri) {
        if (volumizer != null) {
            volumizer.startPlayer(uri);
        }
    }

    /**
     * @param streamType the new stream type
     */
    public void setStreamType(final int streamType) {
        if (volumizer != null) {
            volumizer.applyStreamType(streamType);
        }
    }

    /**
     * Updates the progress of the backing stream.
     *
     * @param progress the new progress for the stream.
     */
    public void setStreamVolume(final int progress) {
        if (volumizer != null) {
            volumizer.updateVolume(progress);
        }
    }

    /**
     * The count is clamped to the bar's range. A sample is then scheduled.
     */
    public void adjustVolume(final int count) {
        if (volumizer != null) {
            volumizer.incrementVolume(count);
        }
    }

    /**
     * Sets the bar and the stream volume to 0 and stops any sample. It does not start playback.
     */
    public void playSample() {
        if (volumizer != null) {
            volumizer.resetVolume();
        }
    }

    /**
     * Writes back the stream volume read when the stream type was last applied, not the bar's
     * current progress.
     */
    public void stopSample() {
        if (volumizer != null) {
            volumizer.commitVolume();
        }
    }

    //================================================================================
    // Internal methods
    //================================================================================

    private void release() {
        if (volumizer != null) {
            volumizer.release();
            volumizer = null;
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        final SavedState savedState = new SavedState(superState);
        if (volumizer != null) {
            // Volumes are only saved once something has been scheduled. Otherwise both values stay
            // -1.
            volumizer.saveState(savedState.getState());
        }
        return savedState;
    }

    @Override
    public void onRestoreInstanceState(final Parcelable state) {
        // Only an exact SavedState is unpacked. Any other state goes straight to the superclass.
        if (state == null || !state.getClass().equals(SavedState.class)) {
            super.onRestoreInstanceState(state);
        } else {
            final SavedState savedState = (SavedState) state;
            super.onRestoreInstanceState(savedState.getSuperState());
            if (volumizer != null) {
                volumizer.restoreState(savedState.getState());
            }
        }
    }

    /**
     * Convenience class that plays sample sounds depending on attached stream type.
     * Uses {@link android.media.MediaPlayer} to handle playback.
     */
    private static class SamplePlayer {
        //================================================================================
        // Class properties
        //================================================================================

        private static final String TAG = SamplePlayer.class.getSimpleName();

        private MediaPlayer mediaPlayer;
        private Context context;
        private int streamType;
        private Uri uri;

        //================================================================================
        // Public methods
        //================================================================================

        /**
         * Prepares a new player to play at the supplied stream type.
         *
         * @param context    the context required to create the player.
         * @param streamType the stream type to attach to.
         * @param uri        the uri to play back.
         */
        public void prepare(final Context context, final int streamType, final Uri uri) {
            this.context = context;
            this.streamType = streamType;
            this.uri = uri;
            // release any existing instance
            releasePlayer();

            // With a null uri, no player is created.
            if (uri != null) {
                mediaPlayer = new MediaPlayer();
                try {
                    mediaPlayer.setDataSource(context, uri);
                    mediaPlayer.setAudioStreamType(streamType);
                    // prepare() is synchronous and blocks the calling thread until the source is
                    // ready.
                    mediaPlayer.prepare();
                } catch (SecurityException e) {
                    // On failure the player is released, so mediaPlayer is either prepared or
                    // null.
                    releasePlayer();
                    Log.w(TAG, "Remote playback not allowed: " + e);
                } catch (IOException e) {
                    releasePlayer();
                    Log.w(TAG, "Remote playback not allowed: " + e);
                }

                if (mediaPlayer != null) {
                    Log.d(TAG, "Successfully created local player");
                } else {
                    Log.d(TAG, "Problem opening; delegating to remote player");
                }
            }
        }

        public void start() {
            // stop() releases the player, so the last sample is prepared again.
            if (mediaPlayer == null) {
                prepare(context, streamType, uri);
            }
            if (mediaPlayer != null) {
                mediaPlayer.start();
            } else {
                Log.w(TAG, "Neither local nor remote playback available");
            }
        }

        public void stop() {
            if (mediaPlayer != null) {
                releasePlayer();
            }
        }

        public boolean isPlaying() {
            if (mediaPlayer != null) {
                return mediaPlayer.isPlaying();
            } else {
                Log.w(TAG, "Neither local nor remote playback available");
            }
            return false;
        }

        //================================================================================
        // Internal Methods
        //================================================================================

        private void releasePlayer() {
            if (mediaPlayer != null) {
                // reset() runs before release() so the player is stopped before its resources are
                // freed.
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    /**
     * Manages the SeekBarVolumizer Handler and Seekbar duties.
     */
    private static class Volumizer implements Handler.Callback, OnSeekBarChangeListener {

        private static final int MSG_SET_STREAM_VOLUME = 0;
        private static final int MSG_START_SAMPLE = 1;
        private static final int MSG_STOP_SAMPLE = 2;

        /**
         * Delay in milliseconds before the sample is started when it is already playing.
         */
        private static final int MAX_PLAY_TOLERANCE = 1000;

        private Context context;
        private Handler handler;
        private SamplePlayer player;
        private SeekBar seekBar;
        /**
         * -1 means no volume has been scheduled. saveState relies on this.
         */
        private int pendingVolume = -1;
        /**
         * Stream volume read in applyStreamType. commitVolume writes this value back.
         */
        private int volume;
        private int streamType;
        private AudioManager audioManager;

        /**
         * Constructs a new Volumizer.
         *
         * @param context    the context to work against.
         * @param seekBar    the seekbar to attach to.
         * @param streamType the streamtype to attach to.
         */
        public Volumizer(final Context context, final SeekBar seekBar, final int streamType) {
            this.context = context;
            this.seekBar = seekBar;

            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            // Volume changes and sample start/stop run on this background thread, off the UI
            // thread.
            HandlerThread thread = new HandlerThread(TAG + ".CallbackHandler");
            thread.start();

            handler = new Handler(thread.getLooper(), this);
            // This replaces any change listener already set on the seekbar.
            seekBar.setOnSeekBarChangeListener(this);

            applyStreamType(streamType);
            startPlayer(null);
        }

        /**
         * Assigns the volumizer to a stream type.
         *
         * @param streamType the stream type to control.
         */
        private void applyStreamType(final int streamType) {
            this.streamType = streamType;

            volume = audioManager.getStreamVolume(streamType);
            // The bar's max is the stream's max, so progress values are stream volume indexes.
            seekBar.setMax(audioManager.getStreamMaxVolume(streamType));
            seekBar.setProgress(volume);

            startPlayer(null);
        }

        private void updateVolume(final int progress) {
            seekBar.setProgress(progress);
            scheduleVolume(progress);
        }

        /**
         * Starts a new media player with the specific type and uri.
         *
         * @param uri the uri to attempt to play. This can be <code>null</code>. If no uri
         *            is defined, a default sample will be played.
         */
        private void startPlayer(final Uri uri) {
            final Uri resolvedUri;
            if (uri == null) {
                // With no uri, the system default sound for the stream is chosen. Any stream other
                // than ring or notification uses the alarm sound.
                if (streamType == AudioManager.STREAM_RING) {
                    resolvedUri = Settings.System.DEFAULT_RINGTONE_URI;
                } else if (streamType == AudioManager.STREAM_NOTIFICATION) {
                    resolvedUri = Settings.System.DEFAULT_NOTIFICATION_URI;
                } else {
                    resolvedUri = Settings.System.DEFAULT_ALARM_ALERT_URI;
                }
            } else {
                resolvedUri = uri;
            }

            if (player == null) {
                player = new SamplePlayer();
            }
            player.prepare(context, streamType, resolvedUri);
        }

        //================================================================================
        // Callbacks
        //================================================================================

        public void onProgressChanged(final SeekBar seekBar, final int progress,
                final boolean fromUser) {
            // Only drags are handled here. Programmatic progress changes schedule their own
            // volume.
            if (fromUser) {
                scheduleVolume(progress);
            }
        }

        public void onStartTrackingTouch(final SeekBar seekBar) {
        }

        /**
         * The sample is played only once the finger is lifted.
         */
        public void onStopTrackingTouch(final SeekBar seekBar) {
            schedulePlayback();
        }

        public boolean handleMessage(final Message msg) {
            switch (msg.what) {
                case MSG_SET_STREAM_VOLUME:
                    // sync the actual progress
                    audioManager.setStreamVolume(streamType, pendingVolume, 0);
                    break;

                case MSG_START_SAMPLE:
                    playIfIdle();
                    break;

                case MSG_STOP_SAMPLE:
                    stopIfActive();
                    break;

                default:
                    Log.e(TAG, "invalid SeekBarVolumizer message: " + msg.what);
                    break;
            }
            return true;
        }

        //================================================================================
        // Helper methods
        //================================================================================

        private boolean isSamplePlaying() {
            return player != null && player.isPlaying();
        }

        private void incrementVolume(final int count) {
            // incrementProgressBy clamps the result to 0..max, and the clamped progress is what
            // gets scheduled. Example: max 7, progress 6, count 3 gives 7.
            seekBar.incrementProgressBy(count);
            scheduleVolume(seekBar.getProgress());
            schedulePlayback();
        }

        private void resetVolume() {
            seekBar.setProgress(0);
            stopPlayback();
            scheduleVolume(0);
        }

        /**
         * This should be called by the host before it is to be discarded. This ensures proper
         * cleanup.
         */
        private void release() {
            stopPlayback();
            seekBar.setOnSeekBarChangeListener(null);
            // Posted behind the queued stop, so the player is released before the thread ends.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handler.getLooper().quit();
                }
            });
        }

        private void commitVolume() {
            audioManager.setStreamVolume(streamType, volume, 0);
        }

        private void saveState(final VolumeState state) {
            if (pendingVolume >= 0) {
                state.progress = pendingVolume;
                state.volume = this.volume;
            }
        }

        private void restoreState(final VolumeState state) {
            // -1 marks a state saved before any volume was scheduled.
            if (state.progress != -1) {
                this.volume = state.volume;
                this.pendingVolume = state.progress;
                scheduleVolume(pendingVolume);
            }
        }

        private void scheduleVolume(final int progress) {
            pendingVolume = progress;
            // Dropping queued volume messages first coalesces rapid changes into a single write.
            handler.removeMessages(MSG_SET_STREAM_VOLUME);
            handler.sendMessage(handler.obtainMessage(MSG_SET_STREAM_VOLUME));
        }

        /**
         * Cancels any scheduled sample playback and stops the current one through the handler.
         */
        private void stopPlayback() {
            // Queued starts are dropped before the stop is sent, so a delayed start cannot restart
            // the sample afterwards.
            handler.removeMessages(MSG_STOP_SAMPLE);
            handler.removeMessages(MSG_START_SAMPLE);
            handler.sendMessage(handler.obtainMessage(MSG_STOP_SAMPLE));
        }

        /**
         * All sample playback should be scheduled through the handler.
         */
        private void schedulePlayback() {
            handler.removeMessages(MSG_START_SAMPLE);
            // Runs at once when idle. When already playing it waits 1000 ms, and playIfIdle still
            // skips the start if the sample is still playing.
            handler.sendMessageDelayed(handler.obtainMessage(MSG_START_SAMPLE), isSamplePlaying()
                    ? MAX_PLAY_TOLERANCE : 0);
        }

        private void playIfIdle() {
            if (!isSamplePlaying() && player != null) {
                player.start();
            }
        }

        private void stopIfActive() {
            if (player != null) {
                player.stop();
            }
        }

    }


    /**
     * Custom savedstate used to hold the current progress and volume.
     */
    private static class SavedState extends View.BaseSavedState {
        VolumeState state = new VolumeState();

        public SavedState(final Parcelable superState) {
            super(superState);
        }

        /**
         * The read order must match writeToParcel: progress first, then volume.
         */
        public SavedState(final Parcel source) {
            super(source);
            state.progress = source.readInt();
            state.volume = source.readInt();
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(state.progress);
            dest.writeInt(state.volume);
        }

        VolumeState getState() {
            return state;
        }

        public static final Creator<SavedState> CREATOR =
                new Creator<SavedState>() {
                    public SavedState createFromParcel(final Parcel in) {
                        return new SavedState(in);
                    }

                    public SavedState[] newArray(final int size) {
                        return new SavedState[size];
                    }
                };
    }

    public static class VolumeState {
        public int progress = -1;
        public int volume = -1;
    }

}
