/*
 * Shows a list of audio tracks and drives playback of them through a bound AudioService. It also
 * offers per-track actions: set as ringtone, notification or alarm sound, share, show track info,
 * and manage cached downloads. The playlist is either built directly from resource arrays in
 * onCreate, or loaded and expanded by Audio203508_PlaylistManager, whose results arrive as
 * broadcasts handled by PlaylistManagerReceiver. The activity's own `playlist` field and the
 * service's playlist are compared with isSameAs throughout, and most UI updates only happen when
 * the two match. Calls run in this order: onCreate builds or requests the playlist, onStart binds
 * the service and registers receivers, onServiceConnected reconciles the two playlists, and onStop
 * saves, unbinds and unregisters. Shuffle and repeat choices persist in a private
 * SharedPreferences file shared by every method that reads or toggles them.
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
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
 * Serves as its own click listener for the transport buttons and as the adapter's row-click and
 * row-context-menu listener, so one instance handles every user action on the list and the control
 * bar.
 */
public class Audio203508
        extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.OnItemContextMenuListener {
    private static final int LAYOUT = R.layout.audio_main;
    private static final String ANALYTICS_ACTIVITY_TITLE = "Audio";
    /**
     * Maximum playlist age handed to the playlist manager, in milliseconds: 24 × 60 × 60 × 1000 =
     * 86400000, so one day; onCreate passes 0 instead when a track-info dialog is being restored.
     */
    private static final int PLAYLIST_MAX_AGE = 86400000;
    private static final int PLAYER_BACKGROUND = -1;
    /**
     * Starting value for activeColor and inactiveColor, kept only until applyColorTheme replaces
     * them during onCreate.
     */
    private static final int PLAYER_FOREGROUND = -536870913;
    /**
     * Keys under which setRepeatMode and setPlaylistMode store Playlist enum names; loadRepeatMode
     * and loadShuffleMode read them back with valueOf, so only exact enum names may be written
     * here.
     */
    private static final String PROPERTY_REPEAT_MODE = "REPEAT_MODE";
    private static final String PROPERTY_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Request code for the system write-settings screen; onActivityResult only acts on this code
     * and then resumes the pending sound request.
     */
    private static final int REQUEST_CHANGE_SETTINGS = 50;
    /**
     * Managed-dialog ids shared by showDialog, onCreateDialog, onPrepareDialog and removeDialog;
     * the info dialog and the progress dialog must keep distinct ids.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Name of the preference file holding the shuffle and repeat modes, which is separate from
     * getPreferences, where the list scroll position is kept.
     */
    private static final String KEY_PREFERENCES = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioActivity";
    /**
     * File names passed to the playlist manager and the cache service, so this screen's saved
     * playlist and cache data stay apart from other screens' files.
     */
    private static final String PREFERRED_PLAYLIST_FILENAME = "Audio203508_playlist.json";
    private static final String PLAYLIST_KEY = "Audio203508/playlist_678891_341420_203508";
    private static final String PREFERRED_CACHE_FILENAME = "Audio203508_cache.dat";
    /**
     * Extra keys read by SetRingtoneService: the AudioItem itself, the playlist's asset folder and
     * the sound type 1, 2 or 4.
     */
    private static final String EXTRA_ITEM = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_FOLDER = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.RINGTONE_TYPE";
    private static boolean firstRun = true;
    /**
     * Static, so every instance of this screen shares one checker for isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Built on the thread that constructs the activity, so runnables posted from background
     * loaders run on the UI thread.
     */
    private final Handler handler = new Handler();
    int appNameId = PLAYER_BACKGROUND;
    /**
     * Hold the requested sound type (1 ringtone, 2 notification, 3 alarm) and the row position
     * across permission dialogs, the settings screen and recreation; -1 in either means nothing
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private int toolbarColor;
    private String statusText;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private Playlist playlist;
    private View trackInfoView;
    /**
     * Contents of the track-info dialog, kept in fields and saved in onSaveInstanceState so the
     * dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    TrackInfoLoader trackInfoTask;
    /**
     * Volatile so that loader threads and the UI thread see the same value; isNewTrackInfo
     * compares a stream URI against it, and it is saved and restored across recreation.
     */
    volatile String lastTrackHtml;
    private Toast toast = null;
    /**
     * Tint for enabled or selected controls; inactiveColor is derived from it in applyColorTheme
     * and used for the shuffle and repeat indicators when they are off.
     */
    private int activeColor = PLAYER_FOREGROUND;
    private int inactiveColor = PLAYER_FOREGROUND;
    /**
     * serviceBound is set only once the connection callback runs, while serviceBindRequested is
     * set as soon as bindService is called; onStart checks both so it never binds twice, and
     * onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioCacheService audioCacheService;
    private AudioCacheStore cacheRequest;
    private boolean cacheBound;
    /**
     * True when the track list must be expanded by the playlist manager instead of built directly;
     * it decides whether onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * True only when the activity is created without saved state; the first place that finds both
     * a playlist and a connected service plays track 0 and clears it.
     */
    private boolean refreshOnStart;
    private boolean retainedInstance;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Remembers a request to show the refresh spinner made before the options menu exists;
     * onCreateOptionsMenu applies it once refreshItem is found.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; only expandable playlists need it.
     */
    private boolean needRefreshAction;
    private boolean blinkVisible = false;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;

    boolean showingTrackInfo;

    /**
     * Connection to the playback service, used both from onStart and from playTrack when the
     * service is not yet bound.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service instance, so the activity calls the
            // service directly instead of through intents for queries.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A service found paused on this playlist on connect starts the blinking current-time
            // display, the same as a Paused state broadcast.
            if (audioService.getState() == AudioService.PlaybackState.Paused && isPlaylistPlaying()) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            // Reconciles the two playlists. If the service already holds a non-empty playlist with
            // the same content, the activity adopts the service's instance so the current index
            // and state shown match the service. If the service is empty, it is given this
            // playlist with autoplay off. If the service holds a different playlist, both are left
            // alone and isPlaylistPlaying stays false.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist =
                        audioService.getPlaylist();
                if (servicePlaylist != null &&
                        servicePlaylist.size() != 0) {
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

                // First launch only: playback of the first track starts once the service is
                // reachable, if it is stopped or paused on another playlist, and the flag is
                // cleared so a later rebind does not restart it.
                if (refreshOnStart) {
                    boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                        playTrack(0);
                    }
                    refreshOnStart = false;
                }
            }
            // The icons are refreshed from the stored modes, not from the service, because the
            // stored preferences are the values onClick toggles.
            updateShuffleIcon(loadShuffleMode());

            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service; cacheRequest is dropped on disconnect together with the
     * bound flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService =
                    (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // Points the cache service at this screen's own cache file as soon as it connects.
            audioCacheService.switchCache(PREFERRED_CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheRequest = null;
        }
    };
    /**
     * Each run flips currentTimeView between visible and invisible and inverts blinkVisible, so
     * repeated runs make the elapsed time blink while playback is paused.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The toggle must come after the visibility change, so the next run shows the
                // opposite state.
                blinkVisible = !blinkVisible ? true : false;
            }
        }
    });
    /**
     * Updates the seek bar and elapsed time, then reschedules itself 1000 ms later only while the
     * service reports playing, so the chain ends by itself after a pause or a stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // The service reports -1 when it has no position, and the text then shows
                    // "0:00" instead of formatting -1.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    private int displayRotation = -1;
    /**
     * Background check of cache entries against the playlist; onStop cancels it so it cannot
     * outlive the visible screen.
     */
    private CacheStatusTask cacheStatusTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Builds the share text for a track: title, then an optional "(artist, album, year)" group
     * with only the non-empty fields, then the URL if the item has a shareable one. Example: title
     * "Song", artist "A", no album, year "2001" gives "Song (A, 2001)". Without a title the URL
     * alone is used, or an empty string. A non-empty result is wrapped in R.string.listening_to.
     */
    private String formatTrackLabel(AudioItem item) {
        String text = "";
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text = text + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    text = text + ")";
                }
                // For remote items the URI is appended after the label, with a space only if a
                // label exists; for example "Song (A) http-uri".
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        }
        return text.length() == 0 ? "" : getString(R.string.listening_to, text);
    }

    /**
     * Stores the pending request, then checks storage permission (0 is the granted result).
     * Without it, the request code sent to the platform is the sound request type itself, so
     * onRequestPermissionsResult can map 1, 2 and 3 back to sound types. With the permission
     * already held, the sound is set at once and the pending values are cleared.
     */
    private void requestStoragePermission(int requestAudioType, int itemIndex) {
        pendingRequestCode = requestAudioType;
        pendingTrackIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // The platform asks for an explanation when the user has refused once before, so a
            // confirm dialog is shown first and the real request only follows OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // The same listener serves both buttons, so `which` tells OK from
                                // Cancel; anything other than OK clears the pending request.
                                switch (which) {
                                    case Dialog.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case Dialog.BUTTON_POSITIVE:
                                        // pendingRequestCode, not a fixed number, is used as the
                                        // request code so the result handler sees the original
                                        // ringtone, notification or alarm type.
                                        ActivityCompat.requestPermissions(Audio203508.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // Without a rationale to show, the permission request goes straight to the
                // platform, and the answer arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestAudioType);
            }
        } else {
            // Sound types for SetRingtoneService: 1 ringtone, 2 notification, 4 alarm
            switch (requestAudioType) {
                // Request types 1 to 3 map onto sound types 1, 2 and 4; any other value sets
                // nothing but still clears the pending state below.
                case 1:
                    setItemAsSound(itemIndex, 1);
                    break;
                case 2:
                    setItemAsSound(itemIndex, 2);
                    break;
                case 3:
                    setItemAsSound(itemIndex, 4);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved playlist file with the given age limit;
     * the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
     * triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203508.PlaylistManager.action.LOAD",
                null, this, Audio203508_PlaylistManager.class);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME",
                PREFERRED_PLAYLIST_FILENAME);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * Can be called from loader callbacks off the UI thread, so all dialog work is posted to
     * handler. The task and item are cleared first, so onSaveInstanceState no longer records a
     * fetch in progress.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so onCreateDialog builds
                    // a fresh one with a new cancel listener next time.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // The `!=` test compares references, so only the exact object returned by
                    // TrackInfo2.empty() counts as having no stream data.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title +
                                    lineSeparator + lineSeparator + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds a multi-line stream status block: online or offline, current and
                        // unique listeners, peak, maximum and bitrate, each on its own line.
                        trackInfoShoutcast = (trackInfo.online != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        trackInfo.currentListeners, trackInfo.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners,
                                        trackInfo.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners,
                                        trackInfo.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate,
                                        trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // three sections for every track opened through this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // The flag must be set before showDialog, because onPrepareDialog only fills
                    // the view while showingTrackInfo is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * Hands newPlaylist to the service, carrying over the service's current track and playback
     * state. Nothing happens without a service or with a null playlist.
     */
    private void bindPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // With no playlist in the service, newPlaylist is handed over without state transfer.
            if (servicePlaylist != null) {
                // When the service already holds an equal playlist, only the playback state is
                // copied; the index transfer below is skipped.
                if (!servicePlaylist.equals(playlist)) {
                    // A playlist with different content is never pushed into the service here, so
                    // whatever another screen is playing is left untouched.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if its item is the track the service
                    // is on; otherwise the current item is looked up in newPlaylist, first as an
                    // object and then by URI. For example, if the service is on a track that now
                    // sits at position 3 of newPlaylist, index becomes 3.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A lookup that found nothing leaves index at -1, which is not a valid index,
                    // so newPlaylist keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the state lets the list adapter draw the playing or paused row correctly
                // for the new instance.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, updates the
     * icon, stores the mode and shows the optional message. Menu calls pass null, so they stay
     * silent.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When both fields refer to an equal playlist it was already shuffled above, so it
                // is shuffled only once.
                if (playlist == null || !servicePlaylist.equals(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        // commit writes synchronously, so loadShuffleMode called right after sees the new value.
        SharedPreferences preferences = getSharedPreferences(KEY_PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PROPERTY_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        // An empty or null message skips the toast, while the mode is still stored.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE only recolors the current drawable; every other mode resets the drawable and uses
     * inactiveColor.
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
     * Uses the repeat-one drawable for ONE_TRACK and the plain repeat drawable otherwise; only OFF
     * and unknown modes use inactiveColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            Drawable normalDrawable = null;
            Drawable oneDrawable = null;
            switch (mode) {
                case OFF:
                    normalDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIcon.setImageDrawable(normalDrawable);
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    oneDrawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatIcon.setImageDrawable(oneDrawable);
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    normalDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIcon.setImageDrawable(normalDrawable);
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    normalDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIcon.setImageDrawable(normalDrawable);
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is told first so the next track change uses the new mode; then the local
     * playlist, the icon and the stored preference follow.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getSharedPreferences(KEY_PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PROPERTY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by `which`; the cancel
     * listener covers back-press and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible, and pause appears only when the service is playing
     * this screen's playlist; buttons are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // A service playing another screen's playlist still shows the play button here.
        boolean playing = isPlaying && isPlaylistPlaying();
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

    /**
     * True for a non-null URI that differs from lastTrackHtml, and false for null. In
     * onPrepareDialog, false sends a live stream straight to showTrackInfo with empty info.
     */
    private boolean isNewTrackInfo(String url) {
        return url != null && !url.equals(lastTrackHtml);
    }

    /**
     * Opens the system screen where the user can let this app modify system settings. The result
     * returns to onActivityResult under REQUEST_CHANGE_SETTINGS, which then continues with the
     * storage permission step using the pending values stored here.
     */
    private void requestWriteSettingsPermission(int requestAudioType, int itemIndex) {
        pendingRequestCode = requestAudioType;
        pendingTrackIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case Dialog.BUTTON_POSITIVE:
                                // The data URI names this app's package so the settings screen
                                // opens directly on its entry.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567"));
                                startActivityForResult(intent, REQUEST_CHANGE_SETTINGS);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * One Toast object is created lazily and reused with new text, so quick successive messages
     * replace each other.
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
     * A customColor of -1 means no color was given: the toolbar theme's text color is used
     * instead, and if the theme attribute is absent, activeColor keeps its previous value.
     * inactiveColor starts equal to activeColor and is dimmed through the toolbar theme when it
     * exists.
     */
    private void applyColorTheme(int customColor) {
        if (customColor != -1) {
            activeColor = customColor;
        } else {
            int toolbarThemeIndex = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeIndex != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeIndex));
            }
        }
        // Must follow the activeColor choice, because the inactive shade is derived from it.
        inactiveColor = activeColor;
        int toolbarThemeIndex = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeIndex != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeIndex), activeColor);
        }

        // Tints every control. The shuffle and repeat indicators get inactiveColor here, so their
        // on-state tint returns only when updateShuffleIcon or updateRepeatIcon runs again, for
        // example on service connection.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(activeColor);
        }
    }

    /**
     * Checks each requirement in turn and shows a specific toast for the first one that fails:
     * external storage mounted, playlist present, valid row, not a live stream, and a phone radio
     * for ringtones. Only when all pass does it start SetRingtoneService with the item, the
     * playlist folder and the sound type.
     */
    private void setItemAsSound(int itemIndex, int type) {
        String state = Environment.getExternalStorageState();
        // getSoundTypeLabel is only reached on the live-stream and no-storage paths, and it throws
        // for any type other than 1, 2 or 4.
        if (Environment.MEDIA_MOUNTED
                .equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    StreamState streamState = item.type;
                    // Live streams cannot be stored as a sound, so they end in a toast naming the
                    // sound type.
                    if (streamState.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // Ringtones need a phone radio; notification and alarm sounds are allowed
                        // without one.
                        if (!hasPhoneRadio() && type == 1) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            // The result is reported by broadcast to SetRingtoneReceiver, not
                            // returned here.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra(EXTRA_ITEM, item);
                            intent.putExtra(EXTRA_FOLDER, playlist.folder);
                            intent.putExtra(EXTRA_RINGTONE_TYPE, type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeLabel(type)),
                    Toast.LENGTH_LONG)
                    .show();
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
     * Moves the playlist cursor to the row, then asks the service to play that index with autoplay
     * off. Without an adapter item or a service, only the cursor moves.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            // The item comes from the adapter, so a position the adapter cannot resolve stops here
            // even if the playlist accepted the index.
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                // The whole playlist is handed over before the play intent, so the service plays
                // from this list and isPlaylistPlaying becomes true.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing the cached title view makes the next updateSeekBar refresh the title
                // from the service's now-playing text.
                trackTitleView = null;
                // If not yet bound, the same play intent is used to bind; onServiceConnected then
                // calls updateSeekBar.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, playbackConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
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
     * Returns "audio_event", the lowercased screen title with a suffix.
     */
    private static String getAnalyticsEventName() {
        return ANALYTICS_ACTIVITY_TITLE.toLowerCase() + "_event";
    }

    /**
     * Maps sound types 1, 2 and 4 to their display names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * statusText keeps the text for state saving and for comparisons with the no_track placeholder
     * in the receivers.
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
     * Registers an empty playlist, carrying the key and the stored modes, as the manager's current
     * playlist. It then asks the manager to fill it from the four resource arrays and save the
     * result. The PLAYLIST_EXPANDED broadcast picks up the filled playlist, and the refresh
     * spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203508.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio203508_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = PLAYLIST_KEY;
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.className = getClass().getName();
        // The builder is given no tracks, so the manager fills this instance from the resource
        // arrays.
        Playlist newPlaylist = builder.build();
        // Must be set before startService, because the manager works on the playlist published
        // through this static setter.
        Audio203508_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio203508_track_files);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio203508_track_titles);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio203508_track_descriptions);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio203508_track_types);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME",
                PREFERRED_PLAYLIST_FILENAME);
        // Asks the manager to write the expanded playlist to PREFERRED_PLAYLIST_FILENAME, so a
        // later loadPlaylist can read it instead of expanding again.
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the list adapter on first use and otherwise swaps in the current playlist. It then
     * restores the scroll row saved by savePlaylistPosition and, on first start, plays track 0 if
     * the service is ready.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            // The adapter is handed this activity three times: as context, click listener and
            // context-menu listener.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio203508));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // "listIndex" lives in getPreferences, not in KEY_PREFERENCES, and defaults to the top
            // row.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Same first-start rule as in onServiceConnected; whichever of the two finds both a
            // playlist and a service first plays track 0. A stopped service plays it, and so does
            // a service paused on another playlist.
            if (refreshOnStart && playlist != null && audioService != null) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
                refreshOnStart = false;
            }
        }
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF when nothing is stored; valueOf throws if
     * the stored text is not an enum name.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(KEY_PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null) {
            // The default name is passed to getString, so an empty preference file yields
            // RepeatMode.OFF.
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString(PROPERTY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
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
     * Reads the stored shuffle mode, defaulting to SEQUENTIAL when nothing is stored, with the
     * same valueOf rule as loadRepeatMode.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(KEY_PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(PROPERTY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Stores the first fully visible row, or row 0 when none is fully visible, so
     * refreshPlaylistView can scroll back to it. The playback state and current track are stored
     * alongside when a playlist exists.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            // Returns -1 (no position) for an empty or unlaid list, which is replaced by 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * True when the service is reachable and holds a playlist with the same content as this one;
     * it means the service is on this list, not that audio is sounding. Most UI updates and the
     * broadcast receiver are gated on it.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * From API 23 the app needs the user's grant to write system settings; older versions always
     * allow it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing telephony service counts as having a radio, and so does any phone type other than
     * none (0).
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != 0;
    }

    /**
     * Replaces the refresh menu item with a progress layout; before the menu exists it only
     * remembers the request in progressWhenReady.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Restores the plain refresh item and drops any deferred spinner request.
     */
    void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        progressWhenReady = false;
    }

    /**
     * Rebinds the seek bar to the service's current track. The bar is enabled only when the
     * service is on this playlist; max, position and both time labels are then set, the progress
     * updater is restarted while playing, and a seek listener is installed. Otherwise the bar is
     * disabled.
     */
    private void updateSeekBar() {
        // The bar is looked up again on every call, because onStop drops the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                // Without a loaded track the bar is zeroed and the time labels keep their old
                // text.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is only refreshed after playTrack or onStop cleared the cached
                    // title view.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    // -1 from the service means no position or duration, shown as "0:00".
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int trackDuration = audioService.getDuration();
                    if (trackDuration != -1) {
                        setTotalTimeText(TimeFormatter.format(trackDuration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // This starts a progressUpdater chain, which keeps running only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener seeks only for user drags, and only if the service is still on this
                // playlist; the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean
                            fromUser) {
                        // Progress changes made by code, such as setProgress from the updater, are
                        // ignored here, so programmatic updates do not seek.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistPlaying()) {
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
                // Called only on the enabled path; when the service is on another playlist the
                // buttons keep their previous visibility.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Asks the playlist manager to write the current playlist to this screen's playlist file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203508.PlaylistManager.action.SAVE",
                null, this, Audio203508_PlaylistManager.class);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME",
                PREFERRED_PLAYLIST_FILENAME);
        // The manager saves whatever playlist is published through this static setter, so it must
        // be set before startService.
        Audio203508_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared static checker whether the parent screen can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio203508_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent screen class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Handles the return from the write-settings screen. If the grant was given and a request is
     * pending, it moves on to the storage permission step; otherwise the pending request is
     * cleared. Every other request code goes straight to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CHANGE_SETTINGS) {
            if (canWriteSettings()) {
                // Both values must still be set; recreation keeps them because onSaveInstanceState
                // stores them.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // Called for every request code, including the settings request handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control-bar buttons by view id. Play, pause and stop go to the service
     * through intents; prev and next go to the service only when it is on this playlist, and
     * otherwise just move the local cursor; the indicators toggle shuffle or cycle the repeat
     * mode.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands this playlist to the service before the intent, so it takes over
                // playback even if another playlist was loaded.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    // Without a playlist, track index 0 is requested.
                    int track = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.TRACK_INDEX", track);
                    intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is on another playlist, only the highlighted row moves, and the
                // adapter is redrawn to show it.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Moves only the local cursor; nothing is played.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggling reads the stored mode, not the playlist field, so it works before any
                // playlist exists.
                Playlist.ShuffleMode mode = loadShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with its own toast.
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode) {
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
     * A negative position means the adapter could not resolve the row, and the tap is ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for a row. The group id encodes the action and the item id
     * carries the row position, which onContextItemSelected reads back. This method adds groups 1,
     * 2, 3, 4 and 6 only, according to the enabled flags and the phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 opens track info and is offered only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the flag and a phone radio; setItemAsSound checks the
            // radio again.
            if (ringtoneEnabled && hasPhoneRadio()) {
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
     * Dispatches on the group id, treating the item id as a row position. An item id of -1 and
     * unknown groups fall through to the base class, and every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        // -1 means no position was attached, which includes menu items not built by
        // onCreateItemContextMenu.
        if (id != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 go through two gates: the write-settings grant first, then the
                // storage permission. Each gate stores the pending request so the flow can resume
                // after the user answers.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, id);
                        } else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, id);
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, id);
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;
                // Share sends plain text built by formatTrackLabel, falling back to "listening to"
                // the app name when the item yields no label.
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String shareText = formatTrackLabel(audioItem);
                                // An empty label appears for an item with neither a title nor a
                                // URI.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this,
                                            appNameId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Only records the item and shows the progress dialog; onPrepareDialog then picks
                // and starts the right loader.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            boolean isLive = audioItem.type.isLive();
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Groups 11 and 12 queue a download of a downloadable, non-live item; 11 asks for
                // autoplay and 12 does not. The bound cache service is called directly when
                // available, and otherwise a DOWNLOAD intent starts it.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() &&
                                !audioItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Same as group 11 without autoplay, and without the analytics calls.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() &&
                                !audioItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; without one the selection does nothing.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row.
                case 14:
                    playTrack(id);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(id);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause (16) and stop (17) act only on the row the service is currently on, within
                // this playlist; any other row is ignored.
                case 16:
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Restart: for the current row of a playing playlist it seeks to 0 and resets the
                // cached size. For other rows it only resets the cached size, and only with a
                // bound cache service. The list is redrawn when either happened.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            changed = true;
                            if (audioCacheService != null) {
                                audioCacheService.setSize(playlist.getUri(id), 0);
                            }
                        } else if (audioCacheService != null) {
                            // Setting the size to 0 clears how much of this URI the cache records
                            // as stored.
                            audioCacheService.setSize(playlist.getUri(id), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file, directly through the bound cache service or otherwise
                // through a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Unknown groups are left to the base class, and its return value becomes the
                // result.
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets up the view, restores saved dialog and request state, and then either starts a playlist
     * load or builds the playlist at once from resource arrays. The order matters: the list views
     * must exist before refreshPlaylistView, and state must be restored before the load decision,
     * which depends on whether a track-info dialog is involved.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio203508_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The transport controls are inflated into the stub here, so every findViewById for
            // play, pause and the rest must come after this.
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id from its own root.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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
        // The layout must contain R.id.recycler, because it is used without a null check here and
        // in many handlers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 (PLAYER_BACKGROUND) marks appNameId as not yet resolved.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }
        boolean gettingTrackInfo;
        // Restores the track-info dialog contents, the title text, the menu flags and any pending
        // sound request, so recreation resumes where it left off.
        if (savedInstanceState != null) {
            boolean showing = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastTrackHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress counts as being in track info even if the dialog itself was not
            // yet showing.
            gettingTrackInfo = trackInfoItem != null ? true : showing;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title is restored at once so the control bar is not blank until the service
            // reports.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // -1 defaults keep "nothing pending" when an older bundle lacks the keys.
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
        } else {
            gettingTrackInfo = false;
        }
        // Only a fresh start, not a recreation, plays the first track automatically.
        refreshOnStart = savedInstanceState == null;
        // When the manager is already loading or expanding, for example for the instance before a
        // rotation, no second request is sent; its broadcast will reach this instance's receiver.
        if (!Audio203508_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio203508_track_types,
                    R.array.Audio203508_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // With a track-info dialog being restored, an age limit of 0 is sent instead of
                // one day.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? PLAYLIST_MAX_AGE : 0L);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays
                // and shown at once, so no broadcast is involved.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = PLAYLIST_KEY;
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                        R.array.Audio203508_track_files,
                        R.array.Audio203508_track_titles,
                        R.array.Audio203508_track_descriptions,
                        R.array.Audio203508_track_types);
                trackBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = loadShuffleMode();
                trackBuilder.repeatMode = loadRepeatMode();
                trackBuilder.className = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // On recreation playlistExpandable was already restored from the bundle, so it is
            // recomputed only on a fresh start.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio203508_track_types, R.array.Audio203508_track_files);
            }
            // An expansion still running shows the spinner, which the PLAYLIST_EXPANDED or ERROR
            // broadcast later hides.
            if (Audio203508_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // 3 = AudioManager.STREAM_MUSIC
        setVolumeControlStream(3);
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The rotation at creation is kept in displayRotation.
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyColorTheme to take colors from the toolbar theme; onToolbarSwatchReady may
        // call it again with a real color.
        applyColorTheme(-1);
    }

    /**
     * Builds the two managed dialogs. The info dialog's view is kept in trackInfoView so
     * onPrepareDialog and onSaveInstanceState can reach its children, and the progress dialog's
     * cancel aborts the running loader.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Closing either way clears showingTrackInfo, so the dialog is not
                                // rebuilt after the next recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the loader and clears the item so showTrackInfo will not run
                // for it; the dialog is removed so the next request creates a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    /**
     * Inflates the list menu. Share is shown as an icon when there is room, or removed when
     * disabled; the refresh item is kept only for expandable playlists, with any deferred spinner
     * applied to it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // shareMenuEnabled covers the toolbar share action; shareEnabled, used in the context
        // menu, is separate.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is set only here, so showRefreshAction before this point can only record
        // progressWhenReady.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any running track-info loader and drops the service reference, so late callbacks
     * find nothing to update.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Handles the overflow and toolbar items with a chain of id checks; anything not handled here
     * is passed to the base class through the final return.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = true;
        // Share builds its text from the service when it has a track, otherwise from the
        // playlist's current item.
        if (id != R.id.share) {
            if (id != R.id.stop) {
                if (id != R.id.refresh) {
                    if (id != R.id.shuffle_mode_on) {
                        if (id != R.id.shuffle_mode_off) {
                            if (id != R.id.repeat_mode_off) {
                                if (id != R.id.repeat_mode_single) {
                                    if (id != R.id.repeat_mode_all) {
                                        if (id != R.id.goto_current_track) {
                                            handled = false;
                                        } else {
                                            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        // Repeat options need a playlist; without one they report
                                        // not handled.
                                        if (playlist != null) {
                                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                                        } else {
                                            handled = false;
                                        }
                                    }
                                } else {
                                    if (playlist != null) {
                                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                                    } else {
                                        handled = false;
                                    }
                                }
                            } else {
                                if (playlist != null) {
                                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                                } else {
                                    handled = false;
                                }
                            }
                        } else {
                            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                            handled = false;
                        }
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                        handled = false;
                    }
                } else {
                    // The scroll row is saved before re-expanding, so refreshPlaylistView can
                    // return to it when the expanded list arrives.
                    savePlaylistPosition();
                    expandPlaylist();
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
        } else {
            // The label starts empty and stays empty if the service's text is the no_track
            // placeholder.
            String trackLabel = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                // A blank title or the no_track placeholder is not shared as a title, though a
                // remote URL can still be appended below.
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    trackLabel = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                // Remote items add their URI after the title, with a space only when a title is
                // present.
                if (currentItem != null && currentItem.isRemote()) {
                    String url = currentItem.uri;
                    if (trackLabel.length() > 0) {
                        trackLabel = trackLabel + " ";
                    }
                    trackLabel = trackLabel + url;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // A playlist with no current track (index -1) falls through to the app-name text
                // below.
                AudioItem currentItem = playlist.getCurrentItem();
                trackLabel = formatTrackLabel(currentItem);
            }
            // Falls back to "listening to" followed by the app name, so the shared text is never
            // empty.
            if (trackLabel.length() == 0) {
                trackLabel = getString(R.string.listening_to, AppInfo.getAppName(this,
                        appNameId));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, trackLabel);
            startActivity(intent);
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saving the scroll row on every pause keeps it current even if the process is later killed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        retainedInstance = false;
    }

    /**
     * Runs on each show of a managed dialog. For the info dialog it fills the title and shows each
     * section only when its field is non-empty. For the progress dialog it starts the loader
     * matching the item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View heading = null;
        if (id == DIALOG_TRACK_INFO) {
            // On a recreation before showTrackInfo has run, showingTrackInfo is false and the view
            // is left untouched.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows the track_has_no_title text.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                heading = trackInfoView.findViewById(R.id.artist_heading);
                View divider = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each of the five sections has a heading, a divider and a text, all three shown
                // or all hidden together according to the field's content.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable so it runs after
                        // the description has been laid out; scrolling earlier would be clamped to
                        // the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Picks the metadata source. A live stream whose URI is new goes to TrackLoader. A
            // live stream already loaded shows empty info at once. Packaged assets are opened
            // through the asset manager, and anything else goes to FileMetadataTask.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                StreamState streamState = item.type;
                boolean isLive = streamState.isLive();
                // Live streams are asked for stream status; other items are read for file
                // metadata.
                if (isLive) {
                    // Passes only when the URI is non-null and differs from lastTrackHtml.
                    if (isNewTrackInfo(item.uri)) {
                        trackInfoItem = item;
                        TrackLoader.LoadListener listener =
                                new TrackLoadResultListener(this, item);
                        TrackLoader task = new TrackLoader(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        // The empty-info result sends the dialog straight to showTrackInfo without
                        // fetching.
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoListener listener =
                            new TrackInfoReadyListener(this, item);
                    // Assets must be opened here on the UI thread through getAssets, so the task
                    // receives an open descriptor instead of a path.
                    if (item.isAsset()) {
                        final AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String fileName = item.uri;
                            // The asset path is the playlist folder plus the item URI; for example
                            // folder "sounds" and URI "a.mp3" give "sounds/a.mp3". A null or empty
                            // folder leaves the URI alone.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            final AssetFileDescriptor fd = getAssets().openFd(fileName);
                            task.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the task is dropped and a runnable
                            // is posted to show whatever info the item carries.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Items that are neither live nor assets are read through their URI by a
                        // file metadata task.
                        FileMetadataTask task = new FileMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // With no item to describe, the failure runnable removes the progress dialog and
                // shows an error toast.
                handler.post(new TrackInfoFailedRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * opens, so outside changes made through the indicators show up.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                shuffleMode = loadShuffleMode();
                // SEQUENTIAL checks the "off" entry and any other mode checks the "on" entry.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    item = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    item = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                repeatMode = loadRepeatMode();

                // Unknown repeat modes check the OFF entry.
                int id = -1;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ones requestStoragePermission sent, mapped to sound types 1, 2
     * and 4 as there.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // 0 is the granted result; an empty array, which the platform gives when the
                // request was interrupted, counts as refused.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setItemAsSound(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setItemAsSound(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setItemAsSound(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending values are cleared whatever the outcome, including for request codes passed to
        // the base class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When the screen comes back from the background with an expandable playlist, it reloads it
     * according to the manager's last recorded status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Non-expandable playlists stay in memory and need nothing here.
        if (playlistExpandable) {
            AdManager.resume();
            // EXPANDED leads to a new expansion, and SAVED leads to reading the file with the
            // one-day limit; other statuses do nothing.
            PlaylistStatus playlistStatus = Audio203508_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE);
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
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog contents, the title, the menu flags and any pending sound request for
     * onCreate to restore.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the item only while a fetch is in flight, so onCreate knows a track-info request
        // was under way.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastTrackHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // no offset is written.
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
        // Keeps an unanswered permission request alive across recreation, so its result still maps
        // to the right row.
        outState.putInt("PendingRequestCode", pendingRequestCode);
        outState.putInt("PendingTrackIndex", pendingTrackIndex);
    }

    /**
     * Binds the playback service and registers the three receivers, each once per start, then
     * brings the seek bar up to date. The service may connect later, and onServiceConnected calls
     * updateSeekBar again when it does.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // Both flags are checked so a bind already requested by playTrack is not repeated.
        if (!serviceBound) {
            if (!serviceBindRequested) {
                serviceBindRequested = true;
                Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.audio.action.START",
                        null, this, AudioService.class);
                intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.PLAYER_TYPE", 0);
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and nulls
        // the field, so the pair stays balanced.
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
            IntentFilter filter = new IntentFilter("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203508.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203508.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203508.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203508.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203508.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // Before the service connects, this only disables the bar.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache check, unbinds, unregisters receivers, stops the blink and drops cached
     * views, so the next onStart rebuilds everything.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Skipped when the manager is busy, since its current job already produces the file.
        if (playlistExpandable) {
            if (!Audio203508_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The cache task is cancelled before unbinding, so it stops touching service state.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Unbinding when only requested keeps a pending bind from outliving the visible screen.
        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        // The blink is restarted by onServiceConnected if the service is still paused.
        if (blinkController != null) {
            blinkController.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Cached views are cleared so the next start looks them up again and refreshes the title.
        trackTitleView = null;
        seekBar = null;
        // The spinner is hidden even during an expansion, and onCreate or onCreateOptionsMenu
        // shows it again when needed.
        hideRefreshAction();
    }

    /**
     * -1 for darkMutedColor means no swatch color, and the control bar keeps its background;
     * primaryColor goes to applyColorTheme, where -1 again falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int darkMutedColor, int primaryColor) {
        // When a swatch color exists, it becomes the control bar's background.
        if (darkMutedColor != -1) {
            toolbarColor = darkMutedColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // Applied after the background change, so icon tints are chosen for the new bar.
        applyColorTheme(primaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(LAYOUT);
    }

    /**
     * Receives the playlist manager's results. Load and expand results replace the activity's
     * playlist and push it into the service, a missing saved file starts an expansion, and an
     * expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Decided before the playlist is replaced. It is false without a service, or when the
            // service holds a different playlist; it stays true when the service holds none. Only
            // when it is true is the new playlist forced into the service below.
            boolean currentIsSame = true;
            if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203508.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist)) {
                    currentIsSame = false;
                }

                // Stored modes are read first and then applied to the loaded playlist, so choices
                // made on this screen win over the modes saved in the file.
                Playlist.RepeatMode savedRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = loadShuffleMode();

                Playlist loadedPlaylist = Audio203508_PlaylistManager.getCurrentPlaylist();
                // The loaded playlist is taken from the manager's static holder; a null there
                // leaves everything unchanged.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    // bindPlaylist carries the service's current track into the new instance
                    // before the list is redrawn.
                    bindPlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    // Saving right after a load rewrites the file with the stored modes.
                    savePlaylist();
                    // Relies on the guard above: currentIsSame is only true when audioService was
                    // non-null at the start.
                    if (currentIsSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();

                    // A service found paused on this playlist starts the blinking time, as a
                    // Paused broadcast would.
                    if (audioService != null) {
                        if (isPlaylistPlaying()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkController != null) {
                                    blinkController.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203508.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from resources.
                expandPlaylist();
            } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203508.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist)) {
                    currentIsSame = false;
                }

                Playlist.RepeatMode savedRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = loadShuffleMode();

                // Same handling as a load, minus the save, since expansion was requested with
                // save-after-expanding.
                Playlist loadedPlaylist = Audio203508_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    bindPlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    // Same guard as for a load: only a service with no playlist or the same
                    // content receives the new instance.
                    if (currentIsSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when no playlist arrived.
                hideRefreshAction();
            } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203508.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203508.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus name; valueOf throws if it holds
                // anything else.
                String playlistStatusString = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.STATUS");
                if (playlistStatusString != null) {
                    // Only an expansion error hides the spinner; other error statuses change
                    // nothing here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusString);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors service broadcasts onto the control bar and the list, but only while the service is
     * on this screen's playlist; broadcasts about any other playlist are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This gate also drops broadcasts that arrive before the service connects.
            if (isPlaylistPlaying()) {
                if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.STATE_CHANGED".equals(
                        action)) {
                    String stateName =
                            intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.STATE");
                    int playerType =
                            intent.getIntExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.PLAYER_TYPE", 0);

                    // valueOf throws for a missing or unknown state name, so the service must
                    // always send one.
                    AudioService.PlaybackState state =
                            AudioService.PlaybackState.valueOf(
                                    stateName);
                    switch (state) {
                        // Stopped resets the bar and time to zero, shows play, ends the blink with
                        // the time left visible, and blanks the title unless it is the no_track
                        // placeholder.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkController != null) {
                                if (currentTimeView != null) {
                                    blinkController.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            // The placeholder text is kept so an empty playlist still says there
                            // is no track.
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        // Playing rereads the bar from the service, which also restarts the
                        // progress updater, and ends any blink.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkController != null) {
                                if (currentTimeView != null) {
                                    blinkController.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        // Paused keeps the last position on screen and starts the blink.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkController != null) {
                                blinkController.start();
                            }
                            break;
                        // Preparing shows the new title and the pause button and zeroes the bar
                        // before the first position arrives.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkController != null) {
                                if (currentTimeView != null) {
                                    blinkController.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                    }
                    // Redrawn after every state change so rows can show the new playing, paused or
                    // stopped state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.POSITION_CHANGED".equals(
                        action)) {
                    // Position updates are dropped while no seek bar is cached, as after onStop.
                    if (seekBar != null) {
                        int seekPosition =
                                intent.getIntExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
                        action)) {
                    String currentNowPlaying =
                            intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the no_track placeholder. While the service is stopped,
                    // any other new text is replaced by an empty title unless the current title is
                    // already the placeholder.
                    if (currentNowPlaying == null ||
                            currentNowPlaying.length() == 0) {
                        currentNowPlaying =
                                getString(R.string.no_track);
                    } else if (audioService != null) {
                        AudioService.PlaybackState state =
                                audioService.getState();
                        // Keeps a stopped player from showing a stale now-playing title.
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    currentNowPlaying = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(currentNowPlaying);
                } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.TRACK_CHANGED".equals(
                        action)) {
                } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.ERROR".equals(
                        action)) {
                    // An error message replaces the title; a broadcast without one changes
                    // nothing.
                    String errorMessage =
                            intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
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
     * Runs off the UI thread, matching the cache service's records to the playlist. For each
     * cached URI it marks a complete record as incomplete when its file is not usable. If
     * auto-download is enabled it starts queued downloads, and it moves playing or streaming marks
     * onto the service's current track. It returns whether any record changed, and onPostExecute
     * then redraws the list.
     */
    final class CacheStatusTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground dereferences it at once.
         */
        Audio203508 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean modified = false;
            // Without a playlist or a bound cache service there is nothing to compare, and the
            // result is false.
            if (activity.playlist == null ||
                    activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cacheService =
                            activity.audioCacheService;
                }
            } else {
                // Both policies are read once per run, so a change made mid-run applies on the
                // next run.
                boolean cachingEnabled =
                        CachePolicy.isCachingEnabled();
                boolean useDownloadQueue =
                        CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlaylistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another playlist, items are compared with
                    // AudioItem.empty() instead of the service's item.
                    AudioItem currentItem =
                            isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop also stops as soon as the task is cancelled, as happens from
                    // onStop.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.isAvailable(uri)) {
                                CacheItem metadata = activity.audioCacheService.getItem(uri);
                                // A complete record stays complete only if caching is enabled, the
                                // URI is non-empty and the cached file exists. For example, with
                                // caching disabled every complete record is marked incomplete.
                                if (metadata.complete &&
                                        (cachingEnabled &&
                                                activity.audioCacheService != null &&
                                                uri != null &&
                                                uri.length() > 0 &&
                                                new File(activity.audioCacheService.getPath(uri)).exists()) == false) {
                                    activity.audioCacheService.setComplete(uri, false);
                                    modified = true;
                                }
                                CacheItem.CacheState downloadState = metadata.state;
                                // QUEUED items start downloading only under the auto-download
                                // policy, and only if downloadable and not live.
                                if (useDownloadQueue &&
                                        downloadState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() &&
                                            !item.type.isLive()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if (downloadState == CacheItem.CacheState.PLAYING ||
                                        downloadState == CacheItem.CacheState.STREAMING) {
                                    // A playing or streaming mark on any row other than the
                                    // service's current one is reset to STOPPED.
                                    if (!isPlaylistPlaying ||
                                            !isCurrent) {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
                            // The current row is then marked STREAMING or PLAYING while the
                            // service plays, or PAUSED when paused; a stopped service leaves its
                            // mark alone.
                            if (isPlaylistPlaying &&
                                    isCurrent) {
                                if (activity.audioService.isPlaying() != false) {
                                    if (activity.audioService.isStreaming() != false) {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                        modified = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                        modified = true;
                                    }
                                } else {
                                    if (activity.audioService.isPaused() != false) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                        modified = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service, only the completeness check runs.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isAvailable(uri)) {
                                CacheItem metadata = activity.audioCacheService.getItem(uri);
                                if (metadata.complete &&
                                        (cachingEnabled &&
                                                activity.audioCacheService != null &&
                                                uri != null &&
                                                uri.length() > 0 &&
                                                new File(activity.audioCacheService.getPath(uri)).exists()) == false) {
                                    activity.audioCacheService.setComplete(uri, false);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }
            // The change flag is returned boxed, as the untyped AsyncTask needs an Object.
            return new Boolean(modified);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean isModified = (Boolean) result;
            // A cancelled task never redraws, and an unchanged cache does not either.
            if (!isCancelled() &&
                    isModified &&
                    activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Static class with an explicit owner field, so it can be posted to the handler from any
     * thread and still reach the activity.
     */
    static final class TrackInfoFailedRunnable implements Runnable {

        final Audio203508 owner;

        TrackInfoFailedRunnable(final Audio203508 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            // Removes the progress dialog before the toast, so a later request builds a fresh one.
            owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
