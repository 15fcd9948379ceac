/*
 * A plain mutable holder; AudioCacheMap creates, changes and serializes its public fields.
 */
package com.lanvelin.ratihpurwasihmp3;

/**
 * One cached track: the resource id given for its URI, its status, whether its file has been
 * downloaded, and the name of that file in the cache folder.
 */
public class CacheItem {

    public enum CacheItemStatus {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public int resId;
    public CacheItemStatus status = CacheItemStatus.READY;
    public boolean downloaded;
    /**
     * Empty means no file, so AudioCacheMap then gives an empty path and deletes nothing.
     */
    public String filename = "";

    /**
     * A fresh item that belongs to no map.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
