/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file and checks its
 * age, SAVE writes the shared current playlist, EXPAND builds a new playlist from four
 * string-array resources and can then save it, and CANCEL is handled early in onStartCommand by
 * flagging the running loader or builder. The static currentPlaylist is the hand-off point: LOAD
 * and EXPAND replace it on success, while SAVE and EXPAND read it. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences under STATUS, so the static
 * getStatus, isLoading, isSaving and isExpanding can query progress from any ContextWrapper.
 * Outcomes go out as broadcast intents in CATEGORY_DEFAULT that carry the filename, playlist id or
 * status name as extras.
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

public class Audio203505_PlaylistManager extends IntentService {

    /**
     * Loader for the current LOAD or SAVE; volatile because onStartCommand and onDestroy set its
     * cancelMode on the main thread while onHandleIntent uses it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Builder for the current EXPAND, shared across threads the same way as playlistFile so that
     * CANCEL and onDestroy can reach it.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    public Audio203505_PlaylistManager() {
        super("Audio203505_PlaylistManager");
    }
    /**
     * Returns the playlist last stored by a successful LOAD or EXPAND, or by setCurrentPlaylist;
     * null until one is stored.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    /**
     * Static, so it outlives each service instance, which IntentService stops once its queue is
     * empty; SAVE and EXPAND work on whatever is here when they run.
     */
    private static Playlist currentPlaylist;

    /**
     * Set only by ACTION_CANCEL in onStartCommand and never cleared, so once set, every later LOAD
     * or EXPAND on this instance is treated as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Last status written by setStatus; broadcasts read this field, while other components read
     * the persisted copy through getStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    @Override
    public void onCreate() {

        super.onCreate();

    }
    /**
     * Returns the loaded playlist, or null when the loader was cancelled or failed, or when the
     * file is stale, missing or unreadable; every null path except cancellation sets a status. The
     * age check runs only when maxFileAgeMilliseconds is positive, so 0 or a negative value
     * accepts a file of any age. Example: with a limit of 86400000 and a timestamp 90000000 ms
     * before now, the age of 90000000 exceeds the limit and STALE is set; a timestamp in the
     * future gives a negative age and is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxFileAgeMilliseconds) {
        Playlist p = null;

        playlistFile = new Playlist.PlaylistLoader();

        if(playlistFile != null){
            try {
                // now is taken before load, so the time spent loading is not counted in the file's
                // age.
                long now = System.currentTimeMillis();

                playlistFile.load(this, filename);

                // A cancel during load returns null without changing status, which leaves the
                // caller to report CANCELLED_LOADING.
                if(playlistFile.isCancelled())
                    return null;

                if(playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }

                long ageOfFileMillis = now - playlistFile.timestamp;

                if(maxFileAgeMilliseconds > 0) {
                    if (ageOfFileMillis < 0 || ageOfFileMillis > maxFileAgeMilliseconds) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }


                p = playlistFile.read(this);
                setStatus(PlaylistStatus.FRESH);
            } catch (FileNotFoundException e){
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);

            }
        }

        return p;
    }
    /**
     * Reads the status written by setStatus and returns UNKNOWN when no STATUS key exists; a
     * stored string that names no PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context){
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;

        // This preferences name must match the one in setStatus exactly, or status reads and
        // writes would go to different files.
        SharedPreferences myPrefs = context.getSharedPreferences("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203505.PlaylistManager", Context.MODE_PRIVATE);

        if (myPrefs != null && myPrefs.contains("STATUS")) {
            String status = myPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            retVal = PlaylistStatus.valueOf(status);
        }

        return retVal;
    }
    // INTENT_SERVICE_ACTIONS
    private static final String ACTION_LOAD =
            "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203505.PlaylistManager.action.LOAD";

    private static final String ACTION_SAVE =
            "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203505.PlaylistManager.action.SAVE";

    private static final String ACTION_EXPAND =
            "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203505.PlaylistManager.action.EXPAND";

    private static final String ACTION_CANCEL =
            "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203505.PlaylistManager.action.CANCEL";

    // BROADCASTS
    private static final String ACTION_PLAYLIST_LOADED =
            "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203505.PlaylistManager.broadcast.PLAYLIST_LOADED";


    private static final String ACTION_PLAYLIST_SAVED =
            "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203505.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String ACTION_PLAYLIST_EXPANDED =
            "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203505.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Sent for failures and cancels of any action, with EXTRA_STATUS and, where known, the
     * filename or playlist id.
     */
    private static final String ACTION_ERROR =
            "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203505.PlaylistManager.broadcast.ERROR";

    /**
     * Sent when LOAD ends without a playlist and without a cancel; its status extra lets receivers
     * tell cases such as STALE and NOT_FOUND apart.
     */
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    // EXTRAS
    public static final String EXTRA_FILES_RES_ID =
            "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID =
            "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Each of the four resource-id extras names a string array read by EXPAND; an absent extra
     * defaults to 0, which is not a valid resource id, so getStringArray throws
     * Resources.NotFoundException.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_FILENAME =
            "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_PLAYLIST_ID =
            "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Boolean; when true, EXPAND saves the new playlist to EXTRA_FILENAME unless that filename is
     * an empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Read with getLongExtra, so it must be put as a long; a value put as an int is not returned
     * and the default applies instead.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Carries PlaylistStatus.name() in the ERROR and PLAYLIST_NOT_LOADED broadcasts.
     */
    private static final String EXTRA_STATUS =
            "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.STATUS";

    /**
     * Updates the field first, then persists the name with commit, which writes synchronously on
     * the calling thread, so a getStatus made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus){
        status = newStatus;

        SharedPreferences myPrefs = this.getSharedPreferences("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203505.PlaylistManager", Context.MODE_PRIVATE);

        if (myPrefs != null) {
            SharedPreferences.Editor myPrefsEd = myPrefs.edit();
            if(myPrefsEd != null) {
                myPrefsEd.putString("STATUS", newStatus.name());
                myPrefsEd.commit();
            }
        }
    }

    /**
     * Reports the current status field, so every caller sets the failure status first; a null
     * filename or id is simply left out of the intent.
     */
    private void broadcastError(String fileName, String playlistID){
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(fileName != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        if(playlistID != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        sendBroadcast(broadcastIntent);

    }
    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING before any loader is
     * created. Otherwise it wraps the playlist in a new PlaylistLoader that replaces playlistFile,
     * and SAVED and PLAYLIST_SAVED follow only a save that returns without IOException.
     */
    private void savePlaylist(Playlist pl, String filename){
        if (pl == null || filename == null || "".equals(filename)){

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

            return;
        }

        // SAVING is set before playlistFile is replaced; onDestroy checks this status and leaves a
        // running save uncancelled.
        setStatus(PlaylistStatus.SAVING);
        playlistFile = new Playlist.PlaylistLoader(pl);
        if(playlistFile != null) {
            try {

                playlistFile.save(this, filename);
                // done update status
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);


            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);

            }
        }
    }

    static boolean isExpanding(ContextWrapper context){
        boolean retVal = false;

        PlaylistStatus status = getStatus(context);

        if(status == PlaylistStatus.EXPANDING)
            retVal = true;

        return retVal;
    }
    static boolean isLoading(ContextWrapper context){
        boolean retVal = false;

        PlaylistStatus status = getStatus(context);

        // EXPANDING counts here and in isSaving, so both return true while an expand runs.
        if(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
            retVal = true;

        return retVal;
    }
    static boolean isSaving(ContextWrapper context){
        boolean retVal = false;

        PlaylistStatus status = getStatus(context);

        if(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
            retVal = true;

        return retVal;
    }

    /**
     * Flags a pending or running loader for cancel unless the status is SAVING, so a save in
     * progress is left to finish, and cancels a pending or running builder. The loader is stopped
     * by setting cancelMode, while the builder is stopped by calling cancel().
     */
    @Override
    public void onDestroy() {

        // Cancel if possible
        if(status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
            playlistFile.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;


        if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();

        super.onDestroy();
    }
    /**
     * Handles one queued intent at a time on the worker thread; intents with any other action,
     * including ACTION_CANCEL, do nothing here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                Playlist newPlaylist = null;

                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // 86400000 ms (24 hours) is the age limit used when the extra is absent.
                long maxFileAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);

                if(filename == null || "".equals(filename)){
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                newPlaylist = loadPlaylist(filename, maxFileAge);

                // A cancel overrides the load result: the service-wide flag, the loader's own
                // state, or a builder from an earlier EXPAND can each turn this into
                // CANCELLED_LOADING, reported through ACTION_ERROR.
                if(cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())){
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(filename, null);

                } else {

                    if(newPlaylist != null){
                        // Let receivers know the loaded playlist is available
                        if(newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast is sent, so a
                            // receiver that calls getCurrentPlaylist sees the new playlist.
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }

                    } else {
                        // loadPlaylist returned null without a cancel; the status it set, such as
                        // STALE or NOT_FOUND, goes out with this broadcast.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {

                // SAVING is set before the filename is checked; savePlaylist sets it again or
                // replaces it with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist newPlaylist = null;
                // Read once into a local, so the whole expand works on one playlist even if
                // currentPlaylist is replaced meanwhile.
                Playlist currentPlaylistLocalRef = currentPlaylist;

                if(currentPlaylistLocalRef != null) {

                    int filesResID =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // Kept so that error broadcasts can name the playlist; it is the same id the
                    // builder is given.
                    String newPlaylistID = currentPlaylistLocalRef.id;

                    boolean SAVE_AFTER_EXPANDING = intent.
                            getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Only an empty filename turns the save off here; a null filename leaves the
                    // flag set, and savePlaylist then reports ERROR_SAVING.
                    if("".equals(filename) ) {
                        SAVE_AFTER_EXPANDING = false;
                    }

                    // A cancel already flagged skips building and is reported here; the check
                    // further down then sees CANCELLED_EXPANDING and does not report it again.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistLocalRef.id);
                    }else{
                        if(currentPlaylistLocalRef != null) {
                            Resources resources = getResources();

                            if (resources != null) {

                                playlistExpander = new Playlist.PlaylistBuilder(this,
                                        currentPlaylistLocalRef.id,
                                        currentPlaylistLocalRef.folder);

                                if(playlistExpander != null) {
                                    // A cancel that came after the check above finds no playlistExpander.
                                    if(cancelled) {
                                        playlistExpander.cancel();
                                    }
                                    // Each array is looked up by the resource id from its matching
                                    // extra.
                                    String[] myFiles = resources.getStringArray(filesResID);
                                    String[] myTitles = resources.getStringArray(titlesResID);
                                    String[] myDescriptions = resources.getStringArray(descriptionsResID);
                                    String[] myTrackTypes = resources.getStringArray(trackTypesResID);

                                    // The builder gets id and folder from its constructor. The
                                    // remaining metadata is copied here so the expanded playlist
                                    // keeps it.
                                    playlistExpander.loadMode = currentPlaylistLocalRef.loadMode;
                                    playlistExpander.shuffleMode = currentPlaylistLocalRef.shuffleMode;
                                    playlistExpander.repeatMode = currentPlaylistLocalRef.repeatMode;
                                    playlistExpander.className = currentPlaylistLocalRef.className;

                                    newPlaylist = playlistExpander.addTracks(myFiles, myTitles, myDescriptions, myTrackTypes).build();
                                }
                            }
                        }
                    }

                    if(status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported when the cancel was seen before expanding.
                    } else if(playlistExpander != null && playlistExpander.isCancelled()){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, newPlaylistID);

                    }
                    else if(newPlaylist != null){
                        // EXPANDED is set and broadcast before any save, so receivers can see
                        // EXPANDED and then the SAVING and SAVED outcome of the save.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Let receivers know the expanded playlist is available
                        if(newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                            sendBroadcast(broadcastIntent);
                        }

                        // The save receives newPlaylist directly, which is by now also the new
                        // currentPlaylist.
                        if(SAVE_AFTER_EXPANDING )
                            savePlaylist(newPlaylist, filename);


                    } else {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, newPlaylistID);
                    }
                } else {

                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while
     * onHandleIntent is still busy with an earlier intent: it sets the flag, flags the loader and
     * builder, and calls stopSelf. The cancel intent is still passed to super and queued, and
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if(playlistFile != null)
                    playlistFile.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;

                if(playlistExpander != null)
                    playlistExpander.cancel();

                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
