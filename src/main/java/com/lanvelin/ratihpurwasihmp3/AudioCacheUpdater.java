/*
 * Works on the worker thread as a foreground service, using the saver's notification. It prefers
 * the map registered in AudioCacheService, so the in-memory cache and its file stay alike.
 * Otherwise it works on a fresh map read from the file, which is dropped after writing.
 */
package com.lanvelin.ratihpurwasihmp3;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.lanvelin.ratihpurwasihmp3.CacheItem.CacheItemStatus;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that finished after a cache switch: SET_DOWNLOADED marks KEY downloaded at
 * PATH in the cache AUDIO_CACHE_FILENAME (its registered map, else its file) and writes that
 * cache's file. Broadcasts SAVED or ERROR with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(3, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored, and no broadcast is sent.
        if (!"com.lanvelin.ratihpurwasihmp3.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.lanvelin.ratihpurwasihmp3.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.lanvelin.ratihpurwasihmp3.extra.KEY");
        String path = intent.getStringExtra("com.lanvelin.ratihpurwasihmp3.extra.PATH");
        String result = "ERROR";
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.cacheFor(filename);
            if (map == null) {
                // With no file yet, the fresh map starts empty, and writeTo below creates the
                // file.
                map = new AudioCacheMap(AudioCacheService.cacheSize(), null);
                if (file.exists()) {
                    map.readFrom(file);
                }
            }
            // Only the last path segment is kept, since paths are rebuilt against getFolder(). If
            // KEY is new, this creates its item and reports READY.
            map.setFilename(key, new File(path).getName());
            map.setDownloaded(key, true);
            // The file name and flag are set before the status, so a listener called on DOWNLOADED
            // finds the item complete.
            map.setStatus(key, CacheItemStatus.DOWNLOADED);
            map.writeTo(file);
            result = "SAVED";
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        // The auto-play fields are passed on whether the update succeeded or not.
        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.lanvelin.ratihpurwasihmp3.extra.AUTOPLAY_INTENT");
        Intent broadcastIntent = new Intent("com.lanvelin.ratihpurwasihmp3.AudioCacheUpdater.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.lanvelin.ratihpurwasihmp3.extra.KEY", key);
        broadcastIntent.putExtra("com.lanvelin.ratihpurwasihmp3.extra.PATH", path);
        broadcastIntent.putExtra("com.lanvelin.ratihpurwasihmp3.extra.AUTOPLAY",
                intent.getBooleanExtra("com.lanvelin.ratihpurwasihmp3.extra.AUTOPLAY", false));
        broadcastIntent.putExtra("com.lanvelin.ratihpurwasihmp3.extra.AUTOPLAY_INTENT", autoPlayIntent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
