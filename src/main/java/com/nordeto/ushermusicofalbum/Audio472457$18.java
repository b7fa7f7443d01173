package com.nordeto.ushermusicofalbum;

final class Audio472457$18
implements Runnable {
    final AudioItem item;
    final Audio472457 audio;

    Audio472457$18(Audio472457 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Fallback without metadata: only title and path are known. The other fields are blanked
        // so values from an earlier track don't carry over.
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        this.audio.hideLoadingViews();
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoGenre = "";
        this.audio.infoComment = "";
        this.audio.infoPath = this.item.url;
        this.audio.updateTrackInfoViews();
        this.audio.infoReady = true;
        this.audio.showDialog(2);
    }
}
