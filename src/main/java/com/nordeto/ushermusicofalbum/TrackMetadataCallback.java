/*
 * Receives metadata for one AudioItem and copies it into its Audio472459 owner: it removes dialog
 * 3, resets the track info, sets the track id and type from the item, and takes artist, album and
 * genre from the metadata. The cover URL is always blank. After the view is refreshed it marks the
 * owner loaded, clears loading and shows dialog 2; clearLoading comes after the view update here,
 * where TrackInfoUpdateRunnable calls it before.
 */
package com.nordeto.ushermusicofalbum;

final class TrackMetadataCallback implements MetadataCallback {
    final Audio472459 owner;
    final AudioItem item;

    TrackMetadataCallback(final Audio472459 owner,
                          final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata trackMetadata) {
        owner.removeDialog(3);
        Audio472459.resetTrackInfo(owner);
        owner.trackId = item.trackId;
        // Null metadata gives the same blank fields as TrackInfoUpdateRunnable, so the dialog
        // still opens.
        if (trackMetadata != null) {
            owner.artist = trackMetadata.artist;
            owner.album = trackMetadata.album;
            owner.genre = trackMetadata.genre;
        } else {
            owner.artist = "";
            owner.album = "";
            owner.genre = "";
        }
        owner.coverUrl = "";
        owner.trackType = item.trackType;
        Audio472459.updateTrackView(owner);
        owner.loaded = true;
        Audio472459.clearLoading(owner);
        owner.showDialog(2);
    }
}
