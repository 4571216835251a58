/*
 * Runs an audio playlist screen: it builds a playlist from resource arrays or asks
 * Audio203510_PlaylistManager to load or expand one, shows it in a RecyclerView, and controls
 * playback by starting the bound AudioService with its own action intents. Broadcasts from the
 * service about state, position, now-playing text and errors update the seek bar, time labels,
 * title and play/pause buttons, but only while the service holds a playlist that isSameAs this
 * one. Manager broadcasts replace the local playlist, carry the service's current track into it
 * and hand it to the service. Shuffle and repeat choices persist in shared preferences. A per-row
 * context menu offers track info, sharing, cache actions, and setting a track as ringtone,
 * notification or alarm sound after write-settings and storage permission checks.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the player buttons and also the adapter's item-click
 * and context-menu listener, which is why refreshList passes this instance to AudioListAdapter
 * twice. Most of its state lives in fields shared between lifecycle callbacks, broadcast
 * receivers, service connections and background tasks, so the order in which onCreate, onStart,
 * the service connection and the manager broadcasts arrive decides which of them first sees both a
 * playlist and a service.
 */
public class Audio203510 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.OnItemContextMenuListener {

    // ----------------------------------------------------------------------
    // Constants

    private static final String PREFS_AUDIO_ACTIVITY =
            "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioActivity";
    /**
     * Keys inside the PREFS_AUDIO_ACTIVITY file. The stored values are enum constant names of
     * ShuffleMode and RepeatMode, read back with valueOf, so renaming an enum constant would make
     * getShuffleMode or getRepeatMode throw IllegalArgumentException when they meet an old stored
     * name.
     */
    private static final String PREFS_PLAYLIST_MODE     = "PLAYLIST_MODE";
    private static final String PREFS_REPEAT_MODE       = "REPEAT_MODE";
    /**
     * These three keys are written through getPreferences, the activity's own preferences file,
     * not the PREFS_AUDIO_ACTIVITY file. savePlaylistState writes all three on every pause;
     * refreshList reads the list index back to restore the scroll position.
     */
    private static final String PREFS_ITEM_INDEX        = "listIndex";
    private static final String PREFS_LAST_PLAYER_STATE = "playerState";
    private static final String PREFS_CURRENT_TRACK     = "currentTrack";

    // ----------------------------------------------------------------------
    // Static fields

    private static boolean sFirstRun = true;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with this activity and the fixed "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // ----------------------------------------------------------------------
    // Pending actions

    private int pendingPermissionRequest = -1;
    /**
     * Together with pendingPermissionRequest, records which sound request (ringtone, notification
     * or alarm code) is waiting for permission and which list row it applies to; -1 means nothing
     * pending. Both are saved in onSaveInstanceState so the trip to the system settings screen or
     * a permission prompt can survive recreation, and onRequestPermissionsResult reads the track
     * index from here rather than from its arguments. The dialog, settings and permission outcomes
     * reset both to -1.
     */
    private int pendingTrackIndex = -1;

    // ----------------------------------------------------------------------
    // State

    private PlayerType streamType = PlayerType.STREAM;

    /**
     * The last text passed to setTrackTitle. It is saved across recreation and restored into the
     * title view, and it is compared with the no_track string to decide whether a Stopped state or
     * a stopped service's text should blank the title.
     */
    private String statusText;
    /**
     * The playlist shown in the list. It can be replaced by the service's own instance when the
     * service connects and by the manager's loaded or expanded playlist, so other code compares it
     * with the service's list through isSameAs instead of keeping older references.
     */
    private Playlist playlist;
    private AudioCacheStore pendingTask;
    /**
     * Background pass that reconciles cache entries with playback; onStop cancels it and clears
     * the field.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Set when showRefreshAction is called before the options menu exists. onCreateOptionsMenu
     * then shows the refresh progress view once the item is found, and showRefreshAction or
     * hideRefreshAction clear the flag. It is saved across recreation so a pending spinner
     * survives rotation.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item or removes it. It is true for
     * expandable playlists, set in onCreate and restored from saved state.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource arrays describe a playlist that the manager must expand rather than
     * one built directly. It selects the manager-based load path in onCreate and onRestart, and
     * makes onStop ask the manager to save.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh create, never after recreation. The first of refreshList or
     * onServiceConnected that has both a playlist and a service autoplays track 0, if the service
     * is stopped or paused on another playlist, and clears it, so autoplay happens at most once.
     */
    private boolean refreshOnStart;
    /**
     * Set true when the activity hands over a non-configuration instance and cleared again in
     * onPause.
     */
    private boolean retainingConfig;

    /**
     * String resource id for the app name that share text falls back to when no track text can be
     * built. onCreate fills it only while it is still -1.
     */
    int fallbackTextResId = -1;

    // ----------------------------------------------------------------------
    // User interface

    protected RecyclerView recyclerView;                    // The list of audio items
    /**
     * Used both by refreshList, to scroll to the saved row, and by savePlaylistState, to read the
     * first fully visible row before that index is saved.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Null when the menu has not been created yet or the refresh item was removed because no
     * refresh action is needed. showRefreshAction and hideRefreshAction check it before swapping
     * the action view.
     */
    private MenuItem refreshMenuItem;                       // The menu's refresh action

    /**
     * Re-read from the layout on every updateSeekBar and set to null in onStop. A progressUpdater
     * tick that finds it null stops reposting itself, which ends the one-second update loop.
     */
    private SeekBar seekBar;                                // Media progress indicator
    private TextView currentTimeView;                       // Time display
    private TextView totalTimeView;                         // Time display
    /**
     * Doubles as a flag: updateSeekBar re-reads the now-playing text only while this is null, and
     * playTrack and onStop null it so the next update writes a fresh title.
     */
    private TextView trackTitleView;                        // The title (now playing) of the service's track
    /**
     * The play and pause buttons are never both visible; updatePlayPauseButtons shows one and
     * hides the other.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    private int toolbarColor;

    /**
     * Flipped by the blinker on each run; its value before the flip decides whether the
     * current-time label is shown or hidden on that run.
     */
    private boolean blinkOn = false;

    /**
     * A single Toast reused by showToast, which changes its text and shows it again, so quick
     * shuffle or repeat clicks update one toast.
     */
    private Toast toast = null;

    /**
     * Placeholders until applyToolbarTheme runs at the end of onCreate. The active color tints the
     * player controls, time labels and lit mode indicators; the inactive color tints mode
     * indicators that are off.
     */
    private int activeColor   = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * Switches for the four sound and share entries of the row context menu.
     * onCreateItemContextMenu adds an entry only when its flag is set, and onContextItemSelected
     * checks the flag again before acting. The ringtone entry also needs telephony.
     */
    private boolean ringtoneMenuEnabled        = true;
    private boolean notificationMenuEnabled    = true;
    private boolean alarmMenuEnabled           = true;
    private boolean shareMenuEnabled           = true;

    /**
     * When true the share item is shown as a toolbar action with its icon; when false
     * onCreateOptionsMenu removes it.
     */
    private boolean shareActionVisible         = true;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it,
     * such as the track info results, run on the main thread where dialogs and views may be
     * touched.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, read in onCreate; it stays -1 when no display is returned.
     */
    private int displayRotation = -1;

    // ----------------------------------------------------------------------
    // Service control

    private AudioService audioService;
    /**
     * serviceBound turns true only in onServiceConnected, while serviceBindRequested marks a
     * bindService call that may not have connected yet. onStart binds only when both are false, so
     * a second onStart does not bind again, and onStop unbinds when either is set, so a pending
     * bind is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Registered in onStart and unregistered in onStop; a null field means not registered, which
     * keeps onStart from registering the same receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set by audioCacheConnection. While it is null, the download and delete menu actions fall
     * back to starting AudioCacheService with intents, and the cancel and restart actions skip
     * their cache calls.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    /**
     * Both receivers follow the same pattern as audioServiceReceiver: created and registered in
     * onStart, unregistered and nulled in onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;


    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio203510_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A swatch of -1 leaves the controls' background untouched but the controls are still
     * re-tinted. A text color of -1 makes applyToolbarTheme take the color from the toolbar theme
     * instead.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout musicControlsLayout =
                    (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // ----------------------------------------------------------------------
    // Application lifecycle
    // ----------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout holds a ViewStub under the music_controls id. With the inflated id set to
        // NO_ID, the inflated controls keep whatever id the root of the music_controls layout
        // declares instead of taking the stub's id; onToolbarSwatchReady later looks
        // R.id.music_controls up as a LinearLayout.
        setToolbarTitle(R.string.Audio203510_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The buttons are kept in fields so updatePlayPauseButtons can toggle them later. The null
        // checks let a layout that omits any of the controls still load.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Unlike the buttons, the recycler view has no null check, so the layout must declare
        // R.id.recycler. The layout manager is kept in a field because savePlaylistState and
        // refreshList both use it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (fallbackTextResId == -1) {
            fallbackTextResId = AppInfo.getAppNameId(this);
        }

        // True when a track info lookup was running when the state was saved. It and
        // showingTrackInfo make the playlist load below accept a saved playlist of any age instead
        // of only one up to a day old, so the list is not rebuilt under the info dialog.
        boolean gettingTrackInfo = false;

        // Every key read here must match the key written in onSaveInstanceState exactly, including
        // the key used for lastBadHtml; a mismatch silently yields null, false, 0 or the -1
        // default.
        if (savedInstanceState != null) {
            // Retrieve track info state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (gettingTrackItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");

            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

            // The -1 defaults mean no pending permission request when the bundle was saved before
            // any request.
            pendingPermissionRequest = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
        }

        refreshOnStart = (savedInstanceState == null);

        // When the manager is not already loading or expanding, this path decides the playlist
        // itself. Otherwise the result will arrive as a manager broadcast, and only the flags and
        // spinner are restored here.
        if (!Audio203510_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio203510_track_types,
                    R.array.Audio203510_track_files);

            // 24*60*60*1000 is 86,400,000 milliseconds. The load runs in the manager service; the
            // answer arrives as PLAYLIST_LOADED, which installs the list, or PLAYLIST_NOT_LOADED,
            // which makes the receiver call expandPlaylist.
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(gettingTrackInfo || showingTrackInfo
                        ? 0              // Not stale if we're now or about to show track info
                        : 24*60*60*1000  // Stale after 24 hours
                );
            }
            else {
                // A non-expandable playlist is built synchronously from the resource arrays. The
                // key string is the same one expandPlaylist uses, and the modes come from the
                // stored preferences so a rebuilt list keeps the user's shuffle and repeat
                // choices.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio203510/playlist_678891_341420_203510";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Audio203510_track_files,
                        R.array.Audio203510_track_titles,
                        R.array.Audio203510_track_descriptions,
                        R.array.Audio203510_track_types);
                resourceBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();

                // refreshList installs the adapter and, on a fresh create with the service already
                // connected, may autoplay the first track; if the service is not connected yet,
                // onServiceConnected makes that decision instead.
                refreshList();
            }
        }
        else {
            // On a fresh create while the manager is busy, the expandable flag is computed again;
            // after recreation the restored flags are kept as saved.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio203510_track_types,
                        R.array.Audio203510_track_files);
                needRefreshAction = playlistExpandable;
            }

            // During expansion the spinner is requested; since the menu usually does not exist
            // yet, showRefreshAction only sets progressWhenReady and onCreateOptionsMenu shows it
            // later.
            if (Audio203510_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Control the media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad layout is looked up and attached; AdManager.resume is called again in onRestart
        // for expandable playlists.
        AdManager.attach(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 makes applyToolbarTheme use the toolbar theme's text color until
        // onToolbarSwatchReady supplies a swatch color.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The default play mode is read again on every start, so a change made elsewhere takes
        // effect on return.
        streamType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The bind intent carries the START action and player type 0. bindService returns
            // before connecting; audioService is set only in onServiceConnected, so code running
            // right after onStart may still see it null.
            Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Service broadcasts reach this screen only between onStart and onStop; while stopped, the
        // screen catches up through updateSeekBar and onServiceConnected instead of broadcasts.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.STATE_CHANGED");
            filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.POSITION_CHANGED");
            filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.TRACK_CHANGED");
            filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203510.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203510.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203510.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203510.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203510.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Before the service has connected, audioService is null and this only disables the seek
        // bar; onServiceConnected calls it again once the service is there.
        updateSeekBar();
    }

    /**
     * Runs when the activity returns from being stopped, before onStart. For an expandable
     * playlist it re-syncs with the manager's last status: an EXPANDED list is expanded again, and
     * a SAVED list is reloaded if it is at most one day old (86,400,000 ms, as a long literal).
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio203510_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24*60*60*1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position, playback state and current index are written on every pause, so they
        // are stored before the activity can be stopped or its process ended.
        savePlaylistState();
        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only while a lookup is running; onCreate treats its presence
        // as a lookup in progress.
        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read from the live dialog view at save time so the recreated dialog can
        // scroll back to it in onPrepareDialog.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingRequestCode", pendingPermissionRequest);
        outState.putInt("PendingTrackIndex", pendingTrackIndex);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Ask the manager to save an expandable playlist unless it is already saving or expanding,
        // before the service and receivers go away.
        if (playlistExpandable && !Audio203510_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task reads the service fields from a background thread, so it is cancelled
        // before those services are unbound below.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding when only a request is pending also releases a connection that has not
        // reported connected yet. audioService itself stays set until onDestroy.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // With these views nulled, the next setTrackTitle and updateSeekBar look them up again,
        // updateSeekBar re-reads the now-playing title, and a progressUpdater tick that runs after
        // this finds no seek bar and stops.
        trackTitleView = null;
        seekBar = null;

        // Removes the spinner view from the refresh item and clears progressWhenReady, so a
        // stopped screen does not keep a pending spinner request.
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The track info task is cancelled and forgotten, along with the item it was fetching, so
        // the destroyed activity no longer holds them.
        if (currentTrackTask != null) {
            currentTrackTask.cancel(true);
            currentTrackTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        // The blink runs while playing and nothing starts it again on return, so it ends here.
        stopBlinking();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // ----------------------------------------------------------------------
    // Player controls
    // ----------------------------------------------------------------------

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play does nothing until the service has connected. It hands this playlist to the
            // service and asks it to play the playlist's current index, or index 0 when there is
            // no playlist, with player type 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.PLAYER_TYPE",
                            0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service holds this playlist, the service itself moves to the previous
                // track. Otherwise only the local current index moves and the rows redraw; no
                // playback starts until the user presses play.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                // Same split as previous: the service moves when it holds this playlist, otherwise
                // the local index advances in MANUAL mode and the list redraws.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so a click switches it to
                // SEQUENTIAL; the toast text tells which way it went.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Each click cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, pushing the new
                // mode to the service and the playlist and showing a toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    // ----------------------------------------------------------------------
    // Options menu
    // ----------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean okay;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced to show as a toolbar action with the share icon; when
        // shareActionVisible is false the item is removed entirely.
        if (shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is captured only when a refresh action is wanted. A spinner request
        // recorded earlier in progressWhenReady is honoured here, now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The menu is already inflated, so the base class overload receives the same inflater and
        // menu along with a false flag.
        okay = super.onCreateOptionsMenu(inflater, menu, false);
        return okay;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {

            // Share text prefers the service's now-playing text, skipping the no_track
            // placeholder, then appends the URI of a remote item. Without a service track it
            // describes the playlist's current item; if that yields nothing too, it falls back to
            // the app name in the listening_to text.
            case R.id.share: {

                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();

                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(
                                    getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) shareText += " ";
                        shareText = shareText + currentItem.uri;
                    }
                }
                else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    shareText = describeItem(playlist.getCurrentItem());
                }

                // Fall back to the default share text naming the app
                String text = shareText.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, fallbackTextResId))
                        : shareText;

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(intent);
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // Saves the scroll state first, then rebuilds the playlist through the manager, which
            // also shows the spinner.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // The shuffle submenu items change the mode without a toast and then return unhandled,
            // so the base class still receives the event.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            // The repeat submenu items need a playlist; without one they are passed to the base
            // class unchanged.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;

            // This item only shows the no_current_track toast; it does not scroll the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                handled = false;
        }

        // Items left unhandled, including the shuffle items, fall through to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before each display of the menu, so the checked submenu items follow the stored
        // preferences, which the toolbar indicator buttons may have changed since the menu was
        // built.
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {

            SubMenu shuffleSubmenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleSubmenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;

                MenuItem shuffleItem = shuffleSubmenu.findItem(id);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {

            SubMenu submenu = repeatModeMenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();

                int id;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                MenuItem mitem = submenu.findItem(id);
                if (mitem != null) {
                    mitem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    // ----------------------------------------------------------------------
    // Context menu
    // ----------------------------------------------------------------------

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Group ids encode the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share)
        // while the item id carries the list position, which onContextItemSelected reads back with
        // getItemId. Invalid positions produce an empty menu.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony; hasTelephony treats a device without a
            // TelephonyManager as having it.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Group ids 11 to 19 for cache and playback actions. They do not overlap the group ids 1 to 6
     * that onCreateItemContextMenu adds, and onContextItemSelected switches on both sets.
     */
    private static final int MENU_GROUP_KEY_DOWNLOAD   =  11;
    private static final int MENU_GROUP_KEY_STREAM     =  12;
    private static final int MENU_GROUP_KEY_CANCEL     =  13;
    private static final int MENU_GROUP_KEY_PLAY       =  14;
    private static final int MENU_GROUP_KEY_RESUME     =  15;
    private static final int MENU_GROUP_KEY_PAUSE      =  16;
    private static final int MENU_GROUP_KEY_STOP       =  17;
    private static final int MENU_GROUP_KEY_RESTART    =  18;
    private static final int MENU_GROUP_KEY_DELETE     =  19;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position set when the menu was built. A -1 id means the item
        // does not carry a position and goes straight to the base class.
        int position = item.getItemId();
        boolean handled;
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Ringtone context menu
                    if (ringtoneMenuEnabled) {
                        // Setting a sound is a chain: write-settings access first (always
                        // available below API 23), then storage permission;
                        // requestStoragePermission finally calls setRingtone, either at once or
                        // from the permission result.
                        if (canWriteSettings()) {
                            requestStoragePermission(RequestCode_SetRingtone, position);
                        }
                        else {
                            requestWriteSettingsPermission(RequestCode_SetRingtone, position);
                        }
                    }
                    break;

                case 2:
                    // Notification sound context menu
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(RequestCode_SetNotification, position);
                        }
                        else {
                            requestWriteSettingsPermission(RequestCode_SetNotification, position);
                        }
                    }
                    break;

                case 3:
                    // Alarm context menu
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(RequestCode_SetAlarm, position);
                        }
                        else {
                            requestWriteSettingsPermission(RequestCode_SetAlarm, position);
                        }
                    }
                    break;

                case 4:
                    // Share item context menu
                    if (shareMenuEnabled) {
                        // Share text comes from describeItem; an item that yields no text falls
                        // back to the app name in the listening_to text, as in the options menu.
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String shareText = describeItem(audioItem);
                                String text = shareText.length() == 0
                                        ? getString(R.string.listening_to, AppInfo.getAppName(this, fallbackTextResId))
                                        : shareText;

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6:
                    // Track info context menu
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            final boolean isLiveStream = trackItem.type.isLive();
                            gettingTrackItem = trackItem;
                            showDialog(DIALOG_WAIT_FOR_TRACK_INFO_ID);
                        }
                    }
                    break;

                // Only downloadable items that are not live streams are downloaded. A bound cache
                // service is called directly; otherwise an intent starts AudioCacheService with
                // the URI and AUTOPLAY set to true.
                case MENU_GROUP_KEY_DOWNLOAD:
                    // Download track to the audio cache, then play it
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            }
                            else {
                                Intent intent =
                                        new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // Like the download case but with autoplay off. The break inside the bound branch
                // leaves the whole switch, so the intent fallback runs only when no cache service
                // is bound, and the item is still reported as handled.
                case MENU_GROUP_KEY_STREAM:
                    // Download track to the audio cache without playing it
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                                break;
                            }
                            Intent intent =
                                    new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;

                // Cancelling needs a bound cache service; there is no intent fallback for it.
                case MENU_GROUP_KEY_CANCEL:
                    // Cancel a download in progress
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case MENU_GROUP_KEY_PLAY:
                case MENU_GROUP_KEY_RESUME:
                    // Activate (play) the selected track
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Acts only when the service holds this playlist and the selected row is its
                // current track; autoplay is switched off before the pause is sent.
                case MENU_GROUP_KEY_PAUSE:
                    // Pause the selected item if it is the one being played
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent =
                                new Intent(audioService.getPauseAction(),
                                        null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case MENU_GROUP_KEY_STOP:
                    // Stop the selected item if it is the one being played
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent stopIntent =
                                new Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                // For the service's current track the playback is moved back to position 0. In
                // that case and for any other row, a bound cache service gets the entry's size
                // reset to 0 and the rows redraw; without a cache service, a row that is not
                // current is left untouched.
                case MENU_GROUP_KEY_RESTART:
                    // Start the selected track from the beginning
                    if (audioService != null && playlist != null) {
                        boolean needsRefresh;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setSize(playlist.getUri(position), 0);
                            }
                            needsRefresh = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getUri(position), 0);
                            needsRefresh = true;
                        }
                        else {
                            needsRefresh = false;
                        }

                        if (needsRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // A bound cache service deletes the file directly; otherwise a DELETE intent with
                // the URI starts AudioCacheService. Either way the item counts as handled.
                case MENU_GROUP_KEY_DELETE:
                    // Delete the cached file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.uri);
                                break;
                            }
                            Intent intent =
                                    new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                    break;

                // Unknown group ids return the base class's answer directly, skipping the handled
                // assignment below.
                default:
                    // Not handled, pass it along
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }


    // ----------------------------------------------------------------------
    // Android permissions for API 23+ 'just in time' use
    // ----------------------------------------------------------------------

    private static final int RequestCode_SetRingtone      = 1;
    /**
     * Request codes 1 to 3 double as permission request codes and select the sound type in
     * setRingtone; 50 marks the return from the system write-settings screen in onActivityResult.
     */
    private static final int RequestCode_SetNotification  = 2;
    private static final int RequestCode_SetAlarm         = 3;
    private static final int RequestCode_WriteSettings    = 50;

    /**
     * Records the pending request and row, asks for confirmation, and on OK opens the system
     * write-settings screen for this package. The result returns through onActivityResult with
     * RequestCode_WriteSettings; a negative answer or cancelling the dialog clears the pending
     * pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = itemIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),

                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567"));
                                startActivityForResult(intent, RequestCode_WriteSettings);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // After the settings screen, canWriteSettings is checked again and resultCode is not
        // consulted. If access was granted and a request is still pending, the chain continues to
        // the storage permission step; otherwise the pending pair is cleared.
        if (requestCode == RequestCode_WriteSettings) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second step of the chain. When WRITE_EXTERNAL_STORAGE is already granted, setRingtone runs
     * immediately and the pending pair is cleared. Otherwise a rationale dialog or the system
     * prompt follows, and the outcome arrives in onRequestPermissionsResult with the stored
     * request code.
     */
    private void requestStoragePermission(int requestCode, int itemIndex) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = itemIndex;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Request permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {

                // Show user interface help for why this is needed, then ..
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),

                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code sent is pendingPermissionRequest, set
                                        // from requestCode at the start of this method, so the
                                        // result can be matched to the sound type.
                                        ActivityCompat.requestPermissions(
                                                Audio203510.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingPermissionRequest);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            }
            else {
                // No explanation necessary, let's just request permission
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        requestCode);
            }
        }
        else {
            // Permission is already available, carry on
            switch (requestCode) {
                // An unknown request code runs nothing here, but the pending pair is still
                // cleared.
                case RequestCode_SetRingtone:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case RequestCode_SetNotification:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case RequestCode_SetAlarm:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; closing the
     * dialog without a button goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener yes,
                                   DialogInterface.OnCancelListener cancel) {

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, yes)
                .setNegativeButton(android.R.string.cancel, yes)
                .setOnCancelListener(cancel)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {

        // The track comes from pendingTrackIndex, not from the result, so the pending pair must
        // still hold the request when this arrives; it survives recreation through the saved
        // state. An empty or denied result does nothing, and the pair is cleared afterwards
        // whatever the code.
        switch (requestCode) {
            case RequestCode_SetRingtone:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case RequestCode_SetNotification:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case RequestCode_SetAlarm:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * telephony when the type is a ringtone; each failure shows its own toast. Only then is
     * SetRingtoneService started with the item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtone(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used here have names; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }


    // ----------------------------------------------------------------------
    // Dialogs
    // ----------------------------------------------------------------------

    static final int DIALOG_TRACK_INFO_ID  = 2;
    /**
     * These are managed dialogs: showDialog creates one through onCreateDialog the first time an
     * id is shown, then calls onPrepareDialog before every display; removeDialog discards the
     * instance so the next show creates it anew.
     */
    static final int DIALOG_WAIT_FOR_TRACK_INFO_ID = 3;

    /**
     * True while the info dialog is meant to be visible. It is saved across recreation, set by
     * showTrackInfo and cleared by the dialog's OK button and by cancelling.
     */
    boolean showingTrackInfo;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO_ID: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;
            }

            case DIALOG_WAIT_FOR_TRACK_INFO_ID: {
                // Cancelling the wait dialog aborts a running lookup and discards the dialog. When
                // no task is running, the cancel listener leaves the fields and the dialog
                // instance as they are.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {

                                // Abort the background task
                                if (currentTrackTask != null) {
                                    currentTrackTask.cancel(true);
                                    currentTrackTask = null;
                                    gettingTrackItem = null;
                                    removeDialog(DIALOG_WAIT_FOR_TRACK_INFO_ID);
                                }
                            }
                        });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The content view of the current info dialog; set each time the dialog is created.
     */
    private View trackInfoView;

    /**
     * Text shown by the info dialog, filled by loadTrackInfo and saved across recreation. Artist,
     * album and year are always set empty there, so their rows stay hidden.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched; non-null means a lookup is pending. It is saved so
     * that, when the wait dialog is restored after recreation, onPrepareDialog can start the
     * lookup again.
     */
    AudioItem gettingTrackItem;
    TrackInfoLoader currentTrackTask;
    /**
     * Compared by isNewBadHtml: a live item whose URI equals it skips the network lookup and shows
     * empty info.
     */
    volatile String lastBadHtml;

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                // Each optional field has a heading, a divider line and a text view; all three are
                // shown only when the text is non-empty and hidden otherwise. A missing title
                // shows the track_has_no_title string.
                if (showingTrackInfo && trackInfoView != null) {
                    final TextView titleView =
                            (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        }
                        else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    final View artistHeadingView =
                            trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLineView =
                            trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistTextView =
                            (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    final View albumHeadingView =
                            trackInfoView.findViewById(R.id.album_heading);
                    final View albumLineView =
                            trackInfoView.findViewById(R.id.album_line);
                    final TextView albumTextView =
                            (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeadingView =
                            trackInfoView.findViewById(R.id.year_heading);
                    final View yearLineView =
                            trackInfoView.findViewById(R.id.year_line);
                    final TextView yearTextView =
                            (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastHeadingView =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLineView =
                            trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastTextView =
                            (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeadingView =
                            trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLineView =
                            trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionTextView =
                            (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // Restore the previous scroll position
                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog's views have
                                // been laid out. trackInfoScrollY is 0 for a freshly loaded item
                                // and the saved offset after recreation.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // The lookup starts here, each time the wait dialog is prepared, and the task depends
            // on the item: live streams use TrackLoader unless the URI matches lastBadHtml, which
            // shows empty info at once; asset files use AssetTrackInfoTask on an opened asset
            // descriptor; anything else uses FileMetadataTask. The task is stored so cancelling
            // can abort it.
            case DIALOG_WAIT_FOR_TRACK_INFO_ID: {
                // Get the track info asynchronously while the wait dialog is showing
                final AudioItem trackItem = gettingTrackItem;
                if (trackItem != null) {
                    if (trackItem.type.isLive()) {
                        if (isNewBadHtml(trackItem.uri)) {
                            gettingTrackItem = trackItem;

                            Audio203510LoadListener callback = new Audio203510LoadListener(this, trackItem);
                            TrackLoader loader = new TrackLoader(callback);
                            currentTrackTask = loader;
                            loader.execute(new String[]{ trackItem.uri });
                        }
                        else {
                            showTrackInfo(trackItem, TrackInfo2.empty());
                        }
                    }
                    else {
                        gettingTrackItem = trackItem;

                        Audio203510TrackInfoListener callback = new Audio203510TrackInfoListener(this, trackItem);
                        if (trackItem.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                            currentTrackTask = assetTask;
                            try {
                                String url = trackItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset paths are relative to the playlist folder: folder "sounds"
                                // and uri "a.mp3" give "sounds/a.mp3"; a null or empty folder uses
                                // the uri alone.
                                String path = folder != null && !"".equals(folder)
                                        ? folder + "/" + url
                                        : url;

                                assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                            }
                            catch (IOException e) {
                                // When the asset cannot be opened, the lookup state is cleared and
                                // a runnable built with the item is posted to the handler instead.
                                e.printStackTrace();

                                currentTrackTask = null;
                                gettingTrackItem = null;
                                if (handler != null) {
                                    handler.post(
                                            new Audio203510ShowTrackInfoRunnable(this, trackItem));
                                }
                            }
                        }
                        else {
                            FileMetadataTask fileTask = new FileMetadataTask(callback);
                            currentTrackTask = fileTask;
                            fileTask.execute(new String[]{ trackItem.uri });
                        }
                    }
                }
                else if (handler != null) {
                    // With no item to look up, an error runnable is posted instead.
                    handler.post(new Audio203510TrackInfoErrorRunnable(this));
                }
                break;
            }
        }
    }

    /**
     * Called when a lookup finishes. The pending task is cleared at once, and on the main thread
     * the wait dialog is discarded, the fields are filled, the scroll offset is reset to 0 and the
     * info dialog is shown.
     */
    void showTrackInfo(final AudioItem trackItem, final TrackInfo2 trackInfo) {
        currentTrackTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_WAIT_FOR_TRACK_INFO_ID);
                    loadTrackInfo(trackItem, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);
                    isNewBadHtml(trackItem.uri);
                }
            });
        }
    }

    private void loadTrackInfo(AudioItem trackItem, TrackInfo2 trackInfo) {

        // The empty marker is compared by identity, so only the instance returned by
        // TrackInfo2.empty() counts as no info.
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            // Title example: item title "Radio X" with song title "Song" gives "Radio X", two line
            // separators, then "Song"; an empty song title leaves just the item title.
            String sep = System.getProperty("line.separator");

            //	Track title
            if (trackInfo.getSongTitle().length() > 0) {
                trackInfoTitle = trackItem.title + sep + sep + trackInfo.getSongTitle();
            }
            else
                trackInfoTitle = trackItem.title;

            //  Track Shoutcast
            StringBuilder shoutcast = new StringBuilder(
                    trackInfo.online != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline)
            )

                    .append(sep)

                    .append(
                            getString(R.string.metadata_current_listeners,
                                    trackInfo.currentListeners, trackInfo.uniqueListeners)
                    )

                    .append(sep)
                    .append(
                            getString(R.string.metadata_peak_listeners,
                                    trackInfo.peakListeners)
                    )

                    .append(sep)
                    .append(
                            getString(R.string.metadata_max_listeners,
                                    trackInfo.maxListeners)
                    )

                    .append(sep)
                    .append(
                            getString(R.string.metadata_bitrate,
                                    trackInfo.bitrate));

            // The stats block is five lines joined by the system line separator: online or offline
            // status, current and unique listeners, peak listeners, maximum listeners and bitrate,
            // each formatted from its resource string.
            trackInfoShoutcast = shoutcast.toString();

        }
        else {
            trackInfoTitle = trackItem.title;

            trackInfoShoutcast = "";
        }
        // Artist, album and year are cleared on every load, and the description always comes from
        // the playlist item, whatever the lookup returned.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackItem.description;
    }

    /**
     * Builds share text as the title followed by any available artist, album and year in
     * parentheses; title "Song" with artist "Band" and album "Live" gives "Song (Band, Live)". The
     * URL is appended when the item shows it. Without a title only the URL is used, or an empty
     * string. A non-empty result is wrapped in the listening_to text.
     */
    private String describeItem(AudioItem item) {
        String text;
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Append the available details in parentheses
                if (hasArtist || hasAlbum || hasYear) {
                    // Further examples: only year "1999" gives "Song (1999)"; album "Live" with
                    // year "1999" gives "Song (Live, 1999)"; with no details the title stays bare.
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }

                // With a title, the URI is added only for remote items.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            }
            else {
                // Without a title the URI is used whether or not the item is remote; an empty URI
                // gives an empty result.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
                else {
                    text = "";
                }
            }
        }
        else {
            text = "";
        }
        return text.length() == 0 ? "" : getString(R.string.listening_to, text);
    }


    // ----------------------------------------------------------------------
    // Broadcast receivers
    // ----------------------------------------------------------------------

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service holds a playlist that isSameAs this
            // one, so playback of a different playlist leaves these controls alone.
            if (isPlayingCurrentPlaylist()) {
                if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.STATE");
                    intent.getIntExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.PLAYER_TYPE", 0);

                    // valueOf throws when the STATE extra is missing or not a PlaybackState name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                    switch (state) {
                        // Preparing shows the pause button, resets progress to 0:00 and starts the
                        // time label blinking.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            startBlinking();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        // Stopped resets progress, shows the play button and blanks the title
                        // unless it already shows no_track.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            startBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        // Playing goes through updateSeekBar, which sets the bar's maximum and
                        // posts the one-second progress loop while the service plays.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            startBlinking();
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            break;

                        default:
                            break;
                    }

                    // Rows redraw on every state change so they can reflect the new playback
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                }
                else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.POSITION_CHANGED".equals(action)) {
                    // SEEK_POSITION is used both as seek bar progress and as the formatted time,
                    // so it shares units with getDuration, which sets the bar's maximum.
                    if (seekBar != null) {
                        int progress = intent.getIntExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
                else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Missing or empty text becomes no_track. Non-empty text is blanked when the
                    // service is stopped and the title currently holds some other status.
                    String nowPlaying = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.NOW_PLAYING_TEXT");
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        // Don't show the text of a stopped service over this playlist's status text
                        if (audioService != null &&
                                audioService.getState() == AudioService.PlaybackState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track))) {

                            nowPlaying = "";
                        }
                    }
                    else {
                        nowPlaying = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlaying);
                }
                else if (!"com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.TRACK_CHANGED".equals(action)
                        && "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.ERROR".equals(action)) {
                    // Only ERROR reaches this branch; its message replaces the title when present.
                    String errMsg = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.ERROR_MESSAGE");
                    if (errMsg != null) {
                        setTrackTitle(errMsg);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
                "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.ERROR"
                        .equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // applyToService is decided before the local playlist is replaced: the service
            // receives the new list here only when it is bound and either has no playlist or one
            // the same as the old local list.
            boolean applyToService = true;
            String action = intent.getAction();
            if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203510.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    applyToService = false;
                }
                // Modes are read from preferences and forced onto the loaded list, so the user's
                // current shuffle and repeat choices win over whatever the file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio203510_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // applyPlaylistToService first carries the service's current track into the
                    // new list, then the rows, mode icons and seek bar are refreshed, and the list
                    // is saved back through the manager.
                    applyPlaylistToService(playlist);
                    refreshList();
                    updateModeIcons();
                    savePlaylist();
                    if (applyToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                    }
                }
            }
            else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203510.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203510.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same handling as a load, but the list is not saved here because the expand
                // intent already carries SAVE_AFTER_EXPANDING; the spinner is hidden even when no
                // playlist came back.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    applyToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio203510_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshList();
                    updateModeIcons();
                    if (applyToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            }
            else if (!"com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203510.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203510.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Only ERROR reaches this branch. Its STATUS extra names a PlaylistStatus (valueOf
                // throws on an unknown name), and only ERROR_EXPANDING changes the screen, by
                // hiding the spinner.
                String statusExtra = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }


    // ----------------------------------------------------------------------
    // Playback
    // ----------------------------------------------------------------------

    private void playTrack(int index) {
        // The local current index is set even before the service connects. The item is then read
        // through the adapter, and nothing is sent to the service without both an item and a
        // connected service.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter)(recyclerView.getAdapter());
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            // Prepare to play this track
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass()
                );

            // TRACK_INDEX is the row position; unlike the play button, no PLAYER_TYPE extra is
            // added.
            intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.TRACK_INDEX", index);
            startService(intent);

            // Allow the handler to reset the track title
            trackTitleView = null;

            // If the connection has dropped, the play intent is reused to bind again and the
            // connection callback refreshes the views; otherwise the seek bar is refreshed
            // immediately.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; any other position plays that row.
        if (position >= 0) {
            // Activate the selected track
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * On connect the cache service is taken from the binder's serviceReference. On disconnect only
     * cacheServiceBound and pendingTask are cleared, leaving audioCacheService set.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheServiceBound = true;

            // Switch the audio cache store to the one for this playlist
            audioCacheService.switchCache("Audio203510_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            pendingTask = null;
        }
    };

    /**
     * Returns "audio_event": "Audio" + "_" + "event", lowercased.
     */
    private static String getEventName() {
        StringBuilder eventName = new StringBuilder();

        eventName.append("Audio");
        eventName.append("_");
        eventName.append("event");
        return eventName.toString().toLowerCase();
    }

    /**
     * On connect: the service is stored, the seek bar refreshed, the blink stopped if paused, then
     * the two playlists are reconciled before the mode icons are updated.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            // Resume playback view
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                stopBlinking();
            }

            if (Audio203510.this.playlist != null && Audio203510.this.audioService != null) {

                Playlist otherPlaylist = Audio203510.this.audioService.getPlaylist();
                // When the service holds a non-empty playlist the same as ours, ours is replaced
                // by the service's instance so its current index and state are shown. A different
                // non-empty playlist is left in the service untouched; only a missing or empty one
                // is replaced by ours.
                if (otherPlaylist != null && otherPlaylist.size() != 0) {
                    if (Audio203510.this.playlist.isSameAs(otherPlaylist)) {

                        // Use the service's list so it picks up from where it is
                        Audio203510.this.playlist = otherPlaylist;
                        Audio203510.this.audioService.startIndex = 0;
                        Audio203510.this.audioService.setAutoPlay(false);

                        // Adapter references playlist instance directly
                        AudioListAdapter adapter = (AudioListAdapter)(recyclerView.getAdapter());
                        if (adapter != null) {
                            adapter.setPlaylist(otherPlaylist);
                        }
                    }
                }
                else {
                    // The service has no playlist yet, give it this one
                    Audio203510.this.audioService.setPlaylist(Audio203510.this.playlist);
                    Audio203510.this.audioService.startIndex = 0;
                    Audio203510.this.audioService.setAutoPlay(false);
                }

                // Fresh start: autoplay the first track once the service is available, if it is
                // stopped or paused on another playlist.
                if (refreshOnStart) {
                    boolean thisPlaylistIsPlayingInService = Audio203510.this.playlist.isSameAs(Audio203510.this.audioService.getPlaylist());
                    if (Audio203510.this.audioService.isStopped() || Audio203510.this.audioService.isPaused() && !thisPlaylistIsPlayingInService) {
                        Audio203510.this.playTrack(0);
                    }
                    refreshOnStart = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private void applyPlaylistToService(Playlist aPlaylist) {
        // Keep the service's current track when the playlist is reloaded
        if (audioService != null && aPlaylist != null) {
            Playlist otherPlaylist = audioService.getPlaylist();
            if (otherPlaylist != null) {
                // Nothing is carried over when the service already holds the local instance. A
                // different playlist that is not the same as the new one returns early, so the
                // service keeps what it plays.
                if (!otherPlaylist.equals(Audio203510.this.playlist)) {
                    if (!otherPlaylist.isSameAs(aPlaylist)) {
                        return;
                    }

                    // The service list's index is trusted only if it points at the item the
                    // service is actually playing. Example: the service plays "b.mp3" but its
                    // index points at another row; the new list is then searched with indexOf, and
                    // failing that by URI.
                    int newIndex = otherPlaylist.getCurrentIndex();
                    if (newIndex == -1 ||
                            !AudioItem.areSameTrack(
                                    otherPlaylist.getItem(newIndex),
                                    audioService.getCurrentItem()
                            )
                    ) {
                        // Ignore an index that isn't pointing to the right item
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = aPlaylist.indexOf(currentItem);
                            if (newIndex == -1) {
                                newIndex = aPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            newIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if (aPlaylist.isValidIndex(newIndex)) {
                        aPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // The playback state is copied so the new list reports what the service is doing.
                aPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(aPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Asks the manager service to load the saved JSON playlist with maxAgeMillis as the allowed
     * age; the outcome arrives as a broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203510.PlaylistManager.action.LOAD",
                null, this, Audio203510_PlaylistManager.class);
        loadIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME",
                "Audio203510_playlist.json");
        loadIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Registers a playlist built with the usual key and current modes but no tracks as the
     * manager's current one, then sends the resource array ids so the manager can fill it. The
     * spinner stays until EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203510.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio203510_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio203510/playlist_678891_341420_203510";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio203510_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio203510_track_files);
        expandIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio203510_track_titles);
        expandIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio203510_track_descriptions);
        expandIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio203510_track_types);
        expandIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME",
                "Audio203510_playlist.json");
        expandIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);

        showRefreshAction();
    }

    private void savePlaylist() {
        // Write playlist
        Intent saveIntent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203510.PlaylistManager.action.SAVE",
                null, this, Audio203510_PlaylistManager.class
        );
        saveIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME",
                "Audio203510_playlist.json");

        // The manager saves what it holds as its current playlist, so the local one is handed over
        // before the save request is sent.
        Audio203510_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * With the menu item available, the progress layout replaces the item's icon; otherwise the
     * request waits in progressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        }
        else {
            // Show it once the menu is created
            progressWhenReady = true;
        }
    }

    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWhenReady = false;
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * True when the service is bound and holds a playlist the same as ours, whether it is playing,
     * paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist())
        );
    }

    /**
     * True only when the cache service is bound and a file exists at the cache path it gives for
     * the URI.
     */
    private boolean isCachedLocally(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * True for any non-null URI that differs from lastBadHtml, including while lastBadHtml is
     * still null.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * SHUFFLE only changes the tint and keeps the current drawable; SEQUENTIAL and any other mode
     * reset the shuffle drawable with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local list and to the service's list. When shuffling, the service's
     * list is shuffled only if it does not equal the local one, so the same list is not shuffled
     * twice.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist otherPlaylist =
                audioService != null
                        ? audioService.getPlaylist()
                        : null;

        if (otherPlaylist != null) {
            otherPlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null
                        ? !otherPlaylist.equals(playlist)
                        : true
                ) {
                    otherPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // Update preference
        SharedPreferences programPrefs = getSharedPreferences(
                PREFS_AUDIO_ACTIVITY, Context.MODE_PRIVATE
        );
        if (programPrefs != null) {
            SharedPreferences.Editor editor = programPrefs.edit();
            if (editor != null) {
                // The enum name is stored and committed synchronously, so getShuffleMode sees it
                // at once.
                editor.putString(PREFS_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * With preferences available, the stored name decides, defaulting to SEQUENTIAL. The local
     * playlist, then the service, then SEQUENTIAL apply only when no preferences object is
     * returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Get preference
        Playlist.ShuffleMode mode = null;
        SharedPreferences programPrefs = getSharedPreferences(
                PREFS_AUDIO_ACTIVITY, Context.MODE_PRIVATE
        );
        if (programPrefs != null) {
            String modeName = programPrefs.getString(
                    PREFS_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()
            );
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            // Existing playlist, if there is one
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                }
                else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Below API 23 there is no runtime check for writing system settings, so access is assumed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            return Settings.System.canWrite(this);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS share the plain repeat
     * drawable and differ only by tint. In ALL_TRACKS the second setColorFilter replaces the
     * first, so the active tint is what shows.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The mode goes to the service and the playlist, then the icon and preference follow; a null
     * or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // Update preference
        SharedPreferences programPrefs = getSharedPreferences(
                PREFS_AUDIO_ACTIVITY, Context.MODE_PRIVATE
        );
        if (programPrefs != null) {
            SharedPreferences.Editor editor = programPrefs.edit();
            if (editor != null) {
                editor.putString(PREFS_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Resolved like getShuffleMode: the stored name, defaulting to OFF, decides whenever
     * preferences are returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Get preference
        Playlist.RepeatMode mode = null;
        SharedPreferences programPrefs = getSharedPreferences(
                PREFS_AUDIO_ACTIVITY, Context.MODE_PRIVATE
        );
        if (programPrefs != null) {
            String modeName = programPrefs.getString(PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (mode == null) {
            // Existing playlist, if there is one
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                }
                else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
     * counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * activeColor is the given text color, or for -1 the toolbar theme's text color, left
     * unchanged when the theme attribute resolves to 0. inactiveColor is derived from it through
     * the theme, or equals it. Mode indicators get the inactive tint here; updateModeIcons
     * relights them later.
     */
    private void applyToolbarTheme(int textColor) {
        if (textColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        }
        else {
            activeColor = textColor;
        }

        inactiveColor = activeColor;
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemedContext(this, toolbarThemeResId), activeColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentView = (TextView)findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView)findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(activeColor);
        }
    }

    /**
     * Does nothing until setCurrentTime has looked up currentTimeView. Forcing the label visible
     * keeps it from staying hidden when the blink was in its off phase.
     */
    private void startBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.start();

            // Reset blinker in event the state is off
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stopping does not force the label visible, so it can stay in whichever phase it was in.
     */
    private void stopBlinking() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * statusText is updated even when no title view exists yet, so the saved state holds the last
     * text.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Repeats every 1000 ms while the service plays and the seek bar is attached. A
            // position of -1 is passed to the bar as is but shown as 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                    else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };


    // ----------------------------------------------------------------------
    // Seekbar
    // ----------------------------------------------------------------------

    private void updateSeekBar() {
        // The seek bar is enabled only while the service holds this playlist. With a track,
        // maximum, progress, both time labels and the title are refreshed and the one-second loop
        // starts if playing; without one, progress is set to 0.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {

            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // Might have been previously cleared
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTime(TimeFormatter.format(total));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // The listener seeks only for user touches, and only while the service holds this
                // playlist; in every touch case the current-time label follows the thumb.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onProgressChanged(SeekBar seekBar, int progress,
                                                                boolean fromTouch) {
                                if (fromTouch && audioService != null) {
                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        }
                );
                // The buttons follow the service's playing state, filtered again by
                // updatePlayPauseButtons for this playlist.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void resetSeekBar() {
        // Unlike updateSeekBar, this reuses the cached seek bar and only looks it up when the
        // field is null.
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only when playing and the service holds this playlist; in every other
        // case play is shown.
        boolean isPlayingThisPlaylist = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = ((ImageButton)findViewById(R.id.play));
        }
        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = ((ImageButton)findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the row
     * saved in getPreferences so the list reopens where it was left.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                AudioListAdapter adapter =
                        new AudioListAdapter(
                                this,
                                Audio203510.this,
                                Audio203510.this,
                                playlist,
                                R.layout.audio_list_row_audio203510
                        );

                recyclerView.setAdapter(adapter);
            }
            else {
                AudioListAdapter adapter = (AudioListAdapter)(recyclerView.getAdapter());
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt(PREFS_ITEM_INDEX, 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // First run - autoplay initial track
            if (refreshOnStart &&
                    playlist != null && audioService != null) {
                boolean thisPlaylistIsPlayingInService = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or paused while the service
                // holds another playlist. Example: paused on this same playlist leaves playback
                // paused.
                if (audioService.isStopped() || audioService.isPaused() && !thisPlaylistIsPlayingInService) {
                    playTrack(0);
                }
                refreshOnStart = false;
            }
        }
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // NO_POSITION, when no row is fully visible, is stored as 0. The playback state and
            // current index are written only when there is a playlist.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences savedPrefs = getPreferences(Context.MODE_PRIVATE);
            if (savedPrefs != null) {
                SharedPreferences.Editor editor = savedPrefs.edit();
                if (editor != null) {
                    editor.putInt(PREFS_ITEM_INDEX, index);

                    if (playlist != null) {
                        editor.putString(PREFS_LAST_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }


    // ----------------------------------------------------------------------
    // Cache synchronization
    // ----------------------------------------------------------------------

    final class CacheSyncTask extends AsyncTask {

        /**
         * The activity whose playlist and services the task reads; it is read from the background
         * thread, so every field access sees whatever the main thread last wrote.
         */
        Audio203510 host;

        /**
         * Walks the playlist and reconciles each cache entry with playback: completed entries are
         * unmarked when caching is off or the file is gone, queued entries start downloading when
         * auto-download is on, PLAYING or STREAMING entries for tracks not now playing become
         * STOPPED, and the playing track becomes STREAMING, PLAYING or PAUSED. Cancellation is
         * checked before each item.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;

            if (host.playlist != null && host.audioCacheService != null) {
                boolean keepCached = CachePolicy.isCachingEnabled();
                boolean downloadQueued = CachePolicy.isAutoDownloadEnabled();

                if (host.audioService != null) {
                    boolean playingThisPlaylist = host.playlist.isSameAs(host.audioService.getPlaylist());

                    // When the service holds another playlist, each row is compared with
                    // AudioItem.empty(), so no row matches as the current track.
                    AudioItem currentItem = playingThisPlaylist
                            ? host.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int size = host.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            boolean currentlyPlaying = item.isSameTrack(currentItem);

                            if (host.audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem =
                                        host.audioCacheService.getItem(uri);

                                // Unpin files that are no longer to be kept or are gone
                                if (cacheItem.complete) {
                                    if (!keepCached || !host.isCachedLocally(uri)) {
                                        host.audioCacheService.setComplete(uri, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (downloadQueued &&
                                        cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        host.audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // An entry marked PLAYING or STREAMING is stopped when its
                                    // track is not the one now playing from this playlist.
                                    if (!playingThisPlaylist || !currentlyPlaying) {
                                        host.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's entry is marked from the service state; a
                            // stopped service leaves its status unchanged.
                            if (playingThisPlaylist && currentlyPlaying) {
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        host.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        host.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (host.audioService.isPaused()) {
                                    host.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }

                // No playback service bound, so only check the cached files
                else {
                    // Without a bound playback service only the completion marks are checked,
                    // using the same rule as above.
                    int size = host.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (host.audioCacheService.isAvailable(uri)
                                    && host.audioCacheService.getItem(uri).complete
                                    && (!keepCached || !host.isCachedLocally(uri))) {
                                host.audioCacheService.setComplete(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                if (host.playlist != null) {
                    AudioCacheService cacheService = host.audioCacheService;
                }
                changed = false;
            }
            // The result is boxed because the raw AsyncTask type works with Object; onPostExecute
            // unboxes it.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean hasChanged = (Boolean)result;

            // Rows redraw only when an entry changed and the task was not cancelled.
            if (!isCancelled() && hasChanged && host.recyclerView != null) {
                // Update list to update the icon state
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
