package com.nordeto.ushermusicofalbum;

import android.content.Intent;

/** The album screen of audio472452; its playlist manager is Audio472452_PlaylistManager. */
public class Audio472452 extends AlbumActivity {

    /** The message of the last failed track-info load. */
    String lastErrorMessage;
    String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription;
    boolean trackInfoReady;

    public Audio472452() {
        super(Audio472452_PlaylistManager.class, "Audio472452", "audio472452",
                R.string.audio472452_title, R.drawable.audio472452_cover,
                R.array.audio472452_files, R.array.audio472452_titles, R.array.audio472452_descriptions,
                R.array.audio472452_track_types);
    }

    @Override
    Intent createLoadIntent(String playlistFile) {
        return Audio472452_PlaylistManager.createLoadIntent(this, playlistFile);
    }

    @Override
    Playlist getPlaylist() {
        return Audio472452_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio472452_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isManagerLoading() {
        return Audio472452_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    TrackInfoLoader.Callback trackInfoCallback(AudioItem item) {
        return new Audio472452$16(this, item);
    }

    void handleMediaResult(AudioItem item, TrackResult result) {
        TrackInfoLoader.readMetadata(result, new Audio472452$17(this, item), new Audio472452$18(this, item),
                new Audio472452$19(this));
    }

    void resetTrackInfo() {
        trackTitle = trackArtist = trackAlbum = trackGenre = trackComment = trackDescription = "";
        trackInfoReady = false;
    }

    void updateTrackInfoViews() {
        setTrackInfo(R.string.label_title, trackTitle,
                R.string.label_artist, trackArtist,
                R.string.label_album, trackAlbum,
                R.string.label_genre, trackGenre,
                R.string.label_comment, trackComment,
                R.string.label_description, trackDescription);
    }
}
