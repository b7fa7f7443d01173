/*
 * Runs an album screen. On create it registers for the playlist manager's and the audio cache's
 * local broadcasts, asks the manager to load the album's saved playlist, and starts and binds
 * AudioCacheService. When the manager reports that no playlist is saved, the screen builds an
 * empty Playlist, makes it current and asks the manager to expand it from the album's resource
 * arrays and save it. Loaded or expanded broadcasts copy the current playlist's tracks into the
 * list. Each row plays its track, toggles its download through the bound cache, or on long press
 * opens the track-info dialogs that subclasses fill through setTrackInfo and hideLoadingViews.
 */
package com.nordeto.ushermusicofalbum;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * What the album screens do alike: the cover, the track list of the screen's playlist manager,
 * playing, the download button of each row through AudioCacheService, and the track-info dialogs
 * (3 while loading, 2 with the fields the screen's callbacks set).
 */
abstract class AlbumActivity extends Activity {

    /**
     * Prefix of the extras the playlist manager reads; the STATUS extra of its error broadcast
     * uses the same prefix.
     */
    private static final String EXTRA = "com.nordeto.ushermusicofalbum.PlaylistManager.extra.";
    /**
     * Prefix shared by the cache's start action and the three broadcasts cacheReceiver listens
     * for.
     */
    private static final String CACHE = "com.nordeto.ushermusicofalbum.AudioCache.";

    private final Class<? extends Service> manager;
    /**
     * Built once from managerName, and both the manager's actions and its broadcasts hang off it:
     * "Audio471013" gives
     * "com.nordeto.ushermusicofalbum.Audio471013.PlaylistManager.action.EXPAND".
     */
    private final String prefix;
    /**
     * Base name of the per-album files: playlistFile adds ".playlist", and the cache connection
     * sets album + ".cache" as the cache's current file.
     */
    private final String album;
    private final int titleRes;
    private final int coverRes;
    /**
     * Read by position in the EXPAND request: 0 files, 1 titles, 2 descriptions, 3 track types, so
     * at least four entries are needed.
     */
    private final int[] trackArrays;

    /**
     * Copy of the current playlist's tracks. The adapter and the click handlers index it, and only
     * playlistReceiver refreshes it.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();
    /**
     * Set when the service connects and cleared on disconnect. While it is null, rows show READY
     * with a download button and the track button does nothing.
     */
    private AudioCacheService cache;
    /**
     * One inflated view that dialog 2 holds each time it is built, so setTrackInfo and
     * hideLoadingViews can change it even while no dialog is showing.
     */
    private View trackInfoView;

    /**
     * @param manager     the screen's playlist manager
     * @param managerName the name in its actions, as in "Audio471013"
     * @param trackArrays the album's files, titles, descriptions and track types arrays
     */
    AlbumActivity(Class<? extends Service> manager, String managerName, String album, int titleRes, int coverRes,
            int... trackArrays) {
        this.manager = manager;
        this.prefix = "com.nordeto.ushermusicofalbum." + managerName + ".PlaylistManager.";
        this.album = album;
        this.titleRes = titleRes;
        this.coverRes = coverRes;
        this.trackArrays = trackArrays;
    }

    /**
     * Returns the manager's load request for the given playlist file; onCreate sends it with
     * startService.
     */
    abstract Intent createLoadIntent(String playlistFile);

    /**
     * The manager's current playlist, which may be null; the receiver checks for null before
     * copying tracks.
     */
    abstract Playlist getPlaylist();

    abstract void setPlaylist(Playlist playlist);

    /** Whether the manager's stored status is loading or expanding. */
    abstract boolean isManagerLoading();

    /** The screen's own result callback (its TrackResultCallback) for the track. */
    abstract TrackInfoLoader.Callback trackInfoCallback(AudioItem item);

    /**
     * For album "audio471013" this gives "audio471013.playlist", the file used by both the load
     * and the later save.
     */
    private String playlistFile() {
        return album + ".playlist";
    }

    /**
     * Handles the four manager broadcasts registered in onCreate, matching only on the ending of
     * each action.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // No saved playlist yet: make an empty one whose title and album are both the screen
            // title, make it current, then ask the manager to fill its tracks from the resource
            // arrays and save them to the file the load used.
            if (action.endsWith(".PLAYLIST_NOT_LOADED")) {
                Playlist base = new Playlist(album, getString(titleRes));
                base.album = base.title;
                setPlaylist(base);
                startService(new Intent(prefix + "action.EXPAND", null, AlbumActivity.this, manager)
                        .putExtra(EXTRA + "FILES_RES_ID", trackArrays[0])
                        .putExtra(EXTRA + "TITLES_RES_ID", trackArrays[1])
                        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", trackArrays[2])
                        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", trackArrays[3])
                        .putExtra(EXTRA + "FILENAME", playlistFile())
                        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
            } else if (action.endsWith(".ERROR")) {
                // The manager's STATUS extra is the format argument of the playlist_error message.
                Toast.makeText(AlbumActivity.this, getString(R.string.playlist_error,
                        intent.getStringExtra(EXTRA + "STATUS")), Toast.LENGTH_LONG).show();
            } else if (getPlaylist() != null) {
                // Loaded, expanded or any other matched action replaces the list with the current
                // playlist's tracks. With no current playlist, the list is left as it is.
                tracks.clear();
                tracks.addAll(getPlaylist().tracks);
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Every cache broadcast redraws all rows so their status and button text follow the cache; the
     * error message, when one is present, is also shown.
     */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("com.nordeto.ushermusicofalbum.extra.ERROR_MESSAGE");
            if (message != null)
                Toast.makeText(AlbumActivity.this, message, Toast.LENGTH_LONG).show();
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * The binder is expected to be a ServiceBinder of AudioCacheService. Once connected, rows are
     * redrawn because they were first bound with cache null.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cache = ((ServiceBinder<AudioCacheService>) binder).getService();
            // Points the cache at this album's own file before the redraw reads any row's state.
            cache.setCurrentFile(album + ".cache");
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(titleRes);
        setContentView(R.layout.album);
        Glide.with(this).load(coverRes).into((AspectRatioImageView) findViewById(R.id.cover));
        ((RecyclerView) findViewById(R.id.tracks)).setAdapter(adapter);
        // Inflated without a parent because a dialog, not the activity layout, will hold it.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.track_info, null);

        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(this);
        IntentFilter playlistFilter = new IntentFilter();
        // Builds full actions such as prefix + "broadcast.PLAYLIST_LOADED", which the receiver
        // later tells apart by their endings.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"})
            playlistFilter.addAction(prefix + "broadcast." + name);
        // A filter matches only if it lists every category the intent carries, so the default
        // category is added to both filters.
        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts.registerReceiver(playlistReceiver, playlistFilter);
        IntentFilter cacheFilter = new IntentFilter(CACHE + "broadcast.STATUS_CHANGE");
        cacheFilter.addAction(CACHE + "broadcast.LOADED");
        cacheFilter.addAction(CACHE + "broadcast.ERROR");
        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts.registerReceiver(cacheReceiver, cacheFilter);

        // The receivers are registered before the load request, so the first playlist broadcast is
        // not missed.
        startService(createLoadIntent(playlistFile()));
        // The cache is started as well as bound, so it keeps running after this screen unbinds.
        startService(new Intent(CACHE + "action.START", null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // A cancel is sent only while the manager still reports loading or expanding, and before
        // this screen stops listening for its broadcasts.
        if (isManagerLoading())
            startService(new Intent(prefix + "action.CANCEL", null, this, manager));
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cacheReceiver);
        // Pairs with the bind in onCreate; the started cache service keeps running.
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 3 is the spinner shown while track info loads.
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.loading_track_info));
            return progress;
        }
        // Dialog 2 shows trackInfoView with whatever setTrackInfo last wrote into it.
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    /** Shows each label with its value, for the values that are not empty. */
    void setTrackInfo(Object... labelsAndValues) {
        // Arguments alternate a label string id (an Integer) and a value, and a pair whose value
        // is null or prints as empty is skipped. For example, (label_title, "Song", label_artist,
        // "") gives the single line of the title label, ": " and "Song", with no newline because
        // nothing came before it.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < labelsAndValues.length; i += 2) {
            Object value = labelsAndValues[i + 1];
            if (value != null && value.toString().length() > 0)
                text.append(text.length() > 0 ? "\n" : "").append(getString((Integer) labelsAndValues[i]))
                        .append(": ").append(value);
        }
        ((TextView) trackInfoView.findViewById(R.id.track_info_text)).setText(text);
    }

    /**
     * Hides the loading indicator inside trackInfoView; showTrackInfo makes it visible again for
     * the next load.
     */
    void hideLoadingViews() {
        trackInfoView.findViewById(R.id.track_info_loading).setVisibility(View.GONE);
    }

    /**
     * The track's resolved URL is its key for both the cache and playback.
     */
    private String key(AudioItem item) {
        return item.resolveUrl(this);
    }

    /** The downloaded file of the track, or null. */
    private String downloadedPath(String key) {
        // A cache entry whose file is missing on disk counts as not downloaded.
        if (cache == null || !cache.isInCache(key))
            return null;
        String path = cache.getCachePath(key);
        return new File(path).exists() ? path : null;
    }

    /**
     * Plays from the downloaded file when one exists, otherwise from the URL key. The index refers
     * to the current playlist, which tracks mirrors.
     */
    private void play(int position) {
        String key = key(tracks.get(position));
        String path = downloadedPath(key);
        startService(new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, getPlaylist().id)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, position)
                .putExtra(AudioService.EXTRA_SOURCE, path != null ? path : key));
    }

    /**
     * Shows the loading indicator and dialog 3, then starts the loader with the downloaded path or
     * null; the subclass's callback later swaps dialog 3 for dialog 2.
     */
    private void showTrackInfo(AudioItem item) {
        trackInfoView.findViewById(R.id.track_info_loading).setVisibility(View.VISIBLE);
        showDialog(3);
        TrackInfoLoader.load(this, item, downloadedPath(key(item)), trackInfoCallback(item));
    }

    /** Downloads the track, cancels its running download, or deletes its downloaded file. */
    private void onTrackButton(String key) {
        if (cache == null)
            return;
        // A queued or downloading track is cancelled, a cached track is deleted, and any other
        // track is downloaded. This is the same order onBindViewHolder uses to pick the button
        // text.
        CacheItem.Status status = cache.getCacheItem(key).status;
        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
            cache.cancelDownload(key);
        else if (cache.isInCache(key))
            cache.deleteFromCache(key);
        else
            cache.downloadDefault(key);
    }

    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The holder keeps no fields; every view is looked up again in onBindViewHolder.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.track_row, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            AudioItem item = tracks.get(position);
            final String key = key(item);
            // With no bound cache, every row shows READY.
            CacheItem.Status status = cache != null ? cache.getCacheItem(key).status : CacheItem.Status.READY;
            // Queued and downloading count as busy, which makes the button read cancel. The status
            // text below indexes cache_statuses by the status's ordinal, so that array must list
            // the statuses in enum order.
            boolean busy = status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING;

            ((TextView) holder.itemView.findViewById(R.id.track_title)).setText(item.title);
            ((TextView) holder.itemView.findViewById(R.id.track_status))
                    .setText(getResources().getStringArray(R.array.cache_statuses)[status.ordinal()]);
            Button button = holder.itemView.findViewById(R.id.track_button);
            button.setText(busy ? R.string.cancel : cache != null && cache.isInCache(key) ? R.string.delete : R.string.download);
            // The key is captured at bind time; every notifyDataSetChanged rebinds the rows, so
            // the key follows changes to the list.
            button.setOnClickListener(view -> onTrackButton(key));
            // The position is read from the holder when the click happens, not taken from the
            // position it was bound at.
            holder.itemView.setOnClickListener(view -> play(holder.getAdapterPosition()));
            holder.itemView.setOnLongClickListener(view -> {
                showTrackInfo(tracks.get(holder.getAdapterPosition()));
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
