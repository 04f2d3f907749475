/*
 * Takes an AudioCacheMap from an intent extra, writes its items map with Java serialization to a
 * private app file named by another extra, and reports the result. Intents are handled one at a
 * time on the IntentService worker thread.
 */
package com.Daltalin.NancyAjram;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the AUDIO_CACHE map it is given to FILENAME in the app's private files and broadcasts
 * SAVED, or ERROR when the file cannot be written.
 */
@SuppressWarnings("deprecation")
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.Daltalin.NancyAjram.AudioCacheSaver.broadcast.";
    private static final String EXTRA_AUDIO_CACHE = "com.Daltalin.NancyAjram.extra.AUDIO_CACHE";
    private static final String EXTRA_FILENAME = "com.Daltalin.NancyAjram.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        String result = "SAVED";
        // MODE_PRIVATE replaces any earlier file, and the stream is closed even when writing
        // fails.
        try (ObjectOutputStream out = new ObjectOutputStream(this.openFileOutput(file, MODE_PRIVATE))) {
            out.writeObject(map.items);
        } catch (IOException e) {
            result = "ERROR";
        }
        // The reply's action ends in SAVED or ERROR and carries the file name; setPackage keeps it
        // inside this app.
        this.sendBroadcast(new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FILENAME, file).setPackage(this.getPackageName()));
    }
}
