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
 * The activity serves as the click listener for the control buttons and as the adapter's item
 * click and context menu listener, so refreshList passes this for all three roles when it creates
 * the adapter. The fields below hold the service handles, lazily found views, track info dialog
 * state and the parked state of the permission flows.
 */
public class Audio203432
        extends AndromoActivity
        implements View.OnClickListener,
                   AudioListAdapter.ItemClickListener,
                   AudioListAdapter.OnItemContextMenuListener 
{

    /**
     * Name of the private SharedPreferences file that holds the shuffle and repeat modes.
     * getShuffleMode and getRepeatMode read it, and setShuffleMode and setRepeatMode write it. The
     * list index, player state and current track keys go instead into the activity's own
     * getPreferences file, through saveScrollState and refreshList.
     */
    private static final String STATE = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioActivity";

    /**
     * Written by saveScrollState, and read back by refreshList to scroll the list to the first
     * fully visible row from the last save, defaulting to row 0.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    /**
     * The two mode keys store enum names such as "SHUFFLE" or "ALL_TRACKS", which are parsed back
     * with valueOf.
     */
    private static final String PLAYLIST_ORDER_KEY = "PLAYLIST_MODE";
    private static final String PLAYLIST_REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * saveScrollState writes the playlist's playback state name and current index under these two
     * keys, next to the list index.
     */
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    /**
     * One file name is passed to the manager for load, expand and save, so all three actions work
     * on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio203432_playlist.json";

    // Used both as context menu groups and as permission request codes
    private static final int SET_RINGTONE = 1;
    private static final int SET_NOTIFICATION = 2;
    private static final int SET_ALARM = 3;

    /**
     * Context menu group ids. onContextItemSelected switches on the group id and treats the item
     * id as the playlist index, so these values must stay distinct from the SET_ values 1 to 3,
     * which share the same group space. onCreateItemContextMenu adds the track info, ringtone,
     * notification, alarm and share groups.
     */
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_CACHE_PLAY = 11;
    private static final int MENU_CACHE_DOWNLOAD = 12;
    private static final int MENU_CACHE_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_PLAY_CURRENT = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_CACHE_DELETE = 19;

    /**
     * Ids for the showDialog, onCreateDialog and onPrepareDialog mechanism. DIALOG_GET_TRACK_INFO
     * is the progress dialog whose preparation starts the info loader, and DIALOG_SHOW_TRACK_INFO
     * shows what the loader found. These ids live in a different namespace from the menu group
     * ids, so sharing the value 2 with SET_NOTIFICATION does not collide.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * parked ringtone request.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. Used as the maximum age when
     * asking the manager to load the saved playlist.
     */
    private static final long ONE_DAY_MILLIS = 86400000L;

    private static boolean enabledByDefault = true;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set only from a swatch other than -1 in onToolbarSwatchReady, and used as the background of
     * the music controls.
     */
    private int toolbarSwatch;
    /**
     * The last text given to setTrackTitle. It is saved in the instance state and put back on the
     * title in onCreate, and the Stopped state handling compares it with the R.string.no_track
     * text before clearing the title.
     */
    private String statusText;

    /**
     * audioService is taken from the binder in onServiceConnected and is null before the first
     * connection and after onDestroy. It is not cleared in onServiceDisconnected, so code checks
     * serviceBound or the reference itself depending on the call site.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set from the cache service binder in cacheConnection; cacheBound mirrors the connection
     * state, and null means every cache action falls back to sending an intent to
     * AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The running cache state check, cancelled and dropped in onStop.
     */
    private CacheCheckTask cacheCheckTask;

    /**
     * Root of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills its
     * sections and onSaveInstanceState reads the description scroll position from it.
     */
    private View trackInfoView;

    /**
     * Fields shown by the track info dialog. fillTrackInfo sets them, onPrepareDialog displays
     * them, and they go through the instance state bundle so the dialog can be drawn again after
     * recreation. trackInfoScrollY is the description scroll offset, restored by a scrollTo posted
     * to the scroll view.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * trackInfoItem is the item whose info is being fetched. It is set before
     * showDialog(DIALOG_GET_TRACK_INFO), saved as a parcelable, and cleared once the load ends or
     * is cancelled. trackInfoLoader is the running task, cancelled from the progress dialog's
     * cancel listener and in onDestroy.
     */
    AudioItem trackInfoItem;
    TrackInfoLoader trackInfoLoader;

    /**
     * URL of a live stream whose info fetch reported code -3 or -1. isNewHtml compares against it,
     * so the next info request for that URL shows the dialog without starting a loader. Being
     * volatile, a write from any thread is seen by later reads.
     */
    volatile String lastBadHtml;

    /**
     * playlistExpandable is true when the resource arrays describe tracks that the playlist
     * manager has to expand; it decides whether onStop saves, whether the refresh action is kept,
     * and whether onRestart reloads. initialLoad is true only for a creation without a saved
     * bundle and gates a single auto-play of track 0. retainingConfig is set in
     * onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean playlistExpandable;
    private boolean initialLoad;
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * refreshItem is the refresh menu item, or null before the menu is built or when
     * needRefreshAction is false. startProgressWhenReady records a startRefresh call made while
     * refreshItem was null, so onCreateOptionsMenu can start the spinner once the item exists.
     * showingTrackInfo is true while the info dialog is meant to be up.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    boolean showingTrackInfo;

    /**
     * The list shown on screen. It may be replaced by the service's own instance in
     * onServiceConnected when the two match, or by the manager's current playlist in
     * PlaylistManagerReceiver.
     */
    private Playlist playlist;
    private AudioCacheStore cacheStore;

    /**
     * Views looked up lazily on first use. onStop nulls titleView and seekBar so they are found
     * again after a restart, and playTrack nulls titleView so the next updateSeekBar writes the
     * new track's title.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means unset. onCreate fills in the app label's string id for the share fallback text.
     */
    int appNameId = -1;

    /**
     * A ringtone request parked while a permission dialog or the settings screen is open: the SET_
     * constant and the playlist index, with -1 meaning none. Both go into the instance state so
     * they survive recreation while the system screen is showing.
     */
    private int pendingType = -1;
    private int pendingItemIndex = -1;

    /**
     * Replaced in onStart with the default play mode from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast, made lazily in showToast and reused with new text for each message.
     */
    private Toast toast = null;

    /**
     * Starting colors until applyColors replaces them. tintColor colors the active controls and
     * the active mode indicators; iconColor colors the inactive indicators.
     */
    private int tintColor = -536870913;
    private int iconColor = -536870913;

    /**
     * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop.
     * serviceStarting is set when bindService is called, so onStart and playTrack do not bind
     * twice; onStop unbinds if either is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * Gates for the context menu entries and their handlers. All start true, and nothing in this
     * class changes them.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned as an action or removed.
     */
    private boolean shareActionVisible = true;

    /**
     * Phase of the current time blink, flipped on each tick.
     */
    private boolean blinkOn = false;

    /**
     * A Handler made with no arguments binds to the Looper of the thread that builds the activity,
     * which is the main thread, so loader callbacks can post dialog changes through it.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Connection to AudioService, used by the bind in onStart and in playTrack and released in
     * onStop.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service object, read with get() and cast to
            // AudioService; everything below calls the service directly through it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // If the service is already paused when the screen connects, the blink is stopped so
            // the paused time is not toggled.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                stopBlinking();
            }
            // Reconciles the two playlists. When the service holds a nonempty playlist that
            // isSameAs the UI's, the UI adopts the service's instance, keeping its current index
            // and state, and the adapter is repointed to it. When the service has none or an empty
            // one, the UI playlist is handed over. When the service holds a different nonempty
            // list, neither side changes. Both handover branches reset startIndex to 0 and turn
            // auto-play off.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // initialLoad is still set here only if refreshList ran before the service was
                // bound. The deferred first-start auto-play then runs once, under the same rule
                // as in refreshList.
                if (initialLoad) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && ! isSamePlaylist)) {
                        playTrack(0);
                    }
                    initialLoad = false;
                }
            }
            // Icons come from the saved preferences, so they show the persisted modes whichever
            // branch ran above.
            updateModeIcons();
        }

        // Only the flag is cleared; audioService keeps its last reference, so calls through it
        // still compile against the old object.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Once bound, the cache service is told to load its state from the data file used by
            // this screen.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.loadCache("Audio203432_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheStore is dropped together with the connection.
            cacheStore = null;
        }
    };

    // Toggles the visibility of the current time while paused or preparing
    private BlinkController blinkController = new BlinkController(
            new Runnable() {
                @Override
                public void run() {
                    // Each tick shows the view when blinkOn is true and hides it otherwise, then
                    // flips the flag, so two ticks make one full on and off cycle. Nothing happens
                    // before currentTimeView has been looked up.
                    if (currentTimeView != null) {
                        if (blinkOn) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkOn = !blinkOn;
                    }
                }
            });

    /**
     * Refreshes the seek bar from the service once a second. It reschedules itself with
     * postDelayed on the seek bar only while isPlaying is true, so the loop ends on the first tick
     * after playback stops. updateSeekBar and the Playing state broadcast start it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 from the service shows "0:00" as the current time.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds "title (artist, album, year) url" with only the parts present, wrapped in
     * R.string.listening_to. For example, title "S", year "2000" and url "s.mp3" give "S (2000)
     * s.mp3". A missing title leaves only the URL, and an item with neither gives "", which is
     * not wrapped.
     */
    private String getListeningText(AudioItem item) {
        String audioText = "";
        String trackName;
        String artistName;
        String albumName;
        String yearText;

        if (item != null) {
            trackName = item.title;
            if (trackName != null && trackName.length() > 0) {
                artistName = item.artist;
                albumName = item.album;
                yearText = item.year;

                boolean hasArtist  = artistName != null && artistName.length() > 0;
                boolean hasAlbum   = albumName != null && albumName.length() > 0;
                boolean hasYear    = yearText != null && yearText.length() > 0;

                // The parenthesised part appears only when at least one of artist, album or year
                // is non-empty, joined with ", " in that fixed order. For example, title "T",
                // artist "A", no album and year "1999" give "T (A, 1999)"; with only an album "B"
                // the result is "T (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    String albumText = "";
                    audioText = trackName + " (";
                    if (hasArtist) {
                        albumText = artistName;
                        if (hasAlbum) {
                            albumText += ", " + albumName;
                        }
                        if (hasYear) {
                            albumText += ", " + yearText;
                        }
                    } else if (hasAlbum) {
                        albumText = albumName;
                        if (hasYear) {
                            albumText += ", " + yearText;
                        }
                    } else if (hasYear) {
                        albumText = yearText;
                    }
                    audioText += albumText + ")";
                } else {
                    audioText = trackName;
                }
                // isRemote() decides here, while the no-title branch below checks url for null and
                // emptiness directly.
                if (item.isRemote()) {
                    if (audioText.length() > 0) {
                        audioText += " ";
                    }
                    audioText += item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    audioText = item.uri;
                }
            }
        }

        // The finished text is the argument of the R.string.listening_to format string; callers
        // treat the empty result as "nothing to share" and fall back to the app name.
        return audioText.length() == 0 ? "" : getString(com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.R.string.listening_to, audioText);
    }

    /**
     * Entry point for a ringtone request once write-settings access is known to be granted. The
     * request is parked before the check so that onRequestPermissionsResult can read the index
     * later. The storage permission request uses the SET_ constant as its request code, which is
     * why those constants double as codes and why onRequestPermissionsResult can map the code back
     * to a ringtone type.
     */
    private void setWithPermission(int type, int itemIndex) {
        pendingType = type;
        pendingItemIndex = itemIndex;
        int permissionCheck = ContextCompat.checkSelfPermission
            (this, "android.permission.WRITE_EXTERNAL_STORAGE");
        // When the permission is already held, the ringtone is set immediately.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, a confirm dialog explains first;
            // its OK button requests the permission with pendingType as the code, and the negative
            // button or a cancel clears the parked request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingItemIndex = -1;
                            }
                        };

                DialogInterface.OnClickListener clickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio203432.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        };
                showConfirmDialog(getString(com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.R.string.file_save_permission_request), clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // Maps each SET_ constant to its RingtoneManager type; any other type does nothing.
            // The parked request is cleared afterwards because no permission callback will follow.
            switch (type) {
                case SET_RINGTONE:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingItemIndex = -1;
        }
    }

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
        // The shared parentChecker decides reachability for this activity with the "material"
        // argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names from R.array.activity_000_classes, handed to the base activity.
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
        return getString(R.string.Audio203432_activity_title);
    }

    /**
     * Called from the loader callbacks. The loader and item fields are cleared at once so the
     * fetch counts as finished, and the dialog work is posted to the UI handler. removeDialog
     * destroys the progress dialog rather than dismissing it, so the next
     * showDialog(DIALOG_GET_TRACK_INFO) builds a new one and onPrepareDialog starts a new fetch.
     * The scroll offset is reset so a new info dialog opens at the top.
     */
    private void showTrackInfo(final AudioItem payload, final TrackInfo2 requestedInfo) {
        trackInfoLoader = null;
        trackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    fillTrackInfo(payload, requestedInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isNewHtml(payload.uri);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem item, TrackInfo2 requestedInfo) {
        // Stream info counts only when it is non-null and not the same object as
        // TrackInfo2.empty(); the comparison is by reference. With stream info, the shoutcast text
        // has five lines: status, current and unique listeners, peak listeners, maximum listeners
        // and bitrate.
        if (requestedInfo != null && requestedInfo != TrackInfo2.empty()) {
            // The platform line separator, "\n" on Android, joins the title and the stream lines.
            String endl = System.getProperty("line.separator");
            if (requestedInfo.getSongTitle().length() > 0) {
                // The stream's song title is appended to the title after a blank line. For example,
                // title "T" and song title "S" give "T", an empty line, then "S".
                trackInfoTitle = item.title + endl + endl + requestedInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A nonzero online value reads as online.
            String statusText = requestedInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
            trackInfoShoutcast = statusText + endl +
                    getString(R.string.metadata_current_listeners, requestedInfo.currentListeners, requestedInfo.uniqueListeners) + endl +
                    getString(R.string.metadata_peak_listeners, requestedInfo.peakListeners) + endl +
                    getString(R.string.metadata_max_listeners, requestedInfo.maxListeners) + endl +
                    getString(R.string.metadata_bitrate, requestedInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always cleared here, so onPrepareDialog hides those three
        // sections; only title, shoutcast status and description can show.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Applies the mode to the UI playlist and to the service's playlist. The service's list is
     * shuffled only when it does not equal the UI one, so a shared playlist is not shuffled twice.
     * The mode is then shown on the icon, stored with commit, which writes synchronously, and
     * announced by a toast when showMessage is non-empty; the menu handlers pass null and show no
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String showMessage) {
        Playlist sp;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            sp = audioService.getPlaylist();
        } else {
            sp = null;
        }
        if (sp != null) {
            sp.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || ! sp.equals(playlist))) {
                sp.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences pref = getSharedPreferences(
                STATE, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putString(PLAYLIST_ORDER_KEY, mode.name());
                edit.commit();
            }
        }
        if (showMessage != null && showMessage.length() > 0) {
            showToast(showMessage);
        }
    }

    /**
     * SEQUENTIAL and any unknown mode reset the shuffle drawable with the inactive iconColor.
     * SHUFFLE keeps the current drawable and tints it with tintColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    } 

    /**
     * OFF shows the repeat drawable in iconColor; ONE_TRACK shows the repeat-one drawable in
     * tintColor; ALL_TRACKS shows the repeat drawable tinted with tintColor, which is the last
     * filter set.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and the UI playlist, updates the icon, stores it with commit,
     * and shows a toast only for a non-empty message; menu selections pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String showMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences pref = getSharedPreferences(STATE, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putString(PLAYLIST_REPEAT_MODE_KEY, mode.name());
                edit.commit();
            }
        }

        if (showMessage != null && showMessage.length() > 0) {
            showToast(showMessage);
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument, while the
     * cancel listener handles back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    } 	

    private void updatePlayPause(boolean playing) {
        // A playing state counts only when the service holds this screen's playlist; otherwise the
        // play button shows. Exactly one of the play and pause buttons is visible after this
        // method, whichever views were found.
        playing = playing && isCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    } 	

    private boolean hasCachedFile(String url) {
        // True only with a bound cache service, a non-empty URL, and an existing file at the path
        // the cache service maps that URL to.
        return audioCacheService != null && url != null && url.length() > 0 && new File(audioCacheService.getPath(url)).exists();
    }

    private boolean isNewHtml(String url) {
        // Any non-null URL that differs from lastBadHtml counts as new; while lastBadHtml is null,
        // every non-null URL does.
        return url != null && ! url.equals(lastBadHtml);
    }

    /**
     * Used when the app may not write system settings. The request is parked and a confirm dialog
     * opens; OK starts the system screen for this package with WRITE_SETTINGS_REQUEST_CODE, and
     * onActivityResult picks the request up again. The negative button or a cancel clears the
     * parked request.
     */
    private void requestWriteSettingsPermission(int type, int itemIndex) {
        pendingType = type;
        pendingItemIndex = itemIndex;
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingItemIndex = -1;
                    }
                };

        DialogInterface.OnClickListener clickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
        showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing maxAge in milliseconds.
     * onCreate passes ONE_DAY_MILLIS normally and 0 while track info is being restored, and
     * onRestart passes ONE_DAY_MILLIS. The outcome arrives in PlaylistManagerReceiver as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203432.PlaylistManager.action.LOAD", null, this, Audio203432_PlaylistManager.class);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }  

    /**
     * Hands the UI playlist to the service after aligning it. When the service holds a different
     * object with the same content, the UI's current index is set to the service's playing item.
     * When the content differs, it returns without handing anything over. When the service has no
     * playlist, the UI list is simply handed over.
     */
    private void syncPlaylist(Playlist uiPlaylist) {
        if (audioService != null && uiPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                int index;
                if (! servicePlaylist.equals(playlist)) {
                    if (! servicePlaylist.isSameAs(uiPlaylist)) {
                        return;
                    }
                    index = servicePlaylist.getCurrentIndex();
                    // The service playlist's own current index is used if it points at the
                    // service's current item. Otherwise the item is searched in the UI list first
                    // with indexOf and then by URI, and -1 results when the service has no current
                    // item. An invalid index leaves the UI index unchanged.
                    if (index == -1 || ! AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = uiPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = uiPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (uiPlaylist.isValidIndex(index)) {
                        uiPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied in every case where the service had a playlist,
                // including when it is the same object.
                uiPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(uiPlaylist);
            audioService.startIndex = 0;
        }
    }  	

    private static String getEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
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

    // A swatch of -1 means the color is taken from the toolbar theme
    private void applyColors(int mainSwatch) {
        // With -1, tintColor comes from the toolbar theme's text color when that theme attribute
        // resolves, and keeps its previous value otherwise. iconColor is derived from tintColor
        // through getInactiveColor when the theme resolves, and equals tintColor otherwise.
        // onCreate calls this with -1, and onToolbarSwatchReady calls it with the icon swatch.
        if (mainSwatch == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            tintColor = mainSwatch;
        }

        iconColor = tintColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), tintColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators get the inactive color here; updateShuffleIcon and updateRepeatIcon later
        // recolor them by mode.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, a non-live item, and,
     * for TYPE_RINGTONE, a device with a phone radio. Each failure shows a long toast and stops.
     * Otherwise the item, the playlist folder and the type go to SetRingtoneService, whose result
     * broadcasts reach SetRingtoneReceiver.
     */
    private void setRingtone(int itemIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        // getTypeName throws for types other than the three RingtoneManager ones;
                        // all callers in this class pass only those three.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!canSetRingtone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }  

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * The UI index is set first, then the item is read through the adapter, which shows the same
     * playlist. Play happens only with both an item and a service reference: the playlist is
     * handed over, and the play intent carries the index through startService, so the service
     * stays started after the screen unbinds. Without a live binding, the same intent is also used
     * to bind.
     */
    private void playTrack(int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }
        AudioItem item = null;
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(itemIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.TRACK_INDEX", itemIndex);
            startService(playIntent);
            // Cleared so the next updateSeekBar looks up the title view again and writes the new
            // track's title.
            titleView = null;
            if (! serviceBound) {
                serviceStarting = true;
                bindService(playIntent, playerConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * The builder is parked in the manager through setCurrentPlaylist before startService, so the
     * manager can read it when the intent arrives. Progress runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        // Uses the application context. The builder mirrors the one onCreate builds from
        // resources, but carries no tracks; the manager adds them from the resource ids in the
        // extras and saves the result, because SAVE_AFTER_EXPANDING is true.
        Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203432.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio203432_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio203432/playlist_678891_341420_203432";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio203432_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILES_RES_ID", R.array.Audio203432_track_files);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio203432_track_titles);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio203432_track_descriptions);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio203432_track_types);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the spinner in the refresh item, or records the request until the menu exists.
        startRefresh();
    }

    /**
     * Does nothing before recyclerView is set, which leaves initialLoad untouched.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // The first call creates the adapter with this activity as its three listeners and
                // this screen's row layout; later calls only swap its playlist.
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio203432));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                int listIndex = pref.getInt(LIST_INDEX_KEY, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // On a fresh start, track 0 plays when the service is stopped, or paused on a
            // different playlist. A service that is playing, or paused on the same playlist, is
            // left alone. initialLoad is cleared only when a service exists; otherwise
            // onServiceConnected runs the same check once bound.
            if (initialLoad && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! isSamePlaylist)) {
                    playTrack(0);
                }
                initialLoad = false;
            }
        }
    }

    @Override
    protected void onActivityResult(int aCode, int aResultCode, Intent aData) {
        // After the settings screen, access is checked again. With access and a parked request,
        // setWithPermission continues, and may still ask for the storage permission; without
        // access, the parked request is dropped.
        if (aCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingItemIndex != -1) {
                    setWithPermission(pendingType, pendingItemIndex);
                }
            } else {
                pendingType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(aCode, aResultCode, aData);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences pref = getSharedPreferences(STATE, Context.MODE_PRIVATE);
        if (pref != null) {
            // Reads the stored name, defaulting to OFF. valueOf throws IllegalArgumentException
            // for a stored name that matches no constant.
            mode = Playlist.RepeatMode.valueOf(pref.getString(PLAYLIST_REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences pref = getSharedPreferences(
                STATE, Context.MODE_PRIVATE);
        if (pref != null) {
            // Reads the stored name, defaulting to SEQUENTIAL; valueOf behaves as in
            // getRepeatMode.
            mode = Playlist.ShuffleMode.valueOf(pref.getString(PLAYLIST_ORDER_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void saveScrollState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example in an empty list, and is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor edit = pref.edit();
                if (edit != null) {
                    edit.putInt(LIST_INDEX_KEY, listIndex);
                    if (playlist != null) {
                        // The playlist's playback state name and current index are stored next to
                        // the list position, in the same commit.
                        edit.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        edit.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private boolean isCurrentPlaylist() {
        // True when the service holds a playlist that isSameAs the UI's; many controls act on the
        // service only under this condition.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23; earlier versions grant write-settings
        // access with the install.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void startBlinking() {
        // Starts only once the current time view has been looked up, and shows it at once so the
        // blink begins from the visible phase.
        if (blinkController != null && currentTimeView != null) {
            blinkController.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean canSetRingtone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        // Only a device reporting PHONE_TYPE_NONE counts as unable; a missing telephony service
        // counts as able.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startRefresh() {
        if (refreshItem != null) {
            // Replaces the refresh item's icon with the progress layout as an action view;
            // stopRefresh passes null to restore the icon.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        // Also drops any spinner request recorded before the menu existed.
        startProgressWhenReady = false;
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Looks the seek bar up again on every call. With this screen's playlist active, it is
     * enabled, its max set to the duration, the title set if the title view was cleared, the
     * position and total time written, and the once-a-second updater scheduled while playing.
     * Otherwise it is disabled and the play and pause buttons are left as they are.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int dur = audioService.getDuration();
                    // A duration of -1 shows "0:00" as the total.
                    if (dur != -1) {
                        setTotalTime(TimeFormatter.format(dur));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A fresh listener is installed on each call. Only user drags act: they seek the
                // service while this playlist is still active, and always update the time text.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                    int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPause(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }	

    /**
     * The manager reads the playlist from its static slot when the SAVE intent arrives, so
     * setCurrentPlaylist must come before startService. onStop calls this for expandable playlists
     * when the manager is not already saving or expanding.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203432.PlaylistManager.action.SAVE", null, this, Audio203432_PlaylistManager.class);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio203432_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    } 

    private void stopBlinking() {
        if (blinkController != null) {
            blinkController.stop();
        }
    }

    /**
     * Both icons follow the persisted preferences rather than the playlist fields.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    public void onItemClick(int anIndex) {
        // Negative indices, such as -1 for no position, are ignored.
        if (anIndex >= 0) {
            playTrack(anIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's item id is the playlist index and its group id is the action, which
     * onContextItemSelected decodes. Nothing is added for an invalid index. The track info entry
     * needs a non-null item, and the ringtone entry needs a device with a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACK_INFO, index, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && canSetRingtone()) {
                menu.add(SET_RINGTONE, index, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(SET_NOTIFICATION, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(SET_ALARM, index, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_SHARE, index, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio203432_activity_title);

        // The stub is given the music controls layout and inflated once. setInflatedId(View.NO_ID)
        // leaves the inflated root's own id in place, and the stub is hidden if inflation returns
        // null.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);

            View mainView = musicControls.inflate();
            if (mainView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list is fixed in size, so adapter content changes do not resize the RecyclerView.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // Restore the track info state after an orientation change
        boolean restoringTrackInfo;
        // restoringTrackInfo is true when a fetch was running or the dialog was showing before
        // recreation; it makes the playlist load below pass a maximum age of 0. A restored status
        // text is put back on the title at once.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            restoringTrackInfo = trackInfoItem != null || showingTrackInfo;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
            pendingType = bundle.getInt("PendingType", -1);
            pendingItemIndex = bundle.getInt("PendingItemIndex", -1);
        } else {
            restoringTrackInfo = false;
        }
        // Only a creation without a saved bundle may auto-play the first track.
        initialLoad = bundle == null;

        // When the manager is idle, an expandable list is loaded from the saved file with the
        // refresh action enabled, and any other list is built from the resource arrays and shown
        // at once. When the manager is busy, expandability is computed only on a fresh start, the
        // spinner starts if it is loading or expanding, and the list arrives later by broadcast to
        // the receivers registered in onStart.
        if (! Audio203432_PlaylistManager.isExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio203432_track_types, R.array.Audio203432_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // For example, a fresh start passes 86,400,000, while a recreation with the info
                // dialog open passes 0.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? ONE_DAY_MILLIS : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio203432/playlist_678891_341420_203432";
                // addTracks fills the builder from the four parallel resource arrays of files,
                // titles, descriptions and track types.
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(
                        this,
                        R.array.Audio203432_track_files,
                        R.array.Audio203432_track_titles,
                        R.array.Audio203432_track_descriptions,
                        R.array.Audio203432_track_types);
                resourceBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio203432_track_types, R.array.Audio203432_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio203432_PlaylistManager.isLoadingOrExpanding(this)) {
                startRefresh();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Colors start from the toolbar theme until onToolbarSwatchReady delivers a swatch.
        applyColors(-1);
    }

    /**
     * Called once per id until removeDialog destroys the dialog. Closing the info dialog by OK or
     * by cancel clears showingTrackInfo, so a later save does not restore it. Cancelling the
     * progress dialog cancels any running loader with interrupt, clears the fetch state and
     * destroys the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.R.layout.audio_track_info, null);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, clickListener)
                        .setOnCancelListener(cancelListener)
                        .create();
                break;
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.R.menu.audio_list_options_menu, menu);
        // The share item is either pinned as an always-shown action with the share icon or
        // removed.
        if (shareActionVisible) {
            MenuItem item = menu.findItem(com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is set, and a spinner requested
        // earlier starts now that the item exists; otherwise the item is removed and refreshItem
        // set to null.
        if (needRefreshAction) {
            refreshItem = menu.findItem(com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.R.id.refresh);
            if (startProgressWhenReady) {
                startRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
	
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoLoader != null) {
            // cancel(true) also interrupts the loader's thread if it is running.
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        trackInfoItem = null;
        // Dropping the reference keeps later callbacks from reaching the service through this
        // activity.
        audioService = null;
        // The blink runs while playing and nothing starts it again on return, so it ends here.
        stopBlinking();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {

            case com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.R.id.share:
                Intent intent;
                String listeningText = "";
                // With a loaded track, the share text uses the service's now-playing text unless
                // it is empty or equals R.string.no_track, followed by the URI for remote items.
                // Otherwise it is built from the playlist's current item. Empty text falls back to
                // the app name wrapped in the same format.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            ! title.equals(getString(com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.R.string.no_track))) {
                        listeningText = getString(com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }
                        listeningText += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        listeningText = getListeningText(playlist.getCurrentItem());
                    }
                }
                if (listeningText.length() == 0) {
                    listeningText = getString(com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(intent);
                result = true;
                break;
            case com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            case com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.R.id.refresh:
                // The scroll position is saved before expansion replaces the list, so refreshList
                // can scroll back to it.
                saveScrollState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // Shuffle entries leave result false, so the base class also sees the selection.
                result = false;
                break;
            case com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.R.id.repeat_mode_off:
                // Repeat entries act only once a playlist exists; without one they fall through to
                // the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.R.id.goto_current_track:
                // The current track entry only shows the R.string.no_current_track message.
                Toast.makeText(this, com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            default:
                break;
        }
        if (! result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // List position, player state and current index are stored every time the screen leaves
        // the foreground.
        saveScrollState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs each time a dialog is shown, including after recreation. For the info dialog, each
        // of the artist, album, year, shoutcast and description sections shows its heading,
        // divider and text together when its field is non-empty, and hides all three otherwise; an
        // empty title shows R.string.track_has_no_title.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_SHOW_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.R.id.title_text);
                if (titleTextView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.R.string.track_has_no_title));
                    }
                }
                View artistHeaderView = trackInfoView.findViewById(com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeaderView != null) {
                        artistHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeaderView != null) {
                        artistHeaderView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeaderView = trackInfoView.findViewById(com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeaderView != null) {
                        albumHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeaderView != null) {
                        albumHeaderView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeaderView = trackInfoView.findViewById(com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeaderView != null) {
                        yearHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeaderView != null) {
                        yearHeaderView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeaderView = trackInfoView.findViewById(com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeaderView != null) {
                        shoutcastHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeaderView != null) {
                        shoutcastHeaderView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeaderView = trackInfoView.findViewById(com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeaderView != null) {
                        descriptionHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so that it runs after the dialog lays out its
                            // text; scrolling before layout would be clamped to the current
                            // content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeaderView != null) {
                        descriptionHeaderView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // For the progress dialog, preparation starts the fetch for trackInfoItem, so a new
            // dialog always brings a new fetch.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLive()) {
                    // A live URL that last failed with code -3 or -1 skips the loader and shows
                    // only title and description through TrackInfo2.empty(); any other live URL is
                    // fetched by TrackLoader.
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        TrackLoader.LoadListener callback = new TrackLoader.LoadListener() {
                            @Override
                            public void onLoaded(TrackInfo2 info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only codes -3 and -1 record the URL in lastBadHtml.
                                if (code == -3 || code == -1) {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        TrackLoader loader = new TrackLoader(callback);
                        trackInfoLoader = loader;
                        loader.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    trackInfoItem = item;
                    TrackLoader.LoadListener callback = new TrackLoader.LoadListener() {
                        @Override
                        public void onLoaded(TrackInfo2 info) {
                            showTrackInfo(item, info);
                        }

                        @Override
                        public void onError(String url, int code) {
                        }
                    };
                    // Assets are opened as file descriptors under the playlist folder when it is
                    // non-empty; for example, folder "sounds" and URI "a.mp3" open "sounds/a.mp3",
                    // while an empty folder opens "a.mp3".
                    if (item.isAsset()) {
                        AssetTrackInfoTask infoTask = new AssetTrackInfoTask(callback);
                        trackInfoLoader = infoTask;
                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String fullPath =
                                    (folder != null && !"".equals(folder)) ?
                                            folder + "/" + filename : filename;
                            infoTask.execute(getAssets().openFd(fullPath));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        // Other non-live items are read with FileMetadataTask using their URI.
                        FileMetadataTask task = new FileMetadataTask(callback);
                        trackInfoLoader = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // With no item to fetch, for example after recreation with nothing pending, the
                // progress dialog is removed once this call returns.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                // Checks the radio item matching the persisted shuffle mode; SEQUENTIAL maps to
                // the off entry and any other mode to the on entry.
                MenuItem subItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.R.id.shuffle_mode_off
                        : com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                // Checks the persisted repeat mode's entry, with unknown values mapped to off.
                switch (repeatMode) {
                    case OFF:
                        id = com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.R.id.repeat_mode_all;
                        break;
                    default:
                        id = com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.R.id.repeat_mode_off;
                        break;
                }
                MenuItem subItem = submenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }

            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE:
                // The request code is the SET_ constant from setWithPermission; a granted first
                // result sets the parked index as the matching type.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The parked request is cleared in every case, including denial and codes handled by the
        // base class.
        pendingType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists only: ads resume, an EXPANDED manager status leads to a new
        // expansion, and a SAVED status leads to loading the file with a one-day maximum age;
        // other statuses do nothing.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio203432_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY_MILLIS);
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // mark.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        // These keys must match the ones read in onCreate exactly, including "LastBad7Html" and
        // "GettingTrackInfo".
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live only while the info dialog is showing; otherwise the key
        // is left out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
        savedInstanceState.putInt("PendingType", pendingType);
        savedInstanceState.putInt("PendingItemIndex", pendingItemIndex);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Binding with BIND_AUTO_CREATE creates the service if needed, without starting it, so it
        // lives at least as long as the binding. serviceStarting blocks a second bind until
        // onStop.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent startIntent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null; onStop unregisters it and nulls
        // the field, so the registrations pair up across start and stop.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203432.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203432.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203432.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203432.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203432.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Before the service connects, audioService may be null and the seek bar stays disabled;
        // onServiceConnected runs this again.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Expandable playlists are saved on each stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && ! Audio203432_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheCheckTask != null) {
            // cancel(true) stops the cache check between items, since its loop tests isCancelled.
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }
        // serviceStarting covers a bind that has not connected yet, so even a pending connection
        // is released.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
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

        // Views are dropped so the next start looks them up again, and the spinner is stopped
        // along with any pending spinner request.
        titleView = null;
        seekBar = null;
        stopRefresh();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int iconSwatch) {
        // A swatch of -1 keeps the controls' background; the icon swatch is passed on as is, and
        // -1 there means the toolbar theme's color.
        if (swatch != -1) {
            toolbarSwatch = swatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatch);
            }
        }
        applyColors(iconSwatch);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void setTrackTitle(String text) {
        // The text is stored even when no title view exists, so onSaveInstanceState keeps it.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private String getTypeName(int type) {
        String result;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                // Any type other than the three RingtoneManager ones throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.R.id.play:
                // Play hands the playlist to the service and sends the playlist's current index,
                // or 0 when there is no playlist; nothing happens before the service reference
                // exists.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.R.id.pause:
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.R.id.prev:
                // Previous and next move the service when this playlist is active. Otherwise only
                // the UI playlist's index moves and the list is redrawn, without starting
                // playback.
                if (isCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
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
                break;
            case com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.R.id.next:
                if (isCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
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
                break;
            case com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.R.id.indicator_shuffle:
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE with a toast for each.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS and back to OFF,
                // with a toast for each step.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;
        int itemIndex = item.getItemId();
        // An item id of -1 carries no playlist index and goes straight to the base class.
        if (itemIndex != -1) {
            switch (item.getGroupId()) {
                case SET_RINGTONE:
                    if (ringtoneAllowed) {
                        // Each ringtone type first needs write-settings access; without it, the
                        // request is parked and the settings screen is offered, and
                        // setWithPermission then handles the storage permission.
                        if (canWriteSettings()) {
                            setWithPermission(SET_RINGTONE, itemIndex);
                        } else {
                            requestWriteSettingsPermission(SET_RINGTONE, itemIndex);
                        }
                    }
                    break;
                case SET_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setWithPermission(SET_NOTIFICATION, itemIndex);
                        } else {
                            requestWriteSettingsPermission(SET_NOTIFICATION, itemIndex);
                        }
                    }
                    break;
                case SET_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setWithPermission(SET_ALARM, itemIndex);
                        } else {
                            requestWriteSettingsPermission(SET_ALARM, itemIndex);
                        }
                    }
                    break;
                case MENU_SHARE:
                    if (shareAllowed) {
                        Intent shareIntent;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemIndex);
                            if (audioItem != null) {
                                String listeningText = getListeningText(audioItem);
                                // An empty text from getListeningText falls back to the app name
                                // in the same listening-to format.
                                if (listeningText.length() == 0) {
                                    listeningText = getString(com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.R.string.listening_to, AppInfo.getAppName(this, appNameId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            // The item is stored before showDialog, because onPrepareDialog reads
                            // it to start the fetch.
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                case MENU_CACHE_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        // Play and download apply only to downloadable, non-live items. A bound
                        // cache service is called directly; otherwise an intent to
                        // AudioCacheService carries the URI and the autoplay flag, true for play
                        // and false for download.
                        if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case MENU_CACHE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case MENU_CACHE_CANCEL_DOWNLOAD:
                    // Cancelling a download needs a bound cache service; without one the entry
                    // does nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Both play entries start the chosen index through playTrack.
                case MENU_PLAY:
                    playTrack(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_PLAY_CURRENT:
                    playTrack(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current index.
                case MENU_PAUSE:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case MENU_STOP:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case MENU_REWIND:
                    if (audioService != null && playlist != null) {
                        boolean isChanged;
                        // For the current row of the active playlist, rewind seeks the service to
                        // 0 and resets the cached size; for any other row it only resets the
                        // cached size, which needs a bound cache service. The list is redrawn when
                        // either happened.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setSize(playlist.getUri(itemIndex), 0);
                            }
                            isChanged = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getUri(itemIndex), 0);
                            isChanged = true;
                        } else {
                            isChanged = false;
                        }
                        if (isChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case MENU_CACHE_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                // Deleting goes to the bound cache service directly, or through a
                                // DELETE intent when it is not bound.
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups return the base class's answer directly; every known group
                    // above reports the item as handled.
                    return super.onContextItemSelected(item);
            }
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receiver for playlist-related broadcasts
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The loaded playlist replaces the UI one, gets the persisted modes, which are
            // assigned without reshuffling, is synced with the service, shown, and saved back. The
            // seek bar is then refreshed, and the blink is stopped when the service is paused on
            // this playlist.
            if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203432.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed from the playlist before it is replaced: true when a service exists and
                // either has no playlist or holds one that isSameAs the old UI list. For example,
                // a service playing a list from another screen gives false, so that list is left
                // in place.
                boolean playIfNecessary = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager publishes its result in a static slot, read here after the
                // broadcast.
                Playlist pl = Audio203432_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    savePlaylist();
                    if (playIfNecessary) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                    }
                }
            } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203432.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved copy, the list is expanded again from the resource arrays.
                expandPlaylist();
            } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203432.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, without saving, since the expand request
                // already asked the manager to save; the spinner stops even when no playlist was
                // published.
                boolean playIfNecessary = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio203432_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (playIfNecessary) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefresh();
            } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203432.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203432.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra is an enum name; only ERROR_EXPANDING stops the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefresh();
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

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service holds a playlist that matches this
            // screen's.
            if (isCurrentPlaylist()) {
                if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.STATE_CHANGED".equals(action)) {
                    String playerState = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.STATE");
                    intent.getIntExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.PLAYER_TYPE", 0);
                    // The state extra is parsed with valueOf, so it must be one of the
                    // PlaybackState names.
                    switch (AudioService.PlaybackState.valueOf(playerState)) {
                        // Preparing shows the new title and the pause button, starts the blink and
                        // zeroes the position.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPause(true);
                            startBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // Stopped zeroes the progress, shows the play button and starts the blink,
                        // and clears the title unless it is the R.string.no_track text.
                        case Stopped:
                            resetProgress();
                            updatePlayPause(false);
                            startBlinking();
                            if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Playing refreshes the seek bar, which also restarts the once-a-second
                        // updater, shows the pause button and starts the blink.
                        case Playing:
                            updateSeekBar();
                            updatePlayPause(true);
                            startBlinking();
                            break;
                        // Paused shows the play button and stops the blink.
                        case Paused:
                            updatePlayPause(false);
                            stopBlinking();
                            break;
                        default:
                            break;
                    }
                    // The list is redrawn after every state change so rows can show the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position extra defaults to 0 and is shown both on the bar and as
                        // text.
                        final int seekPosition = intent.getIntExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the R.string.no_track text. Non-empty text is blanked
                    // while the service is stopped, unless the title already holds the no-track
                    // text.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.ERROR".equals(action)) {
                    // A non-null error message replaces the track title.
                    String errorMessage = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    // Brings the cache state of each playlist item in line with the player state
    final class CacheCheckTask extends AsyncTask<Void, String, Boolean> {
        Audio203432 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed;
            // Without a playlist or a bound cache service the task reports no change.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean keepCached = CachePolicy.isCachingEnabled();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is used as the
                    // current item; isCurrentItem is then only read together with isCurrentList,
                    // so its value does not matter.
                    AudioItem currentItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each pass, so cancel(true) in onStop ends it
                    // between items.
                    for (int i = 0; i < count && ! isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.isAvailable(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A complete cache entry stays complete only when caching is
                                // enabled and its file still exists; otherwise it is marked
                                // incomplete.
                                if (cacheItem.complete && ! (keepCached && activity.hasCachedFile(url))) {
                                    activity.audioCacheService.setComplete(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued entries for downloadable, non-live
                                // items are downloaded.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && ! item.type.isLive()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (! isCurrentList || ! isCurrentItem)) {
                                    // An entry marked PLAYING or STREAMING that is not the active
                                    // list's current item is reset to STOPPED.
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The active list's current item gets STREAMING or PLAYING while the
                            // service plays, depending on isStreaming, or PAUSED while it is
                            // paused; a stopped service leaves it unchanged.
                            if (isCurrentList && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the completeness check runs for each item.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && ! isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isAvailable(url) && activity.audioCacheService.getItem(url).complete
                                    && ! (keepCached && activity.hasCachedFile(url))) {
                                activity.audioCacheService.setComplete(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // The list is redrawn only when the task ran to completion and changed at least one
            // entry.
            if (! isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
