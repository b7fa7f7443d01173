/*
 * Runs the same checks against six playlist manager services. Each run is one Manager record
 * holding the service class, its action and broadcast prefix, and method references to its static
 * accessors, since the managers name those differently. Each run starts a fresh service, feeds it
 * intents in order, and waits through Broadcasts for a named result. It then checks the broadcast
 * extras, the status kept in SharedPreferences and the current playlist. forget clears the current
 * playlist after every test, because that static state would otherwise carry over into the next
 * test or parameter.
 */
package com.nordeto.ushermusicofalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** The six playlist managers, each started by intents as the screens start them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {

    /**
     * Extra keys are the same for every manager; only action and broadcast names use the
     * per-manager prefix.
     */
    static final String EXTRA = "com.nordeto.ushermusicofalbum.PlaylistManager.extra.";

    /** What the test needs of one manager: its class, its prefix and its static calls. */
    static final class Manager {
        final Class<? extends Service> type;
        final String prefix;
        /**
         * Reads the manager's static playlist, named current or loaded depending on the manager.
         */
        final Supplier<Playlist> current;
        final Consumer<Playlist> setCurrent;
        /**
         * Reads the status the manager keeps in SharedPreferences, which is why it takes a
         * context.
         */
        final Function<ContextWrapper, PlaylistStatus> status;
        /**
         * Three queries in a fixed order: expanding, loading, saving;
         * statusQueriesAnswerFromTheStoredStatus reads their answers in that order.
         */
        final List<Predicate<ContextWrapper>> expandingLoadingSaving;

        @SafeVarargs
        Manager(Class<? extends Service> type, String prefix, Supplier<Playlist> current, Consumer<Playlist> setCurrent,
                Function<ContextWrapper, PlaylistStatus> status, Predicate<ContextWrapper>... expandingLoadingSaving) {
            this.type = type;
            // The prefix ends with a dot: actions add "action.X", broadcasts add "broadcast.X",
            // and dropping the dot gives the preferences name.
            this.prefix = "com.nordeto.ushermusicofalbum." + prefix + ".PlaylistManager.";
            this.current = current;
            this.setCurrent = setCurrent;
            this.status = status;
            this.expandingLoadingSaving = Arrays.asList(expandingLoadingSaving);
        }

        @Override
        public String toString() {
            // Becomes the name of each parameterized run.
            return type.getSimpleName();
        }
    }

    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // The last entry pairs AudioPlayer_PlaylistManager with the prefix "Audio472459", not its
        // class name. Managers differ in their accessor names, getCurrentPlaylist against
        // getLoadedPlaylist and getStatus against readStatus, and in the names of their loading
        // and saving queries.
        return Arrays.asList(new Object[][] {
            {new Manager(Audio471013_PlaylistManager.class, "Audio471013", Audio471013_PlaylistManager::getCurrentPlaylist,
                    Audio471013_PlaylistManager::setCurrentPlaylist, Audio471013_PlaylistManager::getStatus,
                    Audio471013_PlaylistManager::isExpanding, Audio471013_PlaylistManager::isBusyLoading,
                    Audio471013_PlaylistManager::isBusySaving)},
            {new Manager(Audio472452_PlaylistManager.class, "Audio472452", Audio472452_PlaylistManager::getCurrentPlaylist,
                    Audio472452_PlaylistManager::setCurrentPlaylist, Audio472452_PlaylistManager::getStatus,
                    Audio472452_PlaylistManager::isExpanding, Audio472452_PlaylistManager::isLoadingOrExpanding,
                    Audio472452_PlaylistManager::isSavingOrExpanding)},
            {new Manager(Audio472455_PlaylistManager.class, "Audio472455", Audio472455_PlaylistManager::getCurrentPlaylist,
                    Audio472455_PlaylistManager::setCurrentPlaylist, Audio472455_PlaylistManager::getStatus,
                    Audio472455_PlaylistManager::isExpanding, Audio472455_PlaylistManager::isLoadingOrExpanding,
                    Audio472455_PlaylistManager::isSavingOrExpanding)},
            {new Manager(Audio472457_PlaylistManager.class, "Audio472457", Audio472457_PlaylistManager::getCurrentPlaylist,
                    Audio472457_PlaylistManager::setCurrentPlaylist, Audio472457_PlaylistManager::getStatus,
                    Audio472457_PlaylistManager::isExpanding, Audio472457_PlaylistManager::isLoadingOrExpanding,
                    Audio472457_PlaylistManager::isSavingOrExpanding)},
            {new Manager(Audio472461_PlaylistManager.class, "Audio472461", Audio472461_PlaylistManager::getLoadedPlaylist,
                    Audio472461_PlaylistManager::setLoadedPlaylist, Audio472461_PlaylistManager::readStatus,
                    Audio472461_PlaylistManager::isExpanding, Audio472461_PlaylistManager::isLoading,
                    Audio472461_PlaylistManager::isSaving)},
            {new Manager(AudioPlayer_PlaylistManager.class, "Audio472459", AudioPlayer_PlaylistManager::getLoadedPlaylist,
                    AudioPlayer_PlaylistManager::setLoadedPlaylist, AudioPlayer_PlaylistManager::readStatus,
                    AudioPlayer_PlaylistManager::isExpanding, AudioPlayer_PlaylistManager::isLoadingOrExpanding,
                    AudioPlayer_PlaylistManager::isSavingOrExpanding)},
        });
    }

    private final Manager manager;
    private final Application app = RuntimeEnvironment.getApplication();
    private Broadcasts broadcasts;

    public PlaylistManagersTest(Manager manager) {
        this.manager = manager;
    }

    @Before
    public void listen() {
        List<String> actions = new ArrayList<>();
        // All five outcomes are collected, so tests can check the exact order of broadcasts.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            actions.add(manager.prefix + "broadcast." + name);
        broadcasts = new Broadcasts(actions.toArray(new String[0]));
    }

    @After
    public void forget() {
        broadcasts.close();
        // The playlist is static in the manager, so it is cleared or the next test would start
        // with this one's playlist.
        manager.setCurrent.accept(null);
    }

    /**
     * Two tracks with relative urls; the tests check that the id, author and urls survive a save
     * and a load.
     */
    static Playlist album(String id) {
        Playlist playlist = new Playlist(id, "Album");
        playlist.author = "Author";
        playlist.tracks.add(new AudioItem("1", "One", "First", "a/one.mp3", "audio/mpeg"));
        playlist.tracks.add(new AudioItem("2", "Two", "Second", "a/two.mp3", "audio/mpeg"));
        return playlist;
    }

    Intent intent(String action) {
        // Builds the action from the prefix and targets the manager's class, the way the screens
        // address it.
        return new Intent(manager.prefix + "action." + action).setClass(app, manager.type);
    }

    /** Starts the manager with each intent in turn and waits for the broadcast named last. */
    Intent run(String until, Intent... intents) throws InterruptedException {
        // Only the broadcasts of this run are kept, so await cannot match a result from an earlier
        // run.
        broadcasts.received.clear();
        // Each run uses a new service instance; start ids 1, 2, and so on follow the order of the
        // intents.
        ServiceController<? extends Service> controller = Robolectric.buildService(manager.type).create();
        for (int i = 0; i < intents.length; i++)
            controller.withIntent(intents[i]).startCommand(0, i + 1);
        Intent intent = broadcasts.await(manager.prefix + "broadcast." + until);
        // The service is destroyed only after the awaited broadcast has arrived.
        controller.destroy();
        return intent;
    }

    Intent load(String filename) {
        return intent("LOAD").putExtra(EXTRA + "FILENAME", filename);
    }

    private void save(Playlist playlist, String filename) throws Exception {
        // Writes the file with the same PlaylistLoader the managers read with, so the format
        // matches.
        new Playlist.PlaylistLoader(playlist).save(app, filename);
    }

    @Test
    public void loadsASavedPlaylistAndTellsWhyOneIsNotLoaded() throws Exception {
        save(album("saved"), "saved.json");

        // With a maximum age of 0 the file still loads, so the test treats 0 as no age limit.
        Intent loaded = run("PLAYLIST_LOADED", load("saved.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        assertEquals("saved", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("saved.json", loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.FRESH, manager.status.apply(app));
        Playlist current = manager.current.get();
        assertEquals("saved", current.id);
        assertEquals("Author", current.author);
        assertEquals("a/two.mp3", current.tracks.get(1).url);

        // A file that does not exist ends in PLAYLIST_NOT_LOADED with NOT_FOUND, and the stored
        // status must follow.
        Intent notFound = run("PLAYLIST_NOT_LOADED", load("missing.json"));
        assertEquals("NOT_FOUND", notFound.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, manager.status.apply(app));

        // After 20 ms the file written above is older than the 10 ms limit below, so the same file
        // now counts as STALE.
        Thread.sleep(20);
        Intent stale = run("PLAYLIST_NOT_LOADED", load("saved.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

        // LOAD with no FILENAME is an ERROR broadcast, not PLAYLIST_NOT_LOADED.
        assertEquals("ERROR_LOADING", run("ERROR", intent("LOAD")).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void unreadableFileIsNotLoaded() throws Exception {
        // Writes bytes that are not a playlist straight into the app's private files.
        try (java.io.OutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes());
        }
        Intent notLoaded = run("PLAYLIST_NOT_LOADED", load("broken.json"));
        assertEquals("ERROR_LOADING", notLoaded.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, manager.status.apply(app));
        // The current playlist stays null; forget cleared it after the previous test.
        assertNull(manager.current.get());
    }

    @Test
    public void expandsTheCurrentPlaylistFromTheAlbumArraysAndSavesIt() throws Exception {
        Playlist base = new Playlist("audio471013", "Album One");
        base.author = "Author";
        manager.setCurrent.accept(base);

        // The four array ids give each track its file, title, description and type. With
        // SAVE_AFTER_EXPANDING the manager saves under FILENAME after expanding. Awaiting
        // PLAYLIST_SAVED therefore also sees PLAYLIST_EXPANDED, which the test expects first,
        // carrying the playlist id.
        Intent saved = run("PLAYLIST_SAVED", intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.audio471013_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.audio471013_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.audio471013_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.audio471013_track_types)
                .putExtra(EXTRA + "FILENAME", "expanded.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals("expanded.json", saved.getStringExtra(EXTRA + "FILENAME"));
        assertEquals(manager.prefix + "broadcast.PLAYLIST_EXPANDED", broadcasts.received.get(0).getAction());
        assertEquals("audio471013", broadcasts.received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.SAVED, manager.status.apply(app));

        Playlist expanded = manager.current.get();
        // Expanding keeps the fields of the base playlist, such as its author, and adds the three
        // tracks.
        assertEquals("Author", expanded.author);
        assertEquals(3, expanded.tracks.size());
        assertEquals("Album One, track 2", expanded.tracks.get(1).title);
        assertEquals("audio471013/track2.mp3", expanded.tracks.get(1).url);
        assertEquals("audio/mpeg", expanded.tracks.get(1).trackType);

        // The saved file is read back from disk to check that urls and descriptions match the
        // tracks held in memory.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "expanded.json");
        Playlist reloaded = loader.toPlaylist(app);
        assertEquals(3, reloaded.tracks.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(expanded.tracks.get(i).url, reloaded.tracks.get(i).url);
            assertEquals(expanded.tracks.get(i).description, reloaded.tracks.get(i).description);
        }

        // the manager handed the expanded playlist to the player, which plays on through it
        AudioService player = AudioServiceTest.play("audio471013", 0, "/music/one.mp3");
        shadowOf(player.player).invokeCompletionListener();
        assertEquals(expanded.tracks.get(1).resolveUrl(app), player.source);
    }

    @Test
    public void expandingOrSavingWithoutAPlaylistIsAnError() throws Exception {
        // With no current playlist, both EXPAND and SAVE end in ERROR with their own status, and
        // no file is written.
        assertEquals("ERROR_EXPANDING", run("ERROR", intent("EXPAND")).getStringExtra(EXTRA + "STATUS"));
        assertEquals("ERROR_SAVING", run("ERROR", intent("SAVE").putExtra(EXTRA + "FILENAME", "none.json"))
                .getStringExtra(EXTRA + "STATUS"));
        assertFalse(app.getFileStreamPath("none.json").exists());
    }

    @Test
    public void savesTheCurrentPlaylist() throws Exception {
        manager.setCurrent.accept(album("current"));
        run("PLAYLIST_SAVED", intent("SAVE").putExtra(EXTRA + "FILENAME", "current.json"));
        assertEquals(PlaylistStatus.SAVED, manager.status.apply(app));
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "current.json");
        assertEquals(2, loader.toPlaylist(app).tracks.size());
        // The saved file carries a timestamp from the last ten seconds.
        assertTrue(System.currentTimeMillis() - loader.timestamp < 10000);
    }

    @Test
    public void cancelDropsTheLoadedPlaylistAndEndsAnExpand() throws Exception {
        save(album("saved"), "saved.json");
        Playlist before = album("before");
        manager.setCurrent.accept(before);

        // CANCEL goes before LOAD to the same instance: the load ends in ERROR with
        // CANCELLED_LOADING, and the current playlist is still the same object, not a newly loaded
        // one.
        Intent error = run("ERROR", intent("CANCEL"), load("saved.json"));
        assertEquals("CANCELLED_LOADING", error.getStringExtra(EXTRA + "STATUS"));
        assertSame(before, manager.current.get());

        // an expand after a cancel ends with one error; the save queued behind it marks its end
        run("PLAYLIST_SAVED", intent("CANCEL"), intent("EXPAND"), intent("SAVE").putExtra(EXTRA + "FILENAME", "after.json"));
        assertEquals(Arrays.asList("ERROR", "PLAYLIST_SAVED"), broadcasts.actions());
        assertEquals("CANCELLED_EXPANDING", broadcasts.received.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void statusQueriesAnswerFromTheStoredStatus() {
        // Each case pairs a stored status with the expected answers to the expanding, loading and
        // saving queries. EXPANDING must make all three true for every manager, whatever the query
        // names; LOADING makes only the loading query true.
        String[][] cases = {{"EXPANDING", "true true true"}, {"LOADING", "false true false"},
                {"SAVING", "false false true"}, {"SAVED", "false false false"}};
        for (String[] c : cases) {
            // The preferences are named by the prefix without its last dot, under the key STATUS;
            // commit writes before the reads below.
            app.getSharedPreferences(manager.prefix.substring(0, manager.prefix.length() - 1), Context.MODE_PRIVATE)
                    .edit().putString("STATUS", c[0]).commit();
            assertEquals(PlaylistStatus.valueOf(c[0]), manager.status.apply(app));
            StringBuilder answers = new StringBuilder();
            for (Predicate<ContextWrapper> query : manager.expandingLoadingSaving)
                answers.append(answers.length() > 0 ? " " : "").append(query.test(app));
            assertEquals(c[0], c[1], answers.toString());
        }
    }
}
