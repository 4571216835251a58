/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome by broadcast. A load reads a saved playlist and accepts it only if its
 * timestamp is within the requested age. An expand builds a new playlist from the current one plus
 * tracks named by four string-array resources, and can save the result. The resulting playlist is
 * kept in a static field shared with the rest of the app. Each PlaylistStatus is kept on the
 * instance and in private shared preferences, so static helpers can query progress. A CANCEL
 * intent is caught in onStartCommand, which sets flags and cancels the active loader or builder;
 * the worker checks these once its work returns.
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

public class Audio203432_PlaylistManager extends IntentService {
    private static final String PREFS_FILENAME = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203432.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    private static final String ACTION_LOAD = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203432.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203432.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203432.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203432.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILENAME = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_AUDIO_FILES_RES_ID = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_AUDIO_TITLES_RES_ID = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_AUDIO_DESCRIPTIONS_RES_ID = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_AUDIO_TRACK_TYPES_RES_ID = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203432.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203432.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203432.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203432.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203432.PlaylistManager.broadcast.ERROR";
    /**
     * 86,400,000 ms; it is the load age limit used when the intent carries no max-age extra.
     */
    private static final long MILLISECONDS_PER_DAY = 24 * 60 * 60 * 1000;

    public Audio203432_PlaylistManager() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Audio203432_PlaylistManager");
    }

    /**
     * Static, so it is shared by all service instances and readable without one; it is set after a
     * successful load or expand.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is not found or hits an
     * IOException. On cancel the status is left as the caller set it; on failure it becomes
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge_millisecs) {
        // The new loader is stored in the field, not a local, so onStartCommand and onDestroy can
        // cancel it while load() is blocked on this worker thread.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before load() runs, so load time is not counted in the age.
                // Example: default max 86,400,000 ms and a timestamp 7,200,000 ms old gives FRESH.
                long now_millisecs = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age_millisecs = now_millisecs - loader.timestamp;
                    // A max age of zero or less turns the age check off. A negative age, from a
                    // timestamp later than now, always counts as STALE.
                    if (maxAge_millisecs <= 0 || (age_millisecs >= 0 && age_millisecs <= maxAge_millisecs)) {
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
     * Reads the persisted status rather than an instance field, so callers without the service
     * instance see the latest value; it returns UNKNOWN when nothing was stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings;

        settings = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all fall through to
     * ERROR_SAVING and an error broadcast; only success returns early with PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set before the loader is replaced so that onDestroy, which skips
            // cancelling while SAVING, lets the write finish.
            setStatus(PlaylistStatus.SAVING);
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
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendBroadcastError(filename, null);
    }

    /**
     * The instance field feeds the status extras of this service's broadcasts. commit() writes
     * synchronously, so a static getStatus call made right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the current status field, so callers must call setStatus before
     * this. The filename and id extras are added only when non-null.
     */
    private void sendBroadcastError(String filename, String playlist_id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running save is left alone; any other pending or running load is switched to cancel
        // mode, and any expansion is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole load.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECONDS_PER_DAY);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge_millisecs);

                    // A cancel may have come through the flag set in onStartCommand or through the
                    // loader or builder themselves. loadPlaylist leaves the status untouched on
                    // cancel, so CANCELLED_LOADING is set here.
                    if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendBroadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static current playlist is replaced only on a successful load,
                            // never on a stale, missing or failed one.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(loadedIntent);
                        }
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status left by loadPlaylist, such as STALE or NOT_FOUND, tells
                        // receivers why nothing was loaded.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(notLoadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendBroadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Taking a snapshot of the static field fixes the base for the whole expansion,
                // even if setCurrentPlaylist runs meanwhile.
                final Playlist basePlaylist = currentPlaylist;

                if (basePlaylist != null) {
                    final String basePlaylist_id = basePlaylist.id;
                    // Each resource id defaults to 0 when missing, so the caller must supply all
                    // four array ids for getStringArray to find them.
                    final int filesResId = intent.getIntExtra(EXTRA_AUDIO_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_AUDIO_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_AUDIO_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_AUDIO_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag set and a filename other than empty. A null filename
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean shouldSave = (!"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendBroadcastError(null, basePlaylist.id);
                    } else if (basePlaylist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(this, basePlaylist.id, basePlaylist.folder);

                            if (expander != null) {
                                // A cancel that came after the check above finds no expander.
                                if (cancelled) {
                                    expander.cancel();
                                }
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The expanded playlist inherits the base playlist's load, shuffle
                                // and repeat modes and class name; only the tracks differ.
                                expander.loadMode = basePlaylist.loadMode;
                                expander.shuffleMode = basePlaylist.shuffleMode;
                                expander.repeatMode = basePlaylist.repeatMode;
                                expander.className = basePlaylist.className;
                                expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // This is checked after build() because a cancel from onStartCommand can land
                    // while tracks are being added.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendBroadcastError(null, basePlaylist_id);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(expandedIntent);
                        }
                        // The save runs only after the EXPANDED broadcast, so receivers see the
                        // expansion before any SAVED or save error.
                        if (shouldSave) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendBroadcastError(null, basePlaylist_id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendBroadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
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

    /**
     * Static and shared across instances; read and written on the worker thread and through the
     * static accessors.
     */
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent and read by the worker between steps.
     */
    private volatile boolean cancelled;
}
