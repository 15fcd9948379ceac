/*
 * Tests the playlist manager service by starting its intents through Host and reading the STATUS
 * extra of the broadcasts it sends. Before each test, a one-track playlist is set as the current
 * one, so SAVE has something to write. The tests cover expanding from resource arrays with saving
 * afterwards, loading a saved file and rejecting missing, stale and broken ones, failing saves
 * with the stored status, and a cancel that comes before a load.
 */
package com.lanvelin.ratihpurwasihmp3;

import android.content.Intent;

import com.lanvelin.ratihpurwasihmp3.Playlist.PlaylistExpander;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The broadcast and action prefix comes from the manager, while the extras use a fixed prefix.
     */
    private static final String PREFIX = Audioplayer_1595111113_f0d736cc9f_PlaylistManager.getPrefix();
    private static final String EXTRA = "com.lanvelin.ratihpurwasihmp3.PlaylistManager.extra.";
    private final Host host = new Host(null);

    @Before
    public void setUp() {
        Audioplayer_1595111113_f0d736cc9f_PlaylistManager.setCurrentPlaylist(
                new PlaylistExpander("songs", "Songs")
                        .addTracks(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"first"}, new String[] {"mp3"})
                        .build());
    }

    @After
    public void tearDown() {
        host.close();
    }

    private Intent intent(String action, String filename) {
        // The FILENAME extra is always put, even when it is null or empty.
        return new Intent(PREFIX + "action." + action, null, host.app, Audioplayer_1595111113_f0d736cc9f_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * Runs the intent and returns the STATUS of the broadcast with the action.
     */
    private String status(Intent intent, String broadcast) throws Exception {
        // Clearing first keeps await and last from matching a broadcast left over from an earlier
        // intent.
        host.broadcasts.clear();
        host.start(intent);
        assertTrue(broadcast, host.await(PREFIX + "broadcast." + broadcast));
        return host.last(PREFIX + "broadcast." + broadcast).getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void expandAddsArrayTracksAndSaves() throws Exception {
        // Resource ids of platform string arrays are passed as the four track arrays, with saving
        // requested once expanding is done.
        host.start(intent("EXPAND", "expanded.playlist")
                .putExtra(EXTRA + "FILES_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "TITLES_RES_ID", android.R.array.postalAddressTypes)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.postalAddressTypes)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        // Saving follows expansion, so waiting for PLAYLIST_SAVED also covers PLAYLIST_EXPANDED.
        assertTrue(host.await(PREFIX + "broadcast.PLAYLIST_SAVED"));
        assertEquals("songs", host.last(PREFIX + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = Audioplayer_1595111113_f0d736cc9f_PlaylistManager.getCurrentPlaylist();
        String[] titles = host.app.getResources().getStringArray(android.R.array.postalAddressTypes);
        assertEquals(titles.length, expanded.tracks.size());
        assertEquals(titles[1], expanded.tracks.get(1).title);
        // The expanded playlist is also the one AudioService holds.
        assertEquals(expanded, AudioService.playlist);
        assertTrue(host.app.getFileStreamPath("expanded.playlist").exists());
    }

    @Test
    public void loadReadsSavedPlaylistAndRejectsMissingStaleAndUnreadableFiles() throws Exception {
        host.start(intent("SAVE", "saved.playlist"));
        assertTrue(host.await(PREFIX + "broadcast.PLAYLIST_SAVED"));
        // With no current playlist, whatever is loaded next must come from the file.
        Audioplayer_1595111113_f0d736cc9f_PlaylistManager.setCurrentPlaylist(null);

        status(Audioplayer_1595111113_f0d736cc9f_PlaylistManager.createLoadIntent(host.app, "saved.playlist"), "PLAYLIST_LOADED");
        Playlist loaded = Audioplayer_1595111113_f0d736cc9f_PlaylistManager.getCurrentPlaylist();
        assertEquals("Songs", loaded.title);
        assertEquals("a.mp3", loaded.tracks.get(0).filename);
        assertEquals("first", loaded.tracks.get(0).description);

        assertEquals("NOT_FOUND", status(intent("LOAD", "none.playlist"), "PLAYLIST_NOT_LOADED"));
        // The 20 ms pause makes the file older than the 10 ms MAX_AGE_MILLISECS passed next, so
        // the load reports STALE.
        Thread.sleep(20);
        assertEquals("STALE", status(intent("LOAD", "saved.playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L), "PLAYLIST_NOT_LOADED"));
        // A truncated JSON object cannot be parsed, which gives ERROR_LOADING.
        try (FileOutputStream out = host.app.openFileOutput("broken.playlist", 0)) {
            out.write("{\"id\":".getBytes("UTF-8"));
        }
        assertEquals("ERROR_LOADING", status(intent("LOAD", "broken.playlist"), "PLAYLIST_NOT_LOADED"));
        // A failed load must not leave the manager marked as loading.
        assertFalse(Audioplayer_1595111113_f0d736cc9f_PlaylistManager.isLoading(host.app));
        // An empty filename fails as an ERROR broadcast, not as PLAYLIST_NOT_LOADED.
        assertEquals("ERROR_LOADING", status(intent("LOAD", ""), "ERROR"));
    }

    @Test
    public void saveWithoutNameFailsAndStatusIsStored() throws Exception {
        assertEquals("ERROR_SAVING", status(intent("SAVE", ""), "ERROR"));
        // The failure status is kept in shared preferences, where getStatus reads it back.
        assertEquals(PlaylistStatus.ERROR_SAVING, Audioplayer_1595111113_f0d736cc9f_PlaylistManager.getStatus(host.app));
        assertFalse(Audioplayer_1595111113_f0d736cc9f_PlaylistManager.isSaving(host.app));
        assertFalse(Audioplayer_1595111113_f0d736cc9f_PlaylistManager.isLoading(host.app));
    }

    @Test
    public void cancelStopsLoadQueuedAfterIt() throws Exception {
        // The cancel comes before the load is queued, yet the load still ends in
        // CANCELLED_LOADING, reported through the ERROR broadcast.
        host.start(intent("CANCEL", null));
        assertEquals("CANCELLED_LOADING", status(Audioplayer_1595111113_f0d736cc9f_PlaylistManager.createLoadIntent(host.app, "saved.playlist"), "ERROR"));
    }
}
