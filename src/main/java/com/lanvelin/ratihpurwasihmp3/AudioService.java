/*
 * Holds the playlist last handed over by the playlist manager; whether loaded or expanded, the
 * newest replaces the old one.
 */
package com.lanvelin.ratihpurwasihmp3;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The app's player service, as far as this code reaches it: the playlist manager hands it the
 * playlist it plays. The player itself is not part of this code.
 */
public class AudioService extends Service {

    /**
     * Volatile so that a playlist set on one thread is seen by readers on another.
     */
    static volatile Playlist playlist;

    static void notifyPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void notifyPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
