/*
 * Drives the app's first two screens under Robolectric and prints what they show. It starts the
 * launcher and prints its album list, then clicks the first entry to capture the intent it starts.
 * It then opens the album screen with that intent while the cache and playlist services are bound,
 * and prints one line per track row once all rows exist.
 */
package com.nordeto.ushermusicofalbum;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app here: its launcher under Robolectric, then the first album it opens, printing
 * what a person sees on each. Run it with mvn -B test -Dtest=AppStart (the test run leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        AlbumListActivity launcher = Robolectric.buildActivity(AlbumListActivity.class).setup().get();
        System.out.println("== " + launcher.getTitle());
        ListAdapter albums = launcher.getListAdapter();
        for (int i = 0; i < albums.getCount(); i++)
            System.out.println("   " + albums.getItem(i));

        // Clicking position 0 makes the launcher start the album screen; Robolectric records that
        // intent instead of launching it.
        launcher.getListView().performItemClick(null, 0, 0);
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        // The services stay bound only inside this block and are closed when it ends.
        try (Services services = new Services(Audio471013_PlaylistManager.class, AudioCacheService.class,
                AudioCacheLoader.class)) {
            services.bindCache();
            AlbumActivity screen = Robolectric.buildActivity(Audio471013.class, opened).setup().get();
            RecyclerView tracks = screen.findViewById(R.id.tracks);
            // findViewHolderForAdapterPosition returns null for rows not yet laid out, so the
            // condition also needs the last row to exist before the loop reads every row.
            services.until(() -> tracks.getAdapter().getItemCount() > 0
                    && tracks.findViewHolderForAdapterPosition(tracks.getAdapter().getItemCount() - 1) != null);
            System.out.println("== " + screen.getTitle() + " (cover and tracks)");
            for (int i = 0; i < tracks.getAdapter().getItemCount(); i++) {
                android.view.View row = tracks.findViewHolderForAdapterPosition(i).itemView;
                System.out.println("   " + ((TextView) row.findViewById(R.id.track_title)).getText()
                        + " | " + ((TextView) row.findViewById(R.id.track_status)).getText()
                        + " | [" + ((TextView) row.findViewById(R.id.track_button)).getText() + "]");
            }
        }
    }
}
