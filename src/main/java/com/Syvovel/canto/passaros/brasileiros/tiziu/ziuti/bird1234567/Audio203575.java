/*
 * Drives a music player screen: a RecyclerView lists a Playlist's tracks, and play, pause, seek
 * and skip go as intents to a bound AudioService whose broadcasts update the seek bar, times,
 * title and play/pause buttons. An expandable playlist is loaded or expanded by the
 * Audio203575_PlaylistManager service and arrives by broadcast; otherwise it is built at once from
 * resource arrays. Row context menus set sounds after permission checks, share text, manage cache
 * downloads and open a track-info dialog filled by background loaders. onStart binds the service
 * and registers receivers; onStop saves, unbinds and unregisters them.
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
 * Acts as its own click listener for the control buttons and as the adapter's row click and
 * context menu listener, so row taps and long presses come back here with the row position.
 */
public class Audio203575 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.OnItemContextMenuListener {

    // Permission request codes
    private static final int SET_RINGTONE = 1;
    /**
     * SET_RINGTONE, SET_NOTIFICATION and SET_ALARM serve both as runtime permission request codes
     * and as the value kept in pendingRequestCode; onRequestPermissionsResult switches on them, so
     * they must stay distinct from each other and from WRITE_SETTINGS_REQUEST_CODE.
     */
    private static final int SET_NOTIFICATION = 2;
    private static final int SET_ALARM = 3;
    /**
     * Only onActivityResult checks this code, for the return from the system write-settings screen
     * opened by requestWriteSettings.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    // ParentChecker data
    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * queries it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Toolbar color used for the music controls
    private int toolbarColor = 0;

    // The current status text shown as the track title
    private String statusText;

    // Audio
    private AudioService audioService;

    // Receivers
    private AudioServiceReceiver audioServiceReceiver;

    // Cache service
    private boolean cacheBound;
    /**
     * Set only by cacheServiceConnection; while it is null the download and delete context actions
     * fall back to starting AudioCacheService with an intent, and cancel-download does nothing.
     */
    private AudioCacheService cacheService;

    /**
     * The receiver fields are created and registered in onStart only when null and are
     * unregistered and nulled in onStop, so a second onStart never registers a duplicate.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Background task to update the status of cached entries
    private CacheUpdateTask cacheTask;

    // Used for track info
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog; captured in onSaveInstanceState and reapplied by a
     * posted scrollTo in onPrepareDialog, so the dialog reopens at the same place after
     * recreation.
     */
    int trackInfoScrollY;
    /**
     * These strings hold what dialog 2 shows; showTrackInfo or the no-track runnable fill them and
     * onPrepareDialog reads them, hiding any section whose value is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    String infoGenre;
    /**
     * Item whose info is being fetched; context menu case 6 sets it before showDialog(3),
     * onPrepareDialog reads it to start a loader, and showTrackInfo, the progress dialog's cancel
     * and onDestroy clear it.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Held only so the fetch can be cancelled from the progress dialog's cancel listener or
     * onDestroy.
     */
    TrackInfoLoader trackInfoTask;

    /**
     * Compared with a live stream's URI in isNewBadHtml and saved under "LastBad7Html"; volatile
     * makes a write on one thread visible to reads on another.
     */
    volatile String lastBadHtml;

    // Whether the playlist can be expanded (refreshed)
    private boolean playlistExpandable;

    // Play the first track once the list is ready
    private boolean refreshPending;

    // Whether we are executing a non-configuration change
    private boolean retainingInstance;

    // Track list
    protected RecyclerView recyclerView;
    /**
     * Read by saveListState for the first fully visible row and used by updateListAdapter to
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;

    // Refresh menu item
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner is requested before the refresh menu item exists;
     * onCreateOptionsMenu then starts the spinner once the item is found.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable and survives recreation through the saved state.
     */
    private boolean needRefresh;

    // Interface
    boolean showingTrackInfo;
    /**
     * May be replaced by the service's own instance in onServiceConnected or by the manager's
     * instance in PlaylistManagerReceiver, so other references to an older Playlist can go stale.
     */
    private Playlist playlist;
    private AudioCacheStore cacheStore;
    /**
     * Looked up again by every updateSeekBar call and nulled in onStop, so code after a stop must
     * look it up before use.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cached lazily by setTrackTitle; playTrack and onStop null it, and updateSeekBar treats null
     * as the signal to fetch the title from the service again.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // State
    int appNameId = -1;
    /**
     * -1 in either pending field means no sound request is waiting; both survive recreation
     * through onSaveInstanceState so a permission result can still find its track.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused by showToast, so each new message updates the same
     * Toast text before it is shown again.
     */
    private Toast toast = null;
    /**
     * Starting colors for the controls; applyToolbarColors replaces them when it can derive a
     * color from the toolbar theme or swatch.
     */
    private int activeColor = -0x20000001;
    private int inactiveColor = -0x20000001;
    /**
     * serviceBindRequested is set before bindService so onStart and playTrack do not bind twice
     * while the connection is pending; onStop unbinds if either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Every allow flag starts true and gates both adding the matching context menu entry and
     * acting on it in onContextItemSelected.
     */
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    /**
     * Flipped by the blink runnable on each run, so successive runs alternate the current time
     * label between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that built it;
     * showTrackInfo and onPrepareDialog post dialog work through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    // Broadcast receiver that listens to the media service
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Reacts to AudioService broadcasts registered in onStart: state changes switch buttons,
         * blink and seek bar, position changes move the seek bar, and text or error broadcasts set
         * the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service is playing this activity's playlist,
            // so playback from another playlist never changes this screen's controls.
            if (isPlayingCurrentPlaylist()) {
                if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.STATE");
                    intent.getIntExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.PLAYER_TYPE", 0);
                    // The extra must hold the exact name of a PlaybackState constant; Enum.valueOf
                    // throws on an unknown name and on null.
                    AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);

                    // Set playing/paused indicator
                    switch (newState) {
                        // Preparing shows the service's now-playing text, the pause button and a
                        // solid time label, and resets the seek bar and time to zero.
                        case Preparing:
                            // Set now playing text if available
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            // Change play/pause button
                            updatePlayPauseButtons(true);
                            // The blink may have left the time label invisible, so it is stopped
                            // and the label forced visible before playback continues.
                            if (blinkController != null) {
                                if (currentTimeView != null) {
                                    blinkController.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            // Clear seek bar and time display
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // Stopped resets the seek bar and time, shows the play button and stops
                        // blinking.
                        case Stopped:
                            // Clear seek bar and time display
                            if (seekBar == null) {
                                // onStop nulls seekBar, so it is looked up again here before being
                                // reset.
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            // Change play/pause button
                            updatePlayPauseButtons(false);
                            if (blinkController != null) {
                                if (currentTimeView != null) {
                                    blinkController.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            // Clear now playing text if current status is not "no track"
                            if (statusText != null) {
                                // The "no track" status is kept on screen; any other title is
                                // cleared when playback stops.
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        // Playing calls updateSeekBar, which sets the duration, the total time and
                        // starts the one-second progress loop.
                        case Playing:
                            // Set total time
                            updateSeekBar();
                            // Set play/pause buttons
                            updatePlayPauseButtons(true);
                            if (blinkController != null) {
                                if (currentTimeView != null) {
                                    blinkController.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        // Paused shows the play button and starts blinking the current time label
                        // until another state stops it.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkController != null) {
                                blinkController.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn so each row can reflect the new playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position uses the same scale as the seek bar, whose max
                        // updateSeekBar takes from getDuration, and TimeFormatter turns it into
                        // the time label.
                        int newPosition = intent.getIntExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(newPosition);
                        setCurrentTime(TimeFormatter.format(newPosition));
                    }
                } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text shows the "no track" string; a non-empty text
                    // arriving while the service is stopped is blanked unless the screen already
                    // shows "no track". Example: stopped, status "Song A", text "Song B" gives an
                    // empty title.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.ERROR".equals(action)) {
                    // A missing message leaves the title unchanged.
                    String message = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    // Broadcast receiver for the cache service
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Broadcast receiver that listens to the SetRingtoneService
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Broadcast receiver that listens to the play list data manager
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the playlist manager's broadcasts: a loaded or expanded playlist replaces the
         * shown one and is pushed to the service, a missing one triggers an expand, and an
         * expansion error stops the refresh spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // isCurrent ends false when there is no service, or when the service has a playlist
            // that is not the same as ours; a service with no playlist at all keeps it true.
            boolean isCurrent = true;
            Playlist activePlaylist;
            if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203575.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    isCurrent = false;
                }
                // The modes are read before the playlist is replaced so the new instance gets the
                // stored modes rather than the ones it was built with.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                // Get new playlist
                activePlaylist = Audio203575_PlaylistManager.getCurrentPlaylist();
                // A null result from the manager leaves the old playlist, adapter and service
                // untouched.
                if (activePlaylist != null) {
                    playlist = activePlaylist;

                    // Restore repeat and shuffle mode
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // Update service with new playlist
                    updateServicePlaylist(playlist);
                    updateListAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist, now carrying the restored modes, is handed back to the
                    // manager to be saved.
                    savePlaylist();

                    // Update the service if applicable
                    if (isCurrent) {
                        // When the service was playing this playlist, it now holds the new
                        // instance from the start index 0.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Update total time
                    updateSeekBar();

                    // A paused service on this playlist restarts the blink, since the new list
                    // gives no state broadcast of its own.
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkController != null) {
                                    blinkController.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203575.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist was usable, so the list is expanded from the resource arrays;
                // expandPlaylist also starts the spinner.
                expandPlaylist();
            } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203575.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as PLAYLIST_LOADED, but with no save here, since expandPlaylist
                // already asks the manager to save after expanding.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    isCurrent = false;
                }
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                // Get new playlist
                activePlaylist = Audio203575_PlaylistManager.getCurrentPlaylist();
                if (activePlaylist != null) {
                    playlist = activePlaylist;

                    // Restore repeat and shuffle mode
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // Update service with new playlist
                    updateServicePlaylist(playlist);
                    updateListAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Update the service if applicable
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stop refresh spinner
                stopRefreshSpinner();
            } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203575.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203575.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws if the status name is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING has an effect here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Stop refresh spinner
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Background task that fixes the cache status of the playlist's items
    final class CacheUpdateTask extends AsyncTask {
        /**
         * Every field the task reads goes through owner, so it must be set before execute; a null
         * owner fails on the first dereference.
         */
        Audio203575 owner;

        /**
         * Walks the playlist on a background thread, correcting each item's cache record against
         * the files and the player, and returns whether any record changed so onPostExecute can
         * redraw.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean listNeedsRefresh = false;

            if (owner.playlist != null && owner.cacheService != null) {
                // Both cache policies are read once per run and applied to every item.
                boolean alwaysCache = CachePolicy.isCachingEnabled();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    // Get the current item in case we're currently streaming
                    boolean isCurrentPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item is used so no row
                    // counts as the current one.
                    AudioItem currentItem = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    // Loop through the entire play list and compare the current items
                    int max = owner.playlist.size();
                    // Cancellation is checked before every item, so cancel(true) from onStop stops
                    // the loop early.
                    for (int i = 0; i < max && !isCancelled(); i++) {
                        // Get an audio item from the current play list
                        AudioItem listItem = owner.playlist.getItem(i);
                        if (listItem != null) {
                            // Get URI and compare with the current item (which may be an empty item)
                            String uri = listItem.uri;
                            boolean isCurrentItem = listItem.isSameTrack(currentItem);

                            // If the file associated with the item's URI is in the cache
                            if (owner.cacheService.isAvailable(uri)) {
                                // Get the cache item
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                // Items marked as complete should have a cache file
                                if (cacheItem.complete && !(alwaysCache && owner.cacheService != null && uri != null && uri.length() > 0 && new File(owner.cacheService.getPath(uri)).exists())) {
                                    owner.cacheService.setComplete(uri, false);
                                    listNeedsRefresh = true;
                                }
                                // Check the cache item's state against the current item
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued item is resumed only in auto download mode and only if
                                // it is downloadable and not a live stream.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    // Resume download if in auto download mode
                                    if (listItem.isDownloadable()) {
                                        if (!listItem.type.isLive()) {
                                            owner.cacheService.download(listItem.uri, false, false);
                                        }
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)) {
                                    // If the item is marked as playing but is not the current item
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        listNeedsRefresh = true;
                                    }
                                }
                            }

                            // The current item takes the player's state: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and no change otherwise.
                            if (isCurrentPlaylist && isCurrentItem) {
                                // Mark the current item with the player's state
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        // Streaming
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        listNeedsRefresh = true;
                                    } else {
                                        // Playing
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        listNeedsRefresh = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    // Paused
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    listNeedsRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Loop through the entire play list
                    int max = owner.playlist.size();
                    for (int i = 0; i < max && !isCancelled(); i++) {
                        // Get an audio item from the current play list
                        AudioItem listItem = owner.playlist.getItem(i);
                        if (listItem != null) {
                            String uri = listItem.uri;
                            // If the file associated with the item's URI is in the cache, check that it is still there
                            if (owner.cacheService.isAvailable(uri)) {
                                // Get the cache item
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                // Items marked as complete should have a cache file
                                if (cacheItem.complete && !(alwaysCache && owner.cacheService != null && uri != null && uri.length() > 0 && new File(owner.cacheService.getPath(uri)).exists())) {
                                    owner.cacheService.setComplete(uri, false);
                                    listNeedsRefresh = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed because the raw AsyncTask returns Object; onPostExecute casts it back.
            return new Boolean(listNeedsRefresh);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread after doInBackground; rows are redrawn only when a record
            // changed and the task was not cancelled.
            Boolean listNeedsRefresh = (Boolean) result;
            if (!isCancelled()) {
                if (listNeedsRefresh && owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // Gate used across the class: false with no service, no playlist, or when the service
        // holds a playlist that is not the same as ours.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API 23 writing system settings needs no grant, so true; from API 23 it reflects
     * Settings.System.canWrite for this app.
     */
    private boolean canWriteSettings() {
        boolean retValue = true;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (!android.provider.Settings.System.canWrite(this)) {
                retValue = false;
            }
        }

        return retValue;
    }

    /**
     * Defaults to true when no TelephonyManager is available; false only when the phone type is
     * PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        boolean retValue = true;

        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                retValue = false;
            }
        }

        return retValue;
    }

    /**
     * Stores the pending request, then asks the user to open the system write-settings screen;
     * onActivityResult continues the request on return, while Cancel, dismissal or any other
     * choice clears it.
     */
    private void requestWriteSettings(final int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int choice) {
                switch (choice) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // The package URI opens the write-settings page for this app's package
                        // directly.
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons, so it tells them apart by the choice value; dismissing
        // the dialog goes to the separate cancel listener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * With no refresh menu item yet, the request is remembered in progressWhenReady and
     * onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Always clears progressWhenReady, so a stop cancels a spinner that was still waiting for the
     * menu.
     */
    void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWhenReady = false;
    }

    /**
     * Null and empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    private boolean isNewBadHtml(String htmlBody) {
        // True only for a non-null text differing from lastBadHtml; while lastBadHtml is null, any
        // non-null URI counts as new.
        return htmlBody != null && !htmlBody.equals(lastBadHtml);
    }

    // Play a track in the current playlist
    private void playTrack(int position) {
        // The list's index is moved before the service is told, so the service receives a playlist
        // already pointing at the chosen track.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // The row is read from the adapter; a missing adapter or item means nothing is played.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null) {
            // Send intent to start media service and play a track
            if (audioService != null) {
                // The playlist is set on the service before the play intent, whose TRACK_INDEX
                // extra picks the row; startService keeps the service running independently of the
                // binding.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.TRACK_INDEX", position);
                startService(intent);

                // Forget the track title view
                trackTitleView = null;

                // Bind to the service
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        // Each entry uses the row position as its item id and an action number as its group id,
        // which onContextItemSelected reads back; nothing is added for an invalid position.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);
                    contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also requires telephony, since setRingtoneForTrack refuses
                // ringtones without it.
                if (allowRingtone) {
                    if (hasTelephony()) {
                        contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (allowNotification) {
                    contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (allowAlarm) {
                    contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (allowShare) {
                    contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Dispatches on the group id and treats the item id as the row position; an id of -1 and
     * unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handle available context menu items
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // For groups 1 to 3, write-settings access decides between starting the sound
                // request now and first asking for it through requestWriteSettings.
                case 1: // Ringtone
                    if (allowRingtone) {
                        if (canWriteSettings()) {
                            requestSetSound(SET_RINGTONE, position);
                        } else {
                            requestWriteSettings(SET_RINGTONE, position);
                        }
                    }
                    break;
                case 2: // Notification
                    if (allowNotification) {
                        if (canWriteSettings()) {
                            requestSetSound(SET_NOTIFICATION, position);
                        } else {
                            requestWriteSettings(SET_NOTIFICATION, position);
                        }
                    }
                    break;
                case 3: // Alarm
                    if (allowAlarm) {
                        if (canWriteSettings()) {
                            requestSetSound(SET_ALARM, position);
                        } else {
                            requestWriteSettings(SET_ALARM, position);
                        }
                    }
                    break;
                // Shares formatNowPlaying text for the row, or a "listening to" line with the app
                // name when that text is empty; missing playlist or item shows an error toast
                // instead.
                case 4:
                    if (allowShare) {
                        // Send share intent
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String nowPlayingText = formatNowPlaying(audioItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6: // Track info
                    if (playlist != null) {
                        // Get the audio item at the selected position
                        AudioItem audioItem = playlist.getItem(position);
                        // The item is remembered before showDialog(3); onPrepareDialog for that id
                        // starts the background load.
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            gettingTrackInfoItem = audioItem;
                            // Show the "getting track info" dialog
                            showDialog(3);
                        }
                    }
                    break;
                // Downloads and plays the row; the third download argument matches the AUTOPLAY
                // extra used when the cache service is not bound and an intent is sent instead.
                // Live and non-downloadable items are skipped.
                case 11: // Download
                    if (playlist != null) {
                        // Get the audio item at the selected position
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true);
                                } else {
                                    // Queue a download using the caching service
                                    Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.action.DOWNLOAD", null, Audio203575.this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                // Same as group 11 but with autoplay off in both the direct call and the intent.
                case 12: // Download without playing
                    if (playlist != null) {
                        // Get the audio item at the selected position
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, false);
                                } else {
                                    // Queue a download using the caching service
                                    Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.action.DOWNLOAD", null, Audio203575.this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 13: // Cancel download
                    // Cancelling needs a bound cache service; without one nothing happens.
                    if (playlist != null && cacheService != null) {
                        // Get the audio item at the selected position
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Cancel the download
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen row through playTrack.
                case 14: // Play
                    // Play the selected track, which may not be the current track
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15: // Move
                    // Play the selected track, which may not be the current track
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause is sent only when the service is playing this playlist and the row is its
                // current index; startIndex and autoplay are reset first.
                case 16: // Pause
                    // Pause if and only if the selected item is the current item
                    boolean moved = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                moved = true;
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                            }
                        }
                        if (moved) {
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                // Stop follows the same current-row rule as pause; moved is reused from the pause
                // case.
                case 17: // Stop
                    // Stop if and only if the selected item is the current item
                    moved = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                moved = true;
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                            }
                        }
                        if (moved) {
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                // For the current row the player seeks to 0 and the cached size for its URI is set
                // to 0; for any other row only the size is reset, and only when the cache service
                // is bound. Rows are redrawn when either happened.
                case 18: // Delete all
                    // Stop if and only if the selected item is the current item
                    moved = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                moved = true;
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setSize(playlist.getUri(position), 0);
                                }
                            }
                        }
                        if (!moved) {
                            if (cacheService != null) {
                                cacheService.setSize(playlist.getUri(position), 0);
                                moved = true;
                            }
                        }
                        if (moved) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the row's cached file directly when bound, otherwise asks
                // AudioCacheService through a DELETE intent.
                case 19: // Delete
                    if (playlist != null) {
                        // Get the audio item at the selected position
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Remove the file from the cache
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                // Queue a delete using the caching service
                                Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.action.DELETE", null, Audio203575.this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    private void setRingtoneForTrack(int trackIndex, int ringtoneType) {
        // Setting a sound needs mounted external storage, a playlist, a valid index, a non-live
        // item and, for ringtones, telephony; each failure shows its own toast and the work goes
        // to SetRingtoneService with item, folder and type.
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(Audio203575.this, SetRingtoneService.class);
                            intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Labels the RingtoneManager type for toasts; any other value throws IllegalArgumentException,
     * and every caller here passes one of the three constants.
     */
    private String getTypeLabel(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    private void requestSetSound(final int requestCode, int trackIndex) {
        // The pending fields are set before the permission check so a later permission result or
        // dialog can reuse them; they are cleared only when the work runs now.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case SET_RINGTONE:
                    setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION:
                    setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM:
                    setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } else {
            // When Android says a rationale should be shown, a confirm dialog explains it before
            // the request; otherwise the request is made at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int choice) {
                        switch (choice) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode still equals the requestCode passed in at
                                // this point, so the result arrives under the same SET_* code.
                                ActivityCompat.requestPermissions(Audio203575.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The track index comes from pendingTrackIndex, which is why the pending fields are saved
        // across recreation; an empty grant array counts as a denial.
        switch (requestCode) {
            case SET_RINGTONE:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;
            case SET_NOTIFICATION:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;
            case SET_ALARM:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, including results passed to the
        // superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Updates the seek bar and time once, then reposts itself after 1000 ms while the service is
     * playing; since onStop nulls seekBar, a run after stop does nothing and the loop ends.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 shows 0:00 as the time.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        String timeText = TimeFormatter.format(seekPosition);
                        setCurrentTime(timeText);
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Blinks the current time display while paused
    private BlinkController blinkController = new BlinkController(new Runnable() {
        // Each run toggles the current time label once using blinkVisible; BlinkController decides
        // when runs happen between start and stop.
        @Override
        public void run() {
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

    private static String getEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_" + "event";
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio203575_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the write-settings screen, a granted permission resumes the waiting request
        // through requestSetSound, which checks storage permission next; a denial drops it.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSetSound(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Control buttons: play sends the playlist's current index, pause and stop go straight to
        // the service, and prev and next go through the service only when it plays this playlist.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist the track index is 0.
                    intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, Audio203575.this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio203575.this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, Audio203575.this, audioService.getClass()));
                } else {
                    // When the service is on another playlist or absent, prev and next only move
                    // this list's current index and redraw the rows.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio203575.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, Audio203575.this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio203575.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, and any mode other
                // than SEQUENTIAL turns shuffle off.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // toasting each new mode.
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

    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        // The mode is applied to this playlist and, separately, to the service's playlist;
        // entering SHUFFLE reorders both.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = true;
                if (playlist != null) {
                    // When the service's playlist equals this one it was already shuffled above,
                    // so it is not shuffled a second time.
                    if (p.equals(playlist)) {
                        shuffle = false;
                    }
                }
                if (shuffle) {
                    p.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // The mode is stored by name under PLAYLIST_MODE; commit writes synchronously, so
        // getShuffleMode reads the new value right away.
        SharedPreferences prefs = getSharedPreferences("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Repeat mode goes to the service and the playlist, then is stored under REPEAT_MODE in
        // the same preferences file as the shuffle mode.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SHUFFLE only tints the existing drawable; the other cases also reset the drawable to the
        // plain shuffle icon.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon,
        // told apart by the active or inactive tint.
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The stored name wins, with SEQUENTIAL as the default; the playlist and service fallbacks
        // run only if the preferences object is null. A stored name that is no longer a constant
        // makes valueOf throw.
        Playlist.ShuffleMode defaultMode = null;
        SharedPreferences prefs = getSharedPreferences("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            defaultMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (defaultMode == null) {
            if (playlist != null) {
                defaultMode = playlist.shuffleMode;
            } else if (audioService != null) {
                defaultMode = audioService.getShuffleMode();
            } else {
                defaultMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return defaultMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same lookup as getShuffleMode under REPEAT_MODE, defaulting to OFF.
        Playlist.RepeatMode defaultMode = null;
        SharedPreferences prefs = getSharedPreferences("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            defaultMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (defaultMode == null) {
            if (playlist != null) {
                defaultMode = playlist.repeatMode;
            } else if (audioService != null) {
                defaultMode = audioService.getRepeatMode();
            } else {
                defaultMode = Playlist.RepeatMode.OFF;
            }
        }
        return defaultMode;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;

        // Dialog 2 shows the collected track info and dialog 3 is the indeterminate "getting track
        // info" progress; other ids go to the superclass.
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill its fields and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dlg = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Both OK and cancel clear showingTrackInfo so the dialog is not
                                // shown again after recreation.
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
            case 3:
                dlg = new ProgressDialog(this);
                ((ProgressDialog) dlg).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dlg).setIndeterminate(true);
                ((ProgressDialog) dlg).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running loader, drops the
                        // references and removes dialog 3 so the next showDialog(3) builds it
                        // afresh.
                        if (trackInfoTask != null) {
                            // Cancel retrieval
                            trackInfoTask.cancel(true);
                            // Remove references
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            // Dismiss the dialog
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dlg = super.onCreateDialog(id);
                break;
        }

        return dlg;
    }

    @Override
    protected void onDestroy() {
        // A running track-info loader is cancelled and the service reference dropped so neither
        // outlives the activity.
        super.onDestroy();
        // Cancel the track info retrieval task
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is shown as an action when allowed and removed otherwise; the refresh
        // item is kept only when needRefresh is set.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Only display the share action if allowed
        if (showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);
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

        // Show the refresh item if necessary
        if (needRefresh) {
            // The refresh item is remembered here, and a spinner requested before the menu existed
            // is started now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Show the options menu
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle menu items leave handled false, so the superclass also sees them; the repeat
        // items count as handled only when a playlist exists.
        boolean handled = false;

        // Handle optional action bar items
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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
            case R.id.share: {
                // Prefers the service's track: "listening to" plus its title unless it is empty or
                // the "no track" string, then a space and the URI for a remote item. Without a
                // service track, the playlist's current item is formatted; an empty result falls
                // back to the app name.
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null) {
                        if (title.length() > 0) {
                            if (!title.equals(getString(R.string.no_track))) {
                                nowPlayingText = getString(R.string.listening_to, title);
                            }
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (nowPlayingText.length() > 0) {
                                nowPlayingText += " ";
                            }
                            nowPlayingText += audioItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = formatNowPlaying(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.goto_current_track:
                // This action always shows the "no current track" message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Save the current scroll position
                saveListState();
                // Expand the current playlist and update the refresh option's state
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle and repeat submenu entries matching the stored modes each time the
        // menu opens.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem item = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int resId;
                switch (mode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = subMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled from the track-info fields only while showingTrackInfo is set; each
        // section's heading, line and text are shown together or all hidden.
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    // Title
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // Artist
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    // Album
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    // Year
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    // Shoutcast
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    // Description
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The scroll restore is posted so it runs after the description text
                            // has been laid out.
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
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the info fetch for gettingTrackInfoItem: stream metadata for live
            // items, file header data otherwise, and a posted "no track" dialog when no item is
            // set.
            final AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                if (item.type.isLive()) {
                    // Get track info from the stream server
                    if (isNewBadHtml(item.uri)) {
                        gettingTrackInfoItem = item;
                        TrackLoader.LoadListener listener = new Audio203575LoadListener(this, item);
                        // Use a task to retrieve the info in the background
                        TrackLoader loader = new TrackLoader(listener);
                        trackInfoTask = loader;
                        loader.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    gettingTrackInfoItem = item;
                    // Get track info from file header
                    TrackInfoListener listener = new Audio203575TrackInfoListener(this, item);
                    // Asset tracks are read through a file descriptor opened from the app's
                    // assets.
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String uri = item.uri;
                            // playlist is still null when the item was restored after recreation
                            // and the playlist is loading; the folder then counts as null.
                            // Example: folder "tracks" and uri "a.mp3" give "tracks/a.mp3". A null
                            // or empty folder uses the uri alone.
                            String playlistFolder = playlist != null ? playlist.folder : null;
                            String fullPath = uri;
                            if (playlistFolder != null) {
                                if (!"".equals(playlistFolder)) {
                                    fullPath = playlistFolder + "/" + uri;
                                }
                            }
                            // openFd throws IOException when the asset cannot be opened; the
                            // handler below then shows the dialog without metadata.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            // Show the track info without metadata on the main UI thread
                            if (handler != null) {
                                handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                showTrackInfo(item, TrackInfo2.empty());
                                            }
                                        }
                                );
                            }
                        }
                    } else {
                        // Non-asset tracks are read by FileMetadataTask from the item URI.
                        FileMetadataTask task = new FileMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Show the "no track info" message on the main UI thread
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // With no item, dialog 2 shows only the "no track" title and every
                            // other section is hidden because it is empty.
                            trackInfoTitle = getString(R.string.no_track);
                            trackInfoAlbum = "";
                            trackInfoArtist = "";
                            trackInfoYear = "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = "";
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    });
                }
            }
        }
    }

    /**
     * Drops the loader references at once, then posts the UI work to the handler so it runs on its
     * thread whichever thread the listener calls from.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                            @Override
                            public void run() {

                                // The progress dialog is removed before dialog 2 is shown.
                                removeDialog(3);

                                // A null info or the TrackInfo2.empty() instance gives only the
                                // item title and no trackInfoShoutcast section.
                                if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                                    String newLine = System.getProperty("line.separator");

                                    // Example: item title "Radio" and song title "Tune" give
                                    // "Radio", two line separators, then "Tune"; an empty song
                                    // title leaves just "Radio".
                                    if (trackInfo.getSongTitle().length() > 0) {
                                        trackInfoTitle = item.title + newLine + newLine + trackInfo.getSongTitle();
                                    } else {
                                        trackInfoTitle = item.title;
                                    }
                                    // Builds five lines: online or offline status, current and
                                    // unique listeners, peak listeners, max listeners and bitrate,
                                    // joined by the system line separator.
                                    trackInfoShoutcast = (trackInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine
                                            + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newLine
                                            + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newLine
                                            + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newLine
                                            + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                                } else {
                                    trackInfoTitle = item.title;
                                    trackInfoShoutcast = "";
                                }
                                // Artist, album and year are cleared, so their sections stay
                                // hidden; the description comes from the item.
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                                isNewBadHtml(item.uri);
                            }
                        }
            );
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause; retainingInstance is reset so only a later
        // onRetainCustomNonConfigurationInstance sets it again.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists act on restart: an EXPANDED status re-expands, and a SAVED
        // status reloads with a maximum age of 86,400,000 ms, which is 24 hours.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio203575_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Expand the current playlist and update the refresh option's state
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void saveListState() {
        int currentIndex;

        // Stores the first fully visible row, using 0 when none is fully visible, plus the
        // playlist's playback state and current index, in this activity's private preferences.
        if (layoutManager != null) {
            currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == -1) {
                currentIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {

                    editor.putInt("listIndex", currentIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set the flag to indicate we are doing a non-configuration change
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every key written here is read back in onCreate under the same name, so a renamed key
        // silently loses that state.
        super.onSaveInstanceState(outState);

        // Task info retrieval
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        // Track info view (dialog)
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog scroll is captured only while the track-info dialog is showing; otherwise
        // onCreate restores 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Refresh indicator
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Status text
        outState.putString("StatusText", statusText);
        // Pending sound request
        outState.putInt("PendingRequestCode", pendingRequestCode);
        outState.putInt("PendingTrackIndex", pendingTrackIndex);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: controls and the list are set up before state is restored, because
        // restoring the status text writes into the title view and loading can create the adapter.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio203575_activity_title);

        // Inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set up the control buttons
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

        // Set up the track list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Sets a linear layout manager on the list, which the scroll save and restore code depends
        // on.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // Restore state
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // trackInfoPending is true when a fetch was in progress or the dialog was showing; it
            // makes the load below pass a maximum age of 0.
            boolean wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = gettingTrackInfoItem != null || wasShowingTrackInfo;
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
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
        } else {
            trackInfoPending = false;
        }
        // refreshPending is set only on a fresh start; once both the list and the service are
        // ready, updateListAdapter or onServiceConnected plays track 0 if the service is stopped,
        // or paused on another playlist, then clears it.
        refreshPending = savedInstanceState == null;

        // Load or build the playlist
        if (!Audio203575_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio203575_track_types, R.array.Audio203575_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Using the same key in expandPlaylist keeps the built and expanded lists tied to
                // one identity.
                builder.key = "Audio203575/playlist_678891_341420_203575";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio203575_track_files,
                        R.array.Audio203575_track_titles, R.array.Audio203575_track_descriptions,
                        R.array.Audio203575_track_types);
                trackBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.className = getClass().getName();
                playlist = trackBuilder.build();
                updateListAdapter();
            }
        } else {
            // A load is already running: the expandable flags are recomputed only on a fresh
            // start, and the spinner starts if the manager is expanding.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio203575_track_types, R.array.Audio203575_track_files);
            }
            if (Audio203575_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 means no swatch yet, so colors come from the toolbar theme until onToolbarSwatchReady
        // supplies one.
        applyToolbarColors(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Refreshes the player type, binds AudioService once, registers the three receivers, then
        // refreshes the seek bar.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound) {
            if (!serviceBindRequested) {
                serviceBindRequested = true;
                // The START action binds with BIND_AUTO_CREATE, so the service is created if it is
                // not running; onServiceConnected finishes the setup.
                Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.audio.action.START", null, Audio203575.this, AudioService.class);
                intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.PLAYER_TYPE", 0);
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }

        if (audioServiceReceiver == null) {
            // Set up the action filter
            IntentFilter filter = new IntentFilter("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.STATE_CHANGED");
            filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.POSITION_CHANGED");
            filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.TRACK_CHANGED");
            filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiate the broadcast receiver and register it
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            // Set up the action filter
            IntentFilter filter = new IntentFilter("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiate the broadcast receiver and register it
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Set up the action filter
            IntentFilter filter = new IntentFilter("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203575.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203575.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203575.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203575.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203575.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiate the broadcast receiver and register it
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving, cancels the cache
        // task, unbinds, stops blinking, unregisters receivers and drops view references.
        super.onStop();

        // Save playlist if necessary
        if (playlistExpandable) {
            if (!Audio203575_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // unbindService is called after a bind request even if the connection never arrived,
        // matching the earlier bindService call.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Stop blinking; onServiceConnected starts it again if the service is still paused.
        if (blinkController != null) {
            // Blinking stops here; onServiceConnected starts it again if the service is still
            // paused on this playlist.
            if (currentTimeView != null) {
                blinkController.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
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

        // Dispose of view references
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // A -1 toolbar color means none was found and the controls keep their background; the text
        // color is still applied.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    private void applyToolbarColors(int toolbarTextColor) {
        // -1 asks for a theme-derived active color; if the toolbar has no theme the active color
        // keeps its previous value.
        if (toolbarTextColor == -1) {
            // Swatch not ready: derive the color from the toolbar theme if there is one
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, toolbarThemeId);
                activeColor = ThemeUtils.getTextColor(themedContext);
            }
        } else {
            activeColor = toolbarTextColor;
        }

        // Inactive color falls back to the active color if the toolbar is not themed
        inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, toolbarThemeId);
            inactiveColor = ThemeUtils.getInactiveColor(themedContext, activeColor);
        }

        ImageView indicator = (ImageView) findViewById(R.id.play);
        if (indicator != null) {
            indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        indicator = (ImageView) findViewById(R.id.pause);
        if (indicator != null) {
            indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(activeColor);
        }
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(activeColor);
        }
        ImageView btn = (ImageView) findViewById(R.id.prev);
        if (btn != null) {
            btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView) findViewById(R.id.next);
        if (btn != null) {
            btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat get the inactive tint here; updateShuffleIndicator and
        // updateRepeatIndicator later apply the mode-specific tint.
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(activeColor);
        }
    }

    private void setCurrentTime(String currentTime) {
        // Looks the label up lazily and caches it; nothing is set if the layout has no such view.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setTrackTitle(String title) {
        // statusText records every title, including empty ones, so it is saved across recreation
        // and compared with the "no track" string by the receiver.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // A true flag counts only if the service is playing this playlist, so playback of another
        // list still shows the play button; exactly one of play and pause is visible.
        boolean isPlayingCurrentPlay = isPlaying;
        if (isPlaying) {
            isPlayingCurrentPlay = isPlayingCurrentPlaylist();
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlayingCurrentPlay ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlayingCurrentPlay ? View.VISIBLE : View.GONE);
        }
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Takes the service from the binder's reference and marks it bound before the seek bar
            // refresh, which needs both the service and the playlist.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // Start blinking the current time display when paused on this playlist
            if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // A service with a non-empty playlist keeps it; if it matches ours, this activity
                // adopts the service's instance so both share one object, and a different list is
                // left alone. An empty or missing service list receives ours.
                if (p != null && p.size() != 0) {
                    // Compare with current list
                    if (playlist.isSameAs(p)) {
                        // Already same
                        playlist = p;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    // Set current list
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                if (refreshPending) {
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                    // Reads as stopped, or paused on another playlist. Example: paused on this
                    // same playlist gives no automatic play; stopped always plays track 0.
                    if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                        playTrack(0);
                    }
                    refreshPending = false;
                }
            }

            // The indicators are set here because applyToolbarColors gave both the inactive tint.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference, which onDestroy
            // later drops.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Once connected, the cache service is switched to this activity's own cache file.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            String cacheName = "Audio203575_cache.dat";
            cacheService.switchCache(cacheName);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clears the bound flag and drops cacheStore; cacheService keeps its last reference.
            cacheBound = false;
            cacheStore = null;
        }
    };

    /**
     * Builds the now-playing text. Example: title "Song", artist "A", no album and year "1999"
     * give "Song (A, 1999)". A missing title falls back to the URI. The URI is appended after a
     * titled item only when shouldShowUri allows it. A non-empty result is wrapped in
     * listening_to; an empty one is returned as "", so callers fall back to the app name.
     */
    private String formatNowPlaying(AudioItem audioItem) {
        String itemTextValue = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                itemTextValue = title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    itemTextValue += " (";
                    if (hasArtist) {
                        itemTextValue += artist;
                        if (hasAlbum) {
                            itemTextValue += ", " + album;
                        }
                        if (hasYear) {
                            itemTextValue += ", " + year;
                        }
                    } else if (hasAlbum) {
                        itemTextValue += album;
                        if (hasYear) {
                            itemTextValue += ", " + year;
                        }
                    } else if (hasYear) {
                        itemTextValue += year;
                    }
                    itemTextValue += ")";
                }
                // Only remote items get the URI appended, after a space. Example: remote item
                // "Song" at URI U gives "Song U" inside listening_to.
                if (audioItem.isRemote()) {
                    if (itemTextValue.length() > 0) {
                        itemTextValue += " ";
                    }
                    itemTextValue += audioItem.uri;
                }
            } else {
                // An untitled item uses its URI; an untitled item with no URI gives the empty
                // result.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    itemTextValue = audioItem.uri;
                }
            }
        }
        String nowPlayingText = itemTextValue.length() > 0 ? getString(R.string.listening_to, itemTextValue) : "";
        return nowPlayingText;
    }

    private void expandPlaylist() {
        // Sends an EXPAND request with the resource array ids, the playlist file name and a
        // save-after-expanding flag, then starts the spinner; PLAYLIST_EXPANDED later delivers the
        // result.
        Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203575.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio203575_PlaylistManager.class);

        // An empty playlist with the same key and the stored modes is registered with the manager
        // before the service is started.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio203575/playlist_678891_341420_203575";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;

        // Restore repeat and shuffle mode
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();

        builder.className = getClass().getName();

        Audio203575_PlaylistManager.setCurrentPlaylist(builder.build());

        // Save play list resources to extras
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILES_RES_ID", R.array.Audio203575_track_files);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio203575_track_titles);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio203575_track_descriptions);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio203575_track_types);

        // File used to store the playlist
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME", "Audio203575_playlist.json");

        // Set to save after expanding
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    // Set or refresh the track list adapter and restore the scroll position
    private void updateListAdapter() {
        // Creates the adapter on the first call and later only swaps its playlist, then scrolls to
        // the saved listIndex and, if refreshPending, applies the same first-track autoplay rule
        // as onServiceConnected.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio203575));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (refreshPending && playlist != null && audioService != null) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    // Hand a new playlist to the service, keeping the current track where possible
    private void updateServicePlaylist(Playlist newPlaylist) {
        // If the service plays some other playlist object that is not the same as the new list, it
        // is left untouched. Otherwise the new list's index is set to the service's current track,
        // found by the service index when it still matches, else by item, then by URI. Example:
        // current item at index 4 in the old list, moved to 2 in the new one, gives index 2.
        if (audioService != null && newPlaylist != null) {
            Playlist p = audioService.getPlaylist();
            if (p != null) {
                if (!p.equals(playlist)) {
                    if (!p.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = p.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(p.getItem(index), audioService.getCurrentItem())) {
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's state so later saves record it.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void updateSeekBar() {
        // Looks the seek bar up again on each call; controls are enabled only while the service
        // plays this playlist, otherwise disabled.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                // Set seek bar state
                seekBar.setEnabled(true);
                // With a track loaded, max, current time and total time come from the service, a
                // -1 value shows 0:00, and the progress loop starts if playing; without a track
                // the bar is reset to 0.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Set current time
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        String timeText = TimeFormatter.format(seekPosition);
                        setCurrentTime(timeText);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // Set total time
                    seekPosition = audioService.getDuration();
                    if (seekPosition != -1) {
                        String timeText = TimeFormatter.format(seekPosition);
                        setTotalTime(timeText);
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is set on every call; user drags seek only when the service plays
                // this playlist, but the time label follows the drag whenever a service exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(position);
                                }
                                String timeText = TimeFormatter.format(position);
                                setCurrentTime(timeText);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Update the play/pause buttons based on the current state
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void savePlaylist() {
        // Use the play list manager
        Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203575.PlaylistManager.action.SAVE", null, Audio203575.this, Audio203575_PlaylistManager.class);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME", "Audio203575_playlist.json");
        Audio203575_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startPlaylistLoad(long maxAgeMillis) {
        // Sends a LOAD request with the playlist file name and the maximum age in milliseconds;
        // the manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203575.PlaylistManager.action.LOAD", null, this, Audio203575_PlaylistManager.class);

        // Name of the file the playlist is stored in
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME", "Audio203575_playlist.json");
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }
}
