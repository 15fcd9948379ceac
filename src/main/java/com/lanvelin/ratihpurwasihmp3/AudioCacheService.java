/*
 * Keeps an in-memory map of cached audio items for one named cache file, downloads items into it,
 * and reports every change as an in-process local broadcast. A download starts in download(),
 * which marks the item QUEUED, hands it to the FileDownloader service and records the uri in
 * pendingSet; FileDownloader's broadcasts then update the map, the progress notification and a
 * count of active downloads, and when that count reaches zero the map is saved if it changed and
 * the service leaves the foreground. Saving and loading run in the AudioCacheSaver and
 * AudioCacheLoader services, tracked through savingFilename and loadingFilename until their result
 * broadcasts arrive. Maps are shared with those services through a static registry keyed by cache
 * filename, and change detection compares the time of the last status change with the start time
 * of the last successful save.
 */
package com.lanvelin.ratihpurwasihmp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.lanvelin.ratihpurwasihmp3.AudioCacheApi.CacheStatusListener;
import com.lanvelin.ratihpurwasihmp3.AudioCacheMap.CacheDeleteListener;
import com.lanvelin.ratihpurwasihmp3.CacheItem.CacheItemStatus;
import com.lanvelin.ratihpurwasihmp3.FileDeleteTask.FileDeleteCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi mostly by forwarding to currentCache, which is set to null only in
 * onDestroy, so the null checks in the forwarders matter only after the service is destroyed.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Raised once per startForegroundNotification call; every exit path of a download lowers it
     * once, clamps it at 0, and on reaching 0 saves if changed and stops the foreground. Example:
     * two downloads give 2, the first DOWNLOADED gives 1 and the notification stays, the second
     * gives 0 and the service saves and drops the foreground.
     */
    private int activeDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Assigned at the start of onCreate; all receiver registrations and all outgoing broadcasts
     * use it, so it must be set before either happens.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Cache file whose map is currentCache; it stays "" until switchCache sets it. A downloader
     * broadcast whose AUDIO_CACHE_FILENAME equals it is treated as belonging to the current cache.
     */
    String currentFilename = "";
    /**
     * Stamped by internalStatusListener and by the loader receiver; hasChangedSinceSave is true
     * only while it is later than lastSavedMillis.
     */
    private long lastChangeMillis;
    private long lastSavedMillis;
    /**
     * Time startSaver launched the current save; copied into lastSavedMillis only when that save
     * reports SAVED.
     */
    private long saveStartedMillis;
    /**
     * File whose load is in flight, or "" when none; loadCache will not start a second load of the
     * same name, and the loader's CANCELLED, FILE_NOT_FOUND and ERROR broadcasts are acted on only
     * for this name.
     */
    private String loadingFilename;
    /**
     * File whose save is in flight, or "" when none; saver broadcasts for any other name are
     * ignored.
     */
    private String savingFilename;
    /**
     * A non-empty value is loaded as soon as the current save finishes, whatever its outcome, and
     * is cleared when that load starts.
     */
    private String pendingLoadFilename = "";
    /**
     * Uris whose download this service is waiting on; it is kept null instead of empty, because
     * every removal nulls it once it empties, so readers must check for null first.
     */
    private Set<String> pendingSet;
    /**
     * Optional outside listener that internalStatusListener calls after broadcasting a status
     * change; it is skipped while null.
     */
    private CacheStatusListener statusListener;
    /**
     * Registry shared by every instance through the class, created lazily in registerCache;
     * ConcurrentHashMap rejects null keys and values, which is why registerCache removes an entry
     * instead of storing a null map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Must be balanced by exactly one decrement of activeDownloads; the progress updates reuse the
     * same notification id, so they replace this notification in place rather than adding another.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Handles FileDownloader broadcasts. An event counts for the current cache when its cache
     * filename equals currentFilename or its uri is already in currentCache; DOWNLOADED also
     * forwards events that belong to another cache file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver  {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            String filename =
                    intent.getStringExtra("com.lanvelin.ratihpurwasihmp3.extra.AUDIO_CACHE_FILENAME");
            // A missing filename extra makes this false, so such events count only if the uri is
            // already in currentCache.
            boolean isCurrent = filename != null && filename.equals(currentFilename);

            // This branch has no return, but the later action checks compare against other
            // actions, so none of them also runs.
            if ("com.lanvelin.ratihpurwasihmp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanvelin.ratihpurwasihmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.hasItem(fromUri)) {
                        String toPath =
                                intent.getStringExtra("com.lanvelin.ratihpurwasihmp3.extra.TO_PATH");
                        currentCache.setStatus(fromUri, CacheItemStatus.DOWNLOADING);
                        // pendingSet is a set, so a uri already added by download() is not stored
                        // twice.
                        addPending(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            // On success the item is flagged downloaded and set to DOWNLOADED, the autoplay intent
            // fires if one was sent, and the pending entry and counter are settled.
            if ("com.lanvelin.ratihpurwasihmp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String fromUri = intent.getStringExtra("com.lanvelin.ratihpurwasihmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.hasItem(fromUri)) {
                        String toPath =
                                intent.getStringExtra("com.lanvelin.ratihpurwasihmp3.extra.TO_PATH");
                        currentCache.setDownloaded(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItemStatus.DOWNLOADED);

                        boolean autoPlay = intent.getBooleanExtra("com.lanvelin.ratihpurwasihmp3.extra.AUTOPLAY", false);
                        // A PendingIntent cancelled by its creator throws CanceledException; it is
                        // swallowed so a dead autoplay request cannot stop the cache update and
                        // counter bookkeeping below.
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.lanvelin.ratihpurwasihmp3.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Read before the uri leaves pendingSet; checking afterwards would always
                        // give false and the counter would never come down for this download.
                        boolean wasPending = isCurrent || isPendingDownload(fromUri);
                        if (pendingSet != null) {
                            pendingSet.remove(fromUri);
                            if (pendingSet.isEmpty()) {  pendingSet = null;  }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Only downloads this service counted are allowed to lower the counter, so
                        // a stray broadcast cannot drain it; the clamp keeps it from staying
                        // negative.
                        if (wasPending && --activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    // Runs even when the block above updated currentCache because the uri was also
                    // present there. The result is then written into the named cache file through
                    // AudioCacheUpdater, whose reply is handled by AudioCacheUpdaterReceiver.
                    if (!isCurrent) {
                        // A late response for a non-current cache. Add this to its cache directly:
                        String toPath =
                                intent.getStringExtra("com.lanvelin.ratihpurwasihmp3.extra.TO_PATH");

                        // The updater needs a cache file, a key and a path; if any is missing the
                        // late result is dropped.
                        if (filename != null && !filename.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent =
                                    new Intent("com.lanvelin.ratihpurwasihmp3.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every downloader extra, including AUTOPLAY and
                                // AUTOPLAY_INTENT, before the three explicit extras below
                                // overwrite the ones the updater reads.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra(
                                    "com.lanvelin.ratihpurwasihmp3.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.lanvelin.ratihpurwasihmp3.extra.KEY", fromUri);
                            updaterIntent.putExtra(
                                    "com.lanvelin.ratihpurwasihmp3.extra.PATH", toPath);
                            ContextCompat.startForegroundService(
                                    AudioCacheService.this,
                                    updaterIntent);
                        }
                    }
                }
                return;
            }

            // Updates the shared notification with the file name and byte counts; missing byte
            // extras default to 0.
            if ("com.lanvelin.ratihpurwasihmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanvelin.ratihpurwasihmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.hasItem(fromUri)) {
                        long progress =
                                intent.getLongExtra("com.lanvelin.ratihpurwasihmp3.extra.PROGRESS_BYTES", 0);
                        long total =
                                intent.getLongExtra("com.lanvelin.ratihpurwasihmp3.extra.TOTAL_BYTES", 0);
                        String path =
                                intent.getStringExtra("com.lanvelin.ratihpurwasihmp3.extra.TO_PATH");
                        // Keeps only the last path segment. Example: "/cache/audio/a1.mp3" gives
                        // "a1.mp3"; a path with no '/' such as "x\b.mp3" falls back to '\\' and
                        // gives "b.mp3"; "song.mp3" with neither separator is used whole; a null
                        // path leaves "".
                        String filenameOnly = "";
                        if (path != null) {
                            int pos = path.lastIndexOf('/');
                            if (pos < 0) {
                                pos = path.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                filenameOnly = path.substring(pos + 1);
                            }
                            else {
                                filenameOnly = path;
                            }
                        }
                        // The builder is shared, so the text and progress set here remain on it
                        // and on every notification built from it later.
                        Notification notification = notificationBuilder()
                                .setContentText(filenameOnly)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }

            // Marks the item CANCELLED and settles the pending entry and counter exactly as
            // DOWNLOADED does, but sends no downloaded broadcast and no autoplay.
            if ("com.lanvelin.ratihpurwasihmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanvelin.ratihpurwasihmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.hasItem(fromUri)) {
                        currentCache.setStatus(fromUri, CacheItemStatus.CANCELLED);
                        boolean wasPending = isCurrent || isPendingDownload(fromUri);
                        if (pendingSet != null) {
                            pendingSet.remove(fromUri);
                            if (pendingSet.isEmpty()) {
                                pendingSet = null;
                            }
                        }
                        if (wasPending && --activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            // Marks the item ERROR and reports it; a non-empty message travels with the uri,
            // otherwise the generic error broadcast with an empty FILE is sent.
            if ("com.lanvelin.ratihpurwasihmp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanvelin.ratihpurwasihmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.hasItem(fromUri)) {
                        currentCache.setStatus(fromUri, CacheItemStatus.ERROR);
                        String errorMessage =
                                intent.getStringExtra("com.lanvelin.ratihpurwasihmp3.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.lanvelin.ratihpurwasihmp3.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.lanvelin.ratihpurwasihmp3.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.lanvelin.ratihpurwasihmp3.extra.FILE", fromUri);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        }
                        else {
                            broadcastError();
                        }

                        boolean wasPending = isCurrent || isPendingDownload(fromUri);
                        if (pendingSet != null) {
                            pendingSet.remove(fromUri);
                            if (pendingSet.isEmpty()) {
                                pendingSet = null;
                            }
                        }
                        // Same once-only decrement as in DOWNLOADED and CANCELLED, so a failed
                        // download still ends the foreground state when it was the last one.
                        if (wasPending && --activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Acts only on results for savingFilename. Each outcome clears savingFilename, so the same
     * file can be saved again, and then starts any load that was waiting for the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver  {
        @Override
        public void onReceive
                (Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.lanvelin.ratihpurwasihmp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename =
                        intent.getStringExtra("com.lanvelin.ratihpurwasihmp3.extra.FILENAME");
                if (filename != null &&
                        filename.equals(savingFilename)) {
                    // Only a successful save advances lastSavedMillis, to when it started, so
                    // changes made while it ran stay unsaved. A cancelled or failed save leaves
                    // the cache marked changed, so the next saveIfChanged tries again.
                    lastSavedMillis = saveStartedMillis;
                    broadcastSaved(filename);
                    savingFilename = "";
                    // The load runs only after the save has finished, so the file is never read
                    // while it is being written.
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
                return;
            }

            if ("com.lanvelin.ratihpurwasihmp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename =
                        intent.getStringExtra("com.lanvelin.ratihpurwasihmp3.extra.FILENAME");
                if (filename != null &&
                        filename.equals(savingFilename)) {
                    // Reports the cancellation to listeners; no timestamp moves, so the map stays
                    // marked as changed.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
                return;
            }

            if ("com.lanvelin.ratihpurwasihmp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename =
                        intent.getStringExtra("com.lanvelin.ratihpurwasihmp3.extra.FILENAME");
                if (filename != null &&
                        filename.equals(savingFilename)) {
                    // The generic error broadcast carries no filename, so listeners cannot tell
                    // which save failed from it.
                    broadcastError();
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
                return;
            }

        }
    }

    /**
     * Handles loader results. A normal load for currentFilename makes the loaded map current; a
     * merge-and-delete load folds the loaded file into the current cache and removes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver  {
        @Override
        public void onReceive
                (Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.lanvelin.ratihpurwasihmp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename =
                        intent.getStringExtra("com.lanvelin.ratihpurwasihmp3.extra.FILENAME");
                if (filename != null && filename.length() > 0) {

                    // Missing extra means a normal load.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.lanvelin.ratihpurwasihmp3.extra.MERGE_AND_DELETE", false);

                    if (mergeAndDelete) {

                        if (filename != null && filename.length() > 0 &&
                                !filename.equals(currentFilename)) {

                            // Null when the loader registered no map for this file; then nothing
                            // changes and no LOADED broadcast is sent.
                            AudioCacheMap map = cacheFor(filename);
                            if (map != null) {
                                map.deleteListener = deleteListener;
                                map.statusListener = internalStatusListener;
                                // Entries of the current map are merged into the loaded one, and
                                // the loaded map becomes current.
                                if (map != currentCache && currentCache != null) {
                                    map.mergeFrom(currentCache);
                                }
                                currentCache = map;
                                // Registered under currentFilename, which did not change, so later
                                // saves write the merged map to the current file.
                                registerCache(currentFilename, currentCache);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the delete runs asynchronously and its result
                                // is ignored.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteCallback() {@Override
                                    public void onComplete(boolean success) {}} ).execute(path);
                                }
                                // Records in preferences that the file is gone and drops its
                                // registry entry, so cacheFor no longer returns the merged map
                                // under the old name.
                                storeNotFound(AudioCacheService.this, filename);

                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }

                                // Makes hasChangedSinceSave true so the merged result is written
                                // by the next saveIfChanged.
                                lastChangeMillis = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    }
                    else {
                        if (filename.equals(currentFilename)) {
                            // loadingFilename is cleared only after this call, so if the registry
                            // has no map and switchCache calls loadCache for the same name that is
                            // still loading, no second load starts.
                            switchCache(filename, true);
                            if (filename.equals(pendingLoadFilename)) {
                                pendingLoadFilename = "";
                            }
                            lastChangeMillis = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                        // Another file's map stays registered for a later switch, and that file
                        // can be loaded again.
                        else if (filename.equals(loadingFilename)) {
                            loadingFilename = "";
                        }
                    }
                }
                return;
            }

            // Only the load recorded in loadingFilename is reported and cleared.
            if ("com.lanvelin.ratihpurwasihmp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename =
                        intent.getStringExtra("com.lanvelin.ratihpurwasihmp3.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
                return;
            }

            if ("com.lanvelin.ratihpurwasihmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename =
                        intent.getStringExtra("com.lanvelin.ratihpurwasihmp3.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.lanvelin.ratihpurwasihmp3.extra.MERGE_AND_DELETE", false);

                // In merge mode a missing file is recorded in preferences and nothing is
                // broadcast; otherwise the load in flight is reported as a generic error.
                if (mergeAndDelete) {
                    storeNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }

                return;
            }

            if ("com.lanvelin.ratihpurwasihmp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename =
                        intent.getStringExtra("com.lanvelin.ratihpurwasihmp3.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.lanvelin.ratihpurwasihmp3.extra.MERGE_AND_DELETE", false);

                // Errors in merge mode are ignored; only a normal load in flight is reported and
                // cleared.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads finished under a non-current cache file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver  {
        @Override
        public void onReceive
                (Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.lanvelin.ratihpurwasihmp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanvelin.ratihpurwasihmp3.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {

                    String toPath = intent.getStringExtra("com.lanvelin.ratihpurwasihmp3.extra.PATH");

                    boolean autoPlay = intent.getBooleanExtra("com.lanvelin.ratihpurwasihmp3.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.lanvelin.ratihpurwasihmp3.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // For a pending uri, exactly one of the two receivers lowers the counter: the
                    // downloader receiver does it when the uri was also in currentCache and
                    // removes it from pendingSet, otherwise this one finds it still pending and
                    // does it here.
                    boolean wasPending = isPendingDownload(fromUri);
                    if (wasPending) {
                        if (pendingSet != null) {
                            pendingSet.remove(fromUri);
                            if (pendingSet.isEmpty()) {
                                pendingSet = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        // Not pending here: the counter was already settled elsewhere or never
                        // raised, but listeners still hear the download finished.
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
                return;
            }

            // Only settles the pending entry and counter; nothing is broadcast for a cancelled
            // update.
            if ("com.lanvelin.ratihpurwasihmp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanvelin.ratihpurwasihmp3.extra.KEY");
                if (fromUri != null && fromUri.length() > 0
                        && isPendingDownload(fromUri)) {
                    if (pendingSet != null) {
                        pendingSet.remove(fromUri);
                        if (pendingSet.isEmpty()) {
                            pendingSet = null;
                        }
                    }
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }

            // Same bookkeeping as CANCELLED: the pending entry is cleared and the counter lowered,
            // with no broadcast.
            if ("com.lanvelin.ratihpurwasihmp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanvelin.ratihpurwasihmp3.extra.KEY");
                if (fromUri != null && fromUri.length() > 0
                        && isPendingDownload(fromUri)) {
                    if (pendingSet != null) {
                        pendingSet.remove(fromUri);
                        if (pendingSet.isEmpty()) {
                            pendingSet = null;
                        }
                    }
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
        }
    }

    /**
     * Called wherever the counter reaches zero and from onDestroy; it saves currentCache under
     * currentFilename only when a change is newer than the last successful save.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentFilename, currentCache);
        }
    }

    /**
     * Built once and reused; the "audio_cache" channel id matches the channel created in onCreate
     * on Android O and later, where a notification needs a channel to be shown.
     */
    private NotificationCompat.Builder notificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override
    public void onCreate () {

        super.onCreate();

        // Must come first: the receivers registered below and every broadcast method depend on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Initialised here because download and delete ask ConnectionUtils.isConnected.
        ConnectionUtils.init(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O; this one is low importance, shows no
        // badge, lights or vibration, and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel("audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already built a map, so this only replaces a null map or the
        // shared EMPTY placeholder.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(cacheSize(), // MAX CACHE SIZE:
                    deleteListener);
        }
        // Attached here because internalStatusListener is initialised after currentCache in field
        // order, so it could not be given to the map when it was built.
        currentCache.statusListener = internalStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter =
                    new IntentFilter("com.lanvelin.ratihpurwasihmp3.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.lanvelin.ratihpurwasihmp3.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.lanvelin.ratihpurwasihmp3.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.lanvelin.ratihpurwasihmp3.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.lanvelin.ratihpurwasihmp3.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter =
                    new IntentFilter("com.lanvelin.ratihpurwasihmp3.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.lanvelin.ratihpurwasihmp3.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.lanvelin.ratihpurwasihmp3.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // A freshly registered saver receiver starts with no save in flight.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter =
                    new IntentFilter("com.lanvelin.ratihpurwasihmp3.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.lanvelin.ratihpurwasihmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.lanvelin.ratihpurwasihmp3.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.lanvelin.ratihpurwasihmp3.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Likewise, no load is in flight after registration.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter =
                    new IntentFilter("com.lanvelin.ratihpurwasihmp3.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.lanvelin.ratihpurwasihmp3.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.lanvelin.ratihpurwasihmp3.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Every path returns START_NOT_STICKY, so the system does not restart the service with a
        // null intent after killing it.
        String action = intent.getAction();

        if ("com.lanvelin.ratihpurwasihmp3.AudioCache.action.START".equals(action)) {
            // if it's just a start action, nothing to do...
            return START_NOT_STICKY;
        }

        if ("com.lanvelin.ratihpurwasihmp3.AudioCache.action.SAVE_CACHE".equals(action)) {
            String filename = intent.getStringExtra("com.lanvelin.ratihpurwasihmp3.extra.FILENAME");
            // An empty filename falls back to currentFilename; if both are empty, startSaver
            // ignores the request.
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // Without ONLY_IF_CHANGED the save always runs; with it, only when hasChangedSinceSave
            // is true.
            boolean onlyIfChanged = intent.getBooleanExtra("com.lanvelin.ratihpurwasihmp3.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveCache(filename);
            }
            return START_NOT_STICKY;
        }

        if ("com.lanvelin.ratihpurwasihmp3.AudioCache.action.LOAD_CACHE".equals(action)) {
            String filename = intent.getStringExtra("com.lanvelin.ratihpurwasihmp3.extra.FILENAME");
            // Same fallback as for saving; loadCache ignores a name that is still empty.
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadCache(filename);
            return START_NOT_STICKY;
        }

        // Accepted and ignored.
        if ("com.lanvelin.ratihpurwasihmp3.AudioCache.action.SET_ITEM".equals(action)) {
            return START_NOT_STICKY;
        }

        if ("com.lanvelin.ratihpurwasihmp3.AudioCache.action.DOWNLOAD".equals(action)) {
            String key = intent.getStringExtra("com.lanvelin.ratihpurwasihmp3.extra.FROM_URI");
            // OVERWRITE becomes download()'s allowRedundant flag.
            boolean overwrite = intent.getBooleanExtra("com.lanvelin.ratihpurwasihmp3.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.lanvelin.ratihpurwasihmp3.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.lanvelin.ratihpurwasihmp3.extra.AUTOPLAY_INTENT");

            download(key, overwrite, autoPlay, autoPlayIntent);
            return START_NOT_STICKY;
        }

        if ("com.lanvelin.ratihpurwasihmp3.AudioCache.action.DELETE".equals(action)) {
            String key = intent.getStringExtra("com.lanvelin.ratihpurwasihmp3.extra.FROM_URI");
            delete(key);
            return START_NOT_STICKY;
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are unregistered before the save below is started, so the save runs without this
     * instance seeing its result broadcast.
     */
    @Override
    public void onDestroy () {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // Listeners are detached because the map may stay in the static registry and must not call
        // back into a destroyed service.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this service is returned on each bind.
        return new LocalServiceBinder<AudioCacheService>(AudioCacheService.this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again.
        return true;
    }

    /**
     * An empty filename is ignored, and a null map removes the entry. Used by switchCache,
     * startSaver and the loader receiver to publish maps under their file names.
     */
    public static void registerCache(String filename,
                                     AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                }
                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }
    /**
     * Null for an empty name, an empty registry or an unregistered file.
     */
    public static AudioCacheMap cacheFor(String filename) {
        return (filename != null && filename.length() > 0 && cacheMaps != null ?
                cacheMaps.get(filename) : null);
    }
    /**
     * The capacity every map created by this service is given.
     */
    static int cacheSize() {
        return 1024; // MAX CACHE SIZE:
    }
    /**
     * Makes the map for filename current. With no registered map a new empty one is registered and
     * a load started to fill it. With startAsyncLoad, a different registered map first takes in
     * the current entries. Example: switching to "a" with nothing registered gives an empty map
     * and a load; when the loader's LOADED for "a" arrives, this runs again and, if the loader
     * registered its own map, that map absorbs entries added meanwhile.
     */
    final void switchCache(String filename, boolean startAsyncLoad) {
        AudioCacheMap map = cacheFor(filename);
        if (map == null) {
            currentCache = new AudioCacheMap(cacheSize(), // MAX CACHE SIZE:
                    deleteListener);
            currentCache.statusListener = internalStatusListener;
            registerCache(filename, currentCache);
            loadCache(filename);
        }
        else {
            map.deleteListener = deleteListener;
            map.statusListener = internalStatusListener;
            if (startAsyncLoad && currentCache != null && map != currentCache) {
                map.mergeFrom(currentCache);
            }
            currentCache = map;
        }
        // Updated last, after currentCache has been replaced.
        currentFilename = filename;
    }

    public final String getFolder() {
        if (currentCache != null) {
            return currentCache.getFolder();
        }
        return "";
    }

    /**
     * These setters and queries only forward to currentCache; after onDestroy they do nothing, and
     * the queries return "", false or CacheItem.empty().
     */
    public final void setItem(String uri,
                              int resId) {
        if (currentCache != null) {
            currentCache.setItem(uri, resId);
        }
    }

    public final void setDownloaded(String uri,
                                    boolean downloaded) {
        if (currentCache != null) {
            currentCache.setDownloaded(uri, downloaded);
        }
    }

    public final void setItem(String uri,
                              int resId,
                              CacheItemStatus status) {
        if (currentCache != null) {
            currentCache.setItem(uri, resId, status);
        }
    }

    public final void setStatus(String uri,
                                CacheItemStatus status) {
        if (currentCache != null) {
            currentCache.setStatus(uri, status);
        }
    }

    public final boolean hasItem(String uri) {
        if (currentCache != null) {
            return currentCache.hasItem(uri);
        }
        return false;
    }

    public final boolean isDownloaded(String uri) {
        if (currentCache != null) {
            return currentCache.isDownloaded(uri);
        }
        return false;
    }

    public final CacheItem getItem(String uri) {
        if (currentCache != null) {
            return currentCache.getItem(uri);
        }
        return CacheItem.empty();
    }

    public final String getPath(String uri) {
        if (currentCache != null) {
            return currentCache.getPath(uri);
        }
        return "";
    }

    public final String getFilename(String uri) {
        if (currentCache != null) {
            return currentCache.getFilename(uri);
        }
        return "";
    }

    public final boolean download(String uri) {
        // A plain download: no redundant download, no autoplay.
        return download(uri, false, false, null);
    }
    /**
     * Returns true when the uri is already pending (the counter is untouched), already cached with
     * its file present, or handed to FileDownloader; returns false for a null or empty uri or when
     * offline. The counter is raised before the checks and every early exit lowers it again.
     * Example: offline, the counter goes 0 to 1 and back to 0, so the service saves if changed and
     * leaves the foreground at once.
     */
    public final boolean download(String uri,
                                  boolean allowRedundant,
                                  boolean autoPlay,
                                  PendingIntent autoPlayIntent) {

        if (isPendingDownload(uri)) {
            return true;
        }

        startForegroundNotification(notificationBuilder()
                .setContentText("")
                .build());

        if (currentCache != null && uri != null && uri.length() > 0) {

            // A downloaded flag whose file no longer exists falls through and downloads again.
            if (!allowRedundant && currentCache.isDownloaded(uri)) {
                String toPath = currentCache.getPath(uri);
                File file = new File(toPath);
                if (file.exists()) {
                    currentCache.setStatus(uri, CacheItemStatus.READY);
                    broadcastAlreadyInCache(uri, toPath);
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                    return true;
                }
            }

            // The item is QUEUED, its folder created, and a target filename assigned before the
            // downloader starts, so getPath returns the target path sent in TO_PATH.
            if (ConnectionUtils.isConnected()) {
                currentCache.setStatus(uri, CacheItemStatus.QUEUED);
                String path = currentCache.getFolder();
                File folder = new File(path);
                folder.mkdirs();
                path = currentCache.createFilename(uri);
                currentCache.setFilename(uri, path);
                Intent downloaderIntent =
                        new Intent(AudioCacheService.this, FileDownloader.class);
                downloaderIntent.putExtra("com.lanvelin.ratihpurwasihmp3.extra.FROM_URI", uri);
                downloaderIntent.putExtra("com.lanvelin.ratihpurwasihmp3.extra.TO_PATH", currentCache.getPath(uri));
                downloaderIntent.putExtra("com.lanvelin.ratihpurwasihmp3.extra.ACCEPT_HEADER",
                        "audio/*");
                downloaderIntent.putExtra("com.lanvelin.ratihpurwasihmp3.extra.AUTOPLAY", autoPlay);
                downloaderIntent.putExtra("com.lanvelin.ratihpurwasihmp3.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloaderIntent.putExtra("com.lanvelin.ratihpurwasihmp3.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    downloaderIntent.putExtra("com.lanvelin.ratihpurwasihmp3.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                downloaderIntent.putExtra("com.lanvelin.ratihpurwasihmp3.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloaderIntent.putStringArrayListExtra
                        ("com.lanvelin.ratihpurwasihmp3.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(downloaderIntent);
                // Entering pendingSet is what lets the later DOWNLOADED, CANCELLED or ERROR
                // broadcast lower the counter for this download.
                addPending(uri);
                return true;
            }

        }

        if (--activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
        return false;
    }

    /**
     * Returns false when offline, for a null or empty uri, or when the item is not marked
     * downloaded, and true otherwise. An existing file is deleted asynchronously and the item
     * updated only if that succeeds; a missing file just clears the flag and sets READY.
     */
    public final boolean delete(String uri) {
        if (currentCache != null &&
                uri != null && uri.length() > 0 &&
                ConnectionUtils.isConnected()) {
            if (currentCache.isDownloaded(uri)) {
                final String toPath = currentCache.getPath(uri);
                if (toPath != null && toPath.length() > 0) {
                    File file = new File(toPath);
                    if (file.exists()) {
                        final String fileUri = uri;
                        new FileDeleteTask(new FileDeleteCallback() {
                            @Override
                            public void onComplete(boolean success) {
                                if (success) {
                                    // Runs when the delete task completes, against whatever map is
                                    // current at that moment.
                                    currentCache.setDownloaded(fileUri, false);
                                    currentCache.setStatus(fileUri, CacheItemStatus.READY);
                                    broadcastDeleted(fileUri, toPath);
                                }
                                else {
                                    broadcastErrorMessage(fileUri,
                                            getString(R.string.unable_to_delete_file, toPath));

                                }
                            }
                        }).execute(toPath);
                    }
                    else {
                        currentCache.setDownloaded(uri, false);
                        currentCache.setStatus(uri, CacheItemStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike saveIfChanged, saves whether or not anything changed.
     */
    final void saveCache(String filename) {
        startSaver(filename, currentCache);
    }
    /**
     * Example: a change at 1000 ms and a save started at 900 ms give true; once that save
     * succeeds, lastSavedMillis is 900, so it is still true and the change is saved again.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeMillis > lastSavedMillis;
    }

    /**
     * Given to every map this service creates or adopts; it reports file deletions made by a map
     * as DELETED, or as an error message carrying the path.
     */
    private CacheDeleteListener deleteListener =
            new CacheDeleteListener() {
                @Override
                public void onFileDeleted(String uri,
                                          String toPath,
                                          boolean success) {
                    if (success) {
                        broadcastDeleted(uri, toPath);
                    }
                    else {
                        broadcastErrorMessage(uri,
                                getString(R.string.unable_to_delete_file, toPath));
                    }
                }
            };

    /**
     * Field initializers run in textual order, so deleteListener above is ready here, while
     * internalStatusListener below is not yet set and is attached in onCreate.
     */
    AudioCacheMap currentCache = new AudioCacheMap(cacheSize(), // MAX CACHE SIZE:
            deleteListener);

    /**
     * Every status change marks the cache changed, broadcasts STATUS_CHANGE, then calls the
     * outside listener if one is set.
     */
    private CacheStatusListener internalStatusListener =
            new CacheStatusListener() {
                @Override
                public void onStatusChanged(String uri, CacheItemStatus status) {
                    lastChangeMillis = System.currentTimeMillis();
                    broadcastStatusChange(uri, status);
                    if (statusListener != null) {
                        statusListener.onStatusChanged(uri, status);
                    }
                }
            };

    /**
     * Ignored for an empty name, a null map, or a file already being saved. The map is registered
     * first so cacheFor(filename) returns it while the saver runs. Starting a save of another file
     * replaces savingFilename, so results for the earlier file are then ignored.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null) {
            if (!filename.equals(savingFilename)) {
                Intent saverIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                registerCache(filename, map);
                saverIntent.putExtra("com.lanvelin.ratihpurwasihmp3.extra.FILENAME", filename);
                savingFilename = filename;
                saveStartedMillis = System.currentTimeMillis();
                ContextCompat.startForegroundService(AudioCacheService.this, saverIntent);
            }
        }
    }

    /**
     * Writes the flag "notfound_" plus the filename into the "AudioCacheService" preferences;
     * apply() writes to disk asynchronously.
     */
    private static void storeNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences =
                    context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Ignores an empty name or a file already loading; clearing pendingLoadFilename when it
     * matches keeps the saver receiver from starting the same load again.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.lanvelin.ratihpurwasihmp3.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(loaderIntent);
                if (filename.equals(pendingLoadFilename)) {
                    pendingLoadFilename = "";
                }
            }
        }
    }

    private void addPending(String uri) {
        if (pendingSet == null) {
            pendingSet = new ArraySet<>();
        }
        pendingSet.add(uri);
    }
    /**
     * Null-safe for both the set and the uri.
     */
    final boolean isPendingDownload(String uri) {
        return (pendingSet != null && uri != null && pendingSet.contains(uri));
    }

    void broadcastStatusChange(String uri,
                                      CacheItemStatus status) {

        Intent intent = new Intent();
        intent.setAction("com.lanvelin.ratihpurwasihmp3.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as the enum constant's name, so receivers can turn it back with
        // CacheItemStatus.valueOf.
        intent.putExtra("com.lanvelin.ratihpurwasihmp3.extra.STATUS", status.name());
        intent.putExtra("com.lanvelin.ratihpurwasihmp3.extra.FILE", uri);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Same action as broadcastErrorMessage but with an empty FILE and no message, which is how
     * listeners tell a generic failure from an item error.
     */
    final void broadcastError() {

        Intent intent = new Intent();
        intent.setAction("com.lanvelin.ratihpurwasihmp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanvelin.ratihpurwasihmp3.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {

        Intent intent = new Intent();
        intent.setAction("com.lanvelin.ratihpurwasihmp3.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanvelin.ratihpurwasihmp3.extra.FILENAME", fileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {

        Intent intent = new Intent();
        intent.setAction("com.lanvelin.ratihpurwasihmp3.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanvelin.ratihpurwasihmp3.extra.FILENAME", fileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String fileName) {

        Intent intent = new Intent();
        intent.setAction("com.lanvelin.ratihpurwasihmp3.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanvelin.ratihpurwasihmp3.extra.FILENAME", fileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String uri,
                                      String errorMessage) {

        Intent intent = new Intent();
        intent.setAction("com.lanvelin.ratihpurwasihmp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanvelin.ratihpurwasihmp3.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.lanvelin.ratihpurwasihmp3.extra.FILE", uri);

        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String uri,
                                     String toPath) {

        Intent intent = new Intent();
        intent.setAction("com.lanvelin.ratihpurwasihmp3.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanvelin.ratihpurwasihmp3.extra.FROM_URI", uri);
        intent.putExtra("com.lanvelin.ratihpurwasihmp3.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri,
                                    String toPath) {

        Intent intent = new Intent();
        intent.setAction("com.lanvelin.ratihpurwasihmp3.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanvelin.ratihpurwasihmp3.extra.FROM_URI", uri);
        intent.putExtra("com.lanvelin.ratihpurwasihmp3.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String uri,
                                        String toPath) {

        Intent intent = new Intent();
        // Sent when download finds the item already downloaded and its file present, so no
        // download was started.
        intent.setAction("com.lanvelin.ratihpurwasihmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanvelin.ratihpurwasihmp3.extra.FROM_URI", uri);
        intent.putExtra("com.lanvelin.ratihpurwasihmp3.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri,
                                 String toPath) {

        Intent intent = new Intent();
        intent.setAction("com.lanvelin.ratihpurwasihmp3.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanvelin.ratihpurwasihmp3.extra.FROM_URI", uri);
        intent.putExtra("com.lanvelin.ratihpurwasihmp3.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }
}
