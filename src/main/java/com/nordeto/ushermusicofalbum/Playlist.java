/*
 * Holds an album's fields and track list, and moves them in and out of storage in two ways.
 * PlaylistLoader writes a Playlist to a private JSON file and parses it back, and another thread
 * can set its volatile state to CANCELLED. PlaylistExpander is itself a Playlist: it fills its
 * tracks from parallel arrays and can also be cancelled part way.
 */
package com.nordeto.ushermusicofalbum;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * An album's playlist: its fields and its tracks. PlaylistLoader keeps it in a JSON file in the
 * app's files folder; PlaylistExpander builds its tracks from the album's string arrays.
 */
public class Playlist {

    String id;
    String title;
    String author;
    String artworkUrl;
    String description;
    String category;
    String album;
    String baseUrl;
    String label;
    /**
     * Final, so the loader and the expander both append to this one list; it starts empty for
     * every new playlist.
     */
    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Reads a playlist file (load, then toPlaylist) or writes one (save). The managers set state
     * to CANCELLED from another thread to stop a load.
     */
    static class PlaylistLoader {

        enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile, so a CANCELLED written by another thread is seen by the checks inside load.
         */
        volatile LoadState state = LoadState.PENDING;
        /** When the file was saved, in milliseconds. */
        long timestamp;
        /**
         * Set by the one-argument constructor for saving, or by a successful parse in load; null
         * otherwise.
         */
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException and a read error IOException; content that
         * is not a playlist leaves the loader failed.
         */
        void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts reads nothing and stays CANCELLED.
            if (state == LoadState.CANCELLED)
                return;
            state = LoadState.RUNNING;

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Checked between chunks, so a cancel stops the read early; the bytes read so
                    // far are discarded and the state stays CANCELLED.
                    if (state == LoadState.CANCELLED)
                        return;
                    bytes.write(buffer, 0, n);
                }
            }

            try {
                // An empty or non-JSON file makes this throw JSONException, which ends as FAILED.
                JSONObject json = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
                // id, tracks and timestamp are required, because their getters throw
                // JSONException; every other field falls back to null when its key is absent.
                Playlist loaded = new Playlist(json.getString("id"), json.optString("title", null));
                loaded.author = json.optString("author", null);
                loaded.artworkUrl = json.optString("artworkUrl", null);
                loaded.description = json.optString("description", null);
                loaded.category = json.optString("category", null);
                loaded.album = json.optString("album", null);
                loaded.baseUrl = json.optString("baseUrl", null);
                loaded.label = json.optString("label", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new AudioItem(track.optString("trackId", null), track.optString("title", null),
                            track.optString("description", null), track.optString("url", null),
                            track.optString("trackType", null)));
                }
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                // A cancel that arrives during parsing still leaves playlist and timestamp set,
                // but the state stays CANCELLED instead of DONE.
                if (state != LoadState.CANCELLED)
                    state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.FAILED;
            }
        }

        Playlist toPlaylist(Context context) {
            // Null until load has parsed a file, unless the loader was built with a playlist.
            return playlist;
        }

        /** Writes the playlist with the time of saving. */
        void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try {
                // org.json drops a key whose value is null, so unset fields are left out of the
                // file and come back as null through load's optString fallback.
                JSONObject json = new JSONObject()
                        .put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("author", playlist.author)
                        .put("artworkUrl", playlist.artworkUrl)
                        .put("description", playlist.description)
                        .put("category", playlist.category)
                        .put("album", playlist.album)
                        .put("baseUrl", playlist.baseUrl)
                        .put("label", playlist.label);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject()
                            .put("trackId", item.trackId)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("url", item.url)
                            .put("trackType", item.trackType));
                }
                json.put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier file with the same name.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                // A JSON error reaches the caller as an IOException, with FAILED already set.
                throw new IOException(e);
            }
        }

        boolean isPending() {
            return state == LoadState.PENDING;
        }

        boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        boolean isFailed() {
            return state == LoadState.FAILED;
        }
    }

    /**
     * Builds a playlist with the given id and title, the fields set on it, and one track for each
     * entry of the four arrays. cancel() may come from another thread and stops the building.
     */
    static class PlaylistExpander extends Playlist {

        /**
         * Volatile because cancel may run on another thread while addTracks loops; isPending and
         * isRunning are both derived from these three flags.
         */
        private volatile boolean started;
        private volatile boolean done;
        private volatile boolean cancelled;

        PlaylistExpander(String id, String title) {
            super(id, title);
        }

        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            // A cancel stops the loop at the next index and keeps the tracks added so far. Every
            // array must be at least as long as files.
            for (int i = 0; i < files.length && !cancelled; i++) {
                // Track ids are 1-based positions: index 0 becomes "1" and index 2 becomes "3".
                tracks.add(new AudioItem(String.valueOf(i + 1), titles[i], descriptions[i], files[i], trackTypes[i]));
            }
            return this;
        }

        /** Returns null once cancelled. */
        Playlist build() {
            // A cancelled expander returns null here instead of itself; isRunning turns false once
            // build has been called.
            done = true;
            return cancelled ? null : this;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isPending() {
            // A cancel before addTracks leaves the expander neither pending nor running.
            return !started && !cancelled;
        }

        boolean isRunning() {
            return started && !done && !cancelled;
        }
    }
}
