/*
 * Keeps one live audio cache map for the current cache file, starts downloads into it, and hands
 * saving, loading and cross-file updates to separate services whose local broadcasts it handles in
 * four inner receivers. Maps are registered in a static registry by cache filename, and the saver
 * and loader requests carry only that filename. Every status change stamps lastChangeTime. A save
 * records saveStartTime, and a SAVED reply copies it into lastSaveTime, so hasChanged stays true
 * for any change made while the save ran. activeDownloads and downloadingSet pair each started
 * download with its end, and when the count reaches zero the pending save is started and the
 * foreground notification is removed. Results are passed on to clients as AudioCache broadcasts.
 */
package com.nordeto.ushermusicofalbum;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheControl {

    /**
     * Name of the cache file the live map belongs to; empty until setCurrentFile or switchCache
     * sets it, and sent with each download so receivers can tell whether a result belongs to the
     * live map.
     */
    private String currentFile = "";
    /**
     * File to load once the save in flight ends; the saver receiver loads it and clears it, and
     * loadFile clears it when that same name is loaded directly.
     */
    private String queuedFile = "";
    /**
     * Name of the save in flight, or empty when none. startSaver drops a second request for the
     * same name, and only a saver reply carrying this name is acted on.
     */
    private String savingFilename;
    /**
     * Name of the load in flight, or empty when none; loadFile drops repeats of it, and the loader
     * receiver clears it on CANCELLED, FILE_NOT_FOUND, ERROR or a LOADED for the current file.
     */
    private String loadingFilename;
    /**
     * Keys with a download tracked by this service. It is created lazily and set back to null
     * whenever the last key is removed, so every reader checks for null first.
     */
    private Set<String> downloadingSet;
    /**
     * Number of downloads started by download() that have not yet ended; receivers lower it and
     * clamp it at zero, and zero ends foreground mode.
     */
    private int activeDownloads;
    /**
     * Millisecond time of the last status change or load; compared with lastSaveTime by
     * hasChanged.
     */
    private long lastChangeTime;
    /**
     * Start time of the last save the saver confirmed, not the time it finished.
     */
    private long lastSaveTime;
    /** When the save in flight started: changes after it are not in that save. */
    private long saveStartTime;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Static registry of maps by cache filename, shared by every instance and created lazily by
     * putCache; the concurrent map allows lookups from other components.
     */
    private static Map<String,AudioCacheMap> caches;
    /**
     * Set in onCreate; every broadcast helper depends on it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so progress updates change the same notification that startForeground
     * showed.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Optional extra listener, called after each status broadcast when it is not null.
     */
    private StatusListener listener;

    /**
     * Turns a map's delete outcome into a DELETED broadcast, or into an ERROR broadcast whose
     * message names the path that could not be removed.
     */
    private AudioCacheMap.DeleteListener deleteListener =
        new AudioCacheMap.DeleteListener() {

        @Override
        public void onDeleted(String key, String path, boolean deleted)
        {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(key, path);
            }
            else {
                String message = AudioCacheService.this.getString(R.string.unable_to_delete_file, path);
                AudioCacheService.this.broadcastErrorMessage(key, message);
            }

        }

    };
    /**
     * This initial map has no status listener; onCreate attaches one, so status changes made
     * before onCreate would not be broadcast.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    /**
     * Attached to each map the service adopts, so each status change stamps the change time and
     * reaches clients.
     */
    private StatusListener statusListener =
        new StatusListener() {

        @Override
        public void onStatusChanged(String key, CacheItem.Status status)
        {
            // mark the cache as changed so that it gets saved later
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            // Broadcasts after the time is stamped, so a save triggered by a client reacting to
            // this event sees the map as changed.
            AudioCacheService.this.broadcastStatusChange(key, status);
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(key, status);
            }
        }

    }; // statusListener

    /**
     * Registers a map under a filename, or removes the entry when the map is null; an empty or
     * null filename is ignored. Example: putCache("a", null) forgets the map for "a".
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() == 0)
            return;

        if (AudioCacheService.caches == null) {
            caches = new ConcurrentHashMap<>();
        }

        if (AudioCacheService.caches == null)
            return;

        if (cache != null) {

            AudioCacheService.caches.put(filename, cache);
        }
        else {
            AudioCacheService.caches.remove(filename);
        }
    }

    /**
     * Returns null for an empty name, before any putCache, or when nothing is registered under the
     * name.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename == null || filename.length() == 0)
            return null;

        if (AudioCacheService.caches == null)
            return null;

        return AudioCacheService.caches.get(filename);
    }

    /**
     * Saves the live map under currentFile only if a change was stamped after the last confirmed
     * save start.
     */
    private void saveIfChanged() {

        if (this.hasChanged()) {
            this.startSaver(this.currentFile, this.cache);
        }
    }

    /**
     * Writes a persistent "notfound_" flag for the filename into the private "AudioCacheService"
     * preferences; loadIfNotFound reads it to avoid loading that file again. apply() writes in the
     * background, so the flag is only briefly in memory.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() == 0)
            return;

        SharedPreferences pref = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (pref == null)
            return;

        SharedPreferences.Editor editor = pref.edit();

        if (editor == null)
            return;

        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /**
     * Registers the map under the filename before the saver starts, because the intent carries
     * only the name. saveStartTime is taken here. Example: the save starts at t=1000, a status
     * change stamps t=1200, and SAVED then sets lastSaveTime to 1000, so 1200 > 1000 keeps
     * hasChanged true and the next saveIfChanged saves again.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() == 0)
            return;

        if (cache == null)
            return;

        if (!filename.equals(this.savingFilename)) {

            Intent intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.putCache(filename, cache);
            intent.putExtra("com.nordeto.ushermusicofalbum.extra.FILENAME", filename);
            this.savingFilename = filename;
            this.saveStartTime = System.currentTimeMillis();
            // On API 26 and later this starts the saver as a foreground service, so it has to call
            // startForeground soon after it starts.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Makes the map registered for filename the live one. If none is registered, it creates and
     * registers an empty map and starts an asynchronous load. Otherwise it rewires both listeners
     * onto the registered map and, when merge is set and the maps differ, passes the old live map
     * to its merge. currentFile changes in both cases.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap newcache = AudioCacheService.getCache(filename);

        if (newcache == null) {

            this.cache = new AudioCacheMap(this.deleteListener);
            this.cache.statusListener = this.statusListener;
            AudioCacheService.putCache(filename, this.cache);
            // The load result comes back as LOADED, and the loader receiver then calls switchCache
            // again to adopt the loaded map.
            this.loadFile(filename);
        }
        else {
            newcache.deleteListener = this.deleteListener;
            newcache.statusListener = this.statusListener;

            if (merge && this.cache != null && newcache != this.cache) {
                newcache.merge(this.cache);
            }

            this.cache = newcache;
        }

        this.currentFile = filename;
    }

    /**
     * True only when a change was stamped strictly after the last confirmed save start; two equal
     * millisecond times count as unchanged.
     */
    private boolean hasChanged() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Runs after a MERGE_AND_DELETE load. It folds the live map into the map loaded under filename
     * and adopts the result under currentFile, then deletes the old file, flags it not found and
     * drops its registry entry. It returns false for an empty name, the current file, or no
     * registered map. True makes the loader receiver stamp a change so the merged map gets saved.
     */
    private boolean mergeAndDeleteCache(String filename) {
        if (filename == null || filename.length() == 0)
            return false;

        if (filename.equals(this.currentFile))
            return false;

        AudioCacheMap cache = AudioCacheService.getCache(filename);

        if (cache == null)
            return false;

        if (cache != null) {
            cache.deleteListener = this.deleteListener;
            cache.statusListener = this.statusListener;
            if (cache != this.cache) {
                if (this.cache != null) {
                    cache.merge(this.cache);
                }
            }

            // The merged map now stands for currentFile, so later saves write it under the current
            // name.
            this.cache = cache;
            AudioCacheService.putCache(this.currentFile, this.cache);
        }

        // getFileStreamPath resolves the bare name inside the app's private files directory, where
        // the cache file is expected to be.
        File file = this.getFileStreamPath(filename);
        String path = file.getAbsolutePath();

        if (file.exists()) {
            // The outcome is ignored, because the entries are already merged and the flag below
            // stops further loads of this file either way.
            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

                @Override
                public void onDeleted(boolean success) {
                }

            });

            task.execute (path);
        }

        AudioCacheService.markNotFound(this, filename);
        AudioCacheService.putCache(filename, null);

        return true;
    }

    /**
     * Lazily builds an ongoing, silent builder on the "audio_cache" channel that onCreate creates;
     * setOnlyAlertOnce stops each progress update from alerting again.
     */
    private NotificationCompat.Builder buildNotification() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(this.getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return this.notificationBuilder;
    }

    /**
     * Returns the part after the last '/', and tries '\\' only when there is no '/'. Examples:
     * "/music/song.mp3" gives "song.mp3", "dir\\a.mp3" gives "a.mp3", a name with neither
     * separator is returned as is, and null gives "".
     */
    private static String baseName(String path) {
        if (path == null)
            return "";

        int p = path.lastIndexOf('/');
        if (p < 0)
            p = path.lastIndexOf('\\');

        if (p >= 0)
            path = path.substring(p + 1);

        return path;
    }

    /**
     * Returns true if the key is already downloading, is already cached with its file on disk, or
     * a download was started. Returns false when there is no map, the key is empty, or the network
     * is unavailable. The count and foreground notification are raised only for a download that
     * starts; the downloader receivers lower them on DOWNLOADED, CANCELLED or ERROR.
     */
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent intentAudioPlay) {

        // The tracked-download check comes before the null and empty checks; isDownloading itself
        // returns false for a null key.
        if (this.isDownloading(key))
            return true;

        if (this.cache == null)
            return false;

        if (key == null || key.length() == 0)
            return false;

        // A mapping whose file is gone from disk does not count as cached, so it falls through to
        // a fresh download.
        if (!overwrite && this.cache.isInCache(key)) {
            String path = this.cache.getPath(key);
            File file = new File(path);

            if (file.exists()) {
                // The status is reset to READY and clients get ALREADY_IN_CACHE with the existing
                // path instead of a download.
                this.cache.setStatus(key, CacheItem.Status.READY);
                Intent intent = new Intent();
                intent.setAction("com.nordeto.ushermusicofalbum.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.nordeto.ushermusicofalbum.extra.FROM_URI", key);
                intent.putExtra("com.nordeto.ushermusicofalbum.extra.TO_PATH", path);
                this.broadcastManager.sendBroadcast(intent);

                return true;
            }
        }

        if (!NetworkUtils.isAvailable()) {
            return false;
        }

        Notification notification = this.buildNotification()
                .setContentText("")
                .build();

        // The count is raised before going foreground, so the decrement in a DOWNLOADED, CANCELLED
        // or ERROR receiver has a matching increment.
        this.activeDownloads++;
        // Every download shares one notification id, so concurrent downloads update a single
        // notification.
        this.startForeground(R.id.audio_download_notification, notification);

        this.cache.setStatus(key, CacheItem.Status.QUEUED);

        // The cache directory must exist before the downloader writes into it; the result of
        // mkdirs is not checked.
        File dir = new File(this.cache.getDirectory());
        dir.mkdirs();

        // The generated path is stored in the map first and then read back, so the downloader gets
        // exactly the path the map holds.
        String path = this.cache.generatePath(key);

        this.cache.setPath(key,path);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.nordeto.ushermusicofalbum.extra.FROM_URI", key);
        intent.putExtra("com.nordeto.ushermusicofalbum.extra.TO_PATH", this.cache.getPath(key));
        intent.putExtra("com.nordeto.ushermusicofalbum.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.nordeto.ushermusicofalbum.extra.AUTOPLAY", autoplay);
        // The cache file name in force at start lets receivers judge atCurrent later, even if the
        // live file changes while the download runs.
        intent.putExtra("com.nordeto.ushermusicofalbum.extra.AUDIO_CACHE_FILENAME", this.currentFile);
        intent.putExtra("com.nordeto.ushermusicofalbum.extra.TIMESTAMP", System.currentTimeMillis());

        if (intentAudioPlay != null) {
            intent.putExtra("com.nordeto.ushermusicofalbum.extra.AUTOPLAY_INTENT", intentAudioPlay);
        }

        // The downloader always gets OVERWRITE false; the overwrite argument here only decides
        // whether the in-cache check above is skipped.
        intent.putExtra("com.nordeto.ushermusicofalbum.extra.OVERWRITE", false);

        // A server answer typed text/html is listed as unacceptable, so an HTML page is not stored
        // as audio.
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.nordeto.ushermusicofalbum.extra.UNACCEPTABLE_MIME_TYPES",unacceptableMimeTypes);

        this.startService(intent);
        // Tracked after the downloader is started, so a second download() for the same key returns
        // true at once.
        this.markDownloading(key);

        return true;
    }

    /**
     * Downloads without overwrite or autoplay and with no play intent.
     */
    public final boolean downloadDefault(String key) {
        return this.download(key, false, false, null);
    }

    /**
     * Sends CANCEL to the downloader only while the key is QUEUED or DOWNLOADING and does nothing
     * otherwise. Counters and status change later, when the downloader's CANCELLED broadcast
     * arrives.
     */
    public final void cancelDownload(String key) {
        if (this.cache == null)
            return;

        if (key == null || key.length() == 0)
            return;

        CacheItem.Status status = this.cache.getStatus(key);

        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
            Intent intent = new Intent("com.nordeto.ushermusicofalbum.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.nordeto.ushermusicofalbum.extra.FROM_URI", key);
            intent.putExtra("com.nordeto.ushermusicofalbum.extra.TIMESTAMP",System.currentTimeMillis());
            intent.putExtra("com.nordeto.ushermusicofalbum.extra.AUDIO_CACHE_FILENAME", this.currentFile);
            this.startService(intent);
        }
    }

    /**
     * Returns false when there is no map, the key is empty, the network is unavailable or the key
     * is not cached. An empty stored path returns true with no change. With a file on disk, true
     * means only that the delete was queued; the callback later clears the offline flag, sets
     * READY and broadcasts the outcome.
     */
    public final boolean deleteFromCache(final String key) {
        if (this.cache == null)
            return false;

        if (key == null || key.length() == 0)
            return false;

        if (!NetworkUtils.isAvailable())
            return false;

        if (!this.cache.isInCache(key))
            return false;

        final String path = this.cache.getPath(key);

        if (path == null || path.length() == 0) {
            return true;
        }

        File file = new File(path);

        if (file.exists()) {
            FileDeleteTask task = new FileDeleteTask(
                new FileDeleteTask.DeleteCallback() {

                    @Override
                    public void onDeleted(boolean success) {
                        if (success) {
                            AudioCacheService.this.cache.setOfflineFlag(key, false);
                            AudioCacheService.this.cache.setStatus(key, CacheItem.Status.READY);
                            AudioCacheService.this.broadcastDeleted(key, path);
                        }
                        else {
                            AudioCacheService.this.broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }

                });

            task.execute(path);
            return true;
        }

        // No file on disk: the entry is reset at once and nothing is broadcast.
        this.cache.setOfflineFlag(key, false);
        this.cache.setStatus(key, CacheItem.Status.READY);

        return true;
    }

    /**
     * Adds the key to the lazily created ArraySet; adding a key that is already there leaves the
     * set unchanged.
     */
    private void markDownloading(String key) {
        if (this.downloadingSet == null) {
            this.downloadingSet = new android.support.v4.util.ArraySet<>();
        }

        this.downloadingSet.add(key);
    }

    /**
     * Returns false for a null key or when nothing is tracked.
     */
    final boolean isDownloading(String key) {
        if (this.downloadingSet == null)
            return false;

        if (key == null)
            return false;

        return this.downloadingSet.contains(key);
    }

    /**
     * After onDestroy the map is null, so this returns CacheItem.empty() instead of throwing.
     */
    @Override
    public final CacheItem getCacheItem(String key) {
        if (this.cache != null)
            return this.cache.getItem(key);

        return CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String key) {
        if (this.cache != null)
            return this.cache.hasItem(key);

        return false;
    }

    @Override
    public final boolean isInCache(String key) {

        if (this.cache != null)
            return this.cache.isInCache(key);

        return false;
    }

    /**
     * An empty string stands for no path when there is no live map.
     */
    @Override
    public final String getCachePath(String key) {
        if (this.cache != null)
            return this.cache.getPath(key);

        return "";
    }

    /**
     * Does nothing when there is no live map; otherwise the map's status listener stamps and
     * broadcasts the change.
     */
    @Override
    public final void setStatus(String key, CacheItem.Status status) {

        if (this.cache != null)
            this.cache.setStatus(key, status);
    }

    @Override
    public final void setOfflineFlag(String name, boolean flag) {
        if (this.cache != null)
            this.cache.setOfflineFlag(name, flag);
    }

    @Override
    public final void setProgress(String key, int progress) {
        if (this.cache != null)
            this.cache.setProgress(key, progress);
    }

    /**
     * Name must not be null; an empty name is ignored. With no current file yet, it switches with
     * merge so entries gathered before a file was chosen can join that file's map. Otherwise the
     * old map is registered and saved under its old name before switching without merge. Example:
     * current "a", call with "b": register and save "a", then switchCache("b", false).
     */
    @Override
    public final void setCurrentFile(String name) {
        if (name.length() == 0)
            return;

        if (this.cache != null) {

            if (name.equals(this.currentFile))
                return;

            if (this.currentFile == null || this.currentFile.length() <= 0) {
                this.switchCache(name, true);
                return;
            }

            AudioCacheService.putCache(this.currentFile, this.cache);
            this.saveCache(this.currentFile);
        }

        // Also reached when there is no live map, which skips the save of the old file.
        this.switchCache(name, false);
    }

    /**
     * Unless the file was flagged not found earlier or is the current file, it starts a load
     * marked MERGE_AND_DELETE. The loader receiver then merges that file's map with the live one
     * and deletes the file. This load is not tracked in loadingFilename.
     */
    @Override
    public final void loadIfNotFound(String filename) {
        if (filename.length() == 0)
            return;

        boolean notFound = false;

        if (filename.length() > 0) {
            SharedPreferences pref = this.getSharedPreferences("AudioCacheService", MODE_PRIVATE);

            if (pref != null) {

                notFound = pref.getBoolean("notfound_" + filename, false);
            }
        }

        if (!notFound) {
            if (!filename.equals(this.currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.nordeto.ushermusicofalbum.extra.FILENAME", filename);
                intent.putExtra("com.nordeto.ushermusicofalbum.extra.MERGE_AND_DELETE", true);
                this.startService(intent);
            }
        }
    }

    /**
     * Saves the live map under the given name; an empty name makes startSaver return without
     * saving.
     */
    private void saveCache(String filename) {
        this.startSaver(filename, this.cache);
    }

    /**
     * Starts a load unless one for the same name is already in flight. Loading the queued file
     * here clears the queue, so the saver receiver does not load it a second time.
     */
    final void loadFile(String name) {

        if (name == null || name.length() == 0)
            return;

        if (!name.equals(this.loadingFilename)) {

            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.nordeto.ushermusicofalbum.extra.FILENAME", name);
            this.loadingFilename = name;

            this.startService(intent);

            if (name.equals(this.queuedFile)) {
                this.queuedFile = "";
            }
        }
    }

    /**
     * Clients bind to get a ServiceBinder built around this instance and call the public methods
     * on it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Returning true asks the platform to call onRebind, not onBind, when clients bind again
     * later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Creates the notification channel, attaches the status listener to the live map and registers
     * the four receivers on the local broadcast manager. It marks no save or load as in flight.
     * Each receiver is registered only if its field is null, so a receiver is never registered
     * twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager)getSystemService(Service.NOTIFICATION_SERVICE);

        // Channels exist only from API 26 on, and the channel has to exist before startForeground
        // uses it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), importance);

            // Low importance, hidden on the lock screen and without badge, light or vibration, so
            // the download notification stays quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY map with a real one, so status changes can be
        // stored and broadcast.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {

            this.cache = new AudioCacheMap(this.deleteListener);
        }

        // The map made by the field initializer has no status listener, so it is attached here.
        this.cache.statusListener = this.statusListener;

        // listen for the FileDownloader broadcasts
        if (this.downloaderReceiver == null) {

                IntentFilter downloaderFilter = new IntentFilter("com.nordeto.ushermusicofalbum.FileDownloader.broadcast.DOWNLOADED");
                downloaderFilter.addAction("com.nordeto.ushermusicofalbum.FileDownloader.broadcast.DOWNLOADING");
                downloaderFilter.addAction("com.nordeto.ushermusicofalbum.FileDownloader.broadcast.PROGRESS");
                downloaderFilter.addAction("com.nordeto.ushermusicofalbum.FileDownloader.broadcast.CANCELLED");
                downloaderFilter.addAction("com.nordeto.ushermusicofalbum.FileDownloader.broadcast.ERROR");

                downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
                this.downloaderReceiver = new FileDownloaderReceiver();

                if (this.downloaderReceiver != null) {
                    this.broadcastManager.registerReceiver(this.downloaderReceiver, downloaderFilter);
                }

        }

        // Replies from the saver about saves started in startSaver.
        if (this.saverReceiver == null) {

            IntentFilter saverFilter = new IntentFilter("com.nordeto.ushermusicofalbum.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.nordeto.ushermusicofalbum.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.nordeto.ushermusicofalbum.AudioCacheSaver.broadcast.ERROR");

            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();

            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, saverFilter);
                this.savingFilename = "";
            }

        }

        // Replies from the loader, both tracked loads and merge-and-delete loads.
        if (this.loaderReceiver == null) {

            IntentFilter loaderFilter = new IntentFilter("com.nordeto.ushermusicofalbum.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.nordeto.ushermusicofalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.nordeto.ushermusicofalbum.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.nordeto.ushermusicofalbum.AudioCacheLoader.broadcast.ERROR");

            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();

            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, loaderFilter);
                this.loadingFilename = "";
            }
        }

        // Replies from the updater for downloads that finished under a cache file other than the
        // current one.
        if (this.updaterReceiver == null) {

            IntentFilter updaterFilter = new IntentFilter("com.nordeto.ushermusicofalbum.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.nordeto.ushermusicofalbum.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.nordeto.ushermusicofalbum.AudioCacheUpdater.broadcast.ERROR");

            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();

            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Unregisters all four receivers first, so broadcasts arriving late never reach a destroyed
     * service. savingFilename is cleared before saveIfChanged, so the final save is not dropped as
     * a duplicate. The listeners are then detached, because the map may still be in the static
     * registry after this instance is gone.
     */
    @Override
    public void onDestroy() {

        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }

        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }

        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        this.saveIfChanged();

        if (this.cache != null) {
            this.cache.statusListener = null;
            this.cache.deleteListener = null;
        }

        // With the map null, the query methods return their empty defaults and the setters do
        // nothing.
        this.cache = null;

        super.onDestroy();
    }

    /**
     * Dispatches by action; START and SET_ITEM only make sure the service is running.
     * START_NOT_STICKY means the system does not recreate the service after killing it, so no null
     * intent is delivered in that case.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.nordeto.ushermusicofalbum.AudioCache.action.START")) {
        }
        else if (action.equals("com.nordeto.ushermusicofalbum.AudioCache.action.SAVE_CACHE")) {
            String selectedFilename = intent.getStringExtra("com.nordeto.ushermusicofalbum.extra.FILENAME");

            // Without a FILENAME extra the current file is used; if both are empty, startSaver
            // returns without saving.
            if (selectedFilename == null || selectedFilename.length() == 0) {
                if (this.currentFile != null && this.currentFile.length() > 0) {
                    selectedFilename = this.currentFile;
                }
            }

            // With ONLY_IF_CHANGED set, the save is skipped while no change was stamped after the
            // last confirmed save start.
            boolean ifChange = intent.getBooleanExtra("com.nordeto.ushermusicofalbum.extra.ONLY_IF_CHANGED", false);

            if (!ifChange || this.hasChanged()) {

                this.saveCache(selectedFilename);
            }
        }
        else if (action.equals("com.nordeto.ushermusicofalbum.AudioCache.action.LOAD_CACHE")) {
            // Same fallback to the current file; loadFile ignores a name that is still empty or
            // null.
            String selectedFilename = intent.getStringExtra("com.nordeto.ushermusicofalbum.extra.FILENAME");

            if (selectedFilename == null || selectedFilename.length() == 0) {

                if (this.currentFile != null && this.currentFile.length() > 0) {
                    selectedFilename = this.currentFile;
                }
            }

            this.loadFile(selectedFilename);
        }
        else if (action.equals("com.nordeto.ushermusicofalbum.AudioCache.action.SET_ITEM")) {

        }
        else if (action.equals("com.nordeto.ushermusicofalbum.AudioCache.action.DOWNLOAD")) {
            // The extras match the parameters of download(), so a started intent behaves like a
            // direct call from a bound client.
            String key = intent.getStringExtra("com.nordeto.ushermusicofalbum.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.nordeto.ushermusicofalbum.extra.OVERWRITE",false);
            boolean autoplay = intent.getBooleanExtra("com.nordeto.ushermusicofalbum.extra.AUTOPLAY", false);
            PendingIntent intentAudioPlay =
                intent.getParcelableExtra("com.nordeto.ushermusicofalbum.extra.AUTOPLAY_INTENT");
            this.download(key, overwrite, autoplay, intentAudioPlay);
        }
        else if (action.equals("com.nordeto.ushermusicofalbum.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.nordeto.ushermusicofalbum.extra.FROM_URI");
            this.deleteFromCache(key);
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * The status is sent as its enum name and the key under the FILE extra.
     */
    private void broadcastStatusChange(String key, CacheItem.Status status) {

        Intent intent = new Intent();
        intent.setAction("com.nordeto.ushermusicofalbum.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.ushermusicofalbum.extra.STATUS", status.name());
        intent.putExtra("com.nordeto.ushermusicofalbum.extra.FILE", key);
        this.broadcastManager.sendBroadcast(intent);

    }

    /**
     * Passes on a finished download with its source key and stored path.
     */
    final void broadcastDownloaded(String uri, String path) {

        Intent intent = new Intent();
        intent.setAction("com.nordeto.ushermusicofalbum.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.ushermusicofalbum.extra.FROM_URI", uri);
        intent.putExtra("com.nordeto.ushermusicofalbum.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {

        Intent intent = new Intent();
        intent.setAction("com.nordeto.ushermusicofalbum.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.ushermusicofalbum.extra.FROM_URI", key);
        intent.putExtra("com.nordeto.ushermusicofalbum.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String name, String error) {

        Intent intent = new Intent();
        intent.setAction("com.nordeto.ushermusicofalbum.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.ushermusicofalbum.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.nordeto.ushermusicofalbum.extra.FILE", name);
        this.broadcastManager.sendBroadcast(intent);

    }

    /**
     * A generic error with an empty FILE extra and no message, used when no detail is known.
     */
    final void broadcastError() {

        Intent intent = new Intent();
        intent.setAction("com.nordeto.ushermusicofalbum.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.ushermusicofalbum.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String name) {

        Intent intent = new Intent();
        intent.setAction("com.nordeto.ushermusicofalbum.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.ushermusicofalbum.extra.FILENAME", name);
        this.broadcastManager.sendBroadcast(intent);

    }

    final void broadcastCancelled(String name) {

        Intent intent = new Intent();
        intent.setAction("com.nordeto.ushermusicofalbum.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.ushermusicofalbum.extra.FILENAME", name);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Applies FileDownloader events to the live map. An event counts when its cache file is the
     * current one or the live map already holds the key. A download that finishes under another
     * file is also handed to the updater so that file's map records it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.nordeto.ushermusicofalbum.extra.AUDIO_CACHE_FILENAME");
            // True only when the download started under the cache file that is current now.
            boolean atCurrent = filename != null && filename.equals(AudioCacheService.this.currentFile);

            if ("com.nordeto.ushermusicofalbum.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.nordeto.ushermusicofalbum.extra.FROM_URI");

                if (key != null && key.length() > 0) {
                    if (atCurrent || AudioCacheService.this.cache.hasItem(key)) {
                        String path = intent.getStringExtra("com.nordeto.ushermusicofalbum.extra.TO_PATH");
                        AudioCacheService.this.cache.setStatus(key, CacheItem.Status.DOWNLOADING);
                        // Tracks the key again, so a download this service did not start still
                        // counts for the later decrement; activeDownloads is not raised here.
                        AudioCacheService.this.markDownloading(key);

                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.nordeto.ushermusicofalbum.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.nordeto.ushermusicofalbum.extra.FROM_URI", key);
                        downloadingIntent.putExtra("com.nordeto.ushermusicofalbum.extra.TO_PATH", path);
                        AudioCacheService.this.broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            if ("com.nordeto.ushermusicofalbum.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String key = intent.getStringExtra("com.nordeto.ushermusicofalbum.extra.FROM_URI");

                if (key != null && key.length() > 0) {
                    if (atCurrent || AudioCacheService.this.cache.hasItem(key)) {
                        String path = intent.getStringExtra("com.nordeto.ushermusicofalbum.extra.TO_PATH");
                        // The offline flag comes before the status change, so a client reacting to
                        // DOWNLOADED already sees the item as available offline.
                        AudioCacheService.this.cache.setOfflineFlag(key, true);
                        AudioCacheService.this.cache.setStatus(key, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.nordeto.ushermusicofalbum.extra.AUTOPLAY", false);

                        if (autoplay) {
                            PendingIntent intentAudioPlay =
                                intent.getParcelableExtra("com.nordeto.ushermusicofalbum.extra.AUTOPLAY_INTENT");

                            if (intentAudioPlay != null) {

                                // A cancelled play intent is ignored; the download result is still
                                // recorded.
                                try {
                                    intentAudioPlay.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                    // just keep going
                                }
                            }
                        }

                        // The count is lowered only for downloads started under the current file
                        // or still tracked, so events for downloads this service never counted
                        // leave it alone.
                        boolean decrement = false;

                        if (atCurrent) {
                            decrement = true;

                        }

                        if (!decrement) {

                            if (AudioCacheService.this.isDownloading(key)) {
                                decrement = true;
                            }
                        }

                        if (AudioCacheService.this.downloadingSet != null) {
                            AudioCacheService.this.downloadingSet.remove(key);

                            if (AudioCacheService.this.downloadingSet.isEmpty()) {
                                AudioCacheService.this.downloadingSet = null;
                            }
                        }

                        // Clients get DOWNLOADED whether or not the count is lowered.
                        AudioCacheService.this.broadcastDownloaded(key, path);

                        if (decrement) {
                            AudioCacheService.this.activeDownloads--;

                            // When the last download ends, the changes collected while downloading
                            // are saved and stopForeground(true) removes the notification.
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }

                    // Reached also when the live map held the key. The download belongs to another
                    // cache file, so the updater records it there. Example: started under "a",
                    // then the current file became "b"; if "b" lacks the key, only the updater
                    // path runs, and its SAVED reply lowers the count.
                    if (!atCurrent) {
                        String to = intent.getStringExtra("com.nordeto.ushermusicofalbum.extra.TO_PATH");

                        boolean okay = true;

                        if (filename == null || filename.length() == 0)
                            okay = false;

                        if (key == null || key.length() == 0)
                            okay = false;

                        if  (to == null || to.length() == 0)
                            okay = false;

                        // Without a cache file, key and target path the updater cannot record the
                        // download, so nothing is sent.
                        if (!okay)
                            return;

                        // the download belongs to another cache file, let the updater record it there
                        Intent updaterIntent = new Intent("com.nordeto.ushermusicofalbum.AudioCacheUpdater.action.SET_DOWNLOADED",null, getApplicationContext(), AudioCacheUpdater.class);

                        if (intent != null) {

                            // Copies the downloader's extras, including the autoplay ones, so the
                            // updater request carries them along.
                            updaterIntent.putExtras(intent.getExtras());
                        }

                        updaterIntent.putExtra("com.nordeto.ushermusicofalbum.extra.AUDIO_CACHE_FILENAME", filename);
                        updaterIntent.putExtra("com.nordeto.ushermusicofalbum.extra.KEY", key);
                        updaterIntent.putExtra("com.nordeto.ushermusicofalbum.extra.PATH", to);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }

                return;
            }

            // Updates the shared notification in place with the file's base name and byte
            // progress; the long counts are cast to int because setProgress takes int values.
            if ("com.nordeto.ushermusicofalbum.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.nordeto.ushermusicofalbum.extra.FROM_URI");

                if (key != null && key.length() > 0) {
                    if (atCurrent || AudioCacheService.this.cache.hasItem(key)) {

                        long progress = intent.getLongExtra("com.nordeto.ushermusicofalbum.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.nordeto.ushermusicofalbum.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.nordeto.ushermusicofalbum.extra.TO_PATH");

                        String name = "";

                        if (path != null) {
                            name = baseName(path);
                        }

                        Notification notification = AudioCacheService.this.buildNotification()
                                .setContentText(name)
                                .setProgress((int)total, (int)progress, false)
                                .build();

                        // Posting under the id used by startForeground replaces the foreground
                        // notification, not a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }

                return;
            }

            // The item is marked CANCELLED even when the count is not lowered; the method returns
            // early for a download that was neither current nor tracked.
            if ("com.nordeto.ushermusicofalbum.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.nordeto.ushermusicofalbum.extra.FROM_URI");

                if (key != null && key.length() > 0) {
                    if (atCurrent || AudioCacheService.this.cache.hasItem(key)) {
                        AudioCacheService.this.cache.setStatus(key, CacheItem.Status.CANCELLED);

                        boolean decrement = false;

                        if (atCurrent) {
                            decrement = true;
                        }

                        if (!decrement) {
                            if (AudioCacheService.this.isDownloading(key)) {

                                decrement = true;
                            }
                        }

                        if (!decrement)
                            return;

                        if (AudioCacheService.this.downloadingSet != null) {
                            AudioCacheService.this.downloadingSet.remove(key);

                            if (AudioCacheService.this.downloadingSet.isEmpty()) {
                                AudioCacheService.this.downloadingSet = null;
                            }
                        }

                        AudioCacheService.this.activeDownloads--;

                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }

                return;
            }

            // The downloader's message is passed on when it has one, otherwise a generic error
            // goes out. The passed-on error has no FILE extra.
            if ("com.nordeto.ushermusicofalbum.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.nordeto.ushermusicofalbum.extra.FROM_URI");

                if (key != null && key.length() > 0) {

                    if (atCurrent || AudioCacheService.this.cache.hasItem(key)) {

                        AudioCacheService.this.cache.setStatus(key, CacheItem.Status.ERROR);
                        String error = intent.getStringExtra("com.nordeto.ushermusicofalbum.extra.ERROR_MESSAGE");

                        if (error != null && error.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.nordeto.ushermusicofalbum.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.nordeto.ushermusicofalbum.extra.ERROR_MESSAGE", error);
                            AudioCacheService.this.broadcastManager.sendBroadcast(errorIntent);
                        }
                        else {
                            AudioCacheService.this.broadcastError();
                        }

                        // Same pairing as for DOWNLOADED and CANCELLED: only a current or tracked
                        // download lowers the count and can end foreground mode.
                        boolean decrement = false;

                        if (atCurrent) {
                            decrement = true;
                        }

                        if (!decrement) {

                            if (AudioCacheService.this.isDownloading(key))
                                decrement = true;
                        }

                        if (!decrement)
                            return;

                        if (AudioCacheService.this.downloadingSet != null) {
                            AudioCacheService.this.downloadingSet.remove(key);

                            if (AudioCacheService.this.downloadingSet.isEmpty()) {
                                AudioCacheService.this.downloadingSet = null;
                            }
                        }

                        AudioCacheService.this.activeDownloads--;

                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }

    }

    /**
     * Handles updater replies for downloads that finished under another cache file. Only keys
     * still tracked by this service lower the count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        public AudioCacheUpdaterReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Clients get DOWNLOADED whether or not the key was tracked. The play intent is sent
            // first when the reply asks for autoplay.
            if ("com.nordeto.ushermusicofalbum.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String key = intent.getStringExtra("com.nordeto.ushermusicofalbum.extra.KEY");

                if (key != null && key.length() > 0) {

                    String path = intent.getStringExtra("com.nordeto.ushermusicofalbum.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.nordeto.ushermusicofalbum.extra.AUTOPLAY", false);

                    if (autoplay) {
                        PendingIntent intentAudioPlay =
                            intent.getParcelableExtra("com.nordeto.ushermusicofalbum.extra.AUTOPLAY_INTENT");

                        if (intentAudioPlay != null) {

                            try {
                                intentAudioPlay.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                // just keep going
                            }
                        }
                    }

                    // Tracked keys are removed and lower the count; at zero the pending save
                    // starts and the notification is removed.
                    if (AudioCacheService.this.isDownloading(key)) {

                        if (AudioCacheService.this.downloadingSet != null) {
                            AudioCacheService.this.downloadingSet.remove(key);

                            if (AudioCacheService.this.downloadingSet.isEmpty()) {
                                AudioCacheService.this.downloadingSet = null;
                            }
                        }

                        broadcastDownloaded(key, path);
                        AudioCacheService.this.activeDownloads--;

                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            // no downloads left: save the cache mappings
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }

                return;
            }

            // A cancelled update only ends the tracking and the count; clients get no broadcast.
            if ("com.nordeto.ushermusicofalbum.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                String key = intent.getStringExtra("com.nordeto.ushermusicofalbum.extra.KEY");

                if (key != null && key.length() > 0) {

                    boolean okay = AudioCacheService.this.isDownloading(key);

                    if (!okay)
                        return;

                    if (AudioCacheService.this.downloadingSet != null) {

                        AudioCacheService.this.downloadingSet.remove(key);

                        if (AudioCacheService.this.downloadingSet.isEmpty()) {

                            AudioCacheService.this.downloadingSet = null;
                        }
                    }

                    AudioCacheService.this.activeDownloads--;

                    if (AudioCacheService.this.activeDownloads <= 0) {

                        AudioCacheService.this.activeDownloads = 0;

                        // no downloads left: save the cache mappings

                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }

                return;
            }

            // A failed update is treated like a cancelled one: tracking and count end and no error
            // is broadcast.
            if ("com.nordeto.ushermusicofalbum.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.nordeto.ushermusicofalbum.extra.KEY");

                if (key != null && key.length() > 0) {

                    boolean okay = AudioCacheService.this.isDownloading(key);

                    if (!okay)
                        return;

                    if (AudioCacheService.this.downloadingSet != null) {
                        AudioCacheService.this.downloadingSet.remove(key);

                        if (AudioCacheService.this.downloadingSet.isEmpty()) {

                            AudioCacheService.this.downloadingSet = null;
                        }
                    }

                    AudioCacheService.this.activeDownloads--;

                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        // no downloads left: save the cache mappings
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }

    }

    /**
     * Handles loader replies. Merge-and-delete loads fold another file's map into the live one.
     * Tracked loads of the current file replace the live map. Other replies are matched against
     * loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public AudioCacheLoaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.nordeto.ushermusicofalbum.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String name = intent.getStringExtra("com.nordeto.ushermusicofalbum.extra.FILENAME");

                if (name != null && name.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.nordeto.ushermusicofalbum.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // The merged map differs from what is saved, so the change time is stamped
                        // to make the next saveIfChanged write it.
                        if (AudioCacheService.this.mergeAndDeleteCache(name)) {

                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(name);
                        }
                    }
                    else if (name.equals(AudioCacheService.this.currentFile)) {

                        // switchCache finds the map registered under this name and merges the
                        // previous live map into it if the two differ.
                        AudioCacheService.this.switchCache(name, true);

                        if (name.equals(AudioCacheService.this.queuedFile)) {
                            AudioCacheService.this.queuedFile = "";
                        }

                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(name);
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            }
            else if ("com.nordeto.ushermusicofalbum.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String name = intent.getStringExtra("com.nordeto.ushermusicofalbum.extra.FILENAME");

                if (name != null) {
                    if (name.equals(AudioCacheService.this.loadingFilename)) {
                        broadcastCancelled(name);
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            }
            else if ("com.nordeto.ushermusicofalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String name = intent.getStringExtra("com.nordeto.ushermusicofalbum.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.nordeto.ushermusicofalbum.extra.MERGE_AND_DELETE", false);
                // The missing file is flagged, so loadIfNotFound does not try to merge it again;
                // markNotFound returns at once for a null name.
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, name);
                }
                else {
                    if (name != null) {
                        if (name.equals(AudioCacheService.this.loadingFilename)) {
                            broadcastError();
                            AudioCacheService.this.loadingFilename = "";
                        }
                    }
                }
            }
            else if ("com.nordeto.ushermusicofalbum.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String name = intent.getStringExtra("com.nordeto.ushermusicofalbum.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.nordeto.ushermusicofalbum.extra.MERGE_AND_DELETE", false);
                // Errors from merge-and-delete loads are not reported, because those loads run
                // without the client asking.
                if (!mergeAndDelete) {
                    if (name != null) {
                        if (name.equals(AudioCacheService.this.loadingFilename)) {
                            broadcastError();
                            AudioCacheService.this.loadingFilename = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles saver replies. A reply whose name is not the save in flight is ignored. Every
     * handled outcome clears savingFilename and starts the queued load if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public AudioCacheSaverReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.nordeto.ushermusicofalbum.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String name = intent.getStringExtra("com.nordeto.ushermusicofalbum.extra.FILENAME");

                if (name == null || !name.equals(AudioCacheService.this.savingFilename))
                    return;

                // The start time of the save becomes the saved time, so changes made while it ran
                // keep hasChanged true.
                AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;

                Intent savedIntent = new Intent();
                savedIntent.setAction("com.nordeto.ushermusicofalbum.AudioCache.broadcast.SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.nordeto.ushermusicofalbum.extra.FILENAME", name);
                AudioCacheService.this.broadcastManager.sendBroadcast(savedIntent);

                AudioCacheService.this.savingFilename = "";

                // A load that waited for this save starts now, so it does not run while the same
                // map is being written.
                if (AudioCacheService.this.queuedFile != null && AudioCacheService.this.queuedFile.length() > 0) {
                    AudioCacheService.this.loadFile(AudioCacheService.this.queuedFile);
                    AudioCacheService.this.queuedFile = "";
                }
            }
            else if ("com.nordeto.ushermusicofalbum.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String name = intent.getStringExtra("com.nordeto.ushermusicofalbum.extra.FILENAME");
                if (name == null || !name.equals(AudioCacheService.this.savingFilename))
                    return;

                AudioCacheService.this.broadcastCancelled(name);

                AudioCacheService.this.savingFilename = "";

                if (AudioCacheService.this.queuedFile != null && AudioCacheService.this.queuedFile.length() > 0) {
                    AudioCacheService.this.loadFile(AudioCacheService.this.queuedFile);
                    AudioCacheService.this.queuedFile = "";
                }
            }
            else if ("com.nordeto.ushermusicofalbum.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String name = intent.getStringExtra("com.nordeto.ushermusicofalbum.extra.FILENAME");
                if (name == null || !name.equals(AudioCacheService.this.savingFilename))
                    return;

                AudioCacheService.this.broadcastError();
                AudioCacheService.this.savingFilename = "";

                if (AudioCacheService.this.queuedFile != null && AudioCacheService.this.queuedFile.length() > 0) {
                    AudioCacheService.this.loadFile(AudioCacheService.this.queuedFile);
                    AudioCacheService.this.queuedFile = "";
                }
            }
        }
    }

}
