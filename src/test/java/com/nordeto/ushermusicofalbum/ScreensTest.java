/*
 * Opens each album screen listed in AlbumListActivity.SCREENS with Robolectric, with its services
 * handled by a Services helper and tracks served by a LoopbackServer with one catch-all handler.
 * The base-URL preference makes track urls resolve to that server. Tests open a screen and wait
 * with services.until until three track rows show. They then act on rows and check started
 * intents, row texts, notifications, dialogs and toasts. stop clears the static playlist and the
 * cache entry, so the next run starts with nothing loaded.
 */
package com.nordeto.ushermusicofalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** Each album screen as Android starts it, with its services, against a track server on loopback. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {

    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        // Runs are named by the simple class name; the class is passed as Class<?> and cast in the
        // constructor.
        for (Class<?> screen : AlbumListActivity.SCREENS)
            screens.add(new Object[] {screen.getSimpleName(), screen});
        return screens;
    }

    private final Class<? extends AlbumActivity> screen;
    private final Application app = RuntimeEnvironment.getApplication();
    private LoopbackServer server;
    private Services services;
    private AlbumActivity activity;
    private ActivityController<? extends AlbumActivity> controller;
    private String album;

    @SuppressWarnings("unchecked")
    public ScreensTest(String name, Class<?> screen) {
        this.screen = (Class<? extends AlbumActivity>) screen;
    }

    @Before
    public void serve() throws Exception {
        server = new LoopbackServer();
        // The "/" context catches every path. A GET of track3.mp3 goes to slowly so that download
        // stays midway. missing.mp3 gets 404, and every other file gets the 4-byte "song".
        server.handle("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            if (path.endsWith("track3.mp3") && !head) {
                server.slowly(exchange);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of -1 means no body, used for HEAD; 4 is the length of "song".
            exchange.sendResponseHeaders(path.endsWith("missing.mp3") ? 404 : 200, head ? -1 : 4);
            try (OutputStream out = exchange.getResponseBody()) {
                if (!head)
                    out.write("song".getBytes());
            }
        });
        // Committed synchronously so the screen reads the server's URL as soon as it starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(AudioItem.PREF_BASE_URL, server.url("/")).commit();
        // The service classes handed to Services; tests count the intents in services.started by
        // action.
        services = new Services(Audio471013_PlaylistManager.class, Audio472452_PlaylistManager.class,
                Audio472455_PlaylistManager.class, Audio472457_PlaylistManager.class, Audio472461_PlaylistManager.class,
                AudioPlayer_PlaylistManager.class, AudioCacheService.class, FileDownloader.class, AudioCacheLoader.class,
                AudioCacheSaver.class, AudioCacheUpdater.class);
        services.bindCache();
    }

    @After
    public void stop() {
        // A test may already have destroyed the activity and set controller to null.
        if (controller != null)
            controller.destroy();
        services.close();
        server.close();
        if (activity != null)
            activity.setPlaylist(null);
        // Drops the cache entry named after the album so the next parameter does not see this
        // run's downloads.
        AudioCacheService.putCache(album + ".cache", null);
    }

    private RecyclerView tracks() {
        return activity.findViewById(R.id.tracks);
    }

    /** Opens the screen and waits for its three tracks. */
    private void open() throws Exception {
        controller = Robolectric.buildActivity(screen).setup();
        activity = controller.get();
        // Waits for three items and for row 2 to be laid out, so that row(2) is usable.
        services.until(() -> tracks().getAdapter().getItemCount() == 3 && row(2) != null);
        // The album id builds file and resource names, such as album + ".playlist" and album +
        // "_titles".
        album = activity.getPlaylist().id;
    }

    private View row(int position) {
        RecyclerView.ViewHolder holder = tracks().findViewHolderForAdapterPosition(position);
        // Null while the row at that position is not laid out.
        return holder == null ? null : holder.itemView;
    }

    private String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    private int started(String action) {
        int count = 0;
        for (Intent intent : services.started)
            count += action.equals(intent.getAction()) ? 1 : 0;
        return count;
    }

    @Test
    public void firstOpenExpandsTheAlbumArraysAndSavesThemThenLoads() throws Exception {
        open();
        String expand = prefix() + "action.EXPAND";
        // The first open must start exactly one EXPAND.
        assertEquals(1, started(expand));
        String[] titles = app.getResources().getStringArray(activity.getResources().getIdentifier(album + "_titles", "array",
                app.getPackageName()));
        assertEquals(titles[1], text(1, R.id.track_title));
        // Expansion saves the playlist under album + ".playlist".
        services.until(() -> app.getFileStreamPath(album + ".playlist").exists());

        // the cover, loaded by Glide as GlideConfiguration says
        services.until(() -> ((AspectRatioImageView) activity.findViewById(R.id.cover)).getDrawable() != null);
        // Reads Glide's private decodeFormat field reflectively.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(Glide.get(app), "decodeFormat"));

        controller.destroy();
        controller = null;
        services.until(() -> true);
        // Leaving a screen whose playlist is done must not send CANCEL.
        assertEquals(0, started(prefix() + "action.CANCEL"));
        // With the in-memory playlist cleared, reopening must read the saved file, so the EXPAND
        // count stays at 1.
        activity.setPlaylist(null);
        open();
        assertEquals(titles[2], text(2, R.id.track_title));
        assertEquals(1, started(expand));
    }

    private String prefix() {
        // AudioActivity uses the Audio472461 prefix, Audio472459 uses its own name, which is also
        // AudioPlayer_PlaylistManager's prefix, and every other screen uses its simple name.
        return "com.nordeto.ushermusicofalbum." + (screen == AudioActivity.class ? "Audio472461"
                : screen == Audio472459.class ? "Audio472459" : screen.getSimpleName()) + ".PlaylistManager.";
    }

    @Test
    public void aScreenLeftWhileItsPlaylistLoadsCancelsItAndShowsPlaylistErrors() throws Exception {
        open();
        // A hand-sent ERROR with the default category must reach the screen and show a toast
        // naming the status.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(prefix() + "broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(PlaylistManagersTest.EXTRA + "STATUS", "ERROR_EXPANDING"));
        services.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.playlist_error, "ERROR_EXPANDING"), ShadowToast.getTextOfLatestToast());

        // A stored EXPANDING status marks work as still running, so leaving the screen now must
        // send exactly one CANCEL.
        app.getSharedPreferences(prefix().substring(0, prefix().length() - 1), Context.MODE_PRIVATE)
                .edit().putString("STATUS", "EXPANDING").commit();
        controller.destroy();
        controller = null;
        services.until(() -> started(prefix() + "action.CANCEL") == 1);
    }

    @Test
    public void tapPlaysTheTrack() throws Exception {
        open();
        row(1).performClick();
        // Tapping row 1 must start ACTION_PLAY with the server URL of track2.mp3, index 1 and the
        // album id.
        services.until(() -> started(AudioService.ACTION_PLAY) == 1);
        Intent play = services.started.get(services.started.size() - 1);
        assertEquals(server.url("/" + album + "/track2.mp3"), play.getStringExtra(AudioService.EXTRA_SOURCE));
        assertEquals(1, play.getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
        assertEquals(album, play.getStringExtra(AudioService.EXTRA_PLAYLIST_ID));
    }

    @Test
    public void rowButtonDownloadsCancelsAndDeletes() throws Exception {
        open();
        // The test relies on statuses 0 after delete, 2 while downloading, 3 once downloaded and 4
        // after cancel.
        String[] statuses = app.getResources().getStringArray(R.array.cache_statuses);
        row(0).findViewById(R.id.track_button).performClick();
        services.until(() -> text(0, R.id.track_status).equals(statuses[3]));
        assertEquals(app.getString(R.string.delete), text(0, R.id.track_button));

        // a downloaded track plays from its file
        row(0).performClick();
        services.until(() -> started(AudioService.ACTION_PLAY) == 1);
        // After the download the play source is a local file path, which must exist until the row
        // is deleted.
        String file = services.started.get(services.started.size() - 1).getStringExtra(AudioService.EXTRA_SOURCE);
        assertTrue(file, new java.io.File(file).exists());

        row(0).findViewById(R.id.track_button).performClick();
        services.until(() -> text(0, R.id.track_status).equals(statuses[0]));
        assertFalse(new java.io.File(file).exists());
        assertEquals(app.getString(R.string.download), text(0, R.id.track_button));

        // Row 2 is track3.mp3, which slowly serves, so progress stops at 2 MiB until released.
        row(2).findViewById(R.id.track_button).performClick();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        services.until(() -> {
            Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return shown != null && shown.extras.getInt(Notification.EXTRA_PROGRESS) == 2 * 1024 * 1024;
        });
        assertEquals(statuses[2], text(2, R.id.track_status));
        assertEquals(app.getString(R.string.cancel), text(2, R.id.track_button));
        // Tapping cancel on the running download must move the row to status 4.
        row(2).findViewById(R.id.track_button).performClick();
        services.until(() -> text(2, R.id.track_status).equals(statuses[4]));
    }

    private AlertDialog trackInfo(int position) throws Exception {
        // Reset so the latest dialog is the one this long press opens: a progress dialog first,
        // then a shown non-progress dialog.
        ShadowDialog.reset();
        row(position).performLongClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        services.until(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return !(dialog instanceof ProgressDialog) && dialog != null && dialog.isShowing();
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void longPressShowsTheTrackInfoOrSaysItCannot() throws Exception {
        open();
        // Metadata is registered only for track1's URL, so track 2's info has no artist line but
        // is still not empty.
        DataSource first = DataSource.toDataSource(server.url("/" + album + "/track1.mp3"), new HashMap<>());
        ShadowMediaMetadataRetriever.addMetadata(first, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(first, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");

        String info = ((TextView) trackInfo(0).findViewById(R.id.track_info_text)).getText().toString();
        assertTrue(info, info.contains(app.getString(R.string.label_artist) + ": The Artist"));
        assertTrue(info, info.contains(app.getString(R.string.label_album) + ": The Album"));
        // A second long press on row 0 opens a fresh dialog, whose loading view must be hidden.
        assertEquals(View.GONE, trackInfo(0).findViewById(R.id.track_info_loading).getVisibility());

        info = ((TextView) trackInfo(1).findViewById(R.id.track_info_text)).getText().toString();
        assertFalse(info, info.contains(app.getString(R.string.label_artist)));
        assertFalse(info.isEmpty());

        // Pointing track 3 at missing.mp3, which gets 404, must give the unable-to-get-info toast
        // and no info dialog.
        activity.getPlaylist().tracks.get(2).url = album + "/missing.mp3";
        ShadowDialog.reset();
        row(2).performLongClick();
        services.until(() -> app.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getDialogById(3));
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
    }

    @Test
    public void launcherOpensThisScreen() {
        AlbumListActivity launcher = Robolectric.buildActivity(AlbumListActivity.class).setup().get();
        assertEquals(6, launcher.getListAdapter().getCount());
        // The screen's index in SCREENS is its list position, so clicking there must start this
        // class.
        int position = Arrays.asList(AlbumListActivity.SCREENS).indexOf(screen);
        launcher.getListView().performItemClick(null, position, position);
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(screen.getName(), opened.getComponent().getClassName());
    }
}
