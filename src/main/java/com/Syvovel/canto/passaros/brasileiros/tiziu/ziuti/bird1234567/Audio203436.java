/*
 * On each start the screen binds AudioService and registers two receivers, and on each stop it
 * asks the playlist manager to save, then unbinds and unregisters them. The playlist reaches the
 * screen only through the manager's broadcasts, so playlist stays null until one arrives. A track
 * info request runs in a fixed order: the context menu stores the row's item and shows dialog 3,
 * preparing dialog 3 starts a lookup, and the result fills the package-private fields and opens
 * dialog 2. Those fields survive a restart through the saved state.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

/**
 * A playlist screen that offers fewer jobs than its siblings: its playlist is loaded, expanded and
 * saved through Audio203436_PlaylistManager, a tapped row or the play button plays through
 * AudioService, and a row's track info is looked up through AudioMetadataListener (live streams),
 * AudioTrackInfoListener (files and assets), AudioTrackInfoFallback and AudioLoadErrorRunnable.
 */
public class Audio203436
        extends AndromoActivity
        implements View.OnClickListener,
                   AudioListAdapter.ItemClickListener,
                   AudioListAdapter.OnItemContextMenuListener
{
    /**
     * The same name is passed on load, expand and save, so the manager reads back the file it
     * wrote.
     */
    private static final String PLAYLIST_FILENAME = "Audio203436_playlist.json";

    /** Context menu group of the track info entry; the item id carries the row. */
    private static final int MENU_TRACK_INFO = 6;

    /**
     * Dialog 2 shows the looked-up info, and dialog 3 is the cancellable progress dialog shown
     * while the lookup runs.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * 24 × 60 × 60 × 1000 = 86400000 ms. A saved playlist older than this is not loaded, which
     * makes the manager report PLAYLIST_NOT_LOADED.
     */
    private static final long ONE_DAY_MILLIS = 86400000L;

    /**
     * Static and shared by every instance; isParentReachable asks it again on each call.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; every use checks it for null
     * first.
     */
    private AudioService audioService;
    /**
     * True once bindService succeeds, so onStart does not bind twice and onStop unbinds only what
     * was bound.
     */
    private boolean serviceBound;
    /**
     * Both receivers are created anew on each onStart and unregistered on each onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private RecyclerView recyclerView;
    /**
     * Null until the manager's broadcast brings a playlist; playTrack, onClick and the context
     * menu all check for that.
     */
    private Playlist playlist;

    /**
     * Created with the activity on the main thread, so the runnables it posts touch views on that
     * thread.
     */
    private final Handler uiHandler = new Handler();

    // The track info the helpers fill and dialog 2 shows: the row's title, the file's or the
    // stream's title, the file's artist and album, the stream's status and the row's description.
    private View trackInfoView;
    String trackName;
    String title;
    String artist;
    String album;
    String comment;
    String trackPath;
    /** Set once the fields above hold one complete lookup. */
    boolean trackInfoLoaded;
    /** A live stream url whose status page could not be read; it is not asked again. */
    volatile String errorMessage;
    /**
     * Set when the context menu entry is chosen and read when dialog 3 is prepared. It is not
     * saved with the instance state.
     */
    private AudioItem trackInfoItem;
    /**
     * Kept so the lookup can be cancelled when dialog 3 is cancelled or the screen is destroyed.
     */
    private TrackInfoLoader trackInfoLoader;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be the service's ServiceBinder; the service itself is taken from its
            // reference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // The buttons and track title can only reflect the player once the service is known.
            updatePlayPause();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // serviceBound stays true here, so onStop still calls unbindService.
            audioService = null;
        }
    };

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // True only when the first parent class differs from this screen and resolves to an
        // activity of the app.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The first entry of this array is the screen that Up navigation opens.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio203436_activity_title);
    }

    /**
     * Called from the base onPostCreate, after onCreate has inflated the controls. swatch is the
     * toolbar's ColorDrawable colour, or -1 when its background is not a plain colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int iconSwatch) {
        if (swatch != -1) {
            // Gives the controls bar the toolbar's colour; with -1 it keeps its own.
            findViewById(R.id.music_controls).setBackgroundColor(swatch);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Runs after super.onCreate has installed the toolbar as the action bar, so the title
        // reaches both the action bar and the window.
        setToolbarTitle(R.string.Audio203436_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        musicControls.setLayoutResource(R.layout.music_controls);
        // NO_ID leaves the inflated root with the id from its own layout instead of replacing it.
        musicControls.setInflatedId(View.NO_ID);
        musicControls.inflate();
        // All four buttons go to onClick, which tells them apart by id.
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            findViewById(id).setOnClickListener(this);
        }
        // This screen keeps no seek position, shuffle or repeat mode of its own.
        findViewById(R.id.seekbar).setEnabled(false);
        findViewById(R.id.indicator_shuffle).setVisibility(View.GONE);
        findViewById(R.id.indicator_repeat).setVisibility(View.GONE);

        // An info dialog open before a restart shows the same fields again.
        if (bundle != null) {
            // The keys must match those written in onSaveInstanceState.
            trackInfoLoaded = bundle.getBoolean("TrackInfoLoaded");
            trackName = bundle.getString("TrackName");
            title = bundle.getString("Title");
            artist = bundle.getString("Artist");
            album = bundle.getString("Album");
            comment = bundle.getString("Comment");
            trackPath = bundle.getString("TrackPath");
            errorMessage = bundle.getString("ErrorMessage");
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the list's size, so the list need not be measured again when its data
        // changes.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // While the manager is expanding, its broadcast brings the playlist. Otherwise a saved
        // playlist up to a day old is loaded, and PLAYLIST_NOT_LOADED expands the arrays anew.
        if (!Audio203436_PlaylistManager.isExpanding(this)) {
            // Asks the manager to load the saved file, refusing one older than a day.
            Intent intent = new Intent(Audio203436_PlaylistManager.ACTION_LOAD, null, this, Audio203436_PlaylistManager.class);
            intent.putExtra(Audio203436_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
            intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.MAX_AGE_MILLISECS", ONE_DAY_MILLIS);
            startService(intent);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("TrackInfoLoaded", trackInfoLoaded);
        savedInstanceState.putString("TrackName", trackName);
        savedInstanceState.putString("Title", title);
        savedInstanceState.putString("Artist", artist);
        savedInstanceState.putString("Album", album);
        savedInstanceState.putString("Comment", comment);
        savedInstanceState.putString("TrackPath", trackPath);
        savedInstanceState.putString("ErrorMessage", errorMessage);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!serviceBound) {
            // BIND_AUTO_CREATE creates the service when it is not running. serviceBound takes
            // bindService's result, so a failed bind is tried again on the next start.
            Intent startIntent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.audio.action.START", null, this, AudioService.class);
            serviceBound = bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        audioServiceReceiver = new AudioServiceReceiver();
        IntentFilter serviceFilter = new IntentFilter("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.STATE_CHANGED");
        serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // Goes through the base override, so on API 33 and up the receiver is not exported.
        registerReceiver(audioServiceReceiver, serviceFilter);
        playlistManagerReceiver = new PlaylistManagerReceiver();
        // Loaded, not loaded and expanded each reach PlaylistManagerReceiver, which chooses by
        // action.
        IntentFilter managerFilter = new IntentFilter(Audio203436_PlaylistManager.ACTION_PLAYLIST_LOADED);
        managerFilter.addAction(Audio203436_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
        managerFilter.addAction(Audio203436_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
        managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(playlistManagerReceiver, managerFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved on every stop unless the manager is still saving or expanding.
        if (playlist != null && !Audio203436_PlaylistManager.isBusy(this)) {
            Intent intent = new Intent(Audio203436_PlaylistManager.ACTION_SAVE, null, this, Audio203436_PlaylistManager.class);
            intent.putExtra(Audio203436_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
            startService(intent);
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
        }
        // The receivers are unregistered on every stop because onStart registers new ones each
        // time.
        unregisterReceiver(audioServiceReceiver);
        unregisterReceiver(playlistManagerReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A lookup still running when the screen goes is cancelled.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
        }
    }

    /** Expands the four arrays into the playlist, which the manager then saves. */
    private void expandPlaylist() {
        // The new playlist is built from this screen's key and class name, and handed to the
        // manager before the expand request is sent.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio203436/playlist_678891_341420_203436";
        builder.className = getClass().getName();
        Audio203436_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent intent = new Intent(Audio203436_PlaylistManager.ACTION_EXPAND, null, this, Audio203436_PlaylistManager.class);
        // The four array resources supply each track's file, title, description and type.
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILES_RES_ID", R.array.Audio203436_track_files);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio203436_track_titles);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio203436_track_descriptions);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio203436_track_types);
        intent.putExtra(Audio203436_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        // The manager writes the expanded playlist to PLAYLIST_FILENAME, so the next start can
        // load it instead of expanding again.
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    /**
     * The first call creates the adapter with this screen as context, row click listener and
     * context menu listener; later calls only swap in the new playlist.
     */
    private void refreshList() {
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio203436));
        } else {
            ((AudioListAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
    }

    /**
     * Does nothing unless a playlist is loaded, the service is bound and the index is in range.
     * Otherwise it marks the index as current, hands the whole playlist to the service and sends
     * the play action with the index as an extra.
     */
    private void playTrack(int itemIndex) {
        if (playlist != null && audioService != null && playlist.isValidIndex(itemIndex)) {
            playlist.setCurrentIndex(itemIndex);
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
            playIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.TRACK_INDEX", itemIndex);
            startService(playIntent);
        }
    }

    /** Shows pause while the player plays, play otherwise, and the track it has. */
    private void updatePlayPause() {
        // Without a bound service the screen shows play, as if stopped.
        boolean playing = audioService != null && audioService.isPlaying();
        findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
        if (audioService != null) {
            ((TextView) findViewById(R.id.track_title)).setText(audioService.getNowPlayingText());
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.play) {
            // Resumes at the current index, and Math.max turns a negative index into 0: a current
            // index of -1 plays track 0, and 3 plays track 3. With no playlist it passes 0, and
            // playTrack then does nothing.
            playTrack(playlist != null ? Math.max(playlist.getCurrentIndex(), 0) : 0);
        } else if (audioService != null) {
            // Pause and previous are matched by id, and any other view gets the next action; only
            // the four buttons are registered.
            String action = v.getId() == R.id.pause ? audioService.getPauseAction()
                    : v.getId() == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction();
            startService(new Intent(action, null, this, AudioService.class));
        }
    }

    @Override
    public void onItemClick(int anIndex) {
        playTrack(anIndex);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Builds no menu entries for an invalid row. The entry's group marks it as track info, and
        // its item id carries the row index.
        if (playlist != null && playlist.isValidIndex(index)) {
            menu.setHeaderTitle(playlist.getItem(index).title);
            menu.add(MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == MENU_TRACK_INFO && playlist != null) {
            // Turns the item id back into the row index set in onCreateItemContextMenu.
            trackInfoItem = playlist.getItem(item.getItemId());
            // Showing dialog 3 calls onPrepareDialog, which starts the lookup.
            showDialog(DIALOG_GET_TRACK_INFO);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // A managed dialog is created once per id until removeDialog. trackInfoView is kept so
        // updateTrackView can fill this dialog later.
        if (id == DIALOG_SHOW_TRACK_INFO) {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        if (id == DIALOG_GET_TRACK_INFO) {
            // Cancelling the dialog stops the lookup, clears its state and removes the dialog, so
            // the next request builds and prepares a fresh one.
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoLoader != null) {
                        trackInfoLoader.cancel(true);
                    }
                    clearTrackInfo(Audio203436.this);
                    removeDialog(DIALOG_GET_TRACK_INFO);
                }
            });
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled only from a complete lookup, including one restored from the saved
        // state.
        if (id == DIALOG_SHOW_TRACK_INFO && trackInfoLoaded) {
            updateTrackView(this);
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // Preparing the progress dialog starts the lookup, chosen by the item's source.
            final AudioItem item = trackInfoItem;
            // No item is set, for instance when dialog 3 is restored after a restart, since
            // trackInfoItem is not saved; the error runnable is posted instead.
            if (item == null) {
                uiHandler.post(new AudioLoadErrorRunnable(this));
            } else if (item.type.isLive()) {
                // errorMessage holds the url whose status page already failed, so the same stream
                // falls back to the item's own data without another fetch.
                if (item.uri.equals(errorMessage)) {
                    uiHandler.post(new AudioTrackInfoFallback(this, item));
                } else {
                    TrackLoader loader = new TrackLoader(new AudioMetadataListener(this, item));
                    trackInfoLoader = loader;
                    loader.execute(item.uri);
                }
            } else if (item.isAsset()) {
                // Assets sit under the playlist folder, as "folder/first.wav".
                String folder = playlist.folder;
                // A null or empty folder uses the uri as it stands, so "first.wav" is opened
                // directly.
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                try {
                    // openFd throws an IOException when the asset is missing or cannot be opened
                    // as a descriptor; the lookup is then cleared and the error runnable posted.
                    AssetFileDescriptor file = getAssets().openFd(path);
                    AssetTrackInfoTask task = new AssetTrackInfoTask(new AudioTrackInfoListener(this, item));
                    trackInfoLoader = task;
                    task.execute(file);
                } catch (IOException e) {
                    clearTrackInfo(this);
                    uiHandler.post(new AudioLoadErrorRunnable(this));
                }
            } else {
                // Any other item is a file, read by its uri.
                FileMetadataTask task = new FileMetadataTask(new AudioTrackInfoListener(this, item));
                trackInfoLoader = task;
                task.execute(item.uri);
            }
        }
    }

    /**
     * A live stream's status page, or null when it could not be read: the title row adds the
     * stream's song and the status row its listeners and bitrate.
     */
    static void handleMetadata(final Audio203436 owner, final AudioItem item, final TrackInfo2 info) {
        // The work is posted to uiHandler, so the dialogs and views are only touched on its
        // thread.
        owner.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Dialog 3 is removed and the lookup cleared before the fields are reset, so no
                // value from an earlier track is left.
                owner.removeDialog(DIALOG_GET_TRACK_INFO);
                clearTrackInfo(owner);
                owner.trackName = item.title;
                owner.title = "";
                owner.artist = "";
                owner.album = "";
                owner.comment = "";
                // With null info, title and comment stay empty, so dialog 2 shows only the row's
                // title and description.
                if (info != null) {
                    String endl = System.getProperty("line.separator");
                    owner.title = info.getSongTitle();
                    // A non-zero online value picks the online text. Five lines joined by the line
                    // separator give status, current and unique listeners, peak, maximum and
                    // bitrate.
                    owner.comment = owner.getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + endl
                            + owner.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + endl
                            + owner.getString(R.string.metadata_peak_listeners, info.peakListeners) + endl
                            + owner.getString(R.string.metadata_max_listeners, info.maxListeners) + endl
                            + owner.getString(R.string.metadata_bitrate, info.bitrate);
                }
                owner.trackPath = item.description;
                updateTrackView(owner);
                // The flag is set before showDialog, so onPrepareDialog fills dialog 2 even when
                // it is created for the first time.
                owner.trackInfoLoaded = true;
                refreshDisplay(owner);
                owner.showDialog(DIALOG_SHOW_TRACK_INFO);
            }
        });
    }

    /** Ends the running lookup; the fields no longer hold a complete one. */
    static void clearTrackInfo(Audio203436 owner) {
        // Only forgets the loader and item; cancelling the loader is left to the caller, as the
        // cancel listener does.
        owner.trackInfoLoader = null;
        owner.trackInfoItem = null;
        owner.trackInfoLoaded = false;
    }

    /** Writes the fields into dialog 2's rows once it exists; an empty row is hidden. */
    static void updateTrackView(Audio203436 owner) {
        View view = owner.trackInfoView;
        // Before dialog 2 exists there is nothing to fill; onPrepareDialog fills it once it is
        // created.
        if (view == null) {
            return;
        }
        // With trackName "Tiziu" and title "Canto", the text becomes "Tiziu", two line breaks,
        // then "Canto". A title that is empty or equal to trackName adds nothing, and an empty
        // name shows track_has_no_title.
        String name = owner.trackName != null && owner.trackName.length() > 0 ? owner.trackName : owner.getString(R.string.track_has_no_title);
        if (owner.title != null && owner.title.length() > 0 && !owner.title.equals(owner.trackName)) {
            String endl = System.getProperty("line.separator");
            name = name + endl + endl + owner.title;
        }
        ((TextView) view.findViewById(R.id.title_text)).setText(name);
        showRow(view, R.id.artist_heading, R.id.artist_line, R.id.artist_text, owner.artist);
        showRow(view, R.id.album_heading, R.id.album_line, R.id.album_text, owner.album);
        // The year row is given null, so it is always hidden.
        showRow(view, R.id.year_heading, R.id.year_line, R.id.year_text, null);
        showRow(view, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, owner.comment);
        showRow(view, R.id.description_heading, R.id.description_line, R.id.description_text, owner.trackPath);
    }

    private static void showRow(View view, int headingId, int lineId, int textId, String text) {
        // A null or empty text hides the heading, the line and the text together.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        view.findViewById(headingId).setVisibility(visibility);
        view.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) view.findViewById(textId);
        textView.setVisibility(visibility);
        textView.setText(text);
    }

    /** New info opens at the top of dialog 2. */
    static void refreshDisplay(Audio203436 owner) {
        if (owner.trackInfoView != null) {
            ((ScrollView) owner.trackInfoView.findViewById(R.id.scrollview)).scrollTo(0, 0);
        }
    }

    /** Lists the playlist the manager loaded or expanded; one it could not load is expanded anew. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A playlist that cannot be loaded is rebuilt from the arrays; loaded and expanded
            // both take the manager's current playlist.
            if (Audio203436_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandPlaylist();
            } else if (Audio203436_PlaylistManager.getCurrentPlaylist() != null) {
                playlist = Audio203436_PlaylistManager.getCurrentPlaylist();
                refreshList();
            }
        }
    }

    /** Follows the player: its buttons, its track and the rows' play state. */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            updatePlayPause();
            // Every state broadcast redraws all the rows, so the play state shown on each row
            // follows the player.
            if (recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }
}
