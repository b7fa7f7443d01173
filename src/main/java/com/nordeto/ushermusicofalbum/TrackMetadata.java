/*
 * An immutable holder of artist, album, genre and year, each null when the track lacks that tag;
 * TrackInfoLoader.readMetadata builds it.
 */
package com.nordeto.ushermusicofalbum;

/** The tags read from a track. */
final class TrackMetadata {

    final String artist;
    final String album;
    final String genre;
    final String year;

    TrackMetadata(String artist, String album, String genre, String year) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
        this.year = year;
    }
}
