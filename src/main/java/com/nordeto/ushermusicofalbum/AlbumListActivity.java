/*
 * Lists the album titles and opens the matching screen when one is tapped. TITLES and SCREENS are
 * parallel arrays: a title's list position is the index that picks the activity, so both arrays
 * must keep the same order and length.
 */
package com.nordeto.ushermusicofalbum;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The launcher: the six albums; tapping one opens its screen. */
public class AlbumListActivity extends ListActivity {

    /**
     * Entry i opens the screen for TITLES[i]; the last entry is AudioActivity, shown with the
     * audio472461 title.
     */
    static final Class<?>[] SCREENS = {Audio471013.class, Audio472452.class, Audio472455.class, Audio472457.class,
            Audio472459.class, AudioActivity.class};
    private static final int[] TITLES = {R.string.audio471013_title, R.string.audio472452_title,
            R.string.audio472455_title, R.string.audio472457_title, R.string.audio472459_title,
            R.string.audio472461_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each title is resolved through getString, so the list follows the current resources.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++)
            titles[i] = getString(TITLES[i]);
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // The tapped position indexes SCREENS directly.
        startActivity(new Intent(this, SCREENS[position]));
    }
}
