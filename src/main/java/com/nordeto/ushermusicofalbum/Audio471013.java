package com.nordeto.ushermusicofalbum;

import android.content.Intent;

/** The album screen of audio471013; its playlist manager is Audio471013_PlaylistManager. */
public class Audio471013 extends AlbumActivity {

    /** The message of the last failed track-info load. */
    String lastErrorMessage;
    String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription;
    boolean trackInfoReady;

    public Audio471013() {
        super(Audio471013_PlaylistManager.class, "Audio471013", "audio471013",
                R.string.audio471013_title, R.drawable.audio471013_cover,
                R.array.audio471013_files, R.array.audio471013_titles, R.array.audio471013_descriptions,
                R.array.audio471013_track_types);
    }

    @Override
    Intent createLoadIntent(String playlistFile) {
        return Audio471013_PlaylistManager.createLoadIntent(this, playlistFile);
    }

    @Override
    Playlist getPlaylist() {
        return Audio471013_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio471013_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isManagerLoading() {
        return Audio471013_PlaylistManager.isBusyLoading(this);
    }

    @Override
    TrackInfoLoader.Callback trackInfoCallback(AudioItem item) {
        return new Audio471013$16(this, item);
    }

    void handleMediaResult(AudioItem item, TrackResult result) {
        TrackInfoLoader.readMetadata(result, new Audio471013$17(this, item), new Audio471013$18(this, item),
                new Audio471013$19(this));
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
