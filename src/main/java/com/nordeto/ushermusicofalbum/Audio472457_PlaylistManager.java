/*
 * Runs playlist work on an IntentService worker thread: it loads a playlist from a file, expands
 * the current playlist with tracks from string-array resources, saves it, or cancels, and reports
 * each outcome as a local broadcast. Each step writes a PlaylistStatus both to a field and to
 * private SharedPreferences, so the static helpers can read progress from any context without a
 * service instance. Cancel is handled at once in onStartCommand on the calling thread, while the
 * other actions wait in the queue for onHandleIntent. The loaded or expanded playlist is kept in a
 * static field that EXPAND reads and replaces and SAVE writes out.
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

public class Audio472457_PlaylistManager extends IntentService {

	/**
	 * PREFIX ends in a dot so the action and broadcast names can append their suffixes; the extras
	 * use their own literal prefix instead.
	 */
	public  static final String PREFIX 				  = "com.nordeto.ushermusicofalbum.Audio472457.PlaylistManager.";	
	public  static final String ACTION_LOAD           = PREFIX + "action.LOAD";
	public  static final String ACTION_SAVE           = PREFIX + "action.SAVE";
	public  static final String ACTION_EXPAND         = PREFIX + "action.EXPAND";
	public  static final String ACTION_CANCEL         = PREFIX + "action.CANCEL";
	public  static final String BROADCAST_ERROR		  = PREFIX + "broadcast.ERROR";
	public  static final String BROADCAST_PLAYLIST_LOADED  = PREFIX + "broadcast.PLAYLIST_LOADED";
	public  static final String BROADCAST_PLAYLIST_EXPANDED  = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public  static final String BROADCAST_PLAYLIST_SAVED     = PREFIX + "broadcast.PLAYLIST_SAVED";
	public  static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	public  static final String EXTRA_FILENAME      		 = "com.nordeto.ushermusicofalbum.PlaylistManager.extra.FILENAME";
	public  static final String EXTRA_PLAYLIST_ID   		 = "com.nordeto.ushermusicofalbum.PlaylistManager.extra.PLAYLIST_ID";
	public  static final String EXTRA_STATUS        		 = "com.nordeto.ushermusicofalbum.PlaylistManager.extra.STATUS";
	public  static final String EXTRA_MAX_AGE_MILLISECS      = "com.nordeto.ushermusicofalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public  static final String EXTRA_FILES_RES_ID           = "com.nordeto.ushermusicofalbum.PlaylistManager.extra.FILES_RES_ID";
	public  static final String EXTRA_TITLES_RES_ID			 = "com.nordeto.ushermusicofalbum.PlaylistManager.extra.TITLES_RES_ID";
	public  static final String EXTRA_DESCRIPTIONS_RES_ID    = "com.nordeto.ushermusicofalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public  static final String EXTRA_TRACK_TYPES_RES_ID	 = "com.nordeto.ushermusicofalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public  static final String EXTRA_SAVE_AFTER_EXPANDING   = "com.nordeto.ushermusicofalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Drops the trailing dot of PREFIX, so the preference file name is PREFIX without its final
	 * character.
	 */
	public static final String SHARED_PREFS 				 = PREFIX.substring(0,PREFIX.length()-1);			
	public static final String SHARED_PREFS_STATUS           = "STATUS";

	/**
	 * Set to true in onStartCommand and read on the worker thread, hence volatile; nothing resets
	 * it, so later loads and expands queued to the same instance are reported as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Static, so the playlist outlives each short-lived service instance and is shared by LOAD,
	 * EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;


	public Audio472457_PlaylistManager() {
		super("Audio472457_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; an intent without this extra
	 * gets 86400000 ms instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio472457_PlaylistManager.ACTION_LOAD, null, 
				context, Audio472457_PlaylistManager.class);
		intent.putExtra(Audio472457_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio472457_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	/**
	 * Returns null when the load is cancelled or failed, is stale, is not found, or hits an
	 * IOException. After a cancel the status is left as the caller set it; a failure is
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		try {		
			if (loader == null) return null;
			// The time is taken before loading, so the age is measured from the start of the load.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			if (cancelled || loader.isCancelled() || loader.isFailed()) return null;

			// Example: with maxAgeMillis 1000 and a file timestamp 1500 ms before now, age is
			// 1500, which exceeds 1000, so the result is STALE; a timestamp later than now gives a
			// negative age, which is also STALE.
			long age = now - loader.timestamp;

			if (maxAgeMillis > 0) {
				if (age < 0 || age > maxAgeMillis ) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			}
			loadedPlaylist = loader.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService receives the playlist here, before onHandleIntent stores it and sends
			// the loaded broadcast.
			AudioService.onPlaylistLoaded(loadedPlaylist);			
		} catch (FileNotFoundException e) {
			setStatus( PlaylistStatus.NOT_FOUND );
		} catch (IOException e) {
			e.printStackTrace();
			setStatus( PlaylistStatus.ERROR_LOADING );
		}
		return loadedPlaylist;
	}

	/**
	 * Reads the persisted status, giving UNKNOWN when nothing has been stored; a stored string
	 * that is not an enum name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
		String sStatus = null;
		if (sharedPrefs != null && sharedPrefs.contains(SHARED_PREFS_STATUS)) {
			sStatus = sharedPrefs.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(sStatus);
		}
		return status;
	}  

	public static String getActionPrefix() {
		return PREFIX;
	}



	/**
	 * Lets other code set the playlist that a later SAVE or EXPAND acts on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;		
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }


	/**
	 * A null playlist, a null filename or an empty filename, like an IOException, ends in
	 * ERROR_SAVING and an error broadcast; only success returns early with SAVED. The loader is
	 * replaced with one wrapping the playlist, and the SAVING status keeps onDestroy from marking
	 * it cancelled.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null  && filename != null && !"".equals(filename) ) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)	return;			
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent response = new Intent();
				response.setAction(Audio472457_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				response.addCategory(android.content.Intent.CATEGORY_DEFAULT);
				response.putExtra(Audio472457_PlaylistManager.EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(response);	
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);			
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences(Audio472457_PlaylistManager.SHARED_PREFS, MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor sharedPrefsEditor =  sharedPrefs.edit();			
			if (sharedPrefsEditor !=  null) {
				sharedPrefsEditor.putString(Audio472457_PlaylistManager.SHARED_PREFS_STATUS, status.name());
				// commit writes synchronously, so the new status is persisted before the next step
				// runs.
				sharedPrefsEditor.commit();
			}
		}  
	}

	/**
	 * The status extra carries whatever setStatus stored last, so callers set the status first.
	 */
	private void broadcastError(final String filename, final String playlistId) {				
		final Intent response = new Intent();
		response.setAction(Audio472457_PlaylistManager.BROADCAST_ERROR);
		response.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		response.putExtra(Audio472457_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) response.putExtra(Audio472457_PlaylistManager.EXTRA_FILENAME, filename);
		if (playlistId != null) response.putExtra(Audio472457_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(response);	
	}

	/**
	 * These helpers read the persisted value, so a status written by an instance that has since
	 * been destroyed mid-task, such as LOADING, still counts.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);  	  
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() { 
		// The loader field is reused for saving, so it is not marked cancelled while a save
		// is under way.
		if (status != PlaylistStatus.SAVING 
				&& loader != null 
				&& (loader.isPending() || loader.isRunning()) ) {  // abandon the unfinished load
			// The state is assigned directly, as in onStartCommand, instead of through a cancel
			// method.
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;  
		}
		if (expander != null 
				&& (expander.isPending() || expander.isRunning()) ) { // abandon the unfinished expansion
			expander.cancel();				
		}
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();			
			if (ACTION_LOAD.equals(action)){
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Intents from createLoadIntent carry 0 and skip the age check; other intents
				// without the extra fall back to this default.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError(filename, null);
					return;
				}				
				final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);				
				// Cancellation wins over the result, so a playlist that did load is still reported
				// as CANCELLED_LOADING; an expander cancelled earlier in the same instance also
				// triggers this path.
				if (cancelled || (loader!= null && loader.isCancelled()) || (expander!= null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return; 
				}
				if (loadedPlaylist != null) {
					if (loadedPlaylist != null) {
						final Intent response = new Intent();
						response.setAction(BROADCAST_PLAYLIST_LOADED);
						response.addCategory(android.content.Intent.CATEGORY_DEFAULT);
						// The loaded playlist becomes the shared current playlist before listeners
						// are told its id.
						currentPlaylist = loadedPlaylist;	
						response.putExtra(EXTRA_FILENAME, filename);
						response.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcastManager.sendBroadcast(response);	
					}
				} else {
					final Intent response = new Intent();
					response.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					response.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					// This is the status loadPlaylist() left behind: STALE, NOT_FOUND or
					// ERROR_LOADING.
					response.putExtra(EXTRA_STATUS, status.name());
					response.putExtra(EXTRA_FILENAME, filename);				
					broadcastManager.sendBroadcast(response);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;	
				// A local copy, so the playlist being expanded stays fixed even if another thread
				// replaces the static field.
				final Playlist currentPlaylist = Audio472457_PlaylistManager.currentPlaylist;
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);							
					return;
				}
				final String currentPlaylistId = currentPlaylist.id;
				Resources res = null;				
				// Each resource id defaults to 0 when the extra is absent.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns off saving, but a null filename still reads the flag,
				// and savePlaylist then reports ERROR_SAVING.
				final boolean saveWhenDone = ("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);				


				// A cancel received before expansion starts is reported without building anything.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id );					
					return;
				} else if (currentPlaylist != null) {    
					res = getResources();				
					if (res != null) {
						expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
						if (expander != null) {
							final String [] audioFiles = res.getStringArray( filesResId );
							final String [] titles = res.getStringArray( titlesResId );
							final String [] descs = res.getStringArray( descsResId );
							final String [] trackTypes = res.getStringArray( trackTypesResId );
							expander.description = currentPlaylist.description;							
							expander.category = currentPlaylist.category;
							expander.author = currentPlaylist.author;
							expander.label = currentPlaylist.label;
							// The four arrays are passed together, along with the description,
							// category, author and label copied from the current playlist.
							expandedPlaylist = expander
								.addTracks(audioFiles, titles, descs, trackTypes)
								.build();
						}
					}					
				} 				
				// An expander cancelled during the build is reported as cancelled even when build
				// returned a playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist, so it plays on through its tracks.
					AudioService.onPlaylistExpanded(expandedPlaylist);
				} else {	
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
					return;
				}				
				if (expandedPlaylist != null ) {
					final Intent response = new Intent();
					response.setAction(Audio472457_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
					response.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the shared one before the broadcast, so
					// listeners that read getCurrentPlaylist see the new tracks.
					Audio472457_PlaylistManager.currentPlaylist = expandedPlaylist;		
					response.putExtra(Audio472457_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(response);
				}
				// Saving comes after the EXPANDED broadcast, so listeners receive it before the
				// SAVED or error broadcast.
				if (saveWhenDone) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the static playlist; when none is set, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// the cancelled flag has already been set in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}  
		}
		return super.onStartCommand(intent, flags, startId);
	}


}
