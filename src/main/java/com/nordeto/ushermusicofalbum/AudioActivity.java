package com.nordeto.ushermusicofalbum;

import android.content.Intent;

/** The album screen of audio472461; its playlist manager is Audio472461_PlaylistManager. */
public class AudioActivity extends AlbumActivity {

    /** The message of the last failed track-info load. */
    String lastErrorMessage;
    String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoUrl;
    boolean trackInfoReady;

    public AudioActivity() {
        super(Audio472461_PlaylistManager.class, "Audio472461", "audio472461",
                R.string.audio472461_title, R.drawable.audio472461_cover,
                R.array.audio472461_files, R.array.audio472461_titles, R.array.audio472461_descriptions,
                R.array.audio472461_track_types);
    }

    @Override
    Intent createLoadIntent(String playlistFile) {
        return Audio472461_PlaylistManager.createLoadIntent(this, playlistFile);
    }

    @Override
    Playlist getPlaylist() {
        return Audio472461_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio472461_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    boolean isManagerLoading() {
        return Audio472461_PlaylistManager.isLoading(this);
    }

    @Override
    TrackInfoLoader.Callback trackInfoCallback(AudioItem item) {
        return new AudioActivity$16(this, item);
    }

    void handleMediaResult(AudioItem item, TrackResult result) {
        TrackInfoLoader.readMetadata(result, new AudioActivity$17(this, item), new AudioActivity$18(this, item),
                new AudioActivity$19(this));
    }

    void resetTrackInfo() {
        infoTitle = infoArtist = infoAlbum = infoGenre = infoComment = infoUrl = "";
        trackInfoReady = false;
    }

    void updateTrackInfoViews() {
        setTrackInfo(R.string.label_title, infoTitle,
                R.string.label_artist, infoArtist,
                R.string.label_album, infoAlbum,
                R.string.label_genre, infoGenre,
                R.string.label_comment, infoComment,
                R.string.label_address, infoUrl);
    }
}
