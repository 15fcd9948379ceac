/*
 * Runs one request at a time on the IntentService worker thread. It parses the private file into a
 * fresh map sized by AudioCacheService.cacheSize() and registers that map only after the whole
 * file was read. The outcome is then sent as the suffix of the broadcast action.
 */
package com.lanvelin.ratihpurwasihmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's private file named FILENAME into a new map and registers it with
 * AudioCacheService under that name. Broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME,
 * and MERGE_AND_DELETE when the request held one.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.lanvelin.ratihpurwasihmp3.extra.FILENAME");
        File file = getFileStreamPath(filename);
        String result = "FILE_NOT_FOUND";
        if (file.exists()) {
            // The map has no delete listener, so if the file holds more items than cacheSize, the
            // evicted items' files are deleted without any report.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.cacheSize(), null);
            try {
                map.readFrom(file);
                AudioCacheService.registerCache(filename, map);
                result = "LOADED";
            }
            catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcastIntent = new Intent("com.lanvelin.ratihpurwasihmp3.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.lanvelin.ratihpurwasihmp3.extra.FILENAME", filename);
        // Copied only when the request set it, so receivers can still tell an absent flag from
        // false.
        if (intent.hasExtra("com.lanvelin.ratihpurwasihmp3.extra.MERGE_AND_DELETE")) {
            broadcastIntent.putExtra("com.lanvelin.ratihpurwasihmp3.extra.MERGE_AND_DELETE",
                    intent.getBooleanExtra("com.lanvelin.ratihpurwasihmp3.extra.MERGE_AND_DELETE", false));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
