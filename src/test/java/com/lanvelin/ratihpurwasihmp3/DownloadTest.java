/*
 * Runs AudioCacheService downloads against a local HTTP server and checks the cache file, the
 * broadcasts and the foreground state. The server serves a fixed body to .mp3 paths and HTML to
 * other paths, and it answers 404 to paths starting with /missing. The tests cover a successful
 * download and a repeat of it, failing URLs, being offline, deleting a track, and a download that
 * finishes after the cache has changed. Each test starts a fresh server and Host and stops both
 * afterwards.
 */
package com.lanvelin.ratihpurwasihmp3;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private static final String APP = "com.lanvelin.ratihpurwasihmp3.";
    /**
     * Filled with the byte 7 before each test; its 150000 bytes are compared byte for byte with
     * the downloaded file.
     */
    private static final byte[] SONG = new byte[150000];
    private final Host host = new Host(null);
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        Arrays.fill(SONG, (byte) 7);
        // Port 0 lets the system choose a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Any .mp3 path gets the song with an audio type, so /missing.mp3 fails only on its
            // 404 status, while /page.html fails only on its HTML type.
            byte[] body = path.endsWith(".mp3") ? SONG : "<html></html>".getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        host.close();
        // A delay of 0 stops the server at once.
        server.stop(0);
    }

    private AudioCacheService download(String uri) {
        // Host hands the intent to the service and returns the instance, which is the same for
        // every call within a test.
        return host.start(new Intent(APP + "AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(APP + "extra.FROM_URI", uri));
    }

    @Test
    public void downloadFetchesTrackIntoCacheThenFindsItThere() throws Exception {
        AudioCacheService service = download(base + "song.mp3");

        assertTrue(host.await(APP + "AudioCache.broadcast.DOWNLOADED"));
        Intent downloaded = host.last(APP + "AudioCache.broadcast.DOWNLOADED");
        assertEquals(base + "song.mp3", downloaded.getStringExtra(APP + "extra.FROM_URI"));
        File file = new File(downloaded.getStringExtra(APP + "extra.TO_PATH"));
        // The file is named after the last segment of the URI, inside the service's folder.
        assertEquals(new File(service.getFolder(), "song.mp3"), file);
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertTrue(service.isDownloaded(base + "song.mp3"));
        // The test expects at least one PROGRESS broadcast for a body of this size.
        assertNotNull(host.last(APP + "FileDownloader.broadcast.PROGRESS"));
        // Whether the download succeeds, fails or is skipped, the service must leave the
        // foreground state.
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second request for a downloaded URI is answered with ALREADY_IN_CACHE and no new
        // download.
        download(base + "song.mp3");
        assertTrue(host.await(APP + "AudioCache.broadcast.ALREADY_IN_CACHE"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedDownloadsEndInErrorWithNothingDownloaded() throws Exception {
        for (String uri : new String[] {base + "page.html", base + "missing.mp3"}) {
            host.broadcasts.clear();
            AudioCacheService service = download(uri);
            assertTrue(uri, host.await(APP + "AudioCache.broadcast.ERROR"));
            assertFalse(service.isDownloaded(uri));
            // A failed download must leave no partial file behind.
            assertFalse(new File(service.getFolder(), service.getFilename(uri)).exists());
            assertTrue(shadowOf(service).isForegroundStopped());
        }

        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline, so download returns false straight
        // away.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        AudioCacheService service = host.service(AudioCacheService.class);
        assertFalse(service.download(base + "song.mp3"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesDownloadedTrack() throws Exception {
        AudioCacheService service = download(base + "song.mp3");
        assertTrue(host.await(APP + "AudioCache.broadcast.DOWNLOADED"));
        // The path is read before deleting, while the cache still holds the entry.
        File file = new File(service.getPath(base + "song.mp3"));

        host.start(new Intent(APP + "AudioCache.action.DELETE", null, host.app, AudioCacheService.class)
                .putExtra(APP + "extra.FROM_URI", base + "song.mp3"));
        assertTrue(host.await(APP + "AudioCache.broadcast.DELETED"));
        assertFalse(file.exists());
        assertFalse(service.isDownloaded(base + "song.mp3"));
    }

    @Test
    public void downloadFinishingAfterCacheSwitchIsWrittenToItsOwnCache() throws Exception {
        AudioCacheService service = host.service(AudioCacheService.class);
        service.switchCache("first.cache", false);
        service.download(base + "song.mp3");
        // The cache changes before FileDownloader runs.
        service.switchCache("second.cache", false);

        assertTrue(host.await(APP + "AudioCache.broadcast.DOWNLOADED"));
        // AudioCacheUpdater writes the result into first.cache rather than into the cache that is
        // now current.
        assertNotNull(host.last(APP + "AudioCacheUpdater.broadcast.SAVED"));
        assertFalse(service.hasItem(base + "song.mp3"));
        // Reading first.cache from disk shows the track was recorded there and its file exists.
        AudioCacheMap first = new AudioCacheMap(10, null);
        first.readFrom(host.app.getFileStreamPath("first.cache"));
        assertTrue(first.isDownloaded(base + "song.mp3"));
        assertTrue(new File(first.getPath(base + "song.mp3")).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
