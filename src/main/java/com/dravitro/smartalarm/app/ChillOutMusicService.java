/*
 * Plays an alarm's chill-out music track in a foreground service driven by start intents, then
 * hands off to RecordService. onStartCommand maps each action to play, pause, toggle or stop.
 * startPlayback checks the alarm's chill-out settings, prepares the MediaPlayer asynchronously and
 * arms a timed KILL_ALARM, while onPrepared and the focus callbacks start, duck or pause output
 * through applyAudioFocusVolume. playbackState and focusState are shared by all these paths and by
 * the notification. Each stopPlayback queues START_RECORD, which a minute later starts
 * RecordService and stops this service unless a new start or onDestroy clears it first.
 */
package com.dravitro.smartalarm.app;

import android.app.Notification;
import android.app.Service;
import android.content.AsyncQueryHandler;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import com.dravitro.smartalarm.constants.RingtoneSource;
import com.dravitro.smartalarm.provider.domain.Alarm;
import com.dravitro.smartalarm.provider.domain.MusicBundle;
import com.dravitro.smartalarm.provider.domain.MusicTrack;
import com.dravitro.smartalarm.provider.query.MusicBundles;
import com.dravitro.smartalarm.provider.query.MusicTracks;
import com.dravitro.smartalarm.util.AlarmNotifications;

public class ChillOutMusicService extends Service implements AudioManager.OnAudioFocusChangeListener {
    private static final String TAG = ChillOutMusicService.class.getSimpleName();
    
    private static final String ACTION_INIT = "action.INIT";
    private static final String ACTION_TOGGLE_PLAYBACK = "action.TOGGLE_PLAYBACK";
    private static final String ACTION_PLAY = "action.PLAY";
    private static final String ACTION_PAUSE = "action.PAUSE";
    private static final String ACTION_STOP = "action.STOP";

    /**
     * Extra key for the parcelable Alarm; only the init intent carries it, and later play or
     * toggle intents reuse the alarm stored from it.
     */
    private static final String ACTION_EXTRA_ALARM = "action.extra.ALARM";
    
    /**
     * Handler message codes: KILL_ALARM ends a timed session, START_RECORD hands over to
     * RecordService; both carry the alarm as obj.
     */
    private static final int KILL_ALARM = 1000;
    private static final int START_RECORD = 1001;

    /**
     * PREPARING lasts from prepareAsync until onPrepared; only PLAYING is shown as playing in the
     * notification.
     */
    private enum PlaybackState {
        STOPPED, PREPARING, PLAYING, PAUSED
    };

    /**
     * The initial NO_FOCUS_NO_DUCK means that if focus is never granted, onPrepared pauses the
     * player instead of starting it.
     */
    private enum FocusState {
        NO_FOCUS_NO_DUCK // lost focus can't duck
        , NO_FOCUS_CAN_DUCK // lost focus but can duck
        , FOCUSED // has audio focus
    }
    
    private QueryHandler queryHandler;
    private MediaPlayer mediaPlayer;

    private AudioManager audioManager;
    private ComponentName mediaButtonReceiver;
    
    private RemoteControlClient remoteControlClient;

    /**
     * alarm is set by the init intent; musicTrack and musicBundle are filled by the query
     * callbacks and never cleared here, so a later session starts with the previous values.
     */
    private Alarm alarm;
    private MusicTrack musicTrack;
    private MusicBundle musicBundle;

    /**
     * A Handler built without a looper binds to the thread that creates the service, so both
     * messages run on the same thread as the service callbacks.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what)
            {
                case KILL_ALARM:
                    Log.v(TAG, "ChillOut killer triggered");
                    stopPlayback();
                    break;
                case START_RECORD:
                    startRecordService();
                    break;
            }
        }
    };
    
    private PlaybackState playbackState = PlaybackState.STOPPED;
    private FocusState focusState = FocusState.NO_FOCUS_NO_DUCK;

    public static Intent createInitIntent(Context context, Alarm alarm) {
        return createServiceIntent(context).setAction(ACTION_INIT).putExtra(ACTION_EXTRA_ALARM, alarm);
    }

    public static Intent createPauseIntent(Context context) {
        return createServiceIntent(context).setAction(ACTION_PAUSE);
    }

    public static Intent createTogglePlaybackIntent(Context context) {
        return createServiceIntent(context).setAction(ACTION_TOGGLE_PLAYBACK);
    }

    public static Intent createPlayIntent(Context context) {
        return createServiceIntent(context).setAction(ACTION_PLAY);
    }

    public static Intent createStopIntent(Context context) {
        return createServiceIntent(context).setAction(ACTION_STOP);
    }

    private static Intent createServiceIntent(Context context) {
        return new Intent(context, ChillOutMusicService.class);
    }

    /**
     * Started-only service: binding is not supported.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate()");
        super.onCreate();

        queryHandler = new QueryHandler(getContentResolver());
        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

        // The media button receiver and remote control client are created once here, registered in
        // startPlayback and unregistered only in onDestroy.
        mediaButtonReceiver = MusicIntentReceiver.getComponentName(this);
        
        remoteControlClient = new RemoteControlClient(MusicIntentReceiver.getMediaButtonPendingIntent(getApplicationContext()));
        remoteControlClient.setTransportControlFlags(
                RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
                RemoteControlClient.FLAG_KEY_MEDIA_STOP);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand(" + (intent == null ? "null" : intent.toUri(0)) + ", " + startId + ")");
        
        // A null intent, as the system passes when restarting a sticky service, ends playback and
        // asks not to be restarted again.
        if (intent == null)
        {
            Log.v(TAG, "No intent, bail.");
            
            stopPlayback();
            
            return START_NOT_STICKY;
        }
        
        String action = intent.getAction();
        
        if (ACTION_INIT.equals(action))
        {
            // The new alarm replaces the stored one before play, but play only starts a new
            // session from STOPPED, so an init during playback keeps the current track.
            alarm = intent.getParcelableExtra(ACTION_EXTRA_ALARM);
            
            play();
        }
        else if (ACTION_TOGGLE_PLAYBACK.equals(action))
        {
            togglePlayback();
        }
        else if (ACTION_PLAY.equals(action))
        {
            play();
        }
        else if (ACTION_PAUSE.equals(action))
        {
            pause();
        }
        else if (ACTION_STOP.equals(action))
        {
            stop();
        }
        
        // Every non-null intent, including an unknown action, keeps the service sticky.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Unlike stopPlayback, teardown here queues no START_RECORD, and the removeMessages calls
        // below drop any pending timer so none fires after destruction.
        playbackState = PlaybackState.STOPPED;
        stopForeground(true);
        
        audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
        audioManager.unregisterRemoteControlClient(remoteControlClient);
        
        releaseAudioFocus();

        if (mediaPlayer != null) {
            // stop() throws IllegalStateException in player states that don't allow it; the
            // exception is swallowed and the reference is dropped either way.
            try
            {
                mediaPlayer.stop();
                mediaPlayer.release();
            }
            catch (IllegalStateException e)
            {
                // ignore
            }
            
            mediaPlayer = null;
        }
        
        handler.removeMessages(KILL_ALARM);
        handler.removeMessages(START_RECORD);
        
        queryHandler.cancelOperation(0);
    }

    /** Adjusts playback to the new audio focus state. */
    @Override
    public void onAudioFocusChange(int focusChange) {
        // Only a session in PLAYING is restarted on gain, so a paused session stays paused; the
        // losses leave playbackState untouched, so a paused player resumes on the next gain.
        switch (focusChange)
        {
            case AudioManager.AUDIOFOCUS_GAIN:
                // resume playback
                focusState = FocusState.FOCUSED;
                
                if (playbackState == PlaybackState.PLAYING && mediaPlayer != null)
                {
                    applyAudioFocusVolume();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // lost focus and can't duck: pause playback
                focusState = FocusState.NO_FOCUS_NO_DUCK;
                
                if (mediaPlayer != null && mediaPlayer.isPlaying())
                {
                    applyAudioFocusVolume();
                }
                break;
            
            // Ducking keeps playback going at 0.1 volume through applyAudioFocusVolume.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // lost focus but allowed to keep playing in quiet mode
                focusState = FocusState.NO_FOCUS_CAN_DUCK;
                
                if (mediaPlayer != null && mediaPlayer.isPlaying())
                {
                    applyAudioFocusVolume();
                }
                break;
        }
    }

    private void togglePlayback() {
        // PREPARING and PLAYING both count as playing here and lead to pause.
        if (playbackState == PlaybackState.PAUSED || playbackState == PlaybackState.STOPPED)
        {
            play();
        }
        else
        {
            pause();
        }

    }

    private void play() {
        // Focus is requested first so that applyAudioFocusVolume and onPrepared see the new
        // focusState; from PREPARING or PLAYING only this request and the remote state below take
        // effect.
        requestAudioFocus();
        
        if (playbackState == PlaybackState.STOPPED)
        {
            startPlayback();
        }
        else if (playbackState == PlaybackState.PAUSED)
        {
            // Resuming leaves the player paused until applyAudioFocusVolume starts it, and that
            // happens only if focus allows.
            playbackState = PlaybackState.PLAYING;
            
            updateForegroundNotification();

            if (mediaPlayer != null)
                applyAudioFocusVolume();
        }
        
        remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
    }

    private void pause() {
        // Only PLAYING moves to PAUSED; in any other state just the remote control state changes.
        if (playbackState == PlaybackState.PLAYING)
        {
            playbackState = PlaybackState.PAUSED;
            
            if (mediaPlayer != null)
                mediaPlayer.pause();
            
            updateForegroundNotification();
        }
        
        remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
    }

    private void stop() {
        stopPlayback();
    }

    private void startPlayback() {
        // Resetting to STOPPED and clearing both timers keeps a restart from inheriting the
        // previous session's kill or record timer; each bail-out below goes through stopPlayback,
        // which queues a fresh START_RECORD.
        playbackState = PlaybackState.STOPPED;
        stopForeground(true);

        handler.removeMessages(KILL_ALARM);
        handler.removeMessages(START_RECORD);
        
        if (alarm == null)
        {
            Log.v(TAG, "No Alarm in intent, bail.");
            
            stopPlayback();
        }
        else
        {
	        Alarm.ChillOut chillOut = alarm.chillOut;
	
	        // A silent chill-out ends the session at once and still leads on to recording.
	        if (chillOut.isSilent())
	        {
	            Log.v(TAG, "No ChillOut in Alarm, bail.");
	            
                stopPlayback();
	        }
                else
	        {
		        Uri musicUri = chillOut.musicTrackUri;
		        int duration = chillOut.duration;
	            
	            if (musicUri == null)
	            {
	                Log.v(TAG, "No MusicTrack in ChillOut, bail.");
	                
	                stopPlayback();
	            }
	            else
	            {
		            Log.v(TAG, "Playing alarm.id=" + alarm.alarmId + " music=" + musicUri);
	
		            try
		            {
		                prepareMediaPlayer();
	
		                mediaPlayer.setDataSource(this, musicUri);
		                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		                // With a positive duration the track loops until KILL_ALARM fires; with
		                // zero or less it plays once and onCompletion ends the session.
		                mediaPlayer.setLooping(duration > 0);
		                // Output starts only in onPrepared; until then the state stays PREPARING.
		                mediaPlayer.prepareAsync();
	
		                playbackState = PlaybackState.PREPARING;
	                
		                updateForegroundNotification();
	
		                audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);
		                audioManager.registerRemoteControlClient(remoteControlClient);
	                
		                remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
		                
		                // Track and bundle details load in the background and refresh the
		                // notification and metadata when they arrive.
		                queryHandler.queryAlarmTrack();
		                
		                // A duration of zero or less returns here, so no KILL_ALARM is armed.
		                if (duration <= 0)
		                	return;
	            }
	            catch (Exception exception)
	            {
	            	// Any failure in preparing, registering or querying stops playback and returns
	            	// before a timer is set.
	            	Log.e(TAG, "Failed to play", exception);
	            	
	            	stopPlayback();
	            	
	            	return;
	            }
		            
		            // Duration is in minutes; for example 20 gives 20 * 60000L = 1,200,000 ms, and
		            // the long literal keeps the product from overflowing int.
		            Message message = handler.obtainMessage(KILL_ALARM, alarm);
		            handler.sendMessageDelayed(message, duration * 60000L);
	            }
            }
        }
    }
    
    private void prepareMediaPlayer() {
        // The player and its listeners are built once; a surviving player is only reset, which
        // returns it to the idle state so setDataSource can be called again.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            // The partial wake lock keeps the CPU running while the player plays with the screen
            // off.
            mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // PLAYING is set before applyAudioFocusVolume, which may still pause the
                    // player when focus is missing.
                    playbackState = PlaybackState.PLAYING;
                    updateForegroundNotification();

                    if (mediaPlayer != null)
                        applyAudioFocusVolume();
                }
            });
            
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    Log.e(TAG, "Error occurred while playing audio.");
                    
                    stopPlayback();

                    return true; // Don't forward error to onCompletion.
                }
            });
            
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Completion is reached only when looping is off, that is for a duration of
                    // zero or less.
                    stopPlayback();
                }
            });
        }
        else
        {
            mediaPlayer.reset();
        }
    }
    
    private void stopPlayback() {
        // Ordering: the state, foreground notification, focus and remote state are cleared first,
        // then the player is stopped and released.
        playbackState = PlaybackState.STOPPED;
        stopForeground(true);
        
        releaseAudioFocus();

        remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
        
        if (mediaPlayer != null)
        {
        	try
        	{
	            // stop and release the media player
	            mediaPlayer.stop();
	            mediaPlayer.release();
        	}
        	catch (IllegalStateException e)
        	{
        		// ignore
        	}
        }
        
        // Nulling the field forces prepareMediaPlayer to build a new player with its listeners on
        // the next start.
        mediaPlayer = null;
        
        // The hand-over to RecordService is delayed a minute, for example 60 * 1000 = 60000 ms;
        // startPlayback and onDestroy remove it if they run first.
        Message message = handler.obtainMessage(START_RECORD, alarm);
        handler.sendMessageDelayed(message, 60 * 1000);
    }
    
    /** Pauses, ducks or plays at full volume depending on the current audio focus state. */
    private void applyAudioFocusVolume() {
        // Callers check that mediaPlayer is non-null before calling this method.
        if (focusState == FocusState.NO_FOCUS_NO_DUCK)
        {
            // Without focus and without ducking playback has to pause.
            if (mediaPlayer.isPlaying())
            {
                mediaPlayer.pause();
            }
            
            return;
        }

        if (focusState == FocusState.NO_FOCUS_CAN_DUCK)
        {
            mediaPlayer.setVolume(.1f, .1f); // we'll be relatively quiet
        }
        else
        {
            mediaPlayer.setVolume(1.0f, 1.0f); // we can be loud
        }
        
        // start/restart it
        if (!mediaPlayer.isPlaying())
        {
            mediaPlayer.start();
        }
    }
    
    /**
     * focusState drops only when the system grants the abandon request; otherwise it stays
     * FOCUSED.
     */
    private void releaseAudioFocus() {
        // Give up the audio focus
        if (focusState == FocusState.FOCUSED && audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
        {
            focusState = FocusState.NO_FOCUS_NO_DUCK;
        }
    }
    
    /**
     * Focus is asked for only when not already held; if the request is denied, focusState keeps
     * its old value.
     */
    private void requestAudioFocus() {
        // Request the audio focus
        if (focusState != FocusState.FOCUSED && audioManager.requestAudioFocus(this,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
        {
            focusState = FocusState.FOCUSED;
        }
    }
    
    private void updateForegroundNotification() {
        // Reusing id 103 makes each call replace the same foreground notification instead of
        // adding another.
        Notification notification = AlarmNotifications.buildChillOutNotification(this, musicTrack, musicBundle, playbackState == PlaybackState.PLAYING);
        
        startForeground(103, notification);
    }
    
    private void startRecordService() {
    	// Stopping the service right after the start runs onDestroy, which clears the remaining
    	// timers.
    	startService(RecordService.getStartNoiseIntent(this, alarm));
    	
    	stopSelf();
    }
    
	/**
	 * Token 1 loads the alarm's track, with the RingtoneSource as cookie; token 2 loads its
	 * bundle, with the track as cookie. Results arrive on the thread that created the handler.
	 */
	private class QueryHandler extends AsyncQueryHandler {
	    
	    public QueryHandler(ContentResolver cr) {
	        super(cr);
	    }

		private void queryAlarmTrack() {
			// Needs a non-null alarm; it is only called from startPlayback after that check.
			RingtoneSource musicType = alarm.chillOut.musicType;

			startQuery(1, musicType
				, MusicTracks.uriForAlarm(alarm.chillOut)
				, MusicTracks.projectionFor(musicType)
				, null
				, null
				, null);
	    }
		
		private void queryTrackBundle(MusicTrack track) {
			startQuery(2, track
				, MusicBundles.uriForId(track.musicBundleId)
				, MusicBundles.projection
				, null
				, null
				, null);
		}

		@Override
	    protected void onQueryComplete(int token, Object cookie, Cursor c) {
	        switch (token) {
	            case 1: {
	            // track
	            	try {
			            // Only the first row is used; the bundle query runs only while no bundle
			            // is loaded and the track's bundle id is not -1.
			            if (c != null && c.moveToFirst())
			            {
				            musicTrack = new MusicTrack.MusicTrackBuilder((RingtoneSource)cookie, c).build();

				            if (musicBundle == null
				        		&& musicTrack.musicBundleId != -1L)
				            {
				            	queryTrackBundle(musicTrack);
				            }
			            }
	            	} finally {
	            		if (c != null) {
	        				c.close();
	        			}
	            	}
	                break;
	            }
	            case 2: {
	            // track bundle
	                musicTrack = (MusicTrack) cookie;
	                
	                try {
	        			if (c != null && c.moveToFirst())
	        			{
	        				musicBundle = new MusicBundle.MusicBundleBuilder(c).build();
	        			}
	                } finally {
	        			if (c != null) {
	        				c.close();
	        			}
	                }
	                break;
                }
	        }
	        
	        
	        // This runs after each query, so a track whose bundle is still loading is shown twice:
	        // first without the bundle, then with it.
	        if (musicTrack == null)
	        {
	        	Log.v(TAG, "MusicTrack not found in database, bail.");
	        }
	        else
	        {
	        	updateForegroundNotification();

		        // Passing true clears earlier metadata, so album and artwork from a previous track
		        // don't linger.
		        RemoteControlClient.MetadataEditor editor = remoteControlClient.editMetadata(true); 
		        editor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, musicTrack.getDisplayTitle(getApplicationContext()));
	        
		        if (musicBundle != null)
		        {
			        editor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, musicBundle.title);
			        
			        if (musicBundle.imagePath != null)
			        {
			        	// BitmapFactory.decodeFile returns null when the file can't be decoded.
			        	editor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK
			        		, BitmapFactory.decodeFile(musicBundle.imagePath.getAbsolutePath()));
			        }
		        }
		        
		        editor.apply();
	        }
	    }
	}
}
