/*
 * An activity that lists the tracks of one playlist and drives playback through a bound
 * AudioService, with play, pause, previous, next, shuffle and repeat controls, a seek bar and a
 * blinking elapsed time while paused. The playlist is either built at once from resource arrays or
 * loaded and expanded by Audio203498_PlaylistManager, whose broadcasts hand the finished playlist
 * back through the shared static holder. Broadcasts from the audio service update the controls,
 * but only while the service holds this screen's playlist. Shuffle and repeat modes and the list
 * scroll position persist in shared preferences. Context menus offer track info dialogs, sharing,
 * and setting a track as ringtone, notification or alarm after a write-settings and storage
 * permission sequence.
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
 * Besides the controls' click handler, the activity serves as the list adapter's row-click and
 * row-context-menu callback, so a tap on a row plays it and a long press builds the per-row menu.
 */
public class Audio203498 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.OnItemContextMenuListener {

    //
    // Constants:
    //

    private static final String SCREEN_ANALYTICS_EVENT = "Audio".toLowerCase() + "_event";
    private static final String SCREEN_ANALYTICS_ACTIVITY = "Audio";

    /**
     * Keys in the activity's own getPreferences file, written by savePlaybackState; refreshList
     * reads LIST_INDEX_PREF back to restore the scroll position.
     */
    private static final String LIST_INDEX_PREF = "listIndex";
    private static final String PLAYER_STATE_PREF = "playerState";

    /**
     * Stored beside the two keys above, holding playlist.getCurrentIndex(), which may be -1 when
     * nothing is selected.
     */
    private static final String CURRENT_TRACK = "currentTrack";

    /**
     * Name of a separate shared preferences file, distinct from getPreferences, holding the
     * shuffle and repeat mode names under PLAYLIST_MODE and REPEAT_MODE.
     */
    private static final String ACTIVITY_PERSISTENT_STATE = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioActivity";

    /**
     * setShuffleMode and setRepeatMode write these keys; loadShuffleMode and loadRepeatMode read
     * them with SEQUENTIAL and OFF as defaults.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Request code for the system write-settings screen, matched in onActivityResult. The runtime
     * storage permission uses the pending codes 1 to 3 instead, which arrive in
     * onRequestPermissionsResult, so the two paths never share a code.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Keys for the saved instance state bundle. onSaveInstanceState writes each of them and
     * onCreate reads them back after recreation.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIP = "TrackInfoDescription";
    /**
     * Holds the parcelled pendingItem; it is written only when an info fetch is in progress, so
     * getParcelable returns null otherwise.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";

    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * These keep the refresh spinner request, the refresh menu flag, the title text and a pending
     * ringtone request across recreation, for example while the user is away in the system
     * settings screen.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATUS_TEXT = "StatusText";
    private static final String PENDING_REQUEST_CODE = "PendingRequestCode";
    private static final String PENDING_POSITION = "PendingRingtoneType";

    //
    // Member variables:
    //

    private int pendingRequestCode = -1;
    /**
     * Both fields hold -1 when no ringtone request is in flight. pendingPosition carries the list
     * position of the chosen track. The kind of sound comes from pendingRequestCode: 1 ringtone,
     * 2 notification, 3 alarm.
     */
    private int pendingPosition = -1;

    /**
     * True while the track info dialog (id 2) is showing; its OK button and cancel both clear it.
     * Restored as true in onCreate, it also makes the playlist load use a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The background task fetching info for pendingItem. It is cancelled in onDestroy and when the
     * progress dialog is cancelled, and showTrackInfo clears it when results arrive.
     */
    TrackInfoLoader pendingTask;
    /**
     * The track whose info is being fetched. Saved in the bundle so that after recreation
     * onPrepareDialog for id 3 can start the fetch again from it.
     */
    AudioItem pendingItem;
    /**
     * Scroll offset of the info dialog's scroll view: captured in onSaveInstanceState, reapplied
     * in onPrepareDialog, reset to 0 by showTrackInfo for a new track.
     */
    int trackInfoScrollY;
    /**
     * The info dialog's content view, inflated once in onCreateDialog(2) and searched in
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared against the
     * no_track string to decide whether a stopped service may blank the title.
     */
    private String statusText;

    // Item info:
    String trackInfoTitle;
    /**
     * These info fields are filled by showTrackInfo and read by onPrepareDialog(2); a null or
     * empty value hides that row with its heading and divider.
     */
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * isNewHtml compares a live item's uri against this value; when they match, onPrepareDialog
     * shows empty info instead of starting a new TrackLoader.
     */
    volatile String lastHtml;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * True when the resource arrays need expansion by the playlist manager. It selects the load
     * path in onCreate and gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only for an activity created without saved state; cleared after the one-time auto-play
     * decision in refreshList or onServiceConnected.
     */
    private boolean freshStart;
    /**
     * Set when the activity hands over a configuration-change instance and cleared again in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * Set when startRefreshAnimation runs before the refresh menu item exists, so
     * onCreateOptionsMenu starts the spinner once the item is available.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; only expandable playlists set
     * it.
     */
    private boolean needRefresh;

    private int toolbarColor;
    /**
     * -1 until onCreate resolves it through AppInfo; used as the fallback share text's app name.
     */
    int appNameId = -1;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again whenever that item is
     * removed; the spinner methods check it.
     */
    private MenuItem refreshMenuItem;

    /**
     * May be swapped for the service's own instance in onServiceConnected, so both sides then
     * share one object and its current index.
     */
    private Playlist playlist;
    /**
     * Assigned in onServiceConnected and cleared only in onDestroy; onServiceDisconnected leaves
     * it set and changes only serviceBound.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioCacheStore cacheStore;

    /**
     * Each receiver field is non-null exactly while it is registered, from onStart to onStop,
     * which keeps registration and unregistration paired.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheStatusTask cacheStatusTask;

    /**
     * Overwritten in every onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created once by showToast and reused, so a fast series of mode changes replaces the visible
     * text instead of stacking toasts.
     */
    private Toast toast = null;

    /**
     * Both colours keep this initial value until applyThemeColors resolves them from the toolbar
     * theme or a supplied text colour.
     */
    private int themeColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    /**
     * serviceBinding is set when bindService is called and serviceBound once the connection
     * arrives; the pair stops onStart from binding twice while a bind is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheServiceBound;

    /**
     * These flags decide which entries onCreateItemContextMenu adds, and onContextItemSelected
     * checks them again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Controls whether onCreateOptionsMenu pins the share item as an action or removes it.
     */
    private boolean shareVisible = true;

    /**
     * Flipped on every blinker tick to alternate the elapsed time between visible and invisible.
     */
    private boolean blinkOn = false;

    /**
     * The cached views below are looked up lazily; onStop nulls trackTitleView and seekBar so the
     * next use looks them up again.
     */
    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Created when the activity is constructed and so bound to that thread's looper; task
     * callbacks post dialog changes through it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate; -1 when no display was returned.
     */
    private int rotation = -1;

    //
    // Inner classes:
    //

    private static String getAnalyticsEvent() {
        return SCREEN_ANALYTICS_EVENT;
    }

    /**
     * Reacts to the audio service's broadcasts. Every action is ignored unless the service holds
     * this screen's playlist, so playback started from another screen leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (serviceHoldsPlaylist()) {
                if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateName = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.STATE");
                    final int playerType = intent.getIntExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.PLAYER_TYPE", 0);
                    // The extra must name a PlaybackState constant; a missing extra gives null and
                    // valueOf throws.
                    final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing resets the bar and time to 0:00, shows the pause button and
                        // stops any blink so the time stays visible.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            // updateSeekBar reloads duration and position and restarts the
                            // once-a-second progress poll.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            // Paused shows the play button and starts the elapsed-time blink.
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        case Stopped:
                            // The seek bar may be null here after onStop cleared it, so it is
                            // looked up again first.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked on stop unless it already shows the no_track
                            // text, which stays so the user still sees that nothing is loaded.
                            if (statusText != null) {
                                if (statusText.equals(getString(R.string.no_track)) == false) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                    }
                    // Each state change redraws every row so the list can reflect the new current
                    // track and state; recyclerView is assumed non-null here.
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position is in the same units as the bar's maximum, which
                        // updateSeekBar takes from getDuration, and missing extras count as 0.
                        final int position = intent.getIntExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    }
                } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.NOW_PLAYING_TEXT");
                    // Empty or missing text becomes no_track. A non-empty text arriving while the
                    // service is stopped is blanked, unless the title already reads no_track.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            final AudioService.PlaybackState state = audioService.getState();
                            if (state == AudioService.PlaybackState.Stopped) {
                                if (statusText != null) {
                                    if (statusText.equals(getString(R.string.no_track)) == false) {
                                        nowPlaying = "";
                                    }
                                }
                            }
                        }
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title and, through setTrackTitle, becomes
                    // statusText that survives recreation.
                    String message = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    /**
     * Receives the playlist manager's results for the load and expand requests sent by
     * loadPlaylist and expandPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203498.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced: 1 when the service is bound and
                // holds either no playlist or the playlist this screen had; 0 when unbound or
                // holding another screen's list, which is then left in place.
                int syncService = 1;
                if (audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    syncService = 0;
                }

                // Stored modes are read first and applied to the loaded playlist, so the user's
                // saved shuffle and repeat choices override whatever the file held.
                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                final Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                final Playlist newPlaylist = Audio203498_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs after playlist already points at the new instance,
                    // and it keeps the service's current track selected in the new list.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // The loaded playlist is saved back through the manager, now carrying the
                    // stored modes and any index taken from the service.
                    savePlaylist();

                    // When the service held nothing or this screen's previous list, it is pointed
                    // at the new instance directly as well.
                    if (syncService != 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A service already paused on this playlist gets its blink restored, since no
                    // STATE_CHANGED broadcast will follow.
                    if (audioService != null && serviceHoldsPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203498.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy exists, so the list is rebuilt from resources;
                // expandPlaylist also starts the refresh spinner.
                expandPlaylist();
            } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203498.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, but without a save here because expandPlaylist already
                // asked the manager to save after expanding.
                int syncService = 1;
                if (audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    syncService = 0;
                }

                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                final Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                final Playlist newPlaylist = Audio203498_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (syncService != 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when no playlist came back.
                stopRefreshAnimation();
            } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203498.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203498.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // changes the screen, by stopping the spinner.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Polls the service once a second while it plays. It reposts itself only when isPlaying() is
     * true, so pausing or stopping ends the loop without an explicit remove; a position of -1
     * shows as 0:00.
     */
    private final Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(formatTime(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }

    };

    //
    // Base class method overrides:
    //

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: the base class sets the content view, the music controls stub is
        // inflated before any control is looked up, and saved state is restored before the
        // playlist load path is chosen.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio203498_activity_title);

        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout file instead of
            // taking one from the stub, which is the id onToolbarSwatchReady later looks up.
            stub.setInflatedId(View.NO_ID);

            // Inflating replaces the stub in the view tree, so the later findViewById calls see
            // the real buttons and views.
            final View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause keep field references because updatePlayPauseButtons toggles their
        // visibility; the other buttons only need their click listener.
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

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain this view; later code calls methods on recyclerView without null
        // checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Rows do not change the RecyclerView's own size, which lets it skip relayout of itself
        // when the adapter changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        final Bundle bundle = savedInstanceState;
        boolean needDetailTask = false;
        // A fetch in progress, or an info dialog still showing, means track details must be ready
        // again after recreation; needDetailTask only chooses the playlist's maximum age below.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean(SHOWING_TRACK_INFO);
            lastHtml = bundle.getString(LAST_BAD_HTML);
            pendingItem = bundle.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) {
                needDetailTask = true;
            } else {
                needDetailTask = showingTrackInfo;
            }
            trackInfoTitle = bundle.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = bundle.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = bundle.getString(TRACK_INFO_ARTIST);
            trackInfoYear = bundle.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = bundle.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = bundle.getString(TRACK_INFO_DESCRIP);
            trackInfoScrollY = bundle.getInt(TRACK_INFO_SCROLL_Y, 0);

            // The restored title text is shown at once, before the service binds and sends fresh
            // text.
            statusText = bundle.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = bundle.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = bundle.getBoolean(NEED_REFRESH_ACTION);

            playlistExpandable = bundle.getBoolean(PLAYLIST_IS_EXPANDABLE);

            // A ringtone request parked for the write-settings screen survives recreation, so
            // onActivityResult can still continue it.
            pendingRequestCode = bundle.getInt(PENDING_REQUEST_CODE, -1);
            pendingPosition = bundle.getInt(PENDING_POSITION, -1);
        }

        // Only a start without saved state counts as fresh and may auto-play the first track.
        freshStart = (bundle == null);

        // If the manager is not already working, the load path is chosen here; otherwise its
        // pending broadcast will deliver the playlist.
        if (Audio203498_PlaylistManager.isLoading(this) == false) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio203498_track_types, R.array.Audio203498_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000, which fits in an int
                // before widening to long.
                long maxAge = 1000 * 60 * 60 * 24;
                if (showingTrackInfo || needDetailTask) {
                    // A pending info dialog passes 0 as the maximum age instead.
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built straight from the four resource arrays with
                // the stored modes and shown at once; the service is normally not bound yet, so
                // refreshList leaves the auto-play decision to onServiceConnected.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio203498/playlist_678891_341420_203498";
                final Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio203498_track_files, R.array.Audio203498_track_titles, R.array.Audio203498_track_descriptions, R.array.Audio203498_track_types);
                trackBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = loadShuffleMode();
                trackBuilder.repeatMode = loadRepeatMode();
                trackBuilder.className = this.getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            // With a load already running, the flags are recomputed only on a fresh start, since
            // otherwise they came from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio203498_track_types, R.array.Audio203498_track_files);
                needRefresh = playlistExpandable;
            }
            // An expansion in progress shows the spinner again; if the menu is not built yet,
            // progressWhenReady defers it.
            if (Audio203498_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys then adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attach(this, contentAdLayout);

        // getDefaultDisplay may return null, in which case rotation keeps -1.
        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 means no text colour is known yet, so colours are derived from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The text colour goes to applyThemeColors, which treats -1 as unknown and derives colours
     * from the toolbar theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int textColor) {
        // -1 means no background colour was found, and the controls keep their current background.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            final LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    /**
     * The toolbar is enabled, the base class does not handle the window colour, and this screen is
     * a list screen rather than a detail screen.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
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
        // Saving in onPause stores the scroll position and current track before the activity may
        // be killed; retainingInstance is cleared because any retained instance has already been
        // handed over.
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onDestroy() {
        // cancel(true) interrupts the info task's worker if it is running; pendingItem and
        // audioService are cleared so no stale reference remains.
        super.onDestroy();
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is carrying an instance over; the value comes from the
        // base class.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // A key that is not written reads back as null or 0 in onCreate; the scroll offset is
        // captured only while the dialog is showing and its view exists.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD_HTML, lastHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIP, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefresh);

        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATUS_TEXT, statusText);

        outState.putInt(PENDING_REQUEST_CODE, pendingRequestCode);
        outState.putInt(PENDING_POSITION, pendingPosition);
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists are refreshed on return. An EXPANDED status expands again, and
        // a SAVED status reloads the saved copy if it is at most one day old.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            final PlaylistStatus status = Audio203498_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 1000 * 60 * 60 * 24;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onStart() {
        // Each start reads the player type, binds the audio service if needed, registers the three
        // receivers, and syncs the seek bar.
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The serviceBinding flag covers the gap between bindService and onServiceConnected, so a
        // quick stop and start does not bind twice.
        if (serviceBound == false && serviceBinding == false) {
            serviceBinding = true;
            final Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        // Receivers are registered only when their field is null, so they are never registered
        // twice between an onStart and the matching onStop.
        if (audioServiceReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.STATE_CHANGED");
            filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.POSITION_CHANGED");
            filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.TRACK_CHANGED");
            filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.ERROR");
            // A filter matches an intent only if it lists every category the intent carries;
            // adding DEFAULT admits broadcasts sent with that category as well as those with none.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203498.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203498.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203498.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203498.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203498.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The service is usually not bound yet at this point, so this mostly disables the bar
        // until onServiceConnected calls updateSeekBar again.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved unless the manager is already saving it, which avoids two
        // concurrent writes of the same file.
        if (playlistExpandable) {
            if (Audio203498_PlaylistManager.isSaving(this) == false) {
                savePlaylist();
            }
        }

        // The cache sweep is cancelled so it stops between items and skips its post-execute
        // refresh.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // A bind that is done or still pending is undone. Unbinding resets both flags so the next
        // onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // onServiceConnected starts the blink again if the service is still paused.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Unregistering here balances the registration in onStart; nulling the fields lets the
        // next onStart register again.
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

        // The cached views are dropped so they are looked up afresh after the next start.
        trackTitleView = null;
        seekBar = null;

        // This also clears progressWhenReady, so a recreated menu does not resume a stale spinner.
        stopRefreshAnimation();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The user returns from the write-settings screen. If writing is now allowed, the parked
        // request moves on to the storage permission step; otherwise it is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    requestSetAudioPermission(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Managed dialogs: onCreateDialog runs the first time an id is shown, onPrepareDialog before
     * every showing. removeDialog(3) discards the progress dialog so the next showDialog(3) builds
     * a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                final LayoutInflater inflater = LayoutInflater.from(this);
                // Inflating without a parent is acceptable here because the dialog supplies the
                // container.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a closed dialog is not
                                // reopened after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                // An indeterminate progress dialog is shown while the info task runs; cancelling
                // it aborts the task.
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling drops the task and item and discards the dialog, so a later
                        // request starts clean.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each info row is shown with its heading and divider only when the field is non-empty,
        // and hidden with them otherwise; a missing title shows track_has_no_title.
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted because the scroll view has no content height
                            // until layout runs, and a scrollTo before layout would have no
                            // effect.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Preparing dialog 3 starts the fetch, and this also runs when the dialog is restored
            // after recreation, which is why pendingItem is kept in the bundle.
            final AudioItem item = pendingItem;
            if (item != null) {
                // For a live item a TrackLoader runs only when its uri differs from lastHtml;
                // otherwise empty info is shown at once.
                if (item.type.isLive()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        final Audio203498LoadListener listener = new Audio203498LoadListener(this, item);
                        final TrackLoader task = new TrackLoader(listener);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingItem = item;

                    final Audio203498TrackInfoListener listener = new Audio203498TrackInfoListener(this, item);
                    // An asset's name is prefixed with the playlist folder when one is set: folder
                    // "f" and uri "a.mp3" open "f/a.mp3", while a null or empty folder opens
                    // "a.mp3".
                    if (item.isAsset()) {
                        final AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        pendingTask = task;
                        try {
                            String fileName = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if (folder != null && folder.equals("") == false) {
                                fileName = folder + "/" + item.uri;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio203498.this, getString(R.string.could_not_open_local_file, item.title),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Items that are not assets go to FileMetadataTask with their uri.
                        final FileMetadataTask task = new FileMetadataTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item to look up, the dialog is removed again and the user told.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio203498.this, getString(R.string.no_item_specified),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The share item is pinned as an action when shareVisible, otherwise removed. The refresh item
     * is kept only when needRefresh, and a spinner request made before the menu existed starts
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final boolean rc;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        rc = super.onCreateOptionsMenu(inflater, menu, false);
        return rc;
    }

    /**
     * Returns true for the entries handled here; the shuffle entries leave handled false, so the
     * base class also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                // Stopping goes through the service's stop action by startService rather than a
                // direct method call.
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // This entry shows the no_current_track message and does nothing else.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The share text prefers the service's now-playing text, unless it is no_track,
            // followed by the uri of a remote current item: text T and uri U give listening_to(T)
            // + " " + U. Without a service track it formats the playlist's current item, and
            // otherwise falls back to the app name.
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitleText = audioService.getNowPlayingText();
                    if (trackTitleText != null && trackTitleText.length() > 0) {
                        if (trackTitleText.equals(getString(R.string.no_track)) == false) {
                            nowPlaying = getString(R.string.listening_to, trackTitleText);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = formatNowPlaying(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            AppInfo.getAppName(Audio203498.this, appNameId));
                }
                final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt, so refreshList can
                // scroll back to it afterwards.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens, so they reflect changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int action = R.id.shuffle_mode_on;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    action = R.id.shuffle_mode_off;
                }
                final MenuItem checkedItem = subMenu.findItem(action);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                int action = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        action = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        action = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        action = R.id.repeat_mode_all;
                        break;
                }
                final MenuItem checkedItem = subMenu.findItem(action);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each entry's group id encodes the action and its item id carries the row position;
     * onContextItemSelected reads both back. The ringtone entry appears only on phone-capable
     * devices.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // The info entry is added only for a row whose item exists.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isPhoneDevice()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the row position and the group id selects the action; a position of -1 goes
     * straight to the base class.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int position = menuItem.getItemId();

        int group = menuItem.getGroupId();
        if (position != -1) {
            Intent intent = null;
            AudioItem item = null;
            switch (group) {
                // Groups 1 to 3 set a ringtone, notification or alarm sound. With settings
                // writable the storage permission step follows; otherwise the write-settings
                // prompt comes first. The event is consumed even when the feature is disabled.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSetAudioPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    return true;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSetAudioPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    return true;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSetAudioPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    return true;
                case 4:
                    // The share text is built from the row's item with formatNowPlaying, falling
                    // back to the app name when it is empty.
                    if (shareEnabled) {
                        if (playlist != null) {
                            item = playlist.getItem(position);
                            if (item != null) {
                                String nowPlaying = formatNowPlaying(item);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to,
                                            AppInfo.getAppName(Audio203498.this, appNameId));
                                }
                                final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                                intent = shareIntent;
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;
                // The row's item becomes pendingItem and dialog 3 is shown; its onPrepareDialog
                // starts the info fetch.
                case 6:
                    if (playlist != null) {
                        item = playlist.getItem(position);
                        if (item != null) {
                            final boolean isItemLive = item.type.isLive();
                            pendingItem = item;
                            showDialog(3);
                        }
                    }
                    return true;
                // Group 11 downloads with autoplay and group 12 without; only downloadable
                // non-live items qualify. With no cache service bound the request goes out as an
                // intent to AudioCacheService instead.
                case 11:
                    if (playlist != null) {
                        item = playlist.getItem(position);
                        if (item != null) {
                            if (item.isDownloadable() && !item.type.isLive()) {
                                if (cacheService != null) {
                                    cacheService.download(item.uri, false, true);
                                } else {
                                    final Intent downloadIntent =
                                            new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.AUTOPLAY", true);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    return true;
                case 12:
                    if (playlist != null) {
                        item = playlist.getItem(position);
                        if (item != null) {
                            if (item.isDownloadable() && !item.type.isLive()) {
                                if (cacheService != null) {
                                    cacheService.download(item.uri, false, false);
                                } else {
                                    final Intent downloadIntent =
                                            new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    return true;
                // Cancelling needs a bound cache service and has no intent fallback.
                case 13:
                    if (playlist != null && cacheService != null) {
                        item = playlist.getItem(position);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    return true;
                // Groups 14 and 15 both play the row.
                case 14:
                    playTrackAt(position);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    return true;
                case 15:
                    playTrackAt(position);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    return true;
                // Pause and stop act only when this row is the current track of the playlist the
                // service holds.
                case 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                // Rewinding the service's current row seeks to 0 and resets its cached size; for
                // any other row only the size is reset, and only when the cache service is bound.
                // The list redraws when either happened.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setSize(playlist.getUri(position), 0);
                            }
                            refresh = true;
                        } else if (cacheService != null) {
                            cacheService.setSize(playlist.getUri(position), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                // Deletes the row's cached file directly, or through an intent when the cache
                // service is not bound.
                case 19:
                    if (playlist != null) {
                        item = playlist.getItem(position);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item.uri);
                            } else {
                                final Intent deleteIntent =
                                        new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.action.DELETE", null,
                                                getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FROM_URI", item.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    return true;
            }
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Play hands the local playlist to the service and starts its current index. Previous and next
     * go through the service only when it holds this playlist; otherwise they just move the local
     * selection. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist the index sent is 0.
                    final int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (serviceHoldsPlaylist() == true) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (serviceHoldsPlaylist() == true) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                final Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                final Playlist.RepeatMode repeatMode = loadRepeatMode();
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
                }
            }
        }
    }

    /**
     * Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);

            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // The permission request code is the pending request (1 to 3) set in
        // requestSetAudioPermission. 1, 2 and 4 are the values of RingtoneManager.TYPE_RINGTONE,
        // TYPE_NOTIFICATION and TYPE_ALARM, and pendingPosition is the track position.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, whether granted, denied or an
        // unrelated code.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio203498_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return SCREEN_ANALYTICS_ACTIVITY;
    }

    //
    // Private methods:
    //

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * themeColor is the given text colour, or with -1 the toolbar theme's text colour; if no
     * toolbar theme resolves it keeps its previous value. accentColor is the inactive variant of
     * themeColor, used for shuffle and repeat; the indicator methods later re-tint those two by
     * mode.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                final Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
                themeColor = ThemeUtils.getTextColor(toolbarContext);
            }
        } else {
            themeColor = textColor;
        }
        accentColor = themeColor;
        final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
            accentColor = ThemeUtils.getInactiveColor(
                    toolbarContext, themeColor);
        }

        final ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            // SRC_IN keeps the icon's shape and replaces its colour with the tint.
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(themeColor);
        }

        final TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(themeColor);
        }

        final ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(themeColor);
        }
    }

    /**
     * Parks the request, then asks for confirmation. OK opens the system write-settings screen for
     * this package with REQUEST_WRITE_SETTINGS, and the answer returns to onActivityResult;
     * cancel, back or any other button drops the request.
     */
    private void requestWriteSettingsPermission(final int pendingRequest, final int position) {
        pendingRequestCode = pendingRequest;
        pendingPosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final String packageName = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567";
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + packageName));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                }
        );
    }

    /**
     * The pending request number, 1 to 3, doubles as the permission request code so
     * onRequestPermissionsResult knows which sound type to set. When a rationale is due, a confirm
     * dialog comes first.
     */
    private void requestSetAudioPermission(final int pendingRequest, final int position) {
        pendingRequestCode = pendingRequest;
        pendingPosition = position;

        final int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the field, which still holds the value parked above
                                        // unless another request replaced it meanwhile.
                                        ActivityCompat.requestPermissions(Audio203498.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequest);
            }
        } else {
            // With the permission already granted, the request maps directly to the
            // RingtoneManager type and the pending state is cleared.
            switch (pendingRequest) {
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Null or empty text is ignored, and the single Toast is reused so a new message replaces the
     * old one.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The local selection always moves. A play request goes out only when the adapter has an item
     * at the position and the service is bound, and the item is read from the adapter rather than
     * the playlist.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        final AudioListAdapter listAdapter =
                (adapter != null) ? (AudioListAdapter) adapter : null;
        final AudioItem item = (listAdapter != null) ?
                (AudioItem) listAdapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            final Intent intent =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes the next updateSeekBar copy the service's
            // now-playing text into the title.
            trackTitleView = null;
            // If the service has gone away, binding again with the play intent restores the
            // connection, and onServiceConnected then syncs the controls.
            if (serviceBound == false) {
                serviceBinding = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * The bar is looked up again on every call because onStop clears it. It is enabled only while
     * the service holds this playlist: the maximum becomes the duration, a -1 position or duration
     * shows 0:00, and polling restarts while playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && serviceHoldsPlaylist() == true) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    final int totalTime = audioService.getDuration();
                    seekBar.setMax(totalTime);

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    final int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(formatTime(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    final int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(formatTime(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // set a listener to detect seek drags
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (serviceHoldsPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar sb) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar sb) {
                    }

                });
                final boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * True whenever the bound service holds this screen's playlist, whether it is playing, paused
     * or stopped. It is false when the service is unbound, when there is no local playlist, or
     * when the service holds another screen's playlist.
     */
    private boolean serviceHoldsPlaylist() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only when playing and the service
     * holds this playlist, so playback from another screen shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        final boolean showPause = isPlaying && serviceHoldsPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder must be a ServiceBinder; the service comes from its serviceReference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            updateSeekBar();
            final AudioService.PlaybackState state = audioService.getState();
            // A service paused on this playlist makes the elapsed time blink.
            if (state == AudioService.PlaybackState.Paused && serviceHoldsPlaylist()) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks receives this screen's playlist without starting
                // playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // A service already on this playlist keeps its instance, and the screen adopts
                    // it so the list and the service share one current index and state.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        final AudioListAdapter listAdapter =
                                (adapter != null) ? (AudioListAdapter) adapter : null;
                        if (listAdapter != null) {
                            listAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // freshStart is true only when the activity was created without saved state. That
                // first start decides once, here or in refreshList, whichever finds both the
                // playlist and the service first, whether to auto-play track 0 under the same
                // stopped/paused rule.
                if (freshStart) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && playlist.isSameAs(audioService.getPlaylist()) == false)) {
                        playTrackAt(0);
                    }
                    freshStart = false;
                }
            }
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        // Only the flag changes here; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Once connected, the cache service loads this screen's cache file; disconnecting clears the
     * flag and cacheStore.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            cacheService.loadCache("Audio203498_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheStore = null;
        }
    };

    /**
     * Each tick flips the elapsed time between VISIBLE and INVISIBLE; INVISIBLE keeps its layout
     * space, so the controls do not shift while it blinks.
     */
    private BlinkController blinker =
            new BlinkController(new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        if (blinkOn) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkOn = (!blinkOn);
                    }
                }
            });

    /**
     * Writes to the activity's own preferences file; commit writes synchronously, so the values
     * are stored before onPause returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is stored. NO_POSITION, when no row is fully visible, is
            // saved as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_PREF, listIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_PREF, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // Playback state and current track are stored only when a playlist exists; the
                    // list index is written regardless.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Publishes a playlist built with key, modes and class name but without tracks as the current
     * one, then asks the manager to expand the four resource arrays and save the result; the
     * outcome arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203498.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio203498_PlaylistManager.class);

        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio203498/playlist_678891_341420_203498";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.className = this.getClass().getName();
        Audio203498_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILES_RES_ID", R.array.Audio203498_track_files);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio203498_track_titles);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio203498_track_descriptions);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio203498_track_types);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME", "Audio203498_playlist.json");
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Asks the manager to load the saved playlist file no older than maxAgeMillis; the reply is
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203498.PlaylistManager.action.LOAD",
                null, this, Audio203498_PlaylistManager.class);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME", "Audio203498_playlist.json");
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        final Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203498.PlaylistManager.action.SAVE",
                null, this, Audio203498_PlaylistManager.class);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME", "Audio203498_playlist.json");
        // The holder is set before the request goes out so the save finds this playlist.
        Audio203498_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            // A service holding no playlist simply receives the new one below.
            if (servicePlaylist != null) {
                // When the service holds the very instance this screen has, no index matching is
                // needed and only its state is carried over.
                if (servicePlaylist.equals(playlist) == false) {
                    // A service holding an unrelated playlist is left untouched.
                    if (servicePlaylist.isSameAs(newPlaylist) == false) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only if its item is the service's current item.
                    // Otherwise the current item is looked up in the new list, first with indexOf
                    // and then by uri; for example, a current item found by uri at position 5
                    // selects index 5.
                    if (index == -1 || AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()) == false) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range keeps the new list's own selection.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls
     * to the row saved by savePlaybackState, defaulting to row 0.
     */
    private void refreshList() {
        if (recyclerView != null) {
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio203498));
            } else {
                final AudioListAdapter listAdapter =
                        (adapter != null) ? (AudioListAdapter) adapter : null;
                if (listAdapter != null) {
                    listAdapter.setPlaylist(playlist);
                }
            }

            int pos = 0;
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                pos = prefs.getInt(LIST_INDEX_PREF, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(pos);
                }
            }
            // On a fresh start, track 0 plays when the service is stopped or paused on another
            // list; a service that is playing, or paused on this list, is left alone. Without a
            // playlist or bound service, freshStart stays set for onServiceConnected.
            if (freshStart && playlist != null && audioService != null) {
                final boolean isMatch =
                        playlist.isSameAs(audioService.getPlaylist());
                final boolean isServiceStopped =
                        audioService.isStopped();
                final boolean isServicePaused =
                        audioService.isPaused();
                if (isServiceStopped ||
                        (isServicePaused && isMatch == false)) {
                    playTrackAt(0);
                }
                freshStart = false;
            }
        }
    }

    /**
     * Reads the stored repeat mode name, defaulting to OFF; a stored name that is not a RepeatMode
     * constant makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs =
                getSharedPreferences(ACTIVITY_PERSISTENT_STATE,
                        MODE_PRIVATE);
        if (prefs != null) {
            final String mode = prefs.getString(REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Reads the stored shuffle mode name, defaulting to SEQUENTIAL; a name that is not a
     * ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs =
                getSharedPreferences(ACTIVITY_PERSISTENT_STATE,
                        MODE_PRIVATE);
        if (prefs != null) {
            final String mode = prefs.getString(PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Sequential mode shows the shuffle icon in the dimmer accent colour; shuffle keeps the
     * current icon and tints it with the full theme colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        final ImageButton button =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the repeat icon dimmed, ONE_TRACK the repeat-one icon in the theme colour, and
     * ALL_TRACKS the repeat icon in the theme colour; the last tint applied is the one that stays.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        final ImageView image =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            switch (repeatMode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The local list is shuffled when shuffling is turned on. The service's list is shuffled too
     * unless it equals the local one, which was just shuffled. The mode is stored and the
     * indicator and optional toast updated.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist svcPlaylist =
                (audioService != null) ?
                        audioService.getPlaylist() :
                        null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (svcPlaylist.equals(playlist) == false) {
                        svcPlaylist.shuffle();
                    }
                } else {
                    svcPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        final SharedPreferences prefs =
                getSharedPreferences(ACTIVITY_PERSISTENT_STATE, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The service and local playlist both get the mode, and the stored preference is updated so
     * loadRepeatMode returns it later.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs =
                getSharedPreferences(ACTIVITY_PERSISTENT_STATE, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Title with details in parentheses: title "T", artist "Ar", no album, year "Y" gives "T (Ar,
     * Y)", and a remote item appends " " and its uri. With no title only the uri is used, without
     * the remote suffix; with neither the result is "".
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            nowPlaying = item.title;
            if (nowPlaying == null || nowPlaying.length() <= 0) {
                if (item.uri == null || item.uri.length() <= 0) {
                    nowPlaying = "";
                } else {
                    nowPlaying = item.uri;
                }
            } else {
                final String artist = item.artist;
                final boolean haveArtist = (artist != null && artist.length() > 0);
                final String album = item.album;
                final boolean haveAlbum = (album != null && album.length() > 0);
                final String year = item.year;
                final boolean haveYear = (year != null && year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    nowPlaying += " (";
                    if (haveArtist) {
                        nowPlaying += artist;
                        if (haveAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (haveAlbum) {
                        nowPlaying += album;
                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (haveYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            }
        }
        // A non-empty result is wrapped in the listening_to string; an empty one stays "".
        if (nowPlaying.length() > 0) {
            nowPlaying = getString(R.string.listening_to, nowPlaying);
        }
        return nowPlaying;
    }

    /**
     * Before API 23 there is no write-settings grant, so writing is treated as allowed; from API
     * 23 Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ||
                Settings.System.canWrite(this);
    }

    /**
     * PHONE_TYPE_NONE marks a device without a voice radio; a missing TelephonyManager counts as a
     * phone.
     */
    private boolean isPhoneDevice() {
        final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Needs mounted external storage and a valid row. Live streams are refused, and so is a
     * ringtone on a device without telephony; otherwise the item, playlist folder and type go to
     * SetRingtoneService, whose result broadcasts reach SetRingtoneReceiver.
     */
    private void setAsRingtone(final int position, final int ringtoneType) {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(position) ?
                        playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLive()) {
                        final String message = getString(R.string.unable_to_set_live_stream,
                                getTypeLabel(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent =
                                new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            final String message = getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to labels and throws IllegalArgumentException for any
     * other value; setAsRingtone receives only those three from the shown callers.
     */
    private String getTypeLabel(final int ringtoneType) {
        String label = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return label;
    }

    /**
     * Replaces the refresh item's view with the progress layout; without the item yet,
     * progressWhenReady defers this to onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Restores the plain refresh item and clears any deferred start; it is package-private so the
     * playlist receiver can call it.
     */
    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWhenReady = false;
    }

    /**
     * One click listener serves both OK and Cancel, so callers switch on the button id; back or
     * touching outside goes to cancelListener instead.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener clickListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Pending state is cleared first so a later save does not restart the fetch, and the dialog
     * work is posted through the handler. Info equal to the TrackInfo2.empty() instance counts as
     * none; otherwise the title gains the song title after a blank line, and the listener and
     * bitrate lines fill the shoutcast row.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            final TrackInfo2 info = trackInfo;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    if (info != null && info != TrackInfo2.empty()) {
                        final String NL = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + NL + NL + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast =
                                ((info.online != 0) ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) + NL +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + NL +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + NL +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + NL +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked so values from an earlier track do not
                    // show, and the scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True when the uri is non-null and differs from lastHtml; a null uri gives false.
     */
    private boolean isNewHtml(final String html) {
        final boolean rc = (html != null && html.equals(lastHtml) == false);
        return rc;
    }

    /**
     * Delegates to TimeFormatter, taking values in the same units as the service's positions and
     * durations.
     */
    static String formatTime(int progress) {
        String result = TimeFormatter.format(progress);
        return result;
    }

    //
    // Inner classes
    //

    final class CacheStatusTask extends AsyncTask {

        /**
         * The task reads the activity's playlist, services and list through this reference, so it
         * must be set before execute.
         */
        Audio203498 activity;

        public CacheStatusTask() {
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on a worker thread and returns Boolean.TRUE when any cache record changed.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            // The sweep needs both a playlist and a cache service; without them it reports no
            // change.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cachingEnabled = CachePolicy.isCachingEnabled();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service holds another list, the empty item stands in so no row can
                    // match the service's current track.
                    boolean sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem serviceItem =
                            (sameList) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int adapterCount = activity.playlist.size();
                    for (int i = 0; i < adapterCount; i++) {
                        // Checking cancellation on each row lets the cancel in onStop end the
                        // sweep early.
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            boolean isServiceItem =
                                    (sameList) ?
                                            item.isSameTrack(serviceItem) :
                                            false;

                            // A record marked complete whose file is missing is reset to
                            // incomplete; when caching is disabled every complete record is reset,
                            // since isInCache stays false.
                            if (activity.cacheService.isAvailable(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.complete) {
                                    boolean isInCache = false;
                                    if (cachingEnabled) {
                                        if (activity.cacheService != null) {
                                            if (uri != null && uri.length() > 0) {
                                                final File file = new File(
                                                        activity.cacheService.getPath(uri));
                                                final boolean exists = file.exists();
                                                isInCache = exists;
                                            }
                                        }
                                    }
                                    if (!isInCache) {
                                        activity.cacheService.setComplete(uri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued downloadable non-live items are
                                // started; a row left PLAYING or STREAMING that is not the
                                // service's current track is set to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!sameList || !isServiceItem) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current row gets STREAMING, PLAYING or PAUSED to match
                            // the service.
                            if (sameList && isServiceItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(
                                                uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(
                                                uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(
                                            uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file check runs.
                    final int adapterCount = activity.playlist.size();
                    for (int i = 0; i < adapterCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;

                            if (activity.cacheService.isAvailable(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.complete) {
                                    boolean isInCache = false;
                                    if (cachingEnabled) {
                                        if (activity.cacheService != null) {
                                            if (uri != null && uri.length() > 0) {
                                                final File file = new File(
                                                        activity.cacheService.getPath(uri));
                                                final boolean exists = file.exists();
                                                isInCache = exists;
                                            }
                                        }
                                    }
                                    if (!isInCache) {
                                        activity.cacheService.setComplete(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        /**
         * Runs on the main thread and redraws the list only for a sweep that changed something and
         * was not cancelled.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (isCancelled() == false) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

    }
}
