/*
 * Loads one cache-map file on the service's worker thread and always broadcasts one outcome,
 * carrying the request's extras so a receiver can match the reply to its request.
 */
package com.nordeto.ushermusicofalbum;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache-map file named by FILENAME, registers the map with AudioCacheService under that
 * name, and answers LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * The outcome is appended, so a successful load broadcasts this prefix followed by LOADED.
     */
    private static final String BROADCAST = "com.nordeto.ushermusicofalbum.AudioCacheLoader.broadcast.";

    /**
     * Set by onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.nordeto.ushermusicofalbum.extra.FILENAME");
        String result;
        try {
            AudioCacheMap map = AudioCacheMap.read(this, filename);
            // When cancelled, the file has still been read, but the map is not registered.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCache(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        AudioCacheSaver.broadcast(this, BROADCAST + result, intent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
