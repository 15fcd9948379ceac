/*
 * Holds a playlist's fields and tracks and converts them to and from JSON. PlaylistExpander fills
 * a hidden Playlist from parallel arrays. PlaylistFile either writes a playlist with its save
 * time, or reads a file's JSON object, which the Playlist(PlaylistFile, Context) constructor then
 * copies. Both helpers carry a volatile state that another thread can watch or cancel.
 */
package com.lanvelin.ratihpurwasihmp3;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its descriptive fields and its tracks. PlaylistExpander builds one from track
 * arrays; PlaylistFile saves one to, and loads one from, an app private file.
 */
public class Playlist {

    public static class Track {
        public String filename;
        public String title;
        public String description;
        public String trackType;
    }

    public String id;
    public String title;
    public String subtitle;
    public String author;
    public String description;
    public String artwork;
    public final List<Track> tracks = new ArrayList<>();

    /**
     * Only PlaylistExpander uses this constructor, and it then sets the fields through its own
     * reference.
     */
    private Playlist() {
    }

    /**
     * Builds the playlist from a file that PlaylistFile.load has read.
     */
    public Playlist(PlaylistFile file, Context context) {
        // file.content is set only when load parsed a JSON object; missing keys read as empty
        // strings through optString.
        JSONObject content = file.content;
        id = content.optString("id");
        title = content.optString("title");
        subtitle = content.optString("subtitle");
        author = content.optString("author");
        description = content.optString("description");
        artwork = content.optString("artwork");
        JSONArray array = content.optJSONArray("tracks");
        // A missing or non-array tracks value gives a playlist with no tracks.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            Track track = new Track();
            track.filename = object.optString("filename");
            track.title = object.optString("title");
            track.description = object.optString("description");
            track.trackType = object.optString("trackType");
            tracks.add(track);
        }
    }

    public static class PlaylistExpander {

        public enum ExpanderState {
            PENDING,
            RUNNING,
            CANCELLED,
            FINISHED
        }

        /**
         * Volatile so that a cancel from another thread stops a running addTracks loop.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;
        public String subtitle;
        public String author;
        public String description;
        public String artwork;
        private final Playlist playlist = new Playlist();

        public PlaylistExpander(String id, String title) {
            playlist.id = id;
            playlist.title = title;
        }

        /**
         * Adds one track for each file, with the title, description and track type at the same
         * index. Stops early once cancelled.
         */
        public PlaylistExpander addTracks(String[] files,
                                          String[] titles,
                                          String[] descriptions,
                                          String[] trackTypes) {
            // Only PENDING moves to RUNNING, so a cancel made before this call is kept and the
            // loop adds nothing.
            if (state == ExpanderState.PENDING) {
                state = ExpanderState.RUNNING;
            }
            // The loop runs to files.length, so the other arrays must be at least that long; a
            // cancel between tracks keeps the ones added so far.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                Track track = new Track();
                track.filename = files[i];
                track.title = titles[i];
                track.description = descriptions[i];
                track.trackType = trackTypes[i];
                playlist.tracks.add(track);
            }
            return this;
        }

        /**
         * Each call returns the same Playlist object, so further addTracks calls change a playlist
         * that was already built.
         */
        public Playlist build() {
            playlist.subtitle = subtitle;
            playlist.author = author;
            playlist.description = description;
            playlist.artwork = artwork;
            // A cancelled expander stays CANCELLED, and its partial playlist is still returned.
            if (!isCancelled()) {
                state = ExpanderState.FINISHED;
            }
            return playlist;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }

    /**
     * A playlist file as a JSON object: the time it was saved, the playlist's fields and its
     * tracks.
     */
    public static class PlaylistFile {

        public enum PlaylistFileState {
            PENDING,
            RUNNING,
            CANCELLED,
            FAILED,
            FINISHED
        }

        /**
         * load and save move PENDING to RUNNING and only RUNNING to FINISHED, but a parse failure
         * in load sets FAILED from any state.
         */
        public volatile PlaylistFileState state = PlaylistFileState.PENDING;
        /**
         * When the loaded file was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        /**
         * Null for an instance made to load; save needs a playlist here.
         */
        private final Playlist playlist;
        /**
         * Set by load when the text is a JSON object, even if the timestamp then turns out to be
         * missing.
         */
        private JSONObject content;

        public PlaylistFile() {
            this(null);
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when there is no such file; content that can't be read
         * leaves the state FAILED.
         */
        public void load(Context context, String name) throws IOException {
            if (state == PlaylistFileState.PENDING) {
                state = PlaylistFileState.RUNNING;
            }
            // A missing or unreadable file throws before any parsing, leaving the state RUNNING.
            String text = AudioCacheMap.readText(context.getFileStreamPath(name));
            try {
                content = new JSONObject(text);
                // A missing or non-numeric timestamp ends in FAILED, the same as text that isn't
                // JSON.
                timestamp = content.getLong("timestamp");
                if (state == PlaylistFileState.RUNNING) {
                    state = PlaylistFileState.FINISHED;
                }
            }
            catch (JSONException e) {
                state = PlaylistFileState.FAILED;
            }
        }

        public void save(Context context, String name) throws IOException {
            if (state == PlaylistFileState.PENDING) {
                state = PlaylistFileState.RUNNING;
            }
            JSONArray tracks = new JSONArray();
            JSONObject json = new JSONObject();
            try {
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject()
                            .put("filename", track.filename)
                            .put("title", track.title)
                            .put("description", track.description)
                            .put("trackType", track.trackType));
                }
                // The save time is written at the top level beside the fields, and load reads it
                // back into timestamp.
                json.put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("subtitle", playlist.subtitle)
                        .put("author", playlist.author)
                        .put("description", playlist.description)
                        .put("artwork", playlist.artwork)
                        .put("tracks", tracks);
            }
            catch (JSONException e) {
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any earlier file of that name in the app's files directory,
            // the same place load reads from.
            FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
            try {
                out.write(json.toString().getBytes("UTF-8"));
            }
            finally {
                out.close();
            }
            // A file cancelled during the write is still fully written but keeps the state
            // CANCELLED.
            if (state == PlaylistFileState.RUNNING) {
                state = PlaylistFileState.FINISHED;
            }
        }
    }
}
