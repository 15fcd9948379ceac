/*
 * Runs each save on the IntentService worker thread as a foreground service. It looks up the map
 * AudioCacheService has registered under FILENAME and writes it while holding that map's lock. The
 * result is the suffix of the broadcast action.
 */
package com.lanvelin.ratihpurwasihmp3;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app's private file of that name, then
 * broadcasts SAVED, or ERROR when no map is registered or the file can't be written.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    /**
     * Started with startForegroundService, so it goes foreground at once, on the channel that
     * AudioCacheService creates.
     */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called in onCreate so it happens before any request is handled; the id 2 differs from
        // the updater's 3, so both notifications can show at once.
        startForeground(2, foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.lanvelin.ratihpurwasihmp3.extra.FILENAME");
        // Null means nothing is registered under that name, which leaves the result ERROR and
        // writes nothing.
        AudioCacheMap map = AudioCacheService.cacheFor(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                map.writeTo(getFileStreamPath(filename));
                result = "SAVED";
            }
            catch (IOException e) {
                // A failed write is only logged, and the broadcast still goes out with ERROR.
                e.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent("com.lanvelin.ratihpurwasihmp3.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.lanvelin.ratihpurwasihmp3.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
