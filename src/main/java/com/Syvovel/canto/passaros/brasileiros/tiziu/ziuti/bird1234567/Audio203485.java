/*
 * Shows one playlist of audio tracks in a list with play, pause, previous, next, shuffle and
 * repeat controls, a seek bar and a track title. Playback runs in a bound AudioService, and
 * caching runs through AudioCacheService. A playlist that is not expandable is built at once from
 * resource arrays. An expandable one is loaded or expanded by Audio203485_PlaylistManager, which
 * replies with broadcasts that PlaylistManagerReceiver applies. Player state returns through
 * AudioServiceReceiver broadcasts, and onStart binds the player and registers every receiver while
 * onStop undoes both, so those callbacks run only in between. Shuffle and repeat modes are kept in
 * shared preferences and pushed to both this screen's playlist and the service's.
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * The activity is the row click and context menu listener for its own AudioListAdapter, and the
 * click listener for every transport button. The context menu group id picks the action and the
 * item id carries the row index.
 */
public class Audio203485 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.OnItemContextMenuListener {
    /**
     * Checks each playlist item's cache record against the file on disk and the live player state
     * on a background thread. It returns whether any record changed, so the list is redrawn only
     * when needed. It reads the playlist, audioCacheService and audioService fields of the
     * activity it points to.
     */
    final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * The activity whose fields are read. doInBackground and onPostExecute dereference it
         * without a null check, so it has to be set before the task is executed.
         */
        Audio203485 activity;

        @Override
        protected final void onCancelled() {}

        @Override
        protected final Boolean doInBackground(Void... params) {
            // Starts false for each pass and becomes true after any setComplete or setStatus call.
            // onPostExecute redraws the list only when it is true.
            boolean cacheChanged;
            // The playlist and the cache service are both needed. If either is missing, nothing is
            // checked and the task reports no change.
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                // The two policy flags are read once, so the whole pass follows the same policy
                // even if it changes while the loop runs.
                boolean checkCache = CachePolicy.isCachingEnabled();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    // The service's current item counts as this screen's current track only when
                    // the service holds this same playlist. Otherwise the comparison runs against
                    // AudioItem.empty().
                    boolean sameList = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = sameList ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    cacheChanged = false;
                    // The loop checks isCancelled on every step, so onStop's cancel(true) ends it
                    // early. Any partial result is then dropped by onPostExecute.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = this.activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            boolean isCurrentItem = playlistItem.isSameTrack(currentItem);
                            // Only items that already have a cache record are checked. Items with
                            // no record are left alone here, though the current track's state is
                            // still written further down.
                            if (this.activity.audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // Clear the downloaded flag unless the cached file is confirmed to exist.
                                if (cacheItem.complete && !(checkCache && this.activity.isCachedFileAvailable(uri))) {
                                    // Because checkCache is part of the test, turning caching off
                                    // clears every complete flag even when the file is still on
                                    // disk. With caching on, the flag is cleared only when
                                    // isCachedFileAvailable finds no file.
                                    this.activity.audioCacheService.setComplete(uri, false);
                                    cacheChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto download on, a QUEUED record starts a download. This
                                // is the same download(uri, false, false) call the download-only
                                // menu action makes. Live streams and items that are not
                                // downloadable stay queued.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLive()) {
                                        this.activity.audioCacheService.download(playlistItem.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!sameList || !isCurrentItem)) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                            // The current track's record is overwritten with the live state:
                            // STREAMING or PLAYING while playing, PAUSED while paused. In any
                            // other state it is left as it is. While playing, this marks a change
                            // on every pass, so the list redraws each time the task runs.
                            if (sameList && isCurrentItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        cacheChanged = true;
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        cacheChanged = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no player bound, only the complete flag is checked against the file on
                    // disk. Playback states are not touched.
                    int count = this.activity.playlist.size();
                    cacheChanged = false;
                    for (int j = 0; j < count && !isCancelled(); j++) {
                        AudioItem playlistItem = this.activity.playlist.getItem(j);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            if (this.activity.audioCacheService.isAvailable(uri)
                                    && this.activity.audioCacheService.getItem(uri).complete
                                    && !(checkCache && this.activity.isCachedFileAvailable(uri))) {
                                this.activity.audioCacheService.setComplete(uri, false);
                                cacheChanged = true;
                            }
                        }
                    }
                }
            } else {
                if (this.activity.playlist != null) {
                    AudioCacheService audioCacheService = this.activity.audioCacheService;
                }
                cacheChanged = false;
            }
            // The result is boxed because AsyncTask passes it to onPostExecute as a Boolean.
            return Boolean.valueOf(cacheChanged);
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // A cancelled task never touches the UI. recyclerView is checked because the activity
            // may already have lost its views.
            if ((!isCancelled()) && result.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {}
    }

    /**
     * Handles AudioService broadcasts for the filter built in onStart. Every action is ignored
     * unless the service is playing this screen's playlist, so another screen's playback never
     * moves these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String text;
            if (Audio203485.this.isPlayingCurrentPlaylist()) {
                if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.STATE_CHANGED".equals(action)) {
                    // The STATE extra carries a PlaybackState constant name. Enum.valueOf throws
                    // on an unknown name and on null, so the service must always send a valid
                    // name.
                    text = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.STATE");
                    intent.getIntExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(text)) {
                        // Preparing: the title comes from the service, the pause button shows, any
                        // blinking stops, and the position resets to 0:00 before the new track
                        // reports its time.
                        case Preparing:
                            if (Audio203485.this.audioService != null) {
                                Audio203485.this.setTrackTitle(Audio203485.this.audioService.getNowPlayingText());
                            }
                            Audio203485.this.updatePlayPauseButtons(true);
                            Audio203485.this.stopBlinking();
                            if (Audio203485.this.seekBar != null) {
                                Audio203485.this.seekBar.setProgress(0);
                            }
                            Audio203485.this.setCurrentTime("0:00");
                            break;
                        // onStop sets seekBar to null, so it is looked up again here before the
                        // position is reset.
                        case Stopped:
                            if (Audio203485.this.seekBar == null) {
                                Audio203485.this.seekBar = (SeekBar) Audio203485.this.findViewById(R.id.seekbar);
                            }
                            if (Audio203485.this.seekBar != null) {
                                Audio203485.this.seekBar.setProgress(0);
                            }
                            Audio203485.this.setCurrentTime("0:00");
                            Audio203485.this.updatePlayPauseButtons(false);
                            Audio203485.this.stopBlinking();
                            // The title is cleared only when it holds something other than the
                            // no-track text. A null statusText, or one already equal to that text,
                            // is left as it is.
                            if (!(Audio203485.this.statusText == null || Audio203485.this.statusText.equals(Audio203485.this.getString(R.string.no_track)))) {
                                Audio203485.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // bindSeekBar reads the duration and position again and, since the
                            // service is playing, schedules the once-a-second updater.
                            Audio203485.this.bindSeekBar();
                            Audio203485.this.updatePlayPauseButtons(true);
                            Audio203485.this.stopBlinking();
                            break;
                        case Paused:
                            Audio203485.this.updatePlayPauseButtons(false);
                            // While paused, the current time label blinks until a later state or
                            // stopBlinking stops it.
                            if (Audio203485.this.blinkController != null) {
                                Audio203485.this.blinkController.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // After any state change every row is redrawn, so the playing, paused or
                    // stopped marker follows the service. recyclerView is set in onCreate and is
                    // not checked here.
                    RecyclerView.Adapter adapter = Audio203485.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio203485.this.seekBar != null) {
                        // SEEK_POSITION defaults to 0. The same value drives the bar and the
                        // label, formatted by TimeFormatter.
                        int position = intent.getIntExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.SEEK_POSITION", 0);
                        Audio203485.this.seekBar.setProgress(position);
                        Audio203485.this.setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    text = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.NOW_PLAYING_TEXT");
                    // A missing or empty text becomes the no-track string. When the service is
                    // stopped and the title shows something other than no-track, the label is
                    // blanked instead. For example, stopped with statusText "Song A" gives "".
                    if (text == null || text.length() == 0) {
                        text = Audio203485.this.getString(R.string.no_track);
                    } else if (Audio203485.this.audioService != null && Audio203485.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio203485.this.statusText != null && !Audio203485.this.statusText.equals(Audio203485.this.getString(R.string.no_track))) {
                        text = "";
                    }
                    Audio203485.this.setTrackTitle(text);
                } else if (!"com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.TRACK_CHANGED".equals(action)
                        && "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.ERROR".equals(action)) {
                    text = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.ERROR_MESSAGE");
                    if (text != null) {
                        Audio203485.this.setTrackTitle(text);
                    }
                }
            }
        }
    }

    /**
     * Applies replies from Audio203485_PlaylistManager. The playlist itself is not in the intent:
     * it is read from the manager's static current playlist, so that has to be set before the
     * broadcast is sent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean syncAudioService;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            String status;
            Playlist playlist;
            if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203485.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True when a player is bound and either has no playlist or holds one that
                // isSameAs this screen's. For example, no service gives false, a service holding
                // another list gives false, and a service with a null list gives true.
                syncAudioService = !(Audio203485.this.audioService == null
                        || Audio203485.this.audioService.getPlaylist() != null && !Audio203485.this.audioService.getPlaylist().isSameAs(Audio203485.this.playlist));
                // The modes are read from preferences before the list is replaced. They are then
                // written onto the loaded list, so the user's current choice wins over whatever
                // the saved file held.
                repeatMode = Audio203485.this.getRepeatMode();
                shuffleMode = Audio203485.this.getShuffleMode();
                playlist = Audio203485_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio203485.this.playlist = playlist;
                    Audio203485.this.playlist.repeatMode = repeatMode;
                    Audio203485.this.playlist.shuffleMode = shuffleMode;
                    // syncPlaylist copies the service's current track index and playback state
                    // into the new list, so the highlighted row matches what is playing. It does
                    // this before the adapter gets the list.
                    Audio203485.this.syncPlaylist(Audio203485.this.playlist);
                    Audio203485.this.refreshList();
                    Audio203485.this.updateShuffleIcon(Audio203485.this.getShuffleMode());
                    Audio203485.this.updateRepeatIcon(Audio203485.this.getRepeatMode());
                    // A loaded list is written back through the manager. The expanded path below
                    // skips this because expandPlaylist already asks the manager to save after
                    // expanding.
                    Audio203485.this.savePlaylist();
                    if (syncAudioService) {
                        Audio203485.this.audioService.setPlaylist(Audio203485.this.playlist);
                        // startIndex is reset to 0 every time a playlist is handed to the service
                        // in this class.
                        Audio203485.this.audioService.startIndex = 0;
                    }
                    Audio203485.this.bindSeekBar();
                    // If the service was already paused on this list, the time label starts
                    // blinking at once rather than waiting for the next state broadcast.
                    if (Audio203485.this.audioService != null && Audio203485.this.isPlayingCurrentPlaylist()
                            && Audio203485.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Audio203485.this.blinkController != null) {
                            Audio203485.this.blinkController.start();
                        }
                    }
                }
            } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list exists, so a full expansion is started. Its result comes
                // back here as PLAYLIST_EXPANDED.
                Audio203485.this.expandPlaylist();
            } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203485.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                syncAudioService = !(Audio203485.this.audioService == null
                        || Audio203485.this.audioService.getPlaylist() != null && !Audio203485.this.audioService.getPlaylist().isSameAs(Audio203485.this.playlist));
                repeatMode = Audio203485.this.getRepeatMode();
                shuffleMode = Audio203485.this.getShuffleMode();
                playlist = Audio203485_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio203485.this.playlist = playlist;
                    Audio203485.this.playlist.repeatMode = repeatMode;
                    Audio203485.this.playlist.shuffleMode = shuffleMode;
                    Audio203485.this.syncPlaylist(Audio203485.this.playlist);
                    Audio203485.this.refreshList();
                    Audio203485.this.updateShuffleIcon(Audio203485.this.getShuffleMode());
                    Audio203485.this.updateRepeatIcon(Audio203485.this.getRepeatMode());
                    if (syncAudioService) {
                        Audio203485.this.audioService.setPlaylist(Audio203485.this.playlist);
                        Audio203485.this.audioService.startIndex = 0;
                    }
                }
                Audio203485.this.stopRefreshAnimation();
            } else if (!"com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203485.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203485.PlaylistManager.broadcast.ERROR".equals(action)) {
                status = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus stat = PlaylistStatus.valueOf(status);
                    switch (stat) {
                        case ERROR_EXPANDING:
                            Audio203485.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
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

    private static boolean firstLaunch = true;
    /**
     * Static, so every instance shares one checker. isParentReachable asks it about the "material"
     * parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle. It is kept even when the title view is missing, saved
     * across recreation, and compared with the no-track string by the receivers.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and set to null in onStop.
     */
    private CacheStatusTask cacheStatusTask;
    private View trackInfoView;
    /**
     * The track info fields are filled by showTrackInfo, read by onPrepareDialog for dialog 2, and
     * saved in onSaveInstanceState so the dialog looks the same after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item dialog 3 is fetching info for. It is non-null while a fetch is pending and is saved
     * across recreation, which also makes onCreate ask for a fresh playlist load.
     */
    AudioItem gettingTrackInfoItem;
    TrackInfoLoader trackInfoTask;
    /**
     * isNewTrackInfo treats a uri equal to this value as not worth a network fetch, and shows
     * empty stream info for it instead.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays describe a playlist that the manager service must load
     * or expand. It controls saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only for a launch without saved state. Whichever of refreshList and onServiceConnected
     * first has both a playlist and a service may start track 0, then clears it.
     */
    private boolean initialLoad;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh item. It is null until the options menu is built, or when the menu has
     * no refresh action.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh animation asked for before refreshItem existed. onCreateOptionsMenu
     * starts it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh action. It is true only for expandable playlists.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheStore cacheStore;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate resolves the app name resource used in share text.
     */
    int appNameId = -1;
    /**
     * The sound type (menu group 1, 2 or 3) and the row waiting on a permission grant, with -1
     * meaning nothing pending. Both are saved in instance state so a result that arrives after
     * recreation still finds them.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is reused so a new shuffle or repeat message replaces the last one rather than
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * The field initialisers are replaced by applyToolbarTheme in onCreate. themeColor tints
     * active controls and tintColor tints the shuffle and repeat indicators when they are off.
     */
    private int themeColor = -536870913;
    private int tintColor = -536870913;
    /**
     * serviceBinding marks a bindService call in flight and serviceBound a live connection.
     * onStart binds only when both are false, and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * The visibility the next blink tick applies. It flips after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so work posted from background callbacks runs
     * where views can be touched.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance is taken from the binder. The seek bar is then bound at once,
            // so position and duration show without waiting for a broadcast.
            Audio203485.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Audio203485.this.serviceBound = true;
            Audio203485.this.bindSeekBar();
            if (Audio203485.this.audioService.getState() == AudioService.PlaybackState.Paused
                    && Audio203485.this.isPlayingCurrentPlaylist()) {
                if (Audio203485.this.blinkController != null) {
                    Audio203485.this.blinkController.start();
                }
            }
            // Three cases. A service with no tracks gets this list without autoplay. A service
            // holding the same list has its instance adopted here and by the adapter, so both
            // share one current index and state. A service holding a different list is left alone.
            if (!(Audio203485.this.playlist == null || Audio203485.this.audioService == null)) {
                Playlist serviceList = Audio203485.this.audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    Audio203485.this.audioService.setPlaylist(Audio203485.this.playlist);
                    Audio203485.this.audioService.startIndex = 0;
                    Audio203485.this.audioService.setAutoPlay(false);
                } else if (Audio203485.this.playlist.isSameAs(serviceList)) {
                    Audio203485.this.playlist = serviceList;
                    Audio203485.this.audioService.startIndex = 0;
                    Audio203485.this.audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) Audio203485.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // initialLoad is set only on a fresh launch, so track 0 is started at most once,
                // under the same stopped/paused rule as in refreshList. refreshList clears the
                // same flag when the playlist arrives after the service.
                if (Audio203485.this.initialLoad) {
                    boolean sameList = Audio203485.this.playlist.isSameAs(Audio203485.this.audioService.getPlaylist());
                    // && binds tighter than ||, so track 0 starts when the service is stopped, or
                    // when it is paused on a different list. Paused on this same list keeps its
                    // paused position.
                    if (Audio203485.this.audioService.isStopped() || Audio203485.this.audioService.isPaused() && !sameList) {
                        Audio203485.this.playTrack(0);
                    }
                    Audio203485.this.initialLoad = false;
                }
            }
            // The indicators are drawn again from the stored preferences now that the service's
            // modes can also be read.
            Audio203485.this.updateShuffleIcon(Audio203485.this.getShuffleMode());
            Audio203485.this.updateRepeatIcon(Audio203485.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its reference, which playTrack relies
            // on to bind again when serviceBound is false.
            Audio203485.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Once connected, the cache service switches to this screen's own cache file, so
            // records are kept apart from other audio screens.
            Audio203485.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Audio203485.this.cacheBound = true;
            Audio203485.this.audioCacheService.switchCache("Audio203485_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio203485.this.cacheBound = false;
            // cacheStore is cleared on disconnect, while the audioCacheService reference is kept.
            Audio203485.this.cacheStore = null;
        }
    };
    // Toggles the current time label to make it blink while playback is paused.
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (Audio203485.this.currentTimeView != null) {
                // Each tick applies blinkVisible, then flips it, so the label alternates visible
                // and invisible. stopBlinking forces it back to visible.
                if (Audio203485.this.blinkVisible) {
                    Audio203485.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio203485.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio203485.this.blinkVisible = !Audio203485.this.blinkVisible;
            }
        }
    });
    /**
     * Shows the service's position once and reschedules itself every 1000 ms only while the
     * service is playing, so it stops by itself after a pause or stop. bindSeekBar starts it
     * again.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio203485.this.audioService != null) {
                if (Audio203485.this.seekBar != null) {
                    int position = Audio203485.this.audioService.getPosition();
                    // A position of -1 means the service has none. ProgressBar clamps the -1
                    // passed to setProgress to 0, and the label reads 0:00.
                    if (position != -1) {
                        Audio203485.this.seekBar.setProgress(position);
                        Audio203485.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio203485.this.seekBar.setProgress(position);
                        Audio203485.this.setCurrentTime("0:00");
                    }
                    if (Audio203485.this.audioService.isPlaying()) {
                        Audio203485.this.seekBar.postDelayed(Audio203485.this.seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    private static String getEventName() {
        // Builds the string "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Names the sound type for error toasts: 1 is ringtone, 2 notification and 4 alarm. These are
     * setAsSound's type values, not menu group ids, so passing group 3 throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String ringtoneTypeName;
        switch (type) {
            case 1:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case 2:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case 4:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return ringtoneTypeName;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio203485_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    // Builds the "listening to" share text for a track: title (artist, album, year) and, for remote items, the uri.
    private String getNowPlayingText(AudioItem item) {
        String result;
        if (item != null) {
            result = item.title;
            if (result != null && result.length() > 0) {
                String itemAuthor = item.artist;
                String itemAlbum = item.album;
                String itemYear = item.year;
                boolean hasAuthor = itemAuthor != null && itemAuthor.length() > 0;
                boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                boolean hasYear = itemYear != null && itemYear.length() > 0;
                // Details go in parentheses, joined by commas in artist, album, year order. For
                // example, title "Song", artist "A" and year "1999" give "Song (A, 1999)", and
                // album "B" alone gives "Song (B)".
                if (hasAuthor || hasAlbum || hasYear) {
                    String details = result + " (";
                    if (hasAuthor) {
                        details = details + itemAuthor;
                        if (hasAlbum) {
                            details = details + ", " + itemAlbum;
                        }
                        if (hasYear) {
                            details = details + ", " + itemYear;
                        }
                    } else if (hasAlbum) {
                        details = details + itemAlbum;
                        if (hasYear) {
                            details = details + ", " + itemYear;
                        }
                    } else if (hasYear) {
                        details = details + itemYear;
                    }
                    result = details + ")";
                }
                // A remote item appends its uri after a space, for example "Song (A) " followed by
                // the uri.
                if (item.isRemote()) {
                    if (result.length() > 0) {
                        result = result + " ";
                    }
                    result = result + item.uri;
                }
            } else {
                // With no title, the uri alone is used for local and remote items alike, so it
                // never appears twice.
                if (item.uri != null && item.uri.length() > 0) {
                    result = item.uri;
                } else {
                    result = "";
                }
            }
        } else {
            result = "";
        }
        // A non-empty result is passed through the listening_to format; an empty one stays "".
        return result.length() == 0 ? "" : getString(R.string.listening_to, result);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info (group 6) is offered only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Setting a ringtone is offered only on devices that isPhoneDevice accepts.
            if (this.ringtoneEnabled && isPhoneDevice()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettingsPermission uses for the system settings
        // screen. resultCode is not read. Instead canWriteSettings is checked again, and on
        // success the saved request moves on to the storage permission step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingType == -1 || this.pendingPosition == -1)) {
                    requestSoundPermission(this.pendingType, this.pendingPosition);
                }
            } else {
                // Without write settings access the pending request is dropped.
                this.pendingType = -1;
                this.pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View sender) {
        if (sender != null) {
            int id = sender.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // The service is handed this playlist before every play, so the play button
                    // always plays from this screen's list, starting at its current index (0 when
                    // there is no list). PLAYER_TYPE is always sent as 0.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex = 0;
                    if (this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is on this list, it moves tracks itself. Otherwise only the
                // local current index moves and the rows redraw, without starting playback.
                if (isPlayingCurrentPlaylist()) {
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
                if (isPlayingCurrentPlaylist()) {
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
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode newMode;
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast for each.
                switch (getRepeatMode()) {
                    case OFF:
                        newMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(newMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        newMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(newMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        newMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(newMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;
        // The item id is the row index set by onCreateItemContextMenu. A -1 id goes straight to
        // the superclass.
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Groups 1 to 3 need the write settings permission first. With it, the storage
                    // permission step runs. Without it, the user is sent to the settings screen
                    // and onActivityResult continues. A disabled type does nothing but still
                    // counts as handled.
                    if (this.ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(1, index);
                            break;
                        }
                        requestWriteSettingsPermission(1, index);
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(2, index);
                            break;
                        }
                        requestWriteSettingsPermission(2, index);
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(3, index);
                            break;
                        }
                        requestWriteSettingsPermission(3, index);
                    }
                    break;
                case 4:
                    // Shares one row's text rather than the playing track's. If getNowPlayingText
                    // gives "", the app name goes through the same listening_to format.
                    if (this.shareEnabled) {
                        Intent shareIntent;
                        if (this.playlist != null) {
                            AudioItem itemToShare = this.playlist.getItem(index);
                            if (itemToShare != null) {
                                String nowPlaying = getNowPlayingText(itemToShare);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId));
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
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
                // Group 6 only records the item and shows dialog 3. onPrepareDialog then starts
                // the fetch for it.
                case 6:
                    if (this.playlist != null) {
                        AudioItem chosenItem = this.playlist.getItem(index);
                        if (chosenItem != null) {
                            chosenItem.type.isLive();
                            this.gettingTrackInfoItem = chosenItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 11 and 12 download the row, with autoplay for 11 and without it for 12.
                // They call the bound cache service directly, or fall back to a DOWNLOAD intent
                // carrying the uri and autoplay flag when it is not bound. Live streams and items
                // that are not downloadable are skipped.
                case 11:
                    if (this.playlist != null) {
                        AudioItem downloadItem = this.playlist.getItem(index);
                        if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLive()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(downloadItem.uri, false, true);
                            } else {
                                Intent downloadAndPlayIntent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadAndPlayIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FROM_URI", downloadItem.uri);
                                downloadAndPlayIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.AUTOPLAY", true);
                                startService(downloadAndPlayIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem downloadItem = this.playlist.getItem(index);
                        if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLive()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(downloadItem.uri, false, false);
                                break;
                            }
                            Intent downloadOnlyIntent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadOnlyIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FROM_URI", downloadItem.uri);
                            downloadOnlyIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.AUTOPLAY", false);
                            startService(downloadOnlyIntent);
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service. There is no intent
                // fallback.
                case 13:
                    if (!(this.playlist == null || this.audioCacheService == null)) {
                        AudioItem downloadItem = this.playlist.getItem(index);
                        if (downloadItem != null) {
                            this.audioCacheService.cancelDownload(downloadItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen row.
                case 14:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause (16) and stop (17) act only when the row is the service's current
                    // track on this same list. Other rows are ignored.
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 18:
                    if (!(this.audioService == null || this.playlist == null)) {
                        // Group 18 seeks the current track to 0, and sets the row's cache record
                        // size to 0 when the cache service is bound. For any other row only the
                        // size is reset, and that needs the cache service. The rows redraw only if
                        // something changed.
                        boolean isCurrentTrack = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
                        boolean changed;
                        if (isCurrentTrack) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setSize(this.playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setSize(this.playlist.getUri(index), 0);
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
                        // Group 19 deletes the row's cached file through the bound service, or
                        // sends a DELETE intent with the uri when it is not bound.
                        AudioItem deleteItem = this.playlist.getItem(index);
                        if (deleteItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(deleteItem.uri);
                                break;
                            }
                            Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FROM_URI", deleteItem.uri);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    // Unknown groups return the superclass's answer directly and skip the result =
                    // true below.
                    return super.onContextItemSelected(item);
            }
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean refreshBeforeExpand;
        // The order matters: the controls stub is inflated before the buttons are looked up, the
        // recycler gets its layout manager before any adapter, and saved state is restored before
        // deciding how to load the playlist.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio203485_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // ViewStub keeps the inflated layout's own root id when the inflated id is NO_ID.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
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
        ImageButton otherButton = (ImageButton) findViewById(R.id.prev);
        if (otherButton != null) {
            otherButton.setOnClickListener(this);
        }
        otherButton = (ImageButton) findViewById(R.id.next);
        if (otherButton != null) {
            otherButton.setOnClickListener(this);
        }
        otherButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (otherButton != null) {
            otherButton.setOnClickListener(this);
        }
        otherButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (otherButton != null) {
            otherButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameId == -1) {
            this.appNameId = AppInfo.getAppNameId(this);
        }
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch or an open info dialog counts as a reason to ask below for a
            // playlist with a maximum age of 0 instead of 24 hours.
            refreshBeforeExpand = this.gettingTrackInfoItem != null ? true : this.showingTrackInfo;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            this.pendingType = savedInstanceState.getInt("PendingType", -1);
            this.pendingPosition = savedInstanceState.getInt("PendingPosition", -1);
        } else {
            refreshBeforeExpand = false;
        }
        // A fresh launch may start track 0 automatically. Recreation after a configuration change
        // never does.
        this.initialLoad = savedInstanceState == null;
        // When the manager is already loading, no second request is sent. The result arrives later
        // through PlaylistManagerReceiver.
        if (!Audio203485_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio203485_track_types, R.array.Audio203485_track_files);
            if (this.playlistExpandable) {
                long maxAge;
                this.needRefreshAction = true;
                if (this.showingTrackInfo || refreshBeforeExpand) {
                    maxAge = 0L;
                } else {
                    // 86400000 ms is 24 hours.
                    maxAge = 86400000L;
                }
                requestPlaylistLoad(maxAge);
            } else {
                // A plain playlist is built straight from the resource arrays and shown at once.
                // The key and class name identify it, and the modes come from preferences.
                Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
                pb.key = "Audio203485/playlist_678891_341420_203485";
                pb = pb.addTracks(this, R.array.Audio203485_track_files, R.array.Audio203485_track_titles, R.array.Audio203485_track_descriptions, R.array.Audio203485_track_types);
                pb.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                pb.shuffleMode = getShuffleMode();
                pb.repeatMode = getRepeatMode();
                pb.className = getClass().getName();
                this.playlist = pb.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // Only a fresh launch recomputes these flags. After recreation the saved values
                // restored above are kept.
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio203485_track_types, R.array.Audio203485_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio203485_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The hardware volume keys change playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // "window" is the WINDOW_SERVICE name.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 takes the control colors from the toolbar theme until onToolbarSwatchReady supplies a
        // real color.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Dialog 2 shows track info. Its inflated view is kept in trackInfoView so
                // onPrepareDialog can fill it each time it is shown. OK or cancel clears
                // showingTrackInfo, so it is not shown again after recreation.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio203485.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio203485.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                // Dialog 3 is an indeterminate progress dialog. Cancelling it stops a running
                // fetch and clears the pending item, so showTrackInfo is never reached for it.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio203485.this.trackInfoTask != null) {
                            Audio203485.this.trackInfoTask.cancel(true);
                            Audio203485.this.trackInfoTask = null;
                            Audio203485.this.gettingTrackInfoItem = null;
                            Audio203485.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // The share action shows in the toolbar at all times.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh action stays only for expandable playlists. An animation requested before
        // the menu existed starts now that refreshItem has been found.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The fetch is cancelled so its callback cannot touch this instance after destruction. The
        // service was already unbound in onStop.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackInfoItem = null;
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.share:
                // Share text comes from the service when it has a track: the listening_to format
                // around its title, unless it is empty or the no-track string, followed by the uri
                // for a remote item. Otherwise it comes from the playlist's current item, and
                // finally from the app name.
                String nowPlaying = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem serviceItem = this.audioService.getCurrentItem();
                    if (serviceItem != null && serviceItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + serviceItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlaying = getNowPlayingText(this.playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId));
                }
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The shuffle items report false, so the superclass also sees them after the mode is
            // set.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // The repeat items need a playlist. Without one they fall through to the
                // superclass.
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
                // This action only shows the no-current-track toast.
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
        // The first fully visible row is saved each time the screen is paused. refreshList scrolls
        // back to it.
        saveListPosition();
        this.configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each field (artist, album, year, stream stats, description) hides its heading,
            // divider and text when empty and shows all three otherwise. The title falls back to
            // the no-title string.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleViewInner = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleViewInner != null) {
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        titleViewInner.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleViewInner.setText(this.trackInfoTitle);
                    }
                }
                View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(this.trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(this.trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(this.trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(this.trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                View descHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
                View descLineView = this.trackInfoView.findViewById(R.id.description_line);
                TextView descTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descHeadingView != null) {
                        descHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descLineView != null) {
                        descLineView.setVisibility(View.VISIBLE);
                    }
                    if (descTextView != null) {
                        descTextView.setText(this.trackInfoDescription);
                        descTextView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout. Before layout the
                        // ScrollView has no content height to scroll into. Only a dialog with a
                        // description restores trackInfoScrollY.
                        final ScrollView scroll = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, Audio203485.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descHeadingView != null) {
                        descHeadingView.setVisibility(View.GONE);
                    }
                    if (descLineView != null) {
                        descLineView.setVisibility(View.GONE);
                    }
                    if (descTextView != null) {
                        descTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts a fetch for gettingTrackInfoItem. Live streams go over the network,
            // assets go through AssetTrackInfoTask, and anything else is read as a file. Each path
            // ends in the track info dialog.
            final AudioItem item = this.gettingTrackInfoItem;
            if (item != null) {
                TrackLoader.LoadListener callBack;
                if (item.type.isLive()) {
                    // A uri equal to lastBadHtml skips the network and shows the item with empty
                    // stream info.
                    if (isNewTrackInfo(item.uri)) {
                        this.gettingTrackInfoItem = item;
                        callBack = new Audio203485LoadListener(this, item);
                        TrackLoader fetchTask = new TrackLoader(callBack);
                        this.trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    this.gettingTrackInfoItem = item;
                    TrackInfoListener tagCallBack = new Audio203485TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(tagCallBack);
                        this.trackInfoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // A non-empty playlist folder is put in front of the file name. For
                            // example, folder "audio" and uri "a.mp3" give "audio/a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.gettingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio203485ShowTrackRunnable(this, item));
                            }
                        }
                    } else {
                        FileMetadataTask fileTask = new FileMetadataTask(tagCallBack);
                        this.trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else if (this.handler != null) {
                // With no item to fetch, the progress dialog is removed right after it appears, with a toast.
                this.handler.post(new Audio203485ErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                // The submenu entry matching the stored mode is checked each time the menu is
                // shown.
                MenuItem checkedItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                int repeatID;
                switch (getRepeatMode()) {
                    case OFF:
                        repeatID = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatID = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatID = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatItem = repeatMenu.findItem(repeatID);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the menu type 1, 2 or 3, passed as the code to requestPermissions.
        // Type 3 is stored as sound type 4.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPosition, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPosition, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPosition, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the outcome, so a later result cannot set a
        // sound for an old row.
        this.pendingType = -1;
        this.pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists reload on restart. An EXPANDED status expands again, and SAVED
        // reloads with a maximum age of 24 hours.
        if (this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus playlistStatus = Audio203485_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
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
        // Marks that a configuration change is in progress. onPause clears it.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key strings here must match the ones onCreate reads exactly, including
        // "LastBad7Html".
        if (this.gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read only while the info dialog is showing. Otherwise the key is
        // absent, and onCreate reads the default 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
        outState.putInt("PendingType", this.pendingType);
        outState.putInt("PendingPosition", this.pendingPosition);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        // Binds only when no connection exists or is pending. The START intent also carries
        // PLAYER_TYPE 0.
        if (!(this.serviceBound || this.serviceBinding)) {
            this.serviceBinding = true;
            Intent startIntent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.PLAYER_TYPE", 0);
            bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only once, guarded by its null field, and onStop unregisters
        // it and sets the field back to null.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                registerReceiver(this.setRingtoneReceiver, ringtoneIntentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistIntentFilter = new IntentFilter("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203485.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203485.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203485.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203485.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                registerReceiver(this.playlistManagerReceiver, playlistIntentFilter);
            }
        }
        // The service is usually not connected yet here, so the seek bar starts disabled.
        // onServiceConnected calls bindSeekBar again.
        bindSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved on stop unless the manager is already saving.
        if (this.playlistExpandable && !Audio203485_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheStatusTask != null) {
            this.cacheStatusTask.cancel(true);
            this.cacheStatusTask = null;
        }
        // A completed or still pending bind is undone. Both flags are cleared so the next onStart
        // binds again.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        // onServiceConnected starts the blink again if the service is still paused.
        stopBlinking();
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
        // The cached views are dropped so they are looked up again. A null trackTitleView also
        // makes bindSeekBar reload the title from the service.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // -1 means no toolbar color. The text color is applied either way.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Safe to call from a fetch callback on any thread, because all UI work is posted to the
     * main-thread handler. The task fields are cleared at once, so a cancel from dialog 3 finds
     * nothing to stop.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        this.trackInfoTask = null;
        this.gettingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio203485.this.removeDialog(3);
                    String newLine = System.getProperty("line.separator");
                    // An info object that is identical to TrackInfo2.empty() means no stream info.
                    // Only the title is shown and the stats are blank.
                    if (info == null || info == TrackInfo2.empty()) {
                        Audio203485.this.trackInfoTitle = item.title;
                        Audio203485.this.trackInfoShoutcast = "";
                    } else {
                        if (info.getSongTitle().length() > 0) {
                            // A song title is appended after a blank line. For example, item
                            // "Radio" and song "Tune" give "Radio", an empty line, then "Tune".
                            Audio203485.this.trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            Audio203485.this.trackInfoTitle = item.title;
                        }
                        String status = info.online != 0 ? Audio203485.this.getString(R.string.metadata_status_online) : Audio203485.this.getString(R.string.metadata_status_offline);
                        String currentListeners = Audio203485.this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners));
                        String peakListeners = Audio203485.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners));
                        String maxListeners = Audio203485.this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners));
                        String bitrate = Audio203485.this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                        // The stats are the online status, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate, each on its own line.
                        Audio203485.this.trackInfoShoutcast = status + newLine + currentListeners + newLine + peakListeners + newLine + maxListeners + newLine + bitrate;
                    }
                    // Artist, album and year are always blanked, so the dialog shows only the
                    // title, stream stats and description.
                    Audio203485.this.trackInfoArtist = "";
                    Audio203485.this.trackInfoAlbum = "";
                    Audio203485.this.trackInfoYear = "";
                    Audio203485.this.trackInfoDescription = item.description;
                    Audio203485.this.trackInfoScrollY = 0;
                    Audio203485.this.showingTrackInfo = true;
                    Audio203485.this.showDialog(2);
                    Audio203485.this.isNewTrackInfo(item.uri);
                }
            });
        }
    }

    private boolean isNewTrackInfo(String uri) {
        // A null uri is never new. Only a uri that differs from the last failed one is fetched.
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    private boolean isCachedFileAvailable(String uri) {
        // Asks the cache service for the file path, then checks whether the file exists. A null or
        // empty uri, or no bound cache service, gives false.
        return this.audioCacheService != null && uri != null && uri.length() > 0
                && new File(this.audioCacheService.getPath(uri)).exists();
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service holds a playlist that isSameAs this screen's.
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            // The stored mode name defaults to SEQUENTIAL. Enum.valueOf throws if the preference
            // holds a name that is not a constant.
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            // Without a preferences object, the mode falls back to this playlist's, then the
            // service's, then SEQUENTIAL.
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * A missing TelephonyManager counts as a phone.
     */
    private boolean isPhoneDevice() {
        // "phone" is the TELEPHONY_SERVICE name. A device with no phone radio reports
        // PHONE_TYPE_NONE.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        // Write settings access is a runtime grant only from API 23 (M). Earlier versions always
        // report true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            // Same lookup as getShuffleMode, using REPEAT_MODE with OFF as the default.
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private void showToast(String text) {
        // Null or empty text shows nothing. Otherwise the single toast's text is replaced and it
        // is shown again.
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    // Starts the refresh action animation, or defers it until the menu item exists.
    private void startRefreshAnimation() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    void stopRefreshAnimation() {
        // Removes the progress view from the refresh item and cancels any deferred start.
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, null);
        }
        this.startProgressWhenReady = false;
    }

    private void stopBlinking() {
        // Does nothing until currentTimeView has been found. Otherwise it stops the blinking and
        // leaves the label visible.
        if (this.blinkController != null && this.currentTimeView != null) {
            this.blinkController.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while playing this screen's list. Exactly one of the two
        // buttons is visible when both exist.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    // Shuffle on keeps the current drawable and only recolors it with themeColor.
                    // Shuffle off restores the plain icon in tintColor.
                    shuffleButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String onMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            // Shuffling this screen's list reorders it at once.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist serviceList;
        if (this.audioService != null) {
            serviceList = this.audioService.getPlaylist();
        } else {
            serviceList = null;
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            // The service's list is also shuffled, unless it equals this screen's list, so a list
            // both hold is not shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !serviceList.equals(this.playlist) : true)) {
                serviceList.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getSharedPreferences("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // commit writes synchronously, so getShuffleMode sees the new value straight away.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (onMessage != null && onMessage.length() > 0) {
            showToast(onMessage);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String onMessage) {
        // The mode is set in the service, the local playlist, the icon and preferences, in that
        // order.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getSharedPreferences("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (onMessage != null && onMessage.length() > 0) {
            showToast(onMessage);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    // ONE_TRACK is the only mode with its own drawable. ALL_TRACKS ends up with
                    // the plain repeat icon in themeColor, and OFF with the plain icon in
                    // tintColor.
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Hands the new playlist to the audio service, keeping the service's current track selected in it.
    private void syncPlaylist(Playlist newPlaylist) {
        if (!(this.audioService == null || newPlaylist == null)) {
            Playlist serviceList = this.audioService.getPlaylist();
            if (serviceList != null) {
                // If the service's list equals the current one, only the state is copied. If it is
                // a different list that is not isSameAs the new one, the method returns and the
                // service keeps its list. Otherwise the new list gets the service's current track.
                if (!serviceList.equals(this.playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is used if it still points at the service's
                    // current item. Otherwise the new list is searched by item, then by uri. For
                    // example, a track at index 4 whose uri is at 6 in the new list gives 6.
                    int newTrackIndex = serviceList.getCurrentIndex();
                    if (newTrackIndex == -1 || !AudioItem.areSameTrack(serviceList.getItem(newTrackIndex), this.audioService.getCurrentItem())) {
                        AudioItem serviceItem = this.audioService.getCurrentItem();
                        if (serviceItem != null) {
                            newTrackIndex = newPlaylist.indexOf(serviceItem);
                            if (newTrackIndex == -1) {
                                newTrackIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            newTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newTrackIndex)) {
                        newPlaylist.setCurrentIndex(newTrackIndex);
                    }
                }
                // The new list takes the service's playback state before being handed over. A
                // service with no list just receives the new one.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    private void setTrackTitle(String message) {
        // The text is stored even when the view cannot be found, so it survives recreation and can
        // be compared by the receivers.
        this.statusText = message;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(message);
        }
    }

    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203485.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio203485_PlaylistManager.class);
        // The manager receives a built list with only key, modes and class name, and no tracks.
        // The resource ids, file name and save flag travel in the intent. The reply comes as
        // PLAYLIST_EXPANDED or ERROR.
        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
        pb.key = "Audio203485/playlist_678891_341420_203485";
        pb.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        pb.shuffleMode = getShuffleMode();
        pb.repeatMode = getRepeatMode();
        pb.className = getClass().getName();
        Audio203485_PlaylistManager.setCurrentPlaylist(pb.build());
        expandIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILES_RES_ID", R.array.Audio203485_track_files);
        expandIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio203485_track_titles);
        expandIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio203485_track_descriptions);
        expandIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio203485_track_types);
        expandIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME", "Audio203485_playlist.json");
        expandIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    private void refreshList() {
        if (this.recyclerView != null) {
            // The adapter is created on the first call and only given the new playlist on later
            // calls, so the RecyclerView keeps one adapter.
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio203485));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            // getPreferences is private to this activity and holds the row saved by
            // saveListPosition. The default is 0.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            // The first call with both a playlist and a service may start track 0. && binds
            // tighter than ||, as in onServiceConnected.
            if (this.initialLoad && this.playlist != null && this.audioService != null) {
                boolean sameList = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
                this.initialLoad = false;
            }
        }
    }

    /**
     * NO_POSITION means no row was fully visible, which is saved as 0. The playback state and
     * current index are stored alongside the row.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        // playbackState must be non-null here, since name() is called on it.
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Asks for storage access before setting a track as ringtone, notification or alarm sound.
    private void requestSoundPermission(int type, int position) {
        this.pendingType = type;
        this.pendingPosition = position;
        // Without storage access, a rationale dialog appears when the platform asks for one,
        // otherwise the request is made directly with the type as its code. With access, menu type
        // 3 maps to sound type 4 and the sound is set at once.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio203485.this.pendingType = -1;
                                Audio203485.this.pendingPosition = -1;
                                break;
                            // pendingType is passed as the request code, and
                            // onRequestPermissionsResult maps it back.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio203485.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio203485.this.pendingType);
                                break;
                            default:
                                Audio203485.this.pendingType = -1;
                                Audio203485.this.pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio203485.this.pendingType = -1;
                        Audio203485.this.pendingPosition = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            switch (type) {
                case 1:
                    setAsSound(position, 1);
                    break;
                case 2:
                    setAsSound(position, 2);
                    break;
                case 3:
                    setAsSound(position, 4);
                    break;
                default:
                    break;
            }
            this.pendingType = -1;
            this.pendingPosition = -1;
        }
    }

    private void requestWriteSettingsPermission(int type, int position) {
        this.pendingType = type;
        this.pendingPosition = position;
        // On OK the system write settings screen opens for this package with request code 50, and
        // onActivityResult continues the flow. Cancel, back or any other button drops the pending
        // request.
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio203485.this.pendingType = -1;
                        Audio203485.this.pendingPosition = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567"));
                        Audio203485.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio203485.this.pendingType = -1;
                        Audio203485.this.pendingPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio203485.this.pendingType = -1;
                Audio203485.this.pendingPosition = -1;
            }
        });
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which value.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
    }

    private void requestPlaylistLoad(long maxAgeMillis) {
        // The manager replies with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when no saved file
        // within maxAgeMillis can be used.
        Intent loadIntent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203485.PlaylistManager.action.LOAD", null, this, Audio203485_PlaylistManager.class);
        loadIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME", "Audio203485_playlist.json");
        loadIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    private void bindSeekBar() {
        // The bar is looked up again on every call, because onStop sets it to null.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // The bar is disabled unless the service is playing this screen's list, so a drag can
            // never seek another list.
            if (this.audioService == null || !isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                // The maximum is the track duration. A position or duration of -1 shows as 0:00.
                this.seekBar.setMax(this.audioService.getDuration());
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int currentPosition = this.audioService.getPosition();
                if (currentPosition != -1) {
                    this.seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int totalDuration = this.audioService.getDuration();
                if (totalDuration != -1) {
                    setTotalTime(TimeFormatter.format(totalDuration));
                } else {
                    setTotalTime("0:00");
                }
                // The updater is scheduled only while playing, and it stops rescheduling itself
                // once playback pauses or stops.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.seekBarUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and each progress step while dragging calls seekTo.
                    // Progress set by code changes nothing in the service.
                    if (fromUser && Audio203485.this.audioService != null) {
                        if (Audio203485.this.isPlayingCurrentPlaylist()) {
                            Audio203485.this.audioService.seekTo(progress);
                        }
                        Audio203485.this.setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            });
            // The play and pause buttons are updated last to match the service.
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203485.PlaylistManager.action.SAVE", null, this, Audio203485_PlaylistManager.class);
        saveIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME", "Audio203485_playlist.json");
        // The list is handed over through the manager's static field, so it has to be set before
        // the SAVE intent starts the service.
        Audio203485_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(saveIntent);
    }

    private void setCurrentTime(String time) {
        // The view is looked up lazily and cached. A missing view just drops the text.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    private void setAsSound(int position, int type) {
        // Needs mounted external storage. Live streams are refused for every type, and a ringtone
        // (type 1) is refused on devices that are not phones.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService receives the item, the playlist folder and the sound
                        // type 1, 2 or 4, and reports back with RINGTONE_SET or ERROR broadcasts.
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        serviceIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    // Tints the media controls; -1 means take the text color from the toolbar theme.
    private void applyToolbarTheme(int titleColor) {
        if (titleColor == -1) {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // An unresolved theme attribute (0) leaves themeColor unchanged. The inactive tint is
            // always derived from themeColor through the same theme.
            if (themeRes != 0) {
                this.themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        } else {
            this.themeColor = titleColor;
        }
        this.tintColor = this.themeColor;
        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            this.tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeRes), this.themeColor);
        }
        // Play, pause, previous, next and the title and time labels use themeColor. The shuffle
        // and repeat indicators start in tintColor until their update methods recolor them.
        ImageView playButtonView = (ImageView) findViewById(R.id.play);
        if (playButtonView != null) {
            playButtonView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButtonView = (ImageView) findViewById(R.id.pause);
        if (pauseButtonView != null) {
            pauseButtonView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(this.themeColor);
        }
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(this.themeColor);
        }
        ImageView previousButtonView = (ImageView) findViewById(R.id.prev);
        if (previousButtonView != null) {
            previousButtonView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButtonView = (ImageView) findViewById(R.id.next);
        if (nextButtonView != null) {
            nextButtonView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicatorView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorView != null) {
            shuffleIndicatorView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorView != null) {
            repeatIndicatorView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(this.themeColor);
        }
    }

    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The index is set first so the adapter highlights the row even when nothing can be
            // played.
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // Playback starts only when the adapter has an item at that index and a service reference
        // exists. The service gets this list with autoplay off, and the play intent carries the
        // index.
        if ((adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Clearing the cached title view makes bindSeekBar load the new track's title from the
            // service.
            trackTitleView = null;
            // After a disconnect audioService is still set while serviceBound is false, so the
            // service is bound again with the play intent. Otherwise the seek bar is refreshed at
            // once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                bindSeekBar();
            }
        }
    }

}
