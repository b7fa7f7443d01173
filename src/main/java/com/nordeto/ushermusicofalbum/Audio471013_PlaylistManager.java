/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * as a local broadcast. The current playlist lives in a static field, so it outlives each service
 * instance and other components read it through static accessors. Progress is written as a status
 * name to private shared preferences, which the static isBusy and isExpanding queries read back. A
 * load reads a file, checks its age and publishes it; an expand builds a new playlist from the
 * current one plus four string-array resources and can then save it. Cancel intents are caught in
 * onStartCommand on the main thread, so they reach a job that is still running.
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

public class Audio471013_PlaylistManager extends IntentService {

	/**
	 * Prefix for the action strings only; the extras use a different, shorter prefix.
	 */
	public static String getPackagePrefix() {
		return "com.nordeto.ushermusicofalbum.Audio471013.PlaylistManager.";
	}

	// Intent and Action definitions:
	final private static String							IntentActionBase = getPackagePrefix();

	/**
	 * Handled only in onStartCommand; onHandleIntent has no branch for it.
	 */
	final private static String							IntentActionCancel = IntentActionBase + "action.CANCEL";
	final private static String 						IntentActionLoad = IntentActionBase + "action.LOAD";
	final private static String 						IntentActionExpand =IntentActionBase + "action.EXPAND";
	final private static String 						IntentActionSave = IntentActionBase + "action.SAVE";

	// Intent Extras
	final private static String 						ExtraFileName =
			"com.nordeto.ushermusicofalbum.PlaylistManager.extra.FILENAME";
	final private static String 						ExtraFilesResId =
			"com.nordeto.ushermusicofalbum.PlaylistManager.extra.FILES_RES_ID";
	final private static String 						ExtraTitlesResId =
			"com.nordeto.ushermusicofalbum.PlaylistManager.extra.TITLES_RES_ID";
	final private static String							ExtraDescriptionsResId =
			"com.nordeto.ushermusicofalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	final private static String 						ExtraTrackTypesResId =
			"com.nordeto.ushermusicofalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Maximum playlist age in milliseconds; a load without this extra uses 86400000 (one day), and
	 * 0 or less accepts any age.
	 */
	final private static String 						ExtraMaxPlaylistAge =
			"com.nordeto.ushermusicofalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Asks an expand job to save the result under the FILENAME extra; an empty name turns it off.
	 */
	final private static String 						ExtraSaveAfterExpanding =
			"com.nordeto.ushermusicofalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Returned with PLAYLIST_LOADED, PLAYLIST_EXPANDED and ERROR broadcasts
	final private static String 						ExtraPlaylistId =
			"com.nordeto.ushermusicofalbum.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Carries the status name on error and not-loaded broadcasts so receivers can tell the cause
	 * apart.
	 */
	final private static String 						ExtraStatus =
			"com.nordeto.ushermusicofalbum.PlaylistManager.extra.STATUS";

	// Broadcast actions
	final public static String 						IntentActionBroadcastNotStale =
			IntentActionBase + "broadcast.PLAYLIST_LOADED";

	/**
	 * Sent for cancelled or failed jobs, with the status and, when known, the file name or
	 * playlist id.
	 */
	final public static String 						IntentActionBroadcastError =
			IntentActionBase + "broadcast.ERROR";

	final public static String 						IntentActionBroadcastPlaylistExpanded =
			IntentActionBase + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Sent when a load ends without a playlist; the status is NOT_FOUND, STALE or ERROR_LOADING.
	 */
	final public static String 						IntentActionBroadcastPlaylistNotLoaded =
			IntentActionBase + "broadcast.PLAYLIST_NOT_LOADED";

	final public static String 						IntentActionBroadcastPlaylistSaved =
			IntentActionBase + "broadcast.PLAYLIST_SAVED";

	/**
	 * Static, so the playlist survives between jobs and service instances; load and expand replace
	 * it only on success.
	 */
	private static Playlist						currentPlaylist;

	/**
	 * Passes a maximum age of 0, so the age check in loadPlaylist accepts a file of any age.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {

		final Intent intent = new Intent(IntentActionLoad, null, context, Audio471013_PlaylistManager.class);
		intent.putExtra(ExtraFileName, playlistFileName);
		intent.putExtra(ExtraMaxPlaylistAge, 0L);
		return intent;
	}

	// Shared preferences file holding the status
	private static final String						PreferencesGroup =
			"com.nordeto.ushermusicofalbum.Audio471013.PlaylistManager";

	/**
	 * Created in onCreate; every broadcast from this class stays inside the app's process.
	 */
	private LocalBroadcastManager	broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * uses these on the worker thread. The loader field is reused for saving.
	 */
	private volatile Playlist.PlaylistLoader					playlistFile;
	private volatile Playlist.PlaylistExpander					playlistExpander;

	// The loader and expander store their own volatile cancelled
	private volatile boolean								cancelled;

	/**
	 * Reads the persisted status, so it works from any context without a running service; UNKNOWN
	 * when nothing is stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences(
				PreferencesGroup, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				status = PlaylistStatus.valueOf(preferences.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * In-memory copy that feeds broadcast extras and onDestroy's SAVING check; the persisted copy
	 * is what the static queries see.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static boolean isExpanding(ContextWrapper context) {
		return (Audio471013_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as both loading and saving, since an expand job can end with a save.
	 */
	static boolean isBusyLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isBusySaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * commit writes synchronously, so the stored status is already updated when the broadcast that
	 * follows is sent.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences =
				getSharedPreferences(PreferencesGroup, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so callers set the final status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(IntentActionBroadcastError);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(ExtraStatus, status.name());
		if (filename != null) {
			intent.putExtra(ExtraFileName, filename);
		}
		if (playlistId != null) {
			intent.putExtra(ExtraPlaylistId, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	public Audio471013_PlaylistManager() {
		super("Audio471013_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread before the intent is queued, so it can flag the job already
			// running. The flag stays set for the rest of this instance, and the cancel intent
			// still reaches onHandleIntent, where no branch matches it.
			if (IntentActionCancel.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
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
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (IntentActionLoad.equals(action)) {
				// Persisted first, so isBusyLoading is true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				String playlistFileName = intent.getStringExtra(ExtraFileName);
				long maxAge = intent.getLongExtra(ExtraMaxPlaylistAge,
						86400000L);
				// A null or empty file name skips loading and ends as ERROR_LOADING.
				if (playlistFileName != null && !"".equals(playlistFileName)) {
					Playlist playlist = loadPlaylist(playlistFileName, maxAge);
					// A cancel while loading discards the loaded playlist.
					if (cancelled ||
							((playlistFile != null) && playlistFile.isCancelled()) ||
							((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFileName, null);
						return;
					}
					// On success the status stays as loadPlaylist set it, FRESH.
					if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(IntentActionBroadcastNotStale);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(ExtraFileName, playlistFileName);
							broadcastIntent.putExtra(ExtraPlaylistId, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						return;
					}
					// No playlist and no cancel: loadPlaylist has already stored NOT_FOUND, STALE
					// or ERROR_LOADING.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(IntentActionBroadcastPlaylistNotLoaded);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(ExtraStatus, status.name());
					broadcastIntent.putExtra(ExtraFileName, playlistFileName);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFileName, null);
				return;
			}
			if (IntentActionExpand.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the shared playlist, so the job uses one base even if the field
				// changes meanwhile.
				Playlist basePlaylist = currentPlaylist;

				if (basePlaylist != null) {
					String playlistId = basePlaylist.id;
					Playlist expandedPlaylist = null;
					// A missing extra reads as 0, which names no resource, so callers supply all
					// four array ids.
					int filesResId = intent.getIntExtra(ExtraFilesResId, 0);
					int titlesResId = intent.getIntExtra(ExtraTitlesResId, 0);
					int descriptionsResId = intent.getIntExtra(ExtraDescriptionsResId, 0);
					int trackTypesResId = intent.getIntExtra(ExtraTrackTypesResId, 0);
					String saveToFileName = intent.getStringExtra(ExtraFileName);

					boolean saveAfterExpanding =
							!("").equals(saveToFileName) &&
									intent.getBooleanExtra(ExtraSaveAfterExpanding, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander takes the base id and title; the remaining metadata is
							// copied from the base just below.
							playlistExpander = new Playlist.PlaylistExpander(
									basePlaylist.id, basePlaylist.title);
							if (playlistExpander != null) {

								final String[] files =
										resources.getStringArray(filesResId);
								final String[] titles =
										resources.getStringArray(titlesResId);
								final String[] descriptions =
										resources.getStringArray(descriptionsResId);
								final String[] trackTypes =
										resources.getStringArray(trackTypesResId);

								playlistExpander.author = basePlaylist.author;

								playlistExpander.artworkUrl =
										basePlaylist.artworkUrl;

								playlistExpander.album =
										basePlaylist.album;

								playlistExpander.category =
										basePlaylist.category;

								// addTracks returns the expander itself, so the chain builds the
								// new playlist from the four parallel arrays.
								expandedPlaylist = playlistExpander
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// Catches a cancel that arrived through onStartCommand while the tracks were
					// being added.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the playlist before it becomes the current one and
						// before the broadcast is sent.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(IntentActionBroadcastPlaylistExpanded);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(ExtraPlaylistId, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving runs on the same worker thread and replaces EXPANDED with SAVING,
						// then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, saveToFileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No current playlist, so there is nothing to expand; the error carries
					// neither a file name nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				return;
			}
			if (IntentActionSave.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is current; a null playlist or name ends as ERROR_SAVING inside
				// savePlaylist.
				Playlist playlist = currentPlaylist;
				String playlistFileName = intent.getStringExtra(ExtraFileName);
				savePlaylist(playlist, playlistFileName);
				return;
			}
		}
	}

	@Override
	public void onDestroy() {

		// Stopping the file while saving could leave it incomplete, so it is only
		// cancelled when no save is running.

		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				// Only a pending or running loader is marked cancelled; a finished one is left as
				// it is.
				if (playlistFile.isPending() || playlistFile.isRunning()) {
					playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}

		// The expander is cancelled whatever the status, unlike the loader above.
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		playlistFile = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistFile != null) {
			try {
				// The clock is read before loading, so the age is measured from when the load
				// started.
				long timeNow = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// After a cancel no status is set and null is returned; onHandleIntent then
				// reports CANCELLED_LOADING.
				if (!cancelled && !playlistFile.isCancelled()) {
					if (!playlistFile.isFailed()) {
						long timeThen = playlistFile.timestamp;
						long age = timeNow - timeThen;
						// Example: maxAge 86400000 and a timestamp two hours old give age 7200000,
						// which is FRESH; a timestamp in the future gives a negative age, which is
						// STALE.
						if ((maxAge <= 0L) || ((age >= 0L) && (age <= maxAge))) {
							playlist = playlistFile.toPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(playlist);
						} else {
							setStatus(PlaylistStatus.STALE);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to get its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// A new loader wraps the playlist and takes the playlistFile field, which lets
			// onDestroy see this save through the SAVING status.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(IntentActionBroadcastPlaylistSaved);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(ExtraFileName, filename);
					broadcastManager.sendBroadcast(intent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		// Reached for a null playlist, a null or empty name, or an IOException during the write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename,null);
	}

}
