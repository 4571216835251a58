package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A {@link android.app.IntentService} subclass for playlist operations. It can load, expand and save playlists.
 * Expanding builds a full playlist from string-array resources.
 * This service accepts several types of {@link Intent}
 * <ul>
 * <li> LOAD : load a playlist from a file</li>
 * <li> SAVE : save the current playlist to the file named in the passed in Intent extras</li>
 * <li> EXPAND : take the current playlist and expand it into a full playlist using the resource arrays named in the passed in Intent extras</li>
 * <li> CANCEL : cancel a playlist operation</li>
 * </ul>
 * Each of these Intents results in Broadcast intents being sent by this service to indicate success and error conditions. The broadcast intents
 * are as follows
 * <ul>
 * <li> PLAYLIST_LOADED : Sent if the requested playlist was able to be loaded from an existing playlist file</li>
 * <li> PLAYLIST_NOT_LOADED : Sent if the playlist could not be loaded, e.g. the playlist file does not exist or the requested playlist has gone "stale"
 * (according to the MAX_AGE_MILLISECS extra supplied with the LOAD request)</li>
 * <li> PLAYLIST_EXPANDED : Sent if expanding a playlist was successful. If the EXPAND request had the SAVE_AFTER_EXPANDING extra set to true, then
 * the playlist is saved afterwards</li>
 * <li> PLAYLIST_SAVED : Sent when a playlist has successfully been saved</li>
 * <li> ERROR : Send in response to various error conditions. Check the Extras attached to this Intent to pinpoint the problem!</li>
 * </ul>
 */
public class Audio203503_PlaylistManager extends IntentService {

    /**
     * Current playlist
     */
    private static Playlist currentPlaylist;
    /**
     * Builder of the playlist currently being expanded (if applicable), cancelled in {@link #onDestroy()}
     * and on a CANCEL request
     */
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Loader of the playlist currently being loaded or saved (if applicable), cancelled in {@link #onDestroy()}
     * and on a CANCEL request
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * If true, interrupt the currently active Playlist operation
     */
    private volatile boolean cancelled;
    /**
     * Most recent status of this service.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Constructs a new Audio203503_PlaylistManager IntentService
     */
    public Audio203503_PlaylistManager() {
        // The name is used for the IntentService worker thread that runs onHandleIntent.
        super("Audio203503_PlaylistManager");
    }

    /**
     * Gets the current playlist
     *
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Loads the specified playlist from file. If the playlist has not been modified within maxAgeMilliSecs it is
     * considered stale and not returned.
     *
     * @param filename          filename of playlist to load
     * @param maxAgeMilliSecs   maximum age of the playlist, in milliseconds
     * @return the loaded playlist, or null if the playlist is not found, there was an error loading, or the playlist was stale
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist p = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Time is taken before loading, so the age is measured from when this request
                // started.
                long msnow = System.currentTimeMillis();
                loader.load(this, filename);

                // A cancelled load returns null without a status change, so the caller can report
                // the cancellation. A failed load returns null with status ERROR_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // A negative difference means the file's modification time is later than the
                // request time. Both that case and an age over the limit count as stale; a limit
                // of 0 or less turns the check off. Example: a file written 25 hours ago gives
                // 90000000 ms, which is over the default 86400000 ms (24 h), so it is STALE.
                long diffMs = msnow - loader.timestamp;
                if (maxAgeMilliSecs > 0 && (diffMs < 0 || diffMs > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    p = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Returns the last recorded status of the playlist manager. This value is updated throughout the lifecycle of the service.
     * Note: The status is saved to the playlist manager's SharedPreferences
     *
     * @param context A context (used when retrieving SharedPreferences)
     * @return the last known status of the playlist manager
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // The status is read from SharedPreferences rather than from the service field, so any
        // component with a context can query it. valueOf throws if the stored name matches no
        // PlaylistStatus constant.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // The file name must match the one in setStatus.
        SharedPreferences prefs = context.getSharedPreferences(
                "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203503.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String sStatus = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(sStatus);
        }
        return result;
    }

    /**
     * Sets the current playlist
     *
     * @param cp current playlist
     */
    static void setCurrentPlaylist(Playlist cp) {
        currentPlaylist = cp;
    }

    /**
     * Persists the specified playlist to disk
     *
     * @param p the playlist to persist
     * @param destFile destination filename for playlist
     */
    private void savePlaylist(Playlist p, String destFile) {

        // Starts as true, so every path except a finished save ends in ERROR_SAVING: a null
        // playlist, a null or empty filename, or an IOException.
        boolean error = true;
        if (p != null && destFile != null && !"".equals(destFile)) {
            // SAVING is set before the write so that onDestroy leaves the loader's cancel mode
            // alone and isSavingOrExpanding reports it.
            setStatus(PlaylistStatus.SAVING);

            // The loader is kept in the field so onStartCommand and onDestroy can reach it while
            // save runs.
            loader = new Playlist.PlaylistLoader(p);
            if (loader == null)
                return;
            try {
                loader.save(this, destFile);

                error = false;
                setStatus(PlaylistStatus.SAVED);
                Intent intentPlaylistSaved = new Intent();
                intentPlaylistSaved.setAction(
                        "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203503.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intentPlaylistSaved
                        .addCategory(Intent.CATEGORY_DEFAULT);
                intentPlaylistSaved.putExtra(
                        "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME",
                        destFile);
                sendBroadcast(intentPlaylistSaved);

            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        if (error) {
            // broadcastError reads this.status, so the status must be set before it is called.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(destFile, null);
        }
    }

    /**
     * Sets the status of the playlist. Note: The status is persisted to the playlist manager's SharedPreferences
     *
     * @param newStatus value
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field feeds broadcast extras in this instance. commit() writes synchronously, so the
        // static getters see the new value as soon as this returns.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(
                "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203503.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error message, optionally included the relevant filename or playlist id
     *
     * @param filename name of relevant playlist file
     * @param playlistId id of relevant playlist
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intentError = new Intent();
        intentError
                .setAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203503.PlaylistManager.broadcast.ERROR");
        intentError.addCategory(Intent.CATEGORY_DEFAULT);
        intentError
                .putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.STATUS",
                        this.status.name());
        // Filename and playlist id are added only when non-null, so receivers must handle them
        // being absent. The status extra is always present.
        if (filename != null) {
            intentError.putExtra(
                    "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intentError.putExtra(
                    "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }

        sendBroadcast(intentError);
    }

    /**
     * Indicates whether the playlist is currently being expanded
     *
     * @param context the context to use when looking up the status from SharedPreferences
     * @return true if the status of the manager is EXPANDING
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus ps = getStatus(context);
        return (ps == PlaylistStatus.EXPANDING);
    }

    /**
     * Indicates whether we are currently loading or expanding
     *
     * @param context the context to use when checking the status from SharedPreferences
     * @return true if the status of the manager is either EXPANDING or LOADING
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus ps = getStatus(context);
        return (ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING);
    }

    /**
     * Indicates whether we are currently expanding or saving a playlist
     *
     * @param context the context to use when checking the status from SharedPreferences
     * @return true if the status is either EXPANDING or SAVING
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus ps = getStatus(context);
        return (ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // While SAVING, the loader's cancel mode is not changed. Otherwise an active load or
        // expand is marked for cancellation when the service is destroyed.
        if ((status != PlaylistStatus.SAVING) &&
                loader != null &&
                (loader.isRunning() || loader.isPending())) {
            loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
        }
        if (builder != null) {
            if (builder.isRunning() || builder.isPending()) {
                builder.cancel();
            }
        }
        super.onDestroy();
    }

    /* (non-Javadoc)
     *
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on one worker thread, one intent at a time, in the order
        // received.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203503.PlaylistManager.action.LOAD"
                    .equals(action)) {
                Playlist p = null;
                setStatus(PlaylistStatus.LOADING);

                String filename = intent
                        .getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms (24 hours) when the extra is missing.
                long maxAgeMilliSecs = intent
                        .getLongExtra(
                                "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    p = loadPlaylist(filename, maxAgeMilliSecs);

                    // Cancellation can come from the service flag, the loader, or a builder left
                    // over from an earlier EXPAND in this instance. Any one of these turns the
                    // result into CANCELLED_LOADING.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (builder == null || !builder.isCancelled())) {
                        boolean error = true;
                        if (p != null) {
                            if (p != null) {
                                error = false;
                                Intent intentPlaylistLoaded = new Intent();
                                intentPlaylistLoaded
                                        .setAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203503.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                intentPlaylistLoaded
                                        .addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is replaced only on success, and before the
                                // broadcast, so receivers calling getCurrentPlaylist get the new
                                // one. A stale or missing file keeps the previous one.
                                setCurrentPlaylist(p);
                                intentPlaylistLoaded.putExtra(
                                        "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME",
                                        filename);
                                sendBroadcast(intentPlaylistLoaded);
                            }
                        }
                        if (error) {
                            Intent intentPlaylistNotLoaded = new Intent();
                            intentPlaylistNotLoaded
                                    .setAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            intentPlaylistNotLoaded
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why loading failed: STALE, NOT_FOUND,
                            // or ERROR_LOADING.
                            intentPlaylistNotLoaded.putExtra(
                                    "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.STATUS",
                                    this.status.name());
                            intentPlaylistNotLoaded.putExtra(
                                    "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME",
                                    filename);
                            sendBroadcast(intentPlaylistNotLoaded);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203503.PlaylistManager.action.EXPAND"
                    .equals(action)) {
                Playlist newPlaylist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND builds on the static current playlist. Without an earlier successful LOAD
                // or EXPAND in this process, it ends in ERROR_EXPANDING with no ids.
                Playlist baseList = getCurrentPlaylist();
                if (baseList != null) {
                    String baseListId = baseList.id;
                    // A missing resource id extra yields 0, which is not a valid resource id, so
                    // getStringArray throws Resources.NotFoundException.
                    int fileNamesResId = intent.getIntExtra(
                            "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(
                            "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                            "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent
                            .getIntExtra(
                                    "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                    0);
                    String filename = intent
                            .getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // Only an empty filename disables saving. A null filename still reads the
                    // flag, and savePlaylist then rejects it with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent
                                .getBooleanExtra(
                                        "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                        false);
                    }
                    // The flag is checked once, before building. A CANCEL that arrives during the
                    // build reaches the builder through builder.cancel() instead.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, baseList.id);
                    } else {
                        if (baseList != null) {
                            Resources res = getResources();
                            if (res != null) {
                                builder = new Playlist.PlaylistBuilder(
                                        this, baseList.id, baseList.folder);
                                if (builder != null) {
                                    // A cancel that came after the check above finds no builder.
                                    if (cancelled) {
                                        builder.cancel();
                                    }
                                    String[] fileNames = res
                                            .getStringArray(fileNamesResId);
                                    String[] titles = res
                                            .getStringArray(titlesResId);
                                    String[] descs = res
                                            .getStringArray(descriptionsResId);
                                    String[] trackTypes = res
                                            .getStringArray(trackTypesResId);
                                    // The modes and the owner class are copied from the base
                                    // playlist so the expanded playlist keeps them.
                                    builder.loadMode = baseList.loadMode;
                                    builder.shuffleMode = baseList.shuffleMode;
                                    builder.repeatMode = baseList.repeatMode;
                                    builder.className = baseList.className;

                                    newPlaylist = builder.addTracks(
                                            fileNames, titles, descs, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }
                    // A cancel before building was reported above. Builder cancellation is
                    // checked next, so a cancelled build is reported as cancelled even if build()
                    // returned a playlist.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // already reported
                    } else if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, baseListId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Make the new playlist the current one and broadcast its id
                        if (newPlaylist != null) {
                            Intent intentPlaylistExpanded = new Intent();
                            intentPlaylistExpanded
                                    .setAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203503.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intentPlaylistExpanded
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(newPlaylist);
                            intentPlaylistExpanded
                                    .putExtra(
                                            "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.PLAYLIST_ID",
                                            newPlaylist.id);
                            sendBroadcast(intentPlaylistExpanded);
                        }

                        // Saving runs after PLAYLIST_EXPANDED is sent, so receivers see that
                        // broadcast before PLAYLIST_SAVED or the save error.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, baseListId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203503.PlaylistManager.action.SAVE"
                    .equals(action)) {
                // savePlaylist sets SAVING again after validating its arguments. Setting it here
                // also covers a null playlist or filename.
                setStatus(PlaylistStatus.SAVING);
                String destFile = intent
                        .getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME");
                savePlaylist(getCurrentPlaylist(), destFile);
            } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203503.PlaylistManager.action.CANCEL"
                    .equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued. This lets CANCEL act
        // at once instead of waiting behind the running operation, and it is why the shared fields
        // are volatile.
        if ((intent != null) && ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203503.PlaylistManager.action.CANCEL"
                .equals(intent.getAction()))) {
            // Nothing in this class resets the flag, so it stays true for the rest of this service
            // instance.
            cancelled = true;
            if (loader != null)
                loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
            if (builder != null)
                builder.cancel();
            // stopSelf() without a start id stops the service whatever requests are still queued,
            // and onDestroy then runs.
            stopSelf();
        }
        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
