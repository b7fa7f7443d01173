/*
 * Album screen for audio472455 that wires Audio472455_PlaylistManager's static methods into
 * AlbumActivity and fills the track-info dialog with title, artist, album, year, comment and the
 * track's URL. A long press hands a TrackResultCallback to TrackInfoLoader. Its result passes
 * through handleMediaResult to TrackInfoLoader.readMetadata, together with a MetadataFiller, a
 * NoMetadataFiller and an ErrorToast. The fillers write the activity's fields directly and replace
 * dialog 3 with dialog 2, while ErrorToast only removes dialog 3 and shows a toast.
 */
package com.nordeto.ushermusicofalbum;

import android.content.Intent;
import android.widget.Toast;

/** The album screen of audio472455; its playlist manager is Audio472455_PlaylistManager. */
public class Audio472455 extends AlbumActivity {

    /** The message of the last failed track-info load. */
    String errorMessage;
    /**
     * Values shown in dialog 2; trackPath holds the item's url under the address label.
     */
    String trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackPath;
    /**
     * Set true only after a fill has pushed its values into the views.
     */
    boolean trackInfoReady;

    /**
     * The four arrays are passed in the order the EXPAND request reads them: files, titles,
     * descriptions, track types.
     */
    public Audio472455() {
        super(Audio472455_PlaylistManager.class, "Audio472455", "audio472455",
                R.string.audio472455_title, R.drawable.audio472455_cover,
                R.array.audio472455_files, R.array.audio472455_titles, R.array.audio472455_descriptions,
                R.array.audio472455_track_types);
    }

    @Override
    Intent createLoadIntent(String playlistFile) {
        return Audio472455_PlaylistManager.createLoadIntent(this, playlistFile);
    }

    @Override
    Playlist getPlaylist() {
        return Audio472455_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio472455_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isManagerLoading() {
        // Controls whether AlbumActivity.onDestroy sends the manager a cancel.
        return Audio472455_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    TrackInfoLoader.Callback trackInfoCallback(AudioItem item) {
        return new TrackResultCallback(this, item);
    }

    /**
     * Every handler is bound to the long-pressed item, so dialog 2 describes that track.
     */
    void handleMediaResult(AudioItem item, TrackResult result) {
        TrackInfoLoader.readMetadata(result, new MetadataFiller(this, item), new NoMetadataFiller(this, item),
                new ErrorToast(this));
    }

    void resetTrackInfo() {
        // Each fill starts from six empty strings, which setTrackInfo would leave out.
        trackTitle = trackArtist = trackAlbum = trackYear = trackComment = trackPath = "";
        trackInfoReady = false;
    }

    void updateTrackInfoViews() {
        // Pairs of label id and value, in the form setTrackInfo reads; the address label carries
        // trackPath.
        setTrackInfo(R.string.label_title, trackTitle,
                R.string.label_artist, trackArtist,
                R.string.label_album, trackAlbum,
                R.string.label_year, trackYear,
                R.string.label_comment, trackComment,
                R.string.label_address, trackPath);
    }

    /**
     * Hands track results to Audio472455.handleMediaResult and keeps the message for some error codes.
     */
    static final class TrackResultCallback
    implements TrackInfoLoader.Callback
    {

        TrackResultCallback(Audio472455 usheralbum, AudioItem audioItem)
        {
            outer = usheralbum;
            item = audioItem;
        }

        @Override
        public final void onResult(TrackResult result)
        {
            // Passes on the item captured when the callback was made.
            outer.handleMediaResult(item, result);
        }

        @Override
        public final void onError(String message, int code)
        {
            // Only codes -1 and -3 store the message in errorMessage. All other codes are ignored.
            switch(code)
            {
            default:
                return;
            case -1: 
            case -3: 
                outer.errorMessage = message;
                break;
            }
        }

        final Audio472455 outer;
        final AudioItem item;
    }

    static final class MetadataFiller
    implements MetadataCallback
    {

        MetadataFiller(Audio472455 usheralbum, AudioItem audioItem)
        {
            outer = usheralbum;
            item = audioItem;
        }

        /**
         * Fills the track fields from item and the metadata and sets trackInfoReady before showing
         * dialog 2. A null metadata value leaves artist, album and year empty.
         */
        @Override
        public final void onMetadata(TrackMetadata trackmetadata)
        {
            // Removing dialog 3 discards it, so the next showDialog(3) creates a fresh spinner.
            outer.removeDialog(3);
            outer.resetTrackInfo();
            outer.trackTitle = item.title;
            if (null != trackmetadata)
            {
                outer.trackArtist = trackmetadata.artist;
                outer.trackAlbum = trackmetadata.album;
                outer.trackYear = trackmetadata.year;
            } else
            {
                outer.trackArtist = "";
                outer.trackAlbum = "";
                outer.trackYear = "";
            }
            // The comment is always empty here, so setTrackInfo never shows it.
            outer.trackComment = "";
            // The address line shows item.url directly, unlike the playback key AlbumActivity
            // resolves.
            outer.trackPath = item.url;
            outer.updateTrackInfoViews();
            outer.trackInfoReady = true;
            outer.hideLoadingViews();
            // Shown last so the dialog finds every field already set.
            outer.showDialog(2);
        }

        final Audio472455 outer;
        final AudioItem item;
    }

    /**
     * Removes dialog 3, then shows dialog 2 with only the title and path known. Unlike MetadataFiller,
     * hideLoadingViews runs here before the fields are set.
     */
    static final class NoMetadataFiller
    implements Runnable
    {

        NoMetadataFiller(Audio472455 usheralbum, AudioItem audioItem)
        {
            outer = usheralbum;
            item = audioItem;
        }

        @Override
        public final void run()
        {
            outer.removeDialog(3);
            outer.resetTrackInfo();
            outer.hideLoadingViews();
            // Only the title and path get values; artist, album, year and comment stay "".
            outer.trackTitle = item.title;
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
            outer.trackComment = "";
            outer.trackPath = item.url;
            outer.updateTrackInfoViews();
            outer.trackInfoReady = true;
            outer.showDialog(2);
        }

        final Audio472455 outer;
        final AudioItem item;
    }

    /**
     * Removes dialog 3 and shows the unable_to_get_track_info toast instead of dialog 2.
     */
    static final class ErrorToast
    implements Runnable
    {

        ErrorToast(Audio472455 usheralbum)
        {
            outer = usheralbum;
        }

        @Override
        public final void run()
        {
            // The track fields and trackInfoView are left as the previous fill set them.
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audio472455 outer;
    }
}
