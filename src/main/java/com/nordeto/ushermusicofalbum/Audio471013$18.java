package com.nordeto.ushermusicofalbum;

/**
 * Fallback when no track info is available: only the item's title and description are kept, and
 * the other fields stay empty. Dialog 2 is still shown.
 */
final class Audio471013$18 implements Runnable {

    final Audio471013 activity;
    final AudioItem  item;

    Audio471013$18(Audio471013 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.hideLoadingViews();
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackGenre = "";
        this.activity.trackComment = "";
        this.activity.trackDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.trackInfoReady = true;
        this.activity.showDialog(2);
    }
}
