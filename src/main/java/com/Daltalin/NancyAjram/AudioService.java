package com.Daltalin.NancyAjram;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;

import java.io.IOException;

/**
 * Service that plays one clip at a time, driven by intents. The subclass names the actions, the
 * kinds of source it plays, and what happens once the clip is prepared; the hooks tell it of each
 * step.
 */
abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener {
    /** The clip to play, read as the source type of the action that carries it. */
    static final String EXTRA_SOURCE = "com.Daltalin.NancyAjram.AudioService.extra.SOURCE";
    static final String EXTRA_TITLE = "com.Daltalin.NancyAjram.AudioService.extra.TITLE";

    /** Source type: a URI, such as an http URL; type 1, and any other, is a file path. */
    static final int SOURCE_URI = 2;

    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    enum State {
        Stopped, Preparing, Playing, Paused
    }

    enum AudioFocus {
        NoFocus, Focused
    }

    State state = State.Stopped;
    StatefulMediaPlayer player;
    AudioFocus audioFocus = AudioFocus.NoFocus;
    AudioFocusHelper audioFocusHelper;
    private String source;
    private String title;

    /** The source type of a PLAY intent's clip. */
    abstract int getSourceType();

    /** The source type of a URL intent's clip. */
    abstract int getAlternateSourceType();

    public abstract String getPlayAction();

    public abstract String getPauseAction();

    public abstract String getStopAction();

    public abstract String getSkipAction();

    public abstract String getRewindAction();

    /** Called just before playback starts or resumes. */
    abstract void updateState();

    protected abstract void onSourceChanged(String title);

    protected abstract void onPositionChanged(String title, long position);

    protected abstract void onPlayStarted();

    protected abstract void onPlayPaused();

    protected abstract void onPlayStopped();

    protected abstract void onPlayCompleted();

    @Override
    public void onCreate() {
        super.onCreate();
        this.audioFocusHelper = new AudioFocusHelper(this);
    }

    void playIntent(Intent intent) {
        play(intent, getSourceType());
    }

    void playUrl(Intent intent) {
        play(intent, getAlternateSourceType());
    }

    void playIfPaused(Intent intent) {
        if (this.state == State.Paused) {
            playIntent(intent);
        }
    }

    void pauseIfPlaying() {
        pause(false);
    }

    /**
     * Plays the intent's clip. The clip already open goes on where it is, or resumes when paused;
     * another clip replaces it.
     */
    private void play(Intent intent, int sourceType) {
        String source = intent.getStringExtra(EXTRA_SOURCE);
        if (this.player != null && source.equals(this.source)) {
            if (this.state == State.Paused) {
                setState(State.Playing);
                startPlaying();
            }
            return;
        }
        if (this.player != null) {
            this.player.release();
        }
        this.source = source;
        this.title = intent.getStringExtra(EXTRA_TITLE);
        this.player = new StatefulMediaPlayer();
        this.player.setOnPreparedListener(this);
        this.player.setOnCompletionListener(this);
        try {
            if (sourceType == SOURCE_URI) {
                this.player.setDataSource(this, Uri.parse(source));
            } else {
                this.player.setDataSource(source);
            }
        } catch (IOException e) {
            stop();
            return;
        }
        setState(State.Preparing);
        onSourceChanged(this.title);
        this.player.prepareAsync();
    }

    void setState(State state) {
        this.state = state;
    }

    String getTitle() {
        return this.title;
    }

    /** Shows the service's notification with the given text, with the pause and stop actions. */
    void updateNotification(String text) {
        Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .addAction(android.R.drawable.ic_media_pause,
                        getString(R.string.audio_notification_pause), actionIntent(getPauseAction()))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel,
                        getString(R.string.audio_notification_stop), actionIntent(getStopAction()));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.audio_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
            builder.setChannelId(CHANNEL_ID);
        }
        startForeground(NOTIFICATION_ID, builder.build());
    }

    private PendingIntent actionIntent(String action) {
        return PendingIntent.getService(this, 0, new Intent(action, null, this, getClass()),
                PendingIntent.FLAG_IMMUTABLE);
    }

    void startPlaying() {
        updateState();
        this.player.start();
        onPlayStarted();
    }

    /** Pauses a playing clip; giveUpFocus also hands audio focus back until playback resumes. */
    void pause(boolean giveUpFocus) {
        if (this.state == State.Playing) {
            this.player.pause();
            setState(State.Paused);
            if (giveUpFocus) {
                abandonFocus();
            }
            onPlayPaused();
        }
    }

    /** Stops and releases the player, removes the notification and ends the service. */
    void stop() {
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
        setState(State.Stopped);
        abandonFocus();
        stopForeground(true);
        onPlayStopped();
        stopSelf();
    }

    /** Skips the rest of the clip: it ends as though it had played through. */
    void skip() {
        if (this.player != null) {
            onCompletion(this.player);
        }
    }

    /** Takes the clip back to its start. */
    void rewind() {
        if (this.player != null && this.player.canPerform(StatefulMediaPlayer.Operation.SEEK_TO)) {
            this.player.seekTo(0);
            onPositionChanged(this.title, 0);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        onPlayCompleted();
        stop();
    }

    private void abandonFocus() {
        if (this.audioFocus == AudioFocus.Focused) {
            this.audioFocusHelper.abandonFocus();
            this.audioFocus = AudioFocus.NoFocus;
        }
    }
}
