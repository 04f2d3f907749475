/*
 * Robolectric tests that drive SoundboardService with start intents and check its state, player,
 * audio focus and foreground notification. setUp registers media info for a clip path and a URL so
 * the shadow player can prepare both. start delivers one command without letting time pass, while
 * send then runs the main looper for a second so preparation completes and playback advances. The
 * tests read the service's state, audioFocus and player fields directly.
 */
package com.Daltalin.NancyAjram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    /**
     * These must match the data sources registered in setUp for the shadow player to prepare them.
     */
    static final String CLIP = "/clips/hello.mp3";
    static final String URL = "http://127.0.0.1:8080/hello.mp3";
    static final String ACTION = "com.Daltalin.NancyAjram.soundboard.action.";
    final Context app = RuntimeEnvironment.getApplication();
    ServiceController<SoundboardService> controller;
    SoundboardService service;

    @Before
    public void setUp() {
        // MediaInfo(60000, 100) gives a 60 s clip with a 100 ms preparation delay, so one second
        // of idling finishes preparing with time to spare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(CLIP), new MediaInfo(60000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(URL)), new MediaInfo(60000, 100));
        // Only create() runs here; no command reaches the service until start.
        controller = Robolectric.buildService(SoundboardService.class).create();
        service = controller.get();
    }

    /** Delivers a start command as the host does. */
    void start(String action, String clip) {
        // Every command uses start id 1. The "Hello" title is what appears in the notification
        // text.
        controller.withIntent(new Intent(ACTION + action, null, app, SoundboardService.class)
                .putExtra(AudioService.EXTRA_SOURCE, clip).putExtra(AudioService.EXTRA_TITLE, "Hello"))
                .startCommand(0, 1);
    }

    /** Starts, then lets the player's events run for a second. */
    void send(String action, String clip) {
        start(action, clip);
        // After the 100 ms preparation delay, about 900 ms of the second is left for playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    String action(Notification notification, int index) {
        // The shadow's saved intent recovers the action behind the notification button's
        // PendingIntent.
        return shadowOf(notification.actions[index].actionIntent).getSavedIntent().getAction();
    }

    @Test
    public void playPreparesThenPlaysWithNotificationAndFocus() {
        start("PLAY", CLIP);
        // The looper hasn't run yet, so preparation is still pending.
        assertEquals(AudioService.State.Preparing, service.state);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(AudioService.State.Playing, service.state);
        assertTrue(service.player.isPlaying());
        assertEquals(AudioService.AudioFocus.Focused, service.audioFocus);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Hello (Playing)", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Button 0 pauses and button 1 stops.
        assertEquals(service.getPauseAction(), action(notification, 0));
        assertEquals(service.getStopAction(), action(notification, 1));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertEquals("Playback", manager.getNotificationChannel(notification.getChannelId()).getName());
    }

    @Test
    public void playWhileSameClipPlaysRestartsIt() {
        send("PLAY", CLIP);
        StatefulMediaPlayer player = service.player;
        // About 900 ms from send plus 3 s here comes to roughly 3900 ms, which satisfies the
        // at-least-3000 check before the replay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(player.getCurrentPosition() >= 3000);
        start("PLAY", CLIP);
        // Playing the same clip again reuses the same player and seeks back to 0 instead of
        // building a new one.
        assertSame(player, service.player);
        assertEquals(0, player.getCurrentPosition());
        assertTrue(player.isPlaying());
    }

    @Test
    public void pauseAndResume() {
        send("PLAY", CLIP);
        send("PAUSE", CLIP);
        assertEquals(AudioService.State.Paused, service.state);
        assertFalse(service.player.isPlaying());
        // A plain PAUSE gives up audio focus, while PAUSE_IF_PLAYING below keeps it.
        assertEquals(AudioService.AudioFocus.NoFocus, service.audioFocus);
        send("PLAY_IF_PAUSED", CLIP);
        assertEquals(AudioService.State.Playing, service.state);
        assertEquals(AudioService.AudioFocus.Focused, service.audioFocus);
        int position = service.player.getCurrentPosition();
        // Roughly 900 ms from the first send and 1 s from this one gives about 1900 ms.
        assertTrue(position >= 1000);
        start("PLAY_IF_PAUSED", CLIP);
        // start lets no time pass, so equal positions show that PLAY_IF_PAUSED on a playing clip
        // neither seeks nor restarts.
        assertEquals(position, service.player.getCurrentPosition());
        send("PAUSE_IF_PLAYING", CLIP);
        assertEquals(AudioService.State.Paused, service.state);
        assertEquals(AudioService.AudioFocus.Focused, service.audioFocus);
        assertFalse(service.player.isPlaying());
    }

    @Test
    public void stopSkipAndRewind() {
        send("PLAY", CLIP);
        start("REWIND", CLIP);
        // REWIND seeks to 0 and keeps playing.
        assertEquals(0, service.player.getCurrentPosition());
        assertTrue(service.player.isPlaying());
        StatefulMediaPlayer player = service.player;
        send("STOP", CLIP);
        // STOP releases the player to END, clears the field and removes the notification.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertNull(service.player);
        assertEquals(AudioService.State.Stopped, service.state);
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        send("PLAY", CLIP);
        // SKIP leaves the service Stopped with no player, just as STOP does.
        send("SKIP", CLIP);
        assertNull(service.player);
        assertEquals(AudioService.State.Stopped, service.state);
    }

    @Test
    public void rewindWhilePreparingDoesNotSeek() {
        start("PLAY", CLIP);
        // With ASSERT the shadow throws on any call that is invalid for its state, so the REWIND
        // must not seek while preparing. A second later the clip plays normally.
        shadowOf(service.player).setInvalidStateBehavior(InvalidStateBehavior.ASSERT);
        start("REWIND", CLIP);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(AudioService.State.Playing, service.state);
    }

    @Test
    public void urlPlays() {
        // The URL action plays the source registered through the application context and Uri.
        send("URL", URL);
        assertEquals(AudioService.State.Playing, service.state);
        assertTrue(service.player.isPlaying());
    }

    @Test
    public void bindingGivesTheService() {
        // onBind is expected to return a ServiceBinder that hands back this same service instance.
        assertSame(service, ((ServiceBinder<?>)service.onBind(new Intent(app, SoundboardService.class))).getService());
    }
}
