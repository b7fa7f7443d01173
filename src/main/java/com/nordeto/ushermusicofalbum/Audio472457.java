package com.nordeto.ushermusicofalbum;

import android.content.Intent;

/** The album screen of audio472457; its playlist manager is Audio472457_PlaylistManager. */
public class Audio472457 extends AlbumActivity {

    /** The message of the last failed track-info load. */
    String lastErrorMessage;
    String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath;
    boolean infoReady;

    public Audio472457() {
        super(Audio472457_PlaylistManager.class, "Audio472457", "audio472457",
                R.string.audio472457_title, R.drawable.audio472457_cover,
                R.array.audio472457_files, R.array.audio472457_titles, R.array.audio472457_descriptions,
                R.array.audio472457_track_types);
    }

    @Override
    Intent createLoadIntent(String playlistFile) {
        return Audio472457_PlaylistManager.createLoadIntent(this, playlistFile);
    }

    @Override
    Playlist getPlaylist() {
        return Audio472457_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio472457_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isManagerLoading() {
        return Audio472457_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    TrackInfoLoader.Callback trackInfoCallback(AudioItem item) {
        return new Audio472457$16(this, item);
    }

    void handleMediaResult(AudioItem item, TrackResult result) {
        TrackInfoLoader.readMetadata(result, new Audio472457$17(this, item), new Audio472457$18(this, item),
                new Audio472457$19(this));
    }

    void resetTrackInfo() {
        infoTitle = infoArtist = infoAlbum = infoGenre = infoComment = infoPath = "";
        infoReady = false;
    }

    void updateTrackInfoViews() {
        setTrackInfo(R.string.label_title, infoTitle,
                R.string.label_artist, infoArtist,
                R.string.label_album, infoAlbum,
                R.string.label_genre, infoGenre,
                R.string.label_comment, infoComment,
                R.string.label_address, infoPath);
    }
}
