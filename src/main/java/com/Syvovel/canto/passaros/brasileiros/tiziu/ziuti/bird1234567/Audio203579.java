/*
 * Shows a list of audio tracks defined in resource arrays, plays them through a bound
 * AudioService, and keeps a seek bar, time labels, title, play/pause and shuffle/repeat controls
 * in step with that service. The playlist is either built directly from the arrays in onCreate or,
 * when expandable, loaded, expanded and saved by Audio203579_PlaylistManager, which hands
 * playlists over through its static current playlist and answers with broadcasts that
 * PlaylistManagerReceiver applies. Playback broadcasts reach AudioServiceReceiver, which acts only
 * while the service holds a playlist matching this screen's own. The player binding and all
 * receivers are set up in onStart and released in onStop. Per-track context menus set sounds
 * behind a write-settings step and then a storage-permission step, with the pending choice parked
 * in two fields, and load track details through background tasks shown in dialog 3 (progress) and
 * dialog 2 (details).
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
 * The activity is its own click listener for the music control buttons and is passed three times
 * as `this` to AudioListAdapter, once as context and once for each listener role, so row taps and
 * row context menus come back to onItemClick and onCreateItemContextMenu.
 */
public class Audio203579 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.OnItemContextMenuListener {
    // Checks whether the activity's parent is reachable
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

    // App label
    int appNameId = -1;

    // Permissions handling
    private int pendingPermissionRequest = -1;
    /**
     * While a permission step is in progress, pendingPermissionRequest holds the sound type (1 to
     * 3) and pendingTrackIndex holds the track position. -1 in both means nothing is
     * pending.
     */
    private int pendingTrackIndex = -1;

    // Playback options
    private PlayerType playerType = PlayerType.STREAM;

    // UI
    private ImageButton playButton;
    /**
     * Both buttons are found on first use in onCreate or updatePlayPauseButtons;
     * updatePlayPauseButtons keeps exactly one of the two visible, hiding play while the current
     * playlist is playing and hiding pause otherwise.
     */
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * A single Toast is created on the first showToast call and reused afterwards, so a new
     * message replaces the text of the shown toast instead of queuing another one.
     */
    private Toast toast = null;
    /**
     * Start value only; applyColorTheme replaces it in onCreate and again from
     * onToolbarSwatchReady, and it tints play, pause, prev, next, the title, both time labels and
     * the shuffle/repeat icons when their mode is active.
     */
    private int defaultTint = -536870913;
    /**
     * Tint for shuffle and repeat icons in their inactive state; applyColorTheme sets it equal to
     * defaultTint and then, when the toolbar theme attribute resolves, replaces it with the value
     * from ThemeUtils.getInactiveColor.
     */
    private int defaultIconTint = -536870913;
    /**
     * Created as a field initializer on the main thread, so runnables posted to it run on the UI
     * thread; the track info paths use it to remove dialog 3, show toasts and show dialog 2.
     */
    private final Handler mainHandler = new Handler();

    // Cache store
    private AudioCacheStore cacheStore;

    // Audio service
    private boolean serviceBound = false;
    /**
     * Set just before bindService and cleared only in onStop, so while a connection is pending or
     * live onStart does not bind a second time.
     */
    private boolean serviceBindRequested = false;
    private AudioService audioService;
    /**
     * On connect, the service playlist is aligned with this screen's playlist before playback
     * controls are refreshed, so the controls always read the service after it holds the right
     * list.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder whose serviceReference yields the AudioService;
            // the flag is set only after the reference is stored because updateSeekBar reads
            // audioService next.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Refreshes seek bar range, position, time labels and play/pause visibility from the
            // service now that it is reachable.
            updateSeekBar();

            // A service already paused stops the flashing of the current time label, which the
            // Preparing, Playing and Stopped broadcasts otherwise start.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.stop();
                }
            }

            // With an empty or missing service playlist, this screen's playlist is handed over
            // with start index 0 and autoplay off, so the service is ready for it without starting
            // playback on its own.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    } else {
                        // When the service already holds a playlist with matching contents, this
                        // screen adopts the service's instance so that its current index and
                        // playback state drive the list; for example a recreated activity that
                        // rebuilt an equal playlist keeps highlighting the track the service is
                        // on.
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            // The adapter must be switched to the same instance, otherwise rows
                            // would keep reading the discarded local playlist.
                            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }

                    // needsInitialLoad is true only for a fresh start, with no saved state;
                    // refreshListAdapter runs the same check, and whichever of the two first sees
                    // both a playlist and a service starts track 0 and clears the flag.
                    if (needsInitialLoad) {
                        // Track 0 starts only when the service is stopped, or paused on a playlist
                        // that differs from this one; a paused session of this same playlist is
                        // left as it is.
                        if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                            playTrack(0);
                        }
                        // Cleared even when nothing was played, so a later reconnect does not
                        // start track 0.
                        needsInitialLoad = false;
                    }
                }

            }

            // Update play options buttons
            updateShuffleButton(getShuffleMode());
            // Both mode buttons are redrawn from the values in shared preferences, which
            // getShuffleMode and getRepeatMode read first.
            updateRepeatButton(getRepeatMode());

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // serviceBindRequested stays true here, so onStart does not bind again; only onStop
            // clears both flags.
            serviceBound = false;
        }

    };

    // Cache
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    /**
     * On connect, the cache service is switched to this screen's own cache file name; on
     * disconnect the reference flag and cacheStore are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // The file name is fixed for this screen, so its cache entries are kept apart from
            // other audio screens' cache files.
            cacheService.switchCache("Audio203579_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // cacheStore is dropped together with the connection so no code keeps using it after
            // the service has gone.
            cacheStore = null;
        }

    };

    // Now playing
    private TextView timeTotalView;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private String statusText;
    /**
     * Each time BlinkController runs this runnable, the current-time label is flipped between
     * visible and invisible, so repeated runs make it flash; callers set it back to VISIBLE when
     * they start the blink.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {

        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                // The flag is flipped after it has been applied, so the run after a hidden state
                // makes the label visible again.
                blinkVisible = (blinkVisible ? false : true);
            }
        }

    });
    /**
     * Starting at false means the first run of the blink hides the label.
     */
    private boolean blinkVisible = false;
    /**
     * Copies the service position to the seek bar and current-time label, then schedules itself
     * again one second later only while the service reports playing, so pausing or stopping ends
     * the loop by itself.
     */
    private Runnable progressTicker = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // A position of -1 means the service has none yet; the label then shows 0:00
                    // instead of a formatted time.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    // Rescheduled on the seek bar view, so it runs on the UI thread.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                }
            }
        }

    };
    /**
     * Builds the share text for one item: the title, then any non-empty artist, album and year in
     * parentheses, then the uri. Example: title T, artist A, year Y and uri U give "T (A, Y) U".
     * With no title the uri alone is used; with neither, an empty string, which is returned as
     * is so callers fall back to the app name. A non-empty result is wrapped in the listening_to
     * string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        // Built up step by step: the title, then an optional parenthesised detail part, then for
        // remote items a space and the uri.
        String currentTitle = "";

        if (audioItem != null) {
            currentTitle = audioItem.title;
            if ((currentTitle != null) && (currentTitle.length() > 0)) {
                String currentArtist = audioItem.artist;
                String currentAlbum = audioItem.album;
                String currentYear = audioItem.year;
                boolean hasArtist = ((currentArtist != null) && (currentArtist.length() > 0));
                boolean hasAlbum = ((currentAlbum != null) && (currentAlbum.length() > 0));
                boolean hasYear = ((currentYear != null) && (currentYear.length() > 0));
                // The parentheses are added only when at least one of artist, album or year is
                // non-empty.
                if (hasArtist || hasAlbum || hasYear) {
                    currentTitle += " (";
                    // ", " goes only between present parts: artist A and year Y give "(A, Y)",
                    // album B and year Y give "(B, Y)", year alone gives "(Y)".
                    if (hasArtist) {
                        currentTitle += currentArtist;
                        if (hasAlbum) {
                            currentTitle += ", " + currentAlbum;
                        }
                        if (hasYear) {
                            currentTitle += ", " + currentYear;
                        }
                    } else {
                        if (hasAlbum) {
                            currentTitle += currentAlbum;
                            if (hasYear) {
                                currentTitle += ", " + currentYear;
                            }
                        } else {
                            if (hasYear) {
                                currentTitle += currentYear;
                            }
                        }
                    }
                    currentTitle += ")";
                }
                // Only remote items get the uri appended; for a local asset or file the result
                // stops after the title and details.
                if (audioItem.isRemote()) {
                    if (currentTitle.length() > 0) {
                        currentTitle += " ";
                    }
                    currentTitle += audioItem.uri;
                }
            } else {
                // With no title, the uri is used without checking whether the item is remote.
                String currentUri = audioItem.uri;
                if ((currentUri != null) && (currentUri.length() > 0)) {
                    // If we don't have details, default to uri for title
                    currentTitle = audioItem.uri;
                } else {
                    currentTitle = "";
                }
            }
        } else {
            // If we don't have details yet, show a blank
            currentTitle = "";
        }

        // An empty result is returned unwrapped so callers can test its length and fall back to
        // the app name.
        return (currentTitle.length() > 0) ? getString(R.string.listening_to, currentTitle) : "";
    }

    // Configuration change handling
    private int lastRotation = -1;

    // Toolbar theme support
    @SuppressWarnings("unused")
    private int toolbarColor;

    // Playlist
    private Playlist playlist;
    /**
     * Decided by Playlist.isExpandable over the track types and files arrays; when true, loading
     * goes through the playlist manager, onStop saves the playlist and onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only when there is no saved state, and cleared once track 0 has been started
     * or skipped.
     */
    private boolean needsInitialLoad;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;

    // Track info
    /*package*/AudioItem pendingTrackInfoItem;
    /*package*/TrackInfoLoader pendingTrackInfoTask;
    /*package*/volatile String lastBadHtml;
    /**
     * Inflated in onCreateDialog(2) and read by onPrepareDialog(2) to fill the fields and by
     * onSaveInstanceState to capture the scroll offset.
     */
    private View trackInfoView;
    /*package*/boolean showingTrackInfo;
    /*package*/String trackInfoTitle;
    /*package*/String trackInfoAlbum;
    /*package*/String trackInfoArtist;
    /*package*/String trackInfoYear;
    /*package*/String trackInfoShoutcast;
    /*package*/String trackInfoDescription;
    /*package*/int trackInfoScrollY;

    // Track list
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Found in onCreateOptionsMenu only when needRefreshAction is true, and null otherwise, in
     * which case showRefreshAction just records progressStartPending.
     */
    private MenuItem refreshMenuItem;
    private boolean showShareAction = true;
    /**
     * Set when showRefreshAction runs before the menu exists; onCreateOptionsMenu replays it once
     * the refresh item is found, and it survives recreation through the saved state.
     */
    private boolean progressStartPending;
    /**
     * True only for an expandable playlist; decides whether the refresh menu item is kept or
     * removed.
     */
    private boolean needRefreshAction;
    /**
     * These four switches gate both the creation of the matching context menu entries and their
     * handling in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    // Services management

    private void updateSeekBar() {
        // Looked up again on each call because onStop sets the field to null.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only when the service holds a playlist matching this one;
            // otherwise it is disabled and none of the service values are read.
            if ((audioService != null) && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                // Max and progress both come from the same service, so they share its units;
                // without a track the bar is simply reset to 0.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is refreshed from the service only when the view reference was
                    // dropped, which happens in onStop and playTrack, so a new screen or a new
                    // track shows the service's text.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // -1 from the service means no position, shown as progress 0 and 0:00; the
                    // duration below uses the same rule.
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-a-second progressTicker loop while playback is running.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags change anything: the service seeks only when it holds this
                // playlist, while the label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Nothing to do here
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Nothing to do here
                    }

                });

                // audioService is known non-null in this branch, so the play/pause state can be
                // read directly.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // A disabled bar cannot be dragged, so no seeks reach a service that plays another
                // playlist.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Each receiver field is registered in onStart only while null and is unregistered and set
     * back to null in onStop, so at most one registration exists at a time.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /*package*/public class SetRingtoneReceiver extends BroadcastReceiver {

        // Receiver methods

        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing to do here
        }

    }

    private PlaylistManagerReceiver playlistReceiver;

    /*package*/public class PlaylistManagerReceiver extends BroadcastReceiver {

        // Receiver methods

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203579.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced, so it compares the service playlist with
                // the old local playlist: the service is updated only if it had none or was
                // already playing this screen's list.
                boolean updatePlayer = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))));
                // The modes are read from preferences before the swap so the loaded playlist takes
                // the user's current shuffle and repeat choices rather than those stored with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes the loaded playlist through its static current playlist; a
                // null value leaves everything unchanged.
                Playlist loadedPlaylist = Audio203579_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Called after playlist has been replaced, so it carries the service's current
                    // track and state into the newly loaded instance.
                    syncServicePlaylist(playlist);
                    refreshListAdapter();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());
                    // The loaded playlist, now with the current modes, is written back through the
                    // manager.
                    savePlaylistState();
                    // Set again after syncServicePlaylist so the start index is reset to 0 for a
                    // service that had no playlist or already had this one.
                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // The seek bar is refreshed; a service that is already paused on this list
                    // then stops the flashing time label.
                    updateSeekBar();
                    if ((audioService != null) && isCurrentPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.stop();
                        }
                    }
                }
            } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand playlist by scanning assets folder again
                expandPlaylist();
            } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203579.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as for a loaded playlist, except that no save is requested here
                // because the expand request already asked the manager to save afterwards.
                boolean updatePlayer = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio203579_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshListAdapter();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());
                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh spinner is hidden whether or not the manager supplied a playlist.
                hideRefreshAction();
            } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203579.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf needs the extra to be an exact PlaylistStatus constant name; any other
                // string throws IllegalArgumentException.
                String status = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    // Only ERROR_EXPANDING hides the refresh spinner; other statuses leave the UI
                    // unchanged.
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

    private AudioServiceReceiver audioServiceReceiver;

    /*package*/public class AudioServiceReceiver extends BroadcastReceiver {

        // Receiver methods

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every playback broadcast is ignored unless the service holds a playlist matching
            // this screen's, so sessions of other playlists never touch these controls.
            if (isCurrentPlaylistPlaying()) {
                if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.STATE");
                    intent.getIntExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.PLAYER_TYPE", 0);
                    // The state extra must be an exact PlaybackState constant name, or valueOf
                    // throws IllegalArgumentException.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // While preparing, the pause button is shown at once, the time label
                        // starts flashing and progress is reset to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if ((blinker != null) && (timeCurrentView != null)) {
                                blinker.start();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // updateSeekBar reads the new duration and starts the once-a-second
                        // progress loop.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if ((blinker != null) && (timeCurrentView != null)) {
                                blinker.start();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Pausing keeps the current position on screen and stops the flashing.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.stop();
                            }
                            break;
                        // The seek bar field may have been nulled by onStop, so it is looked up
                        // again before the reset to 0.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if ((blinker != null) && (timeCurrentView != null)) {
                                blinker.start();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            // Example: a title showing a track name is cleared to an empty string,
                            // while a title already showing the no_track text is kept.
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws all rows so their playing, paused or stopped
                    // markers follow the service; recyclerView is set in onCreate and is not
                    // null-checked here.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra defaults to 0.
                        int position = intent.getIntExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track string; a non-empty text is blanked while
                    // the service is stopped, matching what the Stopped case leaves on screen.
                    if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                        nowPlaying = getString(R.string.no_track);
                    } else {
                        if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.ERROR".equals(action)) {
                    // Error messages replace the track title; a broadcast without a message leaves
                    // the title unchanged.
                    String message = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }

    }

    /*package*/public class AudioCacheServiceReceiver extends BroadcastReceiver {

        // Receiver methods

        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing to do here
        }

    }

    // CacheSyncTask
    final class CacheSyncTask extends AsyncTask<Object, String, Boolean> {

        // Members

        Audio203579 activity;

        // AsyncTask implementation

        @Override
        protected void onCancelled() {
            // Nothing to do here
        }

        @Override
        protected Boolean doInBackground(Object... arguments) {
            // Collects whether any cache entry was modified so onPostExecute redraws the list only
            // when needed.
            boolean changed = false;

            // The task's activity field must be set before execute; without a playlist or a bound
            // cache service the task reports no change.
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // Read once per run, so a policy change during the loop takes effect on the next
                // sync.
                boolean deleteWhenDone = CachePolicy.isCachingEnabled();
                boolean downloadPending = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Sync when we have audio service as well
                    boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, isCurrentTrack is also combined
                    // with isSamePlaylist below, so no item of this list is treated as current.
                    AudioItem currentItem = (isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int trackCount = activity.playlist.size();
                    // Cancellation is checked before each item, so cancel(true) from onStop ends
                    // the walk between items.
                    for (int index = 0; !isCancelled() && (index < trackCount); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameTrack(currentItem);
                            // Only items the cache service already knows are checked; other tracks
                            // get no cache changes but can still receive the current-track status
                            // below.
                            if (activity.cacheService.isAvailable(uri)) {
                                CacheItem cache = activity.cacheService.getItem(uri);
                                // When CachePolicy.isCachingEnabled() is true, complete is cleared
                                // only once the cached file is gone; when it is false, complete is
                                // cleared on every sync.
                                if (cache.complete) {
                                    // Check for deleting when done
                                    if (deleteWhenDone) {
                                        if (!isCachedFile(activity, uri)) {
                                            // Update complete flag
                                            activity.cacheService.setComplete(uri, false);
                                            changed = true;
                                        }
                                    } else {
                                        // Reset complete flag
                                        activity.cacheService.setComplete(uri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cache.state;
                                // A queued item is downloaded only when auto download is on and
                                // the item is downloadable and not a live type; the two false
                                // flags are passed unchanged to download.
                                if (downloadPending && (state == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                        activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!isSamePlaylist || !isCurrentTrack)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status is rewritten from the service: STREAMING
                            // or PLAYING while playing, PAUSED while paused, and left alone when
                            // stopped.
                            if (isSamePlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Sync when there is no audio service
                    int trackCount = activity.playlist.size();
                    for (int index = 0; !isCancelled() && (index < trackCount); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.isAvailable(uri)) {
                                CacheItem cache = activity.cacheService.getItem(uri);
                                if (cache.complete) {
                                    // Check for deleting when done
                                    if (deleteWhenDone) {
                                        if (!isCachedFile(activity, uri)) {
                                            // Update complete flag
                                            activity.cacheService.setComplete(uri, false);
                                            changed = true;
                                        }
                                    } else {
                                        // Reset complete flag
                                        activity.cacheService.setComplete(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Boxed to fit the AsyncTask result type.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // The redraw is skipped after cancellation and when nothing changed.
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    // State
    private CacheSyncTask cacheSyncTask;

    // Service helper methods
    private void loadPlaylist(long expirationAgeInMilliseconds) {
        // The LOAD request names the playlist file; the manager answers with PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED, and the latter makes the receiver expand the playlist instead.
        Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203579.PlaylistManager.action.LOAD", null, this, Audio203579_PlaylistManager.class);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME", "Audio203579_playlist.json");
        // onCreate passes 0 when track info state is being restored and 86400000 otherwise;
        // onRestart passes 86400000.
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationAgeInMilliseconds);
        startService(intent);
    }

    private void expandPlaylist() {
        // Built on the application context; the result arrives as PLAYLIST_EXPANDED or as an ERROR
        // broadcast with status ERROR_EXPANDING.
        Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203579.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio203579_PlaylistManager.class);
        // The builder gets no tracks here; the intent below names the resource arrays from which
        // the manager fills in the tracks.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.key = "Audio203579/playlist_678891_341420_203579";
        playlistBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();

        playlistBuilder.className = getClass().getName();
        // The empty playlist must be published before the service starts so the manager has it to
        // work on; its key matches the direct build in onCreate.
        Audio203579_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILES_RES_ID", R.array.Audio203579_track_files);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio203579_track_titles);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio203579_track_descriptions);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio203579_track_types);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME", "Audio203579_playlist.json");
        // Asks the manager to write the expanded playlist to the same file that LOAD and SAVE use.
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner shows at once when the refresh item exists, or is deferred through
        // progressStartPending until the menu is created.
        showRefreshAction();
    }

    private void savePlaylistState() {
        // The current playlist is published through the manager's static field before the SAVE
        // request starts, since the intent carries only the file name.
        Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203579.PlaylistManager.action.SAVE", null, this, Audio203579_PlaylistManager.class);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME", "Audio203579_playlist.json");
        Audio203579_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Both callers first assign playlist = loadedPlaylist, so inside this method playlist and
        // loadedPlaylist are the same object.
        if ((audioService != null) && (loadedPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // The transfer runs only when the service's instance does not equal the loaded
                // one; a service playlist whose contents differ from the loaded one ends the
                // method without touching the service.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // Different instance but same playlist
                    // Transfer current track and state information
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    // The stored index is trusted only if it points at the service's current item;
                    // otherwise the loaded playlist is searched first by item, then by uri.
                    if ((currentTrackIndex == -1) || !AudioItem.areSameTrack(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        // Need to find manually
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            // Example: a current item with uri U and index -1 in the service list,
                            // indexOf returns -1, indexOfUri(U) returns 4, so the loaded
                            // playlist's current index becomes 4.
                            currentTrackIndex = loadedPlaylist.indexOf(currentTrack);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = loadedPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the loaded playlist's current index as
                    // it was.
                    if (loadedPlaylist.isValidIndex(currentTrackIndex)) {
                        loadedPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // Playback state is copied whenever the service had a playlist, so rows show the
                // right marker for the current track.
                loadedPlaylist.playbackState = audioService.getState();
            }
            // Reached even when the service had no playlist, which then simply receives the loaded
            // one.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    // Helper methods
    private static String getEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private static boolean isCachedFile(Audio203579 activity, String uri) {
        // False without a bound cache service or with a null or empty uri; otherwise true only if
        // the file at the cache service's path for the uri exists.
        return (activity.cacheService != null) && (uri != null) && (uri.length() > 0) && new File(activity.cacheService.getPath(uri)).exists();
    }

    private void refreshListAdapter() {
        if (recyclerView != null) {
            // The adapter is created once with this activity as context and both listeners; later
            // calls just swap its playlist.
            if (recyclerView.getAdapter() == null) {
                AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio203579);
                recyclerView.setAdapter(adapter);
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // The list scrolls back to the position that saveListPosition stored under
            // "listIndex", or to 0 when none is stored.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int position = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }

            // Same initial playback rule as in the service connection; the flag is cleared only
            // when both a playlist and a service were present, so the other path can still act
            // later.
            if (needsInitialLoad) {
                if ((playlist != null) && (audioService != null)) {
                    boolean isSamePlaylist = (playlist.isSameAs(audioService.getPlaylist()));
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(0);
                    }
                    needsInitialLoad = false;
                }
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        // The same preferences file and keys are written by setRepeatMode and setShuffleMode,
        // which makes the stored mode take precedence over the playlist's own.
        SharedPreferences prefs = getSharedPreferences("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            // With OFF as default a mode is always found, so the fallbacks below run only if no
            // preferences object is returned; a stored name that is not a constant makes valueOf
            // throw IllegalArgumentException.
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        // Fallback order: the local playlist, then the service, then OFF.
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

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        // Shuffle state is stored under the key "PLAYLIST_MODE" and defaults to SEQUENTIAL;
        // fallbacks follow the same order as for repeat mode.
        SharedPreferences prefs = getSharedPreferences("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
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

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 when no row is fully visible, for example an empty list, is stored as 0 so the
            // scroll restore always has a valid start.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        // The playlist's playback state name and current index are stored
                        // alongside the list position.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }

    }

    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds a playlist matching this one, whether it is playing,
        // paused or stopped.
        return ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())));
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Before Android M, write access to system settings is not a runtime grant, so the result
        // stays true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Shows a confirmation and, on yes, opens the system screen for granting this package
     * write-settings access. soundType and trackIndex stay parked until onActivityResult with
     * request code 50. Any other answer, or a cancel, clears both to -1.
     */
    private void requestSettingsPermission(int soundType, int trackIndex) {
        pendingPermissionRequest = soundType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // showConfirmDialog wires the same listener to OK and Cancel, so which is the only
                // way to tell them apart.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }

        });
    }

    private void requestStoragePermission(int soundType, int trackIndex) {
        pendingPermissionRequest = soundType;
        pendingTrackIndex = trackIndex;
        // Each path either starts a grant request, shows a rationale, or, when storage access is
        // already held, applies the sound right away and clears the pending fields.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // After the rationale, OK asks for the permission with the parked sound type as
                // request code, so onRequestPermissionsResult can map 1, 2 or 3 back to ringtone,
                // notification or alarm.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio203579.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }

                });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, soundType);
            }
        } else {
            // Already have permission, so just bypass request
            switch (soundType) {
                // Type codes 1, 2 and 3 map to ringtone, notification and alarm; any other code
                // applies nothing but still clears the pending fields.
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    // Overridden methods
    @Override
    protected void setContentView() {
        // Supplies the layout that the base activity's setContentView hook asks for.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio203579_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker whether a parent screen is reachable, with "material" as
        // the argument.
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set title
        setToolbarTitle(R.string.Audio203579_activity_title);

        // Load music control buttons
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        // The stub is given the controls layout and inflated; if inflation returns null the stub
        // is hidden.
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the id from their own layout.
            musicControls.setInflatedId(View.NO_ID);
            // The inflated controls supply the ids that the play, pause, prev, next, shuffle,
            // repeat, seek bar and time lookups below rely on.
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields for updatePlayPauseButtons; the other controls only
        // need their click listener.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // R.id.recycler must exist in the layout: this line and later uses in playTrack, onClick
        // and the receivers dereference recyclerView without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The flag tells RecyclerView that the list's own size does not change with its contents.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean hasTrackInfo = false;
        // The app name id is resolved once and reused for the share fallback text.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }
        // Keys match those written in onSaveInstanceState; a mismatch would silently restore null,
        // false or the given defaults.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key "LastBad7Html" must stay identical to the one in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a track info load was in progress or the details dialog was open, which
            // makes the playlist load below use age 0.
            hasTrackInfo = ((pendingTrackInfoItem != null) || showingTrackInfo);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored title is shown again at once and is also compared later with the
            // no_track text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // The track index is stored under "PendingPermissionResult"; both default to -1,
            // meaning nothing pending.
            pendingPermissionRequest = savedInstanceState.getInt("PendingPermissionRequest", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingPermissionResult", -1);
        }

        // Only a fresh start may start track 0 automatically; a recreated activity keeps whatever
        // the service is doing.
        needsInitialLoad = (savedInstanceState == null);

        // When the manager is already busy, its result arrives later as a broadcast, so no new
        // load is started here.
        if (!Audio203579_PlaylistManager.isLoading(this)) {
            // If we don't know whether we can expand yet, run a quick
            // check here
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio203579_track_types, R.array.Audio203579_track_files);

            // An expandable playlist goes through the manager and gets the refresh action; any
            // other is built directly from the four resource arrays.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: restoring with the details dialog open passes 0, a normal start passes
                // 86400000.
                loadPlaylist(showingTrackInfo || hasTrackInfo ? 0L : 86400000L);
            } else {
                // Just load playlist directly without using playlist manager service
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.key = "Audio203579/playlist_678891_341420_203579";
                // Files, titles, descriptions and types are read from four arrays; the key matches
                // the one used by expandPlaylist.
                playlistBuilder = playlistBuilder.addTracks(this, R.array.Audio203579_track_files, R.array.Audio203579_track_titles, R.array.Audio203579_track_descriptions, R.array.Audio203579_track_types);
                playlistBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.className = this.getClass().getName();
                // The playlist exists now, so the list can show at once; the service may not be
                // bound yet, in which case the initial play waits for the connection.
                playlist = playlistBuilder.build();
                refreshListAdapter();
            }
        } else {
            // Playlist has been loaded
            if (savedInstanceState == null) {
                // Expandability is recomputed only on a fresh start; a restored instance keeps the
                // saved value.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio203579_track_types, R.array.Audio203579_track_files);
            }
            // A running expansion shows the spinner, or defers it until the menu is created.
            if (Audio203579_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad view is attached to contentAdLayout, cast to LinearLayout.
        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Set initial rotation
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // The display rotation at creation is stored in lastRotation.
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Initial UI update
        int themeColor = -1;
        // -1 tells applyColorTheme to take the text color from the toolbar theme.
        applyColorTheme(themeColor);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Update player type
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Binds only when no connection is live or pending; BIND_AUTO_CREATE creates the service
        // if it is not running.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.audio.action.START", null, this, AudioService.class);
            // The extra PLAYER_TYPE is sent with value 0 on the START intent.
            intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered on every start because onStop unregisters and nulls them.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            // The new receiver is registered with a filter that lists its actions plus
            // CATEGORY_DEFAULT.
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203579.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203579.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203579.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203579.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // The seek bar was nulled in onStop, so it is found again here; an audioService reference
        // that is still held refreshes the controls before the connection callback arrives.
        updateSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cache list view position and playlist states
        saveListPosition();

        // The flag is set again only if onRetainCustomNonConfigurationInstance runs after this
        // pause.
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save current/shuffled playlist
        if (playlistExpandable && !Audio203579_PlaylistManager.isSaving(this)) {
            // Skipped when the manager is already saving, so two saves of the same file are not
            // queued at once.
            savePlaylistState();
        }

        // Stop sync task
        if (cacheSyncTask != null) {
            // cancel(true) also interrupts the background thread; the loop in doInBackground stops
            // at its next isCancelled check.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind audio service
        if (serviceBound || serviceBindRequested) {
            // A connection that is bound or still connecting is unbound. Both flags are then
            // cleared, so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Receivers are released in onStop so no broadcast updates views while the activity is
        // stopped.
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

        // Dispose of temporary views
        trackTitleView = null;
        // Both view references are dropped so the next use finds them again, and a null title view
        // makes updateSeekBar reload the title from the service.
        seekBar = null;

        // The spinner is cleared; a still-running expansion shows it again through onCreate or the
        // next menu creation.
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stop tasks
        if (pendingTrackInfoTask != null) {
            // Stopping the load keeps its listener from calling showTrackInfo on a destroyed
            // activity.
            pendingTrackInfoTask.cancel(true);
            pendingTrackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        // Dispose of interface references
        audioService = null;
        // The blink runs while playing and nothing starts it again on return, so it ends here.
        if (blinker != null) {
            blinker.stop();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the one requestSettingsPermission uses for the write-settings screen;
        // the result code is not checked, only whether access is now granted.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Example: soundType 2 and track 5 parked before leaving lead to
                // requestStoragePermission(2, 5); with either field at -1 nothing more happens.
                if ((pendingPermissionRequest != -1) && (pendingTrackIndex != -1)) {
                    requestStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the parked sound types; an empty grantResults array, as after
        // an interrupted request, counts as a denial.
        switch (requestCode) {
            case 1:
                // The track comes from pendingTrackIndex, which survives recreation through the
                // saved state.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending fields are cleared for every request code, granted or not, including codes
        // handed to the base class.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced into the toolbar with its share icon.
        if (showShareAction) {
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
        // The refresh item is kept only for an expandable playlist; a spinner requested before the
        // menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                showRefreshAction();
            }
        } else {
            // Without the item, showRefreshAction and hideRefreshAction only update
            // progressStartPending.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked radio items are set from the stored modes every time the menu is about to
        // show.
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu submenu = shuffleModeMenuItem.getSubMenu();
            if (submenu != null) {
                int menuId;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuId = R.id.shuffle_mode_off;
                } else {
                    menuId = R.id.shuffle_mode_on;
                }
                MenuItem mode = submenu.findItem(menuId);
                if (mode != null) {
                    mode.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu submenu = repeatModeMenuItem.getSubMenu();
            if (submenu != null) {
                int menuId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // An unmatched repeat mode falls back to checking "off".
                switch (repeatMode) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem mode = submenu.findItem(menuId);
                if (mode != null) {
                    mode.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // Stop and rebuild playlist from source definition
                saveListPosition();
                // The list position is saved first so the rebuilt list reopens at the same place;
                // expandPlaylist then starts the rebuild and the spinner.
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String nowPlayingText = "";
                // With a track in the service, the text is "listening to" plus the service's
                // title, followed by the uri for remote items; example: title S and remote uri U
                // give the wrapped S, a space, then U.
                if ((audioService != null) && audioService.hasTrack()) {
                    String playerTitle = audioService.getNowPlayingText();
                    if ((playerTitle != null) && (playerTitle.length() > 0) && !playerTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, playerTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    // A remote item with no usable title still yields its uri alone.
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Any empty result falls back to the application name wrapped in listening_to.
                if (nowPlayingText.length() == 0) {
                    // Use application name if not playing anything
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                handled = true;
                break;
            // Passing null as message suppresses the toast when the change comes from the menu.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat entries are handled only with a playlist; otherwise handled stays false
                // and the base class gets the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                // This entry always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop is sent as a service intent rather than a direct call, and the item
                    // counts as handled even without a service.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch color, so only the text tint is reapplied.
        if (color != -1) {
            toolbarColor = color;
            // The music_controls view found here is cast to LinearLayout for its background color.
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        // Also recolors the shuffle and repeat icons with their inactive tint, which
        // onServiceConnected and the mode setters later refine.
        applyColorTheme(textColor);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play hands the whole playlist to the service and asks it to start at the playlist's
            // current index, or 0 with no playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The service takes this screen's playlist even when it was playing another
                    // one.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop are sent as intents carrying the service's own action names.
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // With the service holding this playlist the service changes track; otherwise only
                // the local current index moves and the list is redrawn, with nothing played.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and names the new
                // state in a toast.
                Playlist.ShuffleMode shuffle = getShuffleMode();
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeat = getRepeatMode();
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; example:
                // OFF pressed twice ends at ALL_TRACKS.
                switch (repeat) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Every item added by onCreateItemContextMenu carries the row position as its item id, so
        // itemId doubles as the track index.
        int itemId = item.getItemId();

        // -1 is passed on to the base class unhandled.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        // Group ids: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info,
        // 11-13 download handling, 14-18 playback, 19 delete file
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneMenuEnabled) {
                    // Write-settings access is asked for first when missing; the storage step then
                    // follows from onActivityResult.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemId);
                    } else {
                        requestSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemId);
                    } else {
                        requestSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemId);
                    } else {
                        requestSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                // Sharing one row formats that row's item regardless of what the service plays.
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        // A missing item or playlist shows an error toast, and no share is
                        // started.
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                // Use application name if not playing anything
                                nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            // No current item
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
            case 6:
                // Track info
                if (playlist != null) {
                    // Selecting track info parks the item and shows the progress dialog;
                    // onPrepareDialog(3) then starts the load.
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLive();
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Downloads are offered only for downloadable items that are not live.
                    if ((audioItem != null) && (audioItem.isDownloadable() && !audioItem.type.isLive())) {
                        if (cacheService != null) {
                            // Download in background (autoplay = no, progress = yes)
                            cacheService.download(audioItem.uri, false, true);
                        } else {
                            // Request download through cache store service with autoplay enabled
                            Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            // Without a bound cache service the download is requested from the
                            // cache service by intent, with autoplay on for group 11 and off for
                            // group 12.
                            intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) && (audioItem.isDownloadable() && !audioItem.type.isLive())) {
                        if (cacheService != null) {
                            // Download in background (autoplay = no, progress = no)
                            cacheService.download(audioItem.uri, false, false);
                        } else {
                            // Request download through cache store service with autoplay disabled
                            Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service; without one nothing happens.
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
                // Groups 14 and 15 both start playback of the chosen row.
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause track
                if ((audioService != null) && (playlist != null)) {
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service holds; the start index is reset and autoplay turned off first.
                    boolean isCurrentTrack = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));
                    if (isCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                // Stop track playback
                if ((audioService != null) && (playlist != null)) {
                    boolean isCurrentTrack = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));
                    if (isCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                // Reset track
                if ((audioService != null) && (playlist != null)) {
                    // Reset seeks to 0 when the row is the current track and clears the cached
                    // size for the row's uri; the list is redrawn only if one of these happened.
                    boolean playlistUpdated;
                    boolean isCurrentTrack = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));
                    if (isCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // The service seeks back to the start of the current track.
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setSize(playlist.getUri(itemId), 0);
                        }
                        playlistUpdated = true;
                    } else if (cacheService != null) {
                        cacheService.setSize(playlist.getUri(itemId), 0);
                        playlistUpdated = true;
                    } else {
                        playlistUpdated = false;
                    }
                    if (playlistUpdated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Deletion goes to the bound cache service, or to a DELETE intent when
                        // none is bound.
                        if (cacheService != null) {
                            // Delete in background
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            // Request deletion through cache store service
                            Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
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
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is refreshed here, based on the status stored by the
        // manager: EXPANDED expands again, SAVED loads with age 86400000, and any other status
        // does nothing.
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus playlistStatus = Audio203579_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    // State persistence

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being kept for a configuration change; onPause clears it
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A load still in progress stores its item, so onCreate can see that track info was being
        // fetched.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the open details dialog only; otherwise the stored offset
        // stays as last set.
        if (showingTrackInfo && (trackInfoView != null)) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // The title text is stored so onCreate can show it again before the service reconnects.
        outState.putString("StatusText", statusText);
        // A permission step still waiting for the write-settings screen is kept for
        // onActivityResult.
        outState.putInt("PendingPermissionRequest", pendingPermissionRequest);
        outState.putInt("PendingPermissionResult", pendingTrackIndex);
    }

    // ItemClickListener methods

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as -1, are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    // OnItemContextMenuListener methods

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Menu entries are created only for a valid row, each with the row position as item id.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                // Track info appears only when the row has an item; the header then shows the
                // item's title.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                // Default title
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs telephony, matching the check in setAsSound.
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

    // Dialog helper methods

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                // Track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // The details dialog is built around the inflated view kept in trackInfoView; OK
                // and cancel both clear showingTrackInfo so it is not reopened after recreation.
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
                // Getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                // The progress dialog is indeterminate; cancelling it stops the running load.
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The dialog is removed only when a task was running, so the next
                        // showDialog(3) builds a new one and onPrepareDialog starts a fresh load.
                        if (pendingTrackInfoTask != null) {
                            pendingTrackInfoTask.cancel(true);
                            pendingTrackInfoTask = null;
                            pendingTrackInfoItem = null;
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

        switch (id) {
            case 2:
                // Fills the details from the trackInfo fields; each of artist, album, year,
                // shoutcast and description hides its heading, line and text when empty.
                if (showingTrackInfo && (trackInfoView != null)) {
                    // Update title
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Update artist
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Update album
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Update year
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Update shoutcast
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Update description
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll restore is posted so it runs after the dialog has laid
                            // out its text.
                            ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                final ScrollView finalScrollView = scrollView;
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        finalScrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            case 3:
                // Every show of dialog 3 starts a load for the parked item; a missing item removes
                // the dialog and shows an error toast.
                if (pendingTrackInfoItem != null) {
                    final AudioItem audioItem = pendingTrackInfoItem;
                    // Live streams get shoutcast data from TrackLoader, other items get file
                    // metadata.
                    if (audioItem.type.isLive()) {
                        // Only get shoutcast data if this is
                        // a different url than the last active
                        // bad stream
                        if (isNewBadHtml(audioItem.uri)) {
                            // A live uri other than lastBadHtml starts TrackLoader; a uri equal to
                            // it goes straight to showTrackInfo with empty data.
                            pendingTrackInfoItem = audioItem;
                            TrackLoader.LoadListener listener = new Audio203579LoadListener(this, audioItem);
                            TrackLoader task = new TrackLoader(listener);
                            pendingTrackInfoTask = task;
                            task.execute(new String[] { audioItem.uri });
                        } else {
                            showTrackInfo(audioItem, TrackInfo2.empty());
                        }
                    } else {
                        // Get metadata for local audio files (assets or cache)
                        pendingTrackInfoItem = audioItem;
                        // Both local paths report to the same listener, which is bound to this
                        // activity and item.
                        TrackInfoListener listener = new Audio203579TrackInfoListener(this, audioItem);
                        if (audioItem.isAsset()) {
                            // Get metadata for asset file
                            AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                            // The task is kept in pendingTrackInfoTask so onDestroy and cancelling
                            // the dialog can stop it.
                            pendingTrackInfoTask = task;
                            try {
                                String uri = audioItem.uri;
                                String folder = (playlist != null ? playlist.folder : null);
                                // Example: folder "f" and uri "a.mp3" open "f/a.mp3"; a null or
                                // empty folder opens the uri as it is.
                                String localUri = (folder != null && !"".equals(folder) ? folder + "/" + uri : uri);
                                task.execute(new AssetFileDescriptor[] { getAssets().openFd(localUri) });
                            } catch (IOException e) {
                                // When the asset cannot be opened, the pending fields are cleared
                                // and the dialog removal and error toast are posted.
                                e.printStackTrace();
                                pendingTrackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (mainHandler != null) {
                                    // Posted so the removal runs after the current showDialog call
                                    // has returned.
                                    mainHandler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Audio203579.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                        }

                                    });
                                }
                            }
                        } else {
                            // Any non-asset item is read from its uri by FileMetadataTask.
                            FileMetadataTask task = new FileMetadataTask(listener);
                            pendingTrackInfoTask = task;
                            task.execute(new String[] { audioItem.uri });
                        }
                    }
                } else {
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Audio203579.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    private boolean isNewBadHtml(String uri) {
        // False for a null uri; true for any uri that differs from the last bad one.
        return ((uri != null) && !uri.equals(lastBadHtml));
    }

    /**
     * Called by the load listeners with the result; TrackInfo2.empty() or null means no data was
     * found.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        // These can be freed now
        pendingTrackInfoTask = null;
        // Cleared first so a cancel or destroy arriving later does not act on a task that has
        // already finished.
        pendingTrackInfoItem = null;

        if (mainHandler != null) {
            // The UI work is posted to the main handler, so this method can be reached from either
            // thread.
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);

                    // Display results
                    String METADATA_NEW_LINE = System.getProperty("line.separator");
                    // The empty marker is compared by identity, so only that exact instance counts
                    // as no data.
                    if ((trackInfo != null) && (trackInfo != TrackInfo2.empty())) {
                        // Example: item title "Radio" with song "X" gives "Radio", two line
                        // separators, then "X"; without a song, just "Radio".
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + METADATA_NEW_LINE + METADATA_NEW_LINE + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Online state, current and unique listeners, peak, maximum and bitrate go
                        // on separate lines of the shoutcast section.
                        trackInfoShoutcast = (trackInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + METADATA_NEW_LINE + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + METADATA_NEW_LINE + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + METADATA_NEW_LINE + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + METADATA_NEW_LINE + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always cleared on this path, so their sections
                    // stay hidden; the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) leads to onPrepareDialog(2), which fills the view from the
                    // fields just set.
                    showDialog(2);

                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * One listener serves both buttons and the cancel listener covers dismissal by back or outside
     * touch.
     */
    private void showConfirmDialog(String message, android.content.DialogInterface.OnClickListener onClickListener, android.content.DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    // Other helper methods

    private void playTrack(final int index) {
        // The current index is updated first, so rows and later play requests point at the chosen
        // track even if nothing plays.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item comes from the adapter, which shows the same playlist; without an adapter, item
        // or service nothing more happens.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        final AudioItem audioItem = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
        // The service receives the whole playlist and is told to play the given index with
        // autoplay off.
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Dropping the title view makes updateSeekBar reload the service's now-playing text.
            trackTitleView = null;

            // An unbound service is bound with the play intent, and the connection callback
            // refreshes the controls; a bound one is refreshed at once.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * -1 selects the toolbar theme's text color; a resource id of 0 means the theme attribute is
     * missing, and then defaultTint keeps its previous value.
     */
    private void applyColorTheme(int textColor) {
        if (textColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                defaultTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            defaultTint = textColor;
        }
        // defaultIconTint starts equal to defaultTint and is replaced with the inactive color when
        // the toolbar theme resolves.
        defaultIconTint = defaultTint;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            defaultIconTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId), defaultTint);
        }
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(defaultTint);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(defaultTint);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the inactive tint; updateShuffleButton and
        // updateRepeatButton switch them to defaultTint when their mode is on.
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconTint, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(defaultTint);
        }
    }

    /**
     * Applies the mode to the service, the local playlist and the button, stores it under
     * "REPEAT_MODE" with a synchronous commit, then shows message if non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatButton(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Callers from the options menu pass null, so no toast appears for menu changes.
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on both playlists, shuffles when turned on, updates the button and stores
     * "PLAYLIST_MODE"; switching to SEQUENTIAL only changes the mode, with no reorder here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The local playlist is reshuffled each time SHUFFLE is chosen.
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
                // Shuffle service playlist unless it has the same contents as the UI playlist
                boolean samePlaylist = (playlist != null ? servicePlaylist.equals(playlist) : false);
                if (!samePlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // The button is redrawn from the requested mode, not read back from the playlist.
        updateShuffleButton(shuffleMode);

        SharedPreferences prefs = getSharedPreferences("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            // OFF shows the plain repeat icon in the inactive tint, ALL_TRACKS the same icon
            // ending in defaultTint, ONE_TRACK the repeat-one icon in defaultTint.
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(defaultIconTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(defaultIconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateShuffleButton(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(defaultIconTint, PorterDuff.Mode.SRC_IN);
                    break;
                // SHUFFLE keeps whatever drawable is set and only applies the active tint.
                case SHUFFLE:
                    shuffleIcon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(defaultIconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Playing counts only for this screen's playlist; example: while the service plays another
        // playlist, the play button stays visible.
        playing = (playing && isCurrentPlaylistPlaying());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility((playing ? View.GONE : View.VISIBLE));
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility((playing ? View.VISIBLE : View.GONE));
        }
    }

    /**
     * The time label view is found on first use and cached.
     */
    private void setTotalTimeText(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is stored even when the view cannot be found, so it is saved and restored and
        // can be compared with the no_track text.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // Created once with empty text and then reused for every message.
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
     * Checks storage, playlist, item, live type and telephony in that order and reports the first
     * failure as a toast; only when all pass does SetRingtoneService receive the item, folder and
     * sound type.
     */
    private void setAsSound(int position, int soundType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        boolean hasExternalStorageAccess = "mounted".equals(Environment.getExternalStorageState());
        if (hasExternalStorageAccess) {
            if (playlist != null) {
                AudioItem audioItem = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
                if (audioItem != null) {
                    // Live stream items cannot become sounds; the toast names the sound type
                    // requested.
                    if (!audioItem.type.isLive()) {
                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // are allowed on any device.
                        if (hasTelephony() || (soundType != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their label strings; every caller in this class
     * passes one of those three.
     */
    private String getSoundTypeLabel(int soundType) {
        String soundLabel;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundLabel = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundLabel = getString(R.string.alarm_sound);
                break;
            default:
                // Any other type is rejected with IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return soundLabel;
    }

    /**
     * With the refresh item present, the spinner layout becomes its action view at once; otherwise
     * the request is remembered for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    /**
     * Also clears a deferred request, so a later menu creation does not show the spinner.
     */
    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressStartPending = false;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Without a telephony manager the device is treated as having telephony; PHONE_TYPE_NONE
        // alone returns false.
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

}
