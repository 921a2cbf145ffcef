/*
 * Plays a book's playlist, one track at a time, through a single MediaPlayer, and exposes it
 * through a MediaSessionCompat so media buttons, the notification and bound clients all drive
 * playback through the inner MediaSessionCallback. The current book is a static field on
 * PlaybackFragment that this code reads and updates: the playlist position, the track position and
 * the track URL. The callback keeps the playback state (STOPPED, CONNECTING, PLAYING or PAUSED).
 * onPlay prepares a track asynchronously, and onPrepared then either starts it or, when the
 * service was restarted without a book, leaves it paused at the saved position. While a track
 * plays, a Timer task republishes the position every second and saves it, and pause, stop and
 * destroy release the locks, the noisy receiver and the foreground status.
 */
package com.fenrevel.audiobooks2.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import com.fenrevel.audiobooks2.Book;
import com.fenrevel.audiobooks2.MainActivity;
import com.fenrevel.audiobooks2.R;
import com.fenrevel.audiobooks2.commands.LastBookLoader;
import com.fenrevel.audiobooks2.commands.PlaylistGetter;
import com.fenrevel.audiobooks2.database.UpdateTrackAndTimeInTableThread;
import com.fenrevel.audiobooks2.fragments.PlaybackFragment;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own prepared and completion listener: onPrepared decides between starting the track
 * and restoring a paused position, and onCompletion advances through onSkipToNext, so a finished
 * track plays the next one, or stops after the last.
 */
public final class PlayerService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener {

    /**
     * One ID is used by the placeholder notifications, by startForeground while playing and by the
     * paused notify, so each replaces the same notification.
     */
    private final int NOTIFICATION_ID = 404;
    /**
     * Created as a channel in onCreate on Android O and later; every builder in this class posts
     * to it.
     */
    private final String NOTIFICATION_DEFAULT_CHANNEL_ID = "player_service_channel";

    private AudioManager audioManager;
    private MediaSessionCompat mediaSession;
    /**
     * Built only on O and later. On older releases it stays null, and the listener-based focus
     * calls are used instead.
     */
    private AudioFocusRequest audioFocusRequest;
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;
    /**
     * Reused across tracks, so any key that is not written again keeps its last value; if
     * getTrackTitle throws, the previous track's title stays in the metadata.
     */
    private final MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();
    /**
     * The allowed actions are fixed once here. Each publish only changes the state and position,
     * always with a playback speed of 1.
     */
    private final PlaybackStateCompat.Builder stateBuilder =
            new PlaybackStateCompat.Builder().setActions(
                    PlaybackStateCompat.ACTION_PLAY |
                            PlaybackStateCompat.ACTION_PAUSE |
                            PlaybackStateCompat.ACTION_PLAY_PAUSE |
                            PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                            PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                            PlaybackStateCompat.ACTION_STOP);
    private MediaPlayer mediaPlayer;
    /**
     * True from a granted focus request until onStop abandons focus, so repeated plays do not
     * request focus again.
     */
    private boolean audioFocusRequested = false;
    /**
     * Set by checkBook when the service starts with no book loaded; onPrepared reads and clears it
     * so the reloaded track waits paused at its saved position instead of starting.
     */
    private boolean isServiceRestarted = false;
    public static final String SET_SPEED = "set_speed";
    /**
     * Key of the float that onCustomAction reads from the extras. The action name is not checked,
     * so any custom action that carries this key changes the speed.
     */
    public static final String SPEED = "speed";
    /**
     * The one callback instance is shared by the session, the focus listener, the noisy receiver,
     * the timer task and onPrepared, so its currentState is the service's single playback state.
     */
    public MediaSessionCallback mediaSessionCallback = new MediaSessionCallback();

    @Override
    public void onCreate() {
        super.onCreate();

        // On O and later, a service started with startForegroundService must call startForeground
        // soon after, so a placeholder with empty text is posted here. getNotification later
        // replaces it under the same ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    NOTIFICATION_DEFAULT_CHANNEL_ID,
                    getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager notificationManager = (NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);

            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            // Without delayed gain, a request is either granted or refused at once.
            // setWillPauseWhenDucked(true) makes the system report ducking to the listener instead
            // of lowering the volume, and the listener then pauses.
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setOnAudioFocusChangeListener(audioFocusChangeListener)
                    .setAcceptsDelayedFocusGain(false)
                    .setWillPauseWhenDucked(true)
                    .setAudioAttributes(attributes)
                    .build();

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this,
                    NOTIFICATION_DEFAULT_CHANNEL_ID)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_round))
                    .setSmallIcon(android.R.drawable.ic_media_pause)
                    .setContentTitle("")
                    .setContentText("")
                    .setShowWhen(false)
                    .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY)
                    .setGroup(getString(R.string.app_name))
                    .setGroupSummary(false)
                    .setDefaults(Notification.DEFAULT_ALL);

            startForeground(NOTIFICATION_ID, builder.build());
        }

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        mediaSession = new MediaSessionCompat(this, "PlayerService");

        // These flags let the session receive hardware media buttons and transport controls, which
        // reach MediaSessionCallback.
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        mediaSession.setCallback(mediaSessionCallback);

        Context appContext = getApplicationContext();

        Intent activityIntent = new Intent(appContext, MainActivity.class);
        // The request code is the current time cast to int; the pending intent opens MainActivity
        // when the system's media controls are tapped.
        mediaSession.setSessionActivity(PendingIntent.getActivity(appContext,
                (int) System.currentTimeMillis(), activityIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        // Media-button broadcasts go to MediaButtonReceiver, which restarts this service with the
        // intent; onStartCommand then hands the intent to handleIntent.
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null,
                appContext, MediaButtonReceiver.class);
        mediaSession.setMediaButtonReceiver(PendingIntent.getBroadcast(appContext, 0,
                mediaButtonIntent, 0));

        // A single player is used for the service's whole life: prepareToPlay and onStop reset it
        // between tracks, and only onDestroy releases it.
        mediaPlayer = new MediaPlayer();

        // Sets the legacy music stream, matching the STREAM_MUSIC focus request used below O.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);

        Log.d("AudioBooks", "onCreate PlayerService ");
    }

    /**
     * Idempotent both ways: a second acquire while a lock is held does nothing, and a release with
     * no held lock does nothing, so pause, stop and destroy can each call it.
     */
    private void setWakeLock(boolean isWakeLock) {
        if (isWakeLock) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

            // A partial wake lock keeps the CPU running with the screen off while playing. A new
            // lock is created on each acquire, unless the last one is still held.
            if (wakeLock == null || !wakeLock.isHeld()) {
                wakeLock = powerManager.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "MyWakelockTag");
                wakeLock.acquire();
            }
        } else {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
        Log.d("AudioBooks", "wakeLock " + isWakeLock);
    }

    /**
     * The Wi-Fi manager comes from the application context, and the lock follows the same
     * hold-or-release rules as setWakeLock.
     */
    private void setWifiLock(boolean isWifiLock) {
        if (isWifiLock) {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // Keeps Wi-Fi up so streamed tracks continue with the screen off. A lock still held
            // is kept.
            if (wifiLock == null || !wifiLock.isHeld()) {
                wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "MyWifiLock");
                wifiLock.acquire();
            }
        } else {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        Log.d("AudioBooks", "wifiLock " + isWifiLock);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this,
                    NOTIFICATION_DEFAULT_CHANNEL_ID)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_round))
                    .setSmallIcon(android.R.drawable.ic_media_pause)
                    .setContentTitle("")
                    .setContentText("")
                    .setShowWhen(false)
                    .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY)
                    .setGroup(getString(R.string.app_name))
                    .setGroupSummary(false)
                    .setDefaults(Notification.DEFAULT_ALL);
            startForeground(NOTIFICATION_ID, builder.build());
        }
        // Turns a media-button key event in the intent into the matching callback call, such as
        // onPlay or onPause.
        MediaButtonReceiver.handleIntent(mediaSession, intent);

        // Checks on each start so a restart after the book was cleared reloads it before any
        // button takes effect.
        checkBook();

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * With no book in memory, shows CONNECTING and reloads. While CONNECTING, onPlay does not
     * prepare, and skip and seek are ignored, until onPrepared sets PAUSED.
     */
    private void checkBook() {
        if (PlaybackFragment.book == null) {
            isServiceRestarted = true;
            mediaSession.setActive(true);
            mediaSessionCallback.setState(PlaybackStateCompat.STATE_CONNECTING);
            mediaSession.setPlaybackState(
                    stateBuilder.setState(mediaSessionCallback.getState(),
                            PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1)
                            .build());
            loadLastBook();
        }
    }

    /**
     * The first of two asynchronous steps: the last book is loaded, then its playlist. A book with
     * a null title ends the chain, and the state stays CONNECTING.
     */
    private void loadLastBook() {
        LastBookLoader loader = new LastBookLoader(getApplicationContext());
        loader.setOnLoadListener(new LastBookLoader.OnLoadListener() {
            @Override
            public void onLoaded(Book book) {
                if (book.title != null) {
                    getPlaylist(book);
                }
            }
        });
        loader.execute();
    }

    /**
     * The second step stores the loaded book as the shared current book and prepares its current
     * track. onPrepared then sees isServiceRestarted and restores the saved position without
     * starting.
     */
    private void getPlaylist(final Book book) {
        PlaylistGetter loader = new PlaylistGetter(getApplicationContext(), book);
        loader.setOnLoadListener(new PlaylistGetter.OnLoadListener() {
            @Override
            public void onLoaded(Book book) {
                if (book.title != null) {
                    PlaybackFragment.book = book;
                    try {
                        // getTrackUrl throws IndexOutOfBoundsException when the playlist position
                        // is out of range, and that case stops instead of staying CONNECTING.
                        mediaSessionCallback.prepareToPlay(PlaybackFragment.book.getTrackUrl());
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                        mediaSessionCallback.onStop();
                    }
                }
            }
        });
        loader.execute();
    }

    /*
        Pauses on focus loss; resumes on regaining focus only after a transient duck.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener =
            new AudioManager.OnAudioFocusChangeListener() {
                // Example: a transient duck while playing pauses and sets isFocusLost, and the
                // next GAIN resumes. A full or transient loss pauses without the flag, so a later
                // GAIN leaves playback paused.
                public void onAudioFocusChange(int focusChange) {
                    switch (focusChange) {
                        case AudioManager.AUDIOFOCUS_GAIN:
                            Log.d("AudioBooks", "AUDIOFOCUS_GAIN ");
                            if (isFocusLost) {
                                mediaSessionCallback.onPlay();
                                isFocusLost = false;
                            }
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            Log.d("AudioBooks", "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK ");
                            // A duck while already paused sets no flag, so regaining focus does
                            // not start a track the user paused.
                            if (mediaSessionCallback.getState() == PlaybackStateCompat.STATE_PLAYING) {
                                mediaSessionCallback.onPause();
                                isFocusLost = true;
                            }
                            break;
                        default:
                            Log.d("AudioBooks", "AUDIOFOCUS_default ");
                            if (mediaSessionCallback.getState() == PlaybackStateCompat.STATE_PLAYING) {
                                mediaSessionCallback.onPause();
                            }
                            break;
                    }
                }

                // Belongs to this anonymous listener instance, is set only by the duck branch and
                // is cleared when the resume happens.
                private boolean isFocusLost = false;
            };

    /*
        Pauses playback when the audio output becomes noisy (e.g. headphones unplugged)
     */
    private final BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                mediaSessionCallback.onPause();
            }
        }
    };

    class MediaSessionCallback extends MediaSessionCompat.Callback {
        /**
         * In milliseconds: the first position update comes one second after the updater starts,
         * and then one comes every second.
         */
        private final int DELAY_FIRST_TIME = 1000;
        private final int UPDATE_TIME = 1000;
        private CirclePlaybackStateUpdater circlePlaybackStateUpdater;
        private Timer circlePlaybackStateTimer;
        /**
         * The URL last passed to prepareToPlay. onPlay compares it with the book's current track
         * URL to tell a plain resume from a track that changed while paused.
         */
        private String currentUrl;

        private static final String HTTP_STR = "http";
        /**
         * Starts STOPPED. Only this class, checkBook and onPrepared change it, and the code takes
         * it as the truth about what the player is doing.
         */
        private int currentState = PlaybackStateCompat.STATE_STOPPED;

        public int getState() {
            return currentState;
        }

        public void setState(int state) {
            this.currentState = state;
        }

        /**
         * Example: after a pause on the same track, the player resumes at once. After onSkipToNext
         * while paused, the URL differs, so the new track is prepared and onPrepared starts it.
         */
        @Override
        public void onPlay() {

            // Focus is requested once per play session. The flag is set once focus is granted and
            // cleared only by onStop, which abandons focus. If focus is not granted, playback does
            // not start, and the next play asks again.
            if (!audioFocusRequested) {
                int audioFocusResult;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    audioFocusResult = audioManager.requestAudioFocus(audioFocusRequest);
                } else {
                    audioFocusResult = audioManager.requestAudioFocus(audioFocusChangeListener,
                            AudioManager.STREAM_MUSIC,
                            AudioManager.AUDIOFOCUS_GAIN);
                }
                if (audioFocusResult != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                    return;
                audioFocusRequested = true;
            }
            mediaSession.setActive(true);

            // While CONNECTING, a prepare is already under way, so only focus and session
            // activation happen here.
            boolean play = mediaPlayer != null & currentState != PlaybackStateCompat.STATE_CONNECTING;

            if (play) {
                // PAUSED resumes the already prepared player while it holds the current playlist
                // entry. Any other case, including PLAYING when called from skip and a skip made
                // while paused, prepares the current entry from scratch, and onPrepared starts it.
                if (currentState == PlaybackStateCompat.STATE_PAUSED
                        && PlaybackFragment.book.getTrackUrl().equals(currentUrl)) {
                    registerReceiver(becomingNoisyReceiver,
                            new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
                    mediaPlayer.start();
                    mediaSessionCallback.setState(PlaybackStateCompat.STATE_PLAYING);
                    mediaSession.setPlaybackState(
                            stateBuilder.setState(mediaSessionCallback.getState(),
                                    mediaPlayer.getCurrentPosition(), 1,
                                    SystemClock.elapsedRealtime()).build());
                    refreshNotificationAndForegroundStatus(mediaSessionCallback.getState());
                } else {
                    Context appContext = getApplicationContext();

                    // Starting the service by itself keeps it running when clients unbind. On O
                    // and later, onStartCommand then posts the required foreground notification.
                    Intent intent = new Intent(appContext, PlayerService.class);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ContextCompat.startForegroundService(appContext, intent);
                    } else {
                        startService(intent);
                    }

                    registerReceiver(becomingNoisyReceiver,
                            new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
                    // CONNECTING is published before preparing so controllers show loading, and
                    // skip, seek and further plays are held off until onPrepared.
                    currentState = PlaybackStateCompat.STATE_CONNECTING;
                    mediaSession.setPlaybackState(
                            stateBuilder.setState(currentState, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1)
                                    .build());
                    try {
                        prepareToPlay(PlaybackFragment.book.getTrackUrl());
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                        onStop();
                    }
                    // A track that could not be prepared has stopped playback; nothing is held.
                    if (currentState == PlaybackStateCompat.STATE_STOPPED)
                        return;
                }
                // Stopping before starting ensures that only one timer runs after repeated plays
                // or skips.
                stopCirclePlaybackStateUpdater();
                startCirclePlaybackStateUpdater();
                // The locks are taken on both paths, including while the track is still preparing,
                // and are released by onPause and onStop.
                setWakeLock(true);
                setWifiLock(true);
            }
        }

        @Override
        public void onPause() {
            stopCirclePlaybackStateUpdater();

            if (mediaPlayer != null && currentState == PlaybackStateCompat.STATE_PLAYING) {
                mediaPlayer.pause();
                unregisterReceiver(becomingNoisyReceiver);
                setWakeLock(false);
                setWifiLock(false);
                currentState = PlaybackStateCompat.STATE_PAUSED;
                // The paused position is published with the current clock time, so controllers
                // show a fixed position.
                mediaSession.setPlaybackState(
                        stateBuilder.setState(mediaSessionCallback.getState(),
                                mediaPlayer.getCurrentPosition(), 1,
                                SystemClock.elapsedRealtime()).build());
                refreshNotificationAndForegroundStatus(currentState);
            }

        }

        @Override
        public void onStop() {
            stopCirclePlaybackStateUpdater();

            if (mediaPlayer != null) {
                if (currentState != PlaybackStateCompat.STATE_CONNECTING) {
                    mediaPlayer.stop();
                    try {
                        unregisterReceiver(becomingNoisyReceiver);
                    } catch (Exception e) {
                        Log.d("AudioBooks", "becomingNoisyReceiver does not exist");
                    }
                }
                mediaPlayer.reset();
            }
            if (audioFocusRequested) {
                audioFocusRequested = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    audioManager.abandonAudioFocusRequest(audioFocusRequest);
                } else {
                    audioManager.abandonAudioFocus(audioFocusChangeListener);
                }
            }

            currentState = PlaybackStateCompat.STATE_STOPPED;
            mediaSession.setPlaybackState(
                    stateBuilder.setState(currentState, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1)
                            .build());

            refreshNotificationAndForegroundStatus(currentState);
            mediaSession.setActive(false);

            setWakeLock(false);
            setWifiLock(false);

            // Ends the started state. A service that is still bound stays alive until its clients
            // unbind.
            stopSelf();
        }

        /**
         * A new TimerTask and Timer are made each time, since Java rejects scheduling a cancelled
         * task or using a cancelled Timer.
         */
        private void startCirclePlaybackStateUpdater() {
            circlePlaybackStateUpdater = new CirclePlaybackStateUpdater();
            circlePlaybackStateTimer = new Timer();
            circlePlaybackStateTimer.schedule(circlePlaybackStateUpdater, DELAY_FIRST_TIME, UPDATE_TIME);
            Log.d("AudioBooks", "circlePlaybackStateUpdater started");
        }

        public void stopCirclePlaybackStateUpdater() {
            try {
                // A null updater throws here, and the catch treats that as nothing to cancel. The
                // timer is cancelled too, so its thread ends.
                circlePlaybackStateUpdater.cancel();
                circlePlaybackStateTimer.cancel();
                circlePlaybackStateUpdater = null;
                Log.d("AudioBooks", "circlePlaybackStateUpdater canceled");
            } catch (Exception e) {
                Log.d("AudioBooks", "circlePlaybackStateUpdater does not exist");
            }
        }

        @Override
        public void onSkipToNext() {
            if (currentState != PlaybackStateCompat.STATE_CONNECTING) {
                if (PlaybackFragment.book.playlist_position + 1 < PlaybackFragment.book.playlistMp3Array.size()) {
                    PlaybackFragment.book.playlist_position++;
                    PlaybackFragment.book.track_position = 0;
                } else {
                    onStop();
                }
                if (currentState == PlaybackStateCompat.STATE_PLAYING) {
                    onPlay();
                } else if (currentState == PlaybackStateCompat.STATE_STOPPED) {
                    // Reached after the stop at the end of the list, or when skipping while
                    // already stopped. It publishes STOPPED with an unknown position and drops the
                    // notification.
                    mediaSession.setPlaybackState(
                            stateBuilder.setState(currentState,
                                    PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN,
                                    1)
                                    .build());
                    refreshNotificationAndForegroundStatus(currentState);
                }
            }
        }

        @Override
        public void onSkipToPrevious() {
            if (currentState != PlaybackStateCompat.STATE_CONNECTING) {
                if (PlaybackFragment.book.playlist_position - 1 >= 0) {
                    PlaybackFragment.book.playlist_position--;
                    PlaybackFragment.book.track_position = 0;
                } else {
                    onStop();
                }
                if (currentState == PlaybackStateCompat.STATE_PLAYING) {
                    onPlay();
                } else if (currentState == PlaybackStateCompat.STATE_STOPPED) {
                    mediaSession.setPlaybackState(
                            stateBuilder.setState(currentState,
                                    PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN,
                                    1)
                                    .build());
                    refreshNotificationAndForegroundStatus(currentState);
                }
            }
        }

        @Override
        public void onSeekTo(long position) {
            if (currentState == PlaybackStateCompat.STATE_PLAYING ||
                    currentState == PlaybackStateCompat.STATE_PAUSED) {
                super.onSeekTo(position);
                mediaPlayer.seekTo((int) position);
            }
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            super.onCustomAction(action, extras);
            // A Bundle without the key yields 0, which isSpeedCorrect rejects because its range
            // starts at one step.
            float value = extras.getFloat(SPEED);
            if (!isSpeedCorrect(value))
                return;
            setSpeed(value);
            Log.d("AudioBooks", "onCustomAction " + value);
        }

        private void setSpeed(float value) {
            // Speed can only be set on Android M and later, so on older releases the request is
            // dropped without notice. Exceptions thrown by the player are printed, and the speed
            // stays as it was.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (mediaPlayer != null) {
                    try {
                        mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams()
                                .setSpeed(value));
                        // A non-zero speed also starts a prepared player, so a paused one is
                        // paused again.
                        if (currentState == PlaybackStateCompat.STATE_PAUSED)
                            mediaPlayer.pause();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * The order matters: reset clears the last track, the data source must be set before speed
         * and prepare, and prepareAsync returns at once, with onPrepared called when the track is
         * ready. A null player makes this a no-op.
         */
        public void prepareToPlay(String mediaUrl) {
            if (mediaPlayer == null)
                return;
            try {
                mediaPlayer.reset();
                Log.d("AudioBooks", "url " + mediaUrl);
                currentUrl = mediaUrl;
                mediaPlayer.setDataSource(mediaUrl);
                // The speed stored on PlaybackFragment is applied to each new track, so a chosen
                // speed carries across tracks.
                setSpeed(PlaybackFragment.getSpeed());
                mediaPlayer.prepareAsync();
            } catch (Exception e) {
                e.printStackTrace();
                // Nothing will be prepared, so playback stops and a later play tries again.
                onStop();
            }

        }

        /**
         * Accepts only values that equal a sum of repeated SPEED_STEP additions up to 2. For
         * example, a step of 0.25 accepts 0.25, 0.5 and so on up to 2.0. Because the float match
         * is exact, callers must produce speeds by the same accumulation.
         */
        private boolean isSpeedCorrect(float value) {
            for (float i = PlaybackFragment.SPEED_STEP; i <= 2; i += PlaybackFragment.SPEED_STEP)
                if (value == i)
                    return true;
            return false;
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return new PlayerServiceBinder();
    }

    public class PlayerServiceBinder extends Binder {

        public MediaSessionCompat.Token getMediaSessionToken() {
            return mediaSession.getSessionToken();
        }
    }

    /**
     * Runs on the Timer's own thread every UPDATE_TIME milliseconds, and skips entire ticks while
     * PlaybackFragment reports that the book changed.
     */
    class CirclePlaybackStateUpdater extends TimerTask {
        @Override
        public void run() {
            if (!PlaybackFragment.isBookChanged) {
                mediaSession.setPlaybackState(
                        stateBuilder.setState(mediaSessionCallback.getState(),
                                mediaPlayer.getCurrentPosition(), 1,
                                SystemClock.elapsedRealtime()).build());
                if (mediaSessionCallback.getState() == PlaybackStateCompat.STATE_PLAYING) {
                    // The position is stored in the book's units through integer division. For
                    // example, if DIVISOR_ML_SEC were 1000, 65432 ms would be stored as 65.
                    PlaybackFragment.book.track_position = mediaPlayer.getCurrentPosition() /
                            PlaybackFragment.DIVISOR_ML_SEC;
                    saveTrackAndTime();
                }
            }
        }
    }

    /**
     * Starts a new thread for each save, once a second while playing, and writes the shared book
     * to the history table.
     */
    private void saveTrackAndTime() {
        UpdateTrackAndTimeInTableThread updateDBinCircleThread =
                new UpdateTrackAndTimeInTableThread(this,
                        "history",
                        PlaybackFragment.book);
        updateDBinCircleThread.start();
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // After a restart, the state is set to PAUSED before seeking because onSeekTo ignores
        // other states. The saved position is converted back to milliseconds, and the player is
        // prepared but not started.
        if (isServiceRestarted) {
            isServiceRestarted = false;
            mediaSessionCallback.setState(PlaybackStateCompat.STATE_PAUSED);
            mediaSessionCallback
                    .onSeekTo(PlaybackFragment.book.track_position * PlaybackFragment.DIVISOR_ML_SEC);
        } else {
            player.start();
            mediaSessionCallback.setState(PlaybackStateCompat.STATE_PLAYING);
        }

        // The metadata is refreshed before the state, so controllers see the new track's duration
        // and title with its first position.
        updateMetadataFromTrack();
        mediaSession.setPlaybackState(
                stateBuilder.setState(mediaSessionCallback.getState(),
                        player.getCurrentPosition(), 1, SystemClock.elapsedRealtime())
                        .build());
        // PLAYING makes the service foreground with the media notification; PAUSED posts the
        // notification but leaves foreground.
        refreshNotificationAndForegroundStatus(mediaSessionCallback.getState());

        Log.d("AudioBooks", "onPrepared ");
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mediaSessionCallback.onSkipToNext();
        Log.d("AudioBooks", "onCompletion");
    }

    private void updateMetadataFromTrack() {
        // Art is the book's image or, without one, the launcher icon. getTrackTitle can throw on
        // an out-of-range position, and the catch keeps the rest of the metadata.
        try {
            if (PlaybackFragment.book.image != null) {
                metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART,
                        PlaybackFragment.book.image);
            } else {
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
                metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, bitmap);
            }
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE,
                    PlaybackFragment.book.getTrackTitle());
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, PlaybackFragment.book.title);
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, PlaybackFragment.book.author);
        // The duration is the prepared player's length in milliseconds, which is why this is
        // called from onPrepared.
        metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, mediaPlayer.getDuration());

        mediaSession.setMetadata(metadataBuilder.build());
    }

    /**
     * PLAYING keeps the service foreground. PAUSED keeps a dismissible notification without
     * foreground. Any other state removes both the foreground status and the notification.
     */
    private void refreshNotificationAndForegroundStatus(int currentState) {
        switch (currentState) {
            case PlaybackStateCompat.STATE_PLAYING: {
                startForeground(NOTIFICATION_ID, getNotification(currentState));
                break;
            }
            case PlaybackStateCompat.STATE_PAUSED: {
                NotificationManagerCompat.from(this).notify(NOTIFICATION_ID,
                        getNotification(currentState));
                stopForeground(false);
                break;
            }
            default: {
                stopForeground(true);
                break;
            }
        }
    }

    /**
     * Builds three actions: previous, play or pause, and next. Each one is a media-button pending
     * intent that comes back through onStartCommand and handleIntent. The middle action sends
     * PLAY_PAUSE and only changes its icon and label by state.
     */
    private Notification getNotification(int state) {
        NotificationCompat.Builder builder = MediaStyleHelper.from(this, mediaSession,
                NOTIFICATION_DEFAULT_CHANNEL_ID);
        builder.addAction(new NotificationCompat.Action(android.R.drawable.ic_media_previous,
                getString(R.string.previous),
                MediaButtonReceiver.buildMediaButtonPendingIntent(this,
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)));
        if (state == PlaybackStateCompat.STATE_PLAYING) {
            builder.addAction(new NotificationCompat.Action(android.R.drawable.ic_media_pause,
                    getString(R.string.pause),
                    MediaButtonReceiver.buildMediaButtonPendingIntent(this,
                            PlaybackStateCompat.ACTION_PLAY_PAUSE)));
        } else {
            builder.addAction(new NotificationCompat.Action(android.R.drawable.ic_media_play,
                    getString(R.string.play),
                    MediaButtonReceiver.buildMediaButtonPendingIntent(this,
                            PlaybackStateCompat.ACTION_PLAY_PAUSE)));
        }
        builder.addAction(new NotificationCompat.Action(android.R.drawable.ic_media_next,
                getString(R.string.next),
                MediaButtonReceiver.buildMediaButtonPendingIntent(this,
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT)));
        // Before Lollipop, the app icon is the small icon. Later releases show the play icon while
        // playing and the pause icon otherwise.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.mipmap.ic_launcher);
        } else {
            if (state == PlaybackStateCompat.STATE_PLAYING)
                builder.setSmallIcon(android.R.drawable.ic_media_play);
            else
                builder.setSmallIcon(android.R.drawable.ic_media_pause);
        }

        builder.setShowWhen(false);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setOnlyAlertOnce(true);
        builder.setChannelId(NOTIFICATION_DEFAULT_CHANNEL_ID);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY)
                    .setGroup(getString(R.string.app_name))
                    .setGroupSummary(false)
                    .setDefaults(Notification.DEFAULT_ALL);
        }
        return builder.build();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mediaSessionCallback.stopCirclePlaybackStateUpdater();
        try {
            unregisterReceiver(becomingNoisyReceiver);
        } catch (Exception e) {
            Log.d("AudioBooks", "becomingNoisyReceiver does not exist");
        }
        audioManager.abandonAudioFocus(audioFocusChangeListener);

        mediaSession.release();
        // The player is released only here; any later use of this service's player would fail.
        mediaPlayer.release();
        setWakeLock(false);
        setWifiLock(false);

        // The shared book is cleared only when MainActivity reports an exit, so a later start of
        // the service goes through checkBook and reloads the last book.
        if (MainActivity.isExit) {
            PlaybackFragment.book = null;
        }

        Log.d("AudioBooks", "PlayerService onDestroy ");
    }

}
