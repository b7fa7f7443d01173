/*
 * Calls TrackInfoLoader.load and readMetadata the way screens do and collects every callback
 * argument in answers. It then spins the main looper until the expected kind of answer arrives.
 * Before each test a LoopbackServer serves one track, and its folder URL is stored as the base URL
 * preference, which load resolves file names against. The server is closed after each test. For
 * the metadata tests, Robolectric's retriever shadow is given fixed tags or an exception per
 * source, so every outcome of readMetadata can be reached without real audio.
 */
package com.nordeto.ushermusicofalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** TrackInfoLoader as the screens call it, against a server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoLoaderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Callbacks append in arrival order: a result as one entry, an error as its code followed by
     * its message.
     */
    private final List<Object> answers = new ArrayList<>();
    private LoopbackServer server;

    @Before
    public void serve() throws Exception {
        server = new LoopbackServer();
        server.serve("/album/one.mp3", 200, "audio/mpeg", "one".getBytes());
        // Only one.mp3 is served under this folder; the failure test asks for two.mp3, which the
        // server answers with a 404.
        setBaseUrl(server.url("/album/"));
    }

    @After
    public void stop() {
        server.close();
    }

    private void setBaseUrl(String url) {
        // commit() writes at once, so the new base URL is in place before the next load() reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(AudioItem.PREF_BASE_URL, url).commit();
    }

    /** Runs the main looper until an answer of the type is the last. */
    private Object await(Class<?> type) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Stops when the newest answer has the wanted type or after ten seconds; earlier answers
        // of other types don't end the wait.
        while ((answers.isEmpty() || !type.isInstance(answers.get(answers.size() - 1))) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // After a timeout this still returns the newest answer, and with no answers at all get(-1)
        // throws IndexOutOfBoundsException.
        return answers.get(answers.size() - 1);
    }

    private TrackResult load(String file, String cachedPath) throws InterruptedException {
        // Cleared so that indices 0 and 1 refer only to this call.
        answers.clear();
        TrackInfoLoader.load(app, new AudioItem("1", "One", "", file, "audio/mpeg"), cachedPath, new TrackInfoLoader.Callback() {
            @Override
            public void onResult(TrackResult result) {
                answers.add(result);
            }

            @Override
            public void onError(String message, int code) {
                answers.add(code);
                answers.add(message);
            }
        });
        // On failure the test expects onError before a failed TrackResult, so waiting for the
        // result leaves the code at index 0 and the message at 1.
        return (TrackResult) await(TrackResult.class);
    }

    @Test
    public void findsAReachableTrackOrItsDownloadedFile() throws Exception {
        // With no cached path, the source is the track's URL on the loopback server.
        assertEquals(server.url("/album/one.mp3"), load("one.mp3", null).source);

        File downloaded = new File(app.getFilesDir(), "one.mp3");
        Files.write(downloaded.toPath(), "one".getBytes());
        // Once a file exists at the cached path, load answers with that path instead of the URL.
        assertEquals(downloaded.getPath(), load("one.mp3", downloaded.getPath()).source);
    }

    @Test
    public void aMissingTrackOrARefusedConnectionFails() throws Exception {
        TrackResult missing = load("two.mp3", null);
        assertTrue(missing.isFailed());
        // The code for a missing file on a server that answered is checked against the one for a
        // refused connection below; the message carries the HTTP status.
        assertEquals(-3, answers.get(0));
        assertTrue(((String) answers.get(1)).contains("404"));

        int closedPort;
        // Port 0 gets a free port; closing the socket at once leaves a port nothing listens on, so
        // connecting to it is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        setBaseUrl("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + closedPort + "/");
        assertTrue(load("one.mp3", null).isFailed());
        assertEquals(-1, answers.get(0));
    }

    private void readMetadata(TrackResult result) throws InterruptedException {
        answers.clear();
        // Each callback appends its own marker: the metadata, "none" for null, "unreadable" or
        // "failed". Waiting for Object.class returns on the first answer.
        TrackInfoLoader.readMetadata(result, metadata -> answers.add(metadata == null ? "none" : metadata),
                () -> answers.add("unreadable"), () -> answers.add("failed"));
        await(Object.class);
    }

    @Test
    public void readsTheTagsOfAFoundTrack() throws Exception {
        // the device's part: what its retriever finds in each source
        String tagged = server.url("/album/one.mp3");
        // Tags are registered for this URL with empty headers; the shadow returns them only for a
        // data source that matches.
        DataSource source = DataSource.toDataSource(tagged, new HashMap<>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2004");
        // Any retriever given this path throws, which readMetadata is expected to report as
        // unreadable.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/broken.mp3"), new IllegalArgumentException());

        readMetadata(new TrackResult(tagged));
        TrackMetadata metadata = (TrackMetadata) answers.get(0);
        assertEquals("Artist", metadata.artist);
        assertEquals("Album", metadata.album);
        // No genre was registered, so the field stays null.
        assertNull(metadata.genre);
        assertEquals("2004", metadata.year);

        // A source with nothing registered yields null metadata, reported as "none".
        readMetadata(new TrackResult("/untagged.mp3"));
        assertEquals("none", answers.get(0));
        readMetadata(new TrackResult("/broken.mp3"));
        assertEquals("unreadable", answers.get(0));
        // A result with a null source takes the failure callback.
        readMetadata(new TrackResult(null));
        assertEquals("failed", answers.get(0));
    }
}
