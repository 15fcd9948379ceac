/*
 * Holds the callback that AudioCacheMap calls with a track's URI when an item is added or its
 * status changes.
 */
package com.lanvelin.ratihpurwasihmp3;

import com.lanvelin.ratihpurwasihmp3.CacheItem.CacheItemStatus;

/**
 * What the audio cache offers to its clients. Status changes of cached items are reported
 * through CacheStatusListener.
 */
public interface AudioCacheApi {

    interface CacheStatusListener {
        void onStatusChanged(String uri, CacheItemStatus status);
    }
}
