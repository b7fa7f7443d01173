/*
 * Ties AlbumActivity to the static playlist state of AudioPlayer_PlaylistManager and keeps six
 * track-detail strings plus a loaded flag. Track-info work goes through static helpers that take
 * the owning screen as an argument. applyTrackResult hands a result to
 * TrackInfoLoader.readMetadata with three handler objects bound to the owner and the item.
 * resetTrackInfo, updateTrackView and clearLoading act on the owner's fields and views.
 */
package com.nordeto.ushermusicofalbum;

import android.content.Intent;

/** The album screen of audio472459; its playlist manager is AudioPlayer_PlaylistManager. */
public class Audio472459 extends AlbumActivity {

    /** The message of the last failed track-info load. */
    String errorMessage;
    /**
     * The six rows' values; updateTrackView shows them in declaration order, with coverUrl under
     * label_cover and trackType under label_type.
     */
    String trackId, artist, album, genre, coverUrl, trackType;
    boolean loaded;

    public Audio472459() {
        super(AudioPlayer_PlaylistManager.class, "Audio472459", "audio472459",
                R.string.audio472459_title, R.drawable.audio472459_cover,
                R.array.audio472459_files, R.array.audio472459_titles, R.array.audio472459_descriptions,
                R.array.audio472459_track_types);
    }

    @Override
    Intent createLoadIntent(String playlistFile) {
        return AudioPlayer_PlaylistManager.createLoadIntent(this, playlistFile);
    }

    @Override
    Playlist getPlaylist() {
        return AudioPlayer_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        AudioPlayer_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    boolean isManagerLoading() {
        return AudioPlayer_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    TrackInfoLoader.Callback trackInfoCallback(AudioItem item) {
        // Each request gets its own callback, which captures the item it was made for.
        return new AudioItemResultCallback(this, item);
    }

    /**
     * Static so it can be called with any owner; fresh handler objects are built on every call.
     */
    static void applyTrackResult(Audio472459 owner, AudioItem item, TrackResult result) {
        TrackInfoLoader.readMetadata(result, new TrackMetadataCallback(owner, item),
                new TrackInfoUpdateRunnable(owner, item), new ErrorToastRunnable(owner));
    }

    static void resetTrackInfo(Audio472459 owner) {
        owner.trackId = owner.artist = owner.album = owner.genre = owner.coverUrl = owner.trackType = "";
        owner.loaded = false;
    }

    static void updateTrackView(Audio472459 owner) {
        owner.setTrackInfo(R.string.label_track, owner.trackId,
                R.string.label_artist, owner.artist,
                R.string.label_album, owner.album,
                R.string.label_genre, owner.genre,
                R.string.label_cover, owner.coverUrl,
                R.string.label_type, owner.trackType);
    }

    static void clearLoading(Audio472459 owner) {
        owner.hideLoadingViews();
    }
}
