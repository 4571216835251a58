/*
 * Shows one playlist of audio tracks as a list with play, pause, previous, next, shuffle and
 * repeat controls and a seek bar, and drives playback through a bound audio service. An expandable
 * playlist is loaded, expanded and saved by a playlist manager service whose results return as
 * broadcasts; other playlists are built from resource arrays. Each new list reaches the service
 * through syncServicePlaylist and the screen through populateList. Receivers registered in onStart
 * and dropped in onStop follow the service's state. Row context menus offer track info, sharing
 * and setting a sound, behind permission steps whose pending request survives recreation.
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
 * The activity serves as the click listener for every control button and as the adapter's
 * item-click and context-menu listener; populateList passes it three times to the AudioListAdapter
 * constructor for those roles. Most state below is shared between lifecycle callbacks, the two
 * service connections, the broadcast receivers and the dialog callbacks, all of which run on the
 * main thread. CacheStateTask's background scan is the one exception.
 */
public class Audio203503
                extends AndromoActivity
                implements View.OnClickListener, AudioListAdapter.ItemClickListener,
                AudioListAdapter.OnItemContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares the one checker; isParentReachable asks it
     * with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Last text passed to setTrackTitle. It is saved with instance state and put back on the title
     * in onCreate. The receivers compare it with the no_track string to decide whether a stop
     * should blank the title.
     */
    private String statusText;
    private int toolbarColor;

    /**
     * -1 means the name resource has not been looked up yet. onCreate fills it once through
     * AppInfo, and both share paths use it for the fallback text when no track text can be built.
     */
    int appNameId = -1;

    /**
     * This field and pendingItemIndex describe one pending "set as sound" request and always
     * change together: set by requestWriteSettingsAction or requestStorageAction, and put back to
     * -1 on cancel, on completion or after a permission result. They are stored with instance
     * state, so the trip to the system write-settings screen can resume after the activity is
     * recreated.
     */
    private int permissionRequest = -1;
    private int pendingItemIndex = -1;

    /**
     * The activity's own list. It may be null until the manager delivers one for an expandable
     * playlist, which is why nearly every use is null-checked. It is replaced by the LOADED and
     * EXPANDED broadcasts and may be swapped for the service's own instance in onServiceConnected.
     */
    private Playlist playlist;
    /**
     * Filled only in onServiceConnected from the binder. onServiceDisconnected clears serviceBound
     * but leaves this reference as it is.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Refreshed from podcast preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int themeColor = 0xDFFFFFFF;
    private int iconColor = 0xDFFFFFFF;

    /**
     * serviceBound turns true when the connection arrives; bindRequested turns true as soon as
     * bindService is called. Checking both in onStart stops a second bind while the first is still
     * pending. onStop unbinds if either is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * These feature switches gate which context menu entries onCreateItemContextMenu adds, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar with an icon; when false
     * it removes the share item from the menu.
     */
    private boolean shareInActionBar = true;

    /**
     * Content view of the track-info dialog, inflated in onCreateDialog. onPrepareDialog fills its
     * rows, and onSaveInstanceState reads the scroll offset from its scroll view.
     */
    private View trackInfoView;
    /**
     * These trackInfo strings and trackInfoScrollY are what the info dialog shows. showTrackInfo
     * writes them, and instance state keeps them so a recreated activity can rebuild the open
     * dialog. A null or empty string hides that row.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Written by the tag helpers; the info dialog has no row for it.
     */
    String infoGenre;
    /**
     * The item whose info is being fetched. The context menu sets it before showing the progress
     * dialog, and onPrepareDialog reads it to start the fetch. It is cleared when the fetch ends
     * or is cancelled, and it is parcelled into instance state while set.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running info fetch. It is kept so that cancelling the progress dialog can cancel the
     * task.
     */
    TrackInfoLoader trackInfoTask;

    /**
     * Volatile string that isNewHtml compares with a live item's uri. When the two are equal, the
     * live fetch is skipped and empty info is shown. Instance state preserves it.
     */
    volatile String lastBad7Html;

    /**
     * Decided from the track type and file arrays. When true, the list goes through the playlist
     * manager and is saved on stop and on restart checks; when false, onCreate builds the list in
     * place.
     */
    private boolean playlistIsExpandable;
    /**
     * True only when onCreate had no saved state. The first of populateList and onServiceConnected
     * that sees both a playlist and a service may auto-play track 0, then clears this flag so it
     * happens once per fresh start.
     */
    private boolean initialRefresh;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null before the menu exists or when the refresh item was removed. showRefreshAction then
     * records startProgressWhenReady instead of showing the spinner.
     */
    private MenuItem refreshMenuItem;

    /**
     * startProgressWhenReady holds a spinner request that came before the menu existed, and
     * onCreateOptionsMenu replays it. needRefreshAction decides whether the refresh item stays in
     * the menu at all. Both are kept with instance state.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * True while the info dialog is meant to be open. The dialog's OK and cancel handlers clear
     * it. onPrepareDialog fills the rows only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Looked up lazily and looked up again whenever null, so onCreate and updatePlayPauseButtons
     * can both run first.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    private int displayRotation = -1;

    /**
     * Connection to the audio service. On connect it shares the playlist with the service, sets up
     * the seek bar and may start the first playback. On disconnect it only clears the bound flag.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected( ComponentName className, IBinder binder )
        {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // setupSeekBar runs first so the seek bar, title and play/pause buttons reflect the
            // service before the playlist handoff below.
            setupSeekBar();
            // Binding to a service paused on this playlist resumes the blinking time display.
            if ( audioService.getState() == AudioService.PlaybackState.Paused && isPlayingPlaylist() )
            {
                if ( blinkController != null )
                    blinkController.start();
            }
            // When the service already holds a non-empty list that isSameAs this one, the activity
            // adopts the service's instance, so both sides share one object for selection and
            // state. When the service holds nothing, it receives this list. When the service holds
            // a different non-empty list, it keeps that list. Each handoff resets startIndex to 0
            // and turns auto-play off.
            if ( playlist != null )
            {
                if ( audioService != null )
                {
                    Playlist serviceList = audioService.getPlaylist();
                    if ( serviceList != null && serviceList.size() != 0 )
                    {
                        if ( playlist.isSameAs( serviceList ) )
                        {
                            playlist = serviceList;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay( false );
                            // The adapter is pointed at the adopted instance so the rows show the
                            // service's current item.
                            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                            if ( adapter != null )
                                adapter.setPlaylist( serviceList );
                        }
                    }
                    else
                    {
                        audioService.setPlaylist( playlist );
                        audioService.startIndex = 0;
                        audioService.setAutoPlay( false );
                    }
                    // Fresh start example: if the service is stopped, or is paused on some other
                    // list, track 0 of this list starts playing. If it is paused on this same
                    // list, nothing is started. In every case the flag is cleared.
                    if ( initialRefresh )
                    {
                        if ( audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs( audioService.getPlaylist() )) )
                            playTrack( 0 );
                        initialRefresh = false;
                    }
                }
            }
            // The indicators show the stored modes, which are read again here now that the service
            // exists.
            updateShuffleIndicator( getShuffleMode() );
            updateRepeatIndicator( getRepeatMode() );
        }

        @Override
        public final void onServiceDisconnected( ComponentName className )
        {
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private AudioCacheStore cacheStore;
    /**
     * Connection to the cache service. On connect it switches the service to this activity's own
     * cache file; on disconnect it drops the flag and the store.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected( ComponentName className, IBinder binder )
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.switchCache( "Audio203503_cache.dat" );
        }

        @Override
        public final void onServiceDisconnected( ComponentName className )
        {
            cacheBound = false;
            cacheStore = null;
        }
    };

    /**
     * Returns "audio_event": "Audio" lower-cased, followed by "_event".
     */
    private static String getEventName()
    {
        return ("Audio").toLowerCase() + "_event";
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main );
    }

    /**
     * Delegates to the static checker shared by all instances, using the key "material".
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable( this, "material" );
    }

    /**
     * The parent class names come from a string-array resource, not from code.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString( R.string.Audio203503_activity_title );
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * On each run the tick shows the current-time text if blinkVisible is set and hides it
     * otherwise, then flips the flag, so runs alternate between shown and hidden. Every place that
     * stops the blink also forces the view back to VISIBLE, so a stop never leaves the time
     * hidden.
     */
    private BlinkController blinkController = new BlinkController( new Runnable()
    {
        @Override
        public final void run()
        {
            if ( currentTimeView != null )
            {
                if ( blinkVisible )
                    currentTimeView.setVisibility( View.VISIBLE );
                else
                    currentTimeView.setVisibility( View.INVISIBLE );
                blinkVisible = !blinkVisible;
            }
        }
    } );

    /**
     * Starts false, so the first tick hides the time and the second tick shows it again.
     */
    private boolean blinkVisible = false;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Created with the activity on the main thread. Task callbacks post their dialog work through
     * it.
     */
    private final Handler handler = new Handler();

    /**
     * Refreshes the seek bar and time text from the service. It re-posts itself every 1000 ms only
     * while the service reports playing, so it stops after a pause or stop; setupSeekBar and the
     * Playing broadcast start it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if ( audioService != null )
            {
                if ( seekBar != null )
                {
                    int position = audioService.getPosition();
                    // A position of -1 means none is available. The time text then shows "0:00",
                    // although -1 is still passed to setProgress.
                    if ( position != -1 )
                    {
                        seekBar.setProgress( position );
                        setTimeCurrent( TimeFormatter.format( position ) );
                    }
                    else
                    {
                        seekBar.setProgress( position );
                        setTimeCurrent( "0:00" );
                    }
                    if ( audioService.isPlaying() )
                        seekBar.postDelayed( progressUpdater, 1000L );
                }
            }
        }
    };

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        setToolbarTitle( R.string.Audio203503_activity_title );

        // The music controls are inflated from a stub. NO_ID lets the inflated view keep the id
        // from its own layout instead of a stub-assigned one. A null result hides the stub.
        ViewStub stub = (ViewStub) findViewById( R.id.music_controls );
        if ( stub != null )
        {
            stub.setLayoutResource( R.layout.music_controls );
            stub.setInflatedId( ViewStub.NO_ID );
            View view = stub.inflate();
            if ( view == null )
                stub.setVisibility( View.GONE );
        }
        if ( playButton == null )
            playButton = (ImageButton) findViewById( R.id.play );
        if ( playButton != null )
        {
            playButton.setOnClickListener( this );
        }
        if ( pauseButton == null )
            pauseButton = (ImageButton) findViewById( R.id.pause );
        if ( pauseButton != null )
        {
            pauseButton.setOnClickListener( this );
        }
        ImageButton prevButton = (ImageButton) findViewById( R.id.prev );
        if ( prevButton != null )
            prevButton.setOnClickListener( this );
        ImageButton nextButton = (ImageButton) findViewById( R.id.next );
        if ( nextButton != null )
            nextButton.setOnClickListener( this );
        ImageButton shuffleButton = (ImageButton) findViewById( R.id.indicator_shuffle );
        if ( shuffleButton != null )
            shuffleButton.setOnClickListener( this );
        ImageButton repeatButton = (ImageButton) findViewById( R.id.indicator_repeat );
        if ( repeatButton != null )
            repeatButton.setOnClickListener( this );

        // setHasFixedSize tells the RecyclerView that content changes do not change its own size,
        // so item updates skip a full relayout.
        recyclerView = (RecyclerView) findViewById( R.id.recycler );
        recyclerView.setHasFixedSize( true );
        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        if ( appNameId == -1 )
            appNameId = AppInfo.getAppNameId( this );

        // True when a fetch or the info dialog was active before recreation. Further down, this
        // forces the playlist load to use a maximum age of 0 instead of one day.
        boolean restoringTrackInfo = false;
        if ( savedInstanceState != null )
        {
            showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            lastBad7Html = savedInstanceState.getString( "LastBad7Html" );
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable( "GettingTrackInfo" );
            // Restoration needs either a fetch in progress or an open dialog; the stored strings
            // alone do not count.
            restoringTrackInfo = gettingTrackInfo != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
            statusText = savedInstanceState.getString( "StatusText" );
            // A restored status text goes back onto the title immediately.
            if ( statusText != null )
                setTrackTitle( statusText );
            startProgressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistIsExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
            permissionRequest = savedInstanceState.getInt( "PermissionRequest", -1 );
            pendingItemIndex = savedInstanceState.getInt( "PendingItemIndex", -1 );
        }
        // Set after the restore, so only a first creation can auto-play.
        initialRefresh = savedInstanceState == null;

        // Starts a manager load only when the manager is idle. On a fresh start an expandable list
        // asks for a saved copy no older than 86400000 ms, that is 24 × 60 × 60 × 1000, one day.
        // Restored track info asks for 0 instead.
        if ( !Audio203503_PlaylistManager.isLoadingOrExpanding( this ) )
        {
            playlistIsExpandable = Playlist.isExpandable( this, R.array.Audio203503_track_types,
                                                          R.array.Audio203503_track_files );
            if ( playlistIsExpandable )
            {
                needRefreshAction = true;
                // Restored track info forces a fresh load
                startPlaylistManagerLoad( !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L );
            }
            else
            {
                // Non-expandable path: the list is built synchronously from the files, titles,
                // descriptions and types arrays, with the fixed key, automatic load mode and
                // stored modes. It is then shown at once.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder( this );
                playlistBuilder.key = "Audio203503/playlist_678891_341420_203503";
                playlistBuilder = playlistBuilder.addTracks( this, R.array.Audio203503_track_files,
                    R.array.Audio203503_track_titles, R.array.Audio203503_track_descriptions,
                    R.array.Audio203503_track_types );
                playlistBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();

                playlistBuilder.className = getClass().getName();
                playlist = playlistBuilder.build();
                populateList();
            }
        }
        else
        {
            // The manager is already busy. Only a fresh creation recomputes expandability, because
            // a recreated activity keeps the restored value. An expansion in progress shows the
            // spinner, which the EXPANDED or ERROR broadcast later hides.
            if ( savedInstanceState == null )
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable( this, R.array.Audio203503_track_types,
                                                                                   R.array.Audio203503_track_files );
            if ( Audio203503_PlaylistManager.isExpanding( this ) )
                showRefreshAction();
        }

        // Hardware volume keys then adjust the music stream while this screen is showing.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        AdManager.attach( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );

        Display display = ((WindowManager) getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay();
        if ( display != null )
            displayRotation = display.getRotation();

        // -1 asks applyThemeColors to take the text color from the toolbar theme, since no swatch
        // is known yet.
        applyThemeColors( -1 );
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode( this );

        // Binds once per start. The START intent asks for player type 0, and BIND_AUTO_CREATE
        // creates the service if it is not running.
        if ( !serviceBound && !bindRequested )
        {
            bindRequested = true;
            Intent audioIntent = new Intent( "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.audio.action.START",
                                             null, this, AudioService.class );
            audioIntent.putExtra( "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.PLAYER_TYPE", 0 );
            bindService( audioIntent, audioConnection, Context.BIND_AUTO_CREATE );
        }

        // Each receiver is registered only when its field is null. onStop unregisters and nulls
        // all three, so every start registers a fresh set and no receiver is registered twice.
        if ( audioServiceReceiver == null )
        {
            IntentFilter intentFilter = new IntentFilter(
                            "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.STATE_CHANGED" );
            intentFilter.addAction( "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            intentFilter.addAction( "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.POSITION_CHANGED" );
            intentFilter.addAction( "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.TRACK_CHANGED" );
            intentFilter.addAction( "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null )
                registerReceiver( audioServiceReceiver, intentFilter );
        }

        if ( setRingtoneReceiver == null )
        {
            IntentFilter intentFilter = new IntentFilter(
                            "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.RINGTONE_SET" );
            intentFilter.addAction( "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            setRingtoneReceiver = new SetRingtoneReceiver();
            if ( setRingtoneReceiver != null )
                registerReceiver( setRingtoneReceiver, intentFilter );
        }

        if ( playlistManagerReceiver == null )
        {
            IntentFilter intentFilter = new IntentFilter(
                            "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203503.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            intentFilter.addAction( "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            intentFilter.addAction( "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203503.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            intentFilter.addAction( "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203503.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            intentFilter.addAction( "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203503.PlaylistManager.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if ( playlistManagerReceiver != null )
                registerReceiver( playlistManagerReceiver, intentFilter );
        }

        // onStop drops the seek bar reference, so it is looked up again here. Without a bound
        // service this call only disables it.
        setupSeekBar();
    }

    @Override
    protected void onToolbarSwatchReady( int swatchRgb, int titleColor )
    {
        // -1 means no swatch. The controls bar keeps its background then, and only the text and
        // icon colors are reapplied.
        if ( swatchRgb != -1 )
        {
            toolbarColor = swatchRgb;
            LinearLayout layout = (LinearLayout) findViewById( R.id.music_controls );
            if ( layout != null )
                layout.setBackgroundColor( toolbarColor );
        }
        applyThemeColors( titleColor );
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
        super.onRestoreInstanceState( savedInstanceState );
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * For an expandable list, the manager's status is checked again after the activity comes back.
     * EXPANDED starts a new expansion. SAVED reloads with the one-day maximum age. Any other
     * status does nothing here.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if ( playlistIsExpandable )
        {
            AdManager.resume();
            PlaylistStatus status = Audio203503_PlaylistManager.getStatus( this );
            if ( status == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
            }
            else if ( status == PlaylistStatus.SAVED )
            {
                startPlaylistManagerLoad( 86400000L );
            }
        }
    }

    /**
     * The SAVE intent carries only the file name. The list itself is handed over through the
     * manager's setCurrentPlaylist before the service starts, so that call must come first.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent( "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203503.PlaylistManager.action.SAVE",
                                    null, this, Audio203503_PlaylistManager.class );
        intent.putExtra( "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );
        Audio203503_PlaylistManager.setCurrentPlaylist( playlist );
        startService( intent );
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Saves on stop unless the manager is already saving or expanding.
        if ( playlistIsExpandable && !Audio203503_PlaylistManager.isSavingOrExpanding( this ) )
            savePlaylist();

        // The cache scan is cancelled with interruption allowed. onPostExecute checks isCancelled,
        // so a cancelled scan never touches the list.
        if (cacheStateTask != null)
        {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // A bind that is done or still pending is undone.
        if ( serviceBound || bindRequested )
        {
            unbindService( audioConnection );
            serviceBound = false;
            bindRequested = false;
        }
        // onServiceConnected starts the blink again if the service is still paused here.
        if ( blinkController != null && currentTimeView != null )
        {
            blinkController.stop();
            currentTimeView.setVisibility( View.VISIBLE );
        }
        if ( audioServiceReceiver != null )
        {
            unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }
        if ( setRingtoneReceiver != null )
        {
            unregisterReceiver( setRingtoneReceiver );
            setRingtoneReceiver = null;
        }
        if ( playlistManagerReceiver != null )
        {
            unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }
        // Dropping these views makes setTrackTitle and setupSeekBar look them up again after the
        // next start.
        trackTitleView = null;
        seekBar = null;

        // Besides clearing the spinner, this resets startProgressWhenReady, so a spinner request
        // pending at stop is discarded.
        hideRefreshAction();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Called on every pause, so the scroll row and playback state are written before the
        // activity can be killed.
        saveListState();

        retainingInstance = false;
    }

    @Override
    public void onSaveInstanceState( Bundle savedInstanceState )
    {
        super.onSaveInstanceState( savedInstanceState );

        if ( gettingTrackInfo != null )
            savedInstanceState.putParcelable( "GettingTrackInfo", gettingTrackInfo );
        savedInstanceState.putString( "LastBad7Html", lastBad7Html );
        savedInstanceState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
        // The scroll offset is read live only while the info dialog is showing. Otherwise no key
        // is written, and restoration falls back to the default of 0.
        if ( showingTrackInfo )
        {
            if ( trackInfoView != null )
            {
                View scrollView = trackInfoView.findViewById( R.id.scrollview );
                if ( scrollView != null )
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt( "TrackInfoScrollY", trackInfoScrollY );
                }
            }
        }

        // These keys mirror the ones read in onCreate. Renaming a key on one side only would
        // silently lose that value after recreation.
        savedInstanceState.putString( "TrackInfoTitle", trackInfoTitle );
        savedInstanceState.putString( "TrackInfoAlbum", trackInfoAlbum );
        savedInstanceState.putString( "TrackInfoArtist", trackInfoArtist );
        savedInstanceState.putString( "TrackInfoYear", trackInfoYear );
        savedInstanceState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        savedInstanceState.putString( "TrackInfoDescription", trackInfoDescription );
        savedInstanceState.putBoolean( "StartProgressWhenActionReady", startProgressWhenReady );
        savedInstanceState.putBoolean( "NeedRefreshAction", needRefreshAction );
        savedInstanceState.putBoolean( "PlaylistIsExpandable", playlistIsExpandable );
        savedInstanceState.putString( "StatusText", statusText );
        savedInstanceState.putInt( "PermissionRequest", permissionRequest );
        savedInstanceState.putInt( "PendingItemIndex", pendingItemIndex );
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marked true when the platform retains state for a configuration change; onPause resets
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected Dialog onCreateDialog( int id )
    {
        switch ( id )
        {
            // Managed dialog for track info. Its view is kept in trackInfoView because
            // onPrepareDialog fills it on every show. Both OK and cancel clear showingTrackInfo,
            // so a recreated activity does not reopen it.
            case DIALOG_TRACK_INFO:
            {
                trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );

                Dialog alertDialog = new AlertDialog.Builder( this ).setCancelable( true )
                    .setView( trackInfoView )
                    .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick( DialogInterface dialog, int which )
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener( new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel( DialogInterface dialog )
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                return alertDialog;
            }
            case DIALOG_SHOULD_GET_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog( this );
                progressDialog.setMessage( getString( R.string.getting_track_info ) );
                progressDialog.setIndeterminate( true );
                // Cancelling the progress dialog only acts when a fetch task exists. The task is
                // cancelled, the fetch state cleared, and removeDialog discards the managed dialog
                // so a later show creates a new one.
                progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel( DialogInterface dialog )
                    {
                        if ( trackInfoTask != null )
                        {
                            trackInfoTask.cancel( true );
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog( DIALOG_SHOULD_GET_INFO );
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog( id );
        }
    }

    @Override
    protected void onPrepareDialog( int id, Dialog dialog )
    {
        super.onPrepareDialog( id, dialog );

        // onPrepareDialog runs on every showDialog call. Rows are filled only while
        // showingTrackInfo is true.
        if ( id == DIALOG_TRACK_INFO )
        {
            if ( showingTrackInfo && trackInfoView != null )
            {
                TextView titleText = (TextView) trackInfoView.findViewById( R.id.title_text );

                if ( titleText != null )
                {
                    // An empty title falls back to the track_has_no_title text.
                    if ( trackInfoTitle != null && trackInfoTitle.length() > 0 )
                        titleText.setText( trackInfoTitle );
                    else
                        titleText.setText( getString( R.string.track_has_no_title ) );
                }

                View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
                View artistLine = trackInfoView.findViewById( R.id.artist_line );
                TextView artistText = (TextView) trackInfoView.findViewById( R.id.artist_text );
                // Each optional section, here artist, follows one rule: a non-empty string makes
                // its heading, divider line and text visible. Otherwise all three are GONE, so no
                // empty heading appears. Album, year, stream and description below follow the same
                // rule.
                if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
                {
                    if ( artistHeading != null )
                        artistHeading.setVisibility( View.VISIBLE );
                    if ( artistLine != null )
                        artistLine.setVisibility( View.VISIBLE );
                    if ( artistText != null )
                    {
                        artistText.setText( trackInfoArtist );
                        artistText.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( artistHeading != null )
                        artistHeading.setVisibility( View.GONE );
                    if ( artistLine != null )
                        artistLine.setVisibility( View.GONE );
                    if ( artistText != null )
                        artistText.setVisibility( View.GONE );
                }

                View albumHeading = trackInfoView.findViewById( R.id.album_heading );
                View albumLine = trackInfoView.findViewById( R.id.album_line );
                TextView albumText = (TextView) trackInfoView.findViewById( R.id.album_text );
                if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
                {
                    if ( albumHeading != null )
                        albumHeading.setVisibility( View.VISIBLE );
                    if ( albumLine != null )
                        albumLine.setVisibility( View.VISIBLE );
                    if ( albumText != null )
                    {
                        albumText.setText( trackInfoAlbum );
                        albumText.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( albumHeading != null )
                        albumHeading.setVisibility( View.GONE );
                    if ( albumLine != null )
                        albumLine.setVisibility( View.GONE );
                    if ( albumText != null )
                        albumText.setVisibility( View.GONE );
                }

                View yearHeading = trackInfoView.findViewById( R.id.year_heading );
                View yearLine = trackInfoView.findViewById( R.id.year_line );
                TextView yearText = (TextView) trackInfoView.findViewById( R.id.year_text );
                if ( trackInfoYear != null && trackInfoYear.length() > 0 )
                {
                    if ( yearHeading != null )
                        yearHeading.setVisibility( View.VISIBLE );
                    if ( yearLine != null )
                        yearLine.setVisibility( View.VISIBLE );
                    if ( yearText != null )
                    {
                        yearText.setText( trackInfoYear );
                        yearText.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( yearHeading != null )
                        yearHeading.setVisibility( View.GONE );
                    if ( yearLine != null )
                        yearLine.setVisibility( View.GONE );
                    if ( yearText != null )
                        yearText.setVisibility( View.GONE );
                }

                View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
                View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
                TextView shoutcastText = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
                if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
                {
                    if ( shoutcastHeading != null )
                        shoutcastHeading.setVisibility( View.VISIBLE );
                    if ( shoutcastLine != null )
                        shoutcastLine.setVisibility( View.VISIBLE );
                    if ( shoutcastText != null )
                    {
                        shoutcastText.setText( trackInfoShoutcast );
                        shoutcastText.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( shoutcastHeading != null )
                        shoutcastHeading.setVisibility( View.GONE );
                    if ( shoutcastLine != null )
                        shoutcastLine.setVisibility( View.GONE );
                    if ( shoutcastText != null )
                        shoutcastText.setVisibility( View.GONE );
                }
                View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
                View descriptionLine = trackInfoView.findViewById( R.id.description_line );
                TextView descriptionText = (TextView) trackInfoView.findViewById( R.id.description_text );
                if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
                {
                    if ( descriptionHeading != null )
                        descriptionHeading.setVisibility( View.VISIBLE );
                    if ( descriptionLine != null )
                        descriptionLine.setVisibility( View.VISIBLE );
                    if ( descriptionText != null )
                    {
                        descriptionText.setText( trackInfoDescription );
                        descriptionText.setVisibility( View.VISIBLE );
                        // The saved scroll offset is applied through post so it runs after the
                        // dialog lays out its content, when scrolling has an effect. This only
                        // happens when a description is shown.
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
                        if ( scrollView != null )
                        {
                            scrollView.post( new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo( 0, trackInfoScrollY );
                                }
                            });
                        }
                    }

                }
                else
                {
                    if ( descriptionHeading != null )
                        descriptionHeading.setVisibility( View.GONE );
                    if ( descriptionLine != null )
                        descriptionLine.setVisibility( View.GONE );
                    if ( descriptionText != null )
                        descriptionText.setVisibility( View.GONE );
                }
            }
        }
        else if ( id == DIALOG_SHOULD_GET_INFO )
        {
            // Showing the progress dialog is what starts the fetch. After recreation, the restored
            // gettingTrackInfo starts it again when the dialog is shown anew.
            final AudioItem item = gettingTrackInfo;

            if ( item != null )
            {
                // A live item uses TrackLoader only when isNewHtml accepts its uri. Otherwise the
                // empty info instance is shown at once, which leaves the stream section blank.
                if ( item.type.isLive() )
                {
                    if ( isNewHtml(item.uri) )
                    {
                        gettingTrackInfo = item;
                        Audio203503LoadListener listener = new Audio203503LoadListener( this, item );

                        TrackLoader task = new TrackLoader( listener );

                        trackInfoTask = task;
                        task.execute( new String[] { item.uri } );
                    }
                    else
                        showTrackInfo( item, TrackInfo2.empty() );
                }
                else
                {
                    gettingTrackInfo = item;

                    Audio203503TrackInfoListener listener = new Audio203503TrackInfoListener( this, item );
                    // Asset tracks are opened from the playlist folder. Example: folder "sounds"
                    // and uri "a.mp3" give "sounds/a.mp3"; a null or "" folder gives just "a.mp3".
                    if ( item.isAsset() )
                    {
                        AssetTrackInfoTask task = new AssetTrackInfoTask( listener );
                        trackInfoTask = task;
                        try
                        {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals( folder ) ? folder + "/" + uri : uri;
                            task.execute( new AssetFileDescriptor[] { getAssets().openFd( path ) } );
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if ( handler != null )
                                handler.post( new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        showTrackInfo( item, null );
                                    }
                                });
                        }
                    }
                    else
                    {
                        // Any track that is neither live nor an asset has its metadata read from
                        // its uri by FileMetadataTask.
                        FileMetadataTask task = new FileMetadataTask( listener );
                        trackInfoTask = task;
                        task.execute( new String[] { item.uri } );

                    }
                }
            }
            else
            {
                // With no item, the progress dialog is removed through the handler rather than
                // inside this prepare callback.
                if ( handler != null )
                    handler.post( new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            // Could not get track
                            removeDialog( DIALOG_SHOULD_GET_INFO );
                        }
                    });
            }
        }
    }

    /**
     * Completion path for every fetch. The task fields are cleared at once, and the dialog work is
     * posted to the handler so it runs on the main thread. The progress dialog is replaced by the
     * info dialog.
     */
    void showTrackInfo( final AudioItem item, final TrackInfo2 info )
    {
        trackInfoTask = null;
        gettingTrackInfo = null;

        if ( handler != null )
        {
            handler.post( new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog( DIALOG_SHOULD_GET_INFO );

                    // TrackInfo2.empty() is compared by reference. Only a real result fills the
                    // stream section; null or the empty instance leave it "".
                    if ( info != null && info != TrackInfo2.empty() )
                    {
                        String newline = System.getProperty( "line.separator" );

                        // Example: item title "Radio" and song title "Track" give "Radio", two
                        // platform line separators, then "Track". An empty song title leaves just
                        // "Radio".
                        if ( info.getSongTitle().length() > 0 )
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // Builds the stream section line by line: online or offline, then current
                        // and unique listeners, peak listeners, max listeners and bitrate. An
                        // online of 0 means offline.
                        trackInfoShoutcast = (info.online != 0 ? getString( R.string.metadata_status_online ) : getString( R.string.metadata_status_offline )) + newline +

                                    getString( R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners ) + newline +

                                    getString( R.string.metadata_peak_listeners, info.peakListeners ) + newline +

                                    getString( R.string.metadata_max_listeners, info.maxListeners ) + newline +

                                    getString( R.string.metadata_bitrate, info.bitrate );
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blanked, so those rows are hidden. The
                    // description comes from the item, and the scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog( DIALOG_TRACK_INFO );

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null uri that differs from lastBad7Html. While lastBad7Html is null, any
     * non-null uri counts as new.
     */
    private boolean isNewHtml(String originalHtml)
    {
        return originalHtml != null && !originalHtml.equals( lastBad7Html );
    }

    /**
     * newColor -1 means take the text color of the toolbar theme; an unresolved theme attribute,
     * which gives 0, keeps the previous themeColor. iconColor is the theme's inactive variant of
     * themeColor, or themeColor itself when there is no theme. Shuffle and repeat get iconColor,
     * the off look; the other controls get themeColor.
     */
    private void applyThemeColors( int newColor )
    {
        if ( newColor == -1 )
        {
            int theme = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
            if ( theme != 0 )
                themeColor = ThemeUtils.getTextColor( ThemeUtils.getThemedContext( this, theme ) );
        }
        else
            themeColor = newColor;

        iconColor = themeColor;
        int theme = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
        if ( theme != 0 )
        {
            iconColor = ThemeUtils.getInactiveColor( ThemeUtils.getThemedContext( this, theme ), themeColor );
        }

        ImageView icon = (ImageView) findViewById(R.id.play);
        if ( icon != null )
            icon.setColorFilter( themeColor, PorterDuff.Mode.SRC_IN );

        icon = (ImageView) findViewById(R.id.pause);
        if ( icon != null )
            icon.setColorFilter( themeColor, PorterDuff.Mode.SRC_IN );

        TextView text = (TextView) findViewById(R.id.track_title);
        if ( text != null )
            text.setTextColor( themeColor );

        text = (TextView) findViewById(R.id.time_current);
        if ( text != null )
            text.setTextColor( themeColor );

        icon = (ImageView) findViewById(R.id.prev);
        if ( icon != null )
            icon.setColorFilter( themeColor, PorterDuff.Mode.SRC_IN );

        icon = (ImageView) findViewById(R.id.next);
        if ( icon != null )
            icon.setColorFilter( themeColor, PorterDuff.Mode.SRC_IN );

        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if ( icon != null )
            icon.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN );

        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if ( icon != null )
            icon.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN );

        text = (TextView) findViewById(R.id.time_total);
        if ( text != null )
            text.setTextColor( themeColor );
    }

    /**
     * Only the three RingtoneManager types are accepted, and anything else throws
     * IllegalArgumentException. Every caller here passes one of those three constants.
     */
    private String getRingtoneTypeName( int type )
    {
        switch ( type )
        {
        case RingtoneManager.TYPE_RINGTONE:
            return getString( R.string.ringtone );

        case RingtoneManager.TYPE_NOTIFICATION:
            return getString( R.string.notification_sound );

        case RingtoneManager.TYPE_ALARM:
            return getString( R.string.alarm_sound );

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only a reported PHONE_TYPE_NONE
     * counts as none. The ringtone menu entry and setAsSound both rely on this.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, valid index and
     * non-null item, not live, and telephony for ringtones. Each failed check ends with a long
     * toast. Only when all pass does SetRingtoneService get the item, the playlist folder and the
     * type.
     */
    private void setAsSound( int itemIndex, int type )
    {
        if ( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) )
        {
            if ( playlist != null )
            {
                AudioItem item = null;

                if ( playlist.isValidIndex( itemIndex ) )
                    item = playlist.getItem( itemIndex );
                if ( item != null )
                {
                    // Live streams cannot be set as a sound
                    if ( item.type.isLive() )
                    {
                        Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getRingtoneTypeName( type ) ), Toast.LENGTH_LONG ).show();
                    }
                    else if ( !hasTelephony() && type == RingtoneManager.TYPE_RINGTONE )
                    {
                        // Devices without telephony cannot take a ringtone
                        Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
                    }
                    else
                    {
                        Intent intent = new Intent( this, SetRingtoneService.class );
                        intent.putExtra( "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.AUDIO_ITEM", item );
                        intent.putExtra( "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                        intent.putExtra( "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.RINGTONE_TYPE", type );
                        startService( intent );
                    }
                }
                else
                    Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
            }
            else
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
        }
        else
            Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeName( type ) ), Toast.LENGTH_LONG ).show();
    }

    /**
     * The maximum age travels in the LOAD intent; the callers here pass 0 or one day. The outcome
     * comes back as a LOADED or NOT_LOADED broadcast.
     */
    private void startPlaylistManagerLoad( long maxAgeMilliseconds )
    {
        Intent intent = new Intent( "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203503.PlaylistManager.action.LOAD",
                                    null, this, Audio203503_PlaylistManager.class );
        intent.putExtra( "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );
        intent.putExtra( "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds );
        startService( intent );
    }

    /**
     * Stores the first fully visible row, or 0 when there is none (the value is NO_POSITION for
     * an empty list or when no row is fully visible). The current track and player state are
     * stored only when a playlist exists.
     */
    private void saveListState()
    {
        if ( layoutManager != null )
        {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( firstVisiblePosition == RecyclerView.NO_POSITION )
                firstVisiblePosition = 0;

            SharedPreferences sharedPreferences = getPreferences( Context.MODE_PRIVATE );
            if ( sharedPreferences != null )
            {
                SharedPreferences.Editor persist = sharedPreferences.edit();
                if ( persist != null )
                {
                    // Read back as the scroll row in populateList. commit writes synchronously, so
                    // the values are stored before the pause returns.
                    persist.putInt( "listIndex", firstVisiblePosition );
                    if ( playlist != null )
                    {
                        persist.putString( "playerState", playlist.playbackState.name() );
                        persist.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }
                    persist.commit();
                }
            }
        }
    }

    /**
     * Builds a playlist with the same key, load mode, modes and class name but no tracks, and
     * parks it in the manager's slot. The intent then carries the resource ids of the track
     * arrays, so the manager adds the tracks itself, saving afterwards because of
     * SAVE_AFTER_EXPANDING.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent( "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203503.PlaylistManager.action.EXPAND",
                                    null, getApplicationContext(), Audio203503_PlaylistManager.class );
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder( this );

        playlistBuilder.key = "Audio203503/playlist_678891_341420_203503";

        playlistBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;

        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();

        playlistBuilder.className = getClass().getName();
        Audio203503_PlaylistManager.setCurrentPlaylist( playlistBuilder.build() );

        intent.putExtra( "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILES_RES_ID", R.array.Audio203503_track_files );
        intent.putExtra( "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio203503_track_titles );
        intent.putExtra( "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio203503_track_descriptions );
        intent.putExtra( "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            R.array.Audio203503_track_types );
        intent.putExtra( "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );
        intent.putExtra( "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        startService( intent );

        // The spinner stays until the EXPANDED broadcast or an ERROR_EXPANDING status hides it.
        showRefreshAction();
    }

    private void populateList()
    {
        if ( recyclerView != null )
        {
            // The first call creates the adapter with this activity's row layout. Later calls swap
            // the new playlist into the existing adapter, so the list and its listeners stay in
            // place.
            if ( recyclerView.getAdapter() == null )
            {
                AudioListAdapter adapter = new AudioListAdapter( this, this, this, playlist, R.layout.audio_list_row_audio203503 );

                recyclerView.setAdapter( adapter );
            }
            else
            {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if ( adapter != null )
                    adapter.setPlaylist( playlist );
            }

            SharedPreferences sharedPreferences = getPreferences( Context.MODE_PRIVATE );
            if ( sharedPreferences != null )
            {
                // Scrolls back to the row that saveListState stored, or to 0 when none was stored.
                int lastPosition = sharedPreferences.getInt( "listIndex", 0 );
                if ( layoutManager != null )
                    layoutManager.scrollToPosition( lastPosition );
            }

            // Same first-start rule as in onServiceConnected. Whichever of the two runs with both
            // a playlist and a service does the auto-play, and then clears the flag.
            if ( initialRefresh && playlist != null && audioService != null )
            {
                boolean playlistMatches = playlist.isSameAs( audioService.getPlaylist() );
                if ( audioService.isStopped() || (audioService.isPaused() && !playlistMatches ) )
                    playTrack(0);
                initialRefresh = false;
            }
        }
    }

    @Override
    public void onItemClick( int position )
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if ( position >= 0 )
        {
            playTrack( position );

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        // The repeat and shuffle modes share this preference file with setRepeatMode and
        // setShuffleMode. When the key is absent, the default is OFF.
        SharedPreferences prefs = getSharedPreferences( "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioActivity", Context.MODE_PRIVATE );
        if ( prefs != null )
            repeatMode = Playlist.RepeatMode.valueOf( prefs.getString( REPEAT_MODE, Playlist.RepeatMode.OFF.name() ) );
        if ( repeatMode == null )
        {
            if ( playlist != null )
                repeatMode = playlist.repeatMode;
            else if ( audioService != null )
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences( "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioActivity", Context.MODE_PRIVATE );
        if ( prefs != null )
            shuffleMode = Playlist.ShuffleMode.valueOf( prefs.getString( PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name() ) );
        if ( shuffleMode == null )
        {
            if ( playlist != null )
                shuffleMode = playlist.shuffleMode;
            else if ( audioService != null )
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void playTrack( int position )
    {
        // The list's current index changes even when no service is bound, so the row highlight
        // moves even without playback.
        if ( playlist != null )
            playlist.setCurrentIndex( position );
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // The item comes from the adapter's row at this position. With no adapter or no item,
        // nothing more happens.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem( position ) : null;
        if ( item != null )
        {
            if ( audioService != null )
            {
                // The service is given this playlist and its start index is reset before the play
                // intent, so the intent's index refers to this list.
                audioService.setPlaylist( playlist );
                audioService.startIndex = 0;
                audioService.setAutoPlay( false );

                // Start the audio service
                Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                intent.putExtra( "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.TRACK_INDEX", position );
                startService( intent );
                // setupSeekBar rewrites the title only while trackTitleView is null. Clearing it
                // here makes the next setupSeekBar show the new track's text.
                trackTitleView = null;
                // If not yet bound, the play intent itself is used to bind, and bindRequested
                // keeps onStart from binding a second time.
                if ( !serviceBound )
                {
                    bindRequested = true;
                    bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
                }
                else
                    setupSeekBar();
            }
        }
    }

    @Override
    public void onCreateItemContextMenu( ContextMenu menu, int position )
    {
        // Each entry's group id selects the action, and its item id carries the row position;
        // onContextItemSelected reads both. Only the info entry needs the item itself, and the
        // ringtone entry also requires telephony.
        if ( playlist != null && playlist.isValidIndex( position ) )
        {
            AudioItem item = playlist.getItem( position );
            if ( item != null )
            {
                menu.setHeaderTitle( item.title );
                menu.add( CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info );
            }
            else
            {
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }
            if ( ringtoneEnabled && hasTelephony() )
                menu.add( CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone );
            if ( notificationEnabled )
                menu.add( CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound );
            if ( alarmEnabled )
                menu.add( CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound );
            if ( shareEnabled )
                menu.add( CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share );
        }
    }

    /**
     * Example: title "Song", no album, artist "Ann" and year "1999" give "Song (Ann, 1999)". A
     * remote track then gets " " and its uri appended. An empty title falls back to the bare uri,
     * with no details and no uri suffix.
     */
    private String buildNowPlayingText( AudioItem track )
    {
        String text = "";
        if ( track != null )
        {
            String title = track.title;
            if ( title == null || title.length() <= 0 )
            {
                title = track.uri;
                if ( title != null && title.length() > 0 )
                    text = track.uri;
            }
            else
            {
                text = title;
                String album = track.album;
                String artist = track.artist;
                String year = track.year;

                boolean includeAlbum = album != null && album.length() > 0;
                boolean includeArtist = artist != null && artist.length() > 0;
                boolean includeYear = year != null && year.length() > 0;

                // Present details are joined with ", " inside one pair of parentheses, always in
                // the order album, artist, year.
                if ( includeAlbum || includeArtist || includeYear )
                {
                    text += " (";
                    if ( includeAlbum )
                    {
                        text += album;
                        if ( includeArtist )
                        {
                            text += ", ";
                            text += artist;
                            if ( includeYear )
                            {
                                text += ", ";
                                text += year;
                            }
                        }
                        else
                        {
                            if ( includeYear )
                            {
                                text += ", ";
                                text += year;
                            }
                        }
                    }
                    else if ( includeArtist )
                    {
                        text += artist;
                        if ( includeYear )
                        {
                            text += ", ";
                            text += year;
                        }
                    }
                    else if ( includeYear )
                    {
                        text += year;
                    }
                    text += ")";
                }

                if ( track.isRemote() )
                {
                    if ( text.length() > 0 )
                        text += " ";
                    text += track.uri;
                }
            }
        }
        // Non-empty text is wrapped in the listening_to format; empty text is returned as "".
        return text.length() == 0 ? "" : getString( R.string.listening_to, text );
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        MenuItem item = menu.findItem( R.id.shuffle_mode );
        if ( item != null )
        {
            SubMenu subMenu = item.getSubMenu();
            if ( subMenu != null )
            {
                // Any shuffle mode other than SEQUENTIAL checks the "on" item.
                MenuItem subMenuItem = subMenu.findItem( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on );
                if ( subMenuItem != null )
                    subMenuItem.setChecked( true );
            }
        }
        item = menu.findItem( R.id.repeat_mode );
        if ( item != null )
        {
            SubMenu subMenu = item.getSubMenu();
            if ( subMenu != null )
            {
                // The switch maps each repeat mode to its radio item; any mode not listed checks
                // "off".
                int subMenuItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch ( repeatMode )
                {
                case OFF:
                    subMenuItemId = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    subMenuItemId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    subMenuItemId = R.id.repeat_mode_all;
                    break;

                default:
                    subMenuItemId = R.id.repeat_mode_off;
                    break;
                }
                MenuItem subMenuItem = subMenu.findItem( subMenuItemId );
                if ( subMenuItem != null )
                    subMenuItem.setChecked( true );
            }
        }
        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        boolean consumed = false;
        switch ( item.getItemId() )
        {
        case R.id.share:
        {
            String text = "";
            // While the service has a track, its now-playing text is shared unless it is the
            // no_track placeholder, and a remote track's uri is appended. Otherwise the playlist's
            // current item is formatted by buildNowPlayingText. If both give nothing, the app name
            // fills the listening_to text.
            if ( audioService != null && audioService.hasTrack() )
            {
                String title = audioService.getNowPlayingText();
                if ( title != null && title.length() > 0 &&
                            !title.equals( getString( R.string.no_track ) ) )
                {
                    text = getString( R.string.listening_to, title );
                }
                AudioItem track = audioService.getCurrentItem();
                if ( track != null && track.isRemote() )
                {
                    if ( text.length() > 0 )
                        text += " ";
                    text += track.uri;
                }
            }
            else if ( playlist != null && playlist.getCurrentIndex() != -1 )
            {
                AudioItem track = playlist.getCurrentItem();
                text = buildNowPlayingText( track );
            }
            if ( text.length() == 0 )
                text = getString( R.string.listening_to,
                                  AppInfo.getAppName( this, appNameId ) );

            Intent i = new Intent( android.content.Intent.ACTION_SEND );
            i.setType( "text/plain" );
            i.putExtra( Intent.EXTRA_TEXT, text );
            startActivity( i );
            consumed = true;
            break;
        }
        case R.id.stop:
        {
            if ( audioService != null )
            {
                // The stop request is sent as an intent to the service rather than called
                // directly.
                Intent stopIntent = new Intent( audioService.getStopAction(), null, this,
                                                audioService.getClass() );
                startService( stopIntent );
            }
            consumed = true;
            break;
        }
        case R.id.refresh:
        {
            // Explicit refresh
            saveListState();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            consumed = true;
            break;
        }
        // The shuffle cases leave consumed false, so the item is also passed on to the superclass.
        case R.id.shuffle_mode_on:
        {
            setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
            break;
        }
        case R.id.shuffle_mode_off:
        {
            setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
            break;
        }
        case R.id.repeat_mode_off:
        {
            // The repeat items act, and count as consumed, only when a playlist exists; otherwise
            // the superclass gets the item.
            if ( playlist != null )
            {
                setRepeatMode( Playlist.RepeatMode.OFF, null );
                consumed = true;
            }
            break;
        }
        case R.id.repeat_mode_single:
        {
            if ( playlist != null )
            {
                setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                consumed = true;
            }
            break;
        }
        case R.id.repeat_mode_all:
        {
            if ( playlist != null )
            {
                setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                consumed = true;
            }
            break;
        }
        case R.id.goto_current_track:
        {
            consumed = true;

            Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
        }
        break;
        }
        return consumed || super.onOptionsItemSelected( item );
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.audio_list_options_menu, menu );

        // The inner null check repeats the outer one, so the item is always pinned with the share
        // icon once found.
        if ( shareInActionBar )
        {
            MenuItem item = menu.findItem( R.id.share );
            if ( item != null )
            {
                item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if ( item != null )
                {
                    item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    item.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else
            menu.removeItem( R.id.share );

        // The refresh item is kept only when a refresh can be needed. A spinner request that came
        // before the menu existed is replayed now.
        if ( needRefreshAction )
        {
            refreshMenuItem = menu.findItem( R.id.refresh );
            if ( startProgressWhenReady )
                showRefreshAction();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }

        return super.onCreateOptionsMenu( inflater, menu, false );
    }

    /**
     * Swaps the refresh item for the progress layout. Without a menu item yet, it only sets
     * startProgressWhenReady for onCreateOptionsMenu to pick up.
     */
    private void showRefreshAction()
    {
        if ( refreshMenuItem != null )
        {
            MenuItemCompat.setActionView( refreshMenuItem, R.layout.refresh_progress );
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    /**
     * Restores the plain refresh icon if the item exists, and always drops any deferred request.
     */
    void hideRefreshAction()
    {
        if ( refreshMenuItem != null )
            MenuItemCompat.setActionView( refreshMenuItem, null );
        startProgressWhenReady = false;
    }

    // Hands the new playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist( Playlist newPlaylist )
    {
        if ( audioService != null && newPlaylist != null )
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ( servicePlaylist != null )
            {
                // equals is checked against the playlist field, which both callers have
                // already set to newPlaylist. When the service already holds that very instance,
                // no index mapping is needed.
                if ( !servicePlaylist.equals( playlist ) )
                {
                    // When the service holds a different list, the method returns before
                    // setPlaylist, so the service keeps its own list.
                    if ( !servicePlaylist.isSameAs( newPlaylist ) )
                        return;
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it points at the item the
                    // service is playing. Otherwise that item is searched for in the new list by
                    // item, then by uri. Example: the service plays "b.mp3", which sits at index 5
                    // in the new list, so index 5 becomes current.
                    if ( trackIndex == -1 || !AudioItem.areSameTrack( servicePlaylist.getItem( trackIndex ), audioService.getCurrentItem() ) )
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if ( audioItem != null )
                        {
                            trackIndex = newPlaylist.indexOf( audioItem );
                            if ( trackIndex == -1 )
                                trackIndex = newPlaylist.indexOfUri( audioItem.uri );
                        }
                        else
                            trackIndex = -1;
                    }
                    if ( newPlaylist.isValidIndex( trackIndex ) )
                        newPlaylist.setCurrentIndex( trackIndex );
                }
                // The new list takes the service's playback state, so row rendering reflects
                // playing or paused.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist( newPlaylist );
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles the manager's results: loaded and expanded lists replace the activity's list, a
     * failed load starts an expansion, and errors hide the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            boolean serviceUsesPlaylist = true;
            String action = intent.getAction();
            if ( "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203503.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
            {
                // Computed before the list is replaced, so it compares against the old list. It is
                // false without a service, or when the service holds some other list; a service
                // with no list counts as using this one. Since it is false whenever audioService
                // is null, the setPlaylist below always has a service.
                if ( audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs( playlist ) )
                    serviceUsesPlaylist = false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio203503_PlaylistManager.getCurrentPlaylist();
                if ( newPlaylist != null )
                {
                    playlist = newPlaylist;
                    // The manager's list takes the stored modes, so the user's choices survive a
                    // reload.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist( playlist );
                    populateList();
                    updateShuffleIndicator( getShuffleMode() );
                    updateRepeatIndicator( getRepeatMode() );
                    // The freshly loaded list is saved again through the manager.
                    savePlaylist();

                    if ( serviceUsesPlaylist )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.startIndex = 0;
                    }
                    setupSeekBar();
                    // A service paused on this list makes the time blink again.
                    if ( audioService != null && isPlayingPlaylist() &&
                                audioService.getState() == AudioService.PlaybackState.Paused )
                    {
                        if ( blinkController != null )
                            blinkController.start();
                    }
                }
            }
            else if ( "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
            {
                // Load failed for previously saved playlist - expand it again
                expandPlaylist();
            }
            else if ( "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203503.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
            {
                // Same rule as for LOADED, computed against the list held before the expansion.
                if ( audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs( playlist ) )
                    serviceUsesPlaylist = false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio203503_PlaylistManager.getCurrentPlaylist();
                if ( newPlaylist != null )
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // There is no savePlaylist here; the expand request already asked the manager
                    // to save afterwards.
                    syncServicePlaylist( playlist );
                    populateList();
                    updateShuffleIndicator( getShuffleMode() );
                    updateRepeatIndicator( getRepeatMode() );
                    if ( serviceUsesPlaylist )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager returned no list.
                hideRefreshAction();
            }
            else if ( "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203503.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
            {
            }
            else if ( "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203503.PlaylistManager.broadcast.ERROR".equals( action ) )
            {
                String status = intent.getStringExtra( "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.STATUS" );
                if ( status != null )
                {
                    // The status string is parsed back into a PlaylistStatus. Only ERROR_EXPANDING
                    // needs handling, to clear the spinner.
                    switch ( PlaylistStatus.valueOf( status ) )
                    {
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

    private void updatePlayPauseButtons( boolean playing )
    {
        // The pause button shows only when playing and the service plays this list; in every other
        // case the play button shows. Exactly one of the two is visible.
        boolean showPause = playing && isPlayingPlaylist();
        // Show or hide the respective play button
        if ( playButton == null )
            playButton = (ImageButton) findViewById( R.id.play );
        if ( playButton != null )
        {
            if ( showPause )
                playButton.setVisibility( View.GONE );
            else
                playButton.setVisibility( View.VISIBLE );
        }
        if ( pauseButton == null )
            pauseButton = (ImageButton) findViewById( R.id.pause );
        if ( pauseButton != null )
        {
            if ( showPause )
                pauseButton.setVisibility( View.VISIBLE );
            else
                pauseButton.setVisibility( View.GONE );
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service is playing this activity's list, so
            // another playlist's playback never changes this screen.
            if ( isPlayingPlaylist() )
            {
                if ( "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.STATE_CHANGED".equals( action ) )
                {
                    String stateString = intent.getStringExtra( "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.STATE" );
                    intent.getIntExtra( "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.PLAYER_TYPE", 0 );

                    switch ( AudioService.PlaybackState.valueOf( stateString ) )
                    {
                        // Preparing shows the now-playing text and the pause button, stops the
                        // blink and resets the position to 0:00.
                        case Preparing:
                            if ( audioService != null )
                                setTrackTitle( audioService.getNowPlayingText() );
                            updatePlayPauseButtons( true );
                            if ( blinkController != null && currentTimeView != null )
                            {
                                blinkController.stop();
                                currentTimeView.setVisibility( View.VISIBLE );
                            }
                            if ( seekBar != null )
                                seekBar.setProgress( 0 );
                            setTimeCurrent( "0:00" );
                            break;

                        // Stopped resets the position, shows the play button and stops the blink.
                        // It blanks the title unless the title is already the no_track
                        // placeholder.
                        case Stopped:
                            if ( seekBar == null )
                                seekBar = (SeekBar) findViewById( R.id.seekbar );
                            if ( seekBar != null )
                                seekBar.setProgress( 0 );
                            setTimeCurrent( "0:00" );
                            updatePlayPauseButtons( false );
                            if ( blinkController != null && currentTimeView != null )
                            {
                                blinkController.stop();
                                currentTimeView.setVisibility( View.VISIBLE );
                            }
                            if ( statusText != null &&
                                 !statusText.equals( getString( R.string.no_track ) ) )
                                 setTrackTitle( "" );

                            break;
                        // Playing calls setupSeekBar, which sets the duration and restarts the
                        // one-second progress updater.
                        case Playing:
                            setupSeekBar();
                            updatePlayPauseButtons( true );
                            if ( blinkController != null && currentTimeView != null )
                            {
                                blinkController.stop();
                                currentTimeView.setVisibility( View.VISIBLE );
                            }
                            break;
                        // Paused shows the play button and starts the blinking time.
                        case Paused:
                            updatePlayPauseButtons( false );
                            if ( blinkController != null )
                                blinkController.start();
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws all rows, so each row's state indicator follows
                    // the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null )
                        adapter.notifyDataSetChanged();
                }
                else if ( "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.POSITION_CHANGED".equals( action ) )
                {
                    if ( seekBar != null )
                    {
                        int position = intent.getIntExtra( "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.SEEK_POSITION", 0 );
                        seekBar.setProgress( position );
                        setTimeCurrent( TimeFormatter.format( position ) );
                    }
                }
                else if ( "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
                {
                    String text = intent.getStringExtra( "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.NOW_PLAYING_TEXT" );
                    // Empty text becomes the no_track placeholder. Non-empty text arriving while
                    // the service is stopped is blanked unless the title is already the
                    // placeholder.
                    if ( text == null || text.length() == 0 )
                    {
                        text = getString( R.string.no_track );
                    }
                    else
                    {
                        if ( audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped )
                        {
                            if ( statusText != null &&
                                        !statusText.equals( getString( R.string.no_track ) ) )
                                text = "";
                        }
                    }
                    setTrackTitle( text );
                }
                else if ( "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.TRACK_CHANGED".equals( action ) )
                {
                }
                else if ( "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.ERROR".equals( action ) )
                {
                    String errorText = intent.getStringExtra( "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.ERROR_MESSAGE" );
                    if ( errorText != null )
                        setTrackTitle( errorText );
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            if ( "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.RINGTONE_SET".equals( action ) )
            {
            }
            else if ( "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.ERROR".equals( action ) )
            {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
        }
    }

    private void setTrackTitle( String text )
    {
        // statusText is updated even when the view is missing, so the text is still saved and
        // reapplied after recreation.
        statusText = text;
        if ( trackTitleView == null )
            trackTitleView = (TextView) findViewById( R.id.track_title );
        if ( trackTitleView != null )
            trackTitleView.setText( text );
    }

    private void setTimeCurrent( String text )
    {
        // The time views are looked up lazily, once, and cached.
        if ( currentTimeView == null )
            currentTimeView = (TextView) findViewById( R.id.time_current );
        if ( currentTimeView != null )
            currentTimeView.setText( text );
    }

    private void setTimeTotal( String text )
    {
        if ( totalTimeView == null )
            totalTimeView = (TextView) findViewById( R.id.time_total );
        if ( totalTimeView != null )
            totalTimeView.setText( text );
    }

    private boolean canWriteSettings()
    {
        boolean canWrite;
        // Below API 23 (M), writing system settings needs no runtime grant, so the answer is
        // always true.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
            canWrite = Settings.System.canWrite( this );
        else
            canWrite = true;
        return canWrite;
    }

    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null &&
                playlist.isSameAs( audioService.getPlaylist() );
    }

    private boolean isCachedFileAvailable( String uri )
    {
        // True only with a bound cache service, a non-empty uri and an existing file at the path
        // the cache service gives for it.
        return audioCacheService != null && uri != null && uri.length() > 0 &&
                new File( audioCacheService.getPath( uri ) ).exists();
    }

    /**
     * Background scan that reconciles cache entries with the playlist and the service. For each
     * track with a cache entry, a complete entry is marked incomplete unless downloads are
     * preserved and the file exists. The task returns whether anything changed.
     */
    final class CacheStateTask extends AsyncTask
    {
        Audio203503 owner;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground( Object [] notUsed )
        {
            boolean modified;
            if (owner.playlist != null && owner.audioCacheService != null)
            {
                boolean preserveDownloadedFiles = CachePolicy.isCachingEnabled();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    boolean isPlayingList = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentTrack = isPlayingList ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int size = owner.playlist.size();
                    modified = false;
                    // The loop checks isCancelled on each track, so cancelling in onStop ends the
                    // scan early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = owner.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrentTrack = track.isSameTrack(currentTrack);
                            if (owner.audioCacheService.isAvailable(uri)) {
                                CacheItem item = owner.audioCacheService.getItem(uri);
                                if (item.complete && !(preserveDownloadedFiles && owner.isCachedFileAvailable(uri))) {
                                    owner.audioCacheService.setComplete(uri, false);
                                    modified = true;
                                }
                                CacheItem.CacheState cacheState = item.state;
                                // A queued entry is downloaded only when auto-download is on and
                                // the track is downloadable and not live. That branch excludes the
                                // stop reset below for the same entry.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLive()) {
                                        owner.audioCacheService.download(track.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                            cacheState == CacheItem.CacheState.STREAMING) &&
                                           (!isPlayingList || !isCurrentTrack)) {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            // The current track's entry then takes the live state: STREAMING or
                            // PLAYING while playing, depending on isStreaming, and PAUSED while
                            // paused.
                            if (isPlayingList && isCurrentTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        modified = true;
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        modified = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the completeness check runs.
                    int size = owner.playlist.size();
                    modified = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = owner.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (owner.audioCacheService.isAvailable(uri) &&
                                    owner.audioCacheService.getItem(uri).complete &&
                                    !(preserveDownloadedFiles && owner.isCachedFileAvailable(uri))) {
                                owner.audioCacheService.setComplete(uri, false);
                                modified = true;
                            }
                        }
                    }
                }
            }
            else
            {
                if (owner.playlist != null) {
                    AudioCacheService acs = owner.audioCacheService;
                }
                modified = false;
            }

            return new Boolean(modified);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean modified = (Boolean) result;
            if (!isCancelled())
            {
                // The rows are redrawn only when the scan changed something and was not cancelled.
                if (modified && owner.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if ( adapter != null )
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheStateTask cacheStateTask;

    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        // The item id is the row position set in onCreateItemContextMenu, and -1 goes straight to
        // the superclass. The group id selects the action.
        int index = item.getItemId();
        if ( index == -1 )
            return super.onContextItemSelected( item );

        switch ( item.getGroupId() )
        {
        case CONTEXT_MENU_SHARE:
        {
            if ( shareEnabled )
            {
                Intent i = null;
                if ( playlist != null )
                {
                    AudioItem audio = playlist.getItem( index );
                    if ( audio != null )
                    {
                        String text = buildNowPlayingText( audio );
                        if ( text.length() == 0 )
                            text = getString( R.string.listening_to,
                                              AppInfo.getAppName( this, appNameId ) );
                        i = new Intent( android.content.Intent.ACTION_SEND );
                        i.setType( "text/plain" );
                        i.putExtra( Intent.EXTRA_TEXT, text );
                    }
                    else
                        Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                }
                else
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();

                if ( i != null )
                    startActivity( i );
            }
            break;
        }
        case CONTEXT_MENU_TRACK_INFO:
        {
            if ( playlist != null )
            {
                AudioItem track = playlist.getItem( index );

                if ( track != null )
                {
                    if ( track.type.isLive() )
                        gettingTrackInfo = track;
                    else
                        gettingTrackInfo = track;

                    // The progress dialog's onPrepareDialog starts the fetch for gettingTrackInfo.
                    showDialog( DIALOG_SHOULD_GET_INFO );
                }
            }
            break;
        }

        case CONTEXT_MENU_RINGTONE:
        {
            if ( ringtoneEnabled )
            {
                // The sound actions first need write-settings permission, which goes through the
                // system screen and returns through onActivityResult. Storage permission comes
                // next, and then setAsSound.
                if ( canWriteSettings() )
                    requestStorageAction( REQUEST_CODE_SET_RINGTONE, index );
                else
                    requestWriteSettingsAction( REQUEST_CODE_SET_RINGTONE, index );
            }
            break;
        }
        case CONTEXT_MENU_NOTIFICATION_SOUND:
        {
            if ( notificationEnabled )
            {
                if ( canWriteSettings() )
                    requestStorageAction( REQUEST_CODE_SET_NOTIFICATION_SOUND, index );
                else
                    requestWriteSettingsAction( REQUEST_CODE_SET_NOTIFICATION_SOUND, index );
            }
            break;
        }
        case CONTEXT_MENU_ALARM_SOUND:
        {
            if ( alarmEnabled )
            {
                if ( canWriteSettings() )
                    requestStorageAction( REQUEST_CODE_SET_ALARM_SOUND, index );
                else
                    requestWriteSettingsAction( REQUEST_CODE_SET_ALARM_SOUND, index );
            }
            break;
        }
        case CONTEXT_MENU_PLAY_TRACK:
        {
            playTrack( index );

            getEventName();
            getActivityTitleForAnalytics();
            break;
        }
        case CONTEXT_MENU_START_TRACK:
        {
            playTrack( index );

            getEventName();
            getActivityTitleForAnalytics();
            break;
        }
        // Pause, stop and restart act only when the service is playing this list and the row is
        // the current index, so they never affect a different track.
        case CONTEXT_MENU_PAUSE_TRACK:
        {
            if ( audioService != null && playlist != null )
            {
                // Only the currently playing track can be paused
                if ( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( index ) )
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay( false );
                    final Intent intent = new Intent( audioService.getPauseAction(),
                                                null, this, audioService.getClass() );
                    startService( intent );
                }
            }
            break;
        }
        case CONTEXT_MENU_STOP_TRACK:
        {
            if ( audioService != null && playlist != null )
            {
                // Only the currently playing track can be stopped
                if ( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( index ) )
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay( false );
                    final Intent intent = new Intent( audioService.getStopAction(),
                                                null, this, audioService.getClass() );
                    startService( intent );
                }
            }
            break;
        }
        case CONTEXT_MENU_RESTART_TRACK:
        {
            if ( audioService != null && playlist != null )
            {
                boolean updateList = false;
                // Restarting the current track seeks to 0 and resets its cache size. For any other
                // row only the cache size is reset, and only with a bound cache service. The rows
                // are redrawn only when something was done.
                if ( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( index ) )
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay( false );

                    audioService.seekTo( 0 );

                    if ( audioCacheService != null )
                        audioCacheService.setSize( playlist.getUri( index ), 0 );
                    updateList = true;
                }
                else if ( audioCacheService != null )
                {
                    audioCacheService.setSize( playlist.getUri( index ), 0 );
                    updateList = true;
                }
                if ( updateList )
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null )
                        adapter.notifyDataSetChanged();
                }
            }
            break;
        }
        case CONTEXT_MENU_CACHE_TRACK:
        {
            if ( playlist != null )
            {
                AudioItem track = playlist.getItem( index );
                // Live streams can never be cached
                if ( track != null && track.isDownloadable() && !track.type.isLive() )
                {
                    // A bound cache service downloads directly. Otherwise a DOWNLOAD intent starts
                    // the service with AUTOPLAY false; download-and-play below sends AUTOPLAY
                    // true.
                    if ( audioCacheService != null )
                    {
                        audioCacheService.download( track.uri, false, false );
                    }
                    else
                    {
                        final Intent intent = new Intent(
                                        "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class );
                        intent.putExtra( "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FROM_URI", track.uri );

                        intent.putExtra( "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.AUTOPLAY", false );
                        startService( intent );
                    }
                }
            }
            break;
        }
        case CONTEXT_MENU_DOWNLOAD_AND_PLAY_TRACK:
        {
            if ( playlist != null )
            {
                AudioItem track = playlist.getItem( index );
                // Live streams can never be cached
                if ( track != null && track.isDownloadable() && !track.type.isLive() )
                {
                    if ( audioCacheService != null )
                        audioCacheService.download( track.uri, false, true );
                    else
                    {
                        final Intent intent = new Intent(
                                "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(),
                                AudioCacheService.class );
                        intent.putExtra( "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FROM_URI", track.uri );
                        intent.putExtra( "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.AUTOPLAY", true );
                        startService( intent );
                    }

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            break;
        }
        case CONTEXT_MENU_DELETE_CACHED_TRACK:
        {
            if ( playlist != null )
            {
                AudioItem track = playlist.getItem( index );
                if ( track != null )
                {
                    // Deletion uses the bound cache service when there is one, and a DELETE intent
                    // otherwise.
                    if ( audioCacheService != null )
                        audioCacheService.deleteCachedFile( track.uri );
                    else
                    {
                        final Intent intent = new Intent(
                                        "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.action.DELETE", null,
                                        getApplicationContext(),
                                        AudioCacheService.class );
                        intent.putExtra( "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FROM_URI", track.uri );
                        startService( intent );
                    }
                }
            }
            break;
        }
        case CONTEXT_MENU_CANCEL_DOWNLOAD_TRACK:
        {
            // Cancelling a download needs a bound cache service; there is no intent fallback.
            if ( playlist != null && audioCacheService != null )
            {
                AudioItem track = playlist.getItem( index );
                if ( track != null )
                    audioCacheService.cancelDownload( track.uri );
            }
            break;
        }
        default:
            // Any group not handled here goes to the superclass; handled groups return true.
            return super.onContextItemSelected( item );
        }
        return true;
    }

    /**
     * Sets the repeat mode on the service and the list, updates the indicator and commits the
     * preference. A toast appears only for a non-empty message, so the menu paths, which pass
     * null, stay silent.
     */
    private void setRepeatMode( Playlist.RepeatMode repeatMode, String message )
    {
        if ( audioService != null )
            audioService.setRepeatMode( repeatMode );

        if ( playlist != null )
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator( repeatMode );

        SharedPreferences prefs = getSharedPreferences( "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioActivity", Context.MODE_PRIVATE );
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString( REPEAT_MODE, repeatMode.name() );
                editor.commit();
            }
        }

        if ( message != null && message.length() > 0 )
            showToast( message );
    }

    private void updateShuffleIndicator( Playlist.ShuffleMode shuffleMode )
    {
        ImageButton icon = (ImageButton) findViewById( R.id.indicator_shuffle );
        if ( icon != null )
        {
            // Shuffle on only re-tints the current drawable with themeColor. Off restores the
            // shuffle drawable with the dimmer iconColor.
            switch ( shuffleMode )
            {
            case SHUFFLE:
                icon.setColorFilter( themeColor, PorterDuff.Mode.SRC_IN );
                break;
            case SEQUENTIAL:
            default:
                icon.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                icon.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN );
                break;
            }
        }
    }

    private void updateRepeatIndicator( Playlist.RepeatMode repeatMode )
    {
        ImageView icon = (ImageView) findViewById( R.id.indicator_repeat );
        if ( icon != null )
        {
            switch ( repeatMode )
            {
            // ONE_TRACK has its own drawable. ALL_TRACKS and OFF share one drawable and differ
            // only by tint, themeColor or iconColor.
            case ONE_TRACK:
                icon.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
                icon.setColorFilter( themeColor, PorterDuff.Mode.SRC_IN );
                break;
            case ALL_TRACKS:
                icon.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                icon.setColorFilter( ThemeUtils.resolveColor( this, R.attr.colorPrimary ) );
                icon.setColorFilter( themeColor, PorterDuff.Mode.SRC_IN );
                break;
            case OFF:
            default:
                icon.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                icon.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN );
                break;
            }
        }
    }

    /**
     * The service seeks only when it is playing this list, but the time text follows the requested
     * position whenever a service is bound.
     */
    private void setSeekPosition( int position )
    {
        if ( audioService != null )
        {
            if ( isPlayingPlaylist() )
                audioService.seekTo( position );
            setTimeCurrent( TimeFormatter.format( position ) );
        }
    }

    private void setupSeekBar()
    {
        // The seek bar is looked up on each call and enabled only when the service plays this
        // list. Otherwise it is disabled and left alone.
        seekBar = (SeekBar) findViewById( R.id.seekbar );
        if ( seekBar != null )
        {
            if ( audioService != null && isPlayingPlaylist() )
            {
                seekBar.setEnabled( true );
                if ( audioService.hasTrack() )
                {
                    // The bar's maximum is the track duration, so progress and position use the
                    // same units. A position or duration of -1 shows "0:00".
                    seekBar.setMax( audioService.getDuration() );
                    if ( trackTitleView == null )
                        setTrackTitle( audioService.getNowPlayingText() );

                    int position = audioService.getPosition();
                    if ( position != -1 )
                    {
                        seekBar.setProgress( position );
                        setTimeCurrent( TimeFormatter.format( position ) );
                    }
                    else
                    {
                        seekBar.setProgress( 0 );
                        setTimeCurrent( "0:00" );
                    }
                    int duration = audioService.getDuration();
                    if ( duration != -1 )
                        setTimeTotal( TimeFormatter.format( duration ) );
                    else
                        setTimeTotal( "0:00" );

                    // The one-second updater is started only while playing.
                    if ( audioService.isPlaying() )
                        seekBar.postDelayed( progressUpdater, 1000L );
                }
                else
                    seekBar.setProgress( 0 );
                // Only user drags seek; programmatic setProgress calls from the updater and
                // broadcasts pass fromUser false and are ignored.
                seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
                    {
                        if ( fromUser )
                        {
                            if ( audioService != null )
                                setSeekPosition( progress );
                        }
                    }
                    @Override
                    public void onStartTrackingTouch( SeekBar seekBar )
                    {
                    }
                    @Override
                    public void onStopTrackingTouch( SeekBar seekBar )
                    {
                    }
                } );
                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons( playing );
            }
            else
                seekBar.setEnabled( false );
        }
    }

    /**
     * Records the pending request, then asks the user. OK opens the system write-settings screen
     * for this package, and the answer returns through onActivityResult. Cancel, any other button
     * or dismissal clears the pending request.
     */
    private void requestWriteSettingsAction( final int request, final int itemIndex )
    {
        permissionRequest = request;
        pendingItemIndex = itemIndex;
        showPermissionDialog( getString( R.string.write_settings_permission_request ),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick( DialogInterface dialog, int which )
                {
                    switch ( which )
                    {
                        case DialogInterface.BUTTON_NEGATIVE:
                            // Cancel
                            permissionRequest = -1;
                            pendingItemIndex = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            // OK
                            Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                            intent.setData( Uri.parse( "package:com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567" ) );
                            startActivityForResult( intent, REQUEST_SYSTEM_WRITE_SETTINGS );
                            break;

                        default:
                            permissionRequest = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel( DialogInterface dialog )
                {
                    permissionRequest = -1;
                    pendingItemIndex = -1;
                }
            } );
    }

    /**
     * Without storage permission, the request code doubles as the permission request code, either
     * after a rationale dialog or directly, and onRequestPermissionsResult finishes the action.
     * With permission, the sound is set at once from pendingItemIndex, which was just set to
     * itemIndex, and the pending request is cleared.
     */
    private void requestStorageAction( final int request, final int itemIndex )
    {
        permissionRequest = request;
        pendingItemIndex = itemIndex;
        if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) !=
                            PackageManager.PERMISSION_GRANTED )
        {
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
            {
                showPermissionDialog( getString( R.string.file_save_permission_request ),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick( DialogInterface dialog, int which )
                        {
                            switch ( which )
                            {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Cancel
                                    permissionRequest = -1;
                                    pendingItemIndex = -1;
                                    break;

                                case DialogInterface.BUTTON_POSITIVE:
                                    // OK
                                    ActivityCompat.requestPermissions( Audio203503.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        permissionRequest );
                                    break;

                                default:
                                    permissionRequest = -1;
                                    pendingItemIndex = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel( DialogInterface dialog )
                        {
                            permissionRequest = -1;
                            pendingItemIndex = -1;
                        }
                    } );
            }
            else
                ActivityCompat.requestPermissions( this,
                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, request );
        }
        else
        {
            switch ( request )
            {
                case REQUEST_CODE_SET_RINGTONE:
                    setAsSound( pendingItemIndex, RingtoneManager.TYPE_RINGTONE );
                    break;

                case REQUEST_CODE_SET_NOTIFICATION_SOUND:
                    setAsSound( pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION );
                    break;

                case REQUEST_CODE_SET_ALARM_SOUND:
                    setAsSound( pendingItemIndex, RingtoneManager.TYPE_ALARM );
                    break;

                default:
                    break;
            }
            permissionRequest = -1;
            pendingItemIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult( int requestCode,
                                            String permissions[],
                                            int[] grantResults )
    {
        // Only the first result is checked, since one permission was requested. The pending
        // request is cleared afterwards whether or not it was granted.
        switch ( requestCode )
        {
            case REQUEST_CODE_SET_RINGTONE:
                if ( grantResults.length > 0 &&
                            grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                {
                    setAsSound( pendingItemIndex, RingtoneManager.TYPE_RINGTONE );
                }
                break;

            case REQUEST_CODE_SET_NOTIFICATION_SOUND:
                if ( grantResults.length > 0 &&
                            grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                {
                    setAsSound( pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION );
                }
                break;

            case REQUEST_CODE_SET_ALARM_SOUND:
                if ( grantResults.length > 0 &&
                            grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                {
                    setAsSound( pendingItemIndex, RingtoneManager.TYPE_ALARM );
                }
                break;

            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
        }
        permissionRequest = -1;
        pendingItemIndex = -1;
    }

    /**
     * The storage step resumes only if write-settings is now allowed and a request is still
     * pending. These fields are kept with instance state, so a recreated activity resumes too.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        if ( requestCode == REQUEST_SYSTEM_WRITE_SETTINGS )
        {
            // A denied write-settings step clears the pending request, so a later grant in the
            // settings screen does not resume it.
            if ( canWriteSettings() )
            {
                if ( permissionRequest != -1 && pendingItemIndex != -1 )
                    requestStorageAction( permissionRequest, pendingItemIndex );
            }
            else
            {
                permissionRequest = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * The same click listener serves both buttons and tells them apart by the button constant
     * passed to onClick.
     */
    private void showPermissionDialog( String message,
                                       DialogInterface.OnClickListener onClickListener,
                                       DialogInterface.OnCancelListener onCancelListener )
    {
        new AlertDialog.Builder( this )
            .setMessage( message )
            .setPositiveButton( android.R.string.ok, onClickListener )
            .setNegativeButton( android.R.string.cancel, onClickListener )
            .setOnCancelListener( onCancelListener )
            .create()
            .show();
    }

    private void showToast( String message )
    {
        if ( message != null && message.length() > 0 )
        {
            // One Toast is created and reused, with its text replaced for each message.
            if ( toast == null )
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            if ( toast != null )
            {
                toast.setText( message );
                toast.show();
            }
        }
    }

    @Override
    public void onClick( View view )
    {
        if ( view != null )
        {
            switch ( view.getId() )
            {
            case R.id.play:
                // Play hands this list to the service and plays its current index, or 0 when there
                // is no list.
                if ( audioService != null )
                {
                    audioService.setPlaylist( playlist );
                    audioService.startIndex = 0;

                    // Start the audio service
                    final Intent intent = new Intent( audioService.getPlayAction(),
                                                null, this, audioService.getClass() );
                    intent.putExtra( "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.TRACK_INDEX",
                                     playlist != null ? playlist.getCurrentIndex() : 0 );
                    intent.putExtra( "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.PLAYER_TYPE", 0 );
                    startService( intent );

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if ( audioService != null )
                {
                    final Intent intent = new Intent( audioService.getPauseAction(),
                                                null, this, audioService.getClass() );
                    startService( intent );
                }
                break;
            case R.id.stop:
                if ( audioService != null )
                {
                    final Intent intent = new Intent( audioService.getStopAction(),
                                                null, this, audioService.getClass() );
                    startService( intent );
                }
                break;
            case R.id.prev:
                // Previous and next go to the service when it is playing this list. Otherwise they
                // only move the list's own selection and redraw the rows, without starting
                // playback.
                if ( isPlayingPlaylist() )
                {
                    final Intent intent = new Intent( audioService.getPreviousAction(),
                                                null, this, audioService.getClass() );
                    startService( intent );
                }
                else
                {
                    if ( playlist != null )
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null )
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
                break;
            case R.id.next:
                if ( isPlayingPlaylist() )
                {
                    final Intent intent = new Intent( audioService.getNextAction(),
                                                null, this, audioService.getClass() );
                    startService( intent );
                }
                else
                {
                    if ( playlist != null )
                    {
                        playlist.advance( Playlist.AdvanceMode.MANUAL );
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null )
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
                break;
            case R.id.indicator_shuffle:
                // Tapping the shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a
                // toast for the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if ( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL )
                {
                    setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
                }
                else
                    setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Tapping the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then back to
                // OFF, with a toast for each step.
                switch ( repeatMode )
                {
                case OFF:
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
                    break;
                case ONE_TRACK:
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
                    break;
                case ALL_TRACKS:
                    setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
                    break;
                default:
                    break;
                }
                break;
            }
        }
    }

    /**
     * Turning shuffle on reshuffles the activity's list. The service's list is shuffled too,
     * unless equals reports it already matches the activity's list; with no activity list it
     * is always shuffled.
     */
    private void setShuffleMode( Playlist.ShuffleMode shuffleMode, String message )
    {
        if ( playlist != null )
        {
            playlist.shuffleMode = shuffleMode;
            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
            {
                // Always shuffle / reshuffle the list when we turn on shuffle mode
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if ( audioService != null )
            servicePlaylist = audioService.getPlaylist();
        if ( servicePlaylist != null )
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                 ( playlist != null ? !servicePlaylist.equals( playlist ) : true ) )
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator( shuffleMode );

        SharedPreferences prefs = getSharedPreferences( "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioActivity", Context.MODE_PRIVATE );
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                // Stored under the same key that getShuffleMode reads.
                editor.putString( PLAYLIST_MODE, shuffleMode.name() );
                editor.commit();
            }
        }

        if ( message != null && message.length() > 0 )
            showToast( message );
    }

    /**
     * File name sent with every save, load and expand request, so all three refer to the same
     * stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio203503_playlist.json";
    /**
     * Preference keys in the shared audio preference file.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Context menu group ids. The item id holds the row position, so these values only have to be
     * distinct from each other.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY_TRACK = 11;
    private static final int CONTEXT_MENU_CACHE_TRACK = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD_TRACK = 13;
    private static final int CONTEXT_MENU_PLAY_TRACK = 14;
    private static final int CONTEXT_MENU_START_TRACK = 15;
    private static final int CONTEXT_MENU_PAUSE_TRACK = 16;
    private static final int CONTEXT_MENU_STOP_TRACK = 17;
    private static final int CONTEXT_MENU_RESTART_TRACK = 18;
    private static final int CONTEXT_MENU_DELETE_CACHED_TRACK = 19;

    /**
     * Ids for the managed dialogs used by showDialog, onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_SHOULD_GET_INFO = 3;

    /**
     * Used both as the pending request value and as the permission request code. The
     * write-settings screen uses a separate code, 50, so it cannot be mistaken for one of these.
     */
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_SET_ALARM_SOUND = 3;
    private static final int REQUEST_SYSTEM_WRITE_SETTINGS = 50;
}
