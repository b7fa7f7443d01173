/*
 * Holds the source TrackInfoLoader found for a track; a null source is the only failed state.
 */
package com.nordeto.ushermusicofalbum;

/** Where a track was found for its info: its downloaded file or its address; none when it failed. */
final class TrackResult {

    final String source;

    TrackResult(String source) {
        this.source = source;
    }

    boolean isFailed() {
        return source == null;
    }
}
