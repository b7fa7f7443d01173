/*
 * Starts the FileDownloader service through a Robolectric ServiceController with intents built the
 * way a caller builds them, against a LoopbackServer. It checks the broadcasts seen through
 * Broadcasts and the files left on disk. Each test gets a fresh server, a fresh listener and a
 * newly created service in start, and stop tears them down. Extra and broadcast names are a shared
 * prefix plus a suffix. Tests that download twice clear received first, so the second await does
 * not return the first result.
 */
package com.nordeto.ushermusicofalbum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** FileDownloader started by intents, fetching from a server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    /**
     * Extra keys are this prefix plus a name, for example "FROM_URI"; broadcast actions use
     * BROADCAST the same way.
     */
    static final String EXTRA = "com.nordeto.ushermusicofalbum.extra.";
    static final String BROADCAST = "com.nordeto.ushermusicofalbum.FileDownloader.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    private LoopbackServer server;
    private Broadcasts broadcasts;
    private ServiceController<FileDownloader> controller;

    @Before
    public void start() throws Exception {
        server = new LoopbackServer();
        // All five outcomes are listened for, so actions() shows the full sequence the downloader
        // sent, not just the awaited one.
        broadcasts = new Broadcasts(BROADCAST + "DOWNLOADING", BROADCAST + "PROGRESS", BROADCAST + "DOWNLOADED",
                BROADCAST + "CANCELLED", BROADCAST + "ERROR");
        controller = Robolectric.buildService(FileDownloader.class).create();
    }

    @After
    public void stop() {
        // The service is destroyed before the listener and the server go; closing the server also
        // releases any answer that slowly is holding back.
        controller.destroy();
        broadcasts.close();
        server.close();
    }

    private void download(String uri, File to) {
        // A null target becomes a null TO_PATH extra. The test expects caller.TAG to come back on
        // every broadcast. The text/html entry in the unacceptable list is what turns an HTML
        // answer into an error.
        Intent intent = new Intent(app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "TO_PATH", to == null ? null : to.getPath())
                .putExtra("caller.TAG", "mine")
                .putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        // The flags are 0 and the start id is 1; later commands to the same service use higher
        // ids.
        controller.withIntent(intent).startCommand(0, 1);
    }

    @Test
    public void downloadsAFileAndReportsEachStage() throws Exception {
        // This body is 5000 bytes, all 7; the test expects it to arrive with exactly one PROGRESS,
        // whose progress and total both equal 5000.
        byte[] body = new byte[5000];
        Arrays.fill(body, (byte) 7);
        server.serve("/a.mp3", 200, "audio/mpeg", body);
        File to = new File(app.getFilesDir(), "a.mp3");

        download(server.url("/a.mp3"), to);
        Intent done = broadcasts.await(BROADCAST + "DOWNLOADED");
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), broadcasts.actions());
        // The target was passed as getPath, but the DOWNLOADED broadcast must report the absolute
        // path.
        assertEquals(to.getAbsolutePath(), done.getStringExtra(EXTRA + "TO_PATH"));
        Intent progress = broadcasts.last(BROADCAST + "PROGRESS");
        assertEquals(5000, progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(5000, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        for (Intent intent : broadcasts.received) {
            assertEquals("mine", intent.getStringExtra("caller.TAG"));
            assertEquals(server.url("/a.mp3"), intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        assertArrayEquals(body, Files.readAllBytes(to.toPath()));

        // into a folder, under the name the source gives
        File folder = new File(app.getFilesDir(), "music");
        assertTrue(folder.mkdir());
        // Without clearing, await would return the first DOWNLOADED at once.
        broadcasts.received.clear();
        // Here the target is an existing folder, so the file must take the last segment of the URL
        // path, a.mp3, inside it.
        download(server.url("/a.mp3"), folder);
        assertEquals(new File(folder, "a.mp3").getAbsolutePath(),
                broadcasts.await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(body, Files.readAllBytes(new File(folder, "a.mp3").toPath()));
    }

    @Test
    public void anExistingTargetIsLeftAsItIsWithoutOverwrite() throws Exception {
        File to = new File(app.getFilesDir(), "kept.mp3");
        // The server has no handler for /never.mp3, so DOWNLOADED with the bytes 1, 2, 3 unchanged
        // shows that the existing file was kept without a fetch.
        Files.write(to.toPath(), new byte[] {1, 2, 3});
        Intent intent = new Intent(app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", server.url("/never.mp3"))
                .putExtra(EXTRA + "TO_PATH", to.getPath())
                .putExtra(EXTRA + "OVERWRITE", false);
        controller.withIntent(intent).startCommand(0, 1);

        broadcasts.await(BROADCAST + "DOWNLOADED");
        // Only DOWNLOADED is expected: no DOWNLOADING and no PROGRESS when the target is kept.
        assertEquals(Arrays.asList("DOWNLOADED"), broadcasts.actions());
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(to.toPath()));
    }

    @Test
    public void htmlOrAMissingFileIsAnError() throws Exception {
        // The content type carries a charset parameter, so it is still "text/html" only after the
        // parameter is dropped.
        server.serve("/page", 200, "text/html; charset=utf-8", "<html></html>".getBytes());
        server.serve("/gone", 404, "text/plain", "gone".getBytes());
        for (String path : new String[] {"/page", "/gone"}) {
            broadcasts.received.clear();
            // This gives the targets "xpage" and "xgone".
            File to = new File(app.getFilesDir(), "x" + path.substring(1));
            download(server.url(path), to);
            Intent error = broadcasts.await(BROADCAST + "ERROR");
            // The path is also the failure message; the error text must name the failing path.
            assertTrue(path, error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains(path));
            assertNull(broadcasts.last(BROADCAST + "DOWNLOADED"));
            // A failed download must leave no file behind.
            assertFalse(to.exists());
        }
    }

    @Test
    public void missingParametersAreAnError() throws Exception {
        // A null FROM_URI here and a null TO_PATH below must both give the invalid-parameters
        // message.
        download(null, new File(app.getFilesDir(), "y"));
        assertEquals(app.getString(R.string.error_invalid_parameters),
                broadcasts.await(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        broadcasts.received.clear();
        download(server.url("/y"), null);
        assertEquals(app.getString(R.string.error_invalid_parameters),
                broadcasts.await(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        // slowly sends 2 MiB and then waits on released, so the download is still running when the
        // cancel arrives.
        server.handle("/long.mp3", server::slowly);
        File to = new File(app.getFilesDir(), "long.mp3");
        download(server.url("/long.mp3"), to);
        assertNotNull(broadcasts.await(BROADCAST + "PROGRESS"));

        // The cancel names the download by FROM_URI; the intent is passed straight to the same
        // service instance with start id 2.
        Intent cancel = new Intent(FileDownloader.class.getName() + ".action.CANCEL")
                .putExtra(EXTRA + "FROM_URI", server.url("/long.mp3"));
        controller.withIntent(cancel).startCommand(0, 2);
        // The held bytes are released only after the cancel has gone in, so the outcome must still
        // be CANCELLED and never DOWNLOADED.
        server.released.countDown();

        assertNotNull(broadcasts.await(BROADCAST + "CANCELLED"));
        // Polls for up to ten seconds, since the partial file is removed after CANCELLED is
        // broadcast.
        long end = System.currentTimeMillis() + 10000;
        while (to.exists() && System.currentTimeMillis() < end)
            Thread.sleep(10);
        assertFalse(to.exists());
        assertNull(broadcasts.last(BROADCAST + "DOWNLOADED"));

        // a cancel with no extras cancels whatever runs
        broadcasts.received.clear();
        // This cancel has no FROM_URI and start id 3, and it must still broadcast CANCELLED.
        controller.withIntent(new Intent(FileDownloader.class.getName() + ".action.CANCEL")).startCommand(0, 3);
        assertNotNull(broadcasts.await(BROADCAST + "CANCELLED"));
    }
}
