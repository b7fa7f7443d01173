/*
 * A playlist track held as plain fields; resolveUrl turns its stored url into a playable address
 * using a base URL that can be overridden in preferences.
 */
package com.nordeto.ushermusicofalbum;

import android.content.Context;
import android.preference.PreferenceManager;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * One track of a playlist. url holds the entry of the album's files array as given.
 */
public class AudioItem {

    /** Shared preference that points relative track addresses at another server. */
    static final String PREF_BASE_URL = "base_url";

    String trackId;
    String title;
    String description;
    String url;
    String trackType;

    AudioItem(String trackId, String title, String description, String url, String trackType) {
        this.trackId = trackId;
        this.title = title;
        this.description = description;
        this.url = url;
        this.trackType = trackType;
    }

    /**
     * The track's address: url as it is when absolute, else resolved against the base-URL setting,
     * whose default is the base_url string.
     */
    String resolveUrl(Context context) {
        String base = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_BASE_URL, context.getString(R.string.base_url));
        try {
            return new URL(new URL(base), url).toString();
        } catch (MalformedURLException e) {
            return url;
        }
    }
}
