/*
 * Plays one MediaPlayer source at a time and moves forward through a playlist on completion.
 * Playlist managers register playlists in a static map by id. A PLAY intent selects one by id,
 * sets the start index and plays the given source; after that, each completion plays the next
 * track's resolved address until the last one ends and the service stops. A failure to set the
 * data source also stops the service.
 */
package com.nordeto.ushermusicofalbum;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The player. PLAY plays the source a screen names, the track at TRACK_INDEX of the playlist
 * PLAYLIST_ID; when it finishes, the next track of that playlist follows. STOP stops. The playlist
 * managers hand it their playlists as they load or expand them.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    static final String ACTION_PLAY = "com.nordeto.ushermusicofalbum.AudioService.action.PLAY";
    static final String ACTION_STOP = "com.nordeto.ushermusicofalbum.AudioService.action.STOP";
    static final String EXTRA_SOURCE = "com.nordeto.ushermusicofalbum.extra.FROM_URI";
    static final String EXTRA_PLAYLIST_ID = "com.nordeto.ushermusicofalbum.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_TRACK_INDEX = "com.nordeto.ushermusicofalbum.extra.TRACK_INDEX";

    /** The managers' playlists by id; they call in from their worker threads. */
    private static final Map<String, Playlist> playlists = new ConcurrentHashMap<>();

    MediaPlayer player;
    String source;
    private Playlist playlist;
    private int trackIndex;

    /**
     * Replaces any playlist with the same id; null is ignored.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        if (playlist != null)
            playlists.put(playlist.id, playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // An unknown or missing id leaves playlist null, so playback stops after this source.
            playlist = playlistId != null ? playlists.get(playlistId) : null;
            // Defaults to 0 when absent; the first source comes from EXTRA_SOURCE, not from this
            // index.
            trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
            play(intent.getStringExtra(EXTRA_SOURCE));
        } else if (ACTION_STOP.equals(action)) {
            release();
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private void play(String source) {
        // Releasing first ensures at most one player exists.
        release();
        this.source = source;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        try {
            player.setDataSource(source);
            // Preparation is asynchronous; onPrepared starts playback.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            release();
            stopSelf();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // With 5 tracks and trackIndex 3, the next is index 4; after index 4, 4 + 1 < 5 fails and
        // the service stops.
        if (playlist != null && trackIndex + 1 < playlist.tracks.size()) {
            trackIndex++;
            play(playlist.tracks.get(trackIndex).resolveUrl(this));
        } else {
            release();
            stopSelf();
        }
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding is not supported.
        return null;
    }
}
