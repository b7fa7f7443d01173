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

/**
 * Helper service using {@link IntentService} to load a playlist from a local file, expand it with the track data
 * found in string-array resources, and save the (new) playlist in a local file for later use.<p>
 *
 * Requests are served one by one on the worker thread of the IntentService, in the order they are being received.
 * Progress is reported through local broadcasts and a status kept in the shared preferences.
 */
public class AudioPlayer_PlaylistManager extends IntentService {
	/** Ongoing loading/expanding/saving status as a PlaylistStatus enumeration, also stored in the shared preferences */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** True once a cancel request has been received */
	private volatile boolean cancelled;
	/** Playlist file loader to be run inside an IntentService */
	private volatile Playlist.PlaylistLoader playlistFile;
	/** Playlist file expander to be run inside an IntentService */
	private volatile Playlist.PlaylistExpander expander;
	/** Last loaded and expanded playlist available for sharing with other components of the application */
	private static Playlist loadedPlaylist;
	/** Local broadcast manager used to report results to the other components of the application */
	private LocalBroadcastManager broadcastManager;

	public AudioPlayer_PlaylistManager() {
		// Name of the IntentService worker thread.
		super("Audio472459_PlaylistManager");
	}

	/**
	 * Returns a common action prefix for playlist-related broadcasts and local requests to this service.
	 *
	 * @return	the "com.nordeto.ushermusicofalbum.Audio472459.PlaylistManager." String constant
	 */
	public static String getActionPrefix() {
		// Shared by action and broadcast names. Changing it renames all of them at once.
		return "com.nordeto.ushermusicofalbum.Audio472459.PlaylistManager.";
	}

	/**
	 * Returns a reference to the single playlist currently held in memory by this service and
	 * shared amongst all the components active in the application.
	 *
	 * @return		the current shared playlist loaded in memory
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Replaces the playlist shared amongst all the components active in the application.
	 *
	 * @param playlist	the playlist to share
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Reads the status of this service from the shared preferences, where it is stored by name.
	 *
	 * @return the last saved playlist status as a PlaylistStatus enumeration
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Returned when no status has been saved yet.
		PlaylistStatus officialStatus = PlaylistStatus.UNKNOWN;

		// This preference file name and the "STATUS" key must match those used in setStatus().
		final SharedPreferences savedPreferences = context.getSharedPreferences("com.nordeto.ushermusicofalbum.Audio472459.PlaylistManager", Context.MODE_PRIVATE);
		if (savedPreferences != null && savedPreferences.contains("STATUS"))
			officialStatus = PlaylistStatus.valueOf(savedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return officialStatus;
	}

	/**
	 * Returns true if Playlist expansion is pending or running, as stored in the status SharedPreference
	 * by a previous call to the setStatus() method.
	 *
	 * @return true if playlist expanding is pending or running
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the stored value, so it reflects the last setStatus() call even after the service
		// has stopped.
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true if Playlist loading or expansion is pending or running, as stored in the status SharedPreference
	 * by a previous call to the setStatus() method.
	 *
	 * @return true if Playlist loading or expanding is pending or running; otherwise return false
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true if Playlist saving or expansion is pending or running, as stored in the status SharedPreference.
	 *
	 * @return TRUE if a playlist saving or expanding is pending or running or FALSE otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Saves the data contained in the given playlist to a local file.<p>
	 *
	 * If the playlist or the path is missing or writing fails, the PlaylistStatus will end up on ERROR_SAVING
	 * and an error is broadcast.
	 *
	 * @param lastLoadedPlaylist	the playlist to save locally
	 * @param pathname				the relative or absolute path of the local file to use for writing
	 */
	private void savePlaylist(Playlist lastLoadedPlaylist, String pathname) {
		//scenario: nothing to save or nowhere to save it
		if (lastLoadedPlaylist != null && pathname != null && !"".equals(pathname)) {
			setStatus(PlaylistStatus.SAVING);

			playlistFile = new Playlist.PlaylistLoader(lastLoadedPlaylist);
			if (playlistFile == null)
				return;

			try {
				// Runs on the worker thread, so blocking here delays the next queued request.
				playlistFile.save(this, pathname); //blocks until completion

				// The status is set before broadcasting so receivers calling readStatus() see
				// SAVED.
				setStatus(PlaylistStatus.SAVED);
				final Intent messageIntent = new Intent();
				messageIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
				messageIntent.putExtra("com.nordeto.ushermusicofalbum.PlaylistManager.extra.FILENAME", pathname);
				broadcastManager.sendBroadcast(messageIntent);

				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		//scenario: save errors
		setStatus(PlaylistStatus.ERROR_SAVING);
		// pathname may be null or empty here. When null, the error broadcast carries no FILENAME
		// extra.
		broadcastError(pathname, null);
	}
	/**
	 * Keeps the new status in memory and stores its name in the shared preferences, where
	 * other components of the application can read it with readStatus().
	 *
	 * @param newStatus the new playlist status as a PlaylistStatus enumeration
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences savedPreferences = getSharedPreferences("com.nordeto.ushermusicofalbum.Audio472459.PlaylistManager", Context.MODE_PRIVATE);
		if (savedPreferences == null)
			return;
		final SharedPreferences.Editor savedPreferencesEditor = savedPreferences.edit();
		if (savedPreferencesEditor != null) {
			savedPreferencesEditor.putString("STATUS", newStatus.name());
			// commit() writes synchronously, so the new status is stored before any broadcast that
			// follows it.
			savedPreferencesEditor.commit();
		}
	}

	/**
	 * Helper method to broadcast playlist errors with the extra fields specific to this type of broadcasts.
	 *
	 * @param errorFile			the local file in error or null if the failing playlist wasn't being loaded from file
	 * @param errorPlaylist		the id of the playlist that generated the error or null if unknown
	 */
	private void broadcastError(String errorFile, String errorPlaylist) {
		final Intent messageIntent = new Intent();
		messageIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status before calling, so this carries the specific error state.
		messageIntent.putExtra("com.nordeto.ushermusicofalbum.PlaylistManager.extra.STATUS", status.name());
		if (errorFile != null)
			messageIntent.putExtra("com.nordeto.ushermusicofalbum.PlaylistManager.extra.FILENAME", errorFile);
		if (errorPlaylist != null)
			messageIntent.putExtra("com.nordeto.ushermusicofalbum.PlaylistManager.extra.PLAYLIST_ID", errorPlaylist);
		broadcastManager.sendBroadcast(messageIntent);
	}



	/** Action to load a playlist from the local file given with EXTRA_FILENAME. */
	static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	/** Name of the Intent extra property representing the full path to the filename to read the playlist from */
	static final String EXTRA_FILENAME = "com.nordeto.ushermusicofalbum.PlaylistManager.extra.FILENAME";
	/** Name of the Intent extra property representing the maximum age allowed for the playlist file to be considered valid */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.nordeto.ushermusicofalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";

	static Intent createLoadIntent(Context applicationContext, String filename) {
		// Explicit component, so the intent starts this service only.
		final Intent loadIntent = new Intent(ACTION_LOAD, null, applicationContext, AudioPlayer_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	/**
	 * Loads a playlist from a local file, rejecting it as stale when the file is older than the given maximum age.
	 *
	 * @param filename			path of the file to load the playlist from
	 * @param maxAgeMillisecs	maximum accepted age of the file, or 0 or less for no limit
	 * @return the loaded playlist, or null if it couldn't be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// The time is taken before loading, so the age is measured from when the request
				// started. Example: with a 24 h limit, a file modified 90000000 ms before that
				// moment is stale.
				final long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A failure is ERROR_LOADING. A cancel returns with the status unchanged, and the
				// caller then reports CANCELLED_LOADING.
				if (playlistFile.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (cancelled || playlistFile.isCancelled() || playlistFile.isFailed())
					return null;

				final long deltaTimeMillisecs = now - playlistFile.timestamp;
				// A negative age, from a modification time later than now, is also treated as
				// stale, but only while a limit is set.
				if (maxAgeMillisecs > 0L && (deltaTimeMillisecs < 0L || deltaTimeMillisecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				//successfully located and parsed playlist file
				playlist = playlistFile.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				//hands the successfully loaded playlist to the audio service
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}


	/** Action to expand the shared playlist with the tracks listed in the string-array resources given by the *_RES_ID extras. */
	static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	/** Name of the Intent field containing a resource identifier for the string array of track files */
	static final String EXTRA_FILES_RES_ID = "com.nordeto.ushermusicofalbum.PlaylistManager.extra.FILES_RES_ID";
	/** Name of the Intent field containing a resource identifier for the string array of track titles */
	static final String EXTRA_TITLES_RES_ID = "com.nordeto.ushermusicofalbum.PlaylistManager.extra.TITLES_RES_ID";
	/** Name of the Intent field containing a resource identifier for the string array of track descriptions */
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.nordeto.ushermusicofalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** Name of the Intent field containing a resource identifier for the string array of track types */
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.nordeto.ushermusicofalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** An optional extra field specifying whether a playlist should be also saved to EXTRA_FILENAME after it's been expanded */
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.nordeto.ushermusicofalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Name of the Intent extra property containing the status name sent with error and not-loaded broadcasts */
	static final String EXTRA_STATUS = "com.nordeto.ushermusicofalbum.PlaylistManager.extra.STATUS";

	/** Action to save the data contained by the last loaded and expanded playlist to a file
	 *  under a local filename specified with EXTRA_FILENAME. */
	static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	/** Action to cancel ongoing loading and expanding and stop the service; handled in onStartCommand. */
	static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/** Name of the Intent extra property containing the id of the playlist a broadcast refers to */
	static final String EXTRA_PLAYLIST_ID = "com.nordeto.ushermusicofalbum.PlaylistManager.extra.PLAYLIST_ID";



	/**
	 * Serves a load, expand or save request on the worker thread of the IntentService.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String actionType = intent.getAction();

			if (ACTION_LOAD.equals(actionType)) {
				setStatus(PlaylistStatus.LOADING);

				//begin loading a playlist from a local file
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without this extra the limit defaults to 86400000 ms (24 h), so a file last
				// modified 25 hours ago is rejected as STALE. Intents from createLoadIntent pass 0
				// and skip the age check.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				//scenario: failed load before actually accessing the local filesystem
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
				// This runs after a successful load too: a cancel that arrives during loading
				// wins, and loadedPlaylist keeps its previous value.
				if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				//after successful load, share the playlist and announce it
				if (playlist != null) {
					if (playlist != null) {
						final Intent messageIntent = new Intent();
						messageIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced before broadcasting, so receivers
						// calling getLoadedPlaylist() get the new one.
						loadedPlaylist = playlist;
						messageIntent.putExtra(EXTRA_FILENAME, filename);
						messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(messageIntent);
					}
					return;
				}

				//scenario: remain on the same playlist in case the last playlist wasn't loaded successfully
				final Intent messageIntent = new Intent();
				messageIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
				messageIntent.putExtra(EXTRA_STATUS, status.name());
				messageIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(messageIntent);
			} else if (ACTION_EXPAND.equals(actionType)) {
				setStatus(PlaylistStatus.EXPANDING);

				// A local copy keeps the playlist fixed for this request even if setLoadedPlaylist
				// is called meanwhile.
				final Playlist lastLoadedPlaylist = loadedPlaylist;
				if (lastLoadedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The id is kept for error broadcasts sent after expansion.
				final String loadedPlaylistId = lastLoadedPlaylist.id;

				boolean saveAfterExpanding = false;
				// Each of these ids is 0 when its extra is missing.
				final int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test. savePlaylist then rejects it and ends on
				// ERROR_SAVING.
				if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
					saveAfterExpanding = true;

				Playlist playlist = null;
				// A cancel received earlier in this service's life stops expansion before any
				// resources are read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, lastLoadedPlaylist.id);
					return;
				} else {
					final Resources resources = getResources();
					if (resources != null) {
						//keeps the expander reachable so that it can be cancelled while running
						expander = new Playlist.PlaylistExpander(lastLoadedPlaylist.id, lastLoadedPlaylist.title);
						if (expander != null) {
							final String[] fileList = resources.getStringArray(files);
							final String[] titleList = resources.getStringArray(titles);
							final String[] descriptionList = resources.getStringArray(descriptions);
							final String[] trackTypeList = resources.getStringArray(trackTypes);
							// Local reference to the volatile field, so every step below uses the
							// same expander.
							final Playlist.PlaylistExpander playlistExpander = expander;
							playlistExpander.author = lastLoadedPlaylist.author;
							playlistExpander.artworkUrl = lastLoadedPlaylist.artworkUrl;
							playlistExpander.description = lastLoadedPlaylist.description;
							playlistExpander.baseUrl = lastLoadedPlaylist.baseUrl;
							playlist = playlistExpander.addTracks(fileList, titleList, descriptionList, trackTypeList).build();
						}
					}
				}

				// Checked after expansion, so a cancel during addTracks() discards a playlist that
				// was already built.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylistId);
					return;
				}

				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, loadedPlaylistId);
					return;
				}

				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);

				//send broadcast if expanded successfully and share the expanded playlist
				final Intent messageIntent = new Intent();
				messageIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
				messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The shared playlist changes only on success. After an error or a cancel, the
				// previously loaded playlist stays shared.
				loadedPlaylist = playlist;
				messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(messageIntent);

				//extra field to specify whether the expanded results should be saved to the given FILENAME
				if (saveAfterExpanding)
					savePlaylist(playlist, filename);
			} else if (ACTION_SAVE.equals(actionType)) {
				// Marked SAVING even when savePlaylist finds nothing to save and moves straight to
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(actionType)) {
				//cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		//obtain the local broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		//handle cancellation right away instead of queuing it behind the running request
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// onStartCommand runs on the main thread while onHandleIntent runs on the worker, so
			// cancelled, playlistFile and expander are volatile to make this flag visible there.
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Once the service is destroyed, IntentService drops any requests still queued behind
			// the running one.
			stopSelf();
		}

		// The CANCEL intent is still queued to the worker, and onHandleIntent ignores it there.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save that is running is not marked cancelled on destroy, so it can finish writing the
		// file.
		if (status != PlaylistStatus.SAVING
				&& playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}


}
