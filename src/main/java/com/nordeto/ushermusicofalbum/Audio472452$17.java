package com.nordeto.ushermusicofalbum;

/**
 * Fills the activity's track fields once track info arrives, then shows dialog 2 in place of
 * dialog 3.
 */
final class Audio472452$17 implements MetadataCallback {

    final Audio472452 activity;
    final AudioItem  item;

    Audio472452$17(Audio472452 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();

        this.activity.trackTitle = this.item.title;

        // A null TrackMetadata leaves artist, album and genre as empty strings, never null. Title and
        // description always come from the item.
        if (metadata != null) {
            this.activity.trackArtist = metadata.artist;
            this.activity.trackAlbum = metadata.album;
            this.activity.trackGenre = metadata.genre;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackGenre = "";
        }

        this.activity.trackComment = "";
        this.activity.trackDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        // The ready flag is set only after the views are updated, and before dialog 2 is shown.
        this.activity.trackInfoReady = true;
        this.activity.hideLoadingViews();
        this.activity.showDialog(2);
    }
}
