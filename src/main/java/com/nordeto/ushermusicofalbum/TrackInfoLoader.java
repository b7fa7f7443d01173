/*
 * Finds a track and reads its tags on worker threads, posting every answer through one main-looper
 * Handler. load prefers an existing downloaded file; otherwise it probes the address with a HEAD
 * request. It always posts a TrackResult, whose source is null on failure. readMetadata takes that
 * result, rejects a failed one, and otherwise opens the source with MediaMetadataRetriever. Both
 * methods post through the same Handler, so an error from load reaches onError before its
 * onResult.
 */
package com.nordeto.ushermusicofalbum;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * The track-info flow's work off the main thread: load finds the track, readMetadata reads its
 * tags. Each answers on the main thread.
 */
final class TrackInfoLoader {

    interface Callback {
        void onResult(TrackResult result);

        /** code -1: an I/O failure; -3: not found, or an HTTP error status. */
        void onError(String message, int code);
    }

    /**
     * Created on the main looper when the class loads, so callbacks run on the main thread
     * whichever thread calls load.
     */
    private static final Handler mainThread = new Handler(Looper.getMainLooper());

    private TrackInfoLoader() {
    }

    /**
     * Finds the track: its downloaded file when cachedPath names one that exists, else its
     * address, checked with a request. A failure goes to onError, then onResult has a failed
     * result.
     */
    static void load(Context context, AudioItem item, String cachedPath, Callback callback) {
        // The address is resolved on the calling thread before the worker starts; only the lambda
        // runs in the background.
        String address = item.resolveUrl(context);
        new Thread(() -> {
            String source = null;
            // A null, empty or nonexistent cached path falls through to the network check.
            if (cachedPath != null && cachedPath.length() > 0 && new File(cachedPath).exists()) {
                source = cachedPath;
            } else {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
                    // HEAD asks only for the status, so no audio body is sent.
                    connection.setRequestMethod("HEAD");
                    int code = connection.getResponseCode();
                    connection.disconnect();
                    // Any code below 400 accepts the address; a 404, for example, reports code -3
                    // and leaves source null.
                    if (code >= 400)
                        error(callback, "HTTP " + code + ": " + address, -3);
                    else
                        source = address;
                } catch (IOException e) {
                    error(callback, e.toString(), -1);
                }
            }
            // The result is posted on every path, so callers always get one; a null source marks
            // it failed.
            TrackResult result = new TrackResult(source);
            mainThread.post(() -> callback.onResult(result));
        }).start();
    }

    private static void error(Callback callback, String message, int code) {
        mainThread.post(() -> callback.onError(message, code));
    }

    /**
     * Reads the tags of a found track and hands them to callback, or runs unreadable when the
     * source can't be read, or failed when the track was not found.
     */
    static void readMetadata(TrackResult result, MetadataCallback callback, Runnable unreadable, Runnable failed) {
        if (result == null || result.isFailed()) {
            mainThread.post(failed);
            return;
        }
        new Thread(() -> {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // Network addresses use the overload that takes a headers map, which accepts http
                // and https URLs; anything else is treated as a local file path.
                if (URLUtil.isNetworkUrl(result.source))
                    retriever.setDataSource(result.source, new HashMap<>());
                else
                    retriever.setDataSource(result.source);
                TrackMetadata metadata = new TrackMetadata(
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
                // A file with none of the four tags yields null rather than an all-null
                // TrackMetadata.
                boolean tagged = metadata.artist != null || metadata.album != null || metadata.genre != null
                        || metadata.year != null;
                mainThread.post(() -> callback.onMetadata(tagged ? metadata : null));
            } catch (RuntimeException e) {
                mainThread.post(unreadable);
            } finally {
                try {
                    // release is declared to throw IOException; it runs after the answer has
                    // already been posted.
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
