/*
 * Keeps per-URI download state for the audio cache in a LinkedHashMap in access order. Reads and
 * writes move an item to the most recently used end, and inserting past maxSize evicts from the
 * other end. Public methods lock the map instance. Setters go through item(), which creates a
 * missing item and reports it, so listeners see READY before any later status. writeTo and
 * readFrom persist the items as JSON for the loader, saver and updater services.
 */
package com.lanvelin.ratihpurwasihmp3;

import android.net.Uri;

import com.lanvelin.ratihpurwasihmp3.AudioCacheApi.CacheStatusListener;
import com.lanvelin.ratihpurwasihmp3.CacheItem.CacheItemStatus;
import com.lanvelin.ratihpurwasihmp3.FileDeleteTask.FileDeleteCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map from a track's URI to its CacheItem, kept in least recently used order. Past maxSize items
 * the least recently used one goes, and a downloaded one's file is deleted, with the outcome told
 * to deleteListener. A setter on a new URI adds the item with status READY. Every status change,
 * an added item's included, is told to statusListener.
 */
public class AudioCacheMap {

    public interface CacheDeleteListener {
        void onFileDeleted(String uri, String toPath, boolean success);
    }

    /**
     * Has maxSize 0, so anything put into it is evicted at once, which keeps it a map with nothing
     * in it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Set from outside the class; it is called while this map's lock is held, on whichever thread
     * changed the item.
     */
    CacheStatusListener statusListener;
    /**
     * Read only when a delete finishes, so a listener set after the eviction still gets the
     * report.
     */
    CacheDeleteListener deleteListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The third argument true selects access order, which makes get and put count as use; 16
        // and 0.75 are the usual initial capacity and load factor.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called by put after each insertion: with maxSize 2, a third URI makes the size 3
                // and evicts the least recently used entry.
                if (size() <= maxSize) {
                    return false;
                }
                final String uri = eldest.getKey();
                final String toPath = getPath(eldest.getValue());
                // Only items that are both marked downloaded and hold a file name have a file to
                // delete; the entry is removed either way.
                if (eldest.getValue().downloaded && toPath.length() > 0) {
                    // Deletion runs in the background, and its result reaches deleteListener later
                    // on the main thread, after the entry is already gone.
                    new FileDeleteTask(new FileDeleteCallback() {
                        @Override
                        public void onComplete(boolean success) {
                            CacheDeleteListener listener = AudioCacheMap.this.deleteListener;
                            if (listener != null) {
                                listener.onFileDeleted(uri, toPath, success);
                            }
                        }
                    }).execute(toPath);
                }
                return true;
            }
        };
    }

    /**
     * The cache folder: "audio_cache" in java.io.tmpdir, which Android sets to the app's cache
     * directory.
     */
    public String getFolder() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /**
     * containsKey does not count as use, so this leaves the order alone, unlike the getters below.
     */
    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    /**
     * Returns the live item, whose fields can be changed without any report; an unknown URI gets a
     * new detached item instead, and the lookup counts as use.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Creating the item reports its initial READY status, and the put can evict another entry.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, item.status);
            }
        }
        return item;
    }

    public synchronized void setItem(String uri, int resId) {
        item(uri).resId = resId;
    }

    /**
     * resId is set before the status, so a listener called by setStatus already reads the new id.
     */
    public synchronized void setItem(String uri, int resId, CacheItemStatus status) {
        setItem(uri, resId);
        setStatus(uri, status);
    }

    public synchronized void setStatus(String uri, CacheItemStatus status) {
        CacheItem item = item(uri);
        // Setting the same status again changes nothing and reports nothing.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, status);
            }
        }
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        item(uri).downloaded = downloaded;
    }

    public synchronized boolean isDownloaded(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    public synchronized void setFilename(String uri, String filename) {
        item(uri).filename = filename;
    }

    public synchronized String getFilename(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.filename : "";
    }

    /**
     * The file's full path in getFolder(), or "" while the item has no file name.
     */
    public synchronized String getPath(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? getPath(item) : "";
    }

    private String getPath(CacheItem item) {
        // An empty filename stands for no file, giving "" rather than the folder's own path.
        return item.filename.length() > 0 ? new File(getFolder(), item.filename).getPath() : "";
    }

    /**
     * A file name from the URI's last path segment that no file in the folder and no other item
     * has yet: "song.mp3", then "song-1.mp3", "song-2.mp3" and so on.
     */
    public synchronized String createFilename(String uri) {
        // A URI whose last segment is "My Song.mp3" becomes "My_Song.mp3", split at the last dot
        // into "My_Song" and ".mp3". A name like ".mp3", whose dot comes first, keeps no extension
        // and numbers as ".mp3-1".
        String name = Uri.parse(uri).getLastPathSegment();
        name = (name == null || name.length() == 0 ? "audio" : name).replaceAll("[^\\w.-]", "_");
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String filename = name;
        // The loop ends at the first free number, and each step checks the folder on disk as well
        // as every other item.
        for (int i = 1; isTaken(uri, filename); i++) {
            filename = base + "-" + i + extension;
        }
        return filename;
    }

    private boolean isTaken(String uri, String filename) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // The URI's own item is skipped, so an item asking again may get back the name it
            // already holds.
            if (!entry.getKey().equals(uri) && entry.getValue().filename.equals(filename)) {
                return true;
            }
        }
        return new File(getFolder(), filename).exists();
    }

    /**
     * Adds copies of the other map's items; on the same URI the other's item wins.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // Both maps are locked, this one first, so the copy sees a steady view of other. The
        // copies are put in other's access order, each put may evict, and statusListener is not
        // called.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem from = entry.getValue();
                CacheItem item = new CacheItem();
                item.resId = from.resId;
                item.status = from.status;
                item.downloaded = from.downloaded;
                item.filename = from.filename;
                items.put(entry.getKey(), item);
            }
        }
    }

    /**
     * Writes the items, least recently used first, as a JSON array of objects.
     */
    synchronized void writeTo(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Iterating entrySet does not count as use, so the saved order matches the map's and
            // readFrom rebuilds it by putting in that order.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("uri", entry.getKey())
                        .put("resId", item.resId)
                        .put("status", item.status.name())
                        .put("downloaded", item.downloaded)
                        .put("filename", item.filename));
            }
        }
        catch (JSONException e) {
            throw new IOException(e);
        }
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        }
        finally {
            out.close();
        }
    }

    /**
     * Reads items that writeTo wrote; content it can't read throws IOException.
     */
    synchronized void readFrom(File file) throws IOException {
        String text = readText(file);
        try {
            JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.resId = object.getInt("resId");
                // An unknown status name throws IllegalArgumentException, which is turned into
                // IOException below, like a missing key.
                item.status = CacheItemStatus.valueOf(object.getString("status"));
                item.downloaded = object.getBoolean("downloaded");
                item.filename = object.getString("filename");
                // Items already put stay in the map when a later entry fails, and putting past
                // maxSize evicts as usual.
                items.put(object.getString("uri"), item);
            }
        }
        catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    /**
     * The whole file as UTF-8 text; a missing file throws FileNotFoundException.
     */
    static String readText(File file) throws IOException {
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        // The buffer is sized to the file's length at the time of the call, cast to int; readFully
        // throws EOFException if the file turns out shorter.
        byte[] data = new byte[(int) file.length()];
        try {
            in.readFully(data);
        }
        finally {
            in.close();
        }
        return new String(data, "UTF-8");
    }
}
