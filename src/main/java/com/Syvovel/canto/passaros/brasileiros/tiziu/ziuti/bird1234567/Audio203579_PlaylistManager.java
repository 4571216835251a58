/*
 * Loads, expands and saves a playlist in answer to LOAD, EXPAND, SAVE and CANCEL intents, which
 * IntentService handles one at a time on its worker thread. A successful load or expand replaces
 * the static current playlist that other code reads through getCurrentPlaylist. Each step records
 * its status in a volatile field and in private shared preferences, so readStatus and the is*
 * helpers can check progress from another context. Results go out as broadcasts: loaded, not
 * loaded, expanded, saved, or an error that carries the status name. CANCEL is caught in
 * onStartCommand on the calling thread, so it can reach the loader or builder that a running job
 * is using.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio203579_PlaylistManager extends IntentService {

    /**
     * Static, so it is shared by every instance of the service and outlives a stopped service
     * while the process lives; only a successful LOAD or EXPAND or a call to setCurrentPlaylist
     * replaces it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read them on another thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistBuilder builder = null;
    /**
     * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;

    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    public Audio203579_PlaylistManager() {

        super("Audio203579_PlaylistManager");
    }

    /**
     * Returns null unless the load neither failed nor was cancelled and the file is recent enough;
     * a maxAgeMillisecs of zero or less turns the age check off. With the default of 86400000 and
     * a file written 10 hours earlier, elapsed is 36000000, which is below the limit, so the
     * playlist is read and marked FRESH.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist playlist = null;

        // Kept in the field before loading starts so that a CANCEL arriving mid-load can set its
        // cancel mode.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {

            try {
                // The time is taken before the load, so a slow load does not add to the file's
                // measured age.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);

                // A cancel without a failure leaves the status at LOADING; onHandleIntent then
                // turns it into CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {

                    // If the loader was cancelled or failed,
                    // the method will return a null playlist.
                    if (loader.hasFailed()) {

                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else {

                    // A negative elapsed value means the saved timestamp lies in the future, and
                    // the next checks treat that as stale.
                    long elapsed = currentTime - loader.timestamp;

                    if (maxAgeMillisecs <= 0) {

                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else if ((elapsed < 0) || (elapsed > maxAgeMillisecs)) {

                        // If the file is older than allowed,
                        // return no playlist.
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {

                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException ex) {

                // This catch must stay ahead of the IOException catch, because
                // FileNotFoundException is a subclass and would otherwise be reported as
                // ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {

                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    @Override
    public void onCreate() {

        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // While the status is SAVING, the loader is the one created by savePlaylist, so it is not
        // flagged for cancellation.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {

            if (loader.isPending() || loader.isRunning()) {

                loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
            }
        }

        // The builder is cancelled whatever the status is.
        if ((builder != null) && (builder.isPending() || builder.isRunning())) {

            builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String action;

        if (intent != null) {

            action = intent.getAction();

            if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203579.PlaylistManager.action.LOAD".equals(action)) {

                // Set before any work so that isLoading, read from another context, reports true
                // for the whole load.
                setStatus(PlaylistStatus.LOADING);

                Playlist playlist = null;

                String filename = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME");
                // If the extra is missing, a loaded file may be at most 86400000 ms old.
                final long maxAgeMillisecs = intent.getLongExtra(
                        "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L
                );

                // In the null case no FILENAME extra goes into the error broadcast, because
                // broadcastError skips null values.
                if ((filename == null) || "".equals(filename)) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {

                    playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // A load that finished is still thrown away if a cancel flag was raised
                    // meanwhile; a cancelled builder left over from an earlier EXPAND in this
                    // instance counts as well.
                    if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist != null) {

                            // Notify receivers.
                            if (playlist != null) {

                                Intent intentObj = new Intent();
                                intentObj.setAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203579.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                intentObj.addCategory(Intent.CATEGORY_DEFAULT);

                                // Stored before the broadcast goes out, so receivers that call
                                // getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;

                                intentObj.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME", filename);

                                sendBroadcast(intentObj);
                            }
                        }
                        else {

                            Intent intentObj = new Intent();
                            intentObj.setAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            intentObj.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here explains the failure, for example STALE when the
                            // file was too old or NOT_FOUND when it was missing.
                            intentObj.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.STATUS", status.name());
                            intentObj.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME", filename);

                            sendBroadcast(intentObj);
                        }
                    }
                }
            }
            else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203579.PlaylistManager.action.EXPAND".equals(action)) {

                Playlist playlist = null;

                setStatus(PlaylistStatus.EXPANDING);

                // A local copy, so a setCurrentPlaylist call during the expand does not change the
                // playlist being expanded.
                Playlist oldPlaylist = currentPlaylist;

                String id = null;

                boolean isSavable = false;
                boolean shouldSave = false;

                if (oldPlaylist != null) {

                    id = oldPlaylist.id;

                    int filesResId =
                                intent.getIntExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILES_RES_ID", 0);

                    int titlesResId =
                                intent.getIntExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TITLES_RES_ID", 0);

                    int descriptionsResId =
                                intent.getIntExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

                    int trackTypesResId =
                                intent.getIntExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String filename =
                            intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME");

                    // A null filename still counts as savable here; savePlaylist then rejects it
                    // and reports ERROR_SAVING.
                    isSavable = !"".equals(filename);

                    shouldSave =
                            intent.getBooleanExtra(
                                    "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false
                            ) && isSavable;

                    // This covers a cancel that arrived before any builder existed, since
                    // onStartCommand had nothing to cancel then.
                    if (cancelled) {

                        playlist = null;

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    }
                    else {

                        if (oldPlaylist != null) {

                            Resources res = getResources();

                            if (res != null) {

                                // Stored in the field so that onStartCommand and onDestroy can
                                // cancel it while it builds.
                                builder =
                                        new Playlist.PlaylistBuilder(this,
                                                            oldPlaylist.id,
                                                            oldPlaylist.folder
                                        );

                                if (builder != null) {
                                    // A cancel that came after the check above finds no builder.
                                    if (cancelled) {
                                        builder.cancel();
                                    }

                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);

                                    // The expanded playlist keeps the old id, folder, load, shuffle
                                    // and repeat modes and class name. Only the tracks come from the
                                    // resource arrays.
                                    builder.loadMode = oldPlaylist.loadMode;
                                    builder.shuffleMode = oldPlaylist.shuffleMode;
                                    builder.repeatMode = oldPlaylist.repeatMode;
                                    builder.className = oldPlaylist.className;

                                    // The four arrays go in together, so they are presumably
                                    // parallel, entry for entry.
                                    playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                }

                // The outcome is judged here after the build: a missing old playlist first, then a
                // builder cancel, then whether a playlist was built.
                if (oldPlaylist == null) {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else if ((builder != null) && builder.isCancelled()) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                }
                else {

                    if (playlist != null) {

                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {

                            // Notify receivers.
                            Intent intentObj = new Intent();
                            intentObj.setAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203579.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intentObj.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced before the broadcast, as in LOAD, so receivers read the
                            // expanded playlist.
                            currentPlaylist = playlist;

                            intentObj.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            sendBroadcast(intentObj);
                        }

                        // A save moves the status on from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING, and it sends its own broadcast after the expanded one.
                        if (shouldSave) {

                            if (isSavable) {

                                savePlaylist(playlist, intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME"));
                            }
                        }
                    }
                    else if (status != PlaylistStatus.CANCELLED_EXPANDING) {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
            }
            else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203579.PlaylistManager.action.SAVE".equals(action)) {

                // Set here as well, because savePlaylist sets SAVING only after its null checks
                // pass; a null current playlist therefore still goes SAVING and then ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME");

                savePlaylist(currentPlaylist, filename);
            }
            else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203579.PlaylistManager.action.CANCEL".equals(action)) {

                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            String action = intent.getAction();

            if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203579.PlaylistManager.action.CANCEL".equals(action)) {

                // This runs when the intent is delivered, not when its turn in the worker queue
                // comes, so the flag reaches a job that is already running.
                cancelled = true;

                if (loader != null) {

                    loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
                }

                if (builder != null) {

                    builder.cancel();
                }

                stopSelf();
            }
        }

        // The super call queues every intent for onHandleIntent, CANCEL included.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Success returns early after the SAVED broadcast; a null playlist, a null or empty filename,
     * or an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if ( ! ((playlist == null) || (filename == null) || "".equals(filename))) {

            setStatus(PlaylistStatus.SAVING);

            // This replaces the loader field, which is why onDestroy checks for SAVING before it
            // cancels the loader.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {

                try {

                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    Intent intentObj = new Intent();
                    intentObj.setAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203579.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intentObj.addCategory(Intent.CATEGORY_DEFAULT);
                    intentObj.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intentObj);

                    return;
                }
                catch (IOException ex) {

                    ex.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Writes the status to the field and to preferences; commit writes synchronously, so a
     * readStatus right after this sees the new value.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;

        SharedPreferences prefs =
                getSharedPreferences("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203579.PlaylistManager", MODE_PRIVATE);

        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {

                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been written yet, for example before the first intent
     * runs.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
                contextWrapper.getSharedPreferences("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203579.PlaylistManager", MODE_PRIVATE);

        if ((prefs != null) && prefs.contains("STATUS")) {

            result =
                    PlaylistStatus.valueOf(
                            prefs.getString(
                                    "STATUS",
                                    PlaylistStatus.UNKNOWN.name()
                            )
                    );
        }

        return result;
    }

    /**
     * The STATUS extra carries the current status, so callers set the failure status before they
     * call this.
     */
    private void broadcastError(
            String filename,
            String playlistId
    ) {

        Intent intentObj = new Intent();
        intentObj.setAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203579.PlaylistManager.broadcast.ERROR");
        intentObj.addCategory(Intent.CATEGORY_DEFAULT);
        intentObj.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {

            intentObj.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {

            intentObj.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        sendBroadcast(intentObj);
    }

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {

        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {

        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading too, so callers wait while either a load or an expand is
     * running.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {

        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as saving as well, since an expand can end with a save of the result.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {

        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
}
