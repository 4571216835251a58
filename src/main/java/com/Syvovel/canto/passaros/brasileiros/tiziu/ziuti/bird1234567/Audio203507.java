/*
 * Shows a list of tracks built from string-array resources, plays them through a bound
 * AudioService, and keeps the controls, seek bar and rows in step with what that service
 * broadcasts. onCreate builds the playlist directly, or asks Audio203507_PlaylistManager to load
 * or expand it; PlaylistManagerReceiver then installs the result and hands it to the service.
 * onStart binds the service and registers the receivers, and onStop undoes both, so receiver
 * callbacks only arrive between those calls. Repeat and shuffle modes live in shared preferences
 * and are mirrored onto the playlist and service.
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
 * The activity registers itself as the click listener of the playback controls and is passed as
 * this to AudioListAdapter in refreshList, so row taps arrive in onItemClick and long-press menus
 * in onCreateItemContextMenu.
 */
public class Audio203507 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.OnItemContextMenuListener
{
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached, passing this activity and the "material" string.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set in onToolbarSwatchReady from the high-population swatch and used as the background of
     * the music controls layout; it stays 0 when no swatch arrives.
     */
    private int                 toolbarColor;

    //
    // Instance vars
    //--------------------------------------------------------------------------------------------------------------------------

    int                         appNameId                   = -1;
    /**
     * Holds the last text given to setTrackTitle, even when the title view is missing. It is saved
     * as "StatusText", and the service receiver compares it with the no_track string to decide
     * whether a stopped player should blank the title.
     */
    private String              statusText;
    /**
     * Sound type waiting for a permission: 1 ringtone, 2 notification, 3 alarm, -1 none. It
     * doubles as the runtime-permission request code, so onRequestPermissionsResult can map the
     * answer back to a RingtoneManager type.
     */
    private int                 pendingType                 = -1;
    /**
     * Playlist index of the track waiting for a permission, -1 when nothing is pending; it is read
     * in onRequestPermissionsResult and onActivityResult before both pending fields are reset.
     */
    private int                 pendingPosition             = -1;
    private static boolean              enabled                     = true;
    /**
     * Refreshed from PodcastPreferences.getDefaultPlayMode on every onStart.
     */
    private PlayerType          playerType                  = PlayerType.STREAM;
    /**
     * Created on the first showToast call and then reused, with only its text replaced, so
     * repeated mode changes update one toast object instead of building a new one each time.
     */
    private Toast               toast                       = null;
    /**
     * Color for enabled controls and the active shuffle and repeat icons; applyColors, called at
     * the end of onCreate and from onToolbarSwatchReady, replaces this starting value.
     */
    private int                 activeColor                 = 0xdfffffff;
    /**
     * Color for inactive indicators; applyColors derives it from activeColor through the toolbar
     * theme, or sets it equal to activeColor when no toolbar theme resolves.
     */
    private int                 inactiveColor               = 0xdfffffff;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; playTrack binds again
     * only while it is false.
     */
    private boolean             serviceBound                = false;
    /**
     * Set just before each bindService call and cleared in onStop. Together with serviceBound it
     * stops onStart from binding twice while a connection is still pending, and lets onStop unbind
     * a request that has not connected yet.
     */
    private boolean             bindRequested               = false;
    /**
     * These four flags decide which entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on; no code in this class changes them.
     */
    private boolean             canRingtone                 = true;
    private boolean             canNotification             = true;
    private boolean             canAlarm                    = true;
    private boolean             canShare                    = true;
    /**
     * When true, onCreateOptionsMenu keeps the share item and gives it an icon; when false the
     * item is removed from the menu.
     */
    private boolean             showShareAction             = true;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy. Most callers check
     * for null, and before the first connection they fall back to acting only on the local
     * playlist.
     */
    private AudioService        audioService;
    /**
     * Set when cacheConnection connects. Several context menu actions call it directly when it is
     * present and otherwise send an intent to AudioCacheService.
     */
    private AudioCacheService   audioCacheService;
    /**
     * Visibility phase of the current-time text; the blinker's runnable flips it on every tick.
     */
    private boolean             blinkOn                     = false;
    /**
     * Created with the activity, so runnables posted here run on the thread that built it; the
     * dialog and track-info code uses it to run UI work after the current callback returns.
     */
    private final Handler       handler                     = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int                 lastRotation                = -1;

    //
    // Instance vars -- track info
    //--------------------------------------------------------------------------------------------------------------------------

    String                      trackInfoTitle;
    String                      trackInfoAlbum;
    String                      trackInfoArtist;
    String                      trackInfoYear;
    String                      trackInfoShoutcast;
    String                      trackInfoDescription;
    /**
     * The item whose info is being fetched; it is set before showDialog(3), consumed in
     * onPrepareDialog, and cleared when loading finishes, fails or is cancelled.
     */
    AudioItem                   trackInfoItem;
    /**
     * Vertical scroll of the info dialog. It is captured in onSaveInstanceState and re-applied by
     * a posted scrollTo once the description is laid out; it is reset to 0 for each new track.
     */
    int                         trackInfoScrollY;
    /**
     * The single running info task, whichever of TrackLoader, AssetTrackInfoTask or
     * FileMetadataTask was started. Cancelling the progress dialog or destroying the activity
     * cancels it.
     */
    TrackInfoLoader             infoLoader;
    /**
     * Created in onCreateDialog(2) and filled in onPrepareDialog; onSaveInstanceState reads its
     * scroll view while the dialog is showing.
     */
    private View                trackInfoView;

    /**
     * Set to the failing URL by the TrackLoader error callback. isNewHtml compares stream URIs
     * against it, so reopening info for that stream skips the network load and shows the item
     * without stream details.
     */
    volatile String             lastHtml;
    /**
     * True while the info dialog is meant to be open; the OK button and cancel listener clear it,
     * and it is saved and restored across recreation.
     */
    boolean                     showingTrackInfo;

    //
    // Instance vars -- playlist, list view
    //--------------------------------------------------------------------------------------------------------------------------

    private boolean             firstStart;
    /**
     * Whether the options menu keeps its refresh item; it is set for expandable playlists and
     * saved across recreation.
     */
    private boolean             needRefresh;
    /**
     * Records a startRefreshing call made before the menu existed, so onCreateOptionsMenu can
     * attach the progress view when the refresh item appears.
     */
    private boolean             progressPending;
    /**
     * Result of Playlist.isExpandable on the track type and file arrays. It picks manager-based
     * loading over a direct build in onCreate, and it gates the save in onStop and the reload in
     * onRestart.
     */
    private boolean             playlistExpandable;
    protected RecyclerView      recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist on screen; null until it is built or loaded. The playlist receiver may replace
     * it with a new object, and the service connection may replace it with the service's matching
     * copy.
     */
    private Playlist            playlist;
    /**
     * The refresh action found in onCreateOptionsMenu; null when the menu has not been created or
     * the item was removed. startRefreshing and stopRefreshing change its action view.
     */
    private MenuItem            refreshItem;
    /**
     * Set true when a non-configuration instance is retained and false in onPause.
     */
    private boolean             retaining;

    //
    // Instance vars -- playback UI
    //--------------------------------------------------------------------------------------------------------------------------

    private TextView            trackTitleView;
    private SeekBar             seekBar;
    private TextView            totalTimeView;
    private TextView            currentTimeView;
    private ImageButton         playButton;
    private ImageButton         pauseButton;

    //
    // Instance vars -- cache
    //--------------------------------------------------------------------------------------------------------------------------

    private AudioCacheStore         cacheStore;
    /**
     * Cancelled with interruption and released in onStop.
     */
    private CacheSyncTask           cacheSyncTask;
    /**
     * True while cacheConnection is connected.
     */
    private boolean                 cacheBound;

    //
    // Instance vars -- receivers
    //--------------------------------------------------------------------------------------------------------------------------

    private AudioServiceReceiver    audioReceiver;
    private SetRingtoneReceiver     ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    //
    // Broadcast receiver:
    //--------------------------------------------------------------------------------------------------------------------------

    //
    // Receiver: Player service.
    //--------------------------------------------------------------------------------------------------------------------------

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Reacts to player broadcasts, but only while this screen's playlist is the one the
         * service holds; otherwise another list's state would move this screen's controls.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            int position;

            // Ignore all of these broadcasts unless this list is the one being played.

            if (!isPlayingThisList()) return;

            // The state extra goes through valueOf, so a missing or unknown name throws instead of
            // being skipped.
            if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.STATE");
                intent.getIntExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateString))
                {
                // On stop the bar and time return to zero and the play button is shown. The seek
                // bar may be looked up here because onStop and updateProgress can leave the field
                // null.
                case Stopped:
                    if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                    if (seekBar != null) seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    updatePlayButtons(false);
                    // The blink starts only when the current-time view has been found, and the
                    // view is made visible as the blink starts.
                    if (blinker != null)
                    {
                        if (currentTimeView != null)
                        {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                    // The title is blanked after a stop unless it already shows the no_track text,
                    // which is left in place.
                    if ((statusText != null) &&
                        (!statusText.equals(getString(R.string.no_track))))
                    {
                        setTrackTitle("");
                    }
                    break;
                // Preparing shows the service's now-playing text and the pause button before audio
                // starts, so a tap gives feedback while the stream buffers.
                case Preparing:
                    if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                    updatePlayButtons(true);
                    if (blinker != null)
                    {
                        if (currentTimeView != null)
                        {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                    if (seekBar != null) seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    break;
                // updateProgress sets the bar range, position and times, and posts the per-second
                // progressUpdater while the service reports playing.
                case Playing:
                    updateProgress();
                    updatePlayButtons(true);
                    if (blinker != null)
                    {
                        if (currentTimeView != null)
                        {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                case Paused:
                    // Pause shows the play button again and stops the blink; the time text keeps
                    // whatever visibility the last tick left.
                    updatePlayButtons(false);
                    if (blinker != null)
                    {
                        blinker.stop();
                    }
                    break;
                }
                // Every state change redraws all rows so the adapter can show the new state on the
                // playing row.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates move the bar and the time text only when the seek bar has been
                // found; the value is in the same units as the bar's max, which updateProgress
                // sets from getDuration.
                if (seekBar != null)
                {
                    position = intent.getIntExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty or null text becomes the no_track string. Non-empty text is replaced by an
                // empty title only while the service is Stopped and the title shows something
                // other than no_track; for example a stopped player that last showed "Song" gets a
                // blank title.
                String nowPlayingText = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.NOW_PLAYING_TEXT");

                if (!((nowPlayingText == null) || (nowPlayingText.length() == 0)))
                {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped))
                    {
                        if ((statusText != null) &&
                            (!statusText.equals(getString(R.string.no_track))))
                        {
                            nowPlayingText = "";
                        }
                    }
                }
                else nowPlayingText = getString(R.string.no_track);
                setTrackTitle(nowPlayingText);
            }
            else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.ERROR".equals(action))
            {
                // The service's error text replaces the title; a broadcast without a message
                // leaves the title as it was.
                String errorMessage = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.ERROR_MESSAGE");

                if (errorMessage != null) setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Receiver: Cache service.
     */

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    //
    // Receiver: Set ringtone service.
    //--------------------------------------------------------------------------------------------------------------------------

    /**
     * Receives broadcast intents from the SetRingtoneService.
     */

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    //
    // Receiver: Playlist expander/saver
    //--------------------------------------------------------------------------------------------------------------------------

    /**
     * Receives broadcast intents from the playlist manager service.
     */

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Receives the results of the load, expand, save and error steps that the playlist manager
         * service reports, and swaps the fresh playlist into this screen and, where it applies,
         * into the player.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean serviceNeedsUpdating;

            if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203507.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, because isSameAs has to compare
                // the service's list with the old one; it is true when the service has no playlist
                // or holds this list.
                serviceNeedsUpdating = (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                     audioService.getPlaylist().isSameAs(playlist));
                // The modes are read from preferences before the swap, so the loaded playlist
                // takes the user's current repeat and shuffle choices rather than whatever was
                // stored with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the result over through its static current playlist and not
                // through the intent; a null result leaves the screen unchanged.
                Playlist freshPlaylist = Audio203507_PlaylistManager.getCurrentPlaylist();
                if (freshPlaylist != null)
                {
                    playlist = freshPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The fresh playlist reaches the service here. When the service holds a
                    // matching playlist, its current track is carried over.
                    updateServicePlaylist(playlist);

                    // refreshList also restores the saved scroll and may auto-play on a first
                    // start when the service is already bound.
                    refreshList(); // Creates the list adapter, or gives the existing one the new playlist
                    updateShuffleIndicator(getShuffleMode()); // Use value from the shared preference
                    updateRepeatIndicator(getRepeatMode()); // Use value from the shared preference

                    // The loaded list, now carrying the preference modes, is written back through
                    // savePlaylist, which republishes it as the manager's current playlist.
                    savePlaylist();

                    // Keep the service on this playlist if it was already using it.

                    if (serviceNeedsUpdating)
                    {
                        // setPlaylist runs again here for the case where the service had no
                        // playlist or held the old object.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Refreshes the bar for the new list. A paused player on this list has its
                    // blink stopped so the time text does not flash while nothing plays.
                    updateProgress();
                    if ((audioService != null) && isPlayingThisList())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                            {
                                blinker.stop();
                            }
                        }
                    }
                }
            }
            else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203507.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When the file could not be loaded (for example missing or too old), the list is
                // rebuilt from the track resources instead.
                expandPlaylist();
            }
            else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203507.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same swap as for a loaded playlist, without the explicit save, because
                // expandPlaylist already asked the manager to save after expanding.
                serviceNeedsUpdating = (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                     audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist freshPlaylist = Audio203507_PlaylistManager.getCurrentPlaylist();
                if (freshPlaylist != null)
                {
                    playlist = freshPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshList(); // Creates the list adapter, or gives the existing one the new playlist
                    updateShuffleIndicator(getShuffleMode()); // Use value from the shared preference
                    updateRepeatIndicator(getRepeatMode()); // Use value from the shared preference

                    // Keep the service on this playlist if it was already using it.

                    if (serviceNeedsUpdating)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh progress ends whether or not the manager returned a playlist.
                stopRefreshing();
            }
            else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203507.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203507.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status name goes through valueOf, so an unknown name throws; only
                // ERROR_EXPANDING has an effect, which is to end the refresh progress.
                String statusName = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.STATUS");

                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                    case ERROR_EXPANDING:
                        stopRefreshing();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Hands a freshly loaded or expanded playlist to the player service. If the service holds a different playlist that matches
     * the fresh one, the service's current track is looked up in the fresh playlist; if it holds an unrelated playlist, nothing
     * is changed.
     */

    private void updateServicePlaylist(Playlist freshPlaylist)
    {
        // Does nothing without a bound service or a fresh playlist; setPlaylist at the end also
        // runs when the service held no playlist.
        if ((audioService != null) && (freshPlaylist != null))
        {
            Playlist latest = audioService.getPlaylist();
            if (latest != null)
            {
                // The receivers assign the fresh playlist to the field before calling this. The
                // branch therefore runs when the service's playlist does not equal that field.
                if (!latest.equals(playlist))
                {
                    // A service playing an unrelated playlist is left alone: the method returns
                    // before setPlaylist.
                    if (!latest.isSameAs(freshPlaylist)) return;

                    // Try to find the current track from the old playlist in the new one.

                    int index = latest.getCurrentIndex();
                    // The old index is trusted only if the item there is the track the service is
                    // playing; otherwise the track is searched for in the fresh list.
                    if ((index == -1) || !AudioItem.areSameTrack(latest.getItem(index), audioService.getCurrentItem()))
                    {
                        // If the index of the old playlist is not set correctly, use the current track.
                        AudioItem activeItem = audioService.getCurrentItem();
                        if (activeItem != null)
                        {
                            // The search is by item first and then by URI. For example, if the
                            // playing track was at index 4 and the fresh list now holds it at 2,
                            // indexOf gives 2; a track found by neither gives -1.
                            index = freshPlaylist.indexOf(activeItem);
                            if (index == -1) index = freshPlaylist.indexOfUri(activeItem.uri);
                        }
                        else index = -1;
                    }

                    // An index that is not valid in the fresh list, including -1, leaves its
                    // current index as the fresh list already had it.
                    if (freshPlaylist.isValidIndex(index)) freshPlaylist.setCurrentIndex(index);
                }

                // Set the playback state in the fresh playlist so it uses the same icons, etc, as the AudioService's playlist.

                freshPlaylist.playbackState = audioService.getState();
            }

            // startIndex is reset to 0 after every playlist handover in this class; the tap
            // handlers pass the real track index in the play intent instead.
            audioService.setPlaylist(freshPlaylist);
            audioService.startIndex = 0;
        }
    }

    //
    // Service connections
    //--------------------------------------------------------------------------------------------------------------------------

    /**
     * Bound service connection; sets up the communications channel to the player service.
     */

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Runs on connection: it takes the service from the binder, syncs the seek bar, reconciles
        // playlists, may auto-play on a first start, and repaints the mode indicators.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder is expected to be this app's ServiceBinder; its serviceReference yields
            // the service object.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateProgress();
            // A paused player has no blink running, so the time text stays steady.
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                {
                    blinker.stop();
                }
            }

            // If the service has no playlist yet, give it this one; if it holds a re-expanded copy of this playlist,
            // use the service's copy.

            if (playlist != null)
            {
                if (audioService != null)
                {
                    // This local holds the service's playlist, not a new one.
                    Playlist freshPlaylist = audioService.getPlaylist();
                    // An empty service takes this screen's playlist, with auto-play off so the
                    // handover alone starts nothing.
                    if ((freshPlaylist == null) ||
                        (freshPlaylist.size() == 0))
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }
                    else if (playlist.isSameAs(freshPlaylist)) // Playlist was re-expanded
                    {
                        // When the service holds a re-expanded copy of this list, the screen
                        // adopts that copy so the rows and the player share one object and its
                        // per-item state.
                        playlist = freshPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter listAdapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (listAdapter != null) listAdapter.setPlaylist(freshPlaylist);
                    }
                    // firstStart is true only when the activity was created without saved state.
                    // It is checked once, either here or in refreshList, whichever runs first with
                    // a bound service and a playlist, and is then cleared. Track 0 is played only
                    // when the service is stopped, or is paused on a different playlist.
                    if (firstStart)
                    {
                        // isMatch is computed after the branches above, so a service that had no
                        // playlist now holds this one and matches. A stopped service still plays
                        // track 0, while a service paused on this list is left paused.
                        boolean isMatch = playlist.isSameAs(audioService.getPlaylist());
                        if (audioService.isStopped() ||
                            (audioService.isPaused() && !isMatch))
                        {
                            playTrack(0);
                        }
                        firstStart = false;
                    }
                }
            }

            // The indicators take their values from preferences, which can differ from the
            // service's stored modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag changes; audioService keeps its last reference until onDestroy nulls
            // it.
            serviceBound = false;
        }
    };

    /**
     * Bound service connection; sets up the communications channel to the cache service.
     */

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The cache service gets the cache file named for this screen as soon as it connects,
            // so later cache queries refer to this list's entries.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.switchCache("Audio203507_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // A lost cache connection also drops the cache store.
            cacheBound = false;
            cacheStore = null;
        }
    };

    //
    // Player
    //--------------------------------------------------------------------------------------------------------------------------

    /**
     * Blinks the text view between fully visible and invisible.
     */


    private BlinkController blinker = new BlinkController(new Runnable()
    {
        // Each tick flips the current-time text between visible and invisible; BlinkController
        // decides how often it runs, and nothing happens until the time view has been found.
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });


    // Runnable used to periodically update the seek bar while the track plays.

    private Runnable progressUpdater = new Runnable()
    {
        // Copies the player position to the bar and the time text once per run. Running on the
        // seek bar's handler keeps these view updates on the UI thread.
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // -1 means the player has no position yet. The bar still receives -1, which it
                    // clamps to its minimum, and the text shows 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // The chain ends on the first tick after playback stops or pauses;
                    // updateProgress is what starts a new one.
                    if (audioService.isPlaying())
                    {
                        // Reschedule while the track keeps playing.

                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }

        }
    };


    //
    // Utility function to construct a "now listening" string
    //--------------------------------------------------------------------------------------------------------------------------

    private String nowListeningText(AudioItem currentItem)
    {
        // Builds "title (album, artist, year)" with only the non-empty parts and the URI appended.
        // For example, title "Song", album "Album", no artist or year, and URI "u" give "Song
        // (Album) u". With no title, only the URI is used. A null item, or a title-less item
        // without a URI, gives an empty text, which is returned as it is so that callers can fall
        // back to the app name.
        String text = "";
        // A null item leaves the text empty, so the method returns "" and the caller supplies its
        // own fallback.
        if (currentItem != null)
        {
            String title = currentItem.title;
            if ((title != null) && (title.length() > 0))
            {
                String album = currentItem.album;
                String artist = currentItem.artist;
                String year = currentItem.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                text = title;
                if (hasAlbum || hasArtist || hasYear)
                {
                    text += " (";
                    if (hasAlbum)
                    {
                        text += album;
                        if (hasArtist) text += ", " + artist;
                        if (hasYear) text += ", " + year;
                    }
                    else if (hasArtist)
                    {
                        text += artist;
                        if (hasYear) text += ", " + year;
                    }
                    else if (hasYear) text += year;
                    text += ")";
                }
                // Only items reporting isRemote get their URI appended; a local titled track
                // yields just the title and its details.
                if (currentItem.isRemote())
                {
                    if (text.length() > 0) text += " ";
                    text += currentItem.uri;
                }
            }
            else
            {
                // Track has no title, fall back to its URI.
                String uri = currentItem.uri;
                // A title-less item falls back to its URI whether or not it is remote; an empty
                // URI keeps the text empty.
                if (uri != null && uri.length() > 0) text = currentItem.uri;
            }
        }
        // A non-empty text is wrapped in the listening_to string.
        return (text.length() == 0) ? "" : getString(R.string.listening_to, text);
    }

    //
    // Ringtone helpers
    //--------------------------------------------------------------------------------------------------------------------------

    /**
     * Request permission to write audio files to shared storage; if it is already granted, sets the sound right away.
     */

    private void requestSoundPermission(final int type, final int position)
    {
        // The pending pair is stored first because the rationale dialog and the permission
        // callback finish asynchronously and read it back later.
        pendingType = type;
        pendingPosition = position;
        // With storage permission already granted, the sound is set at once and the pending pair
        // is cleared; a type outside 1 to 3 starts nothing but is cleared too.
        if (ContextCompat.checkSelfPermission(Audio203507.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            switch (type)
            {
            case 1:
                startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingType = -1;
            pendingPosition = -1;
        }
        else
        {
            // The platform reports that an explanation should come first, so a confirm dialog asks
            // before the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio203507.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain why the permission is needed before asking for it.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener()
                                  {
                                      @Override
                                      public final void onClick(DialogInterface dialog, int which)
                                      {
                                          switch (which)
                                          {
                                          case DialogInterface.BUTTON_POSITIVE:
                                              // The request code is pendingType (1, 2 or 3), which
                                              // onRequestPermissionsResult maps back to a
                                              // RingtoneManager type.
                                              ActivityCompat.requestPermissions(Audio203507.this,
                                                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                                pendingType);
                                              break;
                                          // Cancel, or any button other than OK, drops the pending
                                          // request; back or an outside tap does the same through
                                          // the cancel listener.
                                          case DialogInterface.BUTTON_NEGATIVE:
                                          default:
                                              pendingType = -1;
                                              pendingPosition = -1;
                                              break;
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener()
                                  {
                                      @Override
                                      public final void onCancel(DialogInterface dialog)
                                      {
                                          pendingType = -1;
                                          pendingPosition = -1;
                                      }
                                  });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio203507.this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  type);
            }
        }
    }

    /**
     * Starts the SetRingtoneService for the track at the given position, with the given RingtoneManager type.
     */

    private void startSetRingtone(int position, int type)
    {
        // Setting a sound needs external storage mounted; otherwise a toast names the sound type
        // and nothing starts.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item;
                // An index outside the playlist gives a null item and the could-not-get-item
                // toast, instead of an exception.
                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }
                else
                {
                    item = null;
                }
                if (item != null)
                {
                    // Live streams cannot become a ringtone, notification or alarm sound.
                    if (item.type.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhone() && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The work happens in SetRingtoneService, which gets the item, the
                        // playlist folder and the RingtoneManager type; its broadcasts arrive in
                        // SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the display name for a RingtoneManager sound type.
     */

    private String getRingtoneTypeName(int type)
    {
        // Maps the three RingtoneManager types to display strings; any other value throws
        // IllegalArgumentException, so callers must pass one of the three.
        String name;
        switch (type)
        {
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
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    //
    // Request permission to write sound settings
    //--------------------------------------------------------------------------------------------------------------------------

    /**
     * Asks the user for permission to write system settings, then takes them to the settings screen to let them give us this
     * permission; the result comes back in {@link #onActivityResult(int, int, Intent)}.
     */

    private void requestWriteSettingsPermission(final int type, final int position)
    {
        // The pending pair is kept across the trip to system settings; onActivityResult resumes
        // from it.
        pendingType = type;
        pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener()
                          {
                              @Override
                              public final void onClick(DialogInterface dialog, int which)
                              {
                                  switch (which)
                                  {
                                  case DialogInterface.BUTTON_POSITIVE:
                                      // Opens the system write-settings screen for this package;
                                      // request code 50 is matched in onActivityResult, which
                                      // re-checks canWriteSettings when the user returns.
                                      Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                      intent.setData(Uri.parse("package:com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567"));
                                      startActivityForResult(intent, 50);
                                      break;
                                  case DialogInterface.BUTTON_NEGATIVE:
                                  default:
                                      pendingType = -1;
                                      pendingPosition = -1;
                                      break;
                                  }
                              }
                          },
                          new DialogInterface.OnCancelListener()
                          {
                              @Override
                              public final void onCancel(DialogInterface dialog)
                              {
                                  pendingType = -1;
                                  pendingPosition = -1;
                              }
                          });
    }

    //
    // Dialogs
    //--------------------------------------------------------------------------------------------------------------------------

    /**
     * Shows a confirmation dialog with the given message and listeners.
     */

    private void showConfirmDialog(String message, DialogInterface.OnClickListener click, DialogInterface.OnCancelListener cancel)
    {
        // One click listener serves both buttons and tells them apart by the which argument; the
        // cancel listener covers back and outside taps, which press neither button.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, click)
            .setNegativeButton(android.R.string.cancel, click)
            .setOnCancelListener(cancel)
            .create()
            .show();
    }

    //
    // Functions to set/get modes
    //--------------------------------------------------------------------------------------------------------------------------

    /**
     * Gets the current track's repeat mode.
     */

    private Playlist.RepeatMode getRepeatMode()
    {
        // Order: preferences, then this playlist, then the service, then OFF. Because getString
        // falls back to OFF, mode is non-null whenever prefs is non-null, and the later steps are
        // reached only if prefs is null. A stored name unknown to the enum makes valueOf throw.
        Playlist.RepeatMode mode = null;

        // See if we have stored a value in the shared prefs.

        SharedPreferences prefs = getSharedPreferences("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // If no value in shared prefs, check the playlist maintained in the UI.

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else
            {
                // If no value in the prefs and no playlist, use the value for the AudioService (whether or not we're bound).

                if (audioService != null)
                {
                    mode = audioService.getRepeatMode();
                }
                else
                {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }

        // Finally, return the mode: shared prefs, playlist, service, or the default value

        return mode;
    }

    /**
     * Sets the current track's repeat mode.
     */

    private void setRepeatMode(Playlist.RepeatMode mode, String activationText)
    {
        // The mode is applied in four places: the service, this playlist, the indicator and the
        // preferences. The preference is what getRepeatMode reads back first.
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously on the calling thread, so a following getRepeatMode
                // sees the new value.
                editor.commit();
            }
        }
        // The menu passes null, so only the indicator tap shows a toast.
        if ((activationText != null) && (activationText.length() > 0))
        {
            showToast(activationText);
        }
    }

    /**
     * Gets the current playlist's shuffle mode.
     */

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Same lookup as getRepeatMode, using the "PLAYLIST_MODE" key and SEQUENTIAL as the
        // default; unknown stored names make valueOf throw.
        Playlist.ShuffleMode mode = null;

        // See if we have stored a value in the shared prefs.

        SharedPreferences prefs = getSharedPreferences("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // If no value in shared prefs, check the playlist maintained in the UI.

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else
            {
                // If no value in the prefs and no playlist, use the value for the AudioService (whether or not we're bound).

                if (audioService != null)
                {
                    mode = audioService.getShuffleMode();
                }
                else
                {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        // Finally, return the mode: shared prefs, playlist, service, or the default value

        return mode;
    }

    /**
     * Sets the current playlist's shuffle mode.
     */

    private void setShuffleMode(Playlist.ShuffleMode mode, String activationText)
    {
        // This playlist is shuffled each time SHUFFLE is chosen; switching back to SEQUENTIAL only
        // changes the field.
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist latestPlaylist;
        if (audioService != null)
        {
            latestPlaylist = audioService.getPlaylist();
        }
        else
        {
            latestPlaylist = null;
        }
        // The service's playlist is shuffled separately only when it is not equal to this one.
        // When both fields hold the same object, it is shuffled just once.
        if (latestPlaylist != null)
        {
            latestPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if ((playlist == null) || !latestPlaylist.equals(playlist))
                {
                    latestPlaylist.shuffle();
                }
            }
        }
        // The indicator and preference follow the request even when neither playlist exists.
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((activationText != null) && (activationText.length() > 0))
        {
            showToast(activationText);
        }
    }

    /**
     * Returns true if the current playlist is playing; false if a different playlist, or no playlist, is playing.
     */

    private boolean isPlayingThisList()
    {
        // Needs both a bound service and a playlist. isSameAs rather than identity lets a
        // re-expanded copy of the same list count as this list.
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    //
    // Functions to show hide indicators
    //--------------------------------------------------------------------------------------------------------------------------

    /**
     * Updates the display for the current shuffle mode.
     */

    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        // SHUFFLE only tints the current drawable with the active color; every other mode also
        // resets the drawable to the plain shuffle icon with the inactive tint.
        ImageButton indicator_shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator_shuffle != null)
        {
            switch (mode)
            {
            case SEQUENTIAL:
                indicator_shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator_shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                indicator_shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicator_shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator_shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Updates the display for the current repeat mode.
     */

    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        // OFF shows the plain repeat icon inactive, ONE_TRACK the repeat-one icon active, and
        // ALL_TRACKS the plain repeat icon active; unknown values fall back to the OFF look.
        ImageView indicator_repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator_repeat != null)
        {
            switch (mode)
            {
            case OFF:
                indicator_repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator_repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                indicator_repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicator_repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                indicator_repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator_repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                indicator_repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicator_repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator_repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    //
    //
    //--------------------------------------------------------------------------------------------------------------------------

    /**
     * Displays a toast message.
     */

    private void showToast(String text)
    {
        // Empty or null text is ignored, so callers can pass an optional message straight through.
        if ((text != null) && (text.length() > 0))
        {
            if (toast == null)
            {
                // The toast is created with empty text and reused; only its text changes on later
                // calls.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    //
    // Functions to show hide play/pause
    //--------------------------------------------------------------------------------------------------------------------------

    /**
     * Updates the play and pause buttons for the current state.
     */

    private void updatePlayButtons(boolean isPlaying)
    {
        // showPause is true only while this list is the one playing. In that case the play button
        // is hidden and pause is shown. When another list plays, this screen shows play.
        boolean showPause = isPlaying && isPlayingThisList();

        // The play button is hidden while this list is playing:

        if (playButton == null)
        {
            // Looked up lazily so the method works however early it is called; a layout without
            // the button skips that half of the update.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else playButton.setVisibility(View.VISIBLE);
        }

        // The pause button is shown only while this list is playing:

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else pauseButton.setVisibility(View.GONE);
        }
    }

    //
    // Update progress indicators
    //--------------------------------------------------------------------------------------------------------------------------

    /**
     * Updates the seek bar and times for the current state of the player.
     */

    private void updateProgress()
    {

        // If there's no player, or the player is playing another list, disable the seek bar.

        seekBar = (SeekBar)findViewById(R.id.seekbar);
        // The bar is found again on every call because onStop clears the field; without one
        // nothing is updated and no listener is set.
        if (seekBar == null) return;
        if ((audioService == null) || !isPlayingThisList())
        {
            seekBar.setEnabled(false);
            return;
        }
        seekBar.setEnabled(true);

        // With no track loaded, the bar goes to zero while the time texts keep their last values.
        if (!audioService.hasTrack())
        {
            seekBar.setProgress(0);
        }
        else
        {
            // The bar's max is the track duration, so progress values and service positions share
            // the same units.
            seekBar.setMax(audioService.getDuration());
            // The title is only taken from the service when the title view has not been cached;
            // playTrack clears that cache, so the title refreshes after a tap.
            if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
            int time = 0;

            // Set the current position.

            time = audioService.getPosition();
            // -1 means no position is known yet, shown as 0:00.
            if (time != -1)
            {
                seekBar.setProgress(time);
                setCurrentTime(TimeFormatter.format(time));
            }
            else
            {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            // Set the total time.

            time = audioService.getDuration();
            // -1 means the duration is unknown, shown as 0:00.
            if (time != -1)
            {
                setTotalTime(TimeFormatter.format(time));
            }
            else
            {
                setTotalTime("0:00");
            }

            // Set up the progress timer to do the seek bar updating.

            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }

        // Set seekbar's change listener.

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            // Only user drags act. The player seeks only when it is playing this list, but the
            // time text follows the thumb either way.
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if (fromUser && (audioService != null))
                {
                    // Only change the position in the player if this is the player currently playing the
                    // current list; if not, just update the text view.

                    if (isPlayingThisList())
                    {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });

        // updatePlayButtons additionally requires this list to be the one playing before it shows
        // pause.
        updatePlayButtons(audioService.isPlaying());
    }

    /**
     * Updates the total time text field with a fully formatted time string.
     */

    private void setTotalTime(String text)
    {
        // Found lazily, and the update is skipped when the layout has no such view.
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Updates the current time text field with a fully formatted time string.
     */

    private void setCurrentTime(String text)
    {
        // Found lazily, like the total time view; the blinker and progress code rely on this field
        // once it is set.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
             currentTimeView.setText(text);
        }
    }

    /**
     * Sets the title text field.
     */

    private void setTrackTitle(String title)
    {
        // statusText is stored before the view lookup so the text is kept for instance state even
        // when the view is missing.
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    //
    // Expand/save playlist
    //--------------------------------------------------------------------------------------------------------------------------

    /**
     * Asks the playlist manager service to expand the playlist from the track resources and save it afterwards.
     */

    private void expandPlaylist()
    {
        // The manager service does the expansion in the background. It reads the track resource
        // ids and file name from this intent and answers with PLAYLIST_EXPANDED or ERROR
        // broadcasts.
        Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203507.PlaylistManager.action.EXPAND",
                                   null, getApplicationContext(), Audio203507_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The same key as the directly built playlist in onCreate, with the current preference
        // modes and this class name.
        builder.key = "Audio203507/playlist_678891_341420_203507";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Playlist newPlaylist = builder.build();
        // The empty playlist is published as the manager's current playlist before the service
        // starts; PLAYLIST_EXPANDED later reads the manager's current playlist back.
        Audio203507_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILES_RES_ID", R.array.Audio203507_track_files);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio203507_track_titles);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio203507_track_descriptions);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio203507_track_types);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME", "Audio203507_playlist.json");
        // Saving after expansion is requested here, so the PLAYLIST_EXPANDED handler does not save
        // again.
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the refresh progress now, or marks it pending when the menu has not been created.
        startRefreshing();
    }

    /**
     * Creates the adapter or hands the existing one the current playlist, restores the saved
     * scroll, and gives the first-start auto-play a second chance in case the service connected
     * first.
     */
    private void refreshList()
    {
        // Set up the list view if for some reason we didn't do it in onCreate().
        // If there's an adapter already, just refresh it.

        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                // The adapter receives this activity in the three leading arguments, the current
                // playlist (which may be null), and the row layout for this screen.
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio203507));
            }
            else
            {
                AudioListAdapter listAdapter = (AudioListAdapter)recyclerView.getAdapter();
                if (listAdapter != null) listAdapter.setPlaylist(playlist);
            }

            // Scroll to the saved list position (0 if none was saved).

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                // listIndex is written by saveListState in onPause and before a refresh; with none
                // saved the list starts at the top.
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) layoutManager.scrollToPosition(index);
            }

            // On first start, play the first track if the service is stopped, or is paused on another playlist.

            if (firstStart && (playlist != null) && (audioService != null))
            {
                boolean isMatch = playlist.isSameAs(audioService.getPlaylist());
                // On first start, track 0 is played only when the service is stopped, or is
                // paused on a different playlist. A paused session on this same list is left
                // alone.
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isMatch))
                {
                    playTrack(0);
                }
                firstStart = false;
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file. The answer is a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast. onCreate passes 86400000 ms (24 hours) when no track info is
     * showing or pending, and 0 otherwise.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203507.PlaylistManager.action.LOAD",
                                   null, this, Audio203507_PlaylistManager.class);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME", "Audio203507_playlist.json");
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The intent carries only the file name, so the playlist to save is published as the manager's
     * current playlist first.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203507.PlaylistManager.action.SAVE",
                                   null, this, Audio203507_PlaylistManager.class);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME", "Audio203507_playlist.json");
        Audio203507_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Saves the list scroll position and the playlist's state in the activity preferences.
     */

    private void saveListState()
    {
        // Only runs when a layout manager exists, that is after onCreate.
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example with one tall row, and is stored as 0.
            if (index == -1) index = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        // The playlist's playback state and current index are saved next to the
                        // scroll position.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    //
    // Play track
    //--------------------------------------------------------------------------------------------------------------------------

    /**
     * Starts playing the track at the specified index; called when the track in a list is tapped.
     */

    private void playTrack(int index)
    {
        // The current index moves even when the tap cannot start playback, so the row highlight
        // can follow the tap.
        if (playlist != null) playlist.setCurrentIndex(index);

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) item = (AudioItem)adapter.getItem(index);
        // The item comes from the adapter, not the playlist; an index the adapter cannot resolve
        // stops here.
        if (item == null) return;
        if (audioService != null)
        {
            // The service is given this playlist before the play intent. With auto-play off, only
            // the TRACK_INDEX in the intent decides what plays.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes the next updateProgress re-read the now-playing
            // text.
            trackTitleView = null;
            // If the connection was lost, the play intent is reused to bind again; once it
            // reconnects, onServiceConnected refreshes the bar.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateProgress();
            }
        }
    }

    //
    // Name of the analytics event for this activity.
    //--------------------------------------------------------------------------------------------------------------------------

    private static String getEventName()
    {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    //
    // Activity lifecycle callbacks for broadcast receiver.
    //--------------------------------------------------------------------------------------------------------------------------

    @Override
    protected void onStart()
    {
        super.onStart();

        // The default play mode is read again on each start, so a change made elsewhere applies on
        // return.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the player service, unless a bind is already bound or pending.

        if (!serviceBound && !bindRequested)
        {
            // The flag is set before bindService, so a second onStart before the connection
            // arrives does not bind again.
            bindRequested = true;

            Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.audio.action.START", null, this, AudioService.class);
            // Player type 0 is sent with the bind intent; onClick's play intent uses the same
            // value.
            intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // We also register receivers for player, ringtone and playlist updates.

        if (audioReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter, matching the category on the services'
            // broadcasts.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) registerReceiver(audioReceiver, intentFilter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203507.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203507.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203507.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203507.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203507.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) registerReceiver(playlistReceiver, intentFilter);
        }

        // On a first start the service is not yet connected, so this only disables the seek bar
        // until onServiceConnected runs updateProgress again.
        updateProgress();
    }

    //
    // Activity lifecycle callbacks for broadcast receivers - unregister receivers.
    //--------------------------------------------------------------------------------------------------------------------------

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on leaving unless the manager is already saving, which
        // avoids two saves running at once.
        if (playlistExpandable && !Audio203507_PlaylistManager.isSaving(this)) savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds whether the connection arrived or is only requested, and clears both flags so
        // onStart binds fresh next time.
        if (serviceBound || bindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so they are looked up again after the activity restarts.
        trackTitleView = null;
        seekBar = null;

        // Any refresh progress ends when the screen stops; onCreate or onRestart start it again if
        // the manager is still expanding.
        stopRefreshing();
    }

    //
    // Activity lifecycle callbacks.
    //--------------------------------------------------------------------------------------------------------------------------

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // A running info task is cancelled so its callback does not touch a destroyed activity.
        if (infoLoader != null)
        {
            infoLoader.cancel(true);
            infoLoader = null;
        }
        trackInfoItem = null;
        audioService = null;
        // The blink runs while playing and nothing starts it again on return, so it ends here.
        if (blinker != null)
        {
            // Stopping here prevents the runnable from toggling a view of a destroyed activity.
            blinker.stop();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // onPause saves the list position, which refreshList reads back with the key listIndex.
        saveListState();

        retaining = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are re-synced on return; a directly built list cannot change
        // while the screen is away.
        if (playlistExpandable)
        {
            AdManager.resume();

            // Reload or re-expand the playlist depending on what the playlist manager did while we were away.

            PlaylistStatus status = Audio203507_PlaylistManager.readStatus(this);
            // EXPANDED triggers a new expansion, while SAVED reloads the file with a maximum age
            // of 86400000 ms; any other status leaves the list as it is.
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        // The keys written here are the ones onCreate reads back. Missing keys give null, false or
        // the defaults passed there.
        if (trackInfoItem != null) bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        bundle.putString("LastBad7Html", lastHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is captured only while the info dialog is up; otherwise the key is absent and
        // onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null)
            {
                trackInfoScrollY = v.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressPending);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
        // The pending permission pair is saved so a flow interrupted by recreation can still
        // resolve in the permission or settings callback.
        bundle.putInt("PendingRequestCode", pendingType);
        bundle.putInt("PendingTrackIndex", pendingPosition);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    //
    // Options menu:
    //--------------------------------------------------------------------------------------------------------------------------

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        boolean handled = false;
        // Menu actions pass null, so the set methods show no toast.
        String activationText = null;

        switch (itemId)
        {
        case R.id.stop:
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        // The repeat options need a playlist and otherwise fall through to the base class. The
        // shuffle options apply without one but are not marked handled, so the base class also
        // sees them.
        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, activationText);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, activationText);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, activationText);
                handled = true;
            }
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, activationText);
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, activationText);
            break;
        case R.id.goto_current_track:
        {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        break;
        // The scroll position is saved before expanding, so refreshList can return to it when the
        // expanded list arrives.
        case R.id.refresh:
            saveListState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.share:
            String text = "";
            // The share text comes from the service when it has a track: "listening to" plus the
            // now-playing text unless that is empty or no_track, then the URI for a remote item.
            // Without a service track it comes from this playlist's current item.
            if ((audioService != null) && audioService.hasTrack())
            {
                String nowPlaying = audioService.getNowPlayingText();
                if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track)))
                {
                    text = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if ((currentItem != null) && currentItem.isRemote())
                {
                    if (text.length() > 0) text += " ";
                    text += currentItem.uri;
                }
            }
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
            {
                text = nowListeningText(playlist.getCurrentItem());
            }
            // If every source gave nothing, the text names the app. For example, a stopped screen
            // with no current index shares listening_to filled with the app name.
            if (text.length() == 0)
            {
                text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            handled = true;
            break;

        // We don't save explicitly to the preferences here because the set mode methods do that for us.

        }

        return handled || super.onOptionsItemSelected(item);

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entries that match the preference values, so the menu shows the modes
        // getShuffleMode and getRepeatMode return.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu shuffleModeMenu = item.getSubMenu();
            if (shuffleModeMenu != null)
            {
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = shuffleModeMenu.findItem(id);
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu repeatModeMenu = item.getSubMenu();
            if (repeatModeMenu != null)
            {
                int id = R.id.repeat_mode_off;
                switch (getRepeatMode())
                {
                case OFF:        id = R.id.repeat_mode_off; break;
                case ONE_TRACK:  id = R.id.repeat_mode_single; break;
                case ALL_TRACKS: id = R.id.repeat_mode_all; break;
                default:         id = R.id.repeat_mode_off; break;
                }
                MenuItem modeItem = repeatModeMenu.findItem(id);
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    //
    // ActivityCompat.OnRequestPermissionsResultCallback
    //--------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // The request codes are the sound types 1 to 3 passed as pendingType. pendingPosition is
        // read here, before the reset below clears it.
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }

        // Both pending fields are reset after every result.
        pendingType = -1;
        pendingPosition = -1;
    }

    //
    // AndromoActivity:
    //--------------------------------------------------------------------------------------------------------------------------

    @Override
    public String[] getParentClassNamesArray()
    {
        // The possible parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated with a retained instance; onPause clears it
        // again.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * OnClickListener callback for child view clicks.
     */

    @Override
    public void onClick(View v)
    {
        int id;

        if (v != null)
        {
            id = v.getId();
            if (id == R.id.play)
            {
                // Play gives the service this screen's playlist and plays its current index, or
                // index 0 when there is no playlist, so pressing play on a different list switches
                // the player over.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = playlist != null? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.TRACK_INDEX", index);
                    intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // When this list is playing, the service moves to the previous track; otherwise
                // only the local cursor moves and the rows redraw.
                if (isPlayingThisList())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                // Same split as prev, with the local cursor advanced as a manual step.
                if (isPlayingThisList())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The toast text for the new shuffle state comes from resources.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for example a tap
                // while ONE_TRACK is active selects ALL_TRACKS and shows the repeating_all_songs
                // toast.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                case OFF:        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
                case ONE_TRACK:  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
                case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
                }
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // Type name reported to the base class for analytics.
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Screen title reported to the base class for analytics.
        return getString(R.string.Audio203507_activity_title);
    }

    //
    // Initialization -- onCreate().
    //--------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base class is expected to set the content layout, since the views are looked up
        // right after this call.
        super.onCreate(savedInstanceState);

        // The toolbar title comes from the string resource for this screen.
        setToolbarTitle(R.string.Audio203507_activity_title);

        //
        // Setup the playback controls.
        //--------------------------------------------------------------------------------------------------------------------------

        ViewStub musicStub = (ViewStub)findViewById(R.id.music_controls);
        // The stub is replaced by the music controls layout. Setting NO_ID keeps the id from that
        // layout instead of assigning a new one; a failed inflate hides the stub.
        if (musicStub != null)
        {
            musicStub.setLayoutResource(R.layout.music_controls);
            musicStub.setInflatedId(View.NO_ID);
            if (musicStub.inflate() == null) musicStub.setVisibility(View.GONE);
        }
        // Every control routes taps to onClick; buttons missing from the layout are skipped.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null) prev.setOnClickListener(this);
        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) next.setOnClickListener(this);
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) shuffle.setOnClickListener(this);
        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) repeat.setOnClickListener(this);

        //
        // Initialize the list view:
        //--------------------------------------------------------------------------------------------------------------------------

        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        // The layout manager is kept in a field so saveListState and refreshList can read and set
        // the scroll position.
        recyclerView.setLayoutManager(layoutManager);

        // appNameId is looked up once and used for the app name in share texts.
        if (appNameId == -1) appNameId = AppInfo.getAppNameId(this);

        //
        // Restore state:
        //--------------------------------------------------------------------------------------------------------------------------

        if (savedInstanceState != null)
        {
            // State saved by onSaveInstanceState is restored before the playlist is set up; the
            // title is re-applied at once so it shows before the service reconnects.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // -1 defaults mean no pending permission flow.
            pendingType = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingPosition = savedInstanceState.getInt("PendingTrackIndex", -1);
        }

        // firstStart is true only for a fresh launch, so recreation never auto-plays.
        firstStart = savedInstanceState == null;

        // Playlist is not loading; load or build it now.

        if (!Audio203507_PlaylistManager.isLoading(this))
        {
            // When the manager is not busy, the playlist is either loaded through the manager or
            // built right here.
            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Audio203507_track_types,
                                                       R.array.Audio203507_track_files);

            if (playlistExpandable)
            {
                needRefresh = true;
                // A shorter maximum age applies while track info is showing or loading.
                loadPlaylist(!showingTrackInfo && (trackInfoItem == null)? 86400000L : 0L);
            }
            else
            {
                // A non-expandable list is built directly from the four resource arrays. At this
                // point the service is not bound yet, so refreshList only sets up the rows and the
                // auto-play happens in onServiceConnected.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio203507/playlist_678891_341420_203507";
                builder = builder.addTracks(this, R.array.Audio203507_track_files,
                                                      R.array.Audio203507_track_titles,
                                                      R.array.Audio203507_track_descriptions,
                                                      R.array.Audio203507_track_types);
                builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }
        else
        {
            // When the manager is already busy, expandability is computed only on a fresh start;
            // recreation takes it from the saved state instead.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                                                           R.array.Audio203507_track_types,
                                                           R.array.Audio203507_track_files);
                needRefresh = playlistExpandable;
            }
            // A running expansion shows the refresh progress; its result arrives through the
            // receiver once onStart registers it.
            if (Audio203507_PlaylistManager.isExpanding(this))
            {
                startRefreshing();
            }
        }

        // Set the volume control to stream music, to control media volume.

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //
        // Native ad
        //--------------------------------------------------------------------------------------------------------------------------

        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        //
        // Save rotation
        //--------------------------------------------------------------------------------------------------------------------------

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // Rotation is recorded only when a display is available.
        if (display != null) lastRotation = display.getRotation();

        // -1 asks applyColors to take the active color from the toolbar theme; a palette swatch
        // may replace it later.
        applyColors(-1);

    }

    //
    // onPrepareDialog()
    //--------------------------------------------------------------------------------------------------------------------------

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Dialog 2 is filled from the trackInfo fields on each showing, while dialog 3 starts the
        // background load that later opens dialog 2.
        super.onPrepareDialog(id, dialog);

        if (id == 2) // Track info dialog
        {
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView tv;
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    // An empty title shows the track_has_no_title text rather than a blank line.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                    {
                        titleView.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each optional section shows its heading, divider line and text together, or
                // hides all three when the value is empty; artist, album, year, stream and
                // description follow the same pattern.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The saved scroll is applied in a posted runnable, after the description
                        // has been laid out, since scrolling before layout would have no content
                        // height to scroll into.
                        final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null)
                        {
                            scroll.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) // Getting track info dialog
        {
            // Copied to a final local so the listeners below keep the item even after the field is
            // cleared.
            final AudioItem item = trackInfoItem;

            if (item != null)
            {
                //
                // Internet radio.
                //--------------------------------------------------------------------------------------------------------------------------

                if (item.type.isLive())
                {
                    // A stream whose URI equals lastHtml is not fetched again and shows with empty
                    // info; any other stream is loaded through TrackLoader.
                    if (!isNewHtml(item.uri))
                    {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                    else
                    {
                        trackInfoItem = item;
                        TrackLoader.LoadListener listener = new TrackLoader.LoadListener()
                        {
                            @Override
                            public void onLoaded(TrackInfo2 info)
                            {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int code)
                            {
                                // onLoaded(null) follows and shows the item without stream info.
                                lastHtml = url;
                            }
                        };
                        TrackLoader loader = new TrackLoader(listener);
                        infoLoader = loader;
                        // The loader gets the stream URI as its only argument.
                        loader.execute(new String[]{item.uri});
                    }

                }

                //
                // Local or remote media file.
                //--------------------------------------------------------------------------------------------------------------------------

                else
                {
                    // Local or remote files read their tags in a background task, and the listener
                    // below handles the result.
                    trackInfoItem = item;
                    TrackInfoListener listener = new TrackInfoListener()
                    {
                        @Override
                        public void onTrackInfo(TrackInfo metadata)
                        {
                            // The progress dialog is removed first. The info dialog opens only
                            // when metadata was returned; a null result, which is also what a
                            // file that cannot be read gives, closes the progress dialog without
                            // showing anything.
                            removeDialog(3);
                            infoLoader = null;
                            trackInfoItem = null;
                            if (metadata != null)
                            {
                                // A null title falls back to the item's title. Other null metadata
                                // fields become empty strings, so the info dialog hides those
                                // sections.
                                trackInfoTitle = metadata.title != null? metadata.title : item.title;
                                trackInfoArtist = metadata.artist != null? metadata.artist : "";
                                trackInfoAlbum = metadata.album != null? metadata.album : "";
                                trackInfoYear = metadata.year != null? metadata.year : "";
                                trackInfoDescription = item.description != null? item.description : "";
                                trackInfoShoutcast = "";
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        }
                    };
                    // Assets sit under the playlist folder when one is set; for example folder
                    // "sounds" and URI "a.mp3" open "sounds/a.mp3".
                    if (item.isAsset())
                    {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        infoLoader = task;
                        try
                        {
                            String uri = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if ((folder != null) && !"".equals(folder))
                            {
                                uri = folder + "/" + uri;
                            }
                            // openFd throws IOException when the asset cannot be opened this way.
                            // The catch then clears the loading state and posts the dialog's
                            // removal, so it runs after the current dialog preparation returns.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            infoLoader = null;
                            trackInfoItem = null;
                            if (handler != null) handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);
                                }
                            });
                        }
                    }
                    else
                    {
                        // Non-asset items hand their URI straight to FileMetadataTask.
                        FileMetadataTask task = new FileMetadataTask(listener);
                        infoLoader = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else if (handler != null) handler.post(new Runnable()
            {
                // With no item chosen, the flag is cleared and a toast is posted instead of
                // loading anything.
                @Override
                public void run()
                {
                    showingTrackInfo = false;
                    Toast.makeText(Audio203507.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    //
    // onCreateDialog()
    //--------------------------------------------------------------------------------------------------------------------------

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog 2 shows track info and dialog 3 shows progress while it loads; any other id goes
        // to the base class.
        Dialog dialog = null;

        if (id == 2) // Track info dialog
        {
            // The view is inflated without a parent and kept in trackInfoView, which
            // onPrepareDialog fills and onSaveInstanceState reads for its scroll.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        // Closing the dialog by OK or by cancel clears showingTrackInfo, so it is
                        // not reopened after recreation.
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                .create();
        }
        else if (id == 3) // Getting track info dialog
        {
            // An indeterminate spinner, because the loaders report no progress.
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops a running loader and removes the dialog, so a late
                        // callback cannot open the info dialog.
                        if (infoLoader != null)
                        {
                            infoLoader.cancel(true);
                            infoLoader = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
        }
        else dialog = super.onCreateDialog(id);
        return dialog;
    }

    //
    // Create context menus and menu items
    //--------------------------------------------------------------------------------------------------------------------------

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        // Each entry's item id is the row index, which onContextItemSelected reads back. The group
        // id picks the action: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
        AudioItem item;
        if (playlist != null)
        {
            if (playlist.isValidIndex(index))
            {
                item = playlist.getItem(index);
                // A row without an item gets a generic header and no info entry, but can still
                // show the sound and share entries.
                if (item != null)
                {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                }
                else menu.setHeaderTitle(R.string.audio_context_menu_title);

                // The ringtone entry appears only on devices that hasPhone accepts.
                if (canRingtone && hasPhone())
                {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (canNotification)
                {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (canAlarm)
                {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (canShare)
                {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public final void onItemClick(int index)
    {
        // Negative indexes, as reported for no row, are ignored.
        if (index >= 0)
        {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    //
    // Process context menu items:
    //--------------------------------------------------------------------------------------------------------------------------

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the row index; -1 marks an item that did not come from the track
        // menu.
        int index = item.getItemId();

        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
        // The sound entries check write-settings access first; only with it do they go on to the
        // storage permission step. Otherwise the settings screen is offered first.
        case 1: // set ringtone
            if (canRingtone)
            {
                if (canWriteSettings())
                {
                    requestSoundPermission(1, index);
                }
                else
                {
                    requestWriteSettingsPermission(1, index);
                }
            }
            break;
        case 2: // set notification sound
            if (canNotification)
            {
                if (canWriteSettings())
                {
                    requestSoundPermission(2, index);
                }
                else
                {
                    requestWriteSettingsPermission(2, index);
                }
            }
            break;
        case 3: // set alarm sound
            if (canAlarm)
            {
                if (canWriteSettings())
                {
                    requestSoundPermission(3, index);
                }
                else
                {
                    requestWriteSettingsPermission(3, index);
                }
            }
            break;
        // The share text comes from nowListeningText for the chosen row; the chooser starts only
        // when an intent was built.
        case 4: // share
            if (canShare)
            {
                Intent intent = null;
                if (playlist != null)
                {
                    String shareText;
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        shareText = nowListeningText(audioItem);

                        // An empty text from nowListeningText falls back to the app name.
                        if (shareText.length() == 0)
                        {
                            shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    }
                    else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                if (intent != null) startActivity(intent);
            }
            break;
        // The chosen item is stored for onPrepareDialog, which starts loading its info when dialog
        // 3 opens.
        case 6: // track info
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null)
                {
                    audioItem.type.isLive();
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            break;

        //
        // Line 1 menu items:
        //--------------------------------------------------------------------------------------------------------------------------

        case 14: // play
        {
            // Groups 14 and 15 both start the chosen track the same way a row tap does.
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
        break;
        case 15: // play stream
        {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
        break;
        // Pause and stop act only on the row that is this list's current track while the service
        // holds this list; other rows do nothing.
        case 16: // pause
            if (audioService != null)
            {
                if (playlist != null)
                {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
            break;
        case 17: // stop
            if (audioService != null)
            {
                if (playlist != null)
                {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                 }
            }
            break;
        // For the current track of this list, the player seeks to 0 and the cached size is reset;
        // for any other row only the cached size is reset, and only when the cache service is
        // bound. The rows redraw only when something changed.
        case 18: // rewind
            if (audioService != null)
            {
                if (playlist != null)
                {
                    boolean rewounded = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        rewounded = true;
                        if (audioCacheService != null)
                        {
                            audioCacheService.setSize(playlist.getUri(index), 0);
                        }
                    }
                    else
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.setSize(playlist.getUri(index), 0);
                            rewounded = true;
                        }
                    }
                    if (rewounded)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        // Deletion goes through the bound cache service when available, otherwise through a DELETE
        // intent carrying the URI.
        case 19: // delete
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null)
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.deleteCachedFile(audioItem.uri);
                    }
                    else
                    {
                        Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.action.DELETE",
                                                   null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
            }
            break;
        // Only downloadable, non-live items are queued; the bound service is called with auto-play
        // off, and the intent path sends AUTOPLAY false.
        case 12: // cache without playing
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(index);
                if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLive())
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.download(audioItem.uri, false, false);
                    }
                    else
                    {
                        Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.action.DOWNLOAD",
                                                   null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;
        // Same as caching without playing, but with auto-play on, so the download also starts
        // playback.
        case 11: // download and play
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(index);
                if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLive())
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.download(audioItem.uri, false, true);
                    }
                    else
                    {
                        Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.action.DOWNLOAD",
                                                   null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.AUTOPLAY", true);
                        startService(intent);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            break;
        // Cancelling needs the bound cache service; there is no intent fallback here.
        case 13: // cancel download
            if (playlist != null)
            {
                if (audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        // Every recognised group reports the item as handled, even when its conditions stopped it
        // from doing anything.
        return true;
    }

    @Override
    protected void setContentView()
    {
        // Supplies the layout that the base class installs as the content view.
        setContentView(R.layout.audio_main);
    }

    //
    //--------------------------------------------------------------------------------------------------------------------------

    @Override
    protected boolean isParentReachable()
    {
        // The parent screen is reachable when the shared checker accepts this activity for
        // "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColorHighPopulation, int swatchColorLowPopulation)
    {
        // -1 means the palette gave no high-population color; the controls then keep their layout
        // background.
        if (swatchColorHighPopulation != -1)
        {
            toolbarColor = swatchColorHighPopulation;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
        }

        // The low-population color, or -1, drives the control tint.
        applyColors(swatchColorLowPopulation);
    }

    //
    // Play and cache methods
    //--------------------------------------------------------------------------------------------------------------------------

    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
    {
        /**
         * The activity whose playlist, services and list view the task reads; every access in the
         * task goes through this field.
         */
        Audio203507 activity;

        /**
         * Reconciles each playlist item's cache record with the files on disk and the player's
         * state, and returns whether any record changed so the list needs redrawing.
         */
        @Override
        protected final Boolean doInBackground(Object[] args)
        {
            AudioItem latestItem;
            AudioItem currentItem;
            String latestUri;
            boolean playingThisList, cachingEnabled;
            int count, i;
            CacheItem.CacheState state;
            CacheItem cacheItem;
            boolean refresh = false;
            boolean isCurrentItem;
            boolean queueDownload;

            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if ((activity.playlist != null) && (activity.audioCacheService != null))
            {
                // The caching and auto-download policies are read once per run, so a change during
                // the loop takes effect on the next run.
                cachingEnabled = CachePolicy.isCachingEnabled();
                queueDownload = CachePolicy.isAutoDownloadEnabled();

                //
                // Local player
                //----------------------------------------------------------------------------------------------------------------------

                if (activity.audioService != null)
                {
                    playingThisList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another list is playing, an empty item is compared against instead.
                    // isCurrentItem matters only together with playingThisList, which is then
                    // false.
                    currentItem = playingThisList? activity.audioService.getCurrentItem() : AudioItem.empty();
                    count = activity.playlist.size();
                    // The loop checks for cancellation before each item, so onStop's cancel ends
                    // it early.
                    for (i = 0; i < count; ++i)
                    {
                        if (isCancelled()) break;
                        latestItem = activity.playlist.getItem(i);
                        if (latestItem != null)
                        {
                            latestUri = latestItem.uri;
                            isCurrentItem = latestItem.isSameTrack(currentItem);
                            // Only URIs the cache service knows are checked; the playing-state
                            // update below runs for every item.
                            if (activity.audioCacheService.isAvailable(latestUri))
                            {
                                cacheItem = activity.audioCacheService.getItem(latestUri);

                                //
                                // Is item marked complete yet missing?
                                //----------------------------------------------------------------------------------------------
                                if (cacheItem.complete)
                                {
                                    // The complete flag is cleared unless cachingEnabled is on and
                                    // the cached file exists under its cache path.
                                    if (!cachingEnabled || (activity.audioCacheService == null) || (latestUri == null) || (latestUri.length() <= 0) ||
                                        !new File(activity.audioCacheService.getPath(latestUri)).exists())
                                    {
                                        activity.audioCacheService.setComplete(latestUri, false);
                                        refresh = true;
                                    }
                                }
                                //
                                // Is item queued for download?
                                //----------------------------------------------------------------------------------------------
                                state = cacheItem.state;
                                // Queued items are downloaded without auto-play when auto-download
                                // is on, but only if they are downloadable and not live.
                                if (queueDownload && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (latestItem.isDownloadable() && !latestItem.type.isLive())
                                    {
                                        activity.audioCacheService.download(latestItem.uri, false, false);
                                    }
                                }
                                //
                                // Is item marked playing / streaming yet not the current track?
                                //----------------------------------------------------------------------------------------------
                                else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                {
                                    // A record left in PLAYING or STREAMING for a track that is no
                                    // longer current is reset to STOPPED.
                                    if (!playingThisList || !isCurrentItem)
                                    {
                                        activity.audioCacheService.setStatus(latestUri, CacheItem.CacheState.STOPPED);
                                        refresh = true;
                                    }
                                }
                            }
                            // The current track's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. These set refresh on every pass,
                            // so a playing track redraws the rows after each run.
                            if (playingThisList && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(latestUri, CacheItem.CacheState.STREAMING);
                                        refresh = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(latestUri, CacheItem.CacheState.PLAYING);
                                        refresh = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(latestUri, CacheItem.CacheState.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                }
                //
                // Local player not active
                //----------------------------------------------------------------------------------------------------------------------

                else
                {
                    // With no player, only the complete flags are checked against the files.
                    count = activity.playlist.size();
                    for (i = 0; i < count; ++i)
                    {
                        if (isCancelled()) break;
                        latestItem = activity.playlist.getItem(i);
                        if (latestItem != null)
                        {
                            latestUri = latestItem.uri;
                            if (activity.audioCacheService.isAvailable(latestUri))
                            {
                                cacheItem = activity.audioCacheService.getItem(latestUri);
                                if (cacheItem.complete)
                                {
                                    if (!cachingEnabled || (activity.audioCacheService == null) || (latestUri == null) || (latestUri.length() <= 0) ||
                                        !new File(activity.audioCacheService.getPath(latestUri)).exists())
                                    {
                                        activity.audioCacheService.setComplete(latestUri, false);
                                        refresh = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                if (activity.playlist != null)
                {
                    AudioCacheService service = activity.audioCacheService;
                }
            }
            return new Boolean(refresh);
        }

        @Override
        protected final void onPostExecute(Boolean refresh)
        {
            // Rows redraw only for a run that finished uncancelled and changed something.
            if (!isCancelled() && refresh)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    //
    // Handle UI tap events:
    //--------------------------------------------------------------------------------------------------------------------------

    /**
     * Gets ready to start refreshing, and updates the refresh action if it already exists.
     */

    private void startRefreshing()
    {
        // With the refresh item present, its action view becomes the progress layout. Otherwise
        // progressPending makes onCreateOptionsMenu do this once the menu exists.
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressPending = false;
        }
        else progressPending = true;
    }

    /**
     * Stops refreshing, and updates the refresh action if it already exists.
     */

    void stopRefreshing()
    {
        // Restores the plain refresh icon and clears any pending start, so a later menu creation
        // does not show progress.
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        progressPending = false;
    }

    private boolean canWriteSettings()
    {
        // Before API 23 writing settings needs no runtime grant, so this is true there; from API
        // 23 on, the system's per-app setting decides.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
    }

    private boolean hasPhone()
    {
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A device reporting PHONE_TYPE_NONE counts as having no phone; a missing telephony
        // service counts as having one.
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 comes from the write-settings screen. If access is now granted and a
        // request is pending, the flow continues to the storage permission with the same type and
        // row; if not, the pending pair is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((pendingType != -1) && (pendingPosition != -1))
                {
                    requestSoundPermission(pendingType, pendingPosition);
                }
            }
            else
            {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The share action shows in the action bar with its own icon when enabled, and is removed
        // otherwise.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem item;

        if (showShareAction)
        {
            item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(2);
                if (item != null)
                {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only when needRefresh is set; a startRefreshing call made before
        // the menu existed is replayed here.
        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                startRefreshing();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    //
    // Track info helpers
    //--------------------------------------------------------------------------------------------------------------------------

    private boolean isNewHtml(String uri)
    {
        // A null URI is never new; otherwise any URI other than the last failed one is new. For
        // example, lastHtml "x" and uri "x" give false.
        return (uri != null) && !uri.equals(lastHtml);
    }

    /**
     * Clears the loader state at once, then posts the dialog work to the handler so it runs on the
     * activity's thread after the current callback returns.
     */
    void showTrackInfo(final AudioItem track, final TrackInfo2 info)
    {
        infoLoader = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(
                new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(3);
                        // Null and the TrackInfo2.empty() marker are both treated as no stream
                        // info: only the track title and description are shown.
                        if (info != null && info != TrackInfo2.empty())
                        {
                            String lineSeparator = System.getProperty("line.separator");
                            if (info.getSongTitle().length() > 0)
                            {
                                // The song title goes below the track title after a blank line;
                                // for example track "Radio" and song "Tune" give "Radio", an empty
                                // line, then "Tune".
                                trackInfoTitle = track.title + lineSeparator + lineSeparator + info.getSongTitle();
                            }
                            else
                            {
                                trackInfoTitle = track.title;
                            }
                            // The stream section joins online status, current and unique
                            // listeners, peak, maximum and bitrate with line separators, one value
                            // per line.
                            trackInfoShoutcast =
                                (info.online != 0?
                                    getString(R.string.metadata_status_online) :
                                    getString(R.string.metadata_status_offline)) + lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                    info.currentListeners,
                                    info.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                        }
                        else
                        {
                            trackInfoTitle = track.title;
                            trackInfoShoutcast = "";
                        }
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = track.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                        isNewHtml(track.uri);
                    }
                });
        }
    }

    /**
     * Applies the toolbar colors to the playback controls.
     */

    private void applyColors(int lowPopulationSwatchColor)
    {
        // -1 takes the text color of the toolbar theme, when that theme resolves; any other value
        // is a palette color used directly.
        if (lowPopulationSwatchColor == -1)
        {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        }
        else activeColor = lowPopulationSwatchColor;

        // inactiveColor starts equal to activeColor, and a resolved toolbar theme then derives a
        // dimmed variant from it.
        inactiveColor = activeColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), activeColor);
        }

        // Play, pause, prev, next and both time and title texts take the active color. Shuffle and
        // repeat start inactive until their indicator update methods retint them.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
    }

}
