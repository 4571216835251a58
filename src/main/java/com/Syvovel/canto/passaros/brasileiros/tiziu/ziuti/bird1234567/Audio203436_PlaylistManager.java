/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread, and keeps the
 * result in a static field that other classes read through getCurrentPlaylist. Each request passes
 * through onHandleIntent, which records progress with setStatus; that writes a volatile field and
 * private shared preferences, so the static isLoading, isBusy and isExpanding helpers can read it
 * from any context. Outcomes go out as default-category broadcasts carrying the filename or
 * playlist id, and failures add the status name. A cancel intent is caught in onStartCommand on
 * the main thread: it sets a flag and signals the current loader or expander, and onHandleIntent
 * checks both afterwards.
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

public class Audio203436_PlaylistManager extends IntentService {
    /**
     * Preferences file that holds only the persisted status; setStatus writes it and readStatus
     * reads it.
     */
    private static final String PLAYLIST_PREFS_NAME = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203436.PlaylistManager";

    /**
     * The stored value must be a PlaylistStatus constant name, because readStatus parses it with
     * Enum.valueOf.
     */
    private static final String PREF_STATUS = "STATUS";

    public static final String EXTRA_FILENAME = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_PLAYLIST_ID = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_STATUS = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.STATUS";

    /**
     * Read only by ACTION_LOAD; when absent the max age is one day, and zero or less turns off the
     * age check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Honoured only when the filename extra is not the empty string; the expanded playlist is then
     * passed to savePlaylist.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String ACTION_LOAD = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203436.PlaylistManager.action.LOAD";

    public static final String ACTION_EXPAND = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203436.PlaylistManager.action.EXPAND";

    public static final String ACTION_SAVE = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203436.PlaylistManager.action.SAVE";

    /**
     * Acted on in onStartCommand before the intent reaches the queue; onHandleIntent ignores it.
     */
    public static final String ACTION_CANCEL = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203436.PlaylistManager.action.CANCEL";

    public static final String ACTION_PLAYLIST_LOADED = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203436.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203436.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String ACTION_PLAYLIST_EXPANDED = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203436.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String ACTION_PLAYLIST_SAVED = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203436.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String ACTION_ERROR = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203436.PlaylistManager.broadcast.ERROR";

    /**
     * Static, so it outlives each service instance; it is set after a successful load or expand
     * and is the source for ACTION_EXPAND and ACTION_SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and both sides touch this field.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Nothing in this class sets it back to false, so after one cancel the load and expand
     * branches treat every later request on this instance as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status; broadcastError and the not-loaded broadcast read their
     * status name from here, not from preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio203436_PlaylistManager() {
        super("Audio203436_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, and status says which. If the
     * loader reports cancelled without throwing, status is left as the caller set it (LOADING).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // A fresh loader replaces the field on each call, so a cancel from onStartCommand or
        // onDestroy reaches the load in progress.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // playlist loading procedure
                final long nowMillis = System.currentTimeMillis();
                
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example with the default max age of 86,400,000 ms: a timestamp 90,000,000 ms
                    // before now gives an age above the max, so the status is STALE and null is
                    // returned. With a max age of 0 the same file is read and marked FRESH.
                    final long ageMillis = nowMillis - loader.timestamp;

                    // a non-positive max age accepts any age; otherwise a negative
                    // age or one above the max age makes the playlist stale
                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored. The getString default is never used, because
     * contains is checked first.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
                PLAYLIST_PREFS_NAME,
                Context.MODE_PRIVATE
                );
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            readStatus = Enum.valueOf(
                    PlaylistStatus.class,
                    prefs.getString(
                            PREF_STATUS,
                            PlaylistStatus.UNKNOWN.name()
                            )
                    );
        }

        return readStatus;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast, and leaves the loader field unchanged. Otherwise the playlist is written through
     * a new loader and ACTION_PLAYLIST_SAVED is broadcast with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // onDestroy reads this status and skips cancelling the loader while it is SAVING.
        setStatus(PlaylistStatus.SAVING);

        // A cancel that arrives now still sets cancelMode on this save loader, because
        // onStartCommand does not check the status.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                // playlist saving procedure
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent playlistSavedIntent = new Intent();
                playlistSavedIntent.setAction(ACTION_PLAYLIST_SAVED);
                playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSavedIntent.putExtra(
                        EXTRA_FILENAME,
                        filename
                        );
                sendBroadcast(playlistSavedIntent);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field is set first, so a broadcast sent afterwards carries the new name. commit writes
     * synchronously, so readStatus in another component sees the value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(
                PLAYLIST_PREFS_NAME,
                Context.MODE_PRIVATE
                );
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString(
                        PREF_STATUS,
                        newStatus.name()
                        );
                prefsEdit.commit();
            }
        }
    }

    /**
     * Takes the status name from the field, so callers set the status before calling. The filename
     * and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(
                EXTRA_STATUS,
                status.name()
                );
        if (filename != null) {
            errorIntent.putExtra(
                    EXTRA_FILENAME,
                    filename
                    );
        }
        if (playlistId != null) {
            errorIntent.putExtra(
                    EXTRA_PLAYLIST_ID,
                    playlistId
                    );
        }
        sendBroadcast(errorIntent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as loading; for example, a stored EXPANDING makes both isLoading and
     * isBusy true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus readStatus = readStatus(context);
        return (readStatus == PlaylistStatus.LOADING ||
                readStatus == PlaylistStatus.EXPANDING
                );
    }

    /**
     * LOADING alone is not busy: only SAVING or EXPANDING return true.
     */
    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus readStatus = readStatus(context);
        return (readStatus == PlaylistStatus.SAVING ||
                readStatus == PlaylistStatus.EXPANDING
                );
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * The loader is signalled only when it is running or pending and no save is in progress, so a
     * save still finishes. The expander is cancelled whenever it is running or pending.
     */
    @Override
    public void onDestroy() {
        // don't cancel the loader while a save is in progress
        if (status != PlaylistStatus.SAVING &&
                loader != null &&
                (loader.isRunning() || loader.isPending())
          ) {
            loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
        }
        if (expander != null &&
                (expander.isRunning() || expander.isPending())
           ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so an empty or missing
                // filename goes from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24*60*60*1000 = 86,400,000, which fits in an int and widens to
                // long.
                final long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        24 * 60 * 60 * 1000  // a day, in ms
                        );

                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Any of three signals counts as a cancel. The expander check also sees a
                    // cancelled expander left over from an earlier expand on this instance.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent playlistLoadedIntent = new Intent();
                                playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is published before the broadcast so receivers can
                                // call getCurrentPlaylist at once.
                                currentPlaylist = playlist;
                                playlistLoadedIntent.putExtra(
                                        EXTRA_FILENAME,
                                        filename
                                        );
                                sendBroadcast(playlistLoadedIntent);
                            }
                        } else {
                            // Carries the status that loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING, or FRESH if the loader read back null.
                            Intent playlistNotLoadedIntent = new Intent();
                            playlistNotLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            playlistNotLoadedIntent.putExtra(
                                    EXTRA_STATUS,
                                    status.name()
                                    );
                            playlistNotLoadedIntent.putExtra(
                                    EXTRA_FILENAME,
                                    filename
                                    );
                            sendBroadcast(playlistNotLoadedIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                String oldPlaylistId = null;
                Playlist playlist = null;
                // A local snapshot, so a setCurrentPlaylist call during expansion does not change
                // the source partway through.
                final Playlist sourcePlaylist = currentPlaylist;

                if (sourcePlaylist != null) {
                    int filesResId = 0;
                    int titlesResId = 0;
                    int descriptionsResId = 0;
                    int trackTypesResId = 0;
                    String filename = null;
                    boolean saveAfterExpanding = false;

                    oldPlaylistId = sourcePlaylist.id;

                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test. With the flag true,
                    // saveAfterExpanding is true and savePlaylist then rejects the null filename
                    // with ERROR_SAVING.
                    saveAfterExpanding = (!("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // This check covers a cancel that came before the expander was created. That
                    // branch skips the build, so status stays CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    } else if (sourcePlaylist != null) {
                        Resources res = getResources();

                        if (res != null) {
                            // expand the playlist
                            expander = new Playlist.PlaylistBuilder(
                                    this,
                                    sourcePlaylist.id,
                                    sourcePlaylist.folder
                                    );

                            if (expander != null) {
                                // A cancel that came after the check above finds no expander.
                                if (cancelled) {
                                    expander.cancel();
                                }
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Copies the source's modes and class name so the expanded playlist keeps them.
                                expander.loadMode = sourcePlaylist.loadMode;
                                expander.shuffleMode = sourcePlaylist.shuffleMode;
                                expander.repeatMode = sourcePlaylist.repeatMode;
                                expander.className = sourcePlaylist.className;
                                playlist = expander
                                    .addTracks(
                                            files,
                                            titles,
                                            descriptions,
                                            trackTypes
                                      )
                                    .build();
                            }
                        }
                    }

                    // A cancelled expander wins even if build returned a playlist; that result is
                    // dropped and currentPlaylist keeps the source.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the source before the broadcast that
                            // names its id.
                            currentPlaylist = playlist;
                            playlistExpandedIntent.putExtra(
                                    EXTRA_PLAYLIST_ID,
                                    playlist.id
                                    );
                            sendBroadcast(playlistExpandedIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so the status moves on to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    // With no current playlist, oldPlaylistId is still null, so the error
                    // broadcast has no id extra.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever playlist is current; if there is none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each start arrives, so a cancel acts at once instead of waiting
     * behind queued work. The cancel intent is still passed to super, which queues it, and
     * onHandleIntent does nothing with it. stopSelf leads to onDestroy, which signals the loader
     * and expander again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null &&
                ACTION_CANCEL.equals(intent.getAction())
           ) {
            // cancel any running loader or expander and stop the service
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
