package com.Daltalin.NancyAjram;

import android.content.Context;
import android.media.AudioManager;

/**
 * Requests and gives up audio focus for an AudioService, and keeps the service's audioFocus up to
 * date when another app takes focus or hands it back.
 */
final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private final AudioService service;
    private final AudioManager audioManager;

    AudioFocusHelper(AudioService service) {
        this.service = service;
        this.audioManager = (AudioManager)service.getSystemService(Context.AUDIO_SERVICE);
    }

    /** Asks for lasting focus on the given stream; true when it is granted. */
    boolean requestFocus(int streamType) {
        return this.audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    void abandonFocus() {
        this.audioManager.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        this.service.audioFocus = focusChange == AudioManager.AUDIOFOCUS_GAIN
                ? AudioService.AudioFocus.Focused : AudioService.AudioFocus.NoFocus;
    }
}
