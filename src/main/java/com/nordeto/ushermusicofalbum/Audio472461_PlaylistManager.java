/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, driven by LOAD, EXPAND, SAVE and CANCEL intents. A load reads a file through
 * Playlist.PlaylistLoader into a static playlist that every instance shares. EXPAND builds a
 * larger playlist from that one plus four string-array resources, and can save the result; SAVE
 * writes the shared playlist. Each step records a PlaylistStatus both in a field and in shared
 * preferences, so static helpers such as isLoading can be asked from any component. Results go out
 * as local broadcasts carrying the filename, playlist id or status, while CANCEL is caught in
 * onStartCommand on the main thread and reaches the running loader or expander through shared
 * volatile fields.
 */
package com.nordeto.ushermusicofalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472461_PlaylistManager extends IntentService {
    /**
     * Set only by a CANCEL in onStartCommand on the main thread and read by the worker thread;
     * volatile makes the write visible there without locking. Nothing resets it, so it holds for
     * the rest of this instance.
     */
    private volatile boolean cancelled;
    /**
     * Expander and loader of the current job are kept in fields so that onStartCommand and
     * onDestroy can cancel them from the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a single service instance: a successful load or expand sets it, and
     * EXPAND, SAVE and getLoadedPlaylist read it.
     */
    private static Playlist loadedPlaylist;
    /**
     * broadcastError and the not-loaded broadcast read this field, so every path sets it before
     * sending them.
     */
    private volatile PlaylistStatus status;

    public Audio472461_PlaylistManager() {
        super("Audio472461_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds a LOAD intent for startService. Its max age of 0 turns off the staleness check in
     * loadPlaylist, whereas a LOAD intent without that extra gets the 24 h default in
     * onHandleIntent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.nordeto.ushermusicofalbum.Audio472461.PlaylistManager.action.LOAD", null, context, Audio472461_PlaylistManager.class);
        intent.putExtra("com.nordeto.ushermusicofalbum.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.nordeto.ushermusicofalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist, or null on cancel, failure, staleness or a missing file; every null
     * except a cancel leaves a status saying why. On success it marks FRESH and hands the playlist
     * to AudioService; the caller stores it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // Stored in the field before loading starts, so a CANCEL arriving mid-load can reach this
        // loader.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return null;
        }
        Playlist playlist;
        try {
            // Taken before load, so the time spent loading does not count towards the file's age.
            final long currentTimeMillis = System.currentTimeMillis();
            this.loader.load(this, filename);
            // A failed read is ERROR_LOADING. A cancel returns without setting a status, so the
            // caller's own cancel check decides the outcome.
            if (this.loader.isFailed()) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
            if (this.cancelled || this.loader.isCancelled() || this.loader.isFailed()) {
                return null;
            }
            // A positive max age rejects files saved too long ago or in the future
            final long age = currentTimeMillis - this.loader.timestamp;
            // With maxAgeMillis = 86400000 (24 h), a file saved 25 h ago gives age = 90000000 >
            // maxAgeMillis and is STALE. A negative age, with timestamp ahead of the clock, is
            // rejected too. Zero or a negative maxAgeMillis skips the check.
            if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                this.setStatus(PlaylistStatus.STALE);
                return null;
            }
            // Conversion runs only after the age check, so a stale file never becomes a Playlist.
            playlist = this.loader.toPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }
        catch (FileNotFoundException ex) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        }
        catch (IOException ex) {
            ex.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    /**
     * Reads the status that setStatus persisted, so callers outside the worker thread see the
     * latest step. Gives UNKNOWN when nothing is stored yet; valueOf throws
     * IllegalArgumentException if the stored text names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.nordeto.ushermusicofalbum.Audio472461.PlaylistManager", Context.MODE_PRIVATE);
        PlaylistStatus playlistStatus;
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        else {
            playlistStatus = PlaylistStatus.UNKNOWN;
        }
        return playlistStatus;
    }

    /**
     * Prefix of the action and broadcast names only. Extra keys use the shorter
     * "com.nordeto.ushermusicofalbum.PlaylistManager." prefix.
     */
    public static String getPrefix() {
        return "com.nordeto.ushermusicofalbum.Audio472461.PlaylistManager.";
    }

    /**
     * Lets other classes set the shared playlist that EXPAND and SAVE then work on.
     */
    static void setLoadedPlaylist(final Playlist loadedPlaylist) {
        Audio472461_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * Writes the playlist through a new loader. On success the status becomes SAVED and
     * PLAYLIST_SAVED is sent with the filename; a null playlist, a null or empty filename, or an
     * IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction("com.nordeto.ushermusicofalbum.Audio472461.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.nordeto.ushermusicofalbum.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Updates the field, then persists the name with commit, which writes synchronously, so
     * readStatus sees it before the next step or broadcast. Apart from the constructor's UNKNOWN,
     * every status change goes through here.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.nordeto.ushermusicofalbum.Audio472461.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends ERROR with the current status name, which each caller sets just before. The filename
     * and id are added only when non-null, so receivers must allow either to be absent.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.nordeto.ushermusicofalbum.Audio472461.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.ushermusicofalbum.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.nordeto.ushermusicofalbum.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.nordeto.ushermusicofalbum.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return Audio472461_PlaylistManager.loadedPlaylist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * LOADING or EXPANDING both count as loading.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * True for SAVING or EXPANDING.
     */
    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast on the worker thread uses this manager, and onCreate runs before any
        // intent is handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // On shutdown a running or pending load is marked cancelled, but not when the status is
        // SAVING, since the loader is then doing a save.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent changes no status and sends no broadcast.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.nordeto.ushermusicofalbum.Audio472461.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.nordeto.ushermusicofalbum.PlaylistManager.extra.FILENAME");
            // Without this extra, a file older than 24 h (86400000 ms) counts as STALE.
            final long maxAgeMillis = intent.getLongExtra("com.nordeto.ushermusicofalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (filename != null && !"".equals(filename)) {
                final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                // Checked before the result, so a cancel during a load reports CANCELLED_LOADING
                // even when a playlist came back.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.nordeto.ushermusicofalbum.Audio472461.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before sending, so a receiver calling getLoadedPlaylist gets this
                    // playlist.
                    Audio472461_PlaylistManager.loadedPlaylist = playlist;
                    broadcastIntent.putExtra("com.nordeto.ushermusicofalbum.PlaylistManager.extra.FILENAME", filename);
                    broadcastIntent.putExtra("com.nordeto.ushermusicofalbum.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.nordeto.ushermusicofalbum.Audio472461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the status loadPlaylist left, such as NOT_FOUND, STALE or ERROR_LOADING,
                // so receivers can tell why nothing loaded.
                broadcastIntent.putExtra("com.nordeto.ushermusicofalbum.PlaylistManager.extra.STATUS", this.status.name());
                broadcastIntent.putExtra("com.nordeto.ushermusicofalbum.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }
            else {
                // Reached when the filename is missing or empty.
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
            }
        }
        else if ("com.nordeto.ushermusicofalbum.Audio472461.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Copied to a local, so the rest of the expand works on one playlist even if the
            // static field is replaced meanwhile.
            final Playlist loadedPlaylist = Audio472461_PlaylistManager.loadedPlaylist;
            if (loadedPlaylist != null) {
                final String playlistId = loadedPlaylist.id;
                // Four parallel string-array resource ids, each 0 when its extra is missing.
                final int filesResId = intent.getIntExtra("com.nordeto.ushermusicofalbum.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.nordeto.ushermusicofalbum.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.nordeto.ushermusicofalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.nordeto.ushermusicofalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.nordeto.ushermusicofalbum.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpanding = false;
                // An empty filename turns off saving after the expand.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra("com.nordeto.ushermusicofalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }
                Playlist expanded;
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, loadedPlaylist.id);
                    return;
                }
                else if (loadedPlaylist != null) {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        // The expander starts from the loaded playlist's id, title and metadata;
                        // addTracks appends the four arrays and build returns the new playlist.
                        this.expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                        if (this.expander != null) {
                            this.expander.author = loadedPlaylist.author;
                            this.expander.artworkUrl = loadedPlaylist.artworkUrl;
                            this.expander.description = loadedPlaylist.description;
                            this.expander.category = loadedPlaylist.category;
                            expanded = this.expander.addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId), resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId)).build();
                        }
                        else {
                            expanded = null;
                        }
                    }
                    else {
                        expanded = null;
                    }
                }
                else {
                    expanded = null;
                }
                // A cancelled expander takes precedence over any result, just as a cancel does on
                // the load path.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
                else if (expanded != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist, so it plays on through its tracks.
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.nordeto.ushermusicofalbum.Audio472461.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the shared one before the broadcast, so a
                        // later SAVE writes the expanded version.
                        Audio472461_PlaylistManager.loadedPlaylist = expanded;
                        broadcastIntent.putExtra("com.nordeto.ushermusicofalbum.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpanding) {
                        // Runs on this thread after the broadcast; the status moves from EXPANDED
                        // to SAVING, then to SAVED or ERROR_SAVING.
                        this.savePlaylist(expanded, filename);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            }
            else {
                // No playlist is loaded, so there is nothing to expand and no id to report.
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
            }
        }
        else if ("com.nordeto.ushermusicofalbum.Audio472461.PlaylistManager.action.SAVE".equals(action)) {
            // Saves whatever shared playlist is present; with none, savePlaylist reports
            // ERROR_SAVING.
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(Audio472461_PlaylistManager.loadedPlaylist, intent.getStringExtra("com.nordeto.ushermusicofalbum.PlaylistManager.extra.FILENAME"));
        }
        else if ("com.nordeto.ushermusicofalbum.Audio472461.PlaylistManager.action.CANCEL".equals(action)) {
            // Handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread when the intent arrives, before super queues it, so a cancel can
        // reach a job the worker thread is still running. The flag and the loader state are then
        // seen by the checks in loadPlaylist and onHandleIntent.
        if (intent != null && "com.nordeto.ushermusicofalbum.Audio472461.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Asks the service to stop, which leads to onDestroy and its own cancel of any loader
            // or expander still active.
            this.stopSelf();
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

}
