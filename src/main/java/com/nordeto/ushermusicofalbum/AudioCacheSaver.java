/*
 * Saves a registered cache map to its file on a worker thread while running as a foreground
 * service, and always broadcasts one outcome. It also supplies the foreground notification and the
 * broadcast helper that AudioCacheLoader and AudioCacheUpdater reuse.
 */
package com.nordeto.ushermusicofalbum;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under FILENAME to that file and answers SAVED,
 * CANCELLED or ERROR with the request's extras. It runs in the foreground, as it is started.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST = "com.nordeto.ushermusicofalbum.AudioCacheSaver.broadcast.";

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of the cache's file services, on AudioCacheService's channel. */
    static void startForeground(Service service) {
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.saving_audio_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
        // Both services that call this post under the same notification id.
        service.startForeground(R.id.audio_cache_file_notification, notification);
    }

    /** Broadcasts the action with the extras of the request. */
    static void broadcast(Service service, String action, Intent request) {
        // putExtras copies every extra of the request, so FILENAME and any caller extras come back
        // with the outcome; LocalBroadcastManager keeps the broadcast inside this app's process.
        Intent intent = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
        LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.nordeto.ushermusicofalbum.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // ERROR stays when nothing is registered under the filename or when write fails.
        String result = "ERROR";
        // Cancellation is checked once, before writing.
        if (cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                map.write(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        broadcast(this, BROADCAST + result, intent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        // Passing true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }
}
