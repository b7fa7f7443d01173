package com.nordeto.ushermusicofalbum;

import android.content.Intent;

/** The album screen of audio472455; its playlist manager is Audio472455_PlaylistManager. */
public class Audio472455 extends AlbumActivity {

    /** The message of the last failed track-info load. */
    String errorMessage;
    String trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackPath;
    boolean trackInfoReady;

    public Audio472455() {
        super(Audio472455_PlaylistManager.class, "Audio472455", "audio472455",
                R.string.audio472455_title, R.drawable.audio472455_cover,
                R.array.audio472455_files, R.array.audio472455_titles, R.array.audio472455_descriptions,
                R.array.audio472455_track_types);
    }

    @Override
    Intent createLoadIntent(String playlistFile) {
        return Audio472455_PlaylistManager.createLoadIntent(this, playlistFile);
    }

    @Override
    Playlist getPlaylist() {
        return Audio472455_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio472455_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isManagerLoading() {
        return Audio472455_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    TrackInfoLoader.Callback trackInfoCallback(AudioItem item) {
        return new Audio472455$16(this, item);
    }

    void handleMediaResult(AudioItem item, TrackResult result) {
        TrackInfoLoader.readMetadata(result, new Audio472455$17(this, item), new Audio472455$18(this, item),
                new Audio472455$19(this));
    }

    void resetTrackInfo() {
        trackTitle = trackArtist = trackAlbum = trackYear = trackComment = trackPath = "";
        trackInfoReady = false;
    }

    void updateTrackInfoViews() {
        setTrackInfo(R.string.label_title, trackTitle,
                R.string.label_artist, trackArtist,
                R.string.label_album, trackAlbum,
                R.string.label_year, trackYear,
                R.string.label_comment, trackComment,
                R.string.label_address, trackPath);
    }
}
