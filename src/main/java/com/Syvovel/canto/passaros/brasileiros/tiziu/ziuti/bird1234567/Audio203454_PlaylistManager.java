/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread. LOAD reads a
 * playlist file into a process-wide static field, EXPAND rebuilds that stored playlist with tracks
 * from string-array resources and may save it, and SAVE writes the stored playlist to a file. Each
 * step writes a PlaylistStatus both to a field and to shared preferences, where static helpers can
 * read it from any component. Results go out as broadcasts, and error broadcasts carry the status
 * name as the reason. A CANCEL intent is caught in onStartCommand on the main thread, which flags
 * the running loader or builder through volatile fields.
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

public class Audio203454_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance for as long as the process lives. LOAD and
     * EXPAND set it, and EXPAND and SAVE read it.
     */
    private static Playlist loadedPlaylist;

    /**
     * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
     * them on the worker thread. Once set, cancelled stays set for the life of this instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status; broadcastError reports this value, while other components
     * read the persisted copy through readStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader or builder currently in use, kept here so a CANCEL or onDestroy on the main
     * thread can reach it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    public Audio203454_PlaylistManager() {
        super("Audio203454_PlaylistManager");
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns the read playlist only when the load succeeds and the file is fresh enough; every
     * other outcome returns null. The caller learns why from status (STALE, NOT_FOUND,
     * ERROR_LOADING) or, after a cancel, from the loader, since a cancel leaves status at LOADING.
     * A maxAgeMillis of zero or less turns the age check off.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        Playlist.PlaylistLoader l = new Playlist.PlaylistLoader();
        // Stored in the field before loading so a CANCEL arriving mid-load can set its cancel
        // mode.
        loader = l;
        if (l != null) {
            try {
                // Taken before load runs, so age is measured from when the load began.
                long now = System.currentTimeMillis();
                loader.load(Audio203454_PlaylistManager.this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // A cancellation is reported by the caller.
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                long age = now - loader.timestamp;
                // Example: maxAge 86400000 with a timestamp two days old gives age 172800000, over
                // the limit, so STALE; a timestamp ahead of the clock gives a negative age and is
                // STALE too. A stale file is never read.
                if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.read(Audio203454_PlaylistManager.this);
                    setStatus(PlaylistStatus.FRESH);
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
     * Writes playlist to filename and reports SAVED with a PLAYLIST_SAVED broadcast, or
     * ERROR_SAVING with an error broadcast. A null playlist, or a null or empty filename, fails
     * before anything is written.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a CANCEL during the save reaches this loader;
            // onDestroy leaves it alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(Audio203454_PlaylistManager.this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203454.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the field, then the preferences file that readStatus uses. Because commit writes
     * synchronously, readStatus sees the new value once this returns. Both methods must use the
     * same file name and the STATUS key.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203454.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted status and returns UNKNOWN when no value is stored. The stored text goes
     * to valueOf, so a name that matches no constant throws IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203454.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Sends the ERROR broadcast with the current status field as its reason, so callers must call
     * setStatus first. The filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203454.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * These helpers answer from the persisted status, so they report the last status written even
     * after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override public void onCreate() {
        super.onCreate();
    }

    /**
     * Unless a save is running, a running or pending loader is switched to CANCEL mode. An
     * expander that is still working is cancelled whatever the status.
     */
    @Override public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isRunning() || loader.isPending())) {
                loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
            }
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time in arrival order; a null
     * intent is ignored.
     */
    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            boolean save;
            String action = intent.getAction();
            if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203454.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is written first, so isLoadingOrExpanding reports true for the whole
                // load, including the filename check below.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME");
                // default maximum age: one day
                long maxAge = intent.getLongExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a playlist read just before a
                    // CANCEL is dropped and CANCELLED_LOADING is reported instead.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        setLoadedPlaylist(playlist);
                        broadcastPlaylistLoaded(filename);
                    } else {
                        // No playlist and no cancel: status already gives the cause (STALE,
                        // NOT_FOUND or ERROR_LOADING), and this broadcast passes it on.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203454.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203454.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // EXPAND works on the playlist kept by an earlier LOAD or setLoadedPlaylist, and
                // without one it fails at once.
                Playlist currentPlaylist = getLoadedPlaylist();
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // Kept here so the later broadcasts can name the playlist whatever the builder
                    // returns.
                    String playlistId = currentPlaylist.id;
                    // A missing id extra leaves 0, which names no resource, so getStringArray
                    // below throws Resources.NotFoundException; callers must pass all four ids.
                    int filesResId = intent.getIntExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME");
                    // Saving needs SAVE_AFTER_EXPANDING set and a filename that is not empty. A
                    // null filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    save = !"".equals(filename) && intent.getBooleanExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new builder keeps the id, folder and settings of the current
                            // playlist, and only the tracks come from the resource arrays.
                            expander = new Playlist.PlaylistBuilder(this, currentPlaylist.id, currentPlaylist.folder);
                            if (expander == null) {
                                playlist = null;
                            } else {
                                // A cancel that came after the check above finds no expander.
                                if (cancelled) {
                                    expander.cancel();
                                }
                                String[] filePaths = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(trackTypesResId);
                                expander.loadMode = currentPlaylist.loadMode;
                                expander.shuffleMode = currentPlaylist.shuffleMode;
                                expander.repeatMode = currentPlaylist.repeatMode;
                                expander.className = currentPlaylist.className;
                                playlist = expander.addTracks(filePaths, titles, descriptions, types).build();
                            }
                        }
                    }
                    // A cancel that reached the builder wins over any playlist it returned.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // EXPANDED is set and broadcast before saving, so the expanded playlist is
                        // announced even if the save that follows fails.
                        setStatus(PlaylistStatus.EXPANDED);
                        setLoadedPlaylist(playlist);
                        broadcastPlaylistExpanded(playlist);
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203454.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever the static field holds, so SAVE depends on an earlier LOAD,
                // EXPAND or setLoadedPlaylist.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getLoadedPlaylist();
                String filename = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203454.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued for the worker, so
     * CANCEL takes effect while an earlier intent is still being handled.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203454.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which also cancels a running loader unless a save
                // is in progress.
                stopSelf();
            }
        }
        // The CANCEL intent is still handed to super and so is queued; its branch in
        // onHandleIntent then does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Carries only the filename; the playlist itself is in the static field, set just before this
     * call.
     */
    private void broadcastPlaylistLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203454.PlaylistManager.broadcast.PLAYLIST_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Carries only the playlist id; the expanded playlist is already in the static field.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203454.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        sendBroadcast(broadcastIntent);
    }
}
