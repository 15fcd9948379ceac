/*
 * Loads, expands and saves playlists on the IntentService worker thread, choosing the work by
 * action strings built from getPrefix(). onHandleIntent sends LOAD to loadPlaylist, EXPAND to a
 * PlaylistExpander fed from four resource string arrays, and SAVE to savePlaylist. Results go out
 * as local broadcasts whose STATUS, FILENAME and PLAYLIST_ID extras tell receivers what happened.
 * Every state change goes through setStatus, which keeps it in a field and in shared preferences,
 * so the static getStatus, isLoading, isExpanding and isSaving can read it from other components.
 * The static currentPlaylist is the input to EXPAND and SAVE, and a successful load or expansion
 * replaces it. A CANCEL intent is acted on in onStartCommand on the main thread, setting flags
 * that the worker checks.
 */
package com.lanvelin.ratihpurwasihmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.lanvelin.ratihpurwasihmp3.Playlist.PlaylistExpander;
import com.lanvelin.ratihpurwasihmp3.Playlist.PlaylistExpander.ExpanderState;
import com.lanvelin.ratihpurwasihmp3.Playlist.PlaylistFile;
import com.lanvelin.ratihpurwasihmp3.Playlist.PlaylistFile.PlaylistFileState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1595111113_f0d736cc9f_PlaylistManager
        extends IntentService
{
    /**
     * Set only by a CANCEL intent and never cleared for the life of this instance. It is volatile
     * because the main thread writes it and the worker thread reads it, after a load and before an
     * expansion.
     */
    private volatile
            boolean cancelled;
    private
            LocalBroadcastManager broadcastManager;
    /**
     * Static, so it is shared across service instances and with callers through getCurrentPlaylist
     * and setCurrentPlaylist; it is the input to EXPAND and SAVE.
     */
    private static
            Playlist currentPlaylist;
    /**
     * Volatile so that onStartCommand and onDestroy, on the main thread, see the expander the
     * worker is running and can cancel it.
     */
    private volatile
            PlaylistExpander expander;
    /**
     * Holds whichever load or save task ran last, since savePlaylist also replaces it; volatile
     * for the same cross-thread cancelling as expander.
     */
    private volatile
            PlaylistFile fileTask;
    /**
     * Mirrors the last value passed to setStatus; it supplies the STATUS extra in broadcasts and
     * tells onDestroy whether a save is in progress.
     */
    private volatile
            PlaylistStatus status = PlaylistStatus.UNKNOWN;


    /**
     * The system needs a no-argument constructor to create the service; the name passed to super
     * names the worker thread.
     */
    @SuppressWarnings("unused")
    public Audioplayer_1595111113_f0d736cc9f_PlaylistManager() {
        super(Audioplayer_1595111113_f0d736cc9f_PlaylistManager.class.getSimpleName());
    }

    /**
     * Carries the current status name, so one ERROR action covers every failure kind; the filename
     * and playlist ID extras are added only when non-null, so receivers must allow them to be
     * absent.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(getPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanvelin.ratihpurwasihmp3.PlaylistManager.extra.STATUS", status.name());

        if (filename != null)
            intent.putExtra("com.lanvelin.ratihpurwasihmp3.PlaylistManager.extra.FILENAME", filename);

        if (playlistID != null)
            intent.putExtra("com.lanvelin.ratihpurwasihmp3.PlaylistManager.extra.PLAYLIST_ID", playlistID);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only after the save returned without throwing.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanvelin.ratihpurwasihmp3.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * @return the current Playlist object
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Builds an explicit LOAD intent with a maximum age of 0, which disables the staleness check;
     * without that extra, onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context context, String sourceFile) {
        Intent intent = new Intent(getPrefix() + "action.LOAD",
                null, context, Audioplayer_1595111113_f0d736cc9f_PlaylistManager.class);
        intent.putExtra("com.lanvelin.ratihpurwasihmp3.PlaylistManager.extra.FILENAME", sourceFile);
        intent.putExtra("com.lanvelin.ratihpurwasihmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or in the FAILED state.
     * A maxAge of 0 or less means any age is accepted.
     */
    private Playlist loadPlaylist(String sourceFile, long maxAge) {
        Playlist playlist = null;
        // Stored in the field before loading, so that a CANCEL arriving during load can mark this
        // task cancelled.
        fileTask = new PlaylistFile();

        if (fileTask != null)
            try {
                // Taken before the load starts, so the age is measured from the time of the
                // request.
                long timeNow = System.currentTimeMillis();
                fileTask.load(this, sourceFile);

                if (!fileTask.isCancelled()
                     && fileTask.state
                        != PlaylistFileState.FAILED) {
                    // If we are past the cache time, ignore the cache
                    long age = timeNow - fileTask.timestamp;

                    // Example: with maxAge 86,400,000 (one day) and a timestamp 90,000,000 ms old,
                    // age > maxAge, so the file is stale. A negative age means the timestamp is in
                    // the future, and that is treated as stale too.
                    if (maxAge > 0 &&
                            (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    playlist =
                            new Playlist(fileTask, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist here; the caller broadcasts it afterwards
                    // and only then replaces currentPlaylist.
                    AudioService.notifyPlaylistLoaded(playlist);
                }
                else if (fileTask.state == PlaylistFileState.FAILED) {
                    // A task that was cancelled but is not FAILED sets no status here; the status
                    // stays LOADING, null is returned, and onHandleIntent reports the
                    // cancellation.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is an IOException, so this catch must come first, or a
                // missing file would be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        return playlist;
    }

    /**
     * Reads the status that setStatus persisted and gives UNKNOWN when no status has been stored.
     * Enum valueOf throws IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.lanvelin.ratihpurwasihmp3.Audioplayer_1595111113_f0d736cc9f.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());

            result =
                    PlaylistStatus.valueOf(status);
        }
        return result;
    }

    /**
     * Shared by every action and broadcast name, so senders and receivers must build names with
     * this same prefix.
     */
    public static String getPrefix() {
        return "com.lanvelin.ratihpurwasihmp3.Audioplayer_1595111113_f0d736cc9f.PlaylistManager.";
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, because an expansion may
     * end in a save.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every branch of onHandleIntent may
        // broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A pending or running load is marked cancelled, but a task is left alone while the status is
     * SAVING; an unfinished expansion is cancelled either way.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && fileTask != null)
            if (fileTask.state == PlaylistFileState.PENDING
                    || fileTask.state == PlaylistFileState.RUNNING)
                fileTask.state = PlaylistFileState.CANCELLED;

        if (expander != null
                && (expander.state == ExpanderState.PENDING
                    || expander.state == ExpanderState.RUNNING))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The IntentService calls this on its worker thread, one queued intent at a time.
        if (intent != null) {
            final String action = intent.getAction();

            if ((getPrefix() + "action.LOAD").equals(action)) {
                // Persisted first, so isLoading reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String sourceFile = intent.getStringExtra("com.lanvelin.ratihpurwasihmp3.PlaylistManager.extra.FILENAME");
                // Without the extra, files older than one day count as stale; createLoadIntent
                // sends 0 to accept any age.
                long maxAge = intent.getLongExtra("com.lanvelin.ratihpurwasihmp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);

                // A null or empty filename is reported as ERROR_LOADING and never reaches
                // loadPlaylist.
                if (sourceFile != null && !"".equals(sourceFile)) {
                    Playlist playlist = loadPlaylist(sourceFile, maxAge);

                    // Cancellation wins over a successful load: even a non-null playlist is then
                    // reported as CANCELLED_LOADING, and currentPlaylist is not replaced.
                    if (cancelled || fileTask != null && fileTask.isCancelled() ||
                            expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(sourceFile, null);
                    }
                    else {
                        // broadcastPlaylistLoaded makes the playlist current before sending the
                        // broadcast.
                        if (playlist != null)
                            broadcastPlaylistLoaded(playlist, sourceFile);
                        else {
                            // Covers the stale, not-found, I/O-error and FAILED cases. The STATUS
                            // extra tells receivers which one; a FAILED load gives ERROR_LOADING.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.lanvelin.ratihpurwasihmp3.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.lanvelin.ratihpurwasihmp3.PlaylistManager.extra.FILENAME", sourceFile);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(sourceFile, null);
                }
            }
            else if ((getPrefix() + "action.EXPAND").equals(action)) {
                Playlist playlist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so a setCurrentPlaylist call during the build cannot
                // change the input partway through.
                Playlist inputPlaylist = currentPlaylist;

                if (inputPlaylist != null) {
                    String playlistId = inputPlaylist.id;
                    // Each of the four IDs defaults to 0 when absent, and getStringArray throws
                    // Resources.NotFoundException for an ID with no resource, so callers must
                    // supply all four.
                    int filesArrayID = intent.getIntExtra("com.lanvelin.ratihpurwasihmp3.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesArrayID = intent.getIntExtra("com.lanvelin.ratihpurwasihmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descsArrayID = intent.getIntExtra("com.lanvelin.ratihpurwasihmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesArrayID = intent.getIntExtra("com.lanvelin.ratihpurwasihmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String destinationFilename = intent.getStringExtra("com.lanvelin.ratihpurwasihmp3.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;

                    // A null filename passes this test because "".equals(null) is false; if saving
                    // is then requested, savePlaylist rejects it with ERROR_SAVING.
                    if (!"".equals(destinationFilename)) {
                        saveAfterExpanding =
                                intent.getBooleanExtra("com.lanvelin.ratihpurwasihmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false);
                    }

                    // This check runs before any resources are read, so a CANCEL that has already
                    // arrived skips the build entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                    }
                    else {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new PlaylistExpander(inputPlaylist.id,
                                    inputPlaylist.title);
                            if (expander != null) {
                                String[] filenames = res.getStringArray(filesArrayID);
                                String[] titles = res.getStringArray(titlesArrayID);
                                String[] descriptions = res.getStringArray(descsArrayID);
                                String[] trackTypes = res.getStringArray(typesArrayID);
                                expander.subtitle = inputPlaylist.subtitle;
                                expander.author = inputPlaylist.author;
                                expander.description = inputPlaylist.description;
                                expander.artwork = inputPlaylist.artwork;
                                // The four arrays are handed over in this order, and build()
                                // yields the new playlist that is checked below.
                                playlist = expander.addTracks(filenames,
                                        titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Catches a cancel that arrived during the build and reports it with the ID
                    // captured before expanding.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        if (playlist != null) {
                            // The order here is EXPANDED, then the broadcast, then an optional
                            // save, so the status moves from EXPANDED to SAVING and then to SAVED
                            // or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            // The service is told about the expanded playlist. The broadcast below
                            // then replaces currentPlaylist with it, and only after that is it
                            // saved.
                            AudioService.notifyPlaylistExpanded(playlist);

                            broadcastPlaylistExpanded(playlist);

                            if (saveAfterExpanding)
                                savePlaylist(playlist, destinationFilename);
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ((getPrefix() + "action.SAVE").equals(action)) {
                // SAVE works on whatever is current; a null playlist or a null or empty filename
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.lanvelin.ratihpurwasihmp3.PlaylistManager.extra.FILENAME"));
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect even while the
     * worker is busy. The intent still goes on to super, but onHandleIntent has no branch for it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ((getPrefix() + "action.CANCEL")
                    .equals(intent.getAction())) {
                cancelled = true;

                if (fileTask != null) {
                    fileTask.state = PlaylistFileState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which cancels any task not yet marked.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * currentPlaylist is assigned before sending, so receivers calling getCurrentPlaylist get the
     * expanded playlist.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcastIntent.putExtra("com.lanvelin.ratihpurwasihmp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * currentPlaylist is set before sending, so receivers that call getCurrentPlaylist see the
     * loaded playlist.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String sourceFile) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcastIntent.putExtra("com.lanvelin.ratihpurwasihmp3.PlaylistManager.extra.FILENAME", sourceFile);
            broadcastIntent.putExtra("com.lanvelin.ratihpurwasihmp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * The next EXPAND or SAVE will use the playlist set here.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1595111113_f0d736cc9f_PlaylistManager.currentPlaylist =
                currentPlaylist;
    }

    /**
     * saved becomes true only if save returns without throwing; a null playlist, a null or empty
     * filename, or an IOException each end in ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, final String destinationFilename) {
        boolean saved = false;

        if (playlist != null &&
            destinationFilename != null && !"".equals(destinationFilename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing fileTask points CANCEL at this save, while onDestroy leaves it alone
            // because the status is SAVING.
            fileTask = new PlaylistFile(playlist);

            if (fileTask != null)
                try {
                    fileTask.save(this, destinationFilename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(destinationFilename);
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(destinationFilename, null);
        }
    }

    /**
     * commit() writes synchronously, so the value is stored before setStatus returns and other
     * components polling getStatus see it.
     */
    private void saveStatus(final String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(
                "com.lanvelin.ratihpurwasihmp3.Audioplayer_1595111113_f0d736cc9f.PlaylistManager",
                Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The field is updated before the value is persisted, so a broadcast sent right after this
     * call carries the same status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

}
