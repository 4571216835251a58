/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread. Each
 * outcome is reported by broadcast, and progress is recorded as a PlaylistStatus both in a field
 * and in private SharedPreferences, so other components can poll it through readStatus and the is…
 * helpers. A LOAD reads a stored playlist and, if it is fresh enough, makes it the shared
 * currentPlaylist. An EXPAND builds a new playlist from the current one plus four string-array
 * resources and may save it, while a SAVE writes currentPlaylist to a file. CANCEL is caught in
 * onStartCommand on the main thread, so it can reach the running loader or builder through shared
 * volatile fields.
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

public class Audio203508_PlaylistManager
        extends IntentService {


    // actions
    private static final String ACTION_LOAD =
            "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203508.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203508.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567" +
                    ".Audio203508.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567" +
                    ".Audio203508.PlaylistManager.action.CANCEL";


    // broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203508.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203508.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203508.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203508.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203508.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";


    // extra data
    private static final String EXTRA_FILENAME =
            "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID =
            "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
            "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.MAX_AGE_MILLISECS";


    // shared preference id
    private static final String SHARED_PREFERENCE_ID =
            "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203508.PlaylistManager";
    private static final String SHARED_PREFERENCE_KEY_STATUS =
            "STATUS";


    // shared data
    private static Playlist currentPlaylist = null;

    /**
     * currentPlaylist is static, so it outlives each service instance and is what EXPAND and SAVE
     * read; LOAD and a successful EXPAND replace it before broadcasting.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    // fields
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * loader and expander hold the job now running so onStartCommand and onDestroy, on the main
     * thread, can cancel it while onHandleIntent blocks on the worker thread; volatile makes each
     * assignment visible across those threads.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only by CANCEL and never cleared in this class, so once set, every later LOAD or EXPAND
     * handled by this instance reports as cancelled.
     */
    private volatile boolean cancelled;


    /**
     * The string names the IntentService worker thread.
     */
    public Audio203508_PlaylistManager() {
        super("Audio203508_PlaylistManager");
    }


    // ==========================================================
    // methods
    // ==========================================================

    private void setStatus(PlaylistStatus status) {
        // The field feeds this instance's broadcasts and onDestroy, and the name is persisted with
        // commit, which writes before returning, so readStatus from another component sees the new
        // value.
        this.status = status;
        SharedPreferences sharedPreferences =
                getSharedPreferences(SHARED_PREFERENCE_ID, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor ed = sharedPreferences.edit();
            if (ed != null) {
                ed.putString(SHARED_PREFERENCE_KEY_STATUS, status.name());
                ed.commit();
            }
        }
    }


    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException. The value persists after
     * the service stops, so it is the last status written, not proof that a job is running.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences(SHARED_PREFERENCE_ID, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(SHARED_PREFERENCE_KEY_STATUS)) {
                status = PlaylistStatus.valueOf(
                                        sharedPreferences.getString(
                                                SHARED_PREFERENCE_KEY_STATUS,
                                                PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }


    /**
     * True only for EXPANDING; every other stored status, including UNKNOWN, gives false.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean expanding = false;
        PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.EXPANDING) {
            expanding = true;
        }
        return expanding;
    }


    /**
     * SAVING and EXPANDING both count, since an EXPAND with the save flag moves on to SAVING
     * before it finishes.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        boolean savingOrExpanding = false;
        PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING) {
            savingOrExpanding = true;
        }
        return savingOrExpanding;
    }


    /**
     * LOADING and EXPANDING count; a finished load leaves FRESH, STALE, NOT_FOUND or an error
     * state and gives false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        boolean loadingOrExpanding = false;
        PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING) {
            loadingOrExpanding = true;
        }
        return loadingOrExpanding;
    }


    /**
     * EXTRA_STATUS takes the status field at send time, so callers set the final status first.
     * filename and playlistId are added only when non-null, letting receivers tell a load or save
     * failure (filename) from an expand failure (playlistId).
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }


    /**
     * Returns the playlist only when the loader succeeds and its timestamp is within the age
     * limit. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or leaves
     * the caller's LOADING in place when the loader was cancelled.
     */
    private Playlist loadPlaylist(String filename, long loadedPlaylistMaxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is taken before load, so the time the load itself takes does not count
                // toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A max age of zero or less turns the check off. Example: a limit of 86400000
                    // and a timestamp 90000000 ms before now give age 90000000 > limit, so STALE
                    // and null; a timestamp after now gives a negative age, also STALE.
                    if (loadedPlaylistMaxAgeMillis > 0 && (age < 0 || age > loadedPlaylistMaxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its superclass IOException so a missing
                // file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }


    /**
     * A null playlist, null filename or empty filename skips the write and reports ERROR_SAVING.
     * On success the status becomes SAVED and PLAYLIST_SAVED is broadcast with the filename; the
     * early return keeps that path from reaching the error report below.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now wraps the playlist being saved; onDestroy leaves it running
            // because the status is SAVING.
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
                e.printStackTrace();
                // fall through
            }
        }
        // Reached on invalid input or after an IOException; the status is set before
        // broadcastError so the broadcast carries ERROR_SAVING.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    // ==========================================================
    // public methods
    // ==========================================================

    @Override
    public void onCreate() {
        super.onCreate();
    }


    /**
     * A loader is cancelled only when no save is in progress, so destroying the service mid-save
     * lets the write go on; a running or pending builder is cancelled whatever the status.
     */
    @Override
    public void onDestroy() {
        // cancel any running operations
        if (status != PlaylistStatus.SAVING) {
            if (loader != null &&
                    (loader.isRunning() || loader.isPending())) {
                loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
            }
        }
        if (expander != null &&
                (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }


    /**
     * IntentService queues each intent for the worker thread, so a CANCEL waiting behind a long
     * job would arrive too late. Handling it here, on the main thread before queuing, sets the
     * flag and cancels the live loader and builder at once. The intent still goes to super, and
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Runs on the worker thread, one intent at a time, dispatching on the action; a null intent or
     * an unknown action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded first so isLoadingOrExpanding is true for the whole load;
                // loadPlaylist then overwrites it unless the load is cancelled.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long loadedPlaylistMaxAgeMillis = intent.getLongExtra(
                                            EXTRA_MAX_AGE_MILLISECS,
                                            86400000L); // one day
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, loadedPlaylistMaxAgeMillis);
                    // Cancellation is checked before the null result, so a cancelled load reports
                    // CANCELLED_LOADING through the error broadcast rather than
                    // PLAYLIST_NOT_LOADED.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) { // no playlist loaded
                        // The broadcast carries the status loadPlaylist left, such as STALE or
                        // NOT_FOUND, so receivers can tell why nothing was loaded.
                        Intent throwAwayIntent = new Intent();
                        throwAwayIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        throwAwayIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        throwAwayIntent.putExtra(EXTRA_STATUS, status.name());
                        throwAwayIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(throwAwayIntent);
                    } else {
                        if (playlist != null) {
                            Intent throwAwayIntent = new Intent();
                            throwAwayIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            throwAwayIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast is sent, so
                            // receivers calling getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            throwAwayIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(throwAwayIntent);
                        }
                    }
                } else {
                    // A null or empty filename never reaches loadPlaylist.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is recorded before currentPlaylist is checked, so even a missing
                // playlist passes through that state before ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                String targetPlaylistId = null;
                int filesRes;
                int titlesRes;
                int descriptionsRes;
                int trackTypesRes;
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    targetPlaylistId = playlist.id;
                    // Each resource id defaults to 0, which names no resource, so getStringArray
                    // throws Resources.NotFoundException unless the caller supplies all four ids.
                    filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check, so with the save flag set it reaches
                    // savePlaylist and ends as ERROR_SAVING; an empty filename turns the save off.
                    boolean saveAfterExpanding =
                            (!"".equals(filename) &&
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    final Playlist expanded;
                    // The flag is read once, so a cancel seen before the build is reported here
                    // and skipped in the outcome chain below.
                    final boolean cancelledBeforeExpanding = cancelled;
                    if (cancelledBeforeExpanding) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, targetPlaylistId);
                        expanded = null; // throw away expanded
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(this, playlist.id, playlist.folder);
                            if (expander != null) {
                                // A cancel that came after the check above finds no expander.
                                if (cancelled) {
                                    expander.cancel();
                                }
                                String[] files = resources.getStringArray(filesRes);
                                String[] titles = resources.getStringArray(titlesRes);
                                String[] descriptions = resources.getStringArray(descriptionsRes);
                                String[] trackTypes = resources.getStringArray(trackTypesRes);
                                // The builder is kept in the expander field so CANCEL or onDestroy
                                // can cancel it while addTracks runs. The id and folder, load mode,
                                // modes and class name are copied from the current playlist.
                                Playlist.PlaylistBuilder builder = expander;
                                builder.loadMode = playlist.loadMode;
                                builder.shuffleMode = playlist.shuffleMode;
                                builder.repeatMode = playlist.repeatMode;
                                builder.className = playlist.className;
                                expanded =
                                        builder
                                                .addTracks(files, titles, descriptions, trackTypes)
                                                .build();
                            } else {
                                expanded = null;
                            }
                        } else {
                            expanded = null;
                        }
                    } else {
                        expanded = null;
                    }
                    // The outcomes are tested in order: cancelled before the build, builder
                    // cancelled during it, no result, success; only the first match sets the
                    // status and broadcasts.
                    if (cancelledBeforeExpanding) {
                        // already reported as CANCELLED_EXPANDING when the job started
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, targetPlaylistId);
                    } else if (expanded == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, targetPlaylistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expanded != null) {
                            Intent throwAwayIntent = new Intent();
                            throwAwayIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            throwAwayIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // As with LOAD, currentPlaylist is replaced before the broadcast,
                            // which carries the expanded playlist's id.
                            currentPlaylist = expanded;
                            throwAwayIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            sendBroadcast(throwAwayIntent);
                        }
                        // Saving moves the status on from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    }
                } else {
                    // Without a current playlist there is nothing to expand; targetPlaylistId is
                    // still null, so the error broadcast has neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, targetPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; a null currentPlaylist or a missing filename
                // ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }


}
