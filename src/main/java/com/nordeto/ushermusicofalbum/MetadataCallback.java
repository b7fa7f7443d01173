/*
 * Receives the tag data that TrackInfoLoader.readMetadata posts to the main thread.
 */
package com.nordeto.ushermusicofalbum;

/** Gets a track's metadata on the main thread, null when the track has none. */
interface MetadataCallback {
    void onMetadata(TrackMetadata metadata);
}
