/*
 * Tests AudioCacheService end to end under Robolectric. Each test binds the service, points it at
 * an album cache file with useFile, and serves tracks from a LoopbackServer. It then waits on
 * recorded broadcasts for status changes, downloads, deletions and loader answers. awaitBroadcast
 * finds a broadcast with a matching action and extra, and statuses lists one track's status
 * sequence. The static cache entry of every file used is cleared after each test, so tests do not
 * share maps.
 */
package com.nordeto.ushermusicofalbum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** AudioCacheService bound as a screen binds it, downloading from a server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * The prefix of the service's broadcast actions; a name such as DOWNLOADED is appended to it.
     */
    static final String BROADCAST = "com.nordeto.ushermusicofalbum.AudioCache.broadcast.";
    static final String EXTRA = "com.nordeto.ushermusicofalbum.extra.";
    static final String LOADER = "com.nordeto.ushermusicofalbum.AudioCacheLoader.broadcast.";
    /**
     * The body served for a.mp3 and b.mp3, compared byte for byte with the downloaded file.
     */
    static final byte[] TRACK = "a track".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every album file a test used, so that unbind can drop its static cache entry.
     */
    private final List<String> files = new ArrayList<>();
    private LoopbackServer server;
    private Broadcasts broadcasts;
    private Services services;
    private AudioCacheService cache;

    @Before
    public void bind() throws Exception {
        server = new LoopbackServer();
        server.serve("/a.mp3", 200, "audio/mpeg", TRACK);
        server.serve("/b.mp3", 200, "audio/mpeg", TRACK);
        // long.mp3 is served by slowly, which the tests unblock by counting down server.released;
        // the cancel test waits for 2 MiB of progress from it before releasing it.
        server.handle("/long.mp3", server::slowly);
        List<String> actions = new ArrayList<>();
        for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED"})
            actions.add(BROADCAST + name);
        actions.add(LOADER + "LOADED");
        actions.add(LOADER + "FILE_NOT_FOUND");
        // Only these actions are recorded, so a test can wait for nothing else.
        broadcasts = new Broadcasts(actions.toArray(new String[0]));
        services = new Services(FileDownloader.class, AudioCacheLoader.class, AudioCacheSaver.class, AudioCacheUpdater.class);
        cache = services.bindCache();
    }

    @After
    public void unbind() {
        services.close();
        broadcasts.close();
        server.close();
        for (String file : files)
            AudioCacheService.putCache(file, null);
    }

    private void useFile(String file) throws Exception {
        files.add(file);
        // Broadcasts from before the switch are ignored, so an earlier answer for the same file
        // can't end the wait.
        int before = broadcasts.received.size();
        cache.setCurrentFile(file);
        // the loader's answer for the file
        services.until(() -> {
            for (Intent intent : broadcasts.received.subList(before, broadcasts.received.size()))
                if (intent.getAction().startsWith(LOADER) && file.equals(intent.getStringExtra(EXTRA + "FILENAME")))
                    return true;
            return false;
        });
    }

    private Intent awaitBroadcast(String name, String key) throws Exception {
        // The two-argument form matches the FROM_URI extra against the track URL.
        return awaitBroadcast(name, "FROM_URI", key);
    }

    private Intent awaitBroadcast(String name, String extra, String value) throws Exception {
        Intent[] found = new Intent[1];
        services.until(() -> {
            // Scans the whole log, including broadcasts from before the call, and keeps the last
            // match.
            for (Intent intent : broadcasts.received)
                if (intent.getAction().equals(BROADCAST + name) && value.equals(intent.getStringExtra(EXTRA + extra)))
                    found[0] = intent;
            return found[0] != null;
        });
        return found[0];
    }

    private Intent download(String path) throws Exception {
        String key = server.url(path);
        // A false return from downloadDefault fails the test at once instead of waiting for a
        // broadcast that never comes.
        assertTrue(cache.downloadDefault(key));
        return awaitBroadcast("DOWNLOADED", key);
    }

    private List<String> statuses(String key) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts.received)
            if (intent.getAction().equals(BROADCAST + "STATUS_CHANGE") && key.equals(intent.getStringExtra(EXTRA + "FILE")))
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
        return statuses;
    }

    @Test
    public void downloadsATrackOnceAndPlaysItWhenAsked() throws Exception {
        useFile("album.cache");
        String key = server.url("/a.mp3");
        // The test later checks that ACTION_PLAY appears among the services started after the
        // download.
        PendingIntent play = PendingIntent.getService(app, 0,
                new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class), PendingIntent.FLAG_IMMUTABLE);

        assertTrue(cache.download(key, false, true, play));
        Intent downloaded = awaitBroadcast("DOWNLOADED", key);

        // Exactly these three statuses, in this order, and no others for this track.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(key));
        CacheItem item = cache.getCacheItem(key);
        assertTrue(item.offline);
        assertEquals(item.path, downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(cache.getCachePath(key), item.path);
        assertArrayEquals(TRACK, Files.readAllBytes(new File(item.path).toPath()));
        services.until(() -> {
            for (Intent intent : services.started)
                if (AudioService.ACTION_PLAY.equals(intent.getAction()))
                    return true;
            return false;
        });

        // A second request for a cached track is still accepted, but it is answered with
        // ALREADY_IN_CACHE and the same path.
        assertTrue(cache.downloadDefault(key));
        assertEquals(item.path, awaitBroadcast("ALREADY_IN_CACHE", key).getStringExtra(EXTRA + "TO_PATH"));
        // nothing downloads, so nothing holds the foreground
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelsARunningDownloadWhoseProgressIsShown() throws Exception {
        useFile("album.cache");
        String key = server.url("/long.mp3");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(cache.downloadDefault(key));
        services.until(() -> {
            Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            // 2 * 1024 * 1024 is 2097152 bytes; waiting for that progress value makes sure the
            // download is running and its notification shown before the cancel.
            return shown != null && shown.extras.getInt(Notification.EXTRA_PROGRESS) == 2 * 1024 * 1024;
        });

        // Cancelling before releasing the server keeps the download from finishing first.
        cache.cancelDownload(key);
        server.released.countDown();
        services.until(() -> statuses(key).contains("CANCELLED"));
        String path = cache.getCachePath(key);
        // The file's removal is waited for rather than checked once.
        services.until(() -> !new File(path).exists());
        assertFalse(cache.isInCache(key));
        assertFalse(statuses(key).contains("DOWNLOADED"));
    }

    @Test
    public void deletesADownloadedTrackOrSaysWhyItCannot() throws Exception {
        useFile("album.cache");
        String key = server.url("/a.mp3");
        download("/a.mp3");
        String path = cache.getCachePath(key);

        assertTrue(cache.deleteFromCache(key));
        assertEquals(path, awaitBroadcast("DELETED", key).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isInCache(key));
        // After deletion the item is still known, with status READY, while isInCache is false.
        assertEquals(CacheItem.Status.READY, cache.getCacheItem(key).status);

        // a folder that holds a file can't be deleted as a file
        File folder = new File(app.getFilesDir(), "folder");
        assertTrue(new File(folder, "inside").mkdirs());
        String other = server.url("/b.mp3");
        // Points the second track at the folder directly through the service's map and marks it
        // offline, so deleteFromCache tries to delete the folder.
        cache.cache.setPath(other, folder.getPath());
        cache.setOfflineFlag(other, true);
        // deleteFromCache still returns true. The failure arrives as an ERROR broadcast keyed by
        // the FILE extra, because File.delete refuses a non-empty folder.
        assertTrue(cache.deleteFromCache(other));
        assertEquals(app.getString(R.string.unable_to_delete_file, folder.getPath()),
                awaitBroadcast("ERROR", "FILE", other).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(folder.exists());
    }

    @Test
    public void startsNothingWithoutAConnection() throws Exception {
        useFile("album.cache");
        // With no active network, NetworkUtils.isAvailable returns false.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        int before = services.started.size();
        assertFalse(cache.downloadDefault(server.url("/a.mp3")));
        // A condition that is already true is passed here so queued work gets a turn before the
        // started services are inspected.
        services.until(() -> true);
        // Only services started after the call are checked, so the ones started while binding
        // don't count.
        for (Intent intent : services.started.subList(before, services.started.size()))
            assertFalse(intent.getComponent().getClassName().endsWith("FileDownloader"));
        assertTrue(statuses(server.url("/a.mp3")).isEmpty());
    }

    @Test
    public void keepsEachDownloadInTheFileOfItsAlbum() throws Exception {
        useFile("one.cache");
        String first = server.url("/a.mp3");
        download("/a.mp3");
        // Waits until one.cache has been written, so the first download is on disk in that album's
        // file.
        services.until(() -> app.getFileStreamPath("one.cache").exists());

        // a download still running when the screen moves to another album
        String second = server.url("/long.mp3");
        assertTrue(cache.downloadDefault(second));
        services.until(() -> statuses(second).contains("DOWNLOADING"));
        // The album switch happens while second is still downloading, before the server releases
        // it.
        useFile("two.cache");
        server.released.countDown();
        awaitBroadcast("DOWNLOADED", second);
        // The finished download is not in two.cache, which is now the current file's map.
        assertFalse(cache.isInCache(second));

        // as after a restart: the map of one.cache is read back from its file
        AudioCacheService.putCache("one.cache", null);
        useFile("one.cache");
        // Both tracks being in one.cache shows the running download was recorded in the album it
        // started under.
        services.until(() -> cache.isInCache(first) && cache.isInCache(second));
        assertTrue(new File(cache.getCachePath(second)).exists());
    }

    @Test
    public void mergesAnotherCacheFileOnceAndDeletesIt() throws Exception {
        String key = server.url("/old.mp3");
        // Writes a separate cache file that holds one offline track.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setPath(key, new File(app.getFilesDir(), "old.mp3").getPath());
        old.setOfflineFlag(key, true);
        old.write(app, "old.cache");
        useFile("new.cache");

        cache.loadIfNotFound("old.cache");
        // Merged means the key shows up in new.cache's map and old.cache is deleted from disk.
        services.until(() -> cache.isInCache(key) && !app.getFileStreamPath("old.cache").exists());
        // old.cache is not kept as a static entry of its own after merging.
        assertNull(AudioCacheService.getCache("old.cache"));

        int loaders = 0;
        for (Intent intent : services.started)
            loaders += intent.getComponent().getClassName().endsWith("AudioCacheLoader") ? 1 : 0;
        // With old.cache gone, a second call must start no AudioCacheLoader; the counts before and
        // after are compared.
        cache.loadIfNotFound("old.cache");
        services.until(() -> true);
        int after = 0;
        for (Intent intent : services.started)
            after += intent.getComponent().getClassName().endsWith("AudioCacheLoader") ? 1 : 0;
        assertEquals(loaders, after);
    }
}
