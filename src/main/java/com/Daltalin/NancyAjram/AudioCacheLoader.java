package com.Daltalin.NancyAjram;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;

/**
 * Reads the map AudioCacheSaver wrote to FILENAME and broadcasts LOADED with it as AUDIO_CACHE,
 * or ERROR when the file cannot be read. A file not written yet loads as an empty map.
 */
@SuppressWarnings("deprecation")
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.Daltalin.NancyAjram.AudioCacheLoader.broadcast.";
    private static final String EXTRA_AUDIO_CACHE = "com.Daltalin.NancyAjram.extra.AUDIO_CACHE";
    private static final String EXTRA_FILENAME = "com.Daltalin.NancyAjram.extra.FILENAME";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra(EXTRA_FILENAME);
        Intent reply = new Intent().addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, file)
                .setPackage(this.getPackageName());
        AudioCacheMap map = new AudioCacheMap();
        if (this.getFileStreamPath(file).exists()) {
            try (ObjectInputStream in = new ObjectInputStream(this.openFileInput(file))) {
                map = new AudioCacheMap((HashMap<String, CacheItem>) in.readObject());
            } catch (IOException | ClassNotFoundException e) {
                this.sendBroadcast(reply.setAction(BROADCAST + "ERROR"));
                return;
            }
        }
        this.sendBroadcast(reply.setAction(BROADCAST + "LOADED").putExtra(EXTRA_AUDIO_CACHE, map));
    }
}
