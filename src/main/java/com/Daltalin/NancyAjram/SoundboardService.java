/*
 * Plays soundboard clips as an Android service, handing each incoming command intent to the
 * matching playback operation of its base class by action string. A play request while a clip is
 * already playing first seeks to zero, so the clip restarts. Once the player is prepared, the
 * state becomes Playing, a notification shows the title, and playback starts. The position, source
 * and play-event hooks do nothing here.
 */
package com.Daltalin.NancyAjram;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
	@Override
	final void playIntent(Intent intent) {
		// Seeking happens only while Playing and only when the player reports SEEK_TO as allowed,
		// so no seek is attempted in a player state that cannot take it.
		if (state == State.Playing && player != null && player.canPerform(StatefulMediaPlayer.Operation.SEEK_TO)) {
			//restart from the beginning
			player.seekTo(0);
		}

		super.playIntent(intent);
	}

	@Override
	protected final void onPositionChanged(String title, long position) {}

	@Override
	final int getSourceType() {
		return 1;
	}

	@Override
	final int getAlternateSourceType() {
		return 2;
	}

	@Override
	protected final void onSourceChanged(String title) {}

	@Override
	public final String getPlayAction() {
		return "com.Daltalin.NancyAjram.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction() {
		return "com.Daltalin.NancyAjram.soundboard.action.PAUSE";
	}

	@Override
	public final String getStopAction() {
		return "com.Daltalin.NancyAjram.soundboard.action.STOP";
	}

	@Override
	public final String getSkipAction() {
		return "com.Daltalin.NancyAjram.soundboard.action.SKIP";
	}

	@Override
	public final String getRewindAction() {
		return "com.Daltalin.NancyAjram.soundboard.action.REWIND";
	}

	@Override
	protected final void onPlayStarted() {}

	@Override
	protected final void onPlayPaused() {}

	@Override
	protected final void onPlayStopped() {}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		setState(State.Playing);

		String title = getTitle();

		// The notification text is the title followed by the localized playing string in
		// parentheses, for example a title T gives "T (playing text)".
		updateNotification(title + " (" + getString(R.string.audio_notification_playing) + ")");

		startPlaying();
	}

	//handle incoming commands:
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent falls through, and unknown actions are ignored.
		if (intent != null) {
			String action = intent.getAction();
			if (getPlayAction().equals(action)) {
				playIntent(intent);
			} else if (getPauseAction().equals(action)) {
				pause(true);
			} else if (getStopAction().equals(action)) {
				stop();
			} else if (getSkipAction().equals(action)) {
				skip();
			} else if (getRewindAction().equals(action)) {
				rewind();
			} else if ("com.Daltalin.NancyAjram.soundboard.action.URL".equals(action)) {
				playUrl(intent);
			} else if ("com.Daltalin.NancyAjram.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				pauseIfPlaying();
			} else if ("com.Daltalin.NancyAjram.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				playIfPaused(intent);
			}
		}

		// START_NOT_STICKY keeps the system from recreating the service after it is killed until a
		// new command is sent.
		return START_NOT_STICKY;
	}

	@Override
	protected final void onPlayCompleted() {}

	@Override
	final void updateState() {
		// Focus is requested only when not already focused and a helper exists; audioFocus changes
		// only if the request on the music stream succeeds.
		if (audioFocus != AudioFocus.Focused && audioFocusHelper != null && audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
			audioFocus = AudioFocus.Focused;
		}
	}
}
