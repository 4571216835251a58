/*
 * Runs a screen that lists the audio tracks of one playlist and drives playback through a bound
 * AudioService. The playlist is either built straight from resource arrays or, when it can be
 * expanded, loaded and expanded by Audio203528_PlaylistManager, which answers with broadcasts that
 * PlaylistManagerReceiver applies. Playback state reaches the screen in two ways: the service
 * reference obtained in PlayerConnection, and AudioServiceReceiver broadcasts, which update the
 * seek bar, the title and the play and pause buttons. Shuffle and repeat modes are kept in shared
 * preferences and copied onto both the local and the service playlist. Long-press menus set a
 * track as a ringtone, notification or alarm sound after write-settings and storage permission
 * steps, share it, or open a track info dialog whose data comes from background loaders. Service
 * binding and receiver registration happen in onStart and are undone in onStop, so each start
 * pairs with one stop.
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
 * Serves as the click listener for the transport buttons and as the adapter's row-click and
 * context-menu listener. The adapter built in refreshList gets this instance three times, so row
 * taps reach onItemClick and long presses reach onCreateItemContextMenu.
 */
public class Audio203528 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemContextMenuListener, AudioListAdapter.ItemClickListener {
    /**
     * Context-menu group ids. onContextItemSelected switches on the group id and reads the track
     * index back from the item id, so every group constant must stay distinct from the others.
     */
    private static final int CANCEL_DOWNLOAD_GROUP = 13;
    private static final int CONTEXT_ALARM_SOUND_GROUP = 3;
    private static final int CONTEXT_NOTIFICATION_SOUND_GROUP = 2;
    private static final int CONTEXT_RINGTONE_GROUP = 1;
    private static final int CONTEXT_SHARE_GROUP = 4;
    private static final int CONTEXT_TRACK_INFO_GROUP = 6;
    private static final int DELETE_CACHED_TRACK_GROUP = 19;
    private static final int DOWNLOAD_TRACK_ONLY_GROUP = 12;
    private static final int DOWNLOAD_THEN_PLAY_GROUP = 11;
    /**
     * Permission request codes. Each one is both stored in pendingRequest and passed to
     * requestPermissions, and onRequestPermissionsResult maps it back to a RingtoneManager sound
     * type.
     */
    private static final int PERMISSIONS_REQUEST_ALARM_SOUND = 3;
    private static final int PERMISSIONS_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSIONS_REQUEST_RINGTONE = 1;
    private static final int PAUSE_NOW_GROUP = 16;
    private static final int PLAY_SELECTABLE_GROUP = 15;
    private static final int PLAY_THEN_CACHE_GROUP = 14;
    private static final int REBUILD_PARTIAL_FILE_GROUP = 18;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettings;
     * onActivityResult checks for it to resume a pending sound request.
     */
    private static final int REQUEST_GRANT_PERMISSION = 50;
    private static final int STOP_NOW_GROUP = 17;
    /**
     * Ids of the managed dialogs shown through showDialog, built once in onCreateDialog and
     * refilled in onPrepareDialog on every show.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_DOWNLOADING_TRACK_INFO = 3;
    private static boolean firstLaunch = true;
    /**
     * Static, so it is shared by every instance of this screen; isParentReachable asks it whether
     * the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    private String statusText;
    /**
     * Set in PlayerConnection.onServiceConnected and cleared only in onDestroy; almost every
     * playback action checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set and cleared only by CacheConnection; cacheService is the reference that the
     * cache-related code actually tests.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop so it stops looping over the playlist once the screen is no
     * longer visible.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog and read by onPrepareDialog and onSaveInstanceState to fill the
     * dialog and capture its scroll offset.
     */
    private View trackInfoView;
    /**
     * Together with the track info strings below, these fields are written to the saved state so
     * the dialog can be refilled after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while track info for this item is being fetched. It is saved as a parcelable, and
     * onCreate treats a restored value as an open dialog, which forces a fresh playlist load.
     */
    AudioItem gettingTrackInfo;
    TrackInfoLoader trackInfoLoader;
    /**
     * A live stream whose uri equals this value skips the network loader and gets empty metadata
     * (see isNewHtml and onPrepareDialog); it is volatile because it can be read from another
     * thread.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * True only for a fresh creation. It is consumed by whichever of onServiceConnected and
     * refreshList first has both the service and the playlist ready.
     */
    private boolean refreshOnStart;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Set when startRefreshing runs before the options menu exists; onCreateOptionsMenu replays
     * the spinner once the refresh item is available.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
     * playlists and is restored from the saved state on recreation.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is up. The dialog's OK and cancel clear it, and
     * onPrepareDialog only fills the views while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist. PlayerConnection may swap it for the service's instance when
     * the two have the same content, so both then share one current index.
     */
    private Playlist playlist;
    private AudioCacheStore audioCacheStore;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The value -1 means unresolved. onCreate fills in the string id of the app's label.
     */
    int appNameId = -1;
    /**
     * -1 means no pending request. pendingRequest holds a PERMISSIONS_REQUEST_ code and
     * pendingType holds the track index the request applies to; both survive recreation through
     * the saved state.
     */
    private int pendingRequest = -1;
    private int pendingType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast so that a new message replaces the one on screen.
     */
    private Toast toast = null;
    /**
     * Starting values only; applyColors overwrites both from the theme or the toolbar swatch
     * before any icon is tinted.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceRequested is set as soon as bindService is called, so onStart does not bind twice
     * while a connection is still pending; onStop unbinds if either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceRequested = false;
    /**
     * These flags gate which context-menu entries are added and whether a selected entry is acted
     * on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareItem = true;
    /**
     * Flipped on each blink tick so the current-time text alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so posted work runs on that same thread, which is
     * where the track info loaders' results are turned into dialog work.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Receives the playback service binding. On connect it reconciles which playlist instance the
     * service and the screen share, then applies the first-launch autoplay.
     */
    private class PlayerConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service, which is read out and cast; every
            // later playback call goes through this field.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // The player views are refreshed before the playlist reconciliation; updatePlayerState
            // only enables the seek bar when the service already holds this playlist.
            updatePlayerState();
            // Only a service paused on this playlist blinks; onStop stopped the blink.
            if (isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // When the service already holds a non-empty playlist with the same content, the
            // screen adopts the service's instance so the current index and state are shared. An
            // empty or missing service playlist is replaced with ours. A different non-empty
            // playlist is left in the service untouched.
            if (playlist != null && audioService != null) {
                Playlist serverPlaylist = audioService.getPlaylist();
                if (serverPlaylist != null && serverPlaylist.size() != 0) {
                    if (playlist.isSameAs(serverPlaylist)) {
                        playlist = serverPlaylist;
                        // startIndex is reset and autoplay turned off on every hand-over, so
                        // attaching the playlist never starts playback by itself.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(serverPlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // Only a fresh creation autoplays. Playing track 0 needs both a bound service and
                // a built playlist. So this callback and refreshList both check refreshOnStart,
                // and whichever runs with both in place starts the track and clears the flag. Here
                // track 0 starts only when the service is stopped, or paused on a different
                // playlist, the same rule refreshList applies.
                if (refreshOnStart) {
                    boolean playlistActive = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistActive)) {
                        playTrack(0);
                    }
                    refreshOnStart = false;
                }
            }
            // Runs even when there is no playlist yet, so the shuffle and repeat icons always
            // match the stored preferences.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    }

    /**
     * Receives the cache service binding and points that service at this screen's own cache file.
     */
    private class CacheConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Each list screen has its own cache data file, so the cache state of this playlist is
            // kept apart from others.
            cacheService.switchCache("Audio203528_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Dropping the store along with the binding keeps later code from reading a store that
            // belongs to a dead connection.
            audioCacheStore = null;
        }
    }

    /**
     * One connection object per activity, so the bindService in onStart and playTrack and the
     * unbindService in onStop all use the same instance.
     */
    private PlayerConnection playerConnection = new PlayerConnection();

    private CacheConnection cacheConnection = new CacheConnection();

    // Toggles the current time text on and off while playback is paused.
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                // The flag toggles after each tick, so two ticks in a row show and then hide the
                // text, giving the blink.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and the current-time text to the service's position, then schedules
     * itself again one second later while the service is playing. Once playback stops it stops
     * rescheduling.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 means the service has none to report, so the label reads
                    // 0:00 instead of a formatted time.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    // Rescheduling depends on the playing state at this tick; a paused or stopped
                    // service ends the loop until updatePlayerState posts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The text is built as title, then artist, album and year in parentheses joined by ", ",
     * then the url for remote tracks. For example title "Song", artist "A", year "Y" gives
     * "Song (A, Y)". With no title the url alone is used. A non-empty result goes through
     * R.string.listening_to; an empty one is returned as "", so callers fall back to the app name.
     */
    private String buildListeningText(AudioItem track) {
        String trackInfo = "";
        if (track != null && track.title != null && track.title.length() > 0) {
            trackInfo = track.title;
            String artist = track.artist;
            String album = track.album;
            String year = track.year;
            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveYear = year != null && year.length() > 0;
            // The parenthesised part lists only the parts that are present. For example, album "B"
            // with no artist gives "Song (B)", and artist "A" with album "B" gives "Song (A, B)".
            if (haveArtist || haveAlbum || haveYear) {
                trackInfo += " (";
                if (haveArtist) {
                    trackInfo += artist;
                    if (haveAlbum)
                        trackInfo += ", " + album;
                    if (haveYear)
                        trackInfo += ", " + year;
                } else if (haveAlbum) {
                    trackInfo += album;
                    if (haveYear)
                        trackInfo += ", " + year;
                } else if (haveYear)
                    trackInfo += year;
                trackInfo += ")";
            }
            // Remote tracks get their uri appended after a space, so a shared message also carries
            // where the track can be found.
            if (track.isRemote())
                trackInfo += (trackInfo.length() > 0 ? " " : "") + track.uri;
        } else if (track != null && track.uri != null && track.uri.length() > 0)
            trackInfo = track.uri;
        return trackInfo.length() > 0 ? getString(R.string.listening_to, trackInfo) : "";
    }

    /**
     * Starts the sound-setting flow for one track. The request is recorded before anything is
     * asked, so the later dialog, permission and activity results know which track and sound type
     * to finish. When storage access is already granted the sound is set at once and the pending
     * values are cleared.
     */
    private void setSoundWithPermission(int requestType, int trackIndex) {
        this.pendingRequest = requestType;
        this.pendingType = trackIndex;
        String writeStoragePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, writeStoragePermission) != PackageManager.PERMISSION_GRANTED) {
            // If the user declined before, a rationale dialog comes first and only its OK button
            // goes on to the system request. Cancel, back or any other button drops the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, writeStoragePermission)) {
                String rationale = getString(R.string.file_save_permission_request);
                final String permission = writeStoragePermission;
                showPermissionDialog(rationale, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequest equals requestType here, so
                                // onRequestPermissionsResult receives the same code it would get
                                // from the direct request below.
                                ActivityCompat.requestPermissions(Audio203528.this, new String[]{permission}, pendingRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequest = -1;
                                pendingType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequest = -1;
                        pendingType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{writeStoragePermission}, requestType);
            }
        } else {
            // Maps each request code to its RingtoneManager type. An unknown code sets nothing but
            // still clears the pending values.
            switch (requestType) {
                case PERMISSIONS_REQUEST_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSIONS_REQUEST_NOTIFICATION_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSIONS_REQUEST_ALARM_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequest = -1;
            pendingType = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved playlist JSON if it is no older than the
     * given age in milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the not-loaded case falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203528.PlaylistManager.action.LOAD",
                null, this, Audio203528_PlaylistManager.class);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME",
                "Audio203528_playlist.json");
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(intent);
    }

    // Fills the track info dialog fields from the item and its stream metadata.
    private void applyTrackInfo(AudioItem track, TrackInfo2 trackInfo) {
        // TrackInfo2.empty() is compared by identity, so only that exact instance counts as having
        // no metadata. With metadata, the song title follows the track title after two line
        // separators.
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String lineSep = System.getProperty("line.separator");
            if (trackInfo.getSongTitle().length() > 0)
                trackInfoTitle = track.title + lineSep + lineSep + trackInfo.getSongTitle();
            else
                trackInfoTitle = track.title;
            // Builds the stream status block as five lines: online or offline (any non-zero online
            // value counts as online), current and unique listeners, peak, maximum and bitrate,
            // each separated by the platform line separator.
            trackInfoShoutcast = new StringBuilder()
                    .append(trackInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                    .append(lineSep)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)))
                    .append(lineSep)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)))
                    .append(lineSep)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)))
                    .append(lineSep)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = track.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always cleared here, so onPrepareDialog hides those three
        // rows whatever the metadata holds.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /**
     * Called by the track info listeners with the loaded metadata, or with null or
     * TrackInfo2.empty() when there is none. The loader references are cleared first so a cancel
     * of the progress dialog no longer tries to stop a finished task.
     */
    void showTrackInfo(final AudioItem track, final TrackInfo2 trackInfo) {
        trackInfoLoader = null;
        gettingTrackInfo = null;
        if (handler != null) {
            // The dialog work is posted to the handler, so it runs on the thread that created the
            // activity even when a loader reports from elsewhere.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown, so the two
                    // never appear together. applyTrackInfo must run before showDialog because
                    // onPrepareDialog reads the fields it sets.
                    removeDialog(DIALOG_DOWNLOADING_TRACK_INFO);
                    applyTrackInfo(track, trackInfo);
                    // A newly loaded track always opens scrolled to the top; only a recreated
                    // dialog restores the saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(track.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button: SHUFFLE gets the active color on the current drawable, while
     * SEQUENTIAL and any other mode reset the drawable and use the inactive color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and the service's playlist, updates the icon,
     * persists the mode name, then optionally toasts. SHUFFLE reorders the local playlist. The
     * service's playlist is shuffled separately only when it doesn't equal the local one, so a
     * shared instance is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null)
            audioServicePlaylist = audioService.getPlaylist();
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                if (playlist == null || !audioServicePlaylist.equals(playlist))
                    audioServicePlaylist.shuffle();
        }
        updateShuffleIcon(mode);
        // The mode is stored by enum name under PLAYLIST_MODE, which getShuffleMode reads back
        // with valueOf; commit writes synchronously, so the value is in place before the next
        // read.
        SharedPreferences prefs = getSharedPreferences("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Shows the repeat state: OFF uses the plain icon in the inactive color, ONE_TRACK uses the
     * repeat-one icon, and ALL_TRACKS the plain icon, both in the active color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the repeat mode to the service and the local playlist, updates the icon and stores
     * the mode name under REPEAT_MODE for getRepeatMode. A null or empty message shows no toast,
     * which is how the menu path stays silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        SharedPreferences prefs = getSharedPreferences("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Both buttons get the same click listener, so each listener passed here tells OK from cancel
     * by the which argument. Dismissing with back goes to the cancel listener instead.
     */
    private void showPermissionDialog(String description, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(description).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when asked for and when the
     * service is playing this screen's playlist, so a service busy with another list always leaves
     * play showing. The buttons are looked up lazily because onStop does not keep them.
     */
    private void updatePlayPauseButtons(boolean showPauseButton) {
        showPauseButton = showPauseButton && isPlayingPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPauseButton)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPauseButton)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when a bound cache service maps the url to a file path and that file exists on
     * disk. A null or empty url, or no cache service, gives false.
     */
    private boolean isCachedFilePresent(String fileUrl) {
        return cacheService != null && fileUrl != null && fileUrl.length() > 0 && new File(cacheService.getPath(fileUrl)).exists();
    }

    /**
     * False for null and for the uri last recorded in lastBadHtml; any other uri is treated as
     * worth loading.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Used when the app may not change system settings. It records the pending sound request and
     * offers to open the system write-settings screen for this app. The result comes back in
     * onActivityResult under REQUEST_GRANT_PERMISSION; declining or cancelling drops the pending
     * request.
     */
    private void requestWriteSettings(int requestType, int trackIndex) {
        this.pendingRequest = requestType;
        this.pendingType = trackIndex;
        String description = getString(R.string.write_settings_permission_request);
        showPermissionDialog(description, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567"));
                        startActivityForResult(intent, REQUEST_GRANT_PERMISSION);
                    }
                    break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequest = -1;
                        pendingType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequest = -1;
                pendingType = -1;
            }
        });
    }

    // Makes the service's playlist follow a newly loaded playlist, keeping the current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // A service playlist equal to the current local one needs no index mapping. A
                // service playlist with different content is left alone, and the method returns
                // without touching the service.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service playlist's current index is kept when it still points at the
                    // item the service reports as current. Otherwise the current item is looked up
                    // in the new playlist, first as an item and then by uri. If it is missing, or
                    // nothing is current, the index stays -1 and no current index is set.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            index = newPlaylist.indexOf(currentTrack);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state so list rows render the
                // same playing or paused status.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached when the service had no playlist, had an equal one, or had one with the same
            // content. In every such case the service switches to the new instance with its start
            // index reset.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Works out the active and inactive tint colors and applies them to the player controls. A
     * value of -1 means no color was given, so the active color comes from the text color of the
     * toolbar theme, if that theme resolves. The inactive color is then derived from the active
     * one, or equals it when there is no toolbar theme.
     */
    private void applyColors(int swatchColor) {
        if (swatchColor == -1) {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        } else
            activeColor = swatchColor;
        inactiveColor = activeColor;
        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeRes), activeColor);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the inactive color; updateShuffleIcon and updateRepeatIcon
        // switch them to the active color when a mode is on.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the track is not a live stream, and that a ringtone is only set on a device with
     * telephony. Only then does it hand the item, its folder and the sound type to
     * SetRingtoneService. Each failed check shows its own long toast.
     */
    private void setAsSound(int trackIndex, int soundType) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem track = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (track != null) {
                    if (track.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The work runs in a service; its result comes back as a RINGTONE_SET or
                        // ERROR broadcast caught by SetRingtoneReceiver.
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.AUDIO_ITEM", track);
                        ringtoneIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String time) {
        if (timeTotalView == null)
            timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setText(time);
    }

    /**
     * Plays a track by index. The local current index moves first, the item comes from the
     * adapter, and a null adapter or item, or an unbound service, makes the call do nothing beyond
     * moving the index. The play command is sent with startService so playback keeps going after
     * onStop unbinds.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Clearing the cached title view makes updatePlayerState fetch the now-playing text
            // again, since it only sets the title when this reference is null.
            trackTitleView = null;
            // If the service is not bound yet, the play intent doubles as the bind intent, and
            // onServiceConnected refreshes the views once the connection arrives.
            if (!serviceBound) {
                serviceRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else
                updatePlayerState();
        }
    }

    private void setCurrentTimeText(String time) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(time);
    }

    /**
     * Builds "audio_event" by lower-casing the type name.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Gives the label for a RingtoneManager sound type used in toasts; any type other than
     * ringtone, notification or alarm throws IllegalArgumentException.
     */
    private String getTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * The text is also kept in statusText, which is saved with the state and compared against the
     * no-track placeholder by the service receiver.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. A playlist shell
     * with the key and the saved modes is handed over first, then the ids of the file, title,
     * description and type arrays. The manager saves after expanding, and its PLAYLIST_EXPANDED
     * broadcast swaps in the result and stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203528.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio203528_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio203528/playlist_678891_341420_203528";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio203528_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio203528_track_files);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio203528_track_titles);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio203528_track_descriptions);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio203528_track_types);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME",
                "Audio203528_playlist.json");
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshing();
    }

    /**
     * Binds the playlist to the list: the first call creates the adapter with this activity as its
     * listeners, and later calls only swap the playlist. It then scrolls to the row saved by
     * saveListPosition, 0 when nothing was saved, and may start the first track on a fresh launch.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio203528));
            } else {
                AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // The autoplay rule: a fresh launch plays track 0 only if the service is stopped, or
            // paused on some other playlist. A service already playing, or paused on this one, is
            // left alone. The flag is cleared either way so autoplay happens at most once.
            if (refreshOnStart && playlist != null && audioService != null) {
                boolean playlistActive = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistActive)) {
                    playTrack(0);
                }
                refreshOnStart = false;
            }
        }
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF. Names are written with name() and read back
     * with valueOf, which throws rather than returning null for an unknown name, so the fallback
     * chain below only applies when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String repeatName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatName);
        }
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same pattern as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL under the
     * PLAYLIST_MODE key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String shuffleName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(shuffleName);
        }
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row for refreshList to scroll back to. NO_POSITION, as when
     * the list is empty or no row is fully shown, is saved as 0. The playlist's playback state and
     * current index are stored alongside when there is a playlist.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * True only when the service holds a playlist with the same content as this screen's. Most UI
     * updates from the service and the prev and next buttons check this first.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The write-settings permission exists from API 23 (M); below that, changing settings is
     * always allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * After stopping the controller the text is forced visible, because the last tick may have
     * left it hidden.
     */
    private void stopBlinking() {
        if (blinkController != null && timeCurrentView != null) {
            blinkController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing TelephonyManager counts as telephony being present; only a reported phone type of
     * NONE disables ringtone options.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows the spinner in the refresh menu item. If the menu is not built yet, the request is
     * remembered and onCreateOptionsMenu starts it later.
     */
    private void startRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressWhenReady = false;
        } else
            progressWhenReady = true;
    }

    /**
     * Also clears the remembered request so a later menu rebuild does not restart a spinner that
     * has already been stopped.
     */
    void stopRefreshing() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        progressWhenReady = false;
    }

    /**
     * Looks up the seek bar if needed, sets it to the start and the label to 0:00; used when the
     * service reports Stopped.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Syncs the seek bar, times, title and buttons with the service. The seek bar is looked up on
     * every call because onStop drops it. The bar is enabled only when the service is playing this
     * playlist; otherwise it is only disabled and the other views keep what they show.
     */
    private void updatePlayerState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // Duration and position are in the same unit, so the position can be used as
                    // the bar's progress directly; -1 from either shows 0:00.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");
                    // Starts the once-a-second progress loop only when playback is running; a
                    // paused track shows a fixed position.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else
                    seekBar.setProgress(0);
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only while the service plays this
                        // playlist; the label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else
                seekBar.setEnabled(false);
        }
    }

    /**
     * Publishes the current playlist through the manager's static holder, then asks the manager
     * service to write it to the playlist JSON file. The holder must be set before the intent is
     * sent, since the service reads it.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203528.PlaylistManager.action.SAVE",
                null, this, Audio203528_PlaylistManager.class);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME",
                "Audio203528_playlist.json");
        Audio203528_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinkController != null)
            blinkController.start();
    }

    /**
     * Reads both modes from preferences rather than the playlist, so the icons show the stored
     * choice even before a playlist exists.
     */
    private void updateModeIndicators() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Negative positions, such as NO_POSITION, are ignored; any other position is handed to
     * playTrack.
     */
    @Override
    public void onItemClick(int pos) {
        if (pos >= 0) {
            playTrack(pos);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for one row. The row position is stored as each entry's item id,
     * and onContextItemSelected reads it back. No entries appear for an invalid position. The
     * ringtone entry also needs a device with telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int pos) {
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem track = playlist.getItem(pos);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(CONTEXT_TRACK_INFO_GROUP, pos, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneEnabled && hasTelephony())
                menu.add(CONTEXT_RINGTONE_GROUP, pos, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(CONTEXT_NOTIFICATION_SOUND_GROUP, pos, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(CONTEXT_ALARM_SOUND_GROUP, pos, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(CONTEXT_SHARE_GROUP, pos, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio203528_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNames;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Passes the screen and the fixed style name to the shared static helper.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Back from the system write-settings screen. If the permission is now granted and a request
     * is pending, the storage-permission step runs next. Otherwise the pending request is dropped.
     * The superclass still sees every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_GRANT_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequest != -1 && pendingType != -1)
                    setSoundWithPermission(pendingRequest, pendingType);
            } else {
                pendingRequest = -1;
                pendingType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the player buttons. Play resends the current track index, or 0 without a
     * playlist, with player type 0. Prev and next go to the service only while it plays this
     * playlist; otherwise they just move the local selection and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The local playlist is handed to the service before every play, so the play
                    // button always plays this screen's list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE from the stored mode and shows a
                // toast naming the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
                // toast.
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

    /**
     * Handles the row menu. The item id is the row position, so NO_POSITION falls through to the
     * superclass. Every known group is reported as handled even when its checks fail and it does
     * nothing. Unknown groups are passed to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled;
        int trackIndex = menuItem.getItemId();
        if (trackIndex != RecyclerView.NO_POSITION) {
            switch (menuItem.getGroupId()) {
                // The three sound entries share one flow: write-settings permission first, then
                // storage permission in setSoundWithPermission, then the actual set in setAsSound.
                case CONTEXT_RINGTONE_GROUP:
                    if (ringtoneEnabled)
                        if (canWriteSettings())
                            setSoundWithPermission(PERMISSIONS_REQUEST_RINGTONE, trackIndex);
                        else
                            requestWriteSettings(PERMISSIONS_REQUEST_RINGTONE, trackIndex);
                    break;
                case CONTEXT_NOTIFICATION_SOUND_GROUP:
                    if (notificationEnabled)
                        if (canWriteSettings())
                            setSoundWithPermission(PERMISSIONS_REQUEST_NOTIFICATION_SOUND, trackIndex);
                        else
                            requestWriteSettings(PERMISSIONS_REQUEST_NOTIFICATION_SOUND, trackIndex);
                    break;
                case CONTEXT_ALARM_SOUND_GROUP:
                    if (alarmEnabled)
                        if (canWriteSettings())
                            setSoundWithPermission(PERMISSIONS_REQUEST_ALARM_SOUND, trackIndex);
                        else
                            requestWriteSettings(PERMISSIONS_REQUEST_ALARM_SOUND, trackIndex);
                    break;
                // Shares the track as plain text built by buildListeningText. When that text is
                // empty, the message names the app instead.
                case CONTEXT_SHARE_GROUP:
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(trackIndex);
                            if (track != null) {
                                String text = buildListeningText(track);
                                if (text.length() == 0)
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (sendIntent != null)
                            startActivity(sendIntent);
                    }
                    break;
                // Remembers the item and opens the progress dialog. onPrepareDialog for that
                // dialog picks the loader that fetches the metadata.
                case CONTEXT_TRACK_INFO_GROUP:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            track.type.isLive();
                            gettingTrackInfo = track;
                            showDialog(DIALOG_DOWNLOADING_TRACK_INFO);
                        }
                    }
                    break;
                // Downloadable non-live tracks are queued for download and then played: directly
                // through the bound cache service, or otherwise by an intent that starts the cache
                // service with AUTOPLAY set.
                case DOWNLOAD_THEN_PLAY_GROUP:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null && track.isDownloadable() && !track.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, true);
                            } else {
                                Intent cacheIntent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FROM_URI", track.uri);
                                cacheIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Same as download-then-play but with autoplay off.
                case DOWNLOAD_TRACK_ONLY_GROUP:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null && track.isDownloadable() && !track.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, false);
                                // With the cache service bound the direct call is enough, and
                                // break leaves the switch so no intent is sent as well.
                                break;
                            }
                            Intent cacheIntent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FROM_URI", track.uri);
                            cacheIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; without one nothing happens.
                case CANCEL_DOWNLOAD_GROUP:
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                case PLAY_THEN_CACHE_GROUP: {
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
                case PLAY_SELECTABLE_GROUP: {
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
                // Pause and stop only act when the row is the current track of the playlist the
                // service is playing; a long press on any other row does nothing.
                case PAUSE_NOW_GROUP:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case STOP_NOW_GROUP:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Marks the track's cached data as empty by setting its size to 0. For the track
                // that is playing right now, the service first seeks to the start. The list is
                // redrawn when anything was changed.
                case REBUILD_PARTIAL_FILE_GROUP:
                    if (audioService != null && playlist != null) {
                        boolean updated;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setSize(playlist.getUri(trackIndex), 0);
                            }
                            updated = true;
                        } else if (cacheService != null) {
                            cacheService.setSize(playlist.getUri(trackIndex), 0);
                            updated = true;
                        } else {
                            updated = false;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Deletes the cached copy through the bound service, or otherwise by an intent
                // that starts the cache service with the DELETE action.
                case DELETE_CACHED_TRACK_GROUP:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(track.uri);
                                break;
                            }
                            Intent cacheIntent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FROM_URI", track.uri);
                            startService(cacheIntent);
                        }
                    }
                    break;
                // Returns straight away so unknown groups are not marked handled.
                default:
                    return super.onContextItemSelected(menuItem);
            }
            handled = true;
        } else
            handled = super.onContextItemSelected(menuItem);
        return handled;
    }

    /**
     * Builds the screen. The control bar is inflated before the buttons are looked up, the list is
     * set up, saved state is restored, and then the playlist is obtained either straight from
     * resources or through the manager service. refreshOnStart is set before the playlist code
     * runs so that refreshList, called directly for resource playlists, can autoplay.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio203528_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the ids inside the inflated layout, so the buttons and views are found
            // by their own ids.
            viewStub.setInflatedId(View.NO_ID);
            View musicInnerView = viewStub.inflate();
            if (musicInnerView == null)
                viewStub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The list view is required; setHasFixedSize lets the list skip relayout when only row
        // contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appNameId stays -1 until resolved here; the share fallbacks pass it to
        // AppInfo.getAppName.
        if (appNameId == -1)
            appNameId = AppInfo.getAppNameId(this);
        boolean openedTrackInfoDialog = false;
        if (savedInstanceState != null) {
            // The key names read here must match those written in onSaveInstanceState, including
            // "LastBad7Html".
            openedTrackInfoDialog = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null)
                openedTrackInfoDialog = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequest = savedInstanceState.getInt("PendingRequest", -1);
            pendingType = savedInstanceState.getInt("PendingType", -1);
        }

        refreshOnStart = savedInstanceState == null;

        // If the manager is idle, an expandable playlist is loaded from its saved JSON, and the
        // result arrives later by broadcast. A plain one is built here from the resource arrays
        // and shown at once. If the manager is busy, its result broadcast will deliver the
        // playlist, so only the refresh state is set up.
        if (!Audio203528_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio203528_track_types, R.array.Audio203528_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Track info dialog pending: reload regardless of age.
                long maxAge = showingTrackInfo || openedTrackInfoDialog
                        ? 0L : 86400000L;
                // A pending track info dialog forces an age of 0; otherwise a saved playlist up to
                // 86400000 ms (24 hours) old is reused.
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio203528/playlist_678891_341420_203528";
                builder = builder.addTracks(
                        this, R.array.Audio203528_track_files, R.array.Audio203528_track_titles,
                        R.array.Audio203528_track_descriptions, R.array.Audio203528_track_types);
                builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // On recreation the flags come from the saved state; only a fresh launch
                // recomputes them while the manager is busy.
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio203528_track_types, R.array.Audio203528_track_files);
            }
            // An expansion already in progress shows the spinner, which its PLAYLIST_EXPANDED or
            // error broadcast stops.
            if (Audio203528_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
        // Theme-based colors apply until onToolbarSwatchReady passes in colors from the toolbar.
        applyColors(-1);
    }

    /**
     * Builds each managed dialog once; filling in data happens in onPrepareDialog, which runs on
     * every show.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its child views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a closed dialog is not
                                // reopened after recreation.
                                showingTrackInfo = false;
                            }
                        }
                ).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            case DIALOG_DOWNLOADING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops the running loader and removes the dialog so it is created
                // again next time. With no loader running, cancelling leaves the flag and the
                // state unchanged.
                dialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (trackInfoLoader != null) {
                                    trackInfoLoader.cancel(true);
                                    trackInfoLoader = null;
                                    gettingTrackInfo = null;
                                    removeDialog(DIALOG_DOWNLOADING_TRACK_INFO);
                                }
                            }
                        });
                return dialog;
            }
            default:
                return super.onCreateDialog(dialogId);
        }
    }

    /**
     * Inflates the options menu. The share item is forced into the action bar when shown. The
     * refresh item is kept only for expandable playlists and is saved in a field for the spinner.
     * A spinner requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                startRefreshing();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any running track info loader and drops the service reference; the binding itself
     * was already released in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        gettingTrackInfo = null;
        audioService = null;
    }

    /**
     * Handles the options menu. Share prefers the service's now-playing text, skipping the
     * no-track placeholder, and adds the uri of a remote current item. Otherwise it uses the
     * playlist's current track, and the app name as a last resort. The two shuffle items leave
     * handled false, so the superclass still sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, trackTitle);
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.isRemote()) {
                        text += (text.length() > 0 ? " " : "") + trackItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != RecyclerView.NO_POSITION) {
                    text = buildListeningText(playlist.getCurrentItem());
                }
                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
            }
            break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
            }
            break;
            case R.id.refresh: {
                // The list position is saved before expanding, so refreshList can scroll back to
                // the same row after the rebuilt playlist arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
            }
            break;
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The scroll position is saved on every pause so refreshList can restore it; retainingInstance
     * is cleared here and set again only by onRetainCustomNonConfigurationInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Fills the managed dialogs on every show. The info dialog shows each of title, artist, album,
     * year, stream status and description only when its text is non-empty, hiding the heading,
     * rule and text together otherwise. The progress dialog starts the loader that fits the
     * pending track.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or missing title is replaced by the no-title string, so the title
                    // row is never blank.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleView.setText(trackInfoTitle);
                    else
                        titleView.setText(getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; a saved offset can only be reached once the content is that
                            // tall.
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (dialogId == DIALOG_DOWNLOADING_TRACK_INFO) {
            // Chooses how metadata is fetched. Live streams use TrackLoader on the uri unless that
            // uri matches lastBadHtml, in which case empty info is shown at once. Asset tracks
            // read the file from the app's assets; other tracks go to FileMetadataTask with their
            // uri. Each loader reports through a listener that ends in showTrackInfo.
            final AudioItem track = gettingTrackInfo;
            if (track != null) {
                if (track.type.isLive()) {
                    if (isNewHtml(track.uri)) {
                        gettingTrackInfo = track;
                        TrackLoader.LoadListener listener = new Audio203528LoadListener(this, track);
                        TrackLoader task = new TrackLoader(listener);
                        trackInfoLoader = task;
                        task.execute(new String[]{track.uri});
                    } else
                        showTrackInfo(track, TrackInfo2.empty());
                } else {
                    gettingTrackInfo = track;
                    TrackInfoListener listener = new Audio203528TrackInfoListener(this, track);
                    if (track.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoLoader = task;
                        try {
                            String fileName = track.uri;
                            String subFolder = playlist != null ? playlist.folder : null;
                            // The asset path is the playlist folder plus the file name when the
                            // folder is non-empty. For example, folder "birds" and file "a.mp3"
                            // give "birds/a.mp3"; otherwise the name alone is used.
                            String location = subFolder != null && !"".equals(subFolder) ? subFolder + "/" + fileName : fileName;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(location)});
                        } catch (IOException ioex) {
                            ioex.printStackTrace();
                            trackInfoLoader = null;
                            gettingTrackInfo = null;
                            if (handler != null)
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(track, null);
                                    }
                                });
                        }
                    } else {
                        FileMetadataTask task = new FileMetadataTask(listener);
                        trackInfoLoader = task;
                        task.execute(new String[]{track.uri});
                    }
                }
            } else if (handler != null)
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_DOWNLOADING_TRACK_INFO);
                    }
                });
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes, so the menu
     * always reflects preferences rather than the playlist. Modes outside the three repeat values
     * check OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleSubMenu != null) {
                boolean isSequential = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
                MenuItem shuffleItem = shuffleSubMenu.findItem(isSequential ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null)
                    shuffleItem.setChecked(true);
            }
        }
        final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeId;
                switch (repeatMode) {
                    case OFF:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatItem = repeatSubMenu.findItem(repeatModeId);
                if (repeatItem != null)
                    repeatItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the sound request after the system permission dialog. pendingType holds the track
     * index stored by setSoundWithPermission. Only a first result of GRANTED proceeds. The pending
     * values are cleared for every request code, including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingType, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSIONS_REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSIONS_REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingType, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequest = -1;
        pendingType = -1;
    }

    /**
     * When coming back to an expandable playlist, an EXPANDED manager status triggers a new
     * expansion and a SAVED status reloads the file if it is at most a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio203528_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Set when the activity is about to be recreated; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info and refresh state under the keys onCreate reads. The info dialog's
     * scroll offset is captured only while that dialog is showing, so a closed dialog keeps the
     * old value. The pending track info item is written only when present.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (gettingTrackInfo != null)
            state.putParcelable("GettingTrackInfo", gettingTrackInfo);
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefresh);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
        state.putInt("PendingRequest", pendingRequest);
        state.putInt("PendingType", pendingType);
    }

    /**
     * Connects the screen for its visible lifetime. It binds the playback service once, using the
     * request flag to avoid a second bind while one is pending. It registers the three receivers,
     * each only if not already registered. The final updatePlayerState may find no service yet, in
     * which case onServiceConnected fills the views once the binding completes.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The default play mode is read on every start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceRequested) {
            serviceRequested = true;
            Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are created and registered here and set back to null when unregistered in
        // onStop, so each start registers them again and no receiver is registered twice.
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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203528.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203528.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203528.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203528.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203528.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlayerState();
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding. The cache sync is cancelled, the service is unbound and the receivers are
     * unregistered. Cached view references are dropped, since the next updatePlayerState looks
     * them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio203528_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceRequested = false;
        }
        // onServiceConnected starts the blink again if the service is still paused.
        stopBlinking();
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
        trackTitleView = null;
        seekBar = null;
        stopRefreshing();
    }

    /**
     * The toolbar swatch, when given (not -1), also colors the control bar background. The text
     * color then sets the control tints through applyColors, which treats -1 as no color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts while the screen is
     * started; receiving them changes no screen state.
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

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED swap in the manager's playlist,
     * reapply the stored modes, sync the service and redraw the list. NOT_LOADED falls back to
     * building the playlist from resources. An ERROR with ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203528.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service follows this screen is judged before the playlist is
                // replaced: true when the service has no playlist or one with the same content as
                // the old local playlist.
                boolean playlistActive = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio203528_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // A newly loaded playlist is written back at once, so the saved file matches
                    // the playlist after the modes have been applied.
                    savePlaylist();
                    // If the service was following the old list, it is moved onto the new instance
                    // even when syncServicePlaylist left it untouched.
                    if (playlistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerState();
                    // A service paused on this playlist restarts the blinking time, as
                    // onServiceConnected does after a reconnect.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203528.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203528.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistActive = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio203528_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (playlistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager had no playlist to offer, so a failed
                // expansion cannot leave it spinning.
                stopRefreshing();
            } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203528.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a status name it doesn't know; only ERROR_EXPANDING has
                    // an effect here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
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
     * Reflects the service's broadcasts on screen, but only while the service is playing this
     * screen's playlist; anything about another playlist is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.STATE");
                    intent.getIntExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.PLAYER_TYPE", 0);
                    // Preparing shows pause and resets the progress, Stopped resets the progress
                    // and clears a real title, Playing resyncs the whole player, and Paused shows
                    // play and starts the blink. Every state change then redraws the list so row
                    // indicators follow.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // On stop, a real title is cleared but the no-track placeholder is
                            // kept, so the bar never goes from "no track" to blank.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;
                        case Playing:
                            updatePlayerState();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Positions from the broadcast use the same unit as the seek bar's max, so
                        // they are applied and formatted directly; a missing extra counts as 0.
                        int newPosition = intent.getIntExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(newPosition);
                        setCurrentTimeText(TimeFormatter.format(newPosition));
                    }
                } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no-track placeholder. A non-empty text arriving
                    // while the service is stopped and a real title is shown blanks the title
                    // instead, matching the Stopped case above.
                    if (text == null || text.length() == 0)
                        text = getString(R.string.no_track);
                    else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track)))
                            text = "";
                    }
                    setTrackTitle(text);
                } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.ERROR_MESSAGE");
                    // Service errors replace the title text; a broadcast without a message is
                    // ignored.
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    // Brings the cache entries' state in line with the playlist and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist, services and list this task reads in the background and
         * redraws afterwards.
         */
        Audio203528 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Walks every track while not cancelled and returns whether any cache entry changed,
            // so onPostExecute redraws the list only when needed.
            boolean updated;
            if (activity.playlist != null && activity.cacheService != null) {
                // A complete entry stays complete only when verification is on and its file
                // exists; otherwise it is marked incomplete. With verification off, every complete
                // entry is reset.
                boolean verifyFiles = CachePolicy.isCachingEnabled();
                boolean preload = CachePolicy.isAutoDownloadEnabled();
                AudioCacheService cacheService = activity.cacheService;
                if (activity.audioService != null) {
                    boolean active = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays some other playlist, AudioItem.empty() is compared
                    // against each track in place of the service's current item.
                    AudioItem currentTrack = active ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    updated = false;
                    for (int trackIndex = 0; trackIndex < count && !isCancelled(); trackIndex++) {
                        AudioItem track = activity.playlist.getItem(trackIndex);
                        if (track != null) {
                            String fileUrl = track.uri;
                            boolean current = track.isSameTrack(currentTrack);
                            if (cacheService.isAvailable(fileUrl)) {
                                CacheItem cacheItem = cacheService.getItem(fileUrl);
                                if (cacheItem.complete && !(verifyFiles && activity.isCachedFilePresent(fileUrl))) {
                                    cacheService.setComplete(fileUrl, false);
                                    updated = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, entries still queued are sent for
                                // download if the track is downloadable and not live.
                                if (preload && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLive()) {
                                        cacheService.download(track.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!active || !current)) {
                                    cacheService.setStatus(fileUrl, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing,
                            // depending on whether the service streams it, and PAUSED while
                            // paused; a stopped service leaves its entry alone.
                            if (active && current) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService.setStatus(fileUrl, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        cacheService.setStatus(fileUrl, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    cacheService.setStatus(fileUrl, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only completeness is checked, using the same
                    // file-presence rule as above.
                    int count = activity.playlist.size();
                    updated = false;
                    for (int trackIndex = 0; trackIndex < count && !isCancelled(); trackIndex++) {
                        AudioItem track = activity.playlist.getItem(trackIndex);
                        if (track != null) {
                            String fileUrl = track.uri;
                            if (cacheService.isAvailable(fileUrl) && cacheService.getItem(fileUrl).complete
                                    && !(verifyFiles && activity.isCachedFilePresent(fileUrl))) {
                                cacheService.setComplete(fileUrl, false);
                                updated = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
                updated = false;
            }
            // The flag is boxed as the task's result object and unboxed in onPostExecute.
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            // Skips the redraw after a cancel, when nothing changed, or when the list view is
            // gone.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
