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
 * The list adapter reports row clicks to onItemClick and context menu creation to
 * onCreateItemContextMenu, while the control bar buttons wired in onCreate report to onClick.
 */
public class Audio203502 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.OnItemContextMenuListener {
    // Constants
    private static final int CONTEXT_MENU_TYPE_RINGTONE = 1;
    /**
     * These type values are context menu group ids, with the row position as item id. The ringtone
     * (1), notification and alarm types are also used as permission request codes by
     * requestStoragePermission and are matched again in onRequestPermissionsResult, so they must
     * stay distinct from request codes handled by super.
     */
    private static final int CONTEXT_MENU_TYPE_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_TYPE_ALARM = 3;
    private static final int CONTEXT_MENU_TYPE_SHARE = 4;
    private static final int CONTEXT_MENU_TYPE_TRACK_INFO = 6;
    /**
     * The cache and playback types are dispatched in onContextItemSelected; CACHE_AND_PLAY and
     * CACHE_ONLY differ only in the autoplay value passed to the cache service.
     */
    private static final int CONTEXT_MENU_TYPE_CACHE_AND_PLAY = 11;
    private static final int CONTEXT_MENU_TYPE_CACHE_ONLY = 12;
    private static final int CONTEXT_MENU_TYPE_CANCEL_TRANSFER = 13;
    private static final int CONTEXT_MENU_TYPE_PLAY_AUDIO = 14;
    private static final int CONTEXT_MENU_TYPE_PLAY_VIDEO = 15;
    private static final int CONTEXT_MENU_TYPE_PAUSE_AUDIO = 16;
    private static final int CONTEXT_MENU_TYPE_STOP_AUDIO = 17;
    private static final int CONTEXT_MENU_TYPE_SEEK_START = 18;
    private static final int CONTEXT_MENU_TYPE_CACHE_DELETE = 19;
    /**
     * Aliases of menu resource ids, used as case labels in onOptionsItemSelected and for the
     * submenu lookups in onPrepareOptionsMenu.
     */
    private static final int MENU_ITEM_REFRESH = R.id.refresh;
    private static final int MENU_ITEM_SHARE = R.id.share;
    private static final int MENU_ITEM_STOP = R.id.stop;
    private static final int MENU_ITEM_SHUFFLE_MODE = R.id.shuffle_mode;
    private static final int MENU_ITEM_SHUFFLE_OFF = R.id.shuffle_mode_off;
    private static final int MENU_ITEM_SHUFFLE_ON = R.id.shuffle_mode_on;
    private static final int MENU_ITEM_REPEAT_MODE = R.id.repeat_mode;
    private static final int MENU_ITEM_REPEAT_OFF = R.id.repeat_mode_off;
    private static final int MENU_ITEM_REPEAT_SINGLE = R.id.repeat_mode_single;
    private static final int MENU_ITEM_REPEAT_ALL = R.id.repeat_mode_all;
    private static final int MENU_ITEM_GOTO_CURRENT = R.id.goto_current_track;
    /**
     * Managed dialog ids passed to showDialog and removeDialog; onCreateDialog builds each one and
     * onPrepareDialog fills it every time it is shown.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone action.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * 86,400,000 ms is 24 hours. It is the maximum playlist age sent to the playlist manager on a
     * normal create and on restart; onCreate sends 0 instead while a track info dialog is being
     * restored.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;
    /**
     * Named preferences file that holds the shuffle and repeat modes. The list index, player state
     * and current track are written to getPreferences, the activity's own file, not to this one.
     */
    private static final String PREFERENCES_NAME = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioActivity";
    /**
     * listIndex is read back by refreshList to restore the scroll position of the list.
     */
    private static final String PREF__list_index = "listIndex";
    private static final String PREF__player_state = "playerState";
    private static final String PREF__current_track = "currentTrack";
    /**
     * Both modes are stored as enum names and parsed with valueOf, so renaming an enum constant
     * makes a stored value fail to parse.
     */
    private static final String PREF__REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF__PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Keys for the instance state bundle, written in onSaveInstanceState and read back in
     * onCreate; the key string, not the constant's name, is what links the two sides.
     */
    private static final String STATE__getting_track_info = "GettingTrackInfo";
    private static final String STATE__last_bad7_html = "LastBad7Html";
    private static final String STATE__showing_track_info = "ShowingTrackInfo";
    private static final String STATE__track_info_scroll_y = "TrackInfoScrollY";
    private static final String STATE__track_info_title = "TrackInfoTitle";
    private static final String STATE__track_info_album = "TrackInfoAlbum";
    private static final String STATE__track_info_artist = "TrackInfoArtist";
    private static final String STATE__track_info_year = "TrackInfoYear";
    private static final String STATE_icy_info = "TrackInfoShoutcast";
    private static final String STATE_track_info_description = "TrackInfoDescription";
    private static final String STATE_start_progress_when_action_ready = "StartProgressWhenActionReady";
    private static final String STATE_need_refresh_action = "NeedRefreshAction";
    private static final String STATE_playlist_is_expandable = "PlaylistIsExpandable";
    private static final String STATE_status_text = "StatusText";
    private static final String STATE_pending_permission_request = "PendingPermissionRequest";
    private static final String STATE_pending_position = "PendingPermissionType";

    /**
     * -1 marks the app name resource id as not yet looked up; onCreate fills it once and the share
     * actions use it for their fallback text.
     */
    int appNameId = -1;
    private static boolean initialized = true;
    // Checks whether the parent activity can be reached
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    // Active request for permissions
    private int pendingPermissionRequest = -1;
    /**
     * pendingPermissionRequest holds the context menu type and pendingPosition the row while a
     * permission step is in flight; -1 in either means nothing pending. They are saved in the
     * bundle so a result that arrives after recreation still finds its row.
     */
    private int pendingPosition = -1;
    // Toolbar-related fields
    private int toolbarColor;
    /**
     * Both colors are overwritten by applyThemeColors from onCreate and onToolbarSwatchReady
     * before the indicators use them.
     */
    private int accentColor = -536870913;
    private int defaultIconColor = -536870913;
    /**
     * Mirrors the text shown in the track title view; it is saved in the bundle and compared with
     * the no_track string by the service receiver.
     */
    private String statusText;
    /**
     * serviceBound is true between onServiceConnected and unbind or disconnect.
     * serviceStartRequested marks a bind already issued, so onStart does not bind twice, and
     * onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    /**
     * These flags decide which context menu entries are added and whether a selected ringtone,
     * notification, alarm or share action runs.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    // Whether the blinking current time is shown on the next blink
    private boolean timeVisible = false;
    // Display rotation when the activity was created
    private int rotation = -1;
    // Track info dialog
    private View trackInfoView;
    /**
     * Content of the track info dialog, filled by showTrackInfo or by the file-tag listener and
     * read by onPrepareDialog. All of it is saved and restored through the bundle so an open
     * dialog keeps its text and scroll position across recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // Shared fields (Playlist-related)
    private Playlist playlist;
    /**
     * True when the resource arrays describe a playlist the manager service must expand; in that
     * case the playlist arrives by broadcast rather than being built in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When false, onCreateOptionsMenu removes the refresh item and refreshMenuItem stays null.
     */
    private boolean needRefreshAction;
    /**
     * True only after a first creation with no saved state; it lets the first available playlist
     * and service start track 0 once.
     */
    private boolean initialLoad;
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshAction runs before the menu exists; onCreateOptionsMenu then shows the
     * progress view and the flag is saved in the bundle.
     */
    private boolean progressWhenReady;
    /**
     * Set while a configuration-change instance is being retained and cleared again in onPause.
     */
    private boolean retainedInstance;
    /**
     * The item whose info is being fetched. onPrepareDialog starts a loader for it, showTrackInfo
     * clears it, and it is saved as a parcelable so a loading dialog can restart after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * Uri of the last live stream whose info request failed; onPrepareDialog skips the network
     * request for that uri. It is volatile, so a value written by a loader callback is visible to
     * the main thread.
     */
    volatile String lastBadHtml;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    // Shared fields (Service-related)
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The running info loader. It is cancelled in onDestroy and when the progress dialog is
     * cancelled, and cleared by showTrackInfo.
     */
    TrackInfoLoader trackInfoTask;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheStore cacheStore;
    private AudioCacheService audioCacheService;
    private CacheCheckTask cacheCheckTask;
    private boolean cacheBound;
    /**
     * One toast is created lazily and reused by showToast, so a new status message replaces the
     * shown text instead of queuing another toast.
     */
    private Toast statusToast = null;

    /**
     * Binding delivers the playback service instance; the activity then syncs playlists with it
     * and refreshes the controls.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder whose serviceReference still holds the service, or
            // the cast fails. If the service already holds a non-empty playlist that matches ours,
            // the activity adopts the service's instance, so the list shows the service's current
            // track and state. If the service holds none or an empty one, ours is handed over.
            // Both paths turn autoplay off and reset startIndex to 0, so binding alone never
            // starts playback; only the initialLoad branch below does.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            // The flag is set before updateSeekBar so later calls in this method see a bound
            // service.
            serviceBound = true;
            updateSeekBar();
            // A paused service on our playlist starts the blink again, which onStop stopped when
            // the activity left the screen.
            if (audioService.getState() == AudioService.PlaybackState.Paused && isPlaybackActive()) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // A non-empty service playlist that isSameAs reports as different is left
                    // alone, so the service keeps playing its own list while this activity shows
                    // ours.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // initialLoad is true only after a first creation with no saved state.
                // Whichever of this branch and refreshList runs first with both a playlist and a
                // service clears it, so the first-start request is used at most once.
                if (initialLoad) {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    // Track 0 starts when the service is stopped, or paused on another list;
                    // paused on our list keeps its position, and a playing service is left as it
                    // is.
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                        playTrackAt(0);
                    }
                    initialLoad = false;
                }
            }
            // Indicators are drawn from the persisted modes once the service is known.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Binding delivers the cache service instance, which then loads this activity's cache index
     * file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // The cache file name is specific to this activity.
            audioCacheService.loadCache("Audio203502_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing cacheBound and cacheStore together keeps them in step when the cache
            // service goes away.
            cacheBound = false;
            // The cache store is dropped together with the connection.
            cacheStore = null;
        }
    };

    // Toggles the current time display while playback is paused
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows or hides the current time view and flips timeVisible, so two ticks
            // make one on-off cycle; stopBlinking forces the view back to VISIBLE.
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Redraws the seek bar and current time, then reposts itself one second later while the
     * service is playing. The loop ends when playback stops, the service reference is dropped, or
     * onStop sets seekBar to null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 from the service shows 0:00 instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio203502.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // Private members (Playlist-related)

    private void refreshPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203502.PlaylistManager.action.LOAD", null, this, Audio203502_PlaylistManager.class);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME", "Audio203502_playlist.json");
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Returns the title with any artist, album and year in parentheses, joined by ", ". For
     * example, title "Song", artist "A" and year "2010" give "Song (A, 2010)", and album "B" alone
     * gives "Song (B)". With no title the uri is used, or "" when the uri is empty. A null item
     * gives "". When isRemote is true the uri follows after a space. A non-empty result is
     * formatted through listening_to; an empty one is returned as "".
     */
    private String buildListeningText(AudioItem mediaItem) {
        String text;
        if (mediaItem != null) {
            String title = mediaItem.title;
            if (title == null || title.length() <= 0) {
                text = mediaItem.uri;
                if (text != null && text.length() > 0) {
                    text = mediaItem.uri;
                } else {
                    text = "";
                }
            } else {
                String artist = mediaItem.artist;
                String album = mediaItem.album;
                String year = mediaItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                String listeningText = title;
                // The parenthesis is opened only when at least one of artist, album and year is
                // present, and the first present part gets no leading comma.
                if (hasArtist || hasAlbum || hasYear) {
                    listeningText +=  " (";
                    if (hasArtist) {
                        listeningText +=  artist;
                        if (hasAlbum) {
                            listeningText +=  ", " + album;
                        }
                        if (hasYear) {
                            listeningText +=  ", " + year;
                        }
                    } else if (hasAlbum) {
                        listeningText +=  album;
                        if (hasYear) {
                            listeningText +=  ", " + year;
                        }
                    } else if (hasYear) {
                        listeningText +=  year;
                    }
                    listeningText +=  ")";
                }
                if (mediaItem.isRemote()) {
                    if (listeningText.length() > 0) {
                        listeningText +=  " ";
                    }
                    listeningText +=  mediaItem.uri;
                }
                text = listeningText;
            }
        } else {
            text = "";
        }
        return text.length() == 0 ? "" : getString(R.string.listening_to, text);
    }

    /**
     * Called from the loader callbacks. It clears the task and pending item at once, then posts
     * the dialog work to the main-thread handler so the progress dialog is replaced by the info
     * dialog on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 shoutcastInfo) {

        trackInfoTask = null;
        pendingTrackItem = null;

        final Handler handler = this.handler;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // TrackInfo2.empty() is compared by identity and serves as the no-data value,
                    // so failed or skipped requests take the plain-title branch.
                    if (shoutcastInfo != null && shoutcastInfo != TrackInfo2.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        // A stream titled Radio with song title X gives Radio, two line
                        // separators, then X; an empty song title leaves just the item title.
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds the stream block line by line: online or offline, current and
                        // unique listeners, peak listeners, maximum listeners and bitrate, each
                        // from its own string resource.
                        trackInfoShoutcast = (shoutcastInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSep + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineSep + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineSep + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineSep + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream info carries no artist, album or year, so those sections are emptied
                    // and onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new info dialog starts scrolled to the top; only a restored one uses a
                    // saved scroll value.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // onPrepareDialog reads the fields set above, so they must be assigned before
                    // this call.
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null uri that differs from the last failed one. A null uri gives false, so
     * onPrepareDialog shows empty info for it without a request.
     */
    private boolean isDifferentFromLastHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Needs a cache service instance and a non-empty uri, then checks that the file at the
     * service's path for that uri exists.
     */
    private boolean isCachedFileAvailable(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getPath(uri)).exists();
    }

    // Hands the given playlist to the playback service, keeping the current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Three cases: no service playlist hands the new one over directly; a service playlist
        // that equals ours maps nothing; a service playlist that equals another object is remapped
        // only if isSameAs the new one, otherwise the method returns and the service keeps its
        // list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only when it points at the service's current
                    // item. Otherwise the item is looked up in the new list, first by item and
                    // then by uri; for example, index -1 with current item b and new list a, c, b
                    // gives index 2.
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
                    // An index of -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service's playback state lets the list rows show whether the current
                // track is playing or paused.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    // Private members (common interface)

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusText) {
        // SEQUENTIAL only sets the mode fields; shuffle() is called only for SHUFFLE.
        Playlist servicePlaylist = null;

        // Update my playlist, if any
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Update service playlist, if any
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled on its own only when equals reports it different from
            // ours, so one list isn't shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.equals(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        // Update our shuffle indicator
        updateShuffleIndicator(shuffleMode);

        // Save shuffle mode to preferences
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF__PLAYLIST_MODE, shuffleMode.name());
                editor.commit(); // Must commit now
            }
        }

        // The menu passes null and the shuffle button passes a message, so only the button shows a
        // toast.
        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent color; every other mode
     * resets the shuffle drawable and tints it with the inactive icon color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, the service's mode is set through its setRepeatMode method, then copied into
     * our playlist, drawn, persisted and optionally announced.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Save repeat mode to preferences
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF__REPEAT_MODE, repeatMode.name());
                editor.commit(); // Must commit now
            }
        }

        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable in the accent color, ALL_TRACKS uses the
     * repeat drawable in the accent color, and OFF or any other value uses the repeat drawable in
     * the inactive color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both indicators follow the persisted modes, not the fields of the current playlist.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * mode is a context menu type (ringtone, notification or alarm), and it is also the permission
     * request code. position is the list row, kept in pendingPosition. If storage is already
     * granted the action runs at once. Otherwise the permission is requested, with an explanation
     * dialog first when the platform asks for one.
     */
    private void requestStoragePermission(final int mode, final int position) {
        this.pendingPermissionRequest = mode;
        this.pendingPosition = position;

        // When granted already, the chosen action runs now and the pending values are cleared;
        // otherwise the result arrives in onRequestPermissionsResult under the mode as request
        // code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The platform asks for an explanation after an earlier refusal that was not marked as
            // final; the request is then made only if the user confirms.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Display dialog asking user to enable storage access
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionRequest still holds mode here, so the result is
                                // matched to the same context menu type.
                                ActivityCompat.requestPermissions(Audio203502.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;

                            // Cancel and any other button clear both pending values so a later
                            // result is not applied to a stale row.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPosition = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, mode);
            }
        } else {
            // Maps each menu type to its RingtoneManager type; other types do nothing here.
            switch (mode) {
                case CONTEXT_MENU_TYPE_RINGTONE:
                    setRingtoneForItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_TYPE_NOTIFICATION:
                    setRingtoneForItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_TYPE_ALARM:
                    setRingtoneForItem(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Called when canWriteSettings is false. After the user confirms, the system write-settings
     * screen opens for this package, and onActivityResult continues with the storage step if the
     * permission was granted.
     */
    private void requestWriteSettingsPermission(final int mode, final int position) {
        this.pendingPermissionRequest = mode;
        this.pendingPosition = position;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data uri must be package: followed by this app's package name for
                        // the settings screen to open on this app.
                        intent.setData(Uri.parse("package:com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPosition = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * OK and Cancel share one click listener and are told apart by which; the cancel listener
     * handles back or outside taps.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(prompt).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * An empty or null text shows nothing; otherwise the one reused toast gets the new text and is
     * shown again.
     */
    private void showToast(String statusText) {
        if (statusText != null && statusText.length() > 0) {
            if (this.statusToast == null) {
                this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.statusToast != null) {
                this.statusToast.setText(statusText);
                this.statusToast.show();
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
     * item is not a live stream, and for ringtones that the device has telephony. When all pass it
     * hands the item, playlist folder and type to the ringtone service, whose result arrives as a
     * broadcast.
     */
    private void setRingtoneForItem(int position, int ringtoneType) {

        // Check that we have external storage set up
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            AudioItem item;
            if (playlist != null) {

                // Check that we have a valid item to work with
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    // A live stream has no fixed file to save, so it is refused with a message
                    // naming the sound type.
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Ringtones are only set on devices with telephony
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    // Report we couldn't set the ringtone because there is no media item to work with
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                // Report we couldn't set the ringtone for lack of a playlist
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Report that we can't set ringtones without external storage
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the ringtone, notification and alarm types are accepted; any other value throws. The
     * callers here pass only those three.
     */
    private String getTypeLabel(int type) {
        String label = null;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * Before API 23 the check is skipped and true is returned; from API 23 the system reports
     * whether this app may write settings.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ? Settings.System.canWrite(this)
                : true;
    }

    /**
     * A missing TelephonyManager counts as a phone. A device reporting PHONE_TYPE_NONE, such as
     * one without telephony, gives false, which hides and blocks the ringtone option.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only when a service is bound and our playlist isSameAs the one the service holds; the
     * controls and the service receiver act on playback only in that case.
     */
    private boolean isPlaybackActive() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Sets our current index first, then acts only when the adapter has an item at that row and a
     * service exists. The list is handed to the service and a play intent with the track index is
     * sent.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((listAdapter != null ? (AudioItem) listAdapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the title view reference makes the next updateSeekBar fetch the now-playing
            // text again.
            trackTitleView = null;
            // Without a bound service the same play intent is used to bind, and onServiceConnected
            // refreshes the controls; otherwise they are refreshed now.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * The current time view is looked up once and then reused.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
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

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Nothing happens until the current time view has been looked up; afterwards the blink stops
     * and the time is left visible.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the bar to 0 and the time text to 0:00, looking up the bar if onStop dropped it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Builds a playlist shell with the same key as the builder in onCreate plus the persisted
     * modes, and parks it in the manager's static slot. The manager service then expands the
     * tracks from the resource arrays, saves the JSON file and broadcasts PLAYLIST_EXPANDED or an
     * error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203502.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio203502_PlaylistManager.class);

        // Store "static" playlist to expand on background service
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.key = "Audio203502/playlist_678891_341420_203502";
        playlistBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.className = this.getClass().getName();

        Playlist playlist = playlistBuilder.build();
        Audio203502_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILES_RES_ID", R.array.Audio203502_track_files);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio203502_track_titles);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio203502_track_descriptions);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio203502_track_types);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME", "Audio203502_playlist.json");
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The refresh item shows progress until hideRefreshAction runs on EXPANDED or on an
        // ERROR_EXPANDING status.
        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and later only swaps its playlist. It then scrolls to
     * the row saved by savePlaybackState, defaulting to 0.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio203502));
            } else {
                AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences mainListSettings = getPreferences(MODE_PRIVATE);
            if (mainListSettings != null) {
                int index = mainListSettings.getInt(Audio203502.PREF__list_index, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (initialLoad && playlist != null && audioService != null) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                // Track 0 starts only when the service is stopped, or is paused on a different
                // list. The pending flag is cleared in every case once both the playlist and the
                // service exist.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }
                initialLoad = false;
            }
        }
    }

    /**
     * The preference default is the OFF name, so whenever preferences exist the stored or default
     * name is used; valueOf throws for a name that is not a RepeatMode. The playlist, the service
     * and OFF are fallbacks only when preferences are null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            String modeName = preferences.getString(Audio203502.PREF__REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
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
     * Same lookup as getRepeatMode: the stored name, defaulting to SEQUENTIAL, and valueOf throws
     * for an unknown name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            String modeName = preferences.getString(Audio203502.PREF__PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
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
     * Saves the first fully visible row, and with a playlist also its playback state name and
     * current index, to the activity's own preferences.
     */
    private void savePlaybackState() {

        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (no row fully visible) is stored as 0.
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }

            SharedPreferences mainListSettings = getPreferences(MODE_PRIVATE);
            if (mainListSettings != null) {
                SharedPreferences.Editor editor = mainListSettings.edit();
                if (editor != null) {
                    editor.putInt(Audio203502.PREF__list_index, firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString(Audio203502.PREF__player_state, playlist.playbackState.name());
                        editor.putInt(Audio203502.PREF__current_track, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist is parked in the manager's static slot before the SAVE intent is sent, since
     * the service reads it from there to write the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203502.PlaylistManager.action.SAVE", null, this, Audio203502_PlaylistManager.class);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME", "Audio203502_playlist.json");
        Audio203502_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * If the menu item does not exist yet, the request is remembered in progressWhenReady and
     * applied by onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Removes the progress view and drops any remembered request.
     */
    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWhenReady = false;
    }

    // Private members (utilities)

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    // Activities

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Public methods (common interface)

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio203502_activity_title);
    }

    /**
     * The result code is not used; canWriteSettings is checked again instead. With permission and
     * a pending row the storage step runs next, otherwise the pending values are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPosition != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingPosition);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // The request code is the menu type passed by requestStoragePermission; the row comes from
        // pendingPosition. An empty grantResults counts as not granted. The pending values
        // are cleared in every case, including for codes handed to super.
        switch (requestCode) {
            case CONTEXT_MENU_TYPE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case CONTEXT_MENU_TYPE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case CONTEXT_MENU_TYPE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPosition = -1;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the material argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int accentColor) {

        // -1 means no toolbar color; the control bar background then stays as it was.
        if (color != -1) {
            this.toolbarColor = color;

            LinearLayout controlBarLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (controlBarLayout != null) {
                controlBarLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        // The accent may also be -1, in which case applyThemeColors takes it from the toolbar
        // theme.
        applyThemeColors(accentColor);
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
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // Main activity methods

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio203502_activity_title);

        // The stub is replaced by the music_controls layout; View.NO_ID as inflated id keeps the
        // id that the inflated layout itself declares.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Each control button reports to onClick; buttons missing from the layout are skipped.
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

        // The list uses a linear layout manager, which savePlaybackState and refreshList use for
        // the scroll position.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the app name id as unset; it is looked up once.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean restoringTrackInfo;
        // restoringTrackInfo is true when a loading or an open track info dialog was saved; it
        // decides the max age sent to the playlist manager below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE__showing_track_info);
            lastBadHtml = savedInstanceState.getString(STATE__last_bad7_html);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(STATE__getting_track_info);
            restoringTrackInfo = pendingTrackItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(STATE__track_info_title);
            trackInfoAlbum = savedInstanceState.getString(STATE__track_info_album);
            trackInfoArtist = savedInstanceState.getString(STATE__track_info_artist);
            trackInfoYear = savedInstanceState.getString(STATE__track_info_year);
            trackInfoShoutcast = savedInstanceState.getString(STATE_icy_info);
            trackInfoDescription = savedInstanceState.getString(STATE_track_info_description);
            trackInfoScrollY = savedInstanceState.getInt(STATE__track_info_scroll_y, 0);
            statusText = savedInstanceState.getString(STATE_status_text);
            if (statusText != null) {
                // A restored status text is put back into the title view at once.
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(STATE_start_progress_when_action_ready);
            needRefreshAction = savedInstanceState.getBoolean(STATE_need_refresh_action);
            playlistExpandable = savedInstanceState.getBoolean(STATE_playlist_is_expandable);
            pendingPermissionRequest = savedInstanceState.getInt(STATE_pending_permission_request, -1);
            pendingPosition = savedInstanceState.getInt(STATE_pending_position, -1);
        } else {
            restoringTrackInfo = false;
        }
        // Only a fresh creation may start playback automatically.
        initialLoad = savedInstanceState == null;

        // When the manager is idle: an expandable list is requested from it, with a one-day max
        // age normally and 0 while restoring a track info dialog; a fixed list is built here from
        // the four resource arrays and shown at once.
        if (!Audio203502_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio203502_track_types, R.array.Audio203502_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                refreshPlaylist(!showingTrackInfo && !restoringTrackInfo ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.key = "Audio203502/playlist_678891_341420_203502";
                Playlist.PlaylistBuilder loadedBuilder = playlistBuilder.addTracks(this, R.array.Audio203502_track_files, R.array.Audio203502_track_titles, R.array.Audio203502_track_descriptions, R.array.Audio203502_track_types);
                loadedBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                loadedBuilder.shuffleMode = getShuffleMode();
                loadedBuilder.repeatMode = getRepeatMode();
                loadedBuilder.className = getClass().getName();
                playlist = loadedBuilder.build();
                refreshList();
            }
        } else {
            // When the manager is already busy, its broadcast will deliver the playlist. A fresh
            // creation recomputes the flags, and an expansion in progress shows the refresh
            // progress.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio203502_track_types, R.array.Audio203502_track_files);
            }
            if (Audio203502_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColors take the accent color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Cancelling with true lets a running info loader be interrupted; the service reference is
        // dropped so callbacks after destroy find no service.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and playback state are written every time the activity leaves the
        // foreground.
        savePlaybackState();
        retainedInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed after a stop: EXPANDED status expands again, SAVED
        // reloads with the one-day max age.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio203502_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                refreshPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);

        if (this.pendingTrackItem != null) {
            outState.putParcelable(STATE__getting_track_info, this.pendingTrackItem);
        }
        outState.putString(STATE__last_bad7_html, this.lastBadHtml);
        outState.putBoolean(STATE__showing_track_info, this.showingTrackInfo);
        // The scroll value is read from the live dialog only while it is showing; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE__track_info_scroll_y, trackInfoScrollY);
            }
        }
        outState.putString(STATE__track_info_title, trackInfoTitle);
        outState.putString(STATE__track_info_album, trackInfoAlbum);
        outState.putString(STATE__track_info_artist, trackInfoArtist);
        outState.putString(STATE__track_info_year, trackInfoYear);
        outState.putString(Audio203502.STATE_icy_info, trackInfoShoutcast);
        outState.putString(Audio203502.STATE_track_info_description, trackInfoDescription);
        outState.putBoolean(Audio203502.STATE_start_progress_when_action_ready, progressWhenReady);
        outState.putBoolean(Audio203502.STATE_need_refresh_action, needRefreshAction);
        outState.putBoolean(Audio203502.STATE_playlist_is_expandable, playlistExpandable);
        outState.putString(Audio203502.STATE_status_text, statusText);
        outState.putInt(Audio203502.STATE_pending_permission_request, pendingPermissionRequest);
        outState.putInt(Audio203502.STATE_pending_position, pendingPosition);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The play mode is read again on every start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // The START intent with player type 0 both binds and, with BIND_AUTO_CREATE, creates the
        // service; onServiceConnected does the rest.
        if (serviceBound == false && !serviceStartRequested) {

            serviceStartRequested = true;

            // Attach to audio playback service
            Intent serviceIntent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // nulls the field, so starts and stops stay paired.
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
            IntentFilter filter = new IntentFilter("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203502.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203502.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203502.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203502.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203502.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The service may not be connected yet, in which case the bar stays disabled until
        // onServiceConnected calls this again.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved only when the manager is not already saving or expanding.
        if (playlistExpandable) {
            if (!Audio203502_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        // Unbinds whether the connection completed or is still pending, and resets both flags so
        // the next onStart binds again.
        if (serviceBound || serviceStartRequested) {
            unbindService((playerConnection));
            serviceBound = false;
            serviceStartRequested = false;
        }
        // onServiceConnected starts the blink again if the service is still paused.
        stopBlinking();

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

        trackTitleView = null;
        // Dropping the seek bar ends the progressUpdater loop, and both view references are found
        // again on the next start.
        seekBar = null;
        hideRefreshAction();
    }

    // Menu methods

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list row, and the group id picks the action (see
        // onCreateItemContextMenu). -1 means no row, and the call goes to super. Unknown groups also
        // return super's result.
        int position = item.getItemId();
        boolean handled;
        if (position != -1) {
            switch (item.getGroupId()) {
                case CONTEXT_MENU_TYPE_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        // When settings cannot be written the write-settings step runs first; its
                        // result then leads into the storage step.
                        if (canWriteSettings()) {
                            requestStoragePermission(CONTEXT_MENU_TYPE_RINGTONE, position);
                        } else {
                            // Ask user to allow us to write settings
                            requestWriteSettingsPermission(CONTEXT_MENU_TYPE_RINGTONE, position);
                        }
                    }
                    break;
                case CONTEXT_MENU_TYPE_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(CONTEXT_MENU_TYPE_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_TYPE_NOTIFICATION, position);
                        }
                    }
                    break;
                case CONTEXT_MENU_TYPE_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(CONTEXT_MENU_TYPE_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_TYPE_ALARM, position);
                        }
                    }
                    break;
                case CONTEXT_MENU_TYPE_SHARE:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem mediaItem = playlist.getItem(position);
                            if (mediaItem != null) {
                                String text = buildListeningText(mediaItem);
                                // An item with no title and no uri gives empty text, so the app
                                // name is shared instead.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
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
                    break;
                case CONTEXT_MENU_TYPE_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem mediaItem = playlist.getItem(position);
                        if (mediaItem != null) {
                            mediaItem.type.isLive();
                            // Only the item is stored here; onPrepareDialog for the progress
                            // dialog starts the loader for it.
                            pendingTrackItem = mediaItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case CONTEXT_MENU_TYPE_CACHE_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null
                                && audioItem.isDownloadable()
                                && !audioItem.type.isLive()) {
                            // With a cache service instance the download is started directly;
                            // otherwise an intent carries the uri and AUTOPLAY true. CACHE_ONLY
                            // passes false where this passes true.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case CONTEXT_MENU_TYPE_CACHE_ONLY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null
                                && audioItem.isDownloadable()
                                && !audioItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_TYPE_CANCEL_TRANSFER:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case CONTEXT_MENU_TYPE_PLAY_AUDIO:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case CONTEXT_MENU_TYPE_PLAY_VIDEO:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case CONTEXT_MENU_TYPE_PAUSE_AUDIO:
                    // Pause and stop act only on the row that is current in the service's copy of
                    // our playlist.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, Audio203502.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case CONTEXT_MENU_TYPE_STOP_AUDIO:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, Audio203502.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case CONTEXT_MENU_TYPE_SEEK_START:
                    // For the current row the service seeks to 0; for any row the cache size for
                    // its uri is set to 0 when a cache service exists. Rows are redrawn only if
                    // one of these ran.
                    if (audioService != null && playlist != null) {
                        boolean needRefresh;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setSize(playlist.getUri(position), 0);
                            }
                            needRefresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getUri(position), 0);
                            needRefresh = true;
                        } else {
                            needRefresh = false;
                        }
                        if (needRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_TYPE_CACHE_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // A cache service instance deletes the file directly; otherwise the
                            // DELETE intent is sent to the cache service.
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups return super's result directly, bypassing handled = true.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position. OK and cancel both clear showingTrackInfo so it is
                // not restored again.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Cancelling the progress dialog stops the loader and removes the dialog, so the
                // next showDialog creates a fresh one.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // The dialog's sections are filled from the track info fields only while showingTrackInfo
        // is set.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {

                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title shows the track_has_no_title text.
                    String infoTitle = trackInfoTitle;
                    if (infoTitle == null || infoTitle.length() <= 0) {
                        infoTitle = getString(R.string.track_has_no_title);
                    }
                    textView.setText(infoTitle);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, line and text are shown together only when its text is
                // non-empty; otherwise all three are GONE. showTrackInfo (stream info) empties
                // artist, album and year; Audio203502TrackInfoListener fills them from a file's
                // tags.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the text is laid out; scrolling
                        // before layout would have no height to scroll into.
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // This branch starts the loader when the progress dialog is shown. Live streams are
            // queried over the network unless their uri failed last time, in which case empty info
            // is shown at once; other items have their file or asset tags read.
            final AudioItem pendingItem = this.pendingTrackItem;
            if (pendingItem != null) {
                if (pendingItem.type.isLive()) {
                    if (isDifferentFromLastHtml(pendingItem.uri)) {
                        this.pendingTrackItem = pendingItem;
                        TrackLoader.LoadListener callback = new TrackLoader.LoadListener() {
                            @Override
                            public final void onLoaded(TrackInfo2 trackInfo) {
                                showTrackInfo(pendingItem, trackInfo);
                            }

                            @Override
                            public final void onError(String url, int code) {
                                // Remember the failing stream so it is not queried again
                                lastBadHtml = pendingItem.uri;
                                showTrackInfo(pendingItem, TrackInfo2.empty());
                            }
                        };
                        TrackLoader loader = new TrackLoader(callback);
                        trackInfoTask = loader;
                        loader.execute(new String[] {pendingItem.uri});
                    } else {
                        showTrackInfo(pendingItem, TrackInfo2.empty());
                    }
                } else {
                    this.pendingTrackItem = pendingItem;
                    Audio203502TrackInfoListener callback = new Audio203502TrackInfoListener(this, pendingItem);
                    if (pendingItem.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            // Assets are opened relative to the playlist folder when it is
                            // non-empty; folder audio and uri a.mp3 give audio/a.mp3.
                            String fileOrUri = pendingItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                fileOrUri = folder + "/" + fileOrUri;
                            }
                            task.execute(new AssetFileDescriptor[] {getAssets().openFd(fileOrUri)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(pendingItem, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        FileMetadataTask fileTask = new FileMetadataTask(callback);
                        this.trackInfoTask = fileTask;
                        fileTask.execute(new String[] {pendingItem.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu items for use in the action bar
        MenuInflater menuInflater = getMenuInflater();
        MenuItem item;

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // "Share" option
        if (shareOptionEnabled) {
            // Share is forced into the toolbar and given the share icon.
            item = menu.findItem(MENU_ITEM_SHARE);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(MENU_ITEM_SHARE);
        }

        // "Refresh" action item
        if (needRefreshAction == true) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The checked submenu entries follow the persisted modes; any shuffle mode other than
        // SEQUENTIAL checks the on entry.
        MenuItem menuItem = menu.findItem(MENU_ITEM_SHUFFLE_MODE);
        SubMenu subMenu;
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int subItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? MENU_ITEM_SHUFFLE_OFF
                        : MENU_ITEM_SHUFFLE_ON;
                MenuItem subMenuItem = subMenu.findItem(subItemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(MENU_ITEM_REPEAT_MODE);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int subItemId;
                // ONE_TRACK and ALL_TRACKS map to their own entries, and OFF or any other value
                // checks the off entry.
                switch (repeatMode) {
                    case ONE_TRACK:
                        subItemId = MENU_ITEM_REPEAT_SINGLE;
                        break;
                    case ALL_TRACKS:
                        subItemId = MENU_ITEM_REPEAT_ALL;
                        break;
                    case OFF:
                    default:
                        subItemId = MENU_ITEM_REPEAT_OFF;
                        break;
                }
                MenuItem subMenuItem = subMenu.findItem(subItemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        // Continue creating main options menu
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Handle item selection
        switch (item.getItemId()) {
            case MENU_ITEM_SHARE:
                String text = "";
                // The service's title is used unless it equals no_track. The uri is appended when
                // isRemote is true. With no service track, the playlist's current item is
                // used, and the app name is the last fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text +=  " ";
                        }
                        text +=  currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildListeningText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;

            case MENU_ITEM_STOP:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case MENU_ITEM_REFRESH:
                // The scroll position is saved before the list is rebuilt by the expansion.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The shuffle cases leave handled false, so the item is also passed to super.
            case MENU_ITEM_SHUFFLE_ON:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case MENU_ITEM_SHUFFLE_OFF:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat cases act only with a playlist; without one the item goes to super.
            case MENU_ITEM_REPEAT_OFF:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case MENU_ITEM_REPEAT_SINGLE:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case MENU_ITEM_REPEAT_ALL:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case MENU_ITEM_GOTO_CURRENT:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                break;
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    // Activity handlers

    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            // Play hands our playlist to the service and starts at its current index, or 0 without
            // a playlist, with player type 0.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int startIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.TRACK_INDEX", startIndex);
                    playIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // While the service holds our playlist, previous and next go to the service.
                // Otherwise only our list's cursor moves and the rows are redrawn, with no
                // playback.
                if (isPlaybackActive()) {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(previousIntent);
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
            } else if (viewId == R.id.next) {
                if (isPlaybackActive()) {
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
            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and announces the new
                // state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // announcing each step.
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

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of the two buttons is visible: pause only while playing on our playlist,
        // play otherwise.
        boolean showPause = isPlaying && isPlaybackActive();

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

    // Toolbar fields

    private void applyThemeColors(int color) {

        // -1 means: take the accent color from the toolbar theme
        if (color == -1) {
            int themeResourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResourceId != 0) {
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResourceId));
            }
        } else {
            this.accentColor = color;
        }

        // The inactive icon color is derived from the accent through the toolbar theme; without a
        // theme it equals the accent. Shuffle and repeat start with the inactive color, the other
        // controls with the accent.
        defaultIconColor = this.accentColor;
        int themeResourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResourceId != 0) {
            defaultIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResourceId), this.accentColor);
        }

        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
    }

    private void updateSeekBar() {

        // The bar is looked up again on every call because onStop drops it.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            // The bar is enabled only while the service holds our playlist; otherwise it is
            // disabled and nothing else is updated.
            if (audioService != null && isPlaybackActive()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // Set seek bar maximum to track duration
                    seekBar.setMax(audioService.getDuration());

                    // The title is fetched only when the view reference was cleared, as by
                    // playTrackAt or onStop.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int playPosition = audioService.getPosition();
                    // -1 from the service for position or duration shows 0:00.
                    if (playPosition != -1) {
                        seekBar.setProgress(playPosition);
                        setCurrentTime(TimeFormatter.format(playPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // If playing, update progress once per second
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Set new seek bar listener
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                        // Only user drags are handled; the service seeks only while it holds our
                        // playlist, but the time text always follows the thumb.
                        if (fromUser && audioService != null) {
                            if (isPlaybackActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar sb) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar sb) {
                    }

                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    // Toolbar-related interface

    private void setTrackTitle(String title) {
        // statusText is set even when the view is missing, so the bundle still saves the latest
        // title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // Fields

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created when the activity is constructed on the main thread, so its posts run on the UI
     * thread.
     */
    private final Handler handler = new Handler();

    // Listeners

    @Override  // AudioListAdapter.ItemClickListener
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override  // AudioListAdapter.OnItemContextMenuListener
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group id is the menu type and the item id is the row, which is how
        // onContextItemSelected decodes them. Track info needs an item; the ringtone entry also
        // needs telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TYPE_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // These items are available regardless of item
            if (ringtoneMenuEnabled && isPhoneAvailable()) {
                menu.add(CONTEXT_MENU_TYPE_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(CONTEXT_MENU_TYPE_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(CONTEXT_MENU_TYPE_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(CONTEXT_MENU_TYPE_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts from the ringtone service, registered in
     * onStart.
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
     * Handles the playlist manager's answers. LOADED and EXPANDED adopt the manager's playlist
     * with the persisted modes, sync it to the service and redraw; NOT_LOADED falls back to a full
     * expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203502.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap: true when the service has no playlist or holds one
                // matching the old list, in which case the new list is handed to the service after
                // the sync.
                boolean playlistsWereEqual = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio203502_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The persisted modes override those stored in the loaded file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // The loaded list is saved again through the manager.
                    savePlaylist();

                    if (playlistsWereEqual) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A paused service on the new list starts the blink.
                    if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203502.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203502.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as LOADED but without saving here, since the expand request already asked
                // the manager to save after expanding.
                boolean playlistsWereEqual = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio203502_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (playlistsWereEqual) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh progress ends whether or not a playlist arrived.
                hideRefreshAction();
            } else if (!"com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203502.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203502.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra is parsed with valueOf, and only ERROR_EXPANDING ends the
                // refresh progress.
                String status = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from the playback service's broadcasts, acting only while the service
     * holds our playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only react to broadcasts for this activity's playlist
            if (isPlaybackActive()) {
                if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.STATE");
                    intent.getIntExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.PLAYER_TYPE", 0);

                    // Preparing shows the pause button, stops the blink and resets the time;
                    // Stopped resets the bar and clears the title unless it reads no_track;
                    // Playing refreshes the bar; Paused shows play and blinks the time.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            updateSeekBar();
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
                    // Every state change redraws the rows so each shows its current state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing SEEK_POSITION extra moves the bar to 0.
                        int currentPosition = intent.getIntExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String newStatus = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track; when the service is stopped and the title is
                    // something other than no_track, the title is cleared instead.
                    if (newStatus == null || newStatus.length() == 0) {
                        newStatus = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        newStatus = "";
                    }
                    setTrackTitle(newStatus);
                } else if (!"com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.TRACK_CHANGED".equals(action)
                        && "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.ERROR".equals(action)) {
                    // The error message replaces the title when present.
                    String error = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    // Brings the cache state of the playlist items in line with the files and the player
    final class CacheCheckTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground reads it at once on the background
         * thread.
         */
        Audio203502 audio;

        @Override  // AsyncTask
        protected final Object doInBackground(Object[] params) {
            boolean changed;

            if (audio.playlist != null && audio.audioCacheService != null) {
                // An entry marked complete loses the mark unless caching is enabled and its file
                // still exists; with caching disabled every complete entry is reset.
                boolean keepFiles = CachePolicy.isCachingEnabled();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if (audio.audioService != null) {
                    boolean playlistMatch = audio.playlist.isSameAs(audio.audioService.getPlaylist());
                    // The service's current item is used only when the service holds our playlist;
                    // otherwise AudioItem.empty() stands in for it.
                    AudioItem currentItem = (playlistMatch)
                            ? audio.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = audio.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = audio.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean sameTrack = audioItem.isSameTrack(currentItem);
                            if (audio.audioCacheService.isAvailable(uri)) {
                                CacheItem item = audio.audioCacheService.getItem(uri);
                                if (item.complete && !(keepFiles && audio.isCachedFileAvailable(uri))) {
                                    audio.audioCacheService.setComplete(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState status = item.state;
                                // With auto-download enabled, queued items that are
                                // downloadable and not streams are started. PLAYING or STREAMING
                                // entries that aren't the service's current track in this list go
                                // to STOPPED.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                        audio.audioCacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playlistMatch || !sameTrack)) {
                                    audio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track in our playlist gets STREAMING or
                            // PLAYING while playing, or PAUSED while paused.
                            if (playlistMatch && sameTrack) {
                                if (audio.audioService.isPlaying()) {
                                    if (audio.audioService.isStreaming()) {
                                        audio.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        audio.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audio.audioService.isPaused()) {
                                    audio.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the completeness check runs.
                    int count = audio.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = audio.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (audio.audioCacheService.isAvailable(uri) && audio.audioCacheService.getItem(uri).complete
                                    && !(keepFiles && audio.isCachedFileAvailable(uri))) {
                                audio.audioCacheService.setComplete(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean changed = (Boolean) obj;
            // Runs on the main thread; the rows are redrawn only when an entry changed and the
            // task was not cancelled.
            if (!isCancelled() && changed && audio.recyclerView != null) {
                RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
