/*
 * Drives AudioCacheService both as a bound object and through started intents, using Host to
 * record the broadcasts. One test checks item storage and STATUS_CHANGE. Another checks
 * least-recently-used eviction together with file deletion. The last two check that SAVE_CACHE,
 * switchCache and LOAD_CACHE write a cache file and read it back. Each test gets a fresh Host, and
 * tearDown destroys the services it created.
 */
package com.lanvelin.ratihpurwasihmp3;

import android.content.Intent;

import com.lanvelin.ratihpurwasihmp3.CacheItem.CacheItemStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    private static final String APP = "com.lanvelin.ratihpurwasihmp3.";
    /**
     * A null stream records broadcasts without printing them.
     */
    private final Host host = new Host(null);

    @After
    public void tearDown() {
        host.close();
    }

    @SuppressWarnings("unchecked")
    private AudioCacheService bind() {
        // Host creates the service once and keeps it, so every call in a test reaches the same
        // instance that started intents also reach.
        AudioCacheService service = host.service(AudioCacheService.class);
        // Goes through the binder returned by onBind, as an activity bound to the service would.
        return ((LocalServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
    }

    /**
     * The FILENAME extra is put even when the filename is null; the LOAD_CACHE test relies on that
     * to load the current cache.
     */
    private Intent action(String action, String filename) {
        return new Intent(APP + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(APP + "extra.FILENAME", filename);
    }

    @Test
    public void boundServiceKeepsItemsAndReportsStatusChanges() throws Exception {
        AudioCacheService cache = bind();
        cache.setItem("http://host/a.mp3", 7);
        cache.setStatus("http://host/a.mp3", CacheItemStatus.DOWNLOADING);

        assertTrue(cache.hasItem("http://host/a.mp3"));
        assertFalse(cache.hasItem("http://host/b.mp3"));
        assertEquals(7, cache.getItem("http://host/a.mp3").resId);
        assertFalse(cache.isDownloaded("http://host/a.mp3"));
        // await keeps running the looper, and the services the app starts, until the broadcast
        // arrives or 10 seconds pass.
        assertTrue(host.await(APP + "AudioCache.broadcast.STATUS_CHANGE"));
        Intent change = host.last(APP + "AudioCache.broadcast.STATUS_CHANGE");
        assertEquals("DOWNLOADING", change.getStringExtra(APP + "extra.STATUS"));
        assertEquals("http://host/a.mp3", change.getStringExtra(APP + "extra.FILE"));
    }

    @Test
    public void mapDropsLeastRecentlyUsedItemAndDeletesItsFile() throws Exception {
        AudioCacheService cache = bind();
        // A real file in the cache folder, tied to old.mp3 below, lets the test see eviction
        // delete it from disk.
        File file = new File(cache.getFolder(), "old.mp3");
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        cache.currentCache.setFilename("http://host/old.mp3", "old.mp3");
        cache.setDownloaded("http://host/old.mp3", true);
        cache.setItem("http://host/kept.mp3", 1);
        // Adds cacheSize minus one entries after kept.mp3, so that old.mp3 and 1.mp3 are the least
        // recently used entries once new.mp3 arrives.
        for (int i = 1; i < AudioCacheService.cacheSize(); i++) {
            cache.setItem("http://host/" + i + ".mp3", 0);
        }
        // Used last, so it stays when the map is full.
        cache.getItem("http://host/kept.mp3");
        // Going over the limit evicts from the least recently used end; kept.mp3 was read just
        // before, so it survives.
        cache.setItem("http://host/new.mp3", 0);

        assertFalse(cache.hasItem("http://host/old.mp3"));
        assertFalse(cache.hasItem("http://host/1.mp3"));
        assertTrue(cache.hasItem("http://host/kept.mp3"));
        assertTrue(cache.hasItem("http://host/new.mp3"));
        assertTrue(host.await(APP + "AudioCache.broadcast.DELETED"));
        // The DELETED broadcast names the removed file in TO_PATH, and that file must be gone from
        // disk.
        assertEquals(file.getPath(), host.last(APP + "AudioCache.broadcast.DELETED").getStringExtra(APP + "extra.TO_PATH"));
        assertFalse(file.exists());
    }

    @Test
    public void saveCacheWritesFileOnlyWhenAskedOrChanged() throws Exception {
        bind().setItem("http://host/a.mp3", 3);
        host.start(action("SAVE_CACHE", "saved.cache"));

        assertTrue(host.await(APP + "AudioCache.broadcast.SAVED"));
        assertEquals("saved.cache", host.last(APP + "AudioCache.broadcast.SAVED").getStringExtra(APP + "extra.FILENAME"));
        // A separate map read straight from the file shows the item reached disk, not only the
        // service's memory.
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.readFrom(host.app.getFileStreamPath("saved.cache"));
        assertEquals(3, saved.getItem("http://host/a.mp3").resId);

        // Clearing the list means last() sees only what the next intent sends.
        host.broadcasts.clear();
        // Nothing has changed since the save above, so ONLY_IF_CHANGED must not write again.
        host.start(action("SAVE_CACHE", "saved.cache").putExtra(APP + "extra.ONLY_IF_CHANGED", true));
        // An absent broadcast cannot be awaited, so the test runs until a quiet second has passed
        // and then checks.
        host.runUntilQuiet();
        assertNull(host.last(APP + "AudioCacheSaver.broadcast.SAVED"));
    }

    @Test
    public void switchCacheAndLoadCacheReadItemsBackFromFile() throws Exception {
        AudioCacheService cache = bind();
        cache.setItem("http://host/a.mp3", 5);
        cache.saveCache("switch.cache");
        assertTrue(host.await(APP + "AudioCache.broadcast.SAVED"));
        // As in a new process, where no map is registered yet.
        AudioCacheService.registerCache("switch.cache", null);

        cache.switchCache("switch.cache", true);
        assertTrue(host.await(APP + "AudioCache.broadcast.LOADED"));
        assertEquals(5, cache.getItem("http://host/a.mp3").resId);

        host.broadcasts.clear();
        // A null filename loads the current cache, which LOADED then reports as switch.cache.
        host.start(action("LOAD_CACHE", null));
        assertTrue(host.await(APP + "AudioCache.broadcast.LOADED"));
        assertEquals("switch.cache", host.last(APP + "AudioCache.broadcast.LOADED").getStringExtra(APP + "extra.FILENAME"));

        // A missing file ends in ERROR, and the service no longer holds the items of the previous
        // cache.
        cache.switchCache("missing.cache", true);
        assertTrue(host.await(APP + "AudioCache.broadcast.ERROR"));
        assertFalse(cache.hasItem("http://host/a.mp3"));

        // A file that isn't current is read again each time it is asked for.
        for (int i = 0; i < 2; i++) {
            host.broadcasts.clear();
            // Each round clears the broadcasts first, so a second AudioCacheLoader LOADED shows
            // the file was read again.
            host.start(action("LOAD_CACHE", "switch.cache"));
            assertTrue(host.await(APP + "AudioCacheLoader.broadcast.LOADED"));
        }
    }
}
