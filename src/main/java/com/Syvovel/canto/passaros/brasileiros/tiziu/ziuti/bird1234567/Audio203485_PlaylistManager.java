/*
 * An IntentService that loads, expands and saves playlists on its worker thread in response to
 * ACTION_LOAD, ACTION_EXPAND and ACTION_SAVE intents, and reports each outcome as a broadcast.
 * Each outcome is kept both in the volatile status field and in SharedPreferences under "STATUS",
 * so other components can query it through the static getStatus, isLoading, isSaving and
 * isExpanding helpers without holding a service instance. A loaded or expanded playlist goes into
 * a static field shared with the rest of the package. ACTION_CANCEL is acted on in onStartCommand
 * on the main thread, so it can set the cancelled flag and stop the loader or expander while
 * onHandleIntent is still busy with an earlier request.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio203485_PlaylistManager extends IntentService {

    /**
     * Loader of the latest load or save; volatile because onStartCommand and onDestroy read it on
     * the main thread while onHandleIntent replaces it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Builder of the latest expand, shared across threads the same way as loader so a cancel can
     * reach it mid-build.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Static, so the playlist set here outlives the service instance and getCurrentPlaylist still
     * returns it after the service stops, for as long as the process lives.
     */
    private static Playlist currentPlaylist;

    /**
     * Name of the private preferences file whose "STATUS" key holds the persisted status.
     */
    static final String PREFERENCES_NAME = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203485.PlaylistManager";

    public static final String ACTION_LOAD = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203485.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203485.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203485.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203485.PlaylistManager.action.CANCEL";

    public static final String EXTRA_FILENAME = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_FILES_RES_ID = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203485.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203485.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203485.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203485.PlaylistManager.broadcast.ERROR";

    /**
     * In-memory copy of the last value passed to setStatus; broadcasts read it to fill
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by ACTION_CANCEL and never cleared in this class, so any later LOAD or EXPAND handled by
     * the same instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus of any instance, even one
     * already destroyed, and gives UNKNOWN when nothing has been written yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;

        PlaylistStatus status = defaultStatus;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", defaultStatus.name()));
            }
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Sends the current status name as EXTRA_STATUS, so callers must call setStatus before this to
     * say which failure happened; filename and playlist ID are attached only when non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so a caller checking either one
     * sees an expand in progress.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    public Audio203485_PlaylistManager() {
        super("Audio203485_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A loader is not cancelled while the status is SAVING, which leaves a save in progress
     * uninterrupted; otherwise a running or pending loader is switched to CANCEL, and a running or
     * pending expander is always cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Updates memory first, then writes with commit, which is synchronous, so getStatus called
     * right afterwards on any thread sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns null if the file is missing, cannot be read, is stale, or the loader was cancelled
     * or failed. The status tells which case happened; a failed loader gives ERROR_LOADING. If the
     * loader was cancelled, the status is left as it was.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load, so the age is measured from when the request
                // started rather than after the read.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A max age of zero or less turns the check off; with the default 86,400,000
                    // ms, a file stamped 90,000,000 ms ago is STALE, and a timestamp in the future
                    // gives a negative age, which is also STALE.
                    if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the write and falls through to
     * ERROR_SAVING; a successful write returns before that error path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the loader field so that a cancel can reach it; onDestroy leaves it alone
            // while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intent);
                return;
            } catch (IOException e) {
                // After the trace is printed, control falls out of the if and reaches the
                // ERROR_SAVING broadcast below.
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // One day is 24 × 60 × 60 × 1000 = 86,400,000 ms; the L suffix keeps the
                // multiplication in long, and this default applies only when the intent carries no
                // max-age extra.
                long maxAgeMillisecs = 24L * 60 * 60 * 1000;
                maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
                // A null or empty filename is reported as ERROR_LOADING without creating a loader.
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // The cancel checks are needed because loadPlaylist leaves the status
                    // unchanged for a cancelled loader; any cancel signal turns the result into
                    // CANCELLED_LOADING, even if a playlist came back.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            if (playlist != null) {
                                // Only a successful load replaces the shared playlist; a stale,
                                // missing or unreadable file leaves the previous one in place.
                                currentPlaylist = playlist;
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(loadedIntent);
                            }
                        } else {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status set by loadPlaylist, such as STALE or NOT_FOUND, goes
                            // along so receivers can tell why nothing was loaded.
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(notLoadedIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expanding builds on the current shared playlist; when there is none, the request
                // fails with ERROR_EXPANDING and no ID.
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist != null) {
                    String playlistID = originalPlaylist.id;
                    int tracksResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving afterwards needs the extra set to true and a filename that is not
                    // empty; a null filename passes this check, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A cancel that came before this request is reported at once, and no expander
                    // is built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                    } else {
                        if (originalPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Assigned to the field before the build starts, so onStartCommand
                                // can cancel it while addTracks and build run.
                                expander = new Playlist.PlaylistBuilder(this, originalPlaylist.id, originalPlaylist.folder);
                                if (expander != null) {
                                    // A cancel that came after the check above finds no expander.
                                    if (cancelled) {
                                        expander.cancel();
                                    }
                                    // The four arrays go to addTracks in file, title, description,
                                    // type order, each read from the resource ID given in the
                                    // intent.
                                    String[] trackFiles = resources.getStringArray(tracksResID);
                                    String[] trackTitles = resources.getStringArray(titlesResID);
                                    String[] trackDescriptions = resources.getStringArray(descriptionsResID);
                                    String[] trackTypes = resources.getStringArray(trackTypesResID);
                                    // Load, shuffle and repeat modes and the class name are copied
                                    // from the original, so the expanded playlist keeps the same
                                    // playback settings.
                                    expander.loadMode = originalPlaylist.loadMode;
                                    expander.shuffleMode = originalPlaylist.shuffleMode;
                                    expander.repeatMode = originalPlaylist.repeatMode;
                                    expander.className = originalPlaylist.className;
                                    playlist = expander.addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported above, when the request arrived after a cancel.
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast goes out, so
                            // receivers that call getCurrentPlaylist see the expanded one.
                            currentPlaylist = playlist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(expandedIntent);
                        }

                        // The save runs after the EXPANDED broadcast and then overwrites the
                        // status with SAVING, followed by SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // A null build result without a cancel is reported as ERROR_EXPANDING with
                        // the original playlist's ID.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the shared current playlist; if none has been loaded or expanded,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread for every start request before the intent is queued, so a cancel
     * takes effect at once; the cancel intent is still queued by super, where onHandleIntent
     * ignores it, and stopSelf leads to onDestroy, which cancels any worker that is still running
     * or pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
