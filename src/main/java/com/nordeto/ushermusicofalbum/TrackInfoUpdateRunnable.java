/*
 * A Runnable that fills the owner's track fields from the AudioItem alone: artist, album, genre
 * and cover URL are left blank, and only the track id and type come from the item. It removes
 * dialog 3, resets the track info and clears loading before refreshing the view, then marks the
 * owner loaded and shows dialog 2.
 */
package com.nordeto.ushermusicofalbum;

final class TrackInfoUpdateRunnable implements Runnable {
    final Audio472459 owner;
    final AudioItem item;

    TrackInfoUpdateRunnable(final Audio472459 owner,
                            final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio472459.resetTrackInfo(owner);
        Audio472459.clearLoading(owner);
        owner.trackId = item.trackId;
        owner.artist = "";
        owner.album = "";
        owner.genre = "";

        owner.coverUrl = "";
        owner.trackType = item.trackType;
        Audio472459.updateTrackView(owner);
        owner.loaded = true;
        owner.showDialog(2);
    }
}
