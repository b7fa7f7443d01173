/*
 * Tests AudioService playback on Robolectric's shadow MediaPlayer. It checks starting a named
 * track, moving on completion to the next track of the loaded playlist, stopping after the last
 * track, and releasing the player on ACTION_STOP.
 */
package com.nordeto.ushermusicofalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /** Starts AudioService as a screen does and lets the player get ready. */
    static AudioService play(String playlistId, int track, String source) {
        // Every data source gets a 1000 ms duration and no preparation delay, so preparing
        // completes as soon as the looper runs.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Intent intent = new Intent(AudioService.ACTION_PLAY)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, playlistId)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, track)
                .putExtra(AudioService.EXTRA_SOURCE, source);
        AudioService service = Robolectric.buildService(AudioService.class, intent).create().startCommand(0, 1).get();
        // Idling the main looper runs the queued prepared callback, so the player is playing when
        // this returns.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    @Test
    public void playsTheNamedTrackThenTheNextOfItsPlaylistUntilTheEnd() {
        Playlist playlist = PlaylistManagersTest.album("played");
        // Registers the playlist so the service can look it up by the id passed in the intent.
        AudioService.onPlaylistLoaded(playlist);

        AudioService service = play("played", 0, "/music/one.mp3");
        assertEquals("/music/one.mp3", service.source);
        assertTrue(service.player.isPlaying());

        // Completion moves to track 1, whose source is its resolved URL rather than an explicit
        // path.
        shadowOf(service.player).invokeCompletionListener();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(playlist.tracks.get(1).resolveUrl(RuntimeEnvironment.getApplication()), service.source);
        assertEquals("http://localhost:8080/a/two.mp3", service.source);
        assertTrue(service.player.isPlaying());

        // The second completion ends the playlist: the player is released to null and the service
        // stops itself.
        shadowOf(service.player).invokeCompletionListener();
        assertNull(service.player);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void stopReleasesThePlayer() {
        // The id "none" names no loaded playlist, but the explicit source still plays.
        AudioService service = play("none", 0, "/music/one.mp3");
        assertTrue(service.player.isPlaying());
        service.onStartCommand(new Intent(AudioService.ACTION_STOP), 0, 2);
        assertNull(service.player);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
