/*
 * Runs playlist work on the IntentService worker thread, one request at a time. LOAD reads a saved
 * playlist file, EXPAND builds a larger playlist from the current one plus track data held in
 * string-array resources, and SAVE writes the current playlist to a file. Each step records a
 * PlaylistStatus both in a field and in private shared preferences, so the static status queries
 * can read it from any ContextWrapper. Results go out as local broadcasts, and a successful load
 * or expand replaces the static current playlist. CANCEL is caught in onStartCommand on the main
 * thread, which flags the running loader or expander and stops the service.
 */
package com.nordeto.ushermusicofalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472452_PlaylistManager
extends IntentService
{
	/**
	 * PREFIX ends in a dot; with that dot stripped it is also the shared-preferences file name
	 * used by getStatus and setStatus.
	 */
	private static final String PREFIX = "com.nordeto.ushermusicofalbum.Audio472452.PlaylistManager.";
	public static final String ACTION_CANCEL = PREFIX+"action.CANCEL";
	static final String ACTION_LOAD = PREFIX+"action.LOAD";
	public static final String ACTION_EXPAND = PREFIX+"action.EXPAND";
	public static final String ACTION_SAVE = PREFIX+"action.SAVE";
	// Extras use a prefix without the "Audio472452." part
	private static final String EXTRA_PREFIX = "com.nordeto.ushermusicofalbum.PlaylistManager.extra.";
	public static final String EXTRA_STATUS = EXTRA_PREFIX+"STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"MAX_AGE_MILLISECS";

	private static final String BROADCAST_PREFIX = PREFIX+"broadcast.";
	public static final String BROADCAST_EXPANDED = BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
	public static final String BROADCAST_SAVED = BROADCAST_PREFIX+"PLAYLIST_SAVED";
	public static final String BROADCAST_LOADED = BROADCAST_PREFIX+"PLAYLIST_LOADED";
	public static final String BROADCAST_NOT_LOADED = BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX+"ERROR";

	/**
	 * Static, so every instance and every caller of getCurrentPlaylist shares it; LOAD and EXPAND
	 * replace it on success, while EXPAND and SAVE read it as their input.
	 */
	private static Playlist currentPlaylist = null;

    public Audio472452_PlaylistManager() {
        super("Audio472452_PlaylistManager");
    }

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel running work.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Mirrors the persisted status; broadcastError and the NOT_LOADED broadcast send this field's
	 * value, so setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled = false;

	/**
	 * Builds an explicit intent addressed to this service that loads the file whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio472452_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check
    	return intent;
	}

	/**
	 * Returns null when the playlist is missing, stale, unreadable, cancelled or failed. For a
	 * cancelled loader the status is left as the caller set it; a failed one is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		// Stored in the field before load runs so a CANCEL arriving on the main thread can mark
		// this loader as cancelled mid-load.
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (null != loader)
		{
	    	PlaylistStatus status;
	        try
	        {
	        	long startTimestamp = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// A loader cancelled during load skips this block and returns null without
				// changing status, leaving LOADING; onHandleIntent then sees the cancel and
				// reports CANCELLED_LOADING.
				if (!cancelled && !loader.isCancelled() && !loader.isFailed())
				{
					// Example: with the default max age of 86400000 ms and a file stamped 90000000
					// ms before the start, age exceeds the limit and the result is STALE; a
					// negative age, meaning a timestamp after the start, is stale too.
					long age = startTimestamp - loader.timestamp;
					if ((0L < maxAgeMillis) && (age < 0L || age > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					// Found, not cancelled and recent enough
					playlist = loader.toPlaylist(this);
			        setStatus(PlaylistStatus.FRESH);
			        // The audio service is told before onHandleIntent publishes the playlist as
			        // current and broadcasts it.
			        AudioService.onPlaylistLoaded(playlist);
				}
				return playlist;
			}
	        catch (FileNotFoundException ex)
	        {
	        	status = PlaylistStatus.NOT_FOUND;
	        }
	        catch (IOException ex)
	        {
	        	ex.printStackTrace();
	        	status = PlaylistStatus.ERROR_LOADING;
	        }
	        // Reached only from the catch blocks, since every path through the try returns.
	        setStatus(status);
		}
		return playlist;
	}

	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN; // default value when preference is absent
		SharedPreferences prefs = context.getSharedPreferences(PREFIX.substring(0,PREFIX.length()-1), MODE_PRIVATE); // Without trailing dot
		if ((null != prefs) && (prefs.contains("STATUS")))
		{
			// valueOf throws IllegalArgumentException if the stored string is not the name of a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPrefix()
	{
		return PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// Loops at most once and acts as a breakable block: each break falls through to the error
		// reporting below, while success returns early. A null playlist, or a null or empty
		// filename, ends as ERROR_SAVING plus an error broadcast.
		for (;;)
		{
			if (null == playlist)
			{
				break; // for
			}
			if (null == filename)
			{
				break; // for
			}
			if ("".equals(filename))
			{
				break; // for
			}
			setStatus(PlaylistStatus.SAVING);
			// Kept in the loader field; onDestroy leaves it alone while status is SAVING, but a
			// CANCEL through onStartCommand still marks it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (null == loader)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
				return;
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
			break; // for
		} // for
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFIX.substring(0,PREFIX.length()-1), MODE_PRIVATE); // Without trailing dot
		if (null != prefs)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor)
			{
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a getStatus call made right after sees the new
				// value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status is current, which is why callers set the failure status first.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return PlaylistStatus.EXPANDING == getStatus(context);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Lets an in-progress save finish when the service is destroyed; only a pending or running
		// load is marked cancelled.
		if (PlaylistStatus.SAVING != status)
		{
	        if ((null != loader) && (loader.isPending() || loader.isRunning()))
	        {
	        	loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	        }
		}
        if ((null != expander) && (expander.isPending() || expander.isRunning()))
        {
        	expander.cancel();
        }
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent)
	{
		if (null != intent)
		{
			String action = intent.getAction();
	    	if (ACTION_LOAD.equals(action))
			{
		        setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An absent extra means a one-day limit.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // default 1 day
				Playlist playlist;
				if ((null == filename) || ("".equals(filename)))
				{
	    		    setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(filename, null);
				}
				else
				{
	    			playlist = loadPlaylist(filename, maxAgeMillis);
		    		// Checked after loading so that a cancel arriving mid-load discards the result
		    		// instead of publishing it; any of the three cancellation flags counts.
		    		if ((cancelled) || (null != loader && loader.isCancelled()) || (null != this.expander && this.expander.isCancelled()))
		        	{
	    				// Cancelled: the playlist that may have been loaded is discarded
			    		setStatus(PlaylistStatus.CANCELLED_LOADING);
				        broadcastError(filename, null);
		        	}
	    			else if (null != playlist)
	    			{
				        if (null != playlist)
				        {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
				        }
	    			}
	    			else
	    			{
	                	Intent broadcastIntent = new Intent();
	                	broadcastIntent.setAction(BROADCAST_NOT_LOADED);
	                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                	// Tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING as
	                	// set by loadPlaylist.
	                	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	                	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	            		broadcaster.sendBroadcast(broadcastIntent);
	    			}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
		        setStatus(PlaylistStatus.EXPANDING);
				// Snapshot, so the whole expansion works on one playlist even if the static field
				// is replaced meanwhile.
				Playlist sourcePlaylist = currentPlaylist;
				if (null != sourcePlaylist)
				{
					String id = sourcePlaylist.id;
					Playlist destinationPlaylist = null;
					// Missing extras default to 0, which is never a valid resource id, so
					// getStringArray would throw Resources.NotFoundException for it.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING after the expansion itself succeeded.
					final boolean saveAfterExpanding = ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
					// Single pass used as a breakable block; any break leaves destinationPlaylist
					// null, which below becomes ERROR_EXPANDING.
					for (;;)
					{
						if (cancelled)
						{
				    	    // The playlist should not be expanded
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, sourcePlaylist.id);
							return;
						}
						if (null == sourcePlaylist)
						{
							break;
						}
						Resources resources = getResources();
						if (null == resources)
						{
			        		break;
						}
						// Assigned to the field before the tracks are built so onStartCommand can
						// cancel it while addTracks or build runs.
						expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
						if (null == expander)
						{
			        		break;
						}
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);
						// Copy relevant fields from the source playlist
						expander.baseUrl = sourcePlaylist.baseUrl;
						expander.description = sourcePlaylist.description;
						expander.author = sourcePlaylist.author;
						expander.artworkUrl = sourcePlaylist.artworkUrl;
						destinationPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						break;
					} // for
					// Checked after the build so a cancel that arrived during it reports
					// CANCELLED_EXPANDING rather than publishing the result.
					if (null != expander && expander.isCancelled())
					{
			    	    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                broadcastError(null, id);
		                return;
					}
					if (null != destinationPlaylist)
					{
			    	    setStatus(PlaylistStatus.EXPANDED);
			        	AudioService.onPlaylistExpanded(destinationPlaylist);
			        	if (null != destinationPlaylist)
						{
				        	Intent broadcastIntent = new Intent();
				        	broadcastIntent.setAction(BROADCAST_EXPANDED);
				        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        	// Replaced before the broadcast goes out, so receivers calling
				        	// getCurrentPlaylist get the expanded playlist.
				        	currentPlaylist = destinationPlaylist;
				        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, destinationPlaylist.id);
				        	broadcaster.sendBroadcast(broadcastIntent);
						}
			        	if (saveAfterExpanding)
			        	{
			        		// Status then moves from EXPANDED to SAVING and ends at SAVED or
			        		// ERROR_SAVING.
			        		savePlaylist(destinationPlaylist, filename);
			        	}
					}
					else
					{
			    	    setStatus(PlaylistStatus.ERROR_EXPANDING);
			    	    broadcastError(null, id);
					}
				}
				else
				{
	        	    // Nothing has been loaded or expanded yet, so the error broadcast carries
	        	    // neither a filename nor a playlist id.
	        	    setStatus(PlaylistStatus.ERROR_EXPANDING);
	        	    broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
		        setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or missing filename ends as ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
		// Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, so it can
		// flag work the worker is busy with; super still queues the CANCEL intent, which
		// onHandleIntent ignores.
		if ((null != intent) && (ACTION_CANCEL.equals(intent.getAction())))
		{
			cancelled = true;
	        if (null != loader)
	        {
	        	loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	        }
	        if (null != expander)
	        {
	        	expander.cancel();
	        }
	        stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
    }

}
