/*
 * Shows a list of audio tracks in a RecyclerView with a control bar, and drives playback by
 * sending action intents to a bound AudioService for play, pause, stop, previous and next. The
 * playlist is either built at once from string-array resources or, when Playlist.isExpandable
 * reports so, loaded or expanded by Audio203533_PlaylistManager, which replies through broadcasts
 * handled by PlaylistManagerReceiver. Service state comes back through AudioServiceReceiver and
 * the ServiceConnection callback, which update the seek bar, play/pause buttons, title text and
 * blinking time display. Shuffle and repeat modes are kept in a named SharedPreferences file and
 * pushed into both the activity's playlist and the service's copy. Context-menu actions chain a
 * write-settings check, a storage permission request and SetRingtoneService, carrying the pending
 * request in two fields that are also saved across recreation.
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for AudioListAdapter, so refreshPlaylistView can hand the activity itself
 * to the adapter for those roles; the control buttons are told apart in onClick by view id.
 */
public class Audio203533 extends AndromoActivity implements View.OnClickListener,
                                                                   AudioListAdapter.ItemClickListener,
                                                                   AudioListAdapter.OnItemContextMenuListener {
    /**
     * Static, so a single checker is shared by every instance of this activity; isParentReachable
     * is its only caller here and always passes the same "material" argument.
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

    private static boolean sFirstRun = true;

    /**
     * True only when onCreate ran without saved state. refreshPlaylistView and onServiceConnected
     * each clear it once they have seen both a playlist and a service, so the automatic start of
     * track 0 can happen at most once per fresh launch.
     */
    private boolean mInitialLoad;
    /**
     * Set when the framework asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean mRetainingInstance;
    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager mLayoutManager;
    private MenuItem mRefreshMenuItem;
    /**
     * Remembers that the refresh spinner was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts the spinner when it sees this flag, and the flag is saved in the
     * bundle so a rotation keeps the request.
     */
    private boolean mStartProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps or removes the refresh item; it is set only when
     * the playlist is expandable.
     */
    private boolean mNeedRefreshAction;
    private int mToolbarColor;
    /**
     * Translucent white default used by the control bar until applyToolbarTheme resolves a colour
     * from the theme or from onToolbarSwatchReady.
     */
    private int mToolbarTextColor = 0xDFFFFFFF;
    /**
     * Dimmer tint given to the shuffle and repeat indicators when their mode is off;
     * applyToolbarTheme derives it from the text colour.
     */
    private int mIconColor = 0xDFFFFFFF;
    /**
     * The playlist shown in the list. It may be replaced by the service's copy in
     * onServiceConnected when the two are isSameAs, and by the manager's result in
     * PlaylistManagerReceiver, so code must not hold on to an older reference.
     */
    private Playlist mPlaylist;
    /**
     * Taken from the binder in onServiceConnected; null before the first connection and after
     * onDestroy, which is why nearly every action checks it before sending an intent.
     */
    private AudioService mService;
    /**
     * Filled in by mCacheConnection; the context-menu cache actions fall back to starting
     * AudioCacheService with an intent when this is null.
     */
    private AudioCacheService mCacheService;
    private AudioCacheStore mPendingCacheRequest;
    /**
     * True only after onServiceConnected has run; onServiceDisconnected clears it.
     */
    private boolean mServiceBound = false;
    /**
     * True from the bindService call onward; onStart binds only when this and mServiceBound are
     * both false, and onStop unbinds when either is true so a pending bind is also released.
     */
    private boolean mServiceBinding = false;
    private boolean mCacheBound;
    private AudioServiceReceiver mAudioServiceReceiver;
    private SetRingtoneReceiver mSetRingtoneReceiver;
    private PlaylistManagerReceiver mPlaylistManagerReceiver;
    private CacheCleanupTask mCacheCleanupTask;
    /**
     * Last text passed to setTrackTitle. It is saved in the bundle so the title survives
     * recreation, and the receiver compares it with the no_track string to decide whether a
     * stopped player should blank the title.
     */
    private String mStatusText;
    private TextView mTrackTitleView;
    private View mTrackInfoView;
    /**
     * A single Toast reused by showToast, so quick repeated mode changes replace the shown text
     * instead of queuing a new toast each time.
     */
    private Toast mToast = null;
    private SeekBar mSeekBar;
    private TextView mCurrentTimeView;
    private TextView mTotalTimeView;
    private ImageButton mPlayButton;
    private ImageButton mPauseButton;
    /**
     * Current phase of the blinking time display; blinkSeek shows or hides the time based on this
     * value and then inverts it.
     */
    private boolean mBlinkOn = false;
    /**
     * Created with the activity on the main thread; task callbacks post dialog work through it so
     * removeDialog and showDialog run on that thread.
     */
    private final Handler mHandler = new Handler();
    /**
     * The fields from here to mTrackInfoDescription hold the contents of the track info dialog (id
     * 2). Keeping them as fields lets onPrepareDialog refill the dialog each time it is shown and
     * lets onSaveInstanceState carry them across a rotation.
     */
    boolean mShowingTrackInfo;
    int mTrackInfoScrollY;
    String mTrackInfoTitle;
    String mTrackInfoAlbum;
    String mTrackInfoArtist;
    String mTrackInfoYear;
    String mTrackInfoShoutcast;
    String mTrackInfoDescription;
    /**
     * Item whose info the progress dialog (id 3) is loading; non-null means a load is pending. It
     * is saved as a Parcelable so a recreated activity knows a load was running and uses a zero
     * maximum playlist age.
     */
    AudioItem mGettingTrackInfoItem;
    /**
     * The running info loader, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it with interruption and then drop it.
     */
    TrackInfoLoader mTrackInfoTask;
    /**
     * Compared with a live item's uri by isNewLastBad7Html to choose between starting a
     * TrackLoader and showing the dialog without server data; it is volatile and is saved and
     * restored with the bundle.
     */
    volatile String mLastBad7Html;
    /**
     * Result of Playlist.isExpandable; it chooses between the manager-driven playlist and the one
     * built from resources, and also decides whether onStop saves and onRestart reloads.
     */
    private boolean mPlaylistExpandable;
    /**
     * -1 means not looked up yet; onCreate fills it once from AppInfo and the share actions use it
     * for the fallback text.
     */
    int mAppNameId = -1;
    /**
     * Rotation of the default display when onCreate ran, or -1 if no display was available.
     */
    private int mLastRotation = -1;
    /**
     * These flags gate the share and sound entries; all are true as declared, and each is checked
     * both when building the context menu and again when an entry is chosen.
     */
    private boolean mContextShareEnabled = true;
    private boolean mShareMenuEnabled = true;
    private boolean mContextRingtoneEnabled = true;
    private boolean mContextNotificationEnabled = true;
    private boolean mContextAlarmEnabled = true;
    /**
     * -1 means no request is pending. Otherwise 1, 2 or 3 selects ringtone, notification or alarm
     * in requestStoragePermission, and the same value is used as the permission request code so
     * onRequestPermissionsResult can switch on it.
     */
    private int mPendingRequestType = -1;
    /**
     * List index of the track the pending request applies to, or -1; the two fields are always set
     * and reset together.
     */
    private int mPendingRequestTrack = -1;
    /**
     * Overwritten from PodcastPreferences in each onStart, so the declared default only holds
     * until the first start.
     */
    private PlayerType mPlayerType = PlayerType.STREAM;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio203533_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Lowercases the type name and appends a suffix, so the result is always "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The parent activity class names come from a string-array resource rather than from code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen in a fixed order: control bar, button listeners, list, restored state,
     * playlist source, volume stream, ad and rotation. State must be restored before the playlist
     * step because mShowingTrackInfo and the pending track info item decide the playlist's maximum
     * age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set the activity title for the toolbar.
        setToolbarTitle(R.string.Audio203533_activity_title);

        // Inflate and initialize the media controls layout.
        ViewStub mediaControlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is looked up by id and may be absent from the layout; when it is missing the
        // control bar is simply not inflated and the button lookups below return null.
        if (mediaControlsStub != null) {
            mediaControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with whatever id its own layout gives it instead of
            // replacing it.
            mediaControlsStub.setInflatedId(View.NO_ID);
            View mediaControlsView = mediaControlsStub.inflate();
            if (mediaControlsView == null) {
                mediaControlsStub.setVisibility(View.GONE);
            }
        }
        // The buttons are cached in fields because updatePlayPauseButtons toggles their visibility
        // on every state change; it repeats this lazy lookup when a field is still null.
        if (mPlayButton == null) {
            mPlayButton = (ImageButton) findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            mPlayButton.setOnClickListener(this);
        }
        if (mPauseButton == null) {
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            mPauseButton.setOnClickListener(this);
        }
        // Previous, next, shuffle and repeat are not cached; each one routes to onClick, which
        // tells them apart by view id.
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

        // Lookup the recycler view.
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mRecyclerView.setHasFixedSize(true);

        // Use a linear layout manager.
        mLayoutManager = new LinearLayoutManager(this);
        // The layout manager is also kept in a field because savePlaylistState reads the first
        // fully visible row from it and refreshPlaylistView scrolls it back to that row.
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Get the string id of the app's label.
        if (mAppNameId == -1) {
            // Looked up only while still -1, so a value set earlier is kept.
            mAppNameId = AppInfo.getAppNameId(this);
        }

        // Get the track info state from the previous instance.
        boolean gettingTrackInfo = false;
        // All keys read here must match those written in onSaveInstanceState; missing keys fall
        // back to false, null, 0 or -1.
        if (savedInstanceState != null) {
            // Get the previously stored state.
            mShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            mLastBad7Html = savedInstanceState.getString("LastBad7Html");
            mGettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (mGettingTrackInfoItem != null) {
                // A saved pending item means the progress dialog was open; this local later forces
                // a zero maximum age when the playlist is loaded.
                gettingTrackInfo = true;
            }
            mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
            mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Get the saved status text
            mStatusText = savedInstanceState.getString("StatusText");
            // setTrackTitle writes mStatusText again and pushes the text into the title view,
            // which exists by now because the control bar was inflated above.
            if (mStatusText != null){
                setTrackTitle(mStatusText);
            }
            // Get the "start refesh status" flag.
            mStartProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            mNeedRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            mPlaylistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // -1 defaults mean no ringtone, notification or alarm request was pending when the
            // state was saved.
            mPendingRequestType = savedInstanceState.getInt("PendingRequestType", -1);
            mPendingRequestTrack = savedInstanceState.getInt("PendingRequestTrack", -1);
        }

        // Only a fresh start may start playing the first track.
        mInitialLoad = savedInstanceState == null;

        // Get the playlist.
        if (!Audio203533_PlaylistManager.isLoadingOrExpanding(this)) {

            // The playlist hasn't been loaded yet, so check to see if its "expandable".
            mPlaylistExpandable = Playlist.isExpandable(this, R.array.Audio203533_track_types, R.array.Audio203533_track_files);
            // An expandable playlist is never built here; mPlaylist stays null until
            // PlaylistManagerReceiver gets a loaded or expanded playlist. 86400000 ms is 24 hours,
            // so with no track info open a saved playlist younger than a day may be used.
            if (mPlaylistExpandable) {
                mNeedRefreshAction = true;

                // Start the PlaylistManager.
                // If track info is being shown or loaded, then it will use a 0ms maximum age instead of the 24 hour one.
                loadPlaylist(!mShowingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {

                // Create a playlist object from the built-in lists of files, titles, decriptions and types.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // The same key, load mode, mode settings and class name are used by
                // expandPlaylist, so both paths describe the playlist the same way.
                playlistBuilder.key = "Audio203533/playlist_678891_341420_203533";
                playlistBuilder = playlistBuilder.addTracks(this,
                        R.array.Audio203533_track_files,
                        R.array.Audio203533_track_titles,
                        R.array.Audio203533_track_descriptions,
                        R.array.Audio203533_track_types);
                playlistBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                // Modes come from the named preferences file rather than from the bundle, so they
                // persist across launches.
                playlistBuilder.shuffleMode = getSavedShuffleMode();
                playlistBuilder.repeatMode = getSavedRepeatMode();
                playlistBuilder.className = getClass().getName();
                mPlaylist = playlistBuilder.build();

                // Display the playlist in the recycler view.
                refreshPlaylistView();
            }
        } else {
            // If this is the first time through, we will need the expand action.
            if (savedInstanceState == null) {
                // On recreation these two flags were already restored from the bundle, so they are
                // recomputed only on a fresh start while the manager is busy.
                mNeedRefreshAction = mPlaylistExpandable = Playlist.isExpandable(this, R.array.Audio203533_track_types, R.array.Audio203533_track_files);
            }

            // Check to see if the PlaylistManager is running.
            if (Audio203533_PlaylistManager.isExpanding(this)) {
                // Restart the refresh progress indicator, if there is one.
                startRefreshSpinner();
            }
        }

        // This activity will use the media volume control--whether it's on-screen or a hardware key.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Create an ad.
        LinearLayout adLayoutParent = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The ad is placed in the contentAdLayout container; if that view is missing, null is what
        // is passed.
        AdManager.attach(this, adLayoutParent);

        // Remember the rotation that we started with.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay can return null, in which case mLastRotation keeps its -1 default.
        // After this step the toolbar theme is applied with -1, which makes applyToolbarTheme
        // resolve the text colour from the theme.
        if (display != null) {
            mLastRotation = display.getRotation();
        }

        // Use the default color, until we can give it a view.
        applyToolbarTheme(-1);
    }

    /**
     * Binds to the audio service and registers the three broadcast receivers. They are undone in
     * onStop, so broadcasts are only handled while the activity is started. The final
     * updateSeekBar usually finds no service yet and disables the bar; onServiceConnected calls it
     * again once bound.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Get the player type from the preferences.
        mPlayerType = PodcastPreferences.getDefaultPlayMode(this);

        // Start the audio service.
        Intent serviceIntent;
        // Prevents a second bind when onStart runs again before the first connection has been
        // released.
        if (!mServiceBound && !mServiceBinding) {
            mServiceBinding = true;

            // Create the intent that will start the audio service and connect to it.
            serviceIntent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.audio.action.START",
                                null,
                                this,
                                AudioService.class);
            // The player type extra is always 0 here, whatever mPlayerType holds.
            serviceIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.PLAYER_TYPE", 0);

            // BIND_AUTO_CREATE creates the service if it is not running; mService is only set
            // later, in mPlayerConnection.onServiceConnected.
            bindService(serviceIntent, mPlayerConnection, Context.BIND_AUTO_CREATE);
        }

        //
        // Set up the receiver for notifications from the audio service.
        //
        if (mAudioServiceReceiver == null) {
            // The filter covers state, now-playing text, position, track and error broadcasts;
            // AudioServiceReceiver dispatches on the action.
            IntentFilter audioServiceReceiverFilter = new IntentFilter();
            audioServiceReceiverFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.STATE_CHANGED");
            audioServiceReceiverFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceReceiverFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.POSITION_CHANGED");
            audioServiceReceiverFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.TRACK_CHANGED");
            audioServiceReceiverFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.ERROR");
            audioServiceReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioServiceReceiver = new AudioServiceReceiver();
            // The receiver fields are set to null in onStop, so each onStart registers fresh
            // receivers and never registers one twice.
            if (mAudioServiceReceiver != null)
                registerReceiver(mAudioServiceReceiver, audioServiceReceiverFilter);
        }

        //
        // Set up the receiver for notifications from the SetRingtoneService.
        //
        if (mSetRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter();
            setRingtoneFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mSetRingtoneReceiver = new SetRingtoneReceiver();
            if (mSetRingtoneReceiver != null) {
                registerReceiver(mSetRingtoneReceiver, setRingtoneFilter);
            }
        }

        //
        // Set up the receiver for notifications from the Audio203533_PlaylistManager.
        //
        if (mPlaylistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter();
            playlistManagerFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203533.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203533.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203533.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203533.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mPlaylistManagerReceiver = new PlaylistManagerReceiver();
            if (mPlaylistManagerReceiver != null) {
                registerReceiver(mPlaylistManagerReceiver, playlistManagerFilter);
            }
        }

        // Update the seekbar.
        updateSeekBar();
    }

    /**
     * Delegates to the shared static checker with a fixed "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    /**
     * Creates the managed dialogs: id 2 shows track info and id 3 shows progress while it loads.
     * The framework caches a managed dialog after creation, so contents that change are filled in
     * onPrepareDialog rather than here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        // Create a dialog object and return it.
        AlertDialog.Builder alertBuilder;
        AlertDialog alert;
        switch (id) {
            case 2: // Track info
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                // The inflated view is kept in a field because onPrepareDialog fills its children
                // and onSaveInstanceState reads its scroll position.
                mTrackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                alertBuilder = new AlertDialog.Builder(this)
                                       .setCancelable(true)
                                       .setView(mTrackInfoView)
                                       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                           @Override
                                           public void onClick(DialogInterface dialog, int which) {
                                               // Track that the user confirmed the dialog.
                                               mShowingTrackInfo = false;
                                           }
                                       })
                                       .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                           @Override
                                           public void onCancel(DialogInterface dialog) {
                                               // Track that the user canceled the dialog.
                                               mShowingTrackInfo = false;
                                           }
                                       });
                alert = alertBuilder.create();
                dialog = alert;
                break;
            case 3: // In progress: Getting track info
                // Indeterminate because the loaders report no progress; the actual load is started
                // in onPrepareDialog, not here.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // removeDialog discards the cached dialog, so the next showDialog(3)
                        // builds a new one and onPrepareDialog starts a fresh load instead of
                        // reusing this cancelled one.
                        if (mTrackInfoTask != null) {
                            // Cancel the track info task.
                            mTrackInfoTask.cancel(true);
                            mTrackInfoTask = null;
                            mGettingTrackInfoItem = null;

                            // Remove the dialog.
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs each time a managed dialog is about to be shown. For id 2 it copies the track info
     * fields into the views; for id 3 it starts the matching loader, so showing the progress
     * dialog is what begins a load.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        View headingText;
        View headingSeparator;
        TextView infoText;
        AudioItem item;
        TrackInfoLoadedListener trackInfoLoadedListener;
        switch (id) {
            case 2: // Track info
                // Nothing is filled unless the dialog is meant to be visible and its layout has
                // been inflated.
                if (mShowingTrackInfo && mTrackInfoView != null) {
                    // Set the title
                    TextView titleView = (TextView) mTrackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty or null title still yields a visible heading, using the
                        // track_has_no_title string.
                        if (mTrackInfoTitle != null && mTrackInfoTitle.length() > 0) {
                            titleView.setText(mTrackInfoTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Fill the text views. For any text view that is empty, hide its header
                    // and separator.
                    headingText = mTrackInfoView.findViewById(R.id.artist_heading);
                    headingSeparator = mTrackInfoView.findViewById(R.id.artist_line);
                    infoText = (TextView) mTrackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, shoutcast and description below follow one rule: a null
                    // or empty value hides the heading, the separator line and the text; otherwise
                    // all three are shown. Any of the three views may be missing from the layout
                    // and is then skipped.
                    if (mTrackInfoArtist == null || mTrackInfoArtist.length() <= 0) {
                        if (headingText != null) {
                            headingText.setVisibility(View.GONE);
                        }
                        if (headingSeparator != null) {
                            headingSeparator.setVisibility(View.GONE);
                        }
                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    } else {
                        if (headingText != null) {
                            headingText.setVisibility(View.VISIBLE);
                        }
                        if (headingSeparator != null) {
                            headingSeparator.setVisibility(View.VISIBLE);
                        }
                        if (infoText != null) {
                            infoText.setText(mTrackInfoArtist);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    }
                    headingText = mTrackInfoView.findViewById(R.id.album_heading);
                    headingSeparator = mTrackInfoView.findViewById(R.id.album_line);
                    infoText = (TextView) mTrackInfoView.findViewById(R.id.album_text);
                    if (mTrackInfoAlbum == null || mTrackInfoAlbum.length() <= 0) {
                        if (headingText != null) {
                            headingText.setVisibility(View.GONE);
                        }
                        if (headingSeparator != null) {
                            headingSeparator.setVisibility(View.GONE);
                        }
                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    } else {
                        if (headingText != null) {
                            headingText.setVisibility(View.VISIBLE);
                        }
                        if (headingSeparator != null) {
                            headingSeparator.setVisibility(View.VISIBLE);
                        }
                        if (infoText != null) {
                            infoText.setText(mTrackInfoAlbum);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    }
                    headingText = mTrackInfoView.findViewById(R.id.year_heading);
                    headingSeparator = mTrackInfoView.findViewById(R.id.year_line);
                    infoText = (TextView) mTrackInfoView.findViewById(R.id.year_text);
                    if (mTrackInfoYear == null || mTrackInfoYear.length() <= 0) {
                        if (headingText != null) {
                            headingText.setVisibility(View.GONE);
                        }
                        if (headingSeparator != null) {
                            headingSeparator.setVisibility(View.GONE);
                        }
                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    } else {
                        if (headingText != null) {
                            headingText.setVisibility(View.VISIBLE);
                        }
                        if (headingSeparator != null) {
                            headingSeparator.setVisibility(View.VISIBLE);
                        }
                        if (infoText != null) {
                            infoText.setText(mTrackInfoYear);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    }
                    headingText = mTrackInfoView.findViewById(R.id.shoutcast_heading);
                    headingSeparator = mTrackInfoView.findViewById(R.id.shoutcast_line);
                    infoText = (TextView) mTrackInfoView.findViewById(R.id.shoutcast_text);
                    if (mTrackInfoShoutcast == null || mTrackInfoShoutcast.length() <= 0) {
                        if (headingText != null) {
                            headingText.setVisibility(View.GONE);
                        }
                        if (headingSeparator != null) {
                            headingSeparator.setVisibility(View.GONE);
                        }
                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    } else {
                        if (headingText != null) {
                            headingText.setVisibility(View.VISIBLE);
                        }
                        if (headingSeparator != null) {
                            headingSeparator.setVisibility(View.VISIBLE);
                        }
                        if (infoText != null) {
                            infoText.setText(mTrackInfoShoutcast);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    }

                    headingText = mTrackInfoView.findViewById(R.id.description_heading);
                    headingSeparator = mTrackInfoView.findViewById(R.id.description_line);
                    infoText = (TextView) mTrackInfoView.findViewById(R.id.description_text);
                    if (mTrackInfoDescription == null || mTrackInfoDescription.length() <= 0) {
                        if (headingText != null) {
                            headingText.setVisibility(View.GONE);
                        }
                        if (headingSeparator != null) {
                            headingSeparator.setVisibility(View.GONE);
                        }
                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    } else {
                        if (headingText != null) {
                            headingText.setVisibility(View.VISIBLE);
                        }
                        if (headingSeparator != null) {
                            headingSeparator.setVisibility(View.VISIBLE);
                        }
                        if (infoText != null) {
                            infoText.setText(mTrackInfoDescription);
                            infoText.setVisibility(View.VISIBLE);

                            // Restore the scroll position once the layout is ready.
                            final ScrollView scrollView = (ScrollView) mTrackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after layout; scrolling before the
                                // text is measured would have nothing to scroll. mTrackInfoScrollY
                                // comes from the saved state or is 0 after a new load.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, mTrackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            case 3: // In progress: Getting track info
                // Get the item from the outer class.
                item = mGettingTrackInfoItem;
                if (item != null) {
                    // Live streams and files take different loaders, and every path ends by
                    // showing dialog 2 or an error.
                    if (item.type.isLive()) {
                        // Only a uri differing from mLastBad7Html starts a network lookup; a null
                        // uri never does.
                        if (isNewLastBad7Html(item.uri)) {

                            mGettingTrackInfoItem = item;

                            // For a live stream, get the track info in a separate thread.
                            TrackSourceListener listener = new TrackSourceListener(this, item);
                            TrackLoader trackLoader = new TrackLoader(listener);
                            mTrackInfoTask = trackLoader;
                            trackLoader.execute(item.uri);
                        } else {
                            // With the empty info, showTrackInfo shows just the title and
                            // description and leaves the shoutcast section blank.
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        // If it's not a live stream, get its info using the correct method.
                        mGettingTrackInfoItem = item;
                        trackInfoLoadedListener = new TrackInfoLoadedListener(this, item);
                        // Assets are opened through the asset manager; any other uri goes to
                        // FileMetadataTask as a plain string.
                        if (item.isAsset()) {
                            AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(trackInfoLoadedListener);
                            mTrackInfoTask = assetTrackInfoTask;
                            try {
                                // Get an AssetFileDescriptor object for the audio file.
                                String filePath = item.uri;
                                String playlistFolder = (mPlaylist != null ? mPlaylist.folder : null);
                                // For example, a folder "birds" and uri "a.mp3" give the asset
                                // path "birds/a.mp3"; a null or empty folder leaves the uri
                                // unchanged.
                                if (playlistFolder != null && !"".equals(playlistFolder)) {
                                    filePath = playlistFolder + "/" + filePath;
                                }
                                // openFd throws IOException when the asset cannot be opened as a
                                // descriptor, for example when it is missing.
                                AssetFileDescriptor afd = getAssets().openFd(filePath);
                                assetTrackInfoTask.execute(afd);
                            } catch (IOException exception) {
                                exception.printStackTrace();

                                // Clearing both fields first means a later cancel or onDestroy
                                // does not cancel a task that never ran.
                                mTrackInfoTask = null;
                                mGettingTrackInfoItem = null;
                                if (mHandler != null) {
                                    // The item is passed to TrackFallbackRunnable on the handler,
                                    // so that work runs after this prepare call returns.
                                    mHandler.post(new TrackFallbackRunnable(this, item));
                                }
                            }
                        } else {
                            // The loader is stored before execute, so a cancel in the progress
                            // dialog can reach it immediately.
                            FileMetadataTask fileMetadataTask = new FileMetadataTask(trackInfoLoadedListener);
                            mTrackInfoTask = fileMetadataTask;
                            fileMetadataTask.execute(item.uri);
                        }
                    }
                } else {
                    // There is no item to get the info for.
                    if (mHandler != null) {
                        // TrackInfoErrorRunnable removes dialog 3 and shows an
                        // unable_to_get_track_info toast, posted so the dialog is not removed
                        // while it is still being prepared.
                        mHandler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Inflates the options menu, shows share if it is enabled, and keeps the refresh item only for
     * expandable playlists. A spinner requested earlier through startRefreshSpinner is started
     * here, once the item it needs exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the options menu from XML file.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the share action item, or remove it if disabled.
        if (mShareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // mRefreshMenuItem is the only link startRefreshSpinner and stopRefreshSpinner have to the
        // menu, so it must be set before startRefreshSpinner is called.
        if (mNeedRefreshAction) {
            // Add the refresh item.
            mRefreshMenuItem = menu.findItem(R.id.refresh);
            // Start the refresh animation after the menu item is initialized.
            if (mStartProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            // Remove the refresh item.
            mRefreshMenuItem = null;
            // Setting the field to null makes any later spinner request only set
            // mStartProgressWhenReady.
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater and the menu to an overload of the base class with false as the
        // third argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Saves the list scroll position and playback state on every pause, so refreshPlaylistView can
     * scroll back to the same row later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        mRetainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only expandable playlists react to a restart: an already expanded playlist is expanded again
     * without a download, and a saved one is reloaded if older than 24 hours. Any other status
     * leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (mPlaylistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio203533_PlaylistManager.readStatus(this);

            // The status is read from the manager's stored state each time, not from a field on
            // this activity.
            if (status == PlaylistStatus.EXPANDED) {
                // Expand the playlist without downloading it.
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload the saved playlist if it is older than a day.
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The flag is set before calling the base method, so it is already true while the base class
     * builds the retained instance.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        mRetainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Saves the state of the activity.
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Every key written here is read back in onCreate with the same name, so renaming one side
        // breaks restoration.
        super.onSaveInstanceState(savedInstanceState);

        // Write the track info to the Bundle, in case it is being requested.
        if (mGettingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", mGettingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", mLastBad7Html);

        // Write the track info values to the Bundle, in case the user has rotated the device.
        savedInstanceState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
        // The scroll position is read from the live dialog only while it is showing; otherwise no
        // key is written and onCreate restores 0.
        if (mShowingTrackInfo && mTrackInfoView != null) {
            View scrollView = mTrackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                mTrackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", mTrackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", mTrackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", mTrackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", mTrackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", mTrackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", mTrackInfoDescription);

        // Write the "start refesh status" flag to the bundle.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", mStartProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", mNeedRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", mPlaylistExpandable);

        // The pending request type and track below are also saved, so a request still waiting for
        // the settings screen or the permission dialog keeps its track index after a rotation.
        savedInstanceState.putString("StatusText", mStatusText);

        // Write the pending permission request, so onActivityResult can finish it.
        savedInstanceState.putInt("PendingRequestType", mPendingRequestType);
        savedInstanceState.putInt("PendingRequestTrack", mPendingRequestTrack);
    }

    /**
     * Tears down in reverse of onStart: saves an expandable playlist, cancels cleanup, unbinds,
     * stops blinking, unregisters receivers and drops view references. The service itself may keep
     * playing after the unbind.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding, so this activity does not start a
        // second save of the same file.
        if (mPlaylistExpandable && !Audio203533_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel and discard any cache cleanup task.
        if (mCacheCleanupTask != null) {
            // Cancelled with interruption; onPostExecute checks isCancelled, so an interrupted run
            // does not touch the list.
            mCacheCleanupTask.cancel(true);
            mCacheCleanupTask = null;
        }

        // Disconnect this client from the audio service. The service might keep running and playing.
        if (mServiceBound || mServiceBinding) {
            // Both flags are cleared together so the next onStart binds again.
            unbindService(mPlayerConnection);
            mServiceBound = false;
            mServiceBinding = false;
        }

        // Stop blinking; onServiceConnected starts it again if the service is still paused.
        blinkSeekReset();

        // Disconnect the service receivers.
        if (mAudioServiceReceiver != null) {
            // Each receiver field is set to null after unregistering, which lets onStart register
            // a new instance.
            unregisterReceiver(mAudioServiceReceiver);
            mAudioServiceReceiver = null;
        }
        if (mSetRingtoneReceiver != null) {
            unregisterReceiver(mSetRingtoneReceiver);
            mSetRingtoneReceiver = null;
        }
        if (mPlaylistManagerReceiver != null) {
            unregisterReceiver(mPlaylistManagerReceiver);
            mPlaylistManagerReceiver = null;
        }

        // Don't leave any references to the views.
        mTrackTitleView = null;
        // With mTrackTitleView null, the next updateSeekBar rereads the now-playing text from the
        // service; setTrackTitle and updateSeekBar look both views up again when needed.
        mSeekBar = null;

        // Stop the refresh spinner, if needed.
        stopRefreshSpinner();
    }

    /**
     * Cancels any info loader and drops the pending item and the service reference, so no later
     * callback reaches a stale service through this object.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mTrackInfoTask != null) {
            // Cancel the track info task.
            mTrackInfoTask.cancel(true);
            mTrackInfoTask = null;
        }
        mGettingTrackInfoItem = null;

        // Remove binder reference to service.
        mService = null;
    }

    /**
     * Checks the submenu entries that match the stored modes on each menu preparation. For
     * example, a stored REPEAT_MODE of ONE_TRACK checks repeat_mode_single; an unknown mode falls
     * back to repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the button to reflect the current app state
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            SubMenu sm = mi.getSubMenu();
            if (sm != null) {
                Playlist.ShuffleMode playListMode = getSavedShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks shuffle_mode_on.
                mi = sm.findItem(playListMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (mi != null)
                    mi.setChecked(true);
            }
        }
        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu sm = mi.getSubMenu();
            if (sm != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                // The switch maps each RepeatMode to its menu id one to one.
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
                mi = sm.findItem(id);
                if (mi != null)
                    mi.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar actions. Handled items return true; items that leave trackAction false,
     * including both shuffle entries, are passed on to the base class as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean trackAction = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String trackTitle = "";

                if (mService != null && mService.hasTrack()) {
                    // Get the name of the track that is playing.
                    trackTitle = mService.getNowPlayingText();

                    // The text counts as a title only if it is non-empty and not the no_track
                    // string; for example, a title "Tiziu" becomes the listening_to text formatted
                    // with "Tiziu".
                    if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track)))
                    {
                        // Insert this audio's name into a basic text message.
                        trackTitle = getString(R.string.listening_to, trackTitle);
                    } else {
                        // If there isn't a track name, use a blank string.
                        trackTitle = "";
                    }

                    // Check to see if a URL is needed;
                    AudioItem audioItem = mService.getCurrentItem();
                    // Remote items add a space and the item's uri; a local item shares only the
                    // text.
                    if (audioItem != null && audioItem.isRemote()) {
                        // Add the URL to the message
                        if (trackTitle.length() > 0) {
                            trackTitle = trackTitle + " ";
                        }

                        trackTitle = trackTitle + audioItem.uri;
                    }
                } else {
                    // Try to get a message from the currently selected item.
                    if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1) {
                        // The user has chosen an item in the playlist, so use that file's information.
                        trackTitle = getListeningToText(mPlaylist.getCurrentItem());
                    }
                }

                // If the track name is still blank, use the name of this app.
                if (trackTitle.length() == 0) {
                    // The final fallback uses the app name, so the shared text is never empty.
                    trackTitle = getString(R.string.listening_to, AppInfo.getAppName(this, mAppNameId));
                }

                // Use the Android share bar to send the description and link to another app.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(intent);

                trackAction = true;
                break;
            }
            case R.id.stop:
                // Avoid throwing a NullPointerException
                if (mService != null) {
                    // The stop action goes through startService so it reaches the running service
                    // even outside the binding.
                    startService(new Intent(mService.getStopAction(), null, this, mService.getClass()));
                }
                trackAction = true;
                break;
            case R.id.refresh: {
                // Save the player state before refreshing the list.
                savePlaylistState();
                // The list position is saved first, so after expansion refreshPlaylistView can
                // scroll back to the same row; expandPlaylist also starts the spinner.
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                trackAction = true;
                break;
            }
            case R.id.shuffle_mode_on:
                // The mode is set even when no playlist exists yet, because setPlaylistMode also
                // persists it in preferences.
                trackAction = false;
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                trackAction = false;
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items only count as handled when a playlist exists; without one the base
                // class receives them.
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    trackAction = true;
                } else {
                    trackAction = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    trackAction = true;
                } else {
                    trackAction = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    trackAction = true;
                } else {
                    trackAction = false;
                }
                break;
            case R.id.goto_current_track:
                // This action only shows a no_current_track toast and does not scroll the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                trackAction = true;
                break;
            default:
                trackAction = false;
        }

        // Short-circuits, so the base class is asked only when this method did not handle the
        // item.
        return (trackAction || super.onOptionsItemSelected(item));
    }

    /**
     * Tints every control in the bar. -1 means resolve the text colour from the toolbar theme; any
     * other value is used as given. The shuffle and repeat indicators get the dimmer icon colour,
     * which updateShuffleIndicator and updateRepeatIndicator replace when their mode is on.
     */
    private void applyToolbarTheme(int textColor) {
        // Apply the new colors to some views
        if (textColor == -1) {
            // A zero theme id means the attribute did not resolve, and the previous text colour is
            // kept.
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                mToolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            mToolbarTextColor = textColor;
        }

        // Defaults to the text colour so the indicators are still tinted when the theme cannot be
        // resolved.
        mIconColor = mToolbarTextColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            mIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), mToolbarTextColor);
        }

        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null)
            image.setColorFilter(mToolbarTextColor, PorterDuff.Mode.SRC_IN);

        image = (ImageView) findViewById(R.id.pause);
        if (image != null)
            image.setColorFilter(mToolbarTextColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(mToolbarTextColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(mToolbarTextColor);

        image = (ImageView) findViewById(R.id.prev);
        if (image != null)
            image.setColorFilter(mToolbarTextColor, PorterDuff.Mode.SRC_IN);

        image = (ImageView) findViewById(R.id.next);
        if (image != null)
            image.setColorFilter(mToolbarTextColor, PorterDuff.Mode.SRC_IN);

        // Shuffle and repeat take mIconColor, unlike the other controls, so an off mode looks
        // dimmer than the play buttons.
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null)
            image.setColorFilter(mIconColor, PorterDuff.Mode.SRC_IN);

        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null)
            image.setColorFilter(mIconColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(mToolbarTextColor);
    }

    /**
     * bgColor -1 leaves the control bar background alone; textColor is passed through, and -1
     * there again means resolve it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // The background is stored in mToolbarColor before it is applied to the bar.
        if (bgColor != -1) {
            mToolbarColor = bgColor;

            // Apply the new background color to the music controls.
            LinearLayout mediaControls = (LinearLayout) findViewById(R.id.music_controls);
            if (mediaControls != null) {
                mediaControls.setBackgroundColor(mToolbarColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    /**
     * Asks the manager service to load the saved playlist file, treating it as too old past the
     * given age in milliseconds. The reply comes as a PLAYLIST_LOADED broadcast, or
     * PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxPlaylistAgeMillis) {
        // Load the playlist.
        Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203533.PlaylistManager.action.LOAD",
                null,
                this,
                Audio203533_PlaylistManager.class);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME",
                "Audio203533_playlist.json");
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxPlaylistAgeMillis);
        // Started with startService, so the load does not depend on the bound audio service.
        startService(intent);
    }

    // Saves the options in the playlist.
    private void savePlaylist()
    {
        // The same file name is used by loadPlaylist and expandPlaylist, so a save here is what a
        // later load reads.
        Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203533.PlaylistManager.action.SAVE", null, this, Audio203533_PlaylistManager.class);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME", "Audio203533_playlist.json");
        // The playlist travels through a static slot on the manager instead of the intent, so it
        // must be set before the service runs this request.
        Audio203533_PlaylistManager.setCurrentPlaylist(mPlaylist);
        startService(intent);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards;
     * the result arrives as a PLAYLIST_EXPANDED broadcast and is read back through
     * getCurrentPlaylist.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203533.PlaylistManager.action.EXPAND",
                                    null,
                                    getApplicationContext(),
                                    Audio203533_PlaylistManager.class);
        // An empty template playlist carries the key and modes to the manager; the tracks
        // themselves come from the resource ids placed in the intent below.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.key = "Audio203533/playlist_678891_341420_203533";
        playlistBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getSavedShuffleMode();
        playlistBuilder.repeatMode = getSavedRepeatMode();
        playlistBuilder.className = getClass().getName();
        Audio203533_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio203533_track_files);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio203533_track_titles);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio203533_track_descriptions);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio203533_track_types);
        intent.putExtra(
                "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME",
                "Audio203533_playlist.json");
        // Saving after expansion means a later loadPlaylist can find the result in the file.
        intent.putExtra(
                "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        // Start the refresh spinner while the playlist is expanded.
        startRefreshSpinner();
    }

    /**
     * Without the menu item the request is only remembered in mStartProgressWhenReady, which
     * onCreateOptionsMenu honours once the item exists.
     */
    private void startRefreshSpinner() {
        if (mRefreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(mRefreshMenuItem, R.layout.refresh_progress);
            mStartProgressWhenReady = false;
        } else {
            mStartProgressWhenReady = true;
        }
    }

    /**
     * Package-private because TrackInfoLoadedListener calls it. Clearing the flag even without a
     * menu item cancels a spinner that was still waiting for the menu.
     */
    void stopRefreshSpinner() {
        if (mRefreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(mRefreshMenuItem, null);
        }
        mStartProgressWhenReady = false;
    }

    /**
     * Selects index in the local playlist, then, if both an adapter row and a service exist, hands
     * the whole playlist to the service and sends a play intent with the track index. If the
     * service is not bound yet it binds again, and the seek bar refreshes when the connection
     * arrives.
     */
    private void playTrackAt(int index) {
        // Get the track to play.
        if (mPlaylist != null) {
            mPlaylist.setCurrentIndex(index);
        }

        // Get a reference to the item that was selected.
        AudioListAdapter audioListAdapter = (AudioListAdapter) mRecyclerView.getAdapter();
        // If the adapter has no item at index, or the service is not connected, nothing is sent,
        // though the playlist's current index has already moved.
        AudioItem audioItem = audioListAdapter != null ? (AudioItem) audioListAdapter.getItem(index) : null;
        if (audioItem != null && mService != null) {
            // Connect to the audio service and start playing the selected item.
            mService.setPlaylist(mPlaylist);
            // startIndex is reset to 0 and autoplay turned off because the TRACK_INDEX extra, not
            // these fields, picks the track.
            mService.startIndex = 0;
            mService.setAutoPlay(false);

            // Create the intent that will start the audio service and connect to it.
            Intent serviceIntent = new Intent(mService.getPlayAction(), null, this, mService.getClass());
            serviceIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.TRACK_INDEX", index);
            startService(serviceIntent);

            // Clearing the cached title view makes the next updateSeekBar fetch the new
            // now-playing text.
            mTrackTitleView = null;

            // Try to update the seekbar and duration info.
            if (!mServiceBound) {
                // Binding with the play intent reuses the same explicit component;
                // onServiceConnected then updates the seek bar and buttons.
                mServiceBinding = true;
                bindService(serviceIntent, mPlayerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Attaches the playlist to the list, creating the adapter once and later only swapping its
     * playlist, restores the saved scroll row, and on a fresh launch may start track 0.
     */
    private void refreshPlaylistView() {
        if (mRecyclerView != null) {
            // Create the adapter, if needed.
            if (mRecyclerView.getAdapter() == null) {
                // Create a new adapter, setting the audio item list and listener.
                mRecyclerView.setAdapter(new AudioListAdapter(this,
                                                   this,
                                                   this,
                                                   mPlaylist,
                                                   R.layout.audio_list_row_audio203533));
            } else {
                // Get a reference to the adapter.
                AudioListAdapter audioListAdapter = (AudioListAdapter) mRecyclerView.getAdapter();
                if (audioListAdapter != null) {
                    // Swapping the playlist keeps the existing adapter, so the RecyclerView is not
                    // reset.
                    audioListAdapter.setPlaylist(mPlaylist);
                }
            }

            // Restore the list position.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // The row saved by savePlaylistState, or 0 when nothing has been saved yet.
                int listIndex = prefs.getInt("listIndex", 0);
                if (mLayoutManager != null) {
                    mLayoutManager.scrollToPosition(listIndex);
                }
            }

            // On the initial load, start playing the first track if the service isn't busy with this playlist.
            if (mInitialLoad && mPlaylist != null && mService != null) {
                // Compares the playlists with isSameAs instead of by reference, because the
                // service may hold its own copy of this playlist.
                boolean playlistsAreEqual = mPlaylist.isSameAs(mService.getPlaylist());
                // && binds tighter than ||: the check is stopped, or paused on another playlist. A
                // service paused on this playlist, or playing anything, keeps playing as it is.
                if (mService.isStopped() || mService.isPaused() && !playlistsAreEqual) {
                    playTrackAt(0);
                }

                mInitialLoad = false;
            }
        }
    }

    /**
     * Records the first fully visible row and the playlist's state in this activity's private
     * preferences. The row is read back by refreshPlaylistView.
     */
    private void savePlaylistState() {
        if (mLayoutManager != null) {
            // Save the current position in the list
            int listIndex = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 is returned when no row is fully visible, for example an empty list, so 0 is
            // stored instead.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    // Save the player state.
                    editor.putInt("listIndex", listIndex);
                    if (mPlaylist != null) {
                        editor.putString("playerState", mPlaylist.playbackState.name());
                        editor.putInt("currentTrack", mPlaylist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the pause
                    // completes.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Negative positions, such as a row that is no longer bound, are ignored.
     */
    @Override
    public final void onItemClick(int listIndex) {
        if (listIndex >= 0) {
            playTrackAt(listIndex);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Group ids encode the action and item ids carry the list index; onContextItemSelected decodes
     * both. This method adds groups 6, 1, 2, 3 and 4, and only for a loaded playlist and a valid
     * index.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int listIndex) {
        // Check to see if the playlist is loaded yet.
        if (mPlaylist != null && mPlaylist.isValidIndex(listIndex)) {
            // Get the audio item for the selected item.
            AudioItem audioItem = mPlaylist.getItem(listIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // The info entry is offered only when the item itself is available; otherwise just
                // a generic header is set.
                menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, so devices whose phone type is NONE do
            // not see it.
            if (mContextRingtoneEnabled && hasTelephony()) {
                menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (mContextNotificationEnabled) {
                menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (mContextAlarmEnabled) {
                menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (mContextShareEnabled) {
                menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /** Called when a context menu item is selected. */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Get the index for the selected item.
        int listIndex = item.getItemId();
        // The item id is the list index set when the menu was built; -1 falls through to the base
        // class.
        if (listIndex != -1) {
            switch (item.getGroupId()) {
                case 1: {
                    // Set the selected item as the device's default ringtone.
                    if (mContextRingtoneEnabled) {
                        // All three sound cases follow the same two-step chain: write-settings
                        // permission first, then storage permission, each carrying the request
                        // type 1, 2 or 3 and the track index.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, listIndex);
                        } else {
                            requestWriteSettingsPermission(1, listIndex);
                        }
                    }
                    break;
                }
                case 2: {
                    // Set the selected item as the device's default notification sound.
                    if (mContextNotificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, listIndex);
                        } else {
                            requestWriteSettingsPermission(2, listIndex);
                        }
                    }
                    break;
                }
                case 3: {
                    // Set the selected item as the device's default alarm sound.
                    if (mContextAlarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, listIndex);
                        } else {
                            requestWriteSettingsPermission(3, listIndex);
                        }
                    }
                    break;
                }
                case 4: {
                    // Share that audio's name and URL with friends (if allowed).
                    if (mContextShareEnabled) {
                        Intent intent = null;
                        if (mPlaylist != null) {
                            AudioItem audioItem = mPlaylist.getItem(listIndex);
                            if (audioItem != null) {
                                // An empty subject falls back to the listening_to text with the
                                // app name, as the toolbar share does.
                                String subject = getListeningToText(audioItem);
                                if (subject.length() == 0) {
                                    subject = getString(R.string.listening_to,
                                                        AppInfo.getAppName(this, mAppNameId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, subject);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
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
                }
                case 6: {
                    // Show info about that audio file.
                    if (mPlaylist != null) {
                        AudioItem audioItem = mPlaylist.getItem(listIndex);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            // Setting this before showDialog matters, because onPrepareDialog(3)
                            // reads it to decide what to load.
                            mGettingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 11: {
                    // Download and cache the selected audio, then play it.
                    if (mPlaylist != null) {
                        AudioItem audioItem = mPlaylist.getItem(listIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            // A bound cache service is called directly; otherwise the request is
                            // sent as a DOWNLOAD intent whose AUTOPLAY extra is true.
                            if (mCacheService != null) {
                                mCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case 12: {
                    // Download and cache the selected audio without playing it.
                    if (mPlaylist != null) {
                        AudioItem audioItem = mPlaylist.getItem(listIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (mCacheService != null) {
                                mCacheService.download(audioItem.uri, false, false);
                                // This break leaves the whole switch, so the intent path below
                                // only runs when no cache service is bound.
                                break;
                            }
                            Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                }
                case 13: {
                    // Replace the items in the cache with a decoded version.
                    if (mPlaylist != null && mCacheService != null) {
                        AudioItem audioItem = mPlaylist.getItem(listIndex);
                        if (audioItem != null) {
                            // Only acts when the cache service is bound; unlike the download
                            // cases, there is no intent fallback.
                            mCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Both group ids play the track at listIndex the same way a row click does.
                case 14:
                case 15: {
                    // Play the track at index listIndex.
                    playTrackAt(listIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    // Only pauses when the service holds this playlist and listIndex is its
                    // current track, so pausing another row does nothing.
                    if (mService != null && mPlaylist != null && mPlaylist.isSameAs(mService.getPlaylist()) && mPlaylist.isCurrentIndex(listIndex)) {
                        mService.startIndex = 0;
                        mService.setAutoPlay(false);

                        // Pause the current track.
                        startService(new Intent(mService.getPauseAction(), null, this, mService.getClass()));
                    }
                    break;
                }
                case 17: {
                    if (mService != null && mPlaylist != null && mPlaylist.isSameAs(mService.getPlaylist()) && mPlaylist.isCurrentIndex(listIndex)) {
                        mService.startIndex = 0;
                        mService.setAutoPlay(false);

                        // Stop the current track.
                        startService(new Intent(mService.getStopAction(), null, this, mService.getClass()));
                    }
                    break;
                }
                case 18: {
                    if (mService != null && mPlaylist != null) {
                        boolean restarted;
                        // For the current track, the service seeks to 0 and the cached size of the
                        // uri is reset to 0 if the cache service is bound.
                        if (mPlaylist.isSameAs(mService.getPlaylist()) && mPlaylist.isCurrentIndex(listIndex)) {
                            mService.startIndex = 0;
                            mService.setAutoPlay(false);

                            // Rewind the track to the beginning.
                            mService.seekTo(0);
                            if (mCacheService != null) {
                                mCacheService.setSize(mPlaylist.getUri(listIndex), 0);
                            }
                            restarted = true;
                        } else if (mCacheService != null) {
                            mCacheService.setSize(mPlaylist.getUri(listIndex), 0);
                            restarted = true;
                        } else {
                            restarted = false;
                        }

                        // Tell the adapter to update the list rows.
                        if (restarted) {
                            RecyclerView.Adapter audioListAdapter = mRecyclerView.getAdapter();
                            if (audioListAdapter != null) {
                                audioListAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    // Delete the cached file.
                    if (mPlaylist != null) {
                        AudioItem audioItem = mPlaylist.getItem(listIndex);
                        if (audioItem != null) {
                            // The bound service deletes the file directly and the break skips the
                            // DELETE intent fallback.
                            if (mCacheService != null) {
                                // Tell the service to delete the file.
                                mCacheService.deleteCachedFile(audioItem.uri);
                                break;
                            }
                            // Create an intent for the service.
                            Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                    break;
                }
                default:
                    // Unknown group ids go to the base class, which decides the return value.
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        // If we get here, this method has handled the command.
        return true;
    }

    /**
     * Returns the listening_to text built from the item, or "" when the item is null or has
     * neither title nor uri; callers then fall back to the app name.
     */
    private String getListeningToText(AudioItem audioItem) {
        String subject = "";
        if (audioItem != null) {
            // For example, title Song with extras empty, A and B gives Song (A, B), followed by a
            // space and the URI if it is shareable. Without a title the URI alone is used. A
            // non-empty result is wrapped in listening_to; an empty one is returned as "".
            if ((subject = audioItem.title) != null &&
                subject.length() > 0)
            {
                // Get the non-empty extra fields
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = artist != null &&
                        artist.length() > 0;
                boolean hasAlbum = album != null &&
                        album.length() > 0;
                boolean hasYear = year != null &&
                        year.length() > 0;

                // Insert the extra(s) into the subject, separated by commas.
                if (hasArtist || hasAlbum || hasYear) {
                    subject += " (";
                    if (hasArtist) {
                        subject = subject + artist;
                        if (hasAlbum) {
                            subject = subject + ", " + album;
                        }
                        if (hasYear) {
                            subject = subject + ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            subject = subject + album;
                            if (hasYear) {
                                subject = subject + ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                subject = subject + year;
                            }
                        }
                    }
                    subject += ")";
                }

                // Append the link.
                if (audioItem.isRemote()) {
                    // The space is only added after a non-empty subject, which is always the case
                    // inside this title branch.
                    if (subject.length() > 0) {
                        subject += " ";
                    }
                    subject += audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null &&
                    uri.length() > 0)
                {
                    // If there is no name, use the link.
                    subject = audioItem.uri;
                } else {
                    subject = "";
                }
            }
        } else {
            subject = "";
        }
        // Empty subjects are returned as "" rather than formatted, so callers can test length() ==
        // 0.
        return subject.length() == 0 ? "" : getString(R.string.listening_to, subject);
    }

    /**
     * The empty body does not call super, so nothing runs here when the user leaves the activity.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    // Handle buttons on the media player.
    @Override
    public void onClick(View view) {
        // Handle all buttons on the audio player.
        if (view != null) {
            // Buttons are matched by view id, so the same handler serves every control in the bar.
            int id = view.getId();
            if (id == R.id.play) {
                if (mService != null) {
                    // Send the entire playlist to the service.
                    mService.setPlaylist(mPlaylist);
                    mService.startIndex = 0;

                    // Create the intent that will start the audio service and connect to it.
                    Intent serviceIntent = new Intent(mService.getPlayAction(), null, this, mService.getClass());
                    // Without a playlist the index is 0; with one, getCurrentIndex is passed as
                    // is, including -1, which other code here treats as no selection.
                    serviceIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.TRACK_INDEX",
                                           mPlaylist != null ? mPlaylist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                // Handle the "Pause" button.
            } else if (id == R.id.pause) {
                // Avoid throwing a NullPointerException
                if (mService != null) {
                    startService(new Intent(mService.getPauseAction(), null, this, mService.getClass()));
                }
            } else if (id == R.id.stop) {
                // Avoid throwing a NullPointerException
                if (mService != null) {
                    startService(new Intent(mService.getStopAction(), null, this, mService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist it moves tracks itself; otherwise only the
                // local selection moves and the rows are redrawn, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(mService.getPreviousAction(), null, this, mService.getClass()));
                } else if (mPlaylist != null) {
                    // Rows are redrawn after the move so the highlighted current track follows the
                    // selection.
                    mPlaylist.previous();
                    // Tell the adapter to update the list rows.
                    RecyclerView.Adapter audioListAdapter = mRecyclerView.getAdapter();
                    if (audioListAdapter != null) {
                        audioListAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(mService.getNextAction(), null, this, mService.getClass()));
                } else if (mPlaylist != null) {
                    mPlaylist.advance(Playlist.AdvanceMode.MANUAL);
                    // Tell the adapter to update the list rows.
                    RecyclerView.Adapter audioListAdapter = mRecyclerView.getAdapter();
                    if (audioListAdapter != null) {
                        audioListAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The new mode is derived from the stored mode, not from the playlist, so the
                // toggle works before any playlist exists.
                Playlist.ShuffleMode forcedShuffleMode = getSavedShuffleMode();
                if (forcedShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat modes are "None", "Repeat one song", and "Repeat all". Cycle through them.
                Playlist.RepeatMode forcedRepeatMode = getSavedRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; the default branch leaves
                // the mode unchanged.
                switch (forcedRepeatMode) {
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
     * Used for live streams: clears the pending task state at once, then on the main thread
     * removes the progress dialog, builds the title and a server status block, fills the dialog
     * fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem track, final TrackInfo2 trackInfo) {
        // The fields are cleared before the post, so a cancel arriving meanwhile finds no task to
        // cancel.
        mTrackInfoTask = null;
        mGettingTrackInfoItem = null;
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Remove the "getting track info" dialog.
                    removeDialog(3);

                    // A null info, or the empty() value, skips the server block and leaves the
                    // shoutcast section blank so onPrepareDialog hides it.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        String description;
                        // For example, a title "Radio" with song title "Bird" gives "Radio", an
                        // empty line, then "Bird"; an empty song title leaves just "Radio".
                        if (trackInfo.getSongTitle().length() > 0) {
                            description = track.title + lineSeparator +
                                          lineSeparator +
                                          trackInfo.getSongTitle();
                        } else {
                            description = track.title;
                        }

                        // Add basic stream server info.
                        mTrackInfoTitle = description;
                        // Five lines joined by the platform line separator: online or offline,
                        // current and unique listeners, peak, maximum and bitrate.
                        description =
                                (trackInfo.online != 0 ? getString(R.string.metadata_status_online) :
                                                getString(R.string.metadata_status_offline)) + lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        trackInfo.currentListeners,
                                        trackInfo.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners,
                                        trackInfo.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners,
                                        trackInfo.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate,
                                        trackInfo.bitrate);
                        mTrackInfoShoutcast = description;
                    } else {
                        mTrackInfoTitle = track.title;
                        mTrackInfoShoutcast = "";
                    }
                    // Live streams have no artist, album or year, so those sections are blanked
                    // and hidden.
                    mTrackInfoArtist = "";
                    mTrackInfoAlbum = "";
                    mTrackInfoYear = "";
                    mTrackInfoDescription = track.description;
                    mTrackInfoScrollY = 0;

                    // Open the dialog from the UI thread.
                    mShowingTrackInfo = true;
                    // mShowingTrackInfo is set first because onPrepareDialog(2) fills nothing
                    // while it is false.
                    showDialog(2);

                    isNewLastBad7Html(track.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null uri that differs from mLastBad7Html; for example, with the field
     * null, any non-null uri gives true.
     */
    private boolean isNewLastBad7Html(String uri) {
        return uri != null && !uri.equals(mLastBad7Html);
    }

    /**
     * The same click listener receives both buttons, so callers must switch on which; the cancel
     * listener covers back-press and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows pause while audio plays on this playlist and play otherwise, so exactly one of the two
     * is visible whenever both buttons exist.
     */
    private void updatePlayPauseButtons(boolean audioIsPlaying) {
        // Playback on another playlist counts as not playing here, so the play button stays
        // available for this list.
        boolean playAudio = audioIsPlaying && isPlayingCurrentPlaylist();
        if (mPlayButton == null) {
            mPlayButton = (ImageButton) findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            if (playAudio) {
                mPlayButton.setVisibility(View.GONE);
            } else {
                mPlayButton.setVisibility(View.VISIBLE);
            }
        }
        if (mPauseButton == null) {
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            if (playAudio) {
                mPauseButton.setVisibility(View.VISIBLE);
            } else {
                mPauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Despite its name it checks only that the service holds a playlist isSameAs this one, not
     * whether audio is playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return mService != null && mPlaylist != null && mPlaylist.isSameAs(mService.getPlaylist());
    }

    /**
     * Records the pending request and then either explains and asks, asks directly using the type
     * as request code, or, if storage is already granted, applies the sound and clears the pending
     * request.
     */
    private void requestStoragePermission(final int permissionType, final int trackIndex) {
        // Remember the pending request.
        mPendingRequestType = permissionType;
        mPendingRequestTrack = trackIndex;

        // Check for permission.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // The rationale dialog's OK asks again; cancel, back or outside clears the pending
                // request so nothing runs later.
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The pending fields stay set on OK, because onRequestPermissionsResult
                        // reads the track index from them.
                        switch (whichButton) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // User aborted. Reset the permission request info.
                                mPendingRequestType = -1;
                                mPendingRequestTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission again, without the explanation.
                                ActivityCompat.requestPermissions(Audio203533.this,
                                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                    mPendingRequestType);
                                break;
                            default:
                                // User aborted. Reset the permission request info.
                                mPendingRequestType = -1;
                                mPendingRequestTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // User aborted. Reset the permission request info.
                        mPendingRequestType = -1;
                        mPendingRequestTrack = -1;
                    }
                });
            } else {
                // We can request the permission; no additional popups required.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
            }
        } else {

            // Do the work, since the permission is granted.
            switch (permissionType) {
                // Request types 1, 2 and 3 map to the ringtone, notification and alarm types of
                // RingtoneManager; any other value does nothing.
                case 1:
                    // Ringtone
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    // Notification
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    // Alarm
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Reset the permission request info.
            mPendingRequestType = -1;
            mPendingRequestTrack = -1;
        }
    }


    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request code is the pending type, so 1, 2 and 3 select the sound type; the track
        // comes from mPendingRequestTrack. A denial or an empty result array only clears the
        // pending request.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(mPendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(mPendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(mPendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset the permission request info.
        mPendingRequestType = -1;
        mPendingRequestTrack = -1;
    }

    /**
     * Before Android M there is no runtime write-settings permission, so writing is assumed to be
     * allowed.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;
        // On M and later Settings.System.canWrite reflects the user's choice on the system
        // settings screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }


    /**
     * Keeps the pending request and asks the user to open the system write-settings screen; the
     * answer is picked up in onActivityResult, which then continues to the storage permission
     * step.
     */
    private void requestWriteSettingsPermission(final int permissionType, final int index) {
        // Request the permission to write the system settings.
        mPendingRequestType = permissionType;
        mPendingRequestTrack = index;

        int messageId = R.string.write_settings_permission_request;
        String message = getString(messageId);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Forward to the system settings to allow writing the settings.
                        int REQUEST_CODE_WRITE_SETTINGS = 50;
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567"));
                        // The data uri names this app's package, so the settings screen opens
                        // directly on its entry.
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // User aborted. Reset the permission request info.
                        mPendingRequestType = -1;
                        mPendingRequestTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // User aborted. Reset the permission request info.
                mPendingRequestType = -1;
                mPendingRequestTrack = -1;
            }
        });
    }

    /**
     * Decides by rechecking canWriteSettings rather than by resultCode. When writing is now
     * allowed and both pending values are set, the request continues to requestStoragePermission;
     * otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        int REQUEST_CODE_WRITE_SETTINGS = 50;
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
        {
            // The pending values survive the trip to the settings screen because they are fields
            // and are also saved in the bundle.
            if (canWriteSettings()) {
                // Continue with the pending request, since the permission is granted.
                if ((mPendingRequestType != -1) && (mPendingRequestTrack != -1))
                    requestStoragePermission(mPendingRequestType, mPendingRequestTrack);
            } else {
                mPendingRequestType = -1;
                mPendingRequestTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Updates mStatusText even when the title view cannot be found, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String targetTitle) {
        // Save the status text
        mStatusText = targetTitle;

        // Tell the user what is playing.
        if (mTrackTitleView == null) {
            mTrackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (mTrackTitleView != null) {
            mTrackTitleView.setText(targetTitle);
        }
    }

    /**
     * Reconciles the seek bar with the service: enabled only while the service holds this
     * playlist, sized to the duration, set to the position, with a once-a-second updater while
     * playing. The bar is looked up again on every call because onStop drops the field.
     */
    private void updateSeekBar() {
        // Update the total and current time, if possible.
        int seekPosition = -1;
        mSeekBar = (SeekBar) findViewById(R.id.seekbar);
        if (mSeekBar != null) {
            // isPlayingCurrentPlaylist already requires a non-null service, so the first check
            // only adds clarity.
            if (mService != null && isPlayingCurrentPlaylist()) {
                mSeekBar.setEnabled(true);
                if (mService.hasTrack()) {
                    // The duration in the service's units becomes the bar's maximum, so progress
                    // and seekTo use those same units.
                    mSeekBar.setMax(mService.getDuration());

                    // The title is only fetched when the view field is null, which happens after
                    // onStop or playTrackAt, so the text is not overwritten on each call.
                    if (mTrackTitleView == null) {
                        String trackName = mService.getNowPlayingText();

                        setTrackTitle(trackName);
                    }

                    // Set the current position, if possible.
                    seekPosition = mService.getPosition();
                    // -1 means the position is unknown; the bar and text then show 0 and 0:00.
                    if (seekPosition != -1) {
                        mSeekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        mSeekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // Set the maximum position, if possible.
                    seekPosition = mService.getDuration();
                    if (seekPosition != -1) {
                        setTotalTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Start reading the position if needed.
                    if (mService.isPlaying()) {
                        // The updater reposts itself while playing, so this first post starts the
                        // chain.
                        mSeekBar.postDelayed(mProgressUpdater, 1000);
                    }
                } else {
                    mSeekBar.setProgress(0);
                }

                // The listener is replaced on each call, so only one listener is active at a time.
                mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                int progress,
                                                boolean fromUser) {
                        // Only user drags seek; programmatic setProgress calls pass fromUser false
                        // and so do not loop back into seekTo.
                        if (fromUser && mService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                // Move the service to the new position.
                                mService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                // Set the play / pause button, if needed.
                updatePlayPauseButtons(mService.isPlaying());
            } else {
                // A disabled bar stops drags while the service holds another playlist or is not
                // bound.
                mSeekBar.setEnabled(false);
            }
        }
    }

    /**
     * Resets the bar to 0 and the time to 0:00, looking the bar up if onStop dropped it.
     */
    private void resetSeekBar() {
        if (mSeekBar == null) {
            mSeekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (mSeekBar != null) {
            mSeekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * The time views are looked up lazily and kept, unlike the seek bar, which updateSeekBar looks
     * up again each call.
     */
    private void setTotalTimeText(String totalTime) {
        if (mTotalTimeView == null) {
            mTotalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (mTotalTimeView != null) {
            mTotalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTimeText(String currentTime) {
        if (mCurrentTimeView == null) {
            mCurrentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (mCurrentTimeView != null) {
            mCurrentTimeView.setText(currentTime);
        }
    }

    /**
     * Stops blinking and forces the time visible, so it is not left hidden in the off phase; it
     * does nothing if the time view was never looked up.
     */
    private void blinkSeekReset() {
        if (mBlinkTimer != null && mCurrentTimeView != null) {
            mBlinkTimer.stop();
            mCurrentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void blinkStart() {
        if (mBlinkTimer != null)
            mBlinkTimer.start();
    }

    /**
     * Each tick shows or hides the time and then flips mBlinkOn, so two ticks make one full blink.
     */
    private void blinkSeek() {
        if (mCurrentTimeView != null) {
            // Toggle the current time display
            if (mBlinkOn)   // On
                mCurrentTimeView.setVisibility(View.VISIBLE);
            else    // Off
                mCurrentTimeView.setVisibility(View.INVISIBLE);
            // The flip only happens with a time view, so the phase does not advance while the view
            // is missing.
            mBlinkOn = !mBlinkOn;
        }
    }

    /**
     * The BlinkController calls blinkSeek for each tick between blinkStart and blinkSeekReset.
     */
    private BlinkController mBlinkTimer = new BlinkController( new Runnable() {
        @Override
        public void run() {
            blinkSeek();
        }});

    /**
     * Reads the service position and reschedules itself every 1000 ms while the service is
     * playing; the chain ends by itself once playback stops, the service is gone or onStop has
     * dropped the seek bar.
     */
    private Runnable mProgressUpdater = new Runnable() {
        @Override
        public void run() {
            if (mService != null) {
                if (mSeekBar != null) {
                    int seekPosition = mService.getPosition();
                    if (seekPosition != -1) {
                        mSeekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        mSeekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    // Keep updating once a second while playing.
                    if (mService.isPlaying()) {
                        // Posting on the seek bar ties the callback to that view's handler.
                        mSeekBar.postDelayed(mProgressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Connection callbacks for the audio service. On connect it stores the service, refreshes the
     * bar, starts blinking if paused, reconciles playlists, may start track 0 on a fresh launch,
     * and updates the mode indicators.
     */
    private ServiceConnection mPlayerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Cast the IBinder and get the AudioService instance
            ServiceBinder binder = (ServiceBinder) service;
            // The binder exposes the service through its serviceReference, read with get().
            mService = (AudioService) binder.serviceReference.get();
            mServiceBound = true;

            // Called before the playlist reconciliation, so a service holding another playlist
            // shows a disabled bar until the playlists match.
            updateSeekBar();

            // If the service is paused on this playlist, blink the current time.
            if (isPlayingCurrentPlaylist() && mService.getState() == AudioService.PlaybackState.Paused)
            {
                blinkStart();
            }

            // With no local playlist yet, as when the manager is still loading, reconciliation
            // waits for PlaylistManagerReceiver.
            if ((mPlaylist != null) &&
                (mService != null)) {
                Playlist newPlaylist = mService.getPlaylist();
                // A service with a null or empty playlist is given this activity's playlist; a
                // non-empty different one is left untouched.
                if (newPlaylist != null && newPlaylist.size() != 0) {
                    // Adopting the service's copy keeps the activity's current index and state in
                    // line with what is actually playing.
                    if (mPlaylist.isSameAs(newPlaylist)) {
                        // Use the service's playlist.
                        mPlaylist = newPlaylist;
                        mService.startIndex = 0;
                        mService.setAutoPlay(false);

                        // Refresh the recycler view.
                        AudioListAdapter audioListAdapter = (AudioListAdapter) mRecyclerView.getAdapter();
                        if (audioListAdapter != null) {
                            // Switch to the new playlist.
                            audioListAdapter.setPlaylist(newPlaylist);
                        }
                    }
                } else {
                    // Set the playlist.
                    mService.setPlaylist(mPlaylist);
                    // startIndex and autoplay are reset so handing over the playlist does not
                    // start playback by itself.
                    mService.startIndex = 0;
                    mService.setAutoPlay(false);
                }

                // If it's the first time the user has looked at the playlist, start playing the first item.
                if (mInitialLoad) {
                    // Fresh start only, and with the same rule as refreshPlaylistView: a stopped
                    // service, or one paused on another list, starts track 0.
                    boolean playlistsAreEqual = mPlaylist.isSameAs(mService.getPlaylist());
                    if (mService.isStopped() || mService.isPaused() && !playlistsAreEqual) {
                        playTrackAt(0);
                    }
                    mInitialLoad = false;
                }
            }

            // Enforce the playlist shuffle and repeat modes.
            updateModeIndicators();
        }

        // Only the bound flag is cleared; mService keeps the old reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            mServiceBound = false;
        }
    };

    /**
     * Connection for the cache service; on connect it selects this activity's cache file, and on
     * disconnect it drops any pending cache request.
     */
    private ServiceConnection mCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Cast the IBinder and get the AudioCacheService instance
            ServiceBinder binder = (ServiceBinder) service;
            mCacheService = (AudioCacheService) binder.serviceReference.get();
            mCacheBound = true;

            // Load the appropriate file.
            mCacheService.switchCache("Audio203533_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mCacheBound = false;
            mPendingCacheRequest = null;
        }
    };

    /**
     * Null or empty messages are ignored, so callers can pass a null message to mean no toast.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (mToast == null) {
                mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (mToast != null) {
                mToast.setText(message);
                mToast.show();
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and uses the text colour; SEQUENTIAL and any other value
     * restore the shuffle drawable with the dimmer icon colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(mIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(mToolbarTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(mIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS end up tinted with
     * the text colour, OFF and others with the dimmer icon colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            switch (repeatMode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(mIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(mToolbarTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    image.setColorFilter(mToolbarTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(mIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads both modes from preferences, so the indicators match what onPrepareOptionsMenu checks.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    // Passes the loaded playlist to the audio service, keeping the current track where possible.
    private void syncPlaylistWithService(Playlist playlist) {
        // Nothing happens without a service or a playlist. A service with no playlist just
        // receives the new one.
        if (mService != null && playlist != null) {
            // Current-track reconciliation only runs when the service's playlist is a different
            // object from mPlaylist.
            Playlist oldPlaylist = mService.getPlaylist();
            if (oldPlaylist != null) {
                if (!oldPlaylist.equals(mPlaylist)) {
                    // A service playing an unrelated playlist is left alone: the method returns
                    // before setPlaylist.
                    if (!oldPlaylist.isSameAs(playlist)) {
                        return;
                    }
                    int currentTrackIndex = oldPlaylist.getCurrentIndex();
                    // The stored index is trusted only if it still points at the track the service
                    // reports as current; otherwise the track is searched again.
                    if (currentTrackIndex == -1 || !AudioItem.areSameTrack(oldPlaylist.getItem(currentTrackIndex), mService.getCurrentItem())) {
                        AudioItem currentTrack = mService.getCurrentItem();
                        if (currentTrack != null) {
                            // Matching by item first, then by uri, lets a rebuilt playlist with
                            // new item objects still find the playing track.
                            currentTrackIndex = playlist.indexOf(currentTrack);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = playlist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    // An index of -1, or one past the end, leaves the new playlist's current index
                    // unchanged.
                    if (playlist.isValidIndex(currentTrackIndex)) {
                        playlist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // Copying the service state makes the list show the right playing or paused row.
                playlist.playbackState = mService.getState();
            }
            mService.setPlaylist(playlist);
            mService.startIndex = 0;
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's, shuffles where needed, updates
     * the indicator, stores PLAYLIST_MODE and shows the optional message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Set the approriate mode in the playlist.
        if (mPlaylist != null) {
            mPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                mPlaylist.shuffle();
            }
        }

        // Set the approriate mode in the service.
        Playlist playlist = null;
        if (mService != null) {
            playlist = mService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The service's playlist is shuffled only when it is a different object from
            // mPlaylist, so a shared playlist is not shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                (mPlaylist != null ? !playlist.equals(mPlaylist) : true)) {
                playlist.shuffle();
            }
        }

        // Set the approriate indicator.
        updateShuffleIndicator(shuffleMode);

        // Written to a named preferences file, not getPreferences, so getSavedShuffleMode finds it
        // whichever code reads it.
        SharedPreferences sharedPreferences = getSharedPreferences("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Tell the user.
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Repeat mode goes through the service's setter but is assigned directly on the local
     * playlist, and is then stored as REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (mService != null) {
            mService.setRepeatMode(repeatMode);
        }
        if (mPlaylist != null) {
            mPlaylist.repeatMode = repeatMode;
        }

        // Set the approriate indicator.
        updateRepeatIndicator(repeatMode);

        SharedPreferences sharedPreferences = getSharedPreferences("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Tell the user.
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Reads REPEAT_MODE from the named preferences; with nothing stored it returns OFF. The
     * playlist, service and OFF fallbacks are only reached when no preferences object is returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            // valueOf throws IllegalArgumentException if the stored text is not one of the enum
            // names.
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            // Set the default mode.
            if (mPlaylist != null) {
                repeatMode = mPlaylist.repeatMode;
            } else {
                if (mService != null) {
                    repeatMode = mService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    /**
     * Same rules as getSavedRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as the default when
     * nothing is stored.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            // Set the default mode.
            if (mPlaylist != null) {
                shuffleMode = mPlaylist.shuffleMode;
            } else {
                if (mService != null) {
                    shuffleMode = mService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    /**
     * Counts a device as having telephony unless TelephonyManager reports PHONE_TYPE_NONE; a
     * missing manager counts as having it.
     */
    private boolean hasTelephony()
    {
        boolean has_telephony = true;
        TelephonyManager tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tMgr != null) {
            int phone_type = tMgr.getPhoneType();
            if (TelephonyManager.PHONE_TYPE_NONE == phone_type)
                has_telephony = false;
        }
        return has_telephony;
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid index, a non-live item and,
     * for ringtones, telephony. Each failure shows its own toast; only when all pass is the item
     * handed to SetRingtoneService.
     */
    private void setAsSound(int listIndex, int ringtoneType) {
        // Make sure there is some place to safely store the ringtone.
        Toast toast;
        String message = "";
        String boilerplateMessage = "";
        String storageState = Environment.getExternalStorageState();
        // Any storage state other than MEDIA_MOUNTED, including read-only, takes the no-storage
        // branch.
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (mPlaylist != null) {
                AudioItem audioItem = null;
                // An out-of-range index leaves audioItem null, which shows the could-not-get-item
                // toast.
                if (mPlaylist.isValidIndex(listIndex)) {
                    audioItem = mPlaylist.getItem(listIndex);
                }
                if (audioItem != null) {
                    // Live streams cannot be used as a sound, so the toast names which sound type
                    // was refused.
                    if (audioItem.type.isLive()) {
                        boilerplateMessage = getString(R.string.unable_to_set_live_stream,
                                                        getSoundTypeName(ringtoneType));
                        toast = Toast.makeText(this,
                                                boilerplateMessage,
                                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else if ((!hasTelephony()) &&
                                (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                    {
                        // The user is using a device that doesn't support ringtones.
                        toast = Toast.makeText(this,
                                               R.string.unable_to_set_ringtone_on_wifi,
                                               Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else {
                        // The playlist folder is passed along so the service can find an item
                        // stored under it.
                        Intent intent = new Intent(this,
                                SetRingtoneService.class);
                        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.AUDIO_FOLDER",
                                mPlaylist.folder);
                        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            message = getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType));
            toast = Toast.makeText(this,
                                    message,
                                    Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Maps the three RingtoneManager types used here to their display names.
     */
    private String getSoundTypeName(int type) {
        String typeName;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                // Any other type throws, so callers must pass only the ringtone, notification or
                // alarm constant.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Background pass over the playlist that reconciles cache entries with files on disk and with
     * the service's playback state. It returns whether any row changed, and onPostExecute redraws
     * the list only then.
     */
    final class CacheCleanupTask extends AsyncTask<AudioItem, Void, Boolean> {
        /**
         * The activity whose playlist, cache service and audio service are read from the
         * background thread.
         */
        Audio203533 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(AudioItem... params) {

            // Update the cache information.
            boolean updateCacheIndicators = false;
            // Without both a playlist and a cache service the pass does nothing and returns false.
            if (this.activity.mPlaylist != null && activity.mCacheService != null) {
                boolean keepCompletedFiles = CachePolicy.isCachingEnabled();
                boolean addMissingFiles = CachePolicy.isAutoDownloadEnabled();
                if (activity.mService != null) {
                    boolean playingThisPlaylist = activity.mPlaylist.isSameAs(activity.mService.getPlaylist());
                    // playingThisSublink is only acted on together with playingThisPlaylist, so
                    // rows of another playlist are never marked as playing.
                    AudioItem currentTrack = playingThisPlaylist ?
                        activity.mService.getCurrentItem() :
                        AudioItem.empty();
                    int subitemCount = activity.mPlaylist.size();
                    for (int subitemIndex = 0; subitemIndex < subitemCount; ++subitemIndex) {
                        if (isCancelled())
                            break;
                        AudioItem sublink = activity.mPlaylist.getItem(subitemIndex);
                        if (sublink != null) {
                            String subHttpUrl = sublink.uri;
                            boolean playingThisSublink = sublink.isSameTrack(currentTrack);
                            CacheItem item = null;
                            boolean exists;
                            // Only uris the cache knows about are checked; others skip straight to
                            // the playback state step.
                            if (activity.mCacheService.isAvailable(subHttpUrl)) {
                                // Get the item.
                                item = activity.mCacheService.getItem(subHttpUrl);
                                // A complete entry stays complete only if caching is enabled and
                                // its file exists; for example, with caching disabled every
                                // complete entry is marked incomplete.
                                if (item.complete) {
                                    exists = false;
                                    if (keepCompletedFiles && activity.mCacheService != null) {
                                        if (subHttpUrl != null && subHttpUrl.length() > 0) {
                                            File file = new File(activity.mCacheService.getPath(subHttpUrl));
                                            exists = file.exists();
                                        }
                                    }
                                    if (!exists) {
                                        activity.mCacheService.setComplete(subHttpUrl, false);
                                        updateCacheIndicators = true;
                                    }
                                }
                                CacheItem.CacheState status = item.state;
                                // With auto-download on, queued downloadable non-live items are
                                // requested without autoplay.
                                if (addMissingFiles && status == CacheItem.CacheState.QUEUED) {
                                    if (sublink.isDownloadable() && !sublink.type.isLive()) {
                                        // Queue the audio for caching. Do NOT start playing.
                                        activity.mCacheService.download(sublink.uri, false, false);
                                    }
                                }
                                else if (status == CacheItem.CacheState.PLAYING ||
                                         status == CacheItem.CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING entry that the service is not playing
                                    // is reset to STOPPED.
                                    if (!playingThisPlaylist || !playingThisSublink) {
                                        // The cache thinks that this file is playing, but the service doesn't.
                                        activity.mCacheService.setStatus(subHttpUrl, CacheItem.CacheState.STOPPED);
                                        updateCacheIndicators = true;
                                    }
                                }
                            }

                            // The service's state wins: the current row becomes STREAMING, PLAYING
                            // or PAUSED.
                            if (playingThisPlaylist && playingThisSublink) {
                                if (activity.mService.isPlaying()) {
                                    if (activity.mService.isStreaming()) {
                                        activity.mCacheService.setStatus(subHttpUrl, CacheItem.CacheState.STREAMING);
                                        updateCacheIndicators = true;
                                    } else {
                                        activity.mCacheService.setStatus(subHttpUrl, CacheItem.CacheState.PLAYING);
                                        updateCacheIndicators = true;
                                    }
                                } else if (activity.mService.isPaused()) {
                                    activity.mCacheService.setStatus(subHttpUrl, CacheItem.CacheState.PAUSED);
                                    updateCacheIndicators = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file check runs; no playback states are changed.
                    int subitemCount = activity.mPlaylist.size();
                    for (int subitemIndex = 0; subitemIndex < subitemCount; ++subitemIndex) {
                        if (isCancelled())
                            break;
                        AudioItem sublink = activity.mPlaylist.getItem(subitemIndex);
                        if (sublink != null) {
                            String subHttpUrl = sublink.uri;
                            boolean fileExists;
                            // Each completed entry is checked against the file on disk by the same
                            // rule as above.
                            if (activity.mCacheService.isAvailable(subHttpUrl) &&
                                activity.mCacheService.getItem(subHttpUrl).complete) {
                                fileExists = false;
                                if (keepCompletedFiles && activity.mCacheService != null) {
                                    if (subHttpUrl != null && subHttpUrl.length() > 0) {
                                        File file = new File(activity.mCacheService.getPath(subHttpUrl));
                                        fileExists = file.exists();
                                    }
                                }
                                if (!fileExists) {
                                    activity.mCacheService.setComplete(subHttpUrl, false);
                                    updateCacheIndicators = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed result; true means at least one entry changed.
            return new Boolean(updateCacheIndicators);
        }

        /**
         * Runs on the main thread and redraws only when not cancelled and a list view still
         * exists.
         */
        @Override
        protected void onPostExecute(Boolean updateCacheIndicators) {
            if (!isCancelled() &&
                updateCacheIndicators &&
                activity.mRecyclerView != null)
            {
                // Get the list adapter.
                RecyclerView.Adapter audioListAdapter = activity.mRecyclerView.getAdapter();
                if (audioListAdapter != null) {
                    audioListAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the type of event.
            String action = intent.getAction();
            if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.RINGTONE_SET".
                    equals(action))
            {
            }
            else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.ERROR".
                    equals(action))
            {
            }
        }
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED install the playlist, sync it with the
     * service, redraw the list and indicators; LOADED also saves it. NOT_LOADED starts an
     * expansion, and ERROR stops the spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the type of event.
            String action = intent.getAction();

            if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203533.PlaylistManager.broadcast.PLAYLIST_LOADED".
                    equals(action))
            {
                boolean serviceHasThisPlaylist = true;
                // && binds tighter than ||: this is false when there is no service, or when the
                // service holds a different non-null playlist; a service with no playlist counts
                // as holding this one. It is computed before mPlaylist is replaced.
                if (mService == null ||
                    mService.getPlaylist() != null &&
                    !mService.getPlaylist().isSameAs(mPlaylist))
                {
                    serviceHasThisPlaylist = false;
                }

                // Get mode settings
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // Get the playlist that was loaded.
                Playlist playlist = Audio203533_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {

                    // The stored modes override whatever modes the loaded file carried.
                    mPlaylist = playlist;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;

                    // Hand the new playlist to the service.
                    syncPlaylistWithService(mPlaylist);

                    // Display the playlist in the recycler view.
                    refreshPlaylistView();

                    // Set the "mode" indicators.
                    updateModeIndicators();

                    // Save the playlist.
                    savePlaylist();

                    // Set again after syncPlaylistWithService so the service ends up with this
                    // playlist when it had none or had the previous one.
                    if (serviceHasThisPlaylist) {
                        mService.setPlaylist(mPlaylist);
                        mService.startIndex = 0;
                    }

                    // Update the seekbar
                    updateSeekBar();

                    // Blink the current time if the current track is paused.
                    if (mService != null && isPlayingCurrentPlaylist() && mService.getState() == AudioService.PlaybackState.Paused) {
                        blinkStart();
                    }
                }
            } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
                    equals(action))
            {
                // Start expanding the tracks.
                expandPlaylist();
            } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203533.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
                    equals(action))
            {
                boolean serviceHasThisPlaylist = true;
                if (mService == null ||
                    mService.getPlaylist() != null &&
                    !mService.getPlaylist().isSameAs(mPlaylist))
                {
                    serviceHasThisPlaylist = false;
                }

                // Get mode settings
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // Get the playlist that was expanded.
                Playlist playlist = Audio203533_PlaylistManager.getCurrentPlaylist();
                // Expansion applies the same steps as loading except the save, because the manager
                // was asked to save after expanding.
                if (playlist != null) {

                    mPlaylist = playlist;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;

                    // Hand the new playlist to the service.
                    syncPlaylistWithService(mPlaylist);

                    // Display the playlist in the recycler view.
                    refreshPlaylistView();

                    // Set the "mode" indicators.
                    updateModeIndicators();

                    if (serviceHasThisPlaylist) {
                        mService.setPlaylist(mPlaylist);
                        mService.startIndex = 0;
                    }
                }

                // The spinner stops even when no playlist came back.
                stopRefreshSpinner();
            } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203533.PlaylistManager.broadcast.PLAYLIST_SAVED".
                    equals(action))
            {
            } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203533.PlaylistManager.broadcast.ERROR".
                    equals(action))
            {
                // Get any additional information about this broadcast.
                String statusCode = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not in
                    // PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Stop the refresh spinner, if any.
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every service broadcast is ignored unless the service holds this playlist, so another list
     * playing does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.STATE");
                    intent.getIntExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.PLAYER_TYPE", 0);
                    // The state extra must be an AudioService.PlaybackState name; each state
                    // updates the title, buttons, seek bar and blinking differently.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows pause at once and resets the time to 0:00 before
                        // playback actually starts.
                        case Preparing:
                            if (mService != null) {
                                setTrackTitle(mService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            blinkSeekReset();
                            if (mSeekBar != null) {
                                mSeekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Stopping blanks the title unless it already shows no_track.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            blinkSeekReset();
                            if (mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // updateSeekBar restarts the one-second updater, which had ended when
                        // playback stopped.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            blinkSeekReset();
                            break;
                        // Paused shows the play button and starts blinking the time until the next
                        // state change.
                        case Paused:
                            updatePlayPauseButtons(false);
                            blinkStart();
                            break;
                        default:
                            break;
                    }

                    // Tell the adapter to update the list rows.
                    RecyclerView.Adapter audioListAdapter = mRecyclerView.getAdapter();
                    // Rows are redrawn after every state broadcast so the playing marker follows
                    // the service.
                    if (audioListAdapter != null) {
                        audioListAdapter.notifyDataSetChanged();
                    }
                } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.POSITION_CHANGED".equals(action)) {
                    if (mSeekBar != null) {
                        // A missing extra gives position 0.
                        int seekPosition = intent.getIntExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.SEEK_POSITION", 0);
                        mSeekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.NOW_PLAYING_TEXT");
                    // Empty or missing text becomes no_track; non-empty text while stopped is
                    // blanked if a real title is shown, which matches the Stopped rule.
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (mService != null && mService.getState() == AudioService.PlaybackState.Stopped
                                && mStatusText != null
                                && !mStatusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.ERROR".equals(action)) {
                    // Errors replace the title text; a null message leaves it as it was.
                    String errorMessage = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Posted when there is no item to load: removes the progress dialog and shows an
     * unable_to_get_track_info toast.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
      TrackInfoErrorRunnable(Audio203533 activity) {
        this.activity = activity;
      }

      @Override
      public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }

      final Audio203533 activity;
    }

    /**
     * Receives file or asset metadata. It closes the progress dialog, stops the spinner, fills the
     * dialog fields from the item and the info, clears the pending load and shows dialog 2.
     */
    static final class TrackInfoLoadedListener implements
            TrackInfoListener {
        final Audio203533 activity;
        final AudioItem item;

        TrackInfoLoadedListener(Audio203533 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            this.activity.removeDialog(3);
            this.activity.stopRefreshSpinner();
            this.activity.mTrackInfoTitle = this.item.title;
            // A null info blanks artist, album and year, so onPrepareDialog hides those sections.
            if (info != null) {
                this.activity.mTrackInfoArtist = info.artist;
                this.activity.mTrackInfoAlbum = info.album;
                this.activity.mTrackInfoYear = info.year;
            } else {
                this.activity.mTrackInfoArtist = "";
                this.activity.mTrackInfoAlbum = "";
                this.activity.mTrackInfoYear = "";
            }

            this.activity.mTrackInfoShoutcast = "";
            this.activity.mTrackInfoDescription = this.item.description;

            this.activity.mTrackInfoScrollY = 0;
            this.activity.mShowingTrackInfo = true;
            this.activity.mTrackInfoTask = null;
            this.activity.mGettingTrackInfoItem = null;
            // mShowingTrackInfo is set before this, so onPrepareDialog(2) fills the views.
            this.activity.showDialog(2);
        }
    }
}
