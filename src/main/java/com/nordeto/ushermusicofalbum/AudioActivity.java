/*
 * An album screen for the audio472461 resources that routes AlbumActivity's playlist calls to
 * static methods of Audio472461_PlaylistManager and shows a track's details. Each track-info
 * request gets a TrackResultCallback holding its item. The result reaches handleMediaResult, which
 * passes it to TrackInfoLoader.readMetadata with a MetadataFiller, a NoMetadataFiller and an
 * ErrorToast built for this activity and item. Either filler resets the info fields, fills them,
 * refreshes the views, sets trackInfoReady and shows dialog 2. ErrorToast only removes dialog 3
 * and shows a toast.
 */
package com.nordeto.ushermusicofalbum;

import android.content.Intent;
import android.widget.Toast;

/** The album screen of audio472461; its playlist manager is Audio472461_PlaylistManager. */
public class AudioActivity extends AlbumActivity {

    /** The message of the last failed track-info load. */
    String lastErrorMessage;
    /**
     * Shown in this order by updateTrackInfoViews; infoUrl takes the item's url as stored, not
     * resolveUrl's result.
     */
    String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoUrl;
    /**
     * True only between a filler finishing and the next resetTrackInfo.
     */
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

    /**
     * No playlist is stored in the activity; reads and writes go through the manager's static
     * methods.
     */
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
        // The loading check here is isLoading, where the other album screens ask
        // isLoadingOrExpanding.
        return Audio472461_PlaylistManager.isLoading(this);
    }

    @Override
    TrackInfoLoader.Callback trackInfoCallback(AudioItem item) {
        return new TrackResultCallback(this, item);
    }

    /**
     * Builds new handlers on every result, each bound to this activity and the given item.
     */
    void handleMediaResult(AudioItem item, TrackResult result) {
        TrackInfoLoader.readMetadata(result, new MetadataFiller(this, item), new NoMetadataFiller(this, item),
                new ErrorToast(this));
    }

    /**
     * Both fillers call this first, so trackInfoReady stays false while the fields are being
     * filled.
     */
    void resetTrackInfo() {
        infoTitle = infoArtist = infoAlbum = infoGenre = infoComment = infoUrl = "";
        trackInfoReady = false;
    }

    /**
     * Six label and value pairs in a fixed order; the last pairs label_address with infoUrl.
     */
    void updateTrackInfoViews() {
        setTrackInfo(R.string.label_title, infoTitle,
                R.string.label_artist, infoArtist,
                R.string.label_album, infoAlbum,
                R.string.label_genre, infoGenre,
                R.string.label_comment, infoComment,
                R.string.label_address, infoUrl);
    }

    /**
     * Keeps a strong reference to the activity for as long as the callback is referenced.
     */
    static final class TrackResultCallback implements TrackInfoLoader.Callback {
        final AudioActivity activity;
        final AudioItem item;

        TrackResultCallback(AudioActivity audio, AudioItem audioitem) {
            activity = audio;
            item = audioitem;
        }

        @Override
        public final void onResult(TrackResult trackresult) {
            // Forwards the result with the item this callback was created for.
            activity.handleMediaResult(item, trackresult);
        }

        @Override
        public final void onError(String message, int code) {
            // Only codes -1 and -3 store the message. Other codes leave lastErrorMessage unchanged.
            switch(code) {
            case -1: 
            case -3: 
                activity.lastErrorMessage = message;
                break;
            }
        }
    }

    static final class MetadataFiller implements MetadataCallback {
        final AudioActivity activity;
        final AudioItem item;

        MetadataFiller(AudioActivity audio, AudioItem audioitem) {
            activity = audio;
            item = audioitem;
        }

        @Override
        public final void onMetadata(TrackMetadata trackmetadata) {
            // Dialog 3 is removed first on every path, including ErrorToast.
            activity.removeDialog(3);
            activity.resetTrackInfo();
            activity.infoTitle = item.title;
            // A null result still opens dialog 2, with artist, album and genre set to empty strings,
            // never null.
            if(trackmetadata != null) {
                activity.infoArtist = trackmetadata.artist;
                activity.infoAlbum = trackmetadata.album;
                activity.infoGenre = trackmetadata.genre;
            } else {
                activity.infoArtist = "";
                activity.infoAlbum = "";
                activity.infoGenre = "";
            }
            // Nothing fills the comment row, so it is always blank.
            activity.infoComment = "";
            activity.infoUrl = item.url;
            activity.updateTrackInfoViews();
            // Set after every info field has been filled in.
            activity.trackInfoReady = true;
            // Loading views are hidden only after trackInfoReady is set, just before dialog 2
            // opens.
            activity.hideLoadingViews();
            activity.showDialog(2);
        }
    }

    static final class NoMetadataFiller implements Runnable {
        final AudioActivity activity;
        final AudioItem item;

        NoMetadataFiller(AudioActivity audio, AudioItem audioitem) {
            activity = audio;
            item = audioitem;
        }

        @Override
        public final void run() {
            // Same steps as a metadata result, but only the title and URL are known. The other fields
            // become empty strings.
            activity.removeDialog(3);
            activity.resetTrackInfo();
            // The loading views are hidden before the fields are filled, the reverse of
            // MetadataFiller's order; both end with trackInfoReady true and dialog 2 shown.
            activity.hideLoadingViews();
            activity.infoTitle = item.title;
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
            activity.infoComment = "";
            activity.infoUrl = item.url;
            activity.updateTrackInfoViews();
            activity.trackInfoReady = true;
            activity.showDialog(2);
        }
    }

    static final class ErrorToast implements Runnable {
        final AudioActivity activity;

        ErrorToast(AudioActivity audio) {
            activity = audio;
        }

        @Override
        public final void run() {
            // trackInfoReady and the info fields are left as an earlier result set them.
            activity.removeDialog(3);
            // No info dialog is shown on this path.
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
