/*
 * An album screen that ties AlbumActivity to the static playlist state of
 * Audio472457_PlaylistManager and shows a track's details. trackInfoCallback gives each request a
 * TrackResultCallback, whose onResult goes to handleMediaResult. That method hands the result to
 * TrackInfoLoader.readMetadata together with a MetadataFiller, a NoMetadataFiller and an
 * ErrorToast. Both fillers remove dialog 3, reset and fill the six info fields, push them to the
 * views, set infoReady and show dialog 2. ErrorToast only removes dialog 3 and shows a toast. The
 * info fields and infoReady are the state these handlers share with the activity.
 */
package com.nordeto.ushermusicofalbum;

import android.content.Intent;
import android.widget.Toast;

/** The album screen of audio472457; its playlist manager is Audio472457_PlaylistManager. */
public class Audio472457 extends AlbumActivity {

    /** The message of the last failed track-info load. */
    String lastErrorMessage;
    /**
     * Text for the six info rows, written by resetTrackInfo and the two fillers and read by
     * updateTrackInfoViews; infoPath takes the item's stored url, not the result of resolveUrl.
     */
    String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath;
    /**
     * False after resetTrackInfo and true once a filler has filled every field; ErrorToast leaves
     * it as it was.
     */
    boolean infoReady;

    public Audio472457() {
        // Everything specific to this album is passed up to AlbumActivity here; the overrides
        // below only route playlist access to the matching manager.
        super(Audio472457_PlaylistManager.class, "Audio472457", "audio472457",
                R.string.audio472457_title, R.drawable.audio472457_cover,
                R.array.audio472457_files, R.array.audio472457_titles, R.array.audio472457_descriptions,
                R.array.audio472457_track_types);
    }

    @Override
    Intent createLoadIntent(String playlistFile) {
        return Audio472457_PlaylistManager.createLoadIntent(this, playlistFile);
    }

    /**
     * The playlist is read and written through static methods of Audio472457_PlaylistManager, so
     * this activity keeps no playlist of its own.
     */
    @Override
    Playlist getPlaylist() {
        return Audio472457_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio472457_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isManagerLoading() {
        return Audio472457_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    TrackInfoLoader.Callback trackInfoCallback(AudioItem item) {
        return new TrackResultCallback(this, item);
    }

    void handleMediaResult(AudioItem item, TrackResult result) {
        TrackInfoLoader.readMetadata(result, new MetadataFiller(this, item), new NoMetadataFiller(this, item),
                new ErrorToast(this));
    }

    /**
     * Both fillers call this first, so infoReady is false while they assign the fields.
     */
    void resetTrackInfo() {
        infoTitle = infoArtist = infoAlbum = infoGenre = infoComment = infoPath = "";
        infoReady = false;
    }

    /**
     * Labels and values go in pairs in a fixed order; the last row pairs label_address with
     * infoPath.
     */
    void updateTrackInfoViews() {
        setTrackInfo(R.string.label_title, infoTitle,
                R.string.label_artist, infoArtist,
                R.string.label_album, infoAlbum,
                R.string.label_genre, infoGenre,
                R.string.label_comment, infoComment,
                R.string.label_address, infoPath);
    }

    /**
     * Holds the activity strongly, so the activity stays reachable for as long as this callback is
     * referenced.
     */
    static final class TrackResultCallback
    implements TrackInfoLoader.Callback {
        final AudioItem item;
        final Audio472457 audio;

        TrackResultCallback(Audio472457 audio, AudioItem audioItem) {
            this.audio = audio;
            this.item = audioItem;
        }

        @Override
        public final void onResult(TrackResult trackResult) {
            // The result is forwarded together with the item captured when this callback was made.
            this.audio.handleMediaResult(this.item, trackResult);
        }

        @Override
        public final void onError(String message, int code) {
            // only these codes keep the message
            if (-3 == code || -1 == code) {
                // Each matching message overwrites the previous one, so the field holds only the
                // latest.
                this.audio.lastErrorMessage = message;
            }
        }
    }

    static final class MetadataFiller
    implements MetadataCallback {
        final AudioItem item;
        final Audio472457 audio;

        MetadataFiller(Audio472457 audio, AudioItem audioItem) {
            this.audio = audio;
            this.item = audioItem;
        }

        @Override
        public final void onMetadata(TrackMetadata trackMetadata) {
            // The progress dialog is removed before the info fields are filled and dialog 2 is shown.
            this.audio.removeDialog(3);
            this.audio.resetTrackInfo();
            this.audio.infoTitle = this.item.title;
            // Null metadata is not treated as an error here: the dialog still opens, with artist,
            // album and genre blank.
            if (trackMetadata != null) {
                this.audio.infoArtist = trackMetadata.artist;
                this.audio.infoAlbum = trackMetadata.album;
                this.audio.infoGenre = trackMetadata.genre;
            } else {
                this.audio.infoArtist = "";
                this.audio.infoAlbum = "";
                this.audio.infoGenre = "";
            }
            // Nothing fills the comment row, so it is always empty on this path.
            this.audio.infoComment = "";
            this.audio.infoPath = this.item.url;
            this.audio.updateTrackInfoViews();
            // Set only after every info field is assigned, just before dialog 2 is shown.
            this.audio.infoReady = true;
            this.audio.hideLoadingViews();
            this.audio.showDialog(2);
        }
    }

    static final class NoMetadataFiller
    implements Runnable {
        final AudioItem item;
        final Audio472457 audio;

        NoMetadataFiller(Audio472457 audio, AudioItem audioItem) {
            this.audio = audio;
            this.item = audioItem;
        }

        @Override
        public final void run() {
            // Fallback without metadata: only title and path are known. The other fields are blanked
            // so values from an earlier track don't carry over.
            this.audio.removeDialog(3);
            this.audio.resetTrackInfo();
            // Here the loading views are hidden before the fields are filled, the reverse of
            // MetadataFiller's order; both end with infoReady true and dialog 2 shown.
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

    static final class ErrorToast
    implements Runnable {
        final Audio472457 audio;

        ErrorToast(Audio472457 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            // infoReady and the info fields keep whatever an earlier result left in them, and
            // dialog 2 is not shown.
            this.audio.removeDialog(3);
            // The progress dialog is removed first.
            Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
