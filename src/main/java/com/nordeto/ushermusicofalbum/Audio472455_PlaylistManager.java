/*
 * Runs playlist work on an IntentService worker thread: it loads a playlist file, expands the
 * current playlist with tracks from string-array resources, or saves a playlist to a file, and
 * reports each outcome as a local broadcast. Finished loads and expansions are kept in a static
 * current playlist and also passed to AudioService. Each step first records a PlaylistStatus, both
 * in a field and in private shared preferences, so other components can poll progress through the
 * static getters without binding. A cancel request is handled on the main thread and sets volatile
 * flags that the worker checks between steps.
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

public class Audio472455_PlaylistManager extends IntentService {
    private static final String TAG_ = "Audio472455_PlaylistManager";
    /**
     * Every action and broadcast action string below begins with this prefix, which
     * getActionPrefix exposes; the extra keys use a different prefix and do not match it.
     */
    private static final String ACTION_PREFIX = "com.nordeto.ushermusicofalbum.Audio472455.PlaylistManager.";
    /**
     * Preference file written by setStatus and read by getStatus, so the status outlives this
     * service instance.
     */
    private static final String SHARED_PREFERENCES = "com.nordeto.ushermusicofalbum.Audio472455.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.nordeto.ushermusicofalbum.Audio472455.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.nordeto.ushermusicofalbum.Audio472455.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.nordeto.ushermusicofalbum.Audio472455.PlaylistManager.action.SAVE";
    /**
     * Intercepted in onStartCommand on the main thread; onHandleIntent does nothing with it.
     */
    private static final String ACTION_CANCEL = "com.nordeto.ushermusicofalbum.Audio472455.PlaylistManager.action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED = "com.nordeto.ushermusicofalbum.Audio472455.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.nordeto.ushermusicofalbum.Audio472455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.nordeto.ushermusicofalbum.Audio472455.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.nordeto.ushermusicofalbum.Audio472455.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Error broadcasts always carry the current status name, and add a filename or playlist id
     * only when the caller has one.
     */
    private static final String ACTION_ERROR = "com.nordeto.ushermusicofalbum.Audio472455.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.nordeto.ushermusicofalbum.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.nordeto.ushermusicofalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.nordeto.ushermusicofalbum.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.nordeto.ushermusicofalbum.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.nordeto.ushermusicofalbum.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.nordeto.ushermusicofalbum.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.nordeto.ushermusicofalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.nordeto.ushermusicofalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.nordeto.ushermusicofalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // one day
    private static final long DEFAULT_MAX_STALENESS_MS = 86400000L;

    /**
     * Static so that it outlives service instances and can be read through getCurrentPlaylist by
     * other classes in the package; it is replaced only after a successful load or expansion.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    // Use volatile on variables accessed from multiple threads.
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Kept in a field, like playlistLoader, so that onStartCommand and onDestroy can cancel work
     * running on the worker thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * In-memory copy of the persisted status; broadcastError and the NOT_LOADED broadcast read it,
     * so it must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared, so once set it affects every later intent
     * handled by this instance.
     */
    private volatile boolean cancelled;

    public Audio472455_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super(TAG_);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    /**
     * With a max age of 0, loadPlaylist accepts a file of any age, so a file read through this
     * intent is never reported as STALE.
     */
    static Intent createLoadIntent(Context context, final String playlistFilename) {
        final Intent INTENT = new Intent(ACTION_LOAD, null, context, Audio472455_PlaylistManager.class);
        INTENT.putExtra(EXTRA_FILENAME, playlistFilename);
        INTENT.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return INTENT;
    }

    /**
     * Returns UNKNOWN when no status has been written yet; a stored string that names no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences PREFS = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (PREFS != null && PREFS.contains(PREF_STATUS)) {
            final String S_STATUS = PREFS.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(S_STATUS);
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a load or an expansion is in progress, as last persisted by setStatus.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus STATUS = getStatus(context);
        return STATUS == PlaylistStatus.LOADING || STATUS == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a save or an expansion is in progress; an expansion can end by saving.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus STATUS = getStatus(context);
        return STATUS == PlaylistStatus.SAVING || STATUS == PlaylistStatus.EXPANDING;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String ACTION = intent.getAction();
            if (ACTION_CANCEL.equals(ACTION)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left running while the status is SAVING, so a save that is under way is not
        // cut off when the service is destroyed.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String ACTION = intent.getAction();
            if (ACTION_EXPAND.equals(ACTION)) {
                // Persisted before any work starts, so isExpanding and isLoadingOrExpanding report
                // true while the expansion runs.
                setStatus(PlaylistStatus.EXPANDING);
                // Remains "" only if no current playlist exists, and in that case the else branch
                // reports a null id instead.
                String playlistId = "";
                Playlist expanded = null;
                final Playlist CURRENT_PLAYLIST = getCurrentPlaylist();
                if (CURRENT_PLAYLIST != null) {
                    playlistId = CURRENT_PLAYLIST.id;
                    final int FILES_RES_ID =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int TITLES_RES_ID =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int DESCRIPTIONS_RES_ID =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int TYPES_RES_ID =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String PLAYLIST_FILENAME = intent.getStringExtra(EXTRA_FILENAME);
                    boolean savePlaylist = false;
                    // A null filename also passes this check, so the flag is read; savePlaylist
                    // then rejects the null name and reports ERROR_SAVING after the EXPANDED
                    // broadcast.
                    if (!"".equals(PLAYLIST_FILENAME)) {
                        savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // A cancel that arrived before this point stops the expansion before any
                    // resources are read.
                    if (!cancelled) {
                        if (CURRENT_PLAYLIST != null) {
                            final Resources RESOURCES = getResources();
                            if (RESOURCES != null) {
                                // The expander copies id, title and metadata from the current
                                // playlist and takes its tracks from four string-array resources.
                                // The ids default to 0 when the extra is absent, and
                                // getStringArray throws Resources.NotFoundException for an id that
                                // doesn't exist.
                                playlistExpander = new Playlist.PlaylistExpander(CURRENT_PLAYLIST.id, CURRENT_PLAYLIST
                                        .title);
                                if (playlistExpander != null) {
                                    final String[] FILES = RESOURCES.getStringArray(FILES_RES_ID);
                                    final String[] TITLES = RESOURCES.getStringArray(TITLES_RES_ID);
                                    final String[] DESCRIPTIONS =
                                            RESOURCES.getStringArray(DESCRIPTIONS_RES_ID);
                                    final String[] TRACK_TYPES = RESOURCES.getStringArray(TYPES_RES_ID);
                                    playlistExpander.author = CURRENT_PLAYLIST.author;
                                    playlistExpander.artworkUrl = CURRENT_PLAYLIST.artworkUrl;
                                    playlistExpander.description = CURRENT_PLAYLIST.description;
                                    playlistExpander.category = CURRENT_PLAYLIST.category;
                                    expanded = playlistExpander.addTracks(FILES, TITLES, DESCRIPTIONS, TRACK_TYPES).build();
                                }
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, CURRENT_PLAYLIST.id);
                        return;
                    }
                    // A cancelled expander wins over any result and skips the EXPANDED path.
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    // expanded stays null when getResources returns null, and the ERROR_EXPANDING
                    // branch reports that case.
                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist, so it plays on through its tracks.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            final Intent INTENT = new Intent();
                            INTENT.setAction(ACTION_PLAYLIST_EXPANDED);
                            INTENT.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast is sent, so
                            // receivers that call getCurrentPlaylist see the expanded version.
                            setCurrentPlaylist(expanded);
                            INTENT.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(INTENT);
                        }
                        // The save runs after the EXPANDED broadcast, so receivers learn of the
                        // expansion before the SAVED or error broadcast arrives.
                        if (savePlaylist) {
                            savePlaylist(expanded, PLAYLIST_FILENAME);
                            return;
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_LOAD.equals(ACTION)) {
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                final String FILENAME = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra gives the one-day default; an explicit 0 accepts any age.
                final long MAX_AGE_MS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_STALENESS_MS);
                // A null or empty filename fails at once with ERROR_LOADING, and no loader is
                // created.
                if (FILENAME != null && !"".equals(FILENAME)) {
                    playlist = loadPlaylist(FILENAME, MAX_AGE_MS);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(FILENAME, null);
                    return;
                }
                // Any of the three cancel signals reports CANCELLED_LOADING, even when a playlist
                // was read.
                if (!cancelled &&
                        (playlistLoader == null || !playlistLoader.isCancelled()) &&
                        (playlistExpander == null || !playlistExpander.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent INTENT = new Intent();
                            INTENT.setAction(ACTION_PLAYLIST_LOADED);
                            INTENT.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast, as in the expand path, so receivers find
                            // the new playlist already current.
                            setCurrentPlaylist(playlist);
                            INTENT.putExtra(EXTRA_FILENAME, FILENAME);
                            INTENT.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(INTENT);
                        }
                    } else {
                        final Intent INTENT = new Intent();
                        INTENT.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        INTENT.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        INTENT.putExtra(EXTRA_STATUS, status.name());
                        INTENT.putExtra(EXTRA_FILENAME, FILENAME);
                        broadcastManager.sendBroadcast(INTENT);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(FILENAME, null);
                }
            }
            else if (ACTION_SAVE.equals(ACTION)) {
                // SAVE writes the static current playlist; if none is loaded, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist CURRENT_PLAYLIST = getCurrentPlaylist();
                final String FILENAME = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(CURRENT_PLAYLIST, FILENAME);
            }
            else if (ACTION_CANCEL.equals(ACTION)) {
                // handled in onStartCommand()
            }
        }
    }

    /**
     * Returns a playlist only when the file loads and is fresh enough; in every other case it
     * returns null and leaves the reason in status. Example: with maxAgeMillis 86400000 and a file
     * timestamp two days old, the age is 172800000, which is more than the limit, so the status
     * becomes STALE and null is returned. A timestamp in the future gives a negative age, which is
     * also STALE when maxAgeMillis is positive.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field before load runs, so a CANCEL or onDestroy can mark this loader
        // cancelled while it reads.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Read before load so the time load takes does not add to the file's age.
                final long CURRENT_TIME = System.currentTimeMillis();
                playlistLoader.load(Audio472455_PlaylistManager.this, filename);
                // A failed load keeps ERROR_LOADING, because the next check skips the age test
                // when isFailed is true.
                if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // A cancel leaves the status at LOADING here; the caller then reports
                // CANCELLED_LOADING.
                if ((!cancelled) && (!playlistLoader.isCancelled()) && (!playlistLoader.isFailed())) {
                    final long L_AGE_MS = CURRENT_TIME - playlistLoader.timestamp;
                    // a max age of zero or less accepts any age
                    if (maxAgeMillis <= 0 || (L_AGE_MS >= 0 && L_AGE_MS <= maxAgeMillis)) {
                        playlist = playlistLoader.toPlaylist(Audio472455_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before the caller sends the LOADED
                        // broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Succeeds only with a non-null playlist and a non-empty filename. Success sends
     * PLAYLIST_SAVED and returns early; every other path, including a null argument or an
     * IOException, falls through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if ((playlistToSave != null) && (filename != null && !"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any earlier loader. Since the status is SAVING at this point, onDestroy
            // will not cancel it.
            playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(Audio472455_PlaylistManager.this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent INTENT = new Intent();
                INTENT.setAction(ACTION_PLAYLIST_SAVED);
                INTENT.addCategory(Intent.CATEGORY_DEFAULT);
                INTENT.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(INTENT);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // Reached both for rejected arguments and after a caught IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set first, and commit then writes the preference synchronously, so getStatus
     * called from another component sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        final SharedPreferences PREFS = getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (PREFS != null) {
            final SharedPreferences.Editor EDITOR = PREFS.edit();
            if (EDITOR != null) {
                EDITOR.putString(PREF_STATUS, status.name());
                EDITOR.commit();
            }
        }
    }

    /**
     * Reads status from the field, so each caller sets the failure status just before calling
     * this; receivers use EXTRA_STATUS to tell apart errors, cancels and the phase that failed.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent INTENT = new Intent();
        INTENT.setAction(ACTION_ERROR);
        INTENT.addCategory(Intent.CATEGORY_DEFAULT);
        INTENT.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            INTENT.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            INTENT.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(INTENT);
    }
}
