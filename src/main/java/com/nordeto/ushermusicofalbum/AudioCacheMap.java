/*
 * Holds cache records keyed by string in a concurrent map and saves them as JSON in app-private
 * storage. Lookups never insert: getItem returns a fresh default for an unknown key, while the
 * setters go through item(), which creates and stores a record first. Only the path and offline
 * flag are saved; read rebuilds the status from the offline flag and leaves progress at zero.
 * merge folds in another map's records.
 */
package com.nordeto.ushermusicofalbum;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's items, keyed by the track's URL, kept in a JSON file in the app's files folder
 * (read and write). Status changes go to statusListener, deleted files to deleteListener.
 */
public class AudioCacheMap {

    interface DeleteListener {
        void onDeleted(String key, String path, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Notified by setStatus only when a status actually changes; may be null.
     */
    StatusListener statusListener;
    DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Takes the other map's items that this one lacks. Where both hold a key with different
     * files, the other's file is left over and is deleted.
     */
    void merge(AudioCacheMap other) {
        // Records the other map lacks are added as the same CacheItem objects, so later changes
        // through either map show in both.
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem mine = items.get(entry.getKey());
            String path = entry.getValue().path;
            if (mine == null) {
                items.put(entry.getKey(), entry.getValue());
            } else if (path.length() > 0 && !path.equals(mine.path) && new File(path).exists()) {
                boolean deleted = new File(path).delete();
                if (deleteListener != null)
                    deleteListener.onDeleted(entry.getKey(), path, deleted);
            }
        }
    }

    /**
     * Get-or-create: an unknown key gets a new record with READY status, empty path, progress 0
     * and offline false, stored before it is returned.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** Whether the track was downloaded (its file may have gone since). */
    boolean isInCache(String key) {
        CacheItem item = items.get(key);
        return item != null && item.offline;
    }

    boolean hasItem(String key) {
        return items.containsKey(key);
    }

    CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The default is not stored, so changing it does not change the map.
        return item != null ? item : CacheItem.empty();
    }

    String getPath(String key) {
        return getItem(key).path;
    }

    void setPath(String key, String path) {
        item(key).path = path;
    }

    /** Where downloads go. */
    String getDirectory() {
        // Needs AudioApplication.context, which is set only in AudioApplication.onCreate.
        return new File(AudioApplication.context.getFilesDir(), "audio").getPath();
    }

    /** A file in the download folder for the key, named after the key's last path segment. */
    String generatePath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        // The hash prefix keeps keys with the same file name apart; toHexString prints a negative
        // hash unsigned, so -1 gives ffffffff. A key with no path segment yields a name ending in
        // _audio.
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + (name != null ? name : "audio")).getPath();
    }

    CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    void setStatus(String key, CacheItem.Status status) {
        CacheItem item = item(key);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    }

    void setOfflineFlag(String key, boolean flag) {
        item(key).offline = flag;
    }

    void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /** Reads a map saved by write; a missing file throws FileNotFoundException. */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; )
                bytes.write(buffer, 0, n);
        }
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONObject json = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject saved = json.getJSONObject(key);
                CacheItem item = map.item(key);
                // A record missing path or offline throws JSONException, which is rethrown below
                // as IOException.
                item.path = saved.getString("path");
                item.offline = saved.getBoolean("offline");
                // Only DOWNLOADED or READY can come back from a file; QUEUED, DOWNLOADING,
                // CANCELLED and ERROR are not saved, and progress starts at 0.
                item.status = item.offline ? CacheItem.Status.DOWNLOADED : CacheItem.Status.READY;
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return map;
    }

    /** Saves each item's file and offline flag. */
    void write(Context context, String filename) throws IOException {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
                json.put(entry.getKey(), new JSONObject()
                        .put("path", entry.getValue().path)
                        .put("offline", entry.getValue().offline));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces any existing file with this map's full contents.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
