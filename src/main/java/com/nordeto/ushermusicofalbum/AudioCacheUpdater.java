/*
 * Records a finished download in a cache map and saves the map, on a worker thread and in the
 * foreground. It prefers the map AudioCacheService has registered for the file, so holders of that
 * map see the change. Otherwise it reads the file or starts an empty map; a map obtained that way
 * is written but not registered.
 */
package com.nordeto.ushermusicofalbum;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download (KEY, PATH) in the map of the cache file named by
 * AUDIO_CACHE_FILENAME, registered or read from its file, saves that file, and answers SAVED,
 * CANCELLED or ERROR with the request's extras. It runs in the foreground, as it is started.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String BROADCAST = "com.nordeto.ushermusicofalbum.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "com.nordeto.ushermusicofalbum.extra.";

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions are dropped with no broadcast.
        if (!"com.nordeto.ushermusicofalbum.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;

        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error: the first download starts a new map.
                    map = new AudioCacheMap(null);
                }
            }
            // The record is created if absent; setStatus notifies the map's statusListener only
            // when the status changes.
            map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
            map.setOfflineFlag(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // When cancelled, a registered map keeps the change in memory but the file is not
            // written.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                map.write(this, filename);
                result = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        AudioCacheSaver.broadcast(this, BROADCAST + result, intent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        stopForeground(true);
        super.onDestroy();
    }
}
