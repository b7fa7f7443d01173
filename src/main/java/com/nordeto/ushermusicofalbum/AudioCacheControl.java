/*
 * Declares the cache operations a client can call: lookups and path queries by key, updates of
 * status, offline flag and progress, and setCurrentFile and loadIfNotFound.
 */
package com.nordeto.ushermusicofalbum;

/** What a bound client asks of the audio cache. */
public interface AudioCacheControl {

    CacheItem getCacheItem(String key);

    boolean hasItem(String key);

    boolean isInCache(String key);

    String getCachePath(String key);

    void setStatus(String key, CacheItem.Status status);

    void setOfflineFlag(String name, boolean flag);

    void setProgress(String key, int progress);

    void setCurrentFile(String name);

    void loadIfNotFound(String filename);
}
