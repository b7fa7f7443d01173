/*
 * A mutable cache record: download status, progress, file path and offline flag, defaulting to
 * READY, 0, an empty path and false.
 */
package com.nordeto.ushermusicofalbum;

/** What the audio cache knows of one track. */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    Status status = Status.READY;
    int progress;
    /** The downloaded file, or "" before a download is started. */
    String path = "";
    /** True once the file is downloaded, so that the track can play offline. */
    boolean offline;

    static CacheItem empty() {
        // A new object on every call, never shared.
        return new CacheItem();
    }
}
