/*
 * Album screen for audio472452 that wires Audio472452_PlaylistManager's static methods into
 * AlbumActivity and fills the track-info dialog. After a long press, TrackInfoLoader returns a
 * result to TrackResultCallback. That result goes through handleMediaResult to
 * TrackInfoLoader.readMetadata with a MetadataFiller, a NoMetadataFiller and an ErrorToast. The
 * fillers write the activity's track fields directly, push them to trackInfoView through
 * setTrackInfo and replace dialog 3 with dialog 2, while the error handler only drops dialog 3 and
 * shows a toast.
 */
package com.nordeto.ushermusicofalbum;

import android.content.Intent;
import android.widget.Toast;

/** The album screen of audio472452; its playlist manager is Audio472452_PlaylistManager. */
public class Audio472452 extends AlbumActivity {

    /** The message of the last failed track-info load. */
    String lastErrorMessage;
    /**
     * Values shown in dialog 2; each fill first resets them to "" through resetTrackInfo.
     */
    String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription;
    /**
     * Becomes true only after a fill has updated the views, and false at the start of the next
     * one.
     */
    boolean trackInfoReady;

    /**
     * The resource arrays follow the order AlbumActivity's EXPAND request reads them: files,
     * titles, descriptions, track types.
     */
    public Audio472452() {
        super(Audio472452_PlaylistManager.class, "Audio472452", "audio472452",
                R.string.audio472452_title, R.drawable.audio472452_cover,
                R.array.audio472452_files, R.array.audio472452_titles, R.array.audio472452_descriptions,
                R.array.audio472452_track_types);
    }

    @Override
    Intent createLoadIntent(String playlistFile) {
        return Audio472452_PlaylistManager.createLoadIntent(this, playlistFile);
    }

    @Override
    Playlist getPlaylist() {
        return Audio472452_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio472452_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isManagerLoading() {
        // Decides whether AlbumActivity.onDestroy sends the manager a cancel.
        return Audio472452_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    TrackInfoLoader.Callback trackInfoCallback(AudioItem item) {
        return new TrackResultCallback(this, item);
    }

    /**
     * All three handlers are bound to the same item and to this activity, whose fields they write.
     */
    void handleMediaResult(AudioItem item, TrackResult result) {
        TrackInfoLoader.readMetadata(result, new MetadataFiller(this, item), new NoMetadataFiller(this, item),
                new ErrorToast(this));
    }

    void resetTrackInfo() {
        // All six fields become "", and setTrackInfo leaves out any field still empty after a
        // fill.
        trackTitle = trackArtist = trackAlbum = trackGenre = trackComment = trackDescription = "";
        trackInfoReady = false;
    }

    void updateTrackInfoViews() {
        // Pairs of label id and value, in the form setTrackInfo reads.
        setTrackInfo(R.string.label_title, trackTitle,
                R.string.label_artist, trackArtist,
                R.string.label_album, trackAlbum,
                R.string.label_genre, trackGenre,
                R.string.label_comment, trackComment,
                R.string.label_description, trackDescription);
    }

    /**
     * Forwards media results for the captured item to the activity and records selected error
     * messages.
     */
    static final class TrackResultCallback implements TrackInfoLoader.Callback {
        final Audio472452         activity;
        final AudioItem           item;

        TrackResultCallback(Audio472452 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onResult(TrackResult result) {
            // Uses the item captured when the callback was made, not a fresh list lookup.
            this.activity.handleMediaResult(this.item, result);
        }

        @Override
        public final void onError(String message, int code) {
            // Only codes -1 and -3 store the message in lastErrorMessage. Codes -2, -4 and any other
            // code are ignored.
            switch (code) {
                case -4:
                case -2:
                default:
                    break;

                case -3:
                case -1:
                    this.activity.lastErrorMessage = message;
                    break;
            }
        }
    }

    /**
     * Fills the activity's track fields once track info arrives, then shows dialog 2 in place of
     * dialog 3.
     */
    static final class MetadataFiller implements MetadataCallback {

        final Audio472452 activity;
        final AudioItem  item;

        MetadataFiller(Audio472452 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onMetadata(TrackMetadata metadata) {
            // removeDialog drops dialog 3 entirely, so the next long press builds a new spinner.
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

            // No source fills the comment field, so it is always left out of the dialog text.
            this.activity.trackComment = "";
            this.activity.trackDescription = this.item.description;
            this.activity.updateTrackInfoViews();
            // The ready flag is set only after the views are updated, and before dialog 2 is shown.
            this.activity.trackInfoReady = true;
            // Hiding the loading indicator before showDialog means dialog 2 appears without it.
            this.activity.hideLoadingViews();
            this.activity.showDialog(2);
        }
    }

    /**
     * Fallback when no track info is available: only the item's title and description are kept, and
     * the other fields stay empty. Dialog 2 is still shown.
     */
    static final class NoMetadataFiller implements Runnable {

        final Audio472452 activity;
        final AudioItem  item;

        NoMetadataFiller(Audio472452 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(3);
            this.activity.resetTrackInfo();
            this.activity.hideLoadingViews();
            // Title and description come from the item; the other four fields stay "", as
            // resetTrackInfo already set them.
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

    /**
     * Failure path: dismisses dialog 3 and shows a long toast instead of any track dialog.
     */
    static final class ErrorToast implements Runnable {
        final Audio472452 activity;

        ErrorToast(Audio472452 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // Nothing in the track fields or trackInfoView is changed, so they still hold the
            // previous fill.
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
