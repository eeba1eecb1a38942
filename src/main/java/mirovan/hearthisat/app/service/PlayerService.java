package mirovan.hearthisat.app.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.KeyEvent;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.images.WebImage;

import java.io.IOException;
import java.util.ArrayList;

import mirovan.hearthisat.app.R;
import mirovan.hearthisat.app.model.TrackModel;
import mirovan.hearthisat.app.receiver.MediaButtonEventReceiver;
import mirovan.hearthisat.app.ui.Application;
import mirovan.hearthisat.app.ui.MainActivity;

/**
 * Bound service that plays a track list either on the local MediaPlayer (MODE_LOCAL) or on a cast
 * receiver through RemoteMediaPlayer (MODE_REMOTE). It keeps a media session and a foreground
 * notification in step with playback, and reports changes as "PLAYER_STATUS_INTENT" broadcasts.
 * Every public control method branches on mPlayerMode, so the mode must be set before those
 * methods are called.
 */
public class PlayerService extends Service implements
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

    /**
     * Remote (cast) mode
     */
    public static final int MODE_REMOTE = 1;

    /**
     * Local mode
     */
    public static final int MODE_LOCAL = 0;

    /**
     * Intent actions carried by the notification buttons and delete intent. They come back through
     * onStartCommand into handleIntent, which compares them without regard to case.
     */
    public static final String ACTION_PLAY = "action_play";

    public static final String ACTION_PAUSE = "action_pause";

    public static final String ACTION_REWIND = "action_rewind";

    public static final String ACTION_FAST_FORWARD = "action_fast_foward";

    public static final String ACTION_STOP = "action_stop";

    /**
     * Service is tied to this id
     */
    private static final int NOTIFY_ID = 1;

    /**
     * 10 Seconds in Milli seconds
     */
    public static final int FAST_FORWARD_TIME = 10000;

    /**
     * 5 Seconds in Milli seconds
     */
    public static final int REWIND_TIME = 5000;
    /**
     * Should the player start playing when it is prepared?
     */
    boolean mShouldPlay = false;
    /**
     * Is player prepared to play?
     */
    boolean mIsPrepared = false;
    /**
     * Tag for logs
     */
    String TAG = "PlayerService";
    /**
     * Reference to Audio Manager
     */
    private AudioManager mAudioManager;
    /**
     * Reference to the Local Player object
     */
    private MediaPlayer mLocalMediaPlayer;
    /**
     * Reference to the Remote Player object
     */
    private RemoteMediaPlayer mRemoteMediaPlayer;
    /**
     * Reference to the Google API Client to communicate with Cast Devices
     */
    private GoogleApiClient mApiClient;
    /**
     * Reference to the Media Session to set up the remotw interface
     */
    private MediaSessionCompat mMediaSession;
    /**
     * Reference to the {@link AudioManager.OnAudioFocusChangeListener} changes to play and pause
     * accordingly
     */
    private AudioManager.OnAudioFocusChangeListener audiofocusChangeListener;
    /**
     * Tracks list
     */
    private ArrayList<TrackModel> mTracks = new ArrayList<>();
    /**
     * Current track index in the track list
     */
    private int mCurrentTrackIndex = 0;
    /**
     * Interface binder
     */
    private final IBinder trackBind = new TrackBinder();
    /**
     * Indicates whether the Remote Player is currently running
     */
    private boolean mRemoteRunning = false;
    /**
     * Indicates whether the Remote Player is currently playing or not
     */
    private boolean mRemoteIsPlaying = false;
    /**
     * Shows whether the Local Player is active(MODE_LOCAL) or the Remote Player
     * (MODE_REMOTE)
     */
    private int mPlayerMode = MODE_LOCAL;

    @Override
    public void onCreate() {

        super.onCreate();

        // Allot memory to the Local Player
        mLocalMediaPlayer = new MediaPlayer();

        // Get AudioManager from the Application Context
        mAudioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        audiofocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                // Both transient and permanent loss pause with permanentStop false. mShouldPlay is
                // kept, so a later AUDIOFOCUS_GAIN resumes through requestPlayer(false).
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                    // Pause playback because another app is reqesting audio focus, but transient
                    pausePlayer(false, false);
                } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                    // Start playback as we have been granted audio focus
                    requestPlayer(false);
                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    // Pause playback because audio focus has been lost
                    pausePlayer(false, false);
                }
            }
        };

        initPlayer();
    }

    /**
     * Initializes the local player
     */

    public void initPlayer() {
        mLocalMediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mLocalMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        // Attach listener to the different states of MediaPlayer
        mLocalMediaPlayer.setOnPreparedListener(this);
        mLocalMediaPlayer.setOnCompletionListener(this);
        mLocalMediaPlayer.setOnErrorListener(this);
        mPlayerMode = MODE_LOCAL;
    }

    /**
     * Sets up the remote player
     *
     * @param apiClient
     *         the google api client
     */

    public void initRemotePlayer(final GoogleApiClient apiClient) {

        mApiClient = apiClient;
        // Remote mode is selected before any setup. If the message channel fails,
        // teardownRemotePlayer switches back to local and clears mApiClient, and no status is
        // requested.
        mPlayerMode = MODE_REMOTE;

        /*
         * Set up remote player
         */

        if (mRemoteMediaPlayer == null) {
            // The listeners are attached only when the remote player is first created. A later
            // call with another client reuses the same player and listeners.
            mRemoteMediaPlayer = new RemoteMediaPlayer();

            /*
             *Listen to any status update from the remote player
             */
            mRemoteMediaPlayer
                    .setOnStatusUpdatedListener(new RemoteMediaPlayer.OnStatusUpdatedListener() {
                        @Override
                        public void onStatusUpdated() {
                            // mRemoteIsPlaying only changes when a status with a media status
                            // arrives. isPng reads it directly in remote mode.
                            MediaStatus mediaStatus = mRemoteMediaPlayer.getMediaStatus();
                            if (mediaStatus != null) {
                                mRemoteIsPlaying = mediaStatus.getPlayerState()
                                        == MediaStatus.PLAYER_STATE_PLAYING;
                            }
                        }
                    });

            /*
             *Listen to any new url from the remote player
             */
            mRemoteMediaPlayer
                    .setOnMetadataUpdatedListener(new RemoteMediaPlayer.OnMetadataUpdatedListener() {
                        @Override
                        public void onMetadataUpdated() {
                            if (mRemoteMediaPlayer.getMediaInfo() != null) {
                                MediaInfo mediaInfo = mRemoteMediaPlayer.getMediaInfo();
                                MediaMetadata metaData = mediaInfo.getMetadata();
                            }
                        }
                    });
        }

        try {
            // Registers the remote player to receive messages on its own namespace over the given
            // client.
            Cast.CastApi.setMessageReceivedCallbacks(mApiClient, mRemoteMediaPlayer.getNamespace(),
                    mRemoteMediaPlayer);
        } catch (IOException e) {
            Log.e(TAG, "Exception while creating media channel", e);
            teardownRemotePlayer();
            return;
        }

        mRemoteMediaPlayer.requestStatus(mApiClient).setResultCallback(
                new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                    @Override
                    public void onResult(RemoteMediaPlayer.MediaChannelResult result) {
                        if (result.getStatus().isSuccess()) {
                            Log.e(TAG, "Successful to request status.");
                        } else {
                            Log.e(TAG, "Failed to request status.");
                        }
                    }
                });

    }

    /**
     * Sets the track list to the current track list. Used to set the tracklist everytime a new
     * track is passed
     *
     * @param theTracks
     *         list of tracks
     * @param trackIndex
     *         position of track to be played
     */

    public void setTrackList(ArrayList<TrackModel> theTracks, int trackIndex) {
        // Stores the caller's list object itself. mIsPrepared is cleared so position and duration
        // read 0 until playTrack prepares the new track.
        mTracks = theTracks;
        mCurrentTrackIndex = trackIndex;
        mIsPrepared = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return trackBind;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false means onRebind is not called when clients bind again.
        return false;
    }

    /**
     * Returns the player's Current position in media
     */
    public int getPosn() {
        // The local player is only queried once prepared, so position, duration and playing state
        // read 0, 0 and false before onPrepared. Remote values come from the last status the
        // receiver sent.
        return mPlayerMode == MODE_LOCAL ? (mIsPrepared ? mLocalMediaPlayer.getCurrentPosition() : 0)
                : (int) mRemoteMediaPlayer.getApproximateStreamPosition();
    }

    /**
     * Returns the player Total Duration of media
     */
    public int getDur() {
        return mPlayerMode == MODE_LOCAL ? (mIsPrepared ? mLocalMediaPlayer.getDuration() : 0)
                : (int) mRemoteMediaPlayer.getStreamDuration();
    }

    /**
     * Returns the player's Playing state
     */
    public boolean isPng() {
        return mPlayerMode == MODE_LOCAL ? (mIsPrepared ? mLocalMediaPlayer.isPlaying() : false)
                : mRemoteIsPlaying;
    }

    /**
     * Pause the player
     *
     * @boolean permanentStop - Whether the player should be paused permanently or should give up
     * audio focus
     * @boolean surpessnotification - Flag to suppress notification
     */
    public void pausePlayer(boolean permanentStop, final boolean surpessnotification) {

        // Only a permanent stop clears mShouldPlay. A non-permanent pause is undone by the next
        // focus gain.
        if (permanentStop) {
            mShouldPlay = false;
        }

        if (mPlayerMode == MODE_LOCAL) {
            // In local mode nothing happens, not even a broadcast or notification update, unless
            // the player is currently playing.
            if (mLocalMediaPlayer.isPlaying()) {
                mLocalMediaPlayer.pause();
                if (mMediaSession != null) {
                    mMediaSession.setPlaybackState(playbackState(PlaybackStateCompat.STATE_PAUSED,
                            getPosn(), 0));
                    mMediaSession.setActive(true);
                }
                broadcastStopPlayback();
                if (!surpessnotification) {
                    buildNotification(generateAction(R.drawable.ic_play_arrow_white_36dp, "",
                            ACTION_PLAY), true);
                }
            }
        } else {
            if (mApiClient.isConnected()) {
                mRemoteMediaPlayer.pause(mApiClient).setResultCallback(
                        new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                            @Override
                            public void onResult(RemoteMediaPlayer.MediaChannelResult result) {
                                Status status = result.getStatus();
                                // In remote mode the broadcast and notification follow only a
                                // successful pause result from the receiver.
                                if (status.isSuccess()) {
                                    broadcastStopPlayback();
                                    if (!surpessnotification) {
                                        buildNotification(generateAction(R.drawable.ic_play_arrow_white_36dp,
                                                "", ACTION_PLAY), true);
                                    }
                                } else {
                                    Log.w(TAG, "Unable to toggle pause: " + status.getStatusCode());
                                }
                            }
                        });
            }
        }
    }

    /**
     * Starts or resumes playback
     */
    private void startPlayer() {

        if (mPlayerMode == MODE_LOCAL) {
            mLocalMediaPlayer.start();
            broadcastStartPlayback();
            buildNotification(generateAction(R.drawable.ic_pause_white_36dp, "",
                    PlayerService.ACTION_PAUSE), false);

            if (mMediaSession != null) {
                mMediaSession.setPlaybackState(playbackState(PlaybackStateCompat.STATE_PLAYING,
                        getPosn(), 1));
                mMediaSession.setActive(true);
            }
        } else {
            if (mApiClient.isConnected()) {
                mRemoteMediaPlayer.play(mApiClient).setResultCallback(
                        new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                            @Override
                            public void onResult(RemoteMediaPlayer.MediaChannelResult result) {
                                Status status = result.getStatus();
                                if (status.isSuccess()) {
                                    broadcastStartPlayback();
                                    buildNotification(generateAction(R.drawable.ic_pause_white_36dp, "",
                                            PlayerService.ACTION_PAUSE), false);
                                } else {
                                    Log.w(TAG, "Unable to toggle play: " + status.getStatusCode());
                                }
                            }
                        });
            }
        }
    }

    /**
     * You need to call this method to explicitly request that this player play media.
     * <p>
     * In local mode, if the stream is prepared and audio focus is granted, this will result in
     * playback starting. In remote mode playback starts once the remote media is running.
     * <p>
     *
     * @boolean shouldPlay - whether to force instant play
     */
    public void requestPlayer(boolean shouldPlay) {

        if (mPlayerMode == MODE_LOCAL) {
            // If the stream is ready, and we have audio focus, it's ok to play now
            if (mIsPrepared) {
                // mShouldPlay is only ever raised here, never lowered. It is cleared only by
                // pausePlayer(true, …) and stopPlayer. A requestPlayer(false), such as the one on
                // focus gain, therefore resumes only if no permanent pause happened in between.
                if (!mShouldPlay && shouldPlay)
                    mShouldPlay = shouldPlay;
                // request focus
                int result = mAudioManager.requestAudioFocus(audiofocusChangeListener,
                        AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                // Playback starts only when both focus is granted and mShouldPlay holds. Otherwise
                // the player stays paused, though focus may already have been obtained.
                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED && mShouldPlay) {
                    startPlayer();
                    return;
                }
            } else {
                Log.e(TAG, "Player isn't prepared");
            }
        } else {
            if (mRemoteRunning) {
                startPlayer();
            }
        }
    }

    /**
     * Call stop player to make the service to stop entirely and remove the notification
     */
    public void stopPlayer() {
        mShouldPlay = false;
        // mIsPrepared is cleared before the session state is set, so getPosn reports the stopped
        // position as 0.
        mIsPrepared = false;

        // The local player is stopped, not reset. It must go through playTrack (reset and prepare)
        // before it can play again.
        if (mPlayerMode == MODE_LOCAL) {
            mLocalMediaPlayer.stop();
            if (mMediaSession != null) {
                mMediaSession.setPlaybackState(playbackState(PlaybackStateCompat.STATE_STOPPED,
                        getPosn(), 0));
                mMediaSession.setActive(true);
            }
        } else {
            teardownRemotePlayer();

        }
        broadcastCompletePlayback();
        mAudioManager.abandonAudioFocus(audiofocusChangeListener);
        // removing notification
        NotificationManager notificationManager = (NotificationManager) getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFY_ID);
        // Drops foreground state and its notification, then ends the service; onDestroy follows.
        stopForeground(true);
        stopSelf();
    }

    /**
     * Seek the player to the set position
     *
     * @param posn
     *         the position to seek to
     */

    public void seek(int posn) {

        // The session state is set before seeking and compares against the current position.
        // Seeking to the current position leaves the state unchanged.
        if (mPlayerMode == MODE_LOCAL) {
            if (mMediaSession != null) {
                if (posn > getPosn()) {
                    mMediaSession
                            .setPlaybackState(playbackState(PlaybackStateCompat.STATE_FAST_FORWARDING,
                                    getPosn(), 1));
                    mMediaSession.setActive(true);
                } else if (posn < getPosn()) {
                    mMediaSession
                            .setPlaybackState(playbackState(PlaybackStateCompat.STATE_REWINDING,
                                    getPosn(), 1));
                    mMediaSession.setActive(true);
                }
            }
            mLocalMediaPlayer.seekTo(posn);
        } else {
            // Remote seeks are dropped when the client is not connected.
            if (mApiClient.isConnected()) {
                mRemoteMediaPlayer.seek(mApiClient, posn);
            }
        }
    }

    /**
     * Fast forward the player seek position by {@value FAST_FORWARD_TIME}
     */
    public int fastFowardPlayer() {
        // getDur and getPosn query the local player only once it is prepared.
        int duration = 0;

        if (mPlayerMode == MODE_LOCAL) {
            duration = getDur();
        } else {
            duration = (int) mRemoteMediaPlayer.getStreamDuration();
        }

        int position = 0;

        if (mPlayerMode == MODE_LOCAL) {
            position = getPosn();
        } else {
            position = (int) mRemoteMediaPlayer.getApproximateStreamPosition();
        }

        int newPosition = 0;

        if (mPlayerMode == MODE_REMOTE || mIsPrepared) {
            // Skips ahead by FAST_FORWARD_TIME unless that reaches the end. For example, at 60000
            // of 180000 it seeks to 70000. At 170000, 180000 is not below the duration, so it
            // reports 180000 and pauses permanently instead of seeking.
            if (position + FAST_FORWARD_TIME < duration) {
                newPosition = position + FAST_FORWARD_TIME;
                seek(newPosition);
            } else {
                newPosition = duration;
                pausePlayer(true, false); // Put the player on pause
            }
        }
        return newPosition;
    }

    /**
     * Rewind the player seek position by {@value REWIND_TIME}
     */
    public int rewindPlayer() {
        int position = 0;

        if (mPlayerMode == MODE_LOCAL) {
            position = getPosn();
        } else {
            position = (int) mRemoteMediaPlayer.getApproximateStreamPosition();
        }

        int newPosition = 0;

        if (mPlayerMode == MODE_REMOTE || mIsPrepared) {
            // Clamps at the start. For example, 12000 becomes 7000, while 3000 and exactly 5000
            // both become 0.
            if (position - REWIND_TIME > 0) {
                newPosition = position - REWIND_TIME;
            } else {
                newPosition = 0;
            }
            seek(newPosition);
        }
        return newPosition;
    }

    /**
     * Play the current track in the playlist
     */
    public void playTrack() {

        Intent playbackIntent = new Intent("PLAYER_STATUS_INTENT");

        if (mPlayerMode == MODE_LOCAL) {
            // reset puts the MediaPlayer back in its idle state, the only state in which
            // setDataSource is accepted. mIsPrepared is cleared because onPrepared has not run for
            // the new source.
            mLocalMediaPlayer.reset();
            mIsPrepared = false;
            try {
                mLocalMediaPlayer.setDataSource(mTracks.get(mCurrentTrackIndex).getStream());
                mLocalMediaPlayer.prepareAsync();
                playbackIntent.putExtra("IS_PREPARING", true);
                getApplicationContext().sendBroadcast(playbackIntent);
                Log.d(TAG, "IS_PREPARING");
            } catch (Exception e) {
                Log.e("PLAYER SERVICE", "Error setting data source", e);
                broadcastStopPlayback();
            }
        } else {
            // The remote receiver is given the stream URL with a fixed "audio/mp3" content type,
            // plus title, artist and image from the current track.
            MediaInfo mediaInfo = new MediaInfo.Builder(mTracks.get(mCurrentTrackIndex).getStream())
                    .setContentType("audio/mp3")
                    .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                    .setMetadata(getCastMetadata(mTracks.get(mCurrentTrackIndex))).build();
            try {
                if (mApiClient.isConnected()) {
                    // Loads with autoplay true. mRemoteRunning is set only on a successful result
                    // and cleared if load throws.
                    mRemoteMediaPlayer.load(mApiClient, mediaInfo, true).setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                        @Override
                        public void onResult(RemoteMediaPlayer.MediaChannelResult result) {
                            if (result.getStatus().isSuccess()) {
                                mRemoteRunning = true;
                                requestPlayer(true);
                                Log.d(TAG, "Media loaded successfully");
                            }
                        }
                    });
                }
            } catch (IllegalStateException e) {
                mRemoteRunning = false;
                Log.e(TAG, "Problem occurred with media during loading", e);
            } catch (Exception e) {
                mRemoteRunning = false;
                Log.e(TAG, "Problem opening media during loading", e);
            }
            // Runs right after load is issued, before its callback. It only starts playback if
            // mRemoteRunning is still true from an earlier successful load. The callback calls
            // requestPlayer(true) again once this load succeeds.
            requestPlayer(true);
        }
    }

    /**
     * Getter to for the entire tracklist.
     *
     * @return A list of all the tracks
     */

    public ArrayList<TrackModel> getTrackList() {
        return mTracks;
    }

    /**
     * Client interface to firstly, the configuration of the ArrayList, and secondly, the position
     * of the current track
     *
     * @return The currently playing track
     */
    public TrackModel getTrack() {
        // Returns null for a null or empty list. Otherwise it assumes mCurrentTrackIndex is within
        // range.
        return mTracks != null && mTracks.size() != 0 ? mTracks.get(mCurrentTrackIndex) : null;
    }

    /**
     * Play next track in the playlist
     */

    public void nextTrack() {

        // The completion broadcast and permanent pause come before the index changes, so the
        // current track is stopped first.
        broadcastCompletePlayback();
        pausePlayer(true, false);

        // On the last track, nothing further is played after the pause above.
        if (mCurrentTrackIndex < mTracks.size() - 1) {
            mCurrentTrackIndex++;
            playTrack();
        }
    }

    /**
     * Play the previous track in the play list
     */

    public void previousTrack() {

        broadcastCompletePlayback();
        pausePlayer(true, false);

        // Decrement the current track
        if (mCurrentTrackIndex > 0) {
            mCurrentTrackIndex--;
        }
        // Runs even when the index was already 0, so "previous" on the first track restarts it.
        playTrack();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The track only advances when the player reports a position above zero at completion.
        if (mLocalMediaPlayer.getCurrentPosition() > 0) {

            nextTrack();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        mp.reset();
        broadcastCompletePlayback();
        // Returning false makes MediaPlayer also call onCompletion after this error.
        return false;
    }

    /**
     * Mark that the player has been prepared and can now be requested to play
     *
     * @param mp
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        // requestPlayer(true) sets mShouldPlay, so every prepared track starts as soon as audio
        // focus is granted.
        mIsPrepared = true;
        // Call the appropriate listener on play request
        requestPlayer(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleIntent(intent);
        // handleIntent processes notification actions, and the start mode returned is whatever
        // Service's default gives.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Stop the player before destroying the service
        stopPlayer();
        // stopPlayer has already run stop on the local player. The player is reset and released
        // here, and the field is nulled, so no method that touches mLocalMediaPlayer may run after
        // destroy.
        mIsPrepared = false;
        mLocalMediaPlayer.stop();
        mLocalMediaPlayer.reset();
        mLocalMediaPlayer.release();
        mLocalMediaPlayer = null;
        if (mMediaSession != null) {
            mMediaSession.release();
        }
    }

    /**
     * Broadcasts the start of the playback
     */
    private void broadcastStartPlayback() {
        Intent playbackIntent = new Intent("PLAYER_STATUS_INTENT");
        playbackIntent.putExtra("IS_PLAYING", true);
        getApplicationContext().sendBroadcast(playbackIntent);
        Log.d(TAG, "IS_PLAYING");
    }

    /**
     * Broadcasts the stop of the playback
     */
    private void broadcastStopPlayback() {
        Intent playbackIntent = new Intent("PLAYER_STATUS_INTENT");
        playbackIntent.putExtra("IS_PAUSED", true);
        getApplicationContext().sendBroadcast(playbackIntent);
        Log.d(TAG, "IS_PAUSED");
    }

    /**
     * Broadcasts the complete playing of the track
     */
    private void broadcastCompletePlayback() {
        Intent playbackIntent = new Intent("PLAYER_STATUS_INTENT");
        playbackIntent.putExtra("IS_COMPLETED", true);
        getApplicationContext().sendBroadcast(playbackIntent);
        Log.d(TAG, "IS_COMPLETED");
    }

    /**
     * Broadcasts that the app should be closed
     */
    private void broadcastCloseApp() {
        Intent playbackIntent = new Intent("PLAYER_STATUS_INTENT");
        playbackIntent.putExtra("IS_CLOSED", true);
        getApplicationContext().sendBroadcast(playbackIntent);
        Log.d(TAG, "IS_CLOSES");
    }

    private void teardownRemotePlayer() {

        // Switches back to local first, so every later control call targets the local player.
        // mApiClient is cleared whether or not it was connected.
        mPlayerMode = MODE_LOCAL;

        if (mApiClient != null) {
            if (mApiClient.isConnected()) {
                mRemoteMediaPlayer.stop(mApiClient).setResultCallback(
                        new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {

                            @Override
                            public void onResult(RemoteMediaPlayer.MediaChannelResult result) {
                                Status status = result.getStatus();
                                if (!status.isSuccess()) {
                                    Log.w(TAG, "Unable to stop remote playback: " + status.getStatusCode());
                                }
                            }
                        });
            }
            mApiClient = null;
        }
    }

    /**
     * Builds the service notification
     */
    private void buildNotification(final NotificationCompat.Action action, final boolean stopForeground) {

        // Returns when there is no list or the index is past its end, so a stale index never
        // reaches get().
        if (mTracks == null || mTracks.size() <= mCurrentTrackIndex) {
            return;
        }

        final TrackModel track = mTracks.get(mCurrentTrackIndex);

        // The pending intent for the notifiation to fire when tapped
        Intent notIntent = new Intent(this, MainActivity.class);
        notIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        final PendingIntent pendInt = PendingIntent.getActivity(this, 0, notIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Pending intent to fire when notification is cancelled
        Intent deleteIntent = new Intent(getApplicationContext(), PlayerService.class);
        // Swiping the notification away sends ACTION_STOP to this service.
        deleteIntent.setAction(ACTION_STOP);
        final PendingIntent pendingDeleteIntent = PendingIntent
                .getService(getApplicationContext(),
                        NOTIFY_ID, deleteIntent, 0);

        final android.support.v7.app.NotificationCompat.Builder builder =
                new android.support.v7.app.NotificationCompat.Builder(this);

        if (mMediaSession == null) {
            // The session is created lazily on the first notification and then reused for the life
            // of the service. Before that, the session updates elsewhere are skipped by their null
            // checks.
            mMediaSession = new MediaSessionCompat(this, getString(R.string.app_name)
                    , new ComponentName(this, MediaButtonEventReceiver.class), pendInt);
            mMediaSession
                    .setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
            mMediaSession.setCallback(new MediaSessionCompat.Callback() {
                @Override
                public void onPause() {
                    super.onPause();
                    Log.e(TAG, "onPause");

                    pausePlayer(true, false);
                }

                @Override
                public void onPlay() {
                    super.onPlay();
                    Log.e(TAG, "onPlay");

                    requestPlayer(true);
                }

                @Override
                public void onFastForward() {
                    super.onFastForward();
                    Log.e(TAG, "onFastForward");

                    fastFowardPlayer();
                }

                @Override
                public void onRewind() {
                    super.onRewind();
                    Log.e(TAG, "onRewind");

                    rewindPlayer();
                }

                @Override
                public void onStop() {
                    super.onStop();
                    Log.e(TAG, "onStop");
                    stopPlayer();
                }

                @Override
                public void onSkipToNext() {
                    super.onSkipToNext();
                    Log.e(TAG, "onSkipToNext");

                    nextTrack();
                }

                @Override
                public void onSkipToPrevious() {
                    super.onSkipToPrevious();
                    Log.e(TAG, "onSkipToPrevious");

                    previousTrack();
                }

                @Override
                public void onSeekTo(long pos) {
                    super.onSeekTo(pos);
                    Log.e(TAG, "onSeekTo");

                    seek((int) pos);
                }

                @Override
                public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
                    super.onMediaButtonEvent(mediaButtonIntent);
                    Log.e(TAG, "onMediaButtonEvent");

                    // Only ACTION_DOWN of PLAY and PAUSE keys is handled here, which avoids acting
                    // twice per press. Other keys return false.
                    KeyEvent ke = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    if (ke != null && ke.getAction() == KeyEvent.ACTION_DOWN) {
                        if (ke.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY) {
                            onPlay();
                            return true;
                        }
                        if (ke.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                            onPause();
                            return true;
                        }
                    }
                    return false;
                }
            });
        }


        // The notification is only built inside the image request callbacks, on success or on
        // error. A track with an empty image string goes straight to the error callback, which
        // builds it without a large icon.
        ImageRequest request = new ImageRequest(track.getImg(), new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(final Bitmap response) {

                // getLength() is multiplied by 1000 because METADATA_KEY_DURATION is in
                // milliseconds; for example, 240 becomes 240000.
                MediaMetadataCompat mediaMetadata = new MediaMetadataCompat.Builder()
                        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, mTracks.get(mCurrentTrackIndex).getName())
                        .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, mTracks.get(mCurrentTrackIndex).getAuthor_name())
                        .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, mTracks.get(mCurrentTrackIndex).getImg())
                        .putString(MediaMetadataCompat.METADATA_KEY_ART_URI, mTracks.get(mCurrentTrackIndex).getImg())
                        .putLong(MediaMetadataCompat.METADATA_KEY_DURATION
                                , mTracks.get(mCurrentTrackIndex).getLength() * 1000)
                        .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, response)
                        .build();
                mMediaSession.setMetadata(mediaMetadata);
                mMediaSession.setActive(true);
                // Compact view indices 0, 1 and 2 are the three actions added below, in order:
                // rewind, the passed play/pause action, and fast forward.
                builder.setContentIntent(pendInt)
                        .setSmallIcon(R.drawable.ic_play_arrow_white_36dp)
                        .setStyle(new android.support.v7.app.NotificationCompat.MediaStyle()
                                .setMediaSession(mMediaSession.getSessionToken())
                                .setShowActionsInCompactView(0, 1, 2))
                        .setColor(getResources().getColor(R.color.dark_color))
                        .setShowWhen(false)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(track.getName())
                        .setSubText(track.getAuthor_name())
                        .setDeleteIntent(pendingDeleteIntent)
                        .setGroup(getString(R.string.app_name))
                        .setGroupSummary(true)
                        .addAction(generateAction(R.drawable.ic_fast_rewind_white_36dp, "", PlayerService.ACTION_REWIND))
                        .addAction(action)
                        .addAction(generateAction(R.drawable.ic_fast_forward_white_36dp, "", PlayerService.ACTION_FAST_FORWARD));
                builder.setLargeIcon(response);
                startForeground(NOTIFY_ID, builder.getNotification());
                // startForeground always runs first, so the notification is posted or updated.
                // With stopForeground true (the paused case), stopForeground(false) then lets
                // the service leave the foreground while the notification stays visible and
                // can be swiped away.
                if (stopForeground) {
                    PlayerService.this.stopForeground(false);
                }
            }
        }, 0, 0, null, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                MediaMetadataCompat mediaMetadata = new MediaMetadataCompat.Builder()
                        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, mTracks.get(mCurrentTrackIndex).getName())
                        .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, mTracks.get(mCurrentTrackIndex).getAuthor_name())
                        .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, mTracks.get(mCurrentTrackIndex).getImg())
                        .putString(MediaMetadataCompat.METADATA_KEY_ART_URI, mTracks.get(mCurrentTrackIndex).getImg())
                        .putLong(MediaMetadataCompat.METADATA_KEY_DURATION
                                , mTracks.get(mCurrentTrackIndex).getLength() * 1000)
                        .build();
                mMediaSession.setMetadata(mediaMetadata);
                mMediaSession.setActive(true);
                builder.setContentIntent(pendInt)
                        .setSmallIcon(R.drawable.ic_play_arrow_white_36dp)
                        .setStyle(new android.support.v7.app.NotificationCompat.MediaStyle()
                                .setMediaSession(mMediaSession.getSessionToken())
                                .setShowActionsInCompactView(0, 1, 2))
                        .setColor(getResources().getColor(R.color.dark_color))
                        .setShowWhen(false)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(track.getName())
                        .setSubText(track.getAuthor_name())
                        .setDeleteIntent(pendingDeleteIntent)
                        .setGroup(getString(R.string.app_name))
                        .setGroupSummary(true)
                        .addAction(generateAction(R.drawable.ic_fast_rewind_white_36dp, "", PlayerService.ACTION_REWIND))
                        .addAction(action)
                        .addAction(generateAction(R.drawable.ic_fast_forward_white_36dp, "", PlayerService.ACTION_FAST_FORWARD));
                startForeground(NOTIFY_ID, builder.getNotification());
                if (stopForeground) {
                    PlayerService.this.stopForeground(false);
                }
            }
        });
        if (track.getImg().length() > 0) {
            Application.getInstance()

                    .getRequestQueue().add(request);
        } else {
            request.deliverError(new VolleyError());
        }
    }

    private NotificationCompat.Action generateAction(int icon, String title, String intentAction) {
        Intent intent = new Intent(getApplicationContext(), PlayerService.class);
        intent.setAction(intentAction);
        // All button intents share request code NOTIFY_ID. They still yield distinct
        // PendingIntents because each Intent has a different action, and the action is part of
        // intent equality.
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), NOTIFY_ID, intent, 0);
        return new NotificationCompat.Action.Builder(icon, title, pendingIntent).build();
    }

    /**
     * Returns the metadata of the remote media
     *
     * @param currentTrack
     *         The TrackModel object representing the current track
     * @return The metadata of the current track
     */

    private MediaMetadata getCastMetadata(TrackModel currentTrack) {
        MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
        mediaMetadata.putString(MediaMetadata.KEY_TITLE, currentTrack.getName());
        mediaMetadata.putString(MediaMetadata.KEY_ARTIST, currentTrack.getAuthor_name());
        mediaMetadata.addImage(new WebImage(Uri.parse(currentTrack.getImg())));
        return mediaMetadata;
    }

    /**
     * Returns the playback state for the java object
     * <p>
     * <p>The playback state for initialisation of the media session</p>
     *
     * @return the base playback state
     */

    public PlaybackStateCompat playbackState(int state, long position, float playbackSpeed) {
        // Speed is passed as 1 while playing or seeking and 0 when paused or stopped, so the
        // session extrapolates position only while moving.
        return new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE
                        | PlaybackStateCompat.ACTION_SEEK_TO
                        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                        | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
                .setState(state, position, playbackSpeed).build();
    }

    private void handleIntent(Intent intent) {
        // Starts without an action, including a null intent, do nothing here.
        if (intent == null || intent.getAction() == null) {
            return;
        }

        String action = intent.getAction();

        if (action.equalsIgnoreCase(ACTION_PLAY)) {
            requestPlayer(true);
        } else if (action.equalsIgnoreCase(ACTION_PAUSE)) {
            pausePlayer(true, false);
        } else if (action.equalsIgnoreCase(ACTION_FAST_FORWARD)) {
            fastFowardPlayer();
        } else if (action.equalsIgnoreCase(ACTION_REWIND)) {
            rewindPlayer();
        } else if (action.equalsIgnoreCase(ACTION_STOP)) {
            // Unlike stopPlayer, this branch neither calls stopSelf nor resets the player. The
            // service stays alive with its current track, and only the notification, foreground
            // state and audio focus are dropped.
            pausePlayer(true, true);
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(NOTIFY_ID);
            stopForeground(true);

            if (mAudioManager != null) {
                mAudioManager.abandonAudioFocus(audiofocusChangeListener);
            }
        }
    }

    /**
     * Class for clients to access. Because we know this service always runs in the
     * same process as its clients, we don't need to deal with IPC.
     */
    public class TrackBinder extends Binder {

        /**
         * Clients bound in the same process get the service instance directly.
         */
        public PlayerService getService() {
            return PlayerService.this;
        }
    }
}
