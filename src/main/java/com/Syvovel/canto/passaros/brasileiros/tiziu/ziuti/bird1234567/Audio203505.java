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
 * The activity is its own click listener for the transport buttons and its own row click and
 * context menu listener; refreshPlaylistView passes this instance to AudioListAdapter in those
 * roles.
 */
public class Audio203505 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.OnItemContextMenuListener {
    private static boolean sEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Holds the last swatch background handed to onToolbarSwatchReady; it is only assigned when
     * that color is not -1.
     */
    private int controlsBackgroundColor;
    /**
     * Last text given to setTrackTitle, kept even when no title view exists yet. It is saved as
     * "StatusText", and the Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it with
     * R.string.no_track to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. It is not cleared on
     * disconnect, so the surrounding code checks it for null and uses isPlayingThisPlaylist before
     * driving playback.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Background cache reconciliation task; onStop cancels it with interruption allowed and drops
     * the reference.
     */
    private CacheUpdateTask cacheUpdateTask;
    /**
     * View inflated when dialog 2 is first created; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info text, captured in onSaveInstanceState and reapplied
     * by a posted scrollTo, so a rotation keeps the reader's place.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are the contents of dialog 2. showTrackInfoDialog sets them and
     * onSaveInstanceState and onCreate carry them across recreation, so an open dialog can be
     * refilled without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is set before showDialog(3), saved as
     * "GettingTrackInfo", and cleared when a result is delivered or the progress dialog is
     * cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata fetch started by onPrepareDialog; the progress dialog's cancel listener and
     * onDestroy cancel it.
     */
    TrackInfoLoader metadataTask;
    /**
     * A live item whose uri equals this value is not fetched again and its dialog opens with empty
     * info; volatile makes a write from any thread visible to the next read.
     */
    volatile String lastBadHtml;
    /**
     * Computed from the track type and file arrays in onCreate. When true the playlist travels
     * through the manager service, and onStop and onRestart save and reload it.
     */
    private boolean playlistIsExpandable;
    /**
     * True only when onCreate ran without saved state. onServiceConnected and refreshPlaylistView
     * both test it; whichever first sees a playlist and a service may start track 0, then clears
     * it.
     */
    private boolean needsInitialRefresh;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, or null when the menu is not built yet or the action was removed;
     * showRefreshAction and hideRefreshAction swap a spinner into it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed; onCreateOptionsMenu replays it once
     * refreshMenuItem is known.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists and restored from
     * the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be on screen; its OK button and cancel listener clear it,
     * and onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheStore cacheStatusListener;
    /**
     * Found lazily. onStop nulls seekBar and trackTitleView so the next start looks them up in the
     * current layout again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the app name resource has not been looked up; onCreate fills it through AppInfo for
     * the share fallback text.
     */
    int appNameResId = -1;
    /**
     * Pending ringtone request, held as context menu group 1 to 3 and row index. -1 means none
     * pending. The pair is kept across the dialog, the settings screen, the runtime prompt and
     * recreation, and is cleared when the flow ends either way.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamingMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Placeholder colors until applyThemeColors runs. defaultIconColor tints the active controls,
     * and toolbarIconColor, derived from it, tints the shuffle and repeat indicators in their off
     * states.
     */
    private int defaultIconColor = -536870913;
    private int toolbarIconColor = -536870913;
    /**
     * serviceBindRequested goes true when bindService is called and serviceBound when the
     * connection arrives. onStop unbinds if either is set, so a bind still in flight is released
     * too, then resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Feature switches, all true here; they decide which context menu entries appear and whether
     * the share action stays in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareTrackEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Phase of the time label blink; flipped on every run of the blink runnable.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the main thread; background metadata callbacks use
     * it to touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder or this cast throws ClassCastException; the
            // service is read from its serviceReference.
            Audio203505.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Audio203505.this.serviceBound = true;
            // The seek bar is set up again now that a service exists; it stays disabled unless the
            // service plays this playlist.
            Audio203505.this.updateSeekBar();
            // A connect while paused stops the blink controller, matching the Paused broadcast
            // handler.
            if (Audio203505.this.audioService.getState() == AudioService.PlaybackState.Paused
                    && Audio203505.this.blinkController != null) {
                Audio203505.this.blinkController.stop();
            }
            // Three cases. If the service has a non-empty list that isSameAs ours, the activity
            // adopts the service's instance so both share one current index and state. If the
            // service has no list or an empty one, ours is handed over without auto play. If it
            // plays a different list, both are left alone.
            if (Audio203505.this.playlist != null && Audio203505.this.audioService != null) {
                Playlist servicePlaylist = Audio203505.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio203505.this.playlist.isSameAs(servicePlaylist)) {
                        Audio203505.this.playlist = servicePlaylist;
                        Audio203505.this.audioService.startIndex = 0;
                        Audio203505.this.audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) Audio203505.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            // The adapter is rebound so the rows read the adopted instance.
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio203505.this.audioService.setPlaylist(Audio203505.this.playlist);
                    Audio203505.this.audioService.startIndex = 0;
                    Audio203505.this.audioService.setAutoPlay(false);
                }
                // This is a fresh launch (no saved state): the first connect starts track 0 when
                // the service is stopped or paused on another playlist. The flag is cleared at
                // once, so a later rebind or rotation does not restart playback.
                if (Audio203505.this.needsInitialRefresh) {
                    boolean isSameAs = Audio203505.this.playlist.isSameAs(Audio203505.this.audioService.getPlaylist());
                    if (Audio203505.this.audioService.isStopped() || (Audio203505.this.audioService.isPaused() && !isSameAs)) {
                        Audio203505.this.playTrackAt(0);
                    }
                    Audio203505.this.needsInitialRefresh = false;
                }
            }
            // Indicators are redrawn from the stored modes, since the service may have changed the
            // visible state.
            Audio203505.this.updateShuffleIndicator(Audio203505.this.getShuffleMode());
            Audio203505.this.updateRepeatIndicator(Audio203505.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService still points at the old object until
            // onDestroy.
            Audio203505.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Same ServiceBinder contract as the audio connection; once connected the cache index
            // is read from "Audio203505_cache.dat".
            Audio203505.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Audio203505.this.cacheServiceBound = true;
            Audio203505.this.audioCacheService.loadCache("Audio203505_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio203505.this.cacheServiceBound = false;
            // The cache status listener is dropped together with the connection.
            Audio203505.this.cacheStatusListener = null;
        }
    };
    // Toggles the current time label on and off while playback is paused.
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each run flips the label: with blinkVisible false it hides the label and sets the
            // flag, and the next run shows it again. The Preparing, Playing and Stopped broadcasts
            // start the controller and the Paused broadcast stops it.
            if (Audio203505.this.currentTimeView != null) {
                if (Audio203505.this.blinkVisible) {
                    Audio203505.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio203505.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio203505.this.blinkVisible = !Audio203505.this.blinkVisible;
            }
        }
    });
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Polls the service once a second. It reposts itself only while isPlaying is true, so
            // the loop ends by itself after a pause or stop, and updateSeekBar or a Playing
            // broadcast starts it again.
            if (Audio203505.this.audioService != null) {
                if (Audio203505.this.seekBar != null) {
                    int position = Audio203505.this.audioService.getPosition();
                    // -1 means the service has no position; the bar receives -1 unchanged and the
                    // label reads 0:00.
                    if (position != -1) {
                        Audio203505.this.seekBar.setProgress(position);
                        Audio203505.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio203505.this.seekBar.setProgress(position);
                        Audio203505.this.setCurrentTimeText("0:00");
                    }
                    if (Audio203505.this.audioService.isPlaying()) {
                        Audio203505.this.seekBar.postDelayed(Audio203505.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Applies results from the playlist manager service. LOADED and EXPANDED both adopt the static
     * Audio203505_PlaylistManager.getCurrentPlaylist(), NOT_LOADED rebuilds the list from
     * resources, ERROR with ERROR_EXPANDING only hides the spinner, and SAVED is ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203505.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The new list is pushed into the service only when a service exists and it either
                // holds no list or holds one that isSameAs ours; a service busy with another list
                // is not disturbed.
                if (Audio203505.this.audioService == null || (Audio203505.this.audioService.getPlaylist() != null && !Audio203505.this.audioService.getPlaylist().isSameAs(Audio203505.this.playlist))) {
                    updateService = false;
                }
                // Read before this.playlist is replaced, so the stored modes (or, if preferences
                // are unavailable, the old list's) carry over to the loaded list instead of
                // whatever the file held.
                Playlist.RepeatMode repeatMode = Audio203505.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio203505.this.getShuffleMode();
                Playlist loadedPlaylist = Audio203505_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio203505.this.playlist = loadedPlaylist;
                    Audio203505.this.playlist.repeatMode = repeatMode;
                    Audio203505.this.playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist moves the service's current track into the new list
                    // before the service is given it again below with startIndex 0.
                    Audio203505.this.syncServicePlaylist(Audio203505.this.playlist);
                    Audio203505.this.refreshPlaylistView();
                    Audio203505.this.updateShuffleIndicator(Audio203505.this.getShuffleMode());
                    Audio203505.this.updateRepeatIndicator(Audio203505.this.getRepeatMode());
                    // Only the LOADED path saves here; the EXPAND request already asks the manager
                    // to save after expanding.
                    Audio203505.this.savePlaylistToDisk();
                    if (updateService) {
                        Audio203505.this.audioService.setPlaylist(Audio203505.this.playlist);
                        Audio203505.this.audioService.startIndex = 0;
                    }
                    Audio203505.this.updateSeekBar();
                    // Stops the blink when the reloaded list is the one the service has paused.
                    if (Audio203505.this.audioService != null && Audio203505.this.isPlayingThisPlaylist() && Audio203505.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio203505.this.blinkController != null) {
                        Audio203505.this.blinkController.stop();
                    }
                }
            } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy exists, so the list is rebuilt from the resource arrays,
                // which later arrives as PLAYLIST_EXPANDED.
                Audio203505.this.expandPlaylist();
            } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203505.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio203505.this.audioService == null || (Audio203505.this.audioService.getPlaylist() != null && !Audio203505.this.audioService.getPlaylist().isSameAs(Audio203505.this.playlist))) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio203505.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio203505.this.getShuffleMode();
                Playlist expandedPlaylist = Audio203505_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio203505.this.playlist = expandedPlaylist;
                    Audio203505.this.playlist.repeatMode = repeatMode;
                    Audio203505.this.playlist.shuffleMode = shuffleMode;
                    Audio203505.this.syncServicePlaylist(Audio203505.this.playlist);
                    Audio203505.this.refreshPlaylistView();
                    Audio203505.this.updateShuffleIndicator(Audio203505.this.getShuffleMode());
                    Audio203505.this.updateRepeatIndicator(Audio203505.this.getRepeatMode());
                    if (updateService) {
                        Audio203505.this.audioService.setPlaylist(Audio203505.this.playlist);
                        Audio203505.this.audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden on every EXPANDED broadcast, even when
                // getCurrentPlaylist() returned null.
                Audio203505.this.hideRefreshAction();
            } else if (!"com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203505.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203505.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PlaylistStatus.valueOf throws IllegalArgumentException if the extra holds a name
                // the enum lacks.
                String statusName = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio203505.this.hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The bar is looked up again on every call because onStop nulls it. It is disabled whenever
     * the service is absent or plays another list. Otherwise max, position and both time labels
     * come from the service, the one-second poll starts if playing, and a fresh change listener is
     * installed.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(false);
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // Refilled only when trackTitleView was nulled by onStop or playTrackAt, so a new
                // track title replaces the old one after those points.
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = this.audioService.getDuration();
                // Example: a 125000 duration would be shown by TimeFormatter as the total; -1
                // means unknown and shows 0:00.
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // Only user drags act. The service seeks only if it plays this playlist, but
                    // the label follows the thumb either way.
                    if (fromUser && Audio203505.this.audioService != null) {
                        if (Audio203505.this.isPlayingThisPlaylist()) {
                            Audio203505.this.audioService.seekTo(progress);
                        }
                        Audio203505.this.setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {
                }
            };
            this.seekBar.setOnSeekBarChangeListener(listener);
            // Reached only when the service exists and plays this playlist; the earlier return
            // skips the button update otherwise.
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    private boolean isPlayingThisPlaylist() {
        // Single test used throughout for "the service is playing our list"; false when either
        // side is null or isSameAs rejects the service's list.
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible. Playback of some other playlist counts as not
        // playing here, so the play button shows.
        boolean isPlaying = playing && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton == null) {
            return;
        }
        if (isPlaying) {
            this.pauseButton.setVisibility(View.VISIBLE);
        } else {
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    private void showRefreshAction() {
        // With the menu item available the spinner layout replaces the item's action view at once;
        // otherwise the request is stored for onCreateOptionsMenu.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.startProgressWhenReady = false;
            return;
        }
        this.startProgressWhenReady = true;
    }

    void hideRefreshAction() {
        // Clearing the action view restores the plain refresh item; the stored request is dropped
        // too, so a later menu build does not start the spinner.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Builds the share text. Example: title "Song", artist "A", no album, year "1999" gives "Song
     * (A, 1999)". With showUrl() the url is appended after a space. An empty title falls back to
     * the url alone, with no details. A null item gives "". A non-empty result is wrapped in
     * R.string.listening_to.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text;
        boolean hasArtist;
        boolean hasAlbum;
        boolean hasYear = true;
        if (audioItem != null) {
            text = audioItem.title;
            if (text == null || text.length() <= 0) {
                String url = audioItem.uri;
                text = (url == null || url.length() <= 0) ? "" : audioItem.uri;
            } else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                if (artist == null || artist.length() <= 0) {
                    hasArtist = false;
                } else {
                    hasArtist = true;
                }
                if (album == null || album.length() <= 0) {
                    hasAlbum = false;
                } else {
                    hasAlbum = true;
                }
                if (year == null || year.length() <= 0) {
                    hasYear = false;
                }
                // More cases: artist "A" alone gives "Song (A)", album "B" with year "2001" gives
                // "Song (B, 2001)", and with no details the title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                // The uri suffix is added for remote items whether or not details were added, e.g.
                // "Song (A) <uri>".
                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + audioItem.uri;
                }
            }
        } else {
            text = "";
        }
        return text.length() == 0 ? "" : getString(R.string.listening_to, new Object[]{text});
    }

    private void refreshPlaylistView() {
        // The adapter is created once and later only rebound to the new list. The row position
        // saved in "listIndex" by savePlaylistPosition is then restored from this activity's
        // private preferences, which are separate from the shared mode preferences file.
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio203505));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            // Same start rule as in onServiceConnected; whichever of the two first sees both a
            // playlist and a service may start track 0, then clears the flag.
            if (this.needsInitialRefresh && this.playlist != null && this.audioService != null) {
                boolean isSameAs = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSameAs)) {
                    playTrackAt(0);
                }
                this.needsInitialRefresh = false;
            }
        }
    }

    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        // Asks the manager to read the saved JSON list with the given maximum age; the answer
        // comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate passes 86400000 ms (24
        // hours), or 0 when a track info dialog is being restored, and onRestart passes 24 hours.
        Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203505.PlaylistManager.action.LOAD", null, this, Audio203505_PlaylistManager.class);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME", "Audio203505_playlist.json");
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        // Modes are stored in a preferences file shared under the AudioActivity name rather than
        // per activity, keyed "REPEAT_MODE" with OFF as the default.
        SharedPreferences sharedPreferences = getSharedPreferences("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // The fallback chain applies only when preferences are null: the playlist's mode, then the
        // service's, then OFF.
        return repeatMode == null ? this.playlist != null ? this.playlist.repeatMode : this.audioService != null ? this.audioService.getRepeatMode() : Playlist.RepeatMode.OFF : repeatMode;
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // OFF gets the repeat icon in the inactive toolbar color, ONE_TRACK the repeat-one
            // icon in the default color, ALL_TRACKS the repeat icon tinted again; a null mode
            // throws NullPointerException at the switch.
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        // Same shared file as the repeat mode, keyed "PLAYLIST_MODE" with SEQUENTIAL as the
        // default; an unknown stored name makes valueOf throw.
        SharedPreferences sharedPreferences = getSharedPreferences("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode == null ? this.playlist != null ? this.playlist.shuffleMode : this.audioService != null ? this.audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL : shuffleMode;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // SEQUENTIAL and unknown modes reset the shuffle icon and dim it; SHUFFLE keeps the
            // current drawable and only applies the default color.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Turning shuffle on reorders our list immediately; turning it off only changes the mode
        // field.
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled separately only when it does not equal ours, so a
            // list shared by both is not shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.equals(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // commit() writes synchronously, so the next getShuffleMode() already reads the new value.
        SharedPreferences sharedPreferences = getSharedPreferences("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu selections pass null and change the mode silently; the toolbar button passes a
        // message that is toasted.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service takes the mode through its setter, the local list through its field; both
        // then match the stored preference.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is created and reused, so repeated taps replace the visible text instead
            // of queueing separate toasts.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private void playTrackAt(int trackIndex) {
        // The cursor moves even when playback cannot start. The item comes from the adapter, so
        // recyclerView must already exist. Nothing is sent when the adapter, item or service is
        // missing; otherwise the list goes to the service without auto play and an explicit play
        // intent names the track.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Nulling the title view makes the next updateSeekBar fetch the new track's title.
            this.trackTitleView = null;
            // Without a bound service the same play intent is used to bind; onServiceConnected
            // then sets up the seek bar.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void savePlaylistToDisk() {
        // The intent carries only the file name; the list itself is handed over through
        // setCurrentPlaylist before the service starts.
        Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203505.PlaylistManager.action.SAVE", null, this, Audio203505_PlaylistManager.class);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME", "Audio203505_playlist.json");
        Audio203505_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void savePlaylistPosition() {
        if (this.layoutManager != null) {
            // The first fully visible row is saved; -1, when no row is fully visible, is stored as
            // 0. Example: rows 4 to 9 fully visible saves 4.
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", position);
                    if (this.playlist != null) {
                        // Playback state and current index are saved next to the row position
                        // while a playlist exists.
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private void expandPlaylist() {
        // An empty shell with this list's key, stored modes and class name is published first. The
        // resource array ids then let the manager fill in the tracks, save the result and announce
        // PLAYLIST_EXPANDED. The spinner stays until that broadcast or an ERROR_EXPANDING status.
        Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203505.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio203505_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio203505/playlist_678891_341420_203505";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio203505_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILES_RES_ID", R.array.Audio203505_track_files);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio203505_track_titles);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio203505_track_descriptions);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio203505_track_types);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME", "Audio203505_playlist.json");
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private String getSoundTypeLabel(int type) {
        // Maps sound types 1, 2 and 4 to their labels; any other type throws, and the callers pass
        // only these three.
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

    private void setTotalTimeText(String text) {
        // Looked up on first use and cached; the text is skipped when the layout lacks the view.
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is recorded before the view check, so a title set before the view exists is
        // still saved and restored.
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    private void setAsSound(int index, int soundType) {
        // Checks run in order: storage mounted, playlist present, index valid, item found, not a
        // live stream, telephony present for ringtones. Each failure shows a long toast and
        // returns. Only sound type 1 needs telephony; notification and alarm sounds go ahead on
        // devices without it.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(index)) {
                    audioItem = this.playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeLabel(soundType)}), Toast.LENGTH_LONG).show();
                        return;
                    }
                    boolean hasTelephony = hasTelephony();
                    if (hasTelephony || soundType != 1) {
                        // The item, the playlist folder and the sound type go to
                        // SetRingtoneService, whose RINGTONE_SET and ERROR broadcasts
                        // SetRingtoneService sends are the ones SetRingtoneReceiver is registered
                        // for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                        return;
                    }
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeLabel(soundType)}), Toast.LENGTH_LONG).show();
    }

    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        // The request is stored before the dialog shows, because the answer returns later through
        // onActivityResult with request code 50.
        this.permissionRequestCode = requestCode;
        this.permissionRequestIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                // -1 is DialogInterface.BUTTON_POSITIVE and -2 BUTTON_NEGATIVE. Positive opens
                // this package's write-settings screen; negative, any other button and cancel
                // clear the pending request.
                switch (which) {
                    case -2:
                        Audio203505.this.permissionRequestCode = -1;
                        Audio203505.this.permissionRequestIndex = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567"));
                        Audio203505.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio203505.this.permissionRequestCode = -1;
                        Audio203505.this.permissionRequestIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio203505.this.permissionRequestCode = -1;
                Audio203505.this.permissionRequestIndex = -1;
            }
        });
    }

    /**
     * Request codes 1, 2 and 3 map to sound types 1, 2 and 4. If storage permission is missing,
     * the request goes through the system prompt, with a rationale dialog first when Android asks
     * for one. onRequestPermissionsResult then finishes it using permissionRequestIndex as the row
     * index.
     */
    private void requestStorageAndSetAsType(final int requestCode, final int itemIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionRequestIndex = itemIndex;
        // 0 is PERMISSION_GRANTED. Without the storage grant the request is only started here and
        // finishes in onRequestPermissionsResult.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case -2:
                                Audio203505.this.permissionRequestCode = -1;
                                Audio203505.this.permissionRequestIndex = -1;
                                return;
                            case -1:
                                // Uses the stored request code, which equals the requestCode
                                // parameter stored above.
                                ActivityCompat.requestPermissions(Audio203505.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio203505.this.permissionRequestCode);
                                return;
                            default:
                                Audio203505.this.permissionRequestCode = -1;
                                Audio203505.this.permissionRequestIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio203505.this.permissionRequestCode = -1;
                        Audio203505.this.permissionRequestIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // With the grant already present the action runs at once and the pending request is
        // cleared. Example: alarm menu group 3 calls setAsSound(index, 4).
        switch (requestCode) {
            case 1:
                setAsSound(itemIndex, 1);
                break;
            case 2:
                setAsSound(itemIndex, 2);
                break;
            case 3:
                setAsSound(itemIndex, 4);
                break;
            default:
                break;
        }
        this.permissionRequestCode = -1;
        this.permissionRequestIndex = -1;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // One listener serves both buttons and tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        // Phone type 0 is PHONE_TYPE_NONE. A missing TelephonyManager counts as having telephony,
        // so only a manager that reports no phone type disables ringtones.
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    void showTrackInfoDialog(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        // Task and item are cleared first, so a later progress dialog cancel or state save no
        // longer sees this finished fetch.
        this.metadataTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            // Results may arrive from background work, so the dialog changes are posted to the
            // main thread.
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing dialog 3 closes the progress dialog; the next showDialog(3) then
                    // builds a new one.
                    Audio203505.this.removeDialog(3);
                    // == compares references, so only the exact object returned by empty() or null
                    // selects the title-only path.
                    if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                        Audio203505.this.trackInfoTitle = audioItem.title;
                        Audio203505.this.trackInfoShoutcast = "";
                    } else {
                        StringBuilder sb = new StringBuilder();
                        String lineSeparator = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            // Example: item title "Station" with song title "Tune" gives
                            // "Station", two line separators, then "Tune".
                            Audio203505.this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
                        } else {
                            Audio203505.this.trackInfoTitle = audioItem.title;
                        }
                        // The stats text starts with online or offline, then current and unique
                        // listeners, peak, maximum and bitrate, each on its own line.
                        if (trackInfo.online != 0) {
                            sb.append(Audio203505.this.getString(R.string.metadata_status_online));
                        } else {
                            sb.append(Audio203505.this.getString(R.string.metadata_status_offline));
                        }
                        sb.append(lineSeparator).append(Audio203505.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)})).append(lineSeparator).append(Audio203505.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(trackInfo.peakListeners)})).append(lineSeparator).append(Audio203505.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(trackInfo.maxListeners)})).append(lineSeparator).append(Audio203505.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(trackInfo.bitrate)}));
                        Audio203505.this.trackInfoShoutcast = sb.toString();
                    }
                    // Artist, album and year are blanked on this path, so onPrepareDialog hides
                    // those three sections.
                    Audio203505.this.trackInfoArtist = "";
                    Audio203505.this.trackInfoAlbum = "";
                    Audio203505.this.trackInfoYear = "";
                    Audio203505.this.trackInfoDescription = audioItem.description;
                    Audio203505.this.trackInfoScrollY = 0;
                    Audio203505.this.showingTrackInfo = true;
                    Audio203505.this.showDialog(2);
                    Audio203505.this.showTrackInfoAvailable(audioItem.uri);
                }
            });
        }
    }

    static void deliverTrackInfo(Audio203505 activity, AudioItem audioItem, TrackInfo2 trackInfo) {
        // Static entry point that lets callback classes deliver a result to a given activity
        // instance.
        activity.showTrackInfoDialog(audioItem, trackInfo);
    }

    private boolean isCacheAvailable(String url) {
        // True only when a cache service is connected, the url is non-empty, and a file exists at
        // the path the service maps that url to.
        return this.audioCacheService != null && url != null && url.length() > 0 && new File(this.audioCacheService.getPath(url)).exists();
    }

    private boolean showTrackInfoAvailable(String url) {
        // Null urls count as unavailable; otherwise only the url stored in lastBadHtml is refused.
        return url != null && !url.equals(this.lastBadHtml);
    }

    private boolean canWriteSystemSettings() {
        // Before API 23 (M) there is no write-settings grant to check, so writing is treated as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    // Brings the service playlist in line with a newly loaded one, keeping the current track if possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service already holds a list equal to ours, index repair is skipped and
                // only the state is copied. A list that is neither equal nor isSameAs the new one
                // belongs to something else and is left untouched.
                if (!servicePlaylist.equals(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's index is kept when it still points at the service's
                    // current item; otherwise the item is found in the new list, by item first and
                    // then by uri. Example: index 3 holds X but Y plays, and Y sits at 5 in the
                    // new list, so 5 is chosen.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found (-1) or out of range leaves the new list's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = this.audioService.getState();
            }
            // The new list is given to the service even when it held no list before.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this activity's list, so
            // another playlist's playback never touches these controls.
            if (Audio203505.this.isPlayingThisPlaylist()) {
                if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.STATE");
                    intent.getIntExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.PLAYER_TYPE", 0);
                    // valueOf throws NullPointerException when the state extra is missing and
                    // IllegalArgumentException for an unknown name.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Preparing shows the new title, the pause button and a reset position,
                        // and starts the blink with the label visible.
                        case Preparing:
                            if (Audio203505.this.audioService != null) {
                                Audio203505.this.setTrackTitle(Audio203505.this.audioService.getNowPlayingText());
                            }
                            Audio203505.this.updatePlayPauseButtons(true);
                            if (Audio203505.this.blinkController != null && Audio203505.this.currentTimeView != null) {
                                Audio203505.this.blinkController.start();
                                Audio203505.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Audio203505.this.seekBar != null) {
                                Audio203505.this.seekBar.setProgress(0);
                            }
                            Audio203505.this.setCurrentTimeText("0:00");
                            break;
                        // Stopped resets position and buttons and blanks the title unless it
                        // already shows the no-track text.
                        case Stopped:
                            if (Audio203505.this.seekBar == null) {
                                Audio203505.this.seekBar = (SeekBar) Audio203505.this.findViewById(R.id.seekbar);
                            }
                            if (Audio203505.this.seekBar != null) {
                                Audio203505.this.seekBar.setProgress(0);
                            }
                            Audio203505.this.setCurrentTimeText("0:00");
                            Audio203505.this.updatePlayPauseButtons(false);
                            if (Audio203505.this.blinkController != null && Audio203505.this.currentTimeView != null) {
                                Audio203505.this.blinkController.start();
                                Audio203505.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Audio203505.this.statusText != null && !Audio203505.this.statusText.equals(Audio203505.this.getString(R.string.no_track))) {
                                Audio203505.this.setTrackTitle("");
                            }
                            break;
                        // Playing calls updateSeekBar, which sets the new duration and starts the
                        // one-second poll.
                        case Playing:
                            Audio203505.this.updateSeekBar();
                            Audio203505.this.updatePlayPauseButtons(true);
                            if (Audio203505.this.blinkController != null && Audio203505.this.currentTimeView != null) {
                                Audio203505.this.blinkController.start();
                                Audio203505.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            Audio203505.this.updatePlayPauseButtons(false);
                            if (Audio203505.this.blinkController != null) {
                                Audio203505.this.blinkController.stop();
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so the adapter can show the
                    // current track's state.
                    RecyclerView.Adapter adapter = Audio203505.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio203505.this.seekBar != null) {
                        // The label follows the position from the broadcast; 0 is used when the
                        // extra is absent.
                        int seekPosition = intent.getIntExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.SEEK_POSITION", 0);
                        Audio203505.this.seekBar.setProgress(seekPosition);
                        Audio203505.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no-track string. A non-empty text is blanked while
                    // the service is stopped and the title shows something else, so a stopped
                    // player keeps an empty title.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = Audio203505.this.getString(R.string.no_track);
                    } else if (Audio203505.this.audioService != null && Audio203505.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio203505.this.statusText != null
                            && !Audio203505.this.statusText.equals(Audio203505.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    Audio203505.this.setTrackTitle(nowPlayingText);
                } else if (!"com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.TRACK_CHANGED".equals(action)
                        && "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.ERROR".equals(action)) {
                    // The service's error text replaces the title; an error broadcast without a
                    // message changes nothing. TRACK_CHANGED broadcasts pass through untouched.
                    String errorMessage = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.ERROR_MESSAGE");
                    if (errorMessage == null) {
                        return;
                    }
                    Audio203505.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private void applyThemeColors(int color) {
        // -1 means no icon color was given, so the toolbar theme's text color is used when the
        // theme resolves.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.defaultIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.defaultIconColor = color;
        }
        // The inactive color starts equal to the default and is dimmed through the toolbar theme
        // when that theme resolves.
        this.toolbarIconColor = this.defaultIconColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.toolbarIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.defaultIconColor);
        }
        // Play, pause, previous, next and both time labels use the default color; shuffle and
        // repeat start in the inactive color, matching their off states.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.defaultIconColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.defaultIconColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.defaultIconColor);
        }
    }

    final class CacheUpdateTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads it without a null check.
         */
        Audio203505 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            // Walks the playlist off the main thread and aligns cache entries with playback. It
            // clears stale complete flags, starts queued downloads, moves stale PLAYING or
            // STREAMING rows to STOPPED, and marks the current track. isCancelled is checked per
            // row so onStop's cancel ends the loop early.
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean cachingEnabled = CachePolicy.isCachingEnabled();
                boolean isQueuedDownloadEnabled = CachePolicy.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean playingThisPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // The placeholder item never decides anything alone, because every use of
                    // isCurrentTrack is paired with playingThisPlaylist.
                    AudioItem currentItem = playingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentTrack = item.isSameTrack(currentItem);
                            if (this.activity.audioCacheService.isAvailable(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                // A track marked complete keeps that mark only while caching is
                                // enabled and its cached file exists on disk. In every other case
                                // the complete flag is cleared.
                                if (cacheItem.complete && !(cachingEnabled && this.activity.isCacheAvailable(url))) {
                                    this.activity.audioCacheService.setComplete(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items download only with auto download on, and only when
                                // downloadable and not live. Because this is an else-if, a queued
                                // row is never moved to STOPPED.
                                if (isQueuedDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        this.activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrentTrack)) {
                                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status comes from the service even without an
                            // existing cache entry: STREAMING or PLAYING while playing, PAUSED
                            // while paused, unchanged otherwise.
                            if (playingThisPlaylist && isCurrentTrack) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only stale complete flags are cleared; playing
                    // states are left as they are.
                    int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (this.activity.audioCacheService.isAvailable(url) && this.activity.audioCacheService.getItem(url).complete && !(cachingEnabled && this.activity.isCacheAvailable(url))) {
                                this.activity.audioCacheService.setComplete(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (this.activity.playlist != null) {
                    AudioCacheService service = this.activity.audioCacheService;
                }
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Runs on the main thread; rows are redrawn only when something changed and the task
            // was not cancelled.
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Called on every showDialog. For id 3 it starts a metadata fetch, and for id 2 it fills the
     * info view from the trackInfo* fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id != 2) {
            if (id == 3) {
                AudioItem audioItem = this.trackInfoItem;
                if (audioItem != null) {
                    // Live items are fetched with TrackLoader unless their url equals lastBadHtml;
                    // in that case the info dialog opens at once with empty info.
                    if (audioItem.type.isLive()) {
                        if (showTrackInfoAvailable(audioItem.uri)) {
                            this.trackInfoItem = audioItem;
                            TrackLoadCallback trackLoadCallback = new TrackLoadCallback(this, audioItem);
                            TrackLoader fetchTask = new TrackLoader(trackLoadCallback);
                            this.metadataTask = fetchTask;
                            fetchTask.execute(new String[]{audioItem.uri});
                            return;
                        }
                        showTrackInfoDialog(audioItem, TrackInfo2.empty());
                        return;
                    }
                    // Non-live items use AssetTrackInfoTask for bundled assets and
                    // FileMetadataTask for other uris. Each receives a listener bound to this
                    // activity and item.
                    this.trackInfoItem = audioItem;
                    TrackInfoListener trackInfoListener = new TrackInfoDialogListener(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoListener);
                        this.metadataTask = assetTask;
                        try {
                            String path = audioItem.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // A non-empty playlist folder prefixes the asset path. Example: folder
                            // "sounds" and uri "a.mp3" open "sounds/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.metadataTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new TrackSwitchRunnable(this, audioItem));
                                return;
                            }
                            return;
                        }
                    } else {
                        FileMetadataTask fileTask = new FileMetadataTask(trackInfoListener);
                        this.metadataTask = fileTask;
                        fileTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                } else if (this.handler != null) {
                    this.handler.post(new TrackInfoErrorRunnable(this));
                    return;
                } else {
                    return;
                }
            } else {
                return;
            }
        }

        // Dialog 2 is filled only while showingTrackInfo is set and its view has been inflated.
        if (!this.showingTrackInfo || trackInfoView == null) {
            return;
        }
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
            // An empty title shows the track_has_no_title text instead of a blank heading.
            if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                titleText.setText(getString(R.string.track_has_no_title));
            } else {
                titleText.setText(this.trackInfoTitle);
            }
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        // Each section's heading, rule and text are hidden together when its string is null or
        // empty, and shown with the text otherwise. Artist, album, year, the stats block and
        // description follow this same pattern.
        if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        } else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(this.trackInfoArtist);
                artistText.setVisibility(View.VISIBLE);
            }
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
            if (albumHeading != null) {
                albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
                albumLine.setVisibility(View.GONE);
            }
            if (albumText != null) {
                albumText.setVisibility(View.GONE);
            }
        } else {
            if (albumHeading != null) {
                albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
                albumLine.setVisibility(View.VISIBLE);
            }
            if (albumText != null) {
                albumText.setText(this.trackInfoAlbum);
                albumText.setVisibility(View.VISIBLE);
            }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
            if (yearHeading != null) {
                yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
                yearLine.setVisibility(View.GONE);
            }
            if (yearText != null) {
                yearText.setVisibility(View.GONE);
            }
        } else {
            if (yearHeading != null) {
                yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
                yearLine.setVisibility(View.VISIBLE);
            }
            if (yearText != null) {
                yearText.setText(this.trackInfoYear);
                yearText.setVisibility(View.VISIBLE);
            }
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
            if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastText != null) {
                shoutcastText.setVisibility(View.GONE);
            }
        } else {
            if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null) {
                shoutcastText.setText(this.trackInfoShoutcast);
                shoutcastText.setVisibility(View.VISIBLE);
            }
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionText != null) {
                descriptionText.setVisibility(View.GONE);
            }
            // The description is the last section, so this return ends the method with no scroll
            // restore.
            return;
        }
        if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
        }
        if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
        }
        if (descriptionText != null) {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // Posted so the scroll is applied after the text just set is laid out;
                // trackInfoScrollY is 0 for a new dialog or the saved offset after rotation.
                scrollView.post(new Runnable() {
                    @Override
                    public final void run() {
                        scrollView.scrollTo(0, Audio203505.this.trackInfoScrollY);
                    }
                });
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row no longer bound, are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Group id encodes the action and item id the row position; onContextItemSelected decodes
        // both. The ringtone entry needs telephony, and track info is offered only for a non-null
        // item.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareTrackEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio203505_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared static checker for the "material" parent.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Code 50 is the return from the write-settings screen. With the grant now present, a
        // pending request moves on to the storage step; without it the request is dropped. super
        // always receives the result.
        if (requestCode == 50) {
            if (canWriteSystemSettings()) {
                if (this.permissionRequestCode != -1 && this.permissionRequestIndex != -1) {
                    requestStorageAndSetAsType(this.permissionRequestCode, this.permissionRequestIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.permissionRequestIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Play hands our list to the service and plays the list's current index, or 0 with no
        // list, with player type 0.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    // Pause and stop are sent to the service even when it is playing a different
                    // list.
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service when it plays our list. Otherwise only
                // the local cursor moves and rows redraw, without starting playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, each change shown with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;
        // Item id -1 carries no row and goes straight to super; unknown groups also fall through
        // to super.
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Groups 1 to 3 (ringtone, notification, alarm) first need the write-settings
                    // grant on API 23 and later, then the storage permission. Both paths carry the
                    // group as request code and the row as index.
                    if (this.ringtoneEnabled) {
                        if (canWriteSystemSettings()) {
                            requestStorageAndSetAsType(1, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(1, itemId);
                    }
                    break;
                case 2:
                    if (this.notificationSoundEnabled) {
                        if (canWriteSystemSettings()) {
                            requestStorageAndSetAsType(2, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(2, itemId);
                    }
                    break;
                case 3:
                    if (this.alarmSoundEnabled) {
                        if (canWriteSystemSettings()) {
                            requestStorageAndSetAsType(3, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(3, itemId);
                    }
                    break;
                case 4:
                    if (this.shareTrackEnabled) {
                        Intent intent;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                // buildNowPlayingText returns "" only for an item with neither
                                // title nor uri; the share text then names the app instead.
                                String shareText = text.length() == 0
                                        ? getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId))
                                        : text;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            // The item is stored before showDialog(3), since onPrepareDialog reads
                            // trackInfoItem to choose the fetch.
                            this.trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        // Group 11 downloads and then plays, group 12 only downloads. Both use the
                        // bound cache service when present and otherwise start a DOWNLOAD intent
                        // with the matching AUTOPLAY flag.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, true);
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
                case 12:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    // Groups 14 and 15 both start the row's track.
                    playTrackAt(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop from a row act only when that row is the current track of the
                    // list the service is playing.
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed;
                        // Group 18 rewinds a current track to 0 and resets the row's cache size to
                        // 0. On other rows only the size reset happens, and only with a cache
                        // service; rows redraw when something changed.
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setSize(this.playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setSize(this.playlist.getUri(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (this.audioCacheService != null) {
                                // The cached file is deleted through the bound service when
                                // present, otherwise through a DELETE intent.
                                this.audioCacheService.deleteCachedFile(audioItem.uri);
                                break;
                            }
                            Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every recognised group reports handled, even when its checks stopped the action.
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio203505_activity_title);
        // The controls stub is swapped for R.layout.music_controls; -1 (View.NO_ID) lets the
        // inflated root keep its own id, which onToolbarSwatchReady looks up.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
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
        // The list view must exist before any playlist is shown, since refreshPlaylistView and
        // playTrackAt use it without a null check.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppInfo.getAppNameId(this);
        }
        boolean restoringTrackInfo;
        if (bundle != null) {
            boolean wasShowingTrackInfo = this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // True when a metadata fetch was running or the info dialog was open, so the saved
            // list is loaded without an age limit instead of the 24-hour one.
            restoringTrackInfo = this.trackInfoItem != null ? true : wasShowingTrackInfo;
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
            // A permission flow in progress is restored, so onActivityResult and
            // onRequestPermissionsResult still find its row.
            this.permissionRequestCode = bundle.getInt("PendingRequestCode", -1);
            this.permissionRequestIndex = bundle.getInt("PendingTrackIndex", -1);
        } else {
            restoringTrackInfo = false;
        }
        this.needsInitialRefresh = bundle == null;
        // If the manager is idle, an expandable list is requested from disk and other lists are
        // built at once from the four resource arrays. If it is already loading, its pending
        // broadcast supplies the list, and the spinner returns when it is expanding.
        if (!Audio203505_PlaylistManager.isLoading(this)) {
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio203505_track_types, R.array.Audio203505_track_files);
            if (this.playlistIsExpandable) {
                this.needRefreshAction = true;
                loadPlaylistWithMaxAge(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio203505/playlist_678891_341420_203505";
                Playlist.PlaylistBuilder loadedBuilder = builder.addTracks(this, R.array.Audio203505_track_files, R.array.Audio203505_track_titles, R.array.Audio203505_track_descriptions, R.array.Audio203505_track_types);
                loadedBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                loadedBuilder.shuffleMode = getShuffleMode();
                loadedBuilder.repeatMode = getRepeatMode();
                loadedBuilder.className = getClass().getName();
                this.playlist = loadedBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (bundle == null) {
                // A fresh start while loading recomputes expandability; needRefreshAction and
                // playlistIsExpandable receive the same value.
                this.needRefreshAction = this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio203505_track_types, R.array.Audio203505_track_files);
            }
            if (Audio203505_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys control playback volume on this
        // screen.
        setVolumeControlStream(3);
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyThemeColors to take the icon color from the toolbar theme until a swatch
        // arrives.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // The platform caches each dialog by id until removeDialog, so these are built once and
        // refilled in onPrepareDialog. Dialog 2 keeps its inflated view in trackInfoView, and OK
        // or cancel clears showingTrackInfo.
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio203505.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio203505.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                // Dialog 3 is an indeterminate progress dialog. Cancelling it aborts the fetch and
                // removes the dialog, so the next showDialog(3) builds a new one and
                // onPrepareDialog starts a new fetch.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio203505.this.metadataTask != null) {
                            Audio203505.this.metadataTask.cancel(true);
                            Audio203505.this.metadataTask = null;
                            Audio203505.this.trackInfoItem = null;
                            Audio203505.this.removeDialog(3);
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
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // 2 is SHOW_AS_ACTION_ALWAYS, keeping share in the toolbar; with sharing off the item is
        // removed.
        if (this.shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for lists that need it, and a spinner request stored
        // before the menu existed is shown now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // An unfinished fetch is cancelled so its callback does not post into a destroyed
        // activity.
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        // The blink runs while playing and nothing starts it again on return, so it ends here.
        if (this.blinkController != null) {
            this.blinkController.stop();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.share: {
                String text = "";
                // While the service has a track, its now-playing text is shared even if it plays
                // another list, with remote uris appended. Otherwise the playlist's current item
                // goes through buildNowPlayingText, and an empty result falls back to the app
                // name.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                // The shuffle items return false, so super.onOptionsItemSelected also receives
                // them.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // The repeat items act only with a playlist loaded; otherwise super gets a chance.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.goto_current_track:
                // Always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause so refreshPlaylistView can restore it later.
        savePlaylistPosition();
        this.retainingInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry matching the stored mode; any mode other than SEQUENTIAL checks
        // "on", and unknown repeat modes check "off".
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId;
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The callback carries only the request code, so the row comes from
        // permissionRequestIndex. An empty grantResults array, as from an interrupted prompt,
        // counts as denied.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.permissionRequestIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.permissionRequestIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.permissionRequestIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every code, including codes passed to super.
        this.permissionRequestCode = -1;
        this.permissionRequestIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists react: an EXPANDED status rebuilds from resources, and SAVED
        // reloads the file with the 24-hour limit. AdManager.resume is called only on this path.
        if (this.playlistIsExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio203505_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears the mark.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The live scroll offset is read only while the info dialog is showing; otherwise the last
        // stored value is saved.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        bundle.putString("StatusText", this.statusText);
        // The pending permission request is saved so it survives recreation during the settings or
        // permission screens.
        bundle.putInt("PendingRequestCode", this.permissionRequestCode);
        bundle.putInt("PendingTrackIndex", this.permissionRequestIndex);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.streamingMode = PodcastPreferences.getDefaultPlayMode(this);
        // Binds at most once per start, guarded by both flags. The START intent with player type 0
        // serves as the bind intent, and BIND_AUTO_CREATE creates the service if needed.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered only when null; onStop unregisters and nulls them, so each
        // start registers fresh ones.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.STATE_CHANGED");
            filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.POSITION_CHANGED");
            filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.TRACK_CHANGED");
            filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203505.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203505.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203505.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203505.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        // Called before the service is connected, so the bar stays disabled until
        // onServiceConnected calls this again.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Expandable lists are written back unless the manager is already saving.
        if (this.playlistIsExpandable && !Audio203505_PlaylistManager.isSaving(this)) {
            savePlaylistToDisk();
        }
        if (this.cacheUpdateTask != null) {
            this.cacheUpdateTask.cancel(true);
            this.cacheUpdateTask = null;
        }
        // Unbinding also covers a bind that was requested but has not connected yet.
        if (this.serviceBound || this.serviceBindRequested) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // View references are dropped so the next start looks them up again, and any refresh
        // spinner is hidden.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int iconColor) {
        // -1 means no background color was provided, so the controls keep their current
        // background; the icon color is applied either way.
        if (backgroundColor != -1) {
            this.controlsBackgroundColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.controlsBackgroundColor);
            }
        }
        applyThemeColors(iconColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
