/*
 * Handles one request at a time on the IntentService worker thread, so downloads queue behind each
 * other. Every broadcast echoes the request's FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME, so
 * receivers can tell which cache and item an event is about. AUTOPLAY and its pending intent are
 * sent only with DOWNLOADED. The only success path is an HTTP 200 response of an accepted type,
 * fully written and renamed into place.
 */
package com.lanvelin.ratihpurwasihmp3;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP into TO_PATH and broadcasts DOWNLOADING, PROGRESS and DOWNLOADED, or
 * ERROR with ERROR_MESSAGE. The body is written to a ".part" file that becomes TO_PATH only when
 * complete, so a failed download leaves no file behind. With OVERWRITE false an existing file is
 * kept and reported as downloaded.
 */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    /**
     * Every broadcast carries FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME of the request.
     */
    private Intent broadcastIntent(Intent request, String event) {
        Intent intent = new Intent("com.lanvelin.ratihpurwasihmp3.FileDownloader.broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanvelin.ratihpurwasihmp3.extra.FROM_URI",
                request.getStringExtra("com.lanvelin.ratihpurwasihmp3.extra.FROM_URI"));
        intent.putExtra("com.lanvelin.ratihpurwasihmp3.extra.TO_PATH",
                request.getStringExtra("com.lanvelin.ratihpurwasihmp3.extra.TO_PATH"));
        intent.putExtra("com.lanvelin.ratihpurwasihmp3.extra.AUDIO_CACHE_FILENAME",
                request.getStringExtra("com.lanvelin.ratihpurwasihmp3.extra.AUDIO_CACHE_FILENAME"));
        return intent;
    }

    /**
     * A PendingIntent absent from the request is passed on as null.
     */
    private void broadcastDownloaded(Intent request) {
        Intent intent = broadcastIntent(request, "DOWNLOADED");
        PendingIntent autoPlayIntent = request.getParcelableExtra("com.lanvelin.ratihpurwasihmp3.extra.AUTOPLAY_INTENT");
        intent.putExtra("com.lanvelin.ratihpurwasihmp3.extra.AUTOPLAY",
                request.getBooleanExtra("com.lanvelin.ratihpurwasihmp3.extra.AUTOPLAY", false));
        intent.putExtra("com.lanvelin.ratihpurwasihmp3.extra.AUTOPLAY_INTENT", autoPlayIntent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastProgress(Intent request, long progress, long total) {
        Intent intent = broadcastIntent(request, "PROGRESS");
        intent.putExtra("com.lanvelin.ratihpurwasihmp3.extra.PROGRESS_BYTES", progress);
        intent.putExtra("com.lanvelin.ratihpurwasihmp3.extra.TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // TO_PATH is required; a missing extra fails in the File constructor.
        File file = new File(request.getStringExtra("com.lanvelin.ratihpurwasihmp3.extra.TO_PATH"));
        // OVERWRITE defaults to false, so an existing file counts as downloaded without any
        // network request or DOWNLOADING event.
        if (file.exists() && !request.getBooleanExtra("com.lanvelin.ratihpurwasihmp3.extra.OVERWRITE", false)) {
            broadcastDownloaded(request);
            return;
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent(request, "DOWNLOADING"));

        // A half-written body lives only under the .part name, so an existing file at TO_PATH
        // stays intact until the rename.
        File part = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)
                    new URL(request.getStringExtra("com.lanvelin.ratihpurwasihmp3.extra.FROM_URI")).openConnection();
            String accept = request.getStringExtra("com.lanvelin.ratihpurwasihmp3.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request; any status other than 200, including other 2xx
            // codes, becomes an error.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            // The check compares the type without its parameters, lowercased, so "Audio/MPEG;
            // charset=x" matches the entry "audio/mpeg"; list entries must be lowercase to match.
            // A missing Content-Type or a missing list skips the check.
            ArrayList<String> unacceptable =
                    request.getStringArrayListExtra("com.lanvelin.ratihpurwasihmp3.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + type);
            }

            // Progress is reported every 64 KiB and once more at the end.
            long total = connection.getContentLength();
            long progress = 0;
            long reported = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                    progress += count;
                    // Reads may return fewer than 8192 bytes, so a report comes at the first read
                    // that reaches 64 KiB past the last report. For a 100000-byte body read in
                    // full buffers, that is at 65536 and then, below, at 100000.
                    if (progress - reported >= 65536) {
                        broadcastProgress(request, progress, total);
                        reported = progress;
                    }
                }
            }
            finally {
                out.close();
                in.close();
            }
            // Skipped when the last report already covered every byte, including an empty body,
            // where both are 0.
            if (progress != reported) {
                broadcastProgress(request, progress, total);
            }
            // Parsed as (exists and not deleted) or rename failed; an old file is removed first
            // because renameTo may not replace an existing file.
            if (file.exists() && !file.delete() || !part.renameTo(file)) {
                throw new IOException("Unable to write " + file.getPath());
            }
            broadcastDownloaded(request);
        }
        catch (IOException e) {
            // Removes any partial body; deleting a .part file that doesn't exist does nothing.
            part.delete();
            Intent intent = broadcastIntent(request, "ERROR");
            intent.putExtra("com.lanvelin.ratihpurwasihmp3.extra.ERROR_MESSAGE", e.getMessage());
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        finally {
            if (connection != null) {
                // Runs on every path once a connection was opened, errors included.
                connection.disconnect();
            }
        }
    }
}
