/*
 * Lists a fixed set of audio tracks from resource arrays and controls their playback through a
 * bound AudioService. Its state shows in a seek bar, time labels, play/pause buttons, mode
 * indicators and the list rows. Expandable lists come from Audio203443_PlaylistManager, which is
 * started with LOAD, EXPAND or SAVE intents and answers with broadcasts that
 * PlaylistManagerReceiver turns back into the playlist field; other lists are built in onCreate.
 * Binding and the three receivers exist only between onStart and onStop. Row context menus drive
 * track info, ringtone, share, download and transport actions, and shuffle and repeat persist in a
 * named preferences file.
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
 * The activity is its own click listener, item click listener and context-menu listener, so the
 * control buttons, the list adapter and the row menus all call back into this one object;
 * refreshList passes it three times to the AudioListAdapter constructor.
 */
public class Audio203443 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.OnItemContextMenuListener {
    /**
     * Ids given to showDialog and switched on in onCreateDialog and onPrepareDialog. Id 2 is the
     * finished track-info dialog and id 3 the indeterminate spinner shown while that info is
     * loading.
     */
    private static final int DIALOG_TRACK_INFO  = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * File name sent as the FILENAME extra with every LOAD, SAVE and EXPAND request, so all three
     * manager operations work on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio203443_playlist.json";
    /**
     * Used as the builder key both when onCreate builds the list directly and when expandPlaylist
     * seeds the manager, so both playlists carry the same key.
     */
    private static final String PLAYLIST_PATH = "Audio203443/playlist_678891_341420_203443";
    /**
     * Named preferences file that holds only the shuffle and repeat choices. It is separate from
     * getPreferences(MODE_PRIVATE), which savePlaybackState and refreshList use for the scroll
     * index and playback state.
     */
    private static final String PREFS_NAME =
            "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioActivity";
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * 1000*60*60*24 = 86,400,000, far below Integer.MAX_VALUE (2,147,483,647), so the int product
     * does not overflow before it is widened to long. It is passed as the maximum age to
     * loadPlaylist.
     */
    private static final long ONE_DAY_MILLISECONDS = 1000 * 60 * 60 * 24;
    /**
     * Group ids for row context-menu items; onContextItemSelected switches on the group while the
     * item id carries the list position. onCreateItemContextMenu adds groups 1, 2, 3, 4 and 6, and
     * the other groups are handled when an item with that group arrives.
     */
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION = 2;
    private static final int MENU_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_DOWNLOAD = 11;
    private static final int MENU_DOWNLOAD_NOPLAY = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_RESUME = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE_DOWNLOAD = 19;
    /**
     * Codes 1 to 3 serve both as runtime-permission request codes and as values of
     * pendingRequestCode, which names the sound to set once permission arrives. Code 50 is kept
     * apart so onActivityResult can tell a return from the system write-settings screen.
     */
    private static final int REQUEST_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_PERMISSION_ALARM_SOUND = 3;
    private static final int REQUEST_PERMISSION_WRITE_SETTINGS = 50;

    /**
     * Static, so every instance shares one checker; isParentReachable asks it with the "material"
     * tag.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static boolean isFirstRun = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;

    /**
     * True from the moment showTrackInfo posts the info dialog until the user presses OK or
     * cancels it; it is saved with the instance state and decides the maximum age used by
     * loadPlaylist in onCreate.
     */
    boolean showingTrackInfo;
    /**
     * Filled by fillTrackInfo and read by onPrepareDialog. They are saved with the instance state
     * so the info dialog can be rebuilt with the same text after a configuration change.
     */
    String trackInfoAlbum, trackInfoArtist, trackInfoDescription, trackInfoShoutcast, trackInfoTitle, trackInfoYear;
    /**
     * Vertical scroll offset of the info dialog; showTrackInfo resets it to 0 for new info, and
     * onSaveInstanceState records it only while the dialog is showing.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched. A non-null value means the loading dialog is pending, so
     * it is saved as a parcelable and counts as track info in progress when onCreate restores
     * state.
     */
    AudioItem pendingTrack;
    /**
     * Compared against a stream uri by isNewHtml; saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * The running info loader. The spinner's cancel listener and onDestroy cancel it, and
     * showTrackInfo clears it when the result arrives.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * View inflated in onCreateDialog for the info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Cache database name handed to the cache service with switchCache as soon as it connects.
     */
    private static final String DB_FILE_NAME = "Audio203443_cache.dat";

    private int toolbarColor;

    /**
     * Background cache sync; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheTask;

    /**
     * True when the tracks come through the playlist manager rather than straight from the arrays.
     * It decides whether onStop saves, onRestart reloads and the refresh menu item is kept.
     */
    private boolean playlistExpandable;
    /**
     * True only for a launch without saved state. It lets track 0 auto-play once, and both
     * onServiceConnected and refreshList clear it after checking.
     */
    private boolean initialLoad;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainedInstance;

    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Sound to set and the row it applies to, held while the user passes through the
     * write-settings and storage-permission steps. -1 means nothing is pending. Both are saved
     * with the instance state so a recreated activity can still finish the request.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestValue = -1;

    private SeekBar seekBar;

    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    int appNameId = -1;

    /**
     * Starting colours. applyThemeColors, called at the end of onCreate and again from
     * onToolbarSwatchReady, sets inactiveColor each time and replaces activeColor whenever a body
     * colour is given or the toolbar theme resolves.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * serviceBound is true only between onServiceConnected and onServiceDisconnected or the unbind
     * in onStop. bindRequested marks a bindService call already made, so onStart does not bind
     * twice before the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;
    /**
     * Receives the audio service once bound, then makes the service and this activity share one
     * playlist and starts the once-per-launch auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is expected to be a ServiceBinder whose serviceReference holds the
            // AudioService; any other binder type fails this cast.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            setupSeekBar();

            // A service that was already paused on this playlist before we bound shows the
            // blinking time at once, rather than waiting for the next STATE_CHANGED.
            if (audioService.getState() == AudioService.PlaybackState.Paused && isPlayingThisPlaylist()) {
                startBlinking();
            }

            // If the service has no playlist yet, this one is handed over with auto-play off, so
            // the service knows the list without starting playback.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already holds an equivalent playlist, the activity adopts
                    // the service's instance and points the adapter at it. The rows then show the
                    // index and state the service is actually using.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (audioListAdapter != null) {
                            audioListAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Auto-play runs once per fresh launch. initialLoad is false after a
                // configuration change, and refreshList may already have cleared it.
                if (initialLoad) {
                    boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // && binds tighter than ||, so this reads stopped, or paused on another
                    // playlist. Example: the service is paused on a different playlist, so track 0
                    // starts here; if it is paused on this playlist it stays paused.
                    if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist) {
                        playTrack(0);
                    }
                    initialLoad = false;
                }
            }

            // Redraws the shuffle and repeat icons once the service is available.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Receives the cache service; switchCache points it at this activity's database file, so the
     * cache entries read in CacheSyncTask and the menus belong to these tracks.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.switchCache(DB_FILE_NAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The cache store reference is dropped with the connection.
            cacheHolder = null;
        }
    };

    private AudioCacheStore cacheHolder;
    private String statusText;

    /**
     * Next visibility the blink runnable will apply. It starts false, so the first tick hides the
     * current-time label and the second shows it again.
     */
    private boolean blinkVisible = false;
    /**
     * Each run flips the current-time label between visible and invisible; BlinkController repeats
     * it while playback is paused. stopBlinking forces the label visible afterwards.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created with the activity on the main thread, so runnables posted here (dialog swaps,
     * failure notices) run on the UI thread after the current callback returns.
     */
    private final Handler handler = new Handler();

    private MenuItem refreshMenuItem;
    /**
     * startProgressWhenReady records a refresh spinner requested before the menu item existed;
     * onCreateOptionsMenu starts it later. needsRefresh decides whether the refresh item stays in
     * the menu at all.
     */
    private boolean startProgressWhenReady;
    private boolean needsRefresh;

    /**
     * One toast is reused, so rapid mode changes replace the visible text rather than queuing
     * several toasts.
     */
    private Toast toast = null;

    private int rotation = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType currentPlayMode = PlayerType.STREAM;

    /**
     * Feature switches read by the context menu builder and handler; the share switch shareInMenu
     * also decides whether the toolbar share action is kept.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;

    /**
     * Polls the service once a second: it writes the position to the seek bar and the time label,
     * then reposts itself only while the service reports playing, so the loop ends on its own
     * after a pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the label then shows 0:00 instead of a
                    // formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Finds the seek bar again and enables it only while the service is playing this playlist. It
     * then loads duration, position, title and button state from the service and attaches the
     * user-seek listener. onStart, the service connection, the Playing state, a loaded playlist
     * and playTrack all call it.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The maximum is the service's duration, so seek positions, POSITION_CHANGED
                    // extras and seekTo all use the service's own units.
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when the title view is not cached.
                    // onStop and playTrack clear the cache, so this refresh happens after a
                    // restart or a track change.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags reach the service. setProgress from the polling runnable or from
                // broadcasts reports fromUser false, so programmatic updates never feed back into
                // seekTo.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // With the service bound and on this playlist, the button pair is synced to the
                // service's current playing flag.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Disabled while unbound or while the service plays another playlist, so the bar
                // cannot seek someone else's track.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Builds the controls and list, restores saved dialog, request and refresh state, then gets a
     * playlist: directly from arrays, through a manager load, or by waiting for a manager job
     * already running. The service is not bound yet; onStart does that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio203443_activity_title);

        // Inflates the transport controls into the stub. View.NO_ID keeps the inflated layout's
        // own id; the stub is hidden only if inflation gives back nothing.
        ViewStub audioControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (audioControlsStub != null) {
            audioControlsStub.setLayoutResource(R.layout.music_controls);
            audioControlsStub.setInflatedId(View.NO_ID);
            View inflatedView = audioControlsStub.inflate();
            if (inflatedView == null) {
                audioControlsStub.setVisibility(View.GONE);
            }
        }

        // The button fields may already hold views, so lookups happen only when they are null;
        // updatePlayPauseButtons follows the same rule.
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

        // A fixed-size list lets RecyclerView skip re-measuring itself when rows change; the
        // layout manager is kept for scrolling in refreshList and savePlaybackState.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the app label's string id has not been resolved yet.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // True when the saved state shows track info loading or showing. Either case makes the
        // manager load run with a maximum age of 0 instead of one day.
        boolean trackInfoPending;

        // If we have saved instance state then set initial values from it
        if (savedInstanceState != null) {
            showingTrackInfo      = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml           = savedInstanceState.getString("LastBad7Html");
            pendingTrack          = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pendingTrack means the loading spinner was up, which counts as track info
            // in progress even if the info dialog itself was not showing.
            trackInfoPending      = pendingTrack != null ? true : showingTrackInfo;
            trackInfoTitle        = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum        = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist       = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear         = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast    = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription  = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY      = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText            = savedInstanceState.getString("StatusText");
            // Puts the last title or status message back into the title view after recreation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh          = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable    = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequestCode    = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingRequestValue   = savedInstanceState.getInt("PendingRequestValue", -1);
        } else {
            trackInfoPending = false;
        }

        // Auto-play is reserved for launches without saved state, so a rotation never restarts
        // playback.
        initialLoad = savedInstanceState == null;

        // If the manager is already loading or expanding, for example for an instance that was
        // just destroyed, no new job starts. Its broadcast will arrive at the receiver registered
        // in onStart.
        if (!Audio203443_PlaylistManager.isLoadingOrExpanding(this)) {
            // Playlist.isExpandable decides from the track types and files arrays whether the
            // manager must be involved.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio203443_track_types, R.array.Audio203443_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // Example: on a fresh launch with no info dialog, the maximum age is
                // ONE_DAY_MILLISECONDS (86,400,000); after a rotation with the info dialog open it
                // is 0.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? ONE_DAY_MILLISECONDS : 0L);
            } else {
                // Non-expandable tracks are built here from the four resource arrays, with the
                // saved shuffle and repeat choices and this class name recorded on the playlist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = PLAYLIST_PATH;
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
                        R.array.Audio203443_track_files,
                        R.array.Audio203443_track_titles,
                        R.array.Audio203443_track_descriptions,
                        R.array.Audio203443_track_types);
                tracksBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.className = getClass().getName();

                playlist = tracksBuilder.build();
                // audioService is still null at this point on a fresh instance, so refreshList
                // skips auto-play and leaves initialLoad set for onServiceConnected to use.
                refreshList();
            }
        } else {
            // Only a brand-new instance recomputes these flags here; a recreated one keeps the
            // values restored from its saved state.
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio203443_track_types, R.array.Audio203443_track_files);
                needsRefresh = playlistExpandable;
            }
            // Shows the refresh spinner while an expansion from earlier is still running.
            if (Audio203443_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation at creation time is stored in the rotation field.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 means no body text colour is known yet, so the colours come from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Asks the manager to load the saved playlist file, passing the maximum age in milliseconds.
     * The reply arrives as PLAYLIST_LOADED, which installs the list, or PLAYLIST_NOT_LOADED, which
     * starts an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203443.PlaylistManager.action.LOAD",
                null, this, Audio203443_PlaylistManager.class);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Binds to the audio service once per start and registers receivers for service, ringtone and
     * playlist-manager broadcasts. Each receiver is registered only when its field is null, and
     * onStop unregisters and nulls it, so each start and stop pair registers exactly once.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The default play mode is re-read on each start.
        currentPlayMode = PodcastPreferences.getDefaultPlayMode(this);

        // Guards against a second bind while a previous bindService has not connected yet;
        // playTrack sets the same flag when it binds.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.audio.action.START",
                    null, this, AudioService.class);
            // The same PLAYER_TYPE value is sent by the play button in onClick.
            intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR all
        // go to one receiver, which ignores them unless the service is playing this playlist.
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                new IntentFilter(
                    "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.STATE_CHANGED");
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

        if (ringtoneReceiver == null) {
            IntentFilter filter =
                new IntentFilter(
                    "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // One receiver takes all five manager outcomes: loaded, not loaded, saved, expanded and
        // error.
        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(
                            "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203443.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203443.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203443.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203443.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // When the service is not bound yet this leaves the bar disabled; onServiceConnected calls
        // it again once the service arrives.
        setupSeekBar();
    }

    /**
     * Saves what onCreate needs to rebuild dialogs, pending permission requests and the refresh
     * state. The keys must match the ones onCreate reads, including "LastBad7Html" and
     * "GettingTrackInfo".
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The parcelable is written only while a lookup is pending, so a restored null means no
        // spinner is to be reopened.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog shows; otherwise no value is
        // stored and onCreate falls back to 0.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingRequestCode", pendingRequestCode);
        outState.putInt("PendingRequestValue", pendingRequestValue);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds the two managed dialogs. The info dialog is created once per managed lifetime and
     * refilled by onPrepareDialog on each show; the spinner is removed after use, so it is created
     * fresh each time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The view is kept in a field because onPrepareDialog and onSaveInstanceState
                // reach into it after creation.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Both OK and back-cancel clear the flag, so a closed dialog is
                                // not reopened after recreation and onCreate uses the one-day
                                // maximum age again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // Indeterminate spinner shown while track info is fetched; the fetch itself starts in
            // onPrepareDialog.
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the loader and clears pendingTrack so it is not saved, then
                // removes the managed dialog so it is not shown again after recreation.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Runs before each showing of a managed dialog. For the info dialog it copies the track-info
     * fields into the view; for the spinner it starts the matching loader for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // Each of the five sections has a heading, a divider and a text. All three are shown
            // with the text only when the value is non-empty and are hidden otherwise, so
            // fillTrackInfo's empty artist, album and year hide those sections.
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or null title falls back to track_has_no_title rather than
                        // leaving a blank heading.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumDivider = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearDivider = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll restore is posted so it runs after the view has been laid
                            // out with its new text; trackInfoScrollY is 0 for new info and the
                            // saved offset after a rotation.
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
                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // The loader is started here, each time the spinner is prepared, and its kind depends
            // on the item. Live streams use a network lookup, assets an asset file descriptor and
            // other files a metadata task, and all report back through showTrackInfo or posted
            // runnables.
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem audioItem = pendingTrack;
                if (audioItem != null) {
                    // For a live stream a network lookup starts only when isNewHtml accepts the
                    // uri; otherwise empty info is shown at once.
                    if (audioItem.type.isLive()) {
                        if (isNewHtml(audioItem.uri)) {
                            pendingTrack = audioItem;
                            TrackCallbackAdapter trackListener = new TrackCallbackAdapter(this, audioItem);
                            TrackLoader netTask = new TrackLoader(trackListener);
                            trackInfoTask = netTask;
                            netTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, TrackInfo2.empty());
                        }
                    } else {
                        // pendingTrack is set again so the saved state still names the item while
                        // the file lookup runs.
                        pendingTrack = audioItem;
                        TrackInfoLoadedListener trackListener = new TrackInfoLoadedListener(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackListener);
                            trackInfoTask = assetTask;
                            try {
                                String trackFile = audioItem.uri;
                                String baseDir = playlist != null ? playlist.folder : null;
                                // Asset paths are relative to the playlist folder. Example: folder
                                // "audio" and uri "a.mp3" give "audio/a.mp3"; a null or empty
                                // folder leaves "a.mp3" unchanged.
                                String path = baseDir != null && !"".equals(baseDir) ? baseDir + "/" + trackFile : trackFile;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new ShowTrackRunnable(this, audioItem));
                                }
                            }
                        } else {
                            // Neither live nor an asset, so the metadata task reads the file named
                            // by the uri.
                            FileMetadataTask fileTask = new FileMetadataTask(trackListener);
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new TrackInfoFailedRunnable(this));
                }
                break;
            }
        }
    }

    /**
     * Saves the scroll position, playback state and current index on every pause, so refreshList
     * can restore the scroll position on the next load.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainedInstance = false;
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause resets the
     * flag on the next pause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Undoes onStart: it saves an expandable playlist, cancels cache sync, unbinds, unregisters
     * all three receivers and drops cached views so the next start finds fresh ones.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The save is skipped while the manager is already saving or expanding, because an
        // expansion started by expandPlaylist saves its own result.
        if (playlistExpandable && !Audio203443_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task reads this activity's service fields, which the unbind below stops
        // updating.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even when only a bind was requested, because bindService has already registered
        // the connection at that point.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // These views are looked up again lazily; setupSeekBar uses a null title view as the
        // signal to re-read the title from the service.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
        stopBlinking();
    }

    /**
     * For expandable lists, checks what the manager finished while the activity was stopped: an
     * EXPANDED result is re-expanded and a SAVED one is reloaded with a one-day maximum age. Other
     * statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus pls = Audio203443_PlaylistManager.getStatus(this);
            if (pls == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (pls == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY_MILLISECONDS);
            }
        }
    }

    /**
     * Stops any track-info lookup and drops the service reference so callbacks after destruction
     * find nothing to act on.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Returning from the system write-settings screen is the second step of the ringtone chain. If
     * the app can now write settings, the stored code and row go on to the storage-permission
     * step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PERMISSION_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestValue != -1) {
                    requestStoragePermission(pendingRequestCode, pendingRequestValue);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Finishes the storage-permission step: a grant for codes 1 to 3 sets the stored row as
     * ringtone, notification or alarm sound. The pending values are cleared afterwards in every
     * case, denial included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_RINGTONE:
                // A cancelled request can arrive with an empty result array, so the length is
                // checked before the first result is read.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_PERMISSION_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_PERMISSION_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRequestValue, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRequestValue = -1;
    }

    /**
     * Each time the menu opens, the radio items in the shuffle and repeat submenus are checked to
     * match the saved preferences, so changes made with the indicator buttons show up here too.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleSubmenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleSubmenu != null) {
            SubMenu subMenu = shuffleSubmenu.getSubMenu();
            if (subMenu != null) {
                // Every shuffle mode other than SEQUENTIAL checks the shuffle-on item.
                MenuItem shuffleItem = subMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatSubmenu = menu.findItem(R.id.repeat_mode);
        if (repeatSubmenu != null) {
            SubMenu subMenu = repeatSubmenu.getSubMenu();
            if (subMenu != null) {
                int repeatMenuItem;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:         repeatMenuItem = R.id.repeat_mode_off; break;
                    case ONE_TRACK:   repeatMenuItem = R.id.repeat_mode_single; break;
                    case ALL_TRACKS:  repeatMenuItem = R.id.repeat_mode_all; break;
                    default:          repeatMenuItem = R.id.repeat_mode_off; break;
                }
                MenuItem repeatItem = subMenu.findItem(repeatMenuItem);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the options menu, pins share as an always-visible action when enabled and keeps the
     * refresh item only when the list is expandable.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is remembered so the spinner can be attached to it. A spinner requested
        // before the menu existed (startProgressWhenReady) starts now.
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles share, stop, refresh, the mode submenus and go-to-current. Anything not marked
     * handled, including both shuffle items, is also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            // Builds the share text. When the service has a track, it is listening_to with the
            // service's title, plus the uri for a remote item. Otherwise it comes from the
            // playlist's current item, and as a last resort listening_to with the app name.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder text is not shared as a title. Example: title "T"
                    // on a remote item with uri "u" gives listening_to("T") followed by a space
                    // and "u".
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }

            // Stop goes to the service as a started-service intent with its stop action instead of
            // a direct call.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Refresh saves the current scroll and playback state, then expands the playlist
            // again; expandPlaylist also starts the spinner.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                buildAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Both shuffle items leave handled false, so after the mode change the superclass also
            // sees the selection.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            // Each repeat item counts as handled only when a playlist exists; without one nothing
            // changes and the superclass gets the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            // Always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            buildAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the row menu: the list position becomes each item's id and the action becomes its
     * group id, which onContextItemSelected reads back. Track info is added only when the item
     * exists, and the ringtone item only on devices with telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;

        // onCreateItemContextMenu stores the list position as the item id and the action as the
        // group id. -1 is not one of ours.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Each sound action first needs permission to write system settings. Without it,
                // requestWriteSettingsPermission sends the user to the settings screen; with it,
                // the storage-permission step follows at once.
                case MENU_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_PERMISSION_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_RINGTONE, position);
                        }
                    }
                    break;

                case MENU_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_PERMISSION_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;

                case MENU_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_PERMISSION_ALARM_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_ALARM_SOUND, position);
                        }
                    }
                    break;

                // The share text for a row comes from buildNowPlayingText, with the app-name text
                // as a fallback when it is empty. A missing playlist or item gives an error toast
                // and no share.
                case MENU_SHARE: {
                    if (shareEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String shareText = buildNowPlayingText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(
                                        R.string.listening_to, AppInfo.getAppName(this, appNameId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(
                                    this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }

                // Only pendingTrack is set here; showDialog then calls onPrepareDialog, which
                // starts the loader for that item.
                case MENU_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            pendingTrack = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }

                // Download with auto-play: the bound cache service is called directly; when it is
                // not bound, the same request goes out as a DOWNLOAD intent with AUTOPLAY true.
                // Live streams and items that are not downloadable are skipped.
                case MENU_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable()
                                && !audioItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService
                                    .download(audioItem.uri, false, true);
                            } else {
                                Intent intent =
                                    new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(
                                    "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FROM_URI", audioItem.uri);
                                intent.putExtra(
                                    "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            buildAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }

                // Same as the download above but with AUTOPLAY false, and no analytics calls.
                case MENU_DOWNLOAD_NOPLAY:
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable()
                                && !audioItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService
                                    .download(audioItem.uri, false, false);
                            } else {
                                Intent intent =
                                    new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(
                                    "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FROM_URI", audioItem.uri);
                                intent.putExtra(
                                    "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Cancelling needs the bound cache service; there is no intent fallback.
                case MENU_CANCEL_DOWNLOAD:
                {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                // Play and resume behave the same: both start the row from playTrack.
                case MENU_PLAY: {
                    playTrack(position);
                    buildAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case MENU_RESUME: {
                    playTrack(position);
                    buildAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pause and stop act only on the row the service is currently playing from this
                // playlist; for any other row nothing happens.
                case MENU_PAUSE: {
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case MENU_STOP: {
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                // Rewind on the current row seeks the service to 0 and resets the cached size. On
                // another row only the cached size is reset, and only when the cache service is
                // bound. Any change redraws the rows.
                case MENU_REWIND: {
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setSize(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getUri(position), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Deletes the row's cached file through the bound service, or with a DELETE intent
                // when the service is not bound.
                case MENU_DELETE_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent(
                                    "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(
                                    "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Dispatches the transport and mode buttons by view id.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            // Play hands this playlist to the service and starts its current index, or index 0
            // when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(
                            audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.PLAYER_TYPE",
                            0);
                    startService(intent);
                    buildAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, previous and next go to the service.
                // Otherwise only the local cursor moves and the rows redraw, with no playback
                // started.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, and a toast names the
                // new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                // toast for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Called with the toolbar's palette colours. A colour of -1 leaves the controls background
     * alone, and the icons are re-tinted with the body colour, or from the theme when that is -1
     * too.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int bodyTextColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout buttonLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (buttonLayout != null) {
                buttonLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(bodyTextColor);
    }

    /**
     * Uses the shared static checker with the "material" tag.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio203443_activity_title);
    }

    /**
     * Parent class names come from the activity_000_classes resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * "Audio".toLowerCase() is "audio", so the result is "audio_event".
     */
    private static String buildAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Receives a finished lookup. It clears the task and pending item at once, then posts the
     * dialog swap to the main-thread handler: remove the spinner, fill the fields, reset the
     * scroll to 0, mark the dialog shown and show it.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingTrack  = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(audioItem, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Turns an item and its looked-up info into the dialog fields. Artist, album and year are set
     * to empty every time, so onPrepareDialog hides those sections, and the description is taken
     * from the item.
     */
    private void fillTrackInfo(AudioItem audioItem, TrackInfo2 trackInfo) {
        // The comparison with TrackInfo2.empty() is by reference, so only that exact object counts
        // as no info.
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String newline = System.getProperty("line.separator");
            // Example: item title "A" and song title "B" give "A", two line separators and "B"; an
            // empty song title leaves just "A".
            if (trackInfo.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + newline + newline + trackInfo.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            // Five lines: online or offline status, current and unique listeners, peak listeners,
            // maximum listeners and bitrate, joined with the platform line separator.
            trackInfoShoutcast = (trackInfo.online != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline)) + newline
                + getString(R.string.metadata_current_listeners,
                    trackInfo.currentListeners, trackInfo.uniqueListeners) + newline
                + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newline
                + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newline
                + getString(R.string.metadata_bitrate, trackInfo.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Asks the manager to write the current playlist to PLAYLIST_FILENAME.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203443.PlaylistManager.action.SAVE",
                null, this, Audio203443_PlaylistManager.class);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        // The playlist is published to the manager before the service starts, so the SAVE job
        // finds it already set.
        Audio203443_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Brings the cache state of each track in line with the playlist and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the activity's playlist and service
         * fields from the background thread.
         */
        Audio203443 activity;

        /**
         * For each track it checks the cache entry against the file on disk and the player's
         * state, and returns whether any entry changed. Without an audio service only the
         * completeness check runs. The loops stop early once the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean anyChanges;

            // With no playlist or no cache service there is nothing to sync, so the result is
            // false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CachePolicy.isCachingEnabled();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem =
                        playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    anyChanges = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String filename = audioItem.uri;
                            boolean currentTrack = audioItem.isSameTrack(currentItem);
                            if (activity.audioCacheService.isAvailable(filename)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(filename);
                                // A complete mark survives only while caching is enabled and the
                                // file still exists; otherwise it is cleared so the row no longer
                                // shows the track as cached.
                                if (cacheItem.complete && !(cachingEnabled && activity.cacheFileExists(filename))) {
                                    activity.audioCacheService.setComplete(filename, false);
                                    anyChanges = true;
                                }

                                CacheItem.CacheState cacheItemState = cacheItem.state;
                                // Queued entries start downloading when auto-download is on.
                                // Entries marked playing or streaming that are not the service's
                                // current track from this playlist are set to stopped.
                                if (autoDownload && cacheItemState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                        activity.audioCacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((cacheItemState == CacheItem.CacheState.PLAYING
                                        || cacheItemState == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !currentTrack)) {
                                    activity.audioCacheService
                                        .setStatus(filename, CacheItem.CacheState.STOPPED);
                                    anyChanges = true;
                                }
                            }

                            // The service's current track from this playlist gets STREAMING,
                            // PLAYING or PAUSED to match the player.
                            if (playingThisPlaylist && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService
                                            .setStatus(filename, CacheItem.CacheState.STREAMING);
                                        anyChanges = true;
                                    } else {
                                        activity.audioCacheService
                                            .setStatus(filename, CacheItem.CacheState.PLAYING);
                                        anyChanges = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService
                                        .setStatus(filename, CacheItem.CacheState.PAUSED);
                                    anyChanges = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only stale complete marks are cleared; play states
                    // are left untouched.
                    int trackCount = activity.playlist.size();
                    anyChanges = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String filename = audioItem.uri;
                            if (activity.audioCacheService.isAvailable(filename)
                                    && activity.audioCacheService.getItem(filename).complete
                                    && !(cachingEnabled && activity.cacheFileExists(filename))) {
                                activity.audioCacheService.setComplete(filename, false);
                                anyChanges = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cachedService = activity.audioCacheService;
                }
                anyChanges = false;
            }

            // The result is boxed as an Object because the task is declared with raw AsyncTask
            // types; onPostExecute casts it back.
            return new Boolean(anyChanges);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean anyChanges = (Boolean) result;
            // The rows are redrawn only for a non-cancelled run that changed at least one entry.
            if (!isCancelled() && anyChanges && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise checks the
     * service's path for the file on disk.
     */
    private boolean cacheFileExists(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getPath(filename)).exists();
    }

    /**
     * Picks the active colour from the body colour, or from the toolbar theme when given -1, and
     * derives the inactive colour from it. Transport icons, title and times get the active colour;
     * shuffle and repeat start inactive until their update methods re-tint them by mode.
     */
    private void applyThemeColors(int bodyTextColor) {
        if (bodyTextColor == -1) {
            int themeStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeStyle != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeStyle));
            }
        } else {
            activeColor = bodyTextColor;
        }

        // The inactive colour starts equal to the active one, so it is still defined when the
        // theme lookup below returns 0.
        inactiveColor = activeColor;

        int themeStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeStyle != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeStyle), activeColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeColor);
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri gives false. Example:
     * lastBadHtml "u" and uri "u" give false, so the live lookup is skipped and empty info is
     * shown.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * After stopping the blinker the label is forced visible, so a blink that ended in its hidden
     * phase does not leave the time invisible.
     */
    private void stopBlinking() {
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * The seek bar is looked up again when onStop cleared it, then reset to 0 with a 0:00 label.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Both indicators take the same preference-first lookup as the menus.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the track the service is on. When
     * the service holds a different but equivalent playlist, the current index is carried over,
     * and the service's playback state is copied onto the new list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // With no service playlist there is nothing to carry over, so the new list is handed
            // over as it is.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // A service playlist equal to the activity's own list needs no index transfer;
                // only the state is copied.
                if (!servicePlaylist.equals(playlist)) {
                    // The service is playing something unrelated, so it is left alone and nothing
                    // is handed over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service playlist's own index is trusted only when its item matches the
                    // service's current item. Otherwise the item is searched for in the new list,
                    // first by equality and then by uri.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service list's index is 3 but its item differs from what is
                    // playing; the playing item is found at 5 in the new list, so 5 becomes
                    // current. If it is not found, -1 is not a valid index and the index stays
                    // unchanged.
                    if (currentIndex == -1
                            || !AudioItem.areSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes over the service's playback state so rows and the saved state
                // report it correctly.
                newPlaylist.playbackState = audioService.getState();
            }
            // startIndex is reset to 0 on every handover. Callers that want a resume position
            // must set it after this call.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Keeps the controls in step with service broadcasts. Every action is ignored unless the
     * service is playing this playlist, so another screen's playback does not change these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.STATE_CHANGED".equals(action)) {
                    String state =
                        intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.STATE");
                    intent.getIntExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.PLAYER_TYPE", 0);

                    // A missing state extra makes Enum.valueOf throw NullPointerException, and an
                    // unknown name makes it throw IllegalArgumentException.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the new title and the pause button and zeroes the
                        // progress before the duration is known.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // A stop clears the title unless it shows the no_track text.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        // setupSeekBar re-reads the duration and restarts the one-second progress
                        // polling for the new playback.
                        case Playing:
                            setupSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        // Pausing swaps to the play button and blinks the time label until
                        // playback resumes or stops.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;

                        default:
                            break;
                    }

                    // Any state change redraws the rows so each row's play-state marker follows
                    // the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates arrive in the same units as the seek bar maximum; a missing
                    // extra counts as position 0.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra(
                                "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text shows no_track. While the service is stopped, any other
                    // incoming text blanks the title unless the current status is already
                    // no_track.
                    String nowPlayingText =
                        intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if (!"com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.TRACK_CHANGED".equals(action)
                        && "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.ERROR".equals(action)) {
                    // TRACK_CHANGED falls through with no action; for ERROR the service's message,
                    // when present, replaces the title.
                    String errorMessage =
                        intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Turns manager outcomes into state. Loaded and expanded lists become the playlist with the
     * user's modes applied; a list that could not be loaded triggers an expansion, and an
     * expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203443.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the previous list. It is true when the service holds nothing or an equivalent
                // playlist.
                boolean serviceActive = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager leaves its result in a static slot; nothing changes when that slot
                // is empty.
                Playlist currentPlaylist = Audio203443_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // The loaded copy, now with the user's modes, is saved straight back through
                    // the manager.
                    savePlaylist();
                    // A service that was idle or on the old version of this list receives the new
                    // instance with start index 0.
                    if (serviceActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    setupSeekBar();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203443.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load except the save, because expandPlaylist already asked the
                // manager to save after expanding. The spinner stops whether or not a playlist
                // arrived.
                boolean serviceActive = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio203443_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (serviceActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203443.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203443.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status has an effect, stopping the spinner; a status
                // name that is not a PlaylistStatus constant makes valueOf throw.
                String statusName = intent.getStringExtra(
                        "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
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

    /**
     * The saved preference wins; the playlist's or the service's mode is used only when no
     * preferences object is available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Check to see if we have a user preferred shuffle mode
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            String shuffleModeName = prefs.getString(
                    PREF_SHUFFLE_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            // Enum.valueOf either returns a constant or throws for an unknown name, so shuffleMode
            // is non-null here and the fallback below runs only when prefs is null.
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        if (shuffleMode == null) {
            // We don't have a user-preferred shuffle mode so get the
            // shuffle mode from the current or audio service playlist
            // and try to re-use that.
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
     * Same lookup order as getShuffleMode, with OFF as the default name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Check to see if we have a user preferred repeat mode.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            String repeatModeName = prefs.getString(
                    PREF_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name());
            // As with shuffle, valueOf never yields null, so the playlist and service fallbacks
            // are reached only without a preferences object.
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null) {
            // We don't have a user-preferred repeat mode so get the
            // repeat mode from the current or audio service playlist
            // and try to re-use that.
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
     * Sets the repeat icon and tint for a mode: repeat-one in the active colour for ONE_TRACK, the
     * plain repeat icon in the active colour for ALL_TRACKS, and the plain icon in the inactive
     * colour for OFF and anything else.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView iv = (ImageView) findViewById(
                R.id.indicator_repeat);
        if (iv != null) {
            switch (repeatMode) {
                case OFF:
                    iv.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    iv.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    iv.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    iv.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist, redraws the indicator and stores the
     * choice. A non-empty description is shown as a toast; the menu passes null, so menu changes
     * show none.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String description) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        // Save the user preferred repeat mode.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                // commit writes synchronously, so the next getRepeatMode call, for example from
                // onPrepareOptionsMenu, already sees the new value.
                editor.commit();
            }
        }

        if (description != null) {
            if (description.length() > 0) {
                showToast(description);
            }
        }
    }

    /**
     * False when the service or the playlist is missing; otherwise the playlist's isSameAs
     * decides.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService == null || playlist == null) {
            return false;
        }
        return playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, reshuffling each list
     * when switching to SHUFFLE. The indicator is updated, the choice saved and the toast shown as
     * for repeat.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String description) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // A service playlist equal to the local one was already shuffled above, so it
                    // is shuffled only when it is a different list.
                    if (!servicePlaylist.equals(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Save the user preferred shuffle mode.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (description != null) {
            if (description.length() > 0) {
                showToast(description);
            }
        }
    }

    /**
     * SEQUENTIAL and unknown modes reset the shuffle icon and tint it inactive; SHUFFLE only
     * changes the tint to the active colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton iv = (ImageButton) findViewById(
                R.id.indicator_shuffle);
        if (iv != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    iv.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    iv.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The view lookups are lazy: the view is found on first use and cached, so labels still update
     * after onStop has cleared other view fields.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded even when no title view exists, because it is saved with the instance
     * state and restored into the view by onCreate.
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
     * Shows exactly one of the two buttons: pause only when playing is true and the service is on
     * this playlist, play otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();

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
            pauseButton =
                    (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers back presses and outside taps.
     */
    private void showPermissionDialog(
            String requestMessage,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(requestMessage)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * First step of the sound-setting chain: the code and row are stored, then a dialog explains
     * the need. OK opens the system write-settings screen for this package, whose return comes to
     * onActivityResult with code 50. Cancel, back or any other button clears the pending values.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingRequestValue = position;

        String requestMessage = getString(R.string.write_settings_permission_request);
        showPermissionDialog(requestMessage,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent =
                            new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(
                            Uri.parse("package:com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567"));
                        startActivityForResult(intent, REQUEST_PERMISSION_WRITE_SETTINGS);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            }
        });
    }

    /**
     * Storage-permission step: with permission already granted the sound is set at once and the
     * pending values cleared. Otherwise the request goes to the system, after a rationale dialog
     * when the platform asks for one, and the answer arrives in onRequestPermissionsResult.
     */
    private void requestStoragePermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingRequestValue = position;

        // The values stored above are what onRequestPermissionsResult reads, since the system
        // callback receives only the request code.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            // No storage permission yet. Check to see if we should
            // tell the user why we need it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String requestMessage =
                    getString(R.string.file_save_permission_request);
                showPermissionDialog(requestMessage,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // The dialog's OK button requests with the stored code, so the
                                // result callback sets the same sound type.
                                ActivityCompat.requestPermissions(Audio203443.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                    }
                });
            } else {
                // Permission has not been granted yet. Go ahead and request it.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // We already have the storage permission, so set the sound right away.
            switch (requestCode) {
                case REQUEST_PERMISSION_RINGTONE:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_PERMISSION_NOTIFICATION_SOUND:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_PERMISSION_ALARM_SOUND:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // Nothing waits for a callback in this branch, so the pending values are cleared now.
            pendingRequestCode = -1;
            pendingRequestValue = -1;
        }
    }

    /**
     * A device counts as having telephony unless it reports PHONE_TYPE_NONE; a missing
     * TelephonyManager also counts as telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Swaps the refresh item for a progress view. When the menu has not been built yet, the
     * request is kept in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the action view and any deferred start request.
     */
    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Stores the first fully visible row, the playlist's playback state name and its current index
     * in the activity preferences; refreshList reads "listIndex" back to restore the scroll.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int currentFirst = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1), for example with an empty list or no fully visible row, is saved
            // as 0.
            if (currentFirst == RecyclerView.NO_POSITION) {
                currentFirst = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentFirst);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Installs the playlist in the list, restores the saved scroll position and, on the first load
     * with a bound service, may start track 0.
     */
    private void refreshList() {
        if (recyclerView != null) {
            // The adapter is created once and then reused with setPlaylist, so a new playlist
            // keeps the existing adapter.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(
                        this, this, this, playlist, R.layout.audio_list_row_audio203443));
            } else {
                AudioListAdapter audioListAdapter =
                        (AudioListAdapter) recyclerView.getAdapter();
                if (audioListAdapter != null) {
                    audioListAdapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Same auto-play rule as onServiceConnected: start track 0 when the service is
            // stopped, or paused on another playlist. Whichever of the two runs first with a bound
            // service clears initialLoad.
            if (initialLoad && playlist != null && audioService != null) {
                boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist) {
                    playTrack(0);
                }
                initialLoad = false;
            }
        }
    }

    /**
     * Makes a row current, hands the playlist to the service and sends a PLAY intent with the
     * index. Nothing is sent when the adapter has no item there or the service is not bound.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The item is read through the adapter, so a list without an adapter plays nothing even
        // when a playlist exists.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes setupSeekBar read the new track's title from
            // the service.
            trackTitleView = null;
            // When the service is not bound yet, the same intent is used to bind, and
            // onServiceConnected sets up the seek bar; otherwise it is set up now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                setupSeekBar();
            }
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and save it
     * afterwards, then starts the refresh spinner. The result arrives as PLAYLIST_EXPANDED or an
     * ERROR status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203443.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio203443_PlaylistManager.class);
        // The manager's current playlist is seeded with key, load mode, saved modes and class name
        // before the service starts, so the expansion begins from these settings.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = PLAYLIST_PATH;
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio203443_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio203443_track_files);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio203443_track_titles);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio203443_track_descriptions);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio203443_track_types);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Empty or null text shows nothing. Otherwise the single toast is created once and reused with
     * new text.
     */
    private void showToast(String text) {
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
     * Builds the listening_to text for one item. Title "T" with album "Al" and artist "Ar" gives
     * "T (Al, Ar)". Artist and year "Y" alone give "T (Ar, Y)". Remote items get a space and the
     * uri appended. An empty title falls back to the uri. With neither the result is "".
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            nowPlayingText = audioItem.title;
            if (nowPlayingText != null && nowPlayingText.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean haveAlbum =
                    album != null && album.length() > 0;
                boolean haveArtist =
                    artist != null && artist.length() > 0;
                boolean haveYear =
                    year != null && year.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    nowPlayingText += " (";
                    if (haveAlbum) {
                        nowPlayingText += album;
                        if (haveArtist) {
                            nowPlayingText += ", " + artist;
                        }
                        if (haveYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (haveArtist) {
                        nowPlayingText += artist;
                        if (haveYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (haveYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                if (audioItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            } else {
                nowPlayingText = "";
                String filename = audioItem.uri;
                if ((filename != null) && (filename.length() > 0)) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        // An empty text, also for a null item, is returned as is, so callers can fall back.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * Gives the display name for a RingtoneManager type. Any other type throws; every call here
     * passes one of the three types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;

        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Checks external storage, the playlist, the row, live streams and telephony in that order,
     * each failure with its own toast. When all pass it starts SetRingtoneService with the item,
     * the playlist folder and the sound type.
     */
    private void setAsRingtoneOrSound(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        // Any state other than MEDIA_MOUNTED, read-only included, ends with the
        // no-external-storage toast.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    // A live stream cannot become a sound, and a ringtone needs telephony; both
                    // report with a toast instead of starting the service.
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this, getString(
                            R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() &&
                            ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                            this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        intent.putExtra(
                                "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra(
                                "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    // The selected item could not be retrieved for some reason
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                // There is no current playlist
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Cannot set the audio track because external storage isn't available
            Toast.makeText(this, getString(
                R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Before API 23 (M) the check always passes; from 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
            Settings.System.canWrite(this) : true;
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts; it
     * compares the action but changes no state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
