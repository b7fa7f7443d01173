package com.nordeto.ushermusicofalbum;

final class Audio472457$17
implements MetadataCallback {
    final AudioItem item;
    final Audio472457 audio;

    Audio472457$17(Audio472457 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        // The progress dialog is removed before the info fields are filled and dialog 2 is shown.
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        this.audio.infoTitle = this.item.title;
        if (trackMetadata != null) {
            this.audio.infoArtist = trackMetadata.artist;
            this.audio.infoAlbum = trackMetadata.album;
            this.audio.infoGenre = trackMetadata.genre;
        } else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoGenre = "";
        }
        this.audio.infoComment = "";
        this.audio.infoPath = this.item.url;
        this.audio.updateTrackInfoViews();
        // Set only after every info field is assigned, just before dialog 2 is shown.
        this.audio.infoReady = true;
        this.audio.hideLoadingViews();
        this.audio.showDialog(2);
    }
}
