/*
 * Shows a list of audio tracks, controls their playback through a bound AudioService, and keeps
 * each list row's cache status in line with what is playing. The playlist is either built at once
 * from four array resources or, when it is expandable, obtained from the
 * Audio203544_PlaylistManager service, which loads, expands and saves a JSON file and answers with
 * broadcasts that PlaylistManagerReceiver handles. Playback state reaches the screen through
 * AudioServiceReceiver broadcasts and the playlistConnection callbacks, while commands go back as
 * intents carrying the service's own action strings. Shuffle and repeat modes are kept in a
 * private preferences file and copied onto every playlist this activity adopts. The service
 * binding and the three receivers registered in onStart are released again in onStop.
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
import android.widget.AdapterView;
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
 * The activity is its own click listener for the transport and mode buttons, and its own row click
 * and row context-menu listener for the AudioListAdapter that refreshList installs.
 */
public class Audio203544 extends AndromoActivity
    implements View.OnClickListener,
                AudioListAdapter.ItemClickListener,
                AudioListAdapter.OnItemContextMenuListener
{

    /**
     * These request codes also serve as pendingType values, so onRequestPermissionsResult and
     * onActivityResult can tell which sound slot the user picked. They must stay distinct from the
     * code 50 that requestWriteSettings uses for the system settings screen.
     */
    private static final int REQUEST_RINGTONE_FILE_WRITE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND_FILE_WRITE = 2;
    private static final int REQUEST_ALARM_SOUND_FILE_WRITE = 3;

    /**
     * This named preferences file holds only the shuffle and repeat modes. The list scroll
     * position and playback snapshot go to getPreferences instead, which is a separate
     * per-activity file.
     */
    private static final String PREFS_FILENAME = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioActivity";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * The stored value is the name() of a ShuffleMode constant, even though the key says
     * PLAYLIST_MODE. getShuffleMode reads it back with valueOf, which throws for any string that
     * is not a constant name.
     */
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";

    /**
     * Turns service broadcasts into screen updates. It is registered in onStart for five actions
     * and unregistered in onStop, and it only reacts while this activity's playlist is the one the
     * service currently holds.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String iAction = intent.getAction();
            // A broadcast about a different playlist must not touch these controls, since another
            // activity may own the running playback.
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.STATE_CHANGED".equals(iAction)) {
                String iState = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.STATE");
                intent.getIntExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.PLAYER_TYPE", 0);
                // The STATE extra must be present and must name a PlaybackState constant. valueOf
                // throws for null or for any other string.
                switch (AudioService.PlaybackState.valueOf(iState)) {
                    case Playing:
                        startTrackResumed();
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    // When playback stops, the title is blanked unless it already shows the
                    // no-track text. That way the no-track message set by a
                    // NOW_PLAYING_TEXT_CHANGED broadcast survives a later stop.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // During preparation the pause button is shown before any audio plays, and the
                    // seek bar and time text restart from zero for the new track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // After any state change every row is re-bound, so a row's appearance follows the
                // new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(iAction)) {
                // An empty or missing title becomes the no-track text. A real title that arrives
                // while the service is stopped is replaced by an empty string unless no-track is
                // showing, so a stopped player does not display a stale title.
                startPlayResumed();
                String iTrackTitle = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.NOW_PLAYING_TEXT");
                if (iTrackTitle == null || iTrackTitle.length() == 0) {
                    iTrackTitle = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    iTrackTitle = "";
                }
                setTrackTitle(iTrackTitle);
            } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.POSITION_CHANGED".equals(iAction)) {
                if (seekBar != null) {
                    int iPosition = intent.getIntExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(iPosition);
                    setCurrentTimeText(TimeFormatter.format(iPosition));
                } else {
                    startResumePending();
                }
            } else if (!"com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.TRACK_CHANGED".equals(iAction)
                    && "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.ERROR".equals(iAction)) {
                // Only ERROR broadcasts reach this branch, because the TRACK_CHANGED test can
                // never be false when the action equals ERROR. A missing message leaves the title
                // unchanged.
                String iErrorMessage = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.ERROR_MESSAGE");
                if (iErrorMessage != null) {
                    setTrackTitle(iErrorMessage);
                }
            }
        }
    }

    /**
     * Its whole reaction is a call to startCacheSync, which returns false and has no other effect.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            startCacheSync();
        }
    }

    /**
     * Reacts to the playlist manager's replies. A loaded or expanded playlist replaces the field,
     * takes on the stored modes, is reconciled with the service and redrawn, and a load failure
     * starts an expansion from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String iAction = intent.getAction();
            if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203544.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(iAction)) {
                // This is computed before the field is replaced, so it compares the service's list
                // with the old playlist. The service is pointed at the new list only if it had
                // none or was already playing this activity's list.
                boolean updateService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                // The modes are read from preferences before the swap, so the user's stored choice
                // overrides whatever modes the file-loaded playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio203544_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Reconciling with the service comes before redrawing, so the list shows the
                    // current index the service is really playing.
                    syncPlaylistWithService(playlist);
                    refreshList();
                    refreshIndicators();
                    // The freshly loaded list is written back through the manager, together with
                    // the current index fixed by syncPlaylistWithService.
                    requestSave();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    startTrackResumed();
                    updateControls();
                    startResumePending();
                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    startCacheSync();
                }
            } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203544.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(iAction)) {
                expandPlaylist();
            } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203544.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(iAction)) {
                boolean updateService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio203544_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    refreshIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    startCacheSync();
                }
                stopRefreshAnimation();
            } else if (!"com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203544.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(iAction)
                    && "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203544.PlaylistManager.broadcast.ERROR".equals(iAction)) {
                String iStatus = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.STATUS");
                if (iStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(iStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String iAction = intent.getAction();
            if (!"com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.RINGTONE_SET".equals(iAction)) {
                "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.ERROR".equals(iAction);
            }
        }
    }

    /**
     * On a worker thread, brings each cache entry for the playlist in line with the cached files
     * on disk and with what the service is playing. It returns whether any entry changed, and
     * onPostExecute then redraws the list on the main thread.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * This must be assigned before execute, because doInBackground dereferences it without a
         * check.
         */
        Audio203544 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null) {
                // Both policy flags are read once per run, so a change made during the loop only
                // takes effect on the next run.
                boolean clearStale = CachePolicy.isCachingEnabled();
                boolean resumeQueue = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service holds a different list, the current item is the empty item,
                    // so no row counts as the one now playing.
                    boolean isTrackSyncedWithService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem iCurrentItem = isTrackSyncedWithService ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int realSize = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on every row, so the cancel(true) from onStop
                    // ends it early and the result then covers only the rows already visited.
                    for (int i = 0; i < realSize && !isCancelled(); i++) {
                        AudioItem iItem = activity.playlist.getItem(i);
                        if (iItem == null) {
                            continue;
                        }
                        String iUrl = iItem.uri;
                        boolean isCurrentInSync = iItem.isSameTrack(iCurrentItem);
                        if (activity.cacheService.isAvailable(iUrl)) {
                            CacheItem cacheItem = activity.cacheService.getItem(iUrl);
                            // A complete entry is marked incomplete when stale cleanup is off, or
                            // when cleanup is on but the file is already gone. With cleanup on and
                            // the file still present, the entry is left untouched.
                            if (cacheItem.complete && (!clearStale || !activity.hasCachedFile(iUrl))) {
                                activity.cacheService.setComplete(iUrl, false);
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued entries restart their download only when auto download is on,
                            // and live or non-downloadable items stay queued.
                            if (resumeQueue && state == CacheItem.CacheState.QUEUED) {
                                if (iItem.isDownloadable() && !iItem.type.isLive()) {
                                    activity.cacheService.download(iItem.uri, false, false);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                    (!isTrackSyncedWithService || !isCurrentInSync)) {
                                // An entry still marked PLAYING or STREAMING that is no longer the
                                // service's current track is set to STOPPED. For example, if the
                                // service moved from track 2 to track 3, row 2 becomes STOPPED
                                // here and row 3 is updated just below.
                                activity.cacheService.setStatus(iUrl, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current row's status is written even when the cache has no entry for
                        // its URL. Playing and streaming gives STREAMING, playing a local file
                        // gives PLAYING, paused gives PAUSED, and a stopped service leaves the
                        // status as it was.
                        if (isTrackSyncedWithService && isCurrentInSync) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(iUrl, CacheItem.CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    activity.cacheService.setStatus(iUrl, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(iUrl, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player only the completeness check runs, with the same rule
                    // as the branch above.
                    int realSize = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < realSize && !isCancelled(); i++) {
                        AudioItem iItem = activity.playlist.getItem(i);
                        if (iItem == null) {
                            continue;
                        }
                        String iUrl = iItem.uri;
                        // An entry is marked incomplete when stale cleanup is off, or when cleanup
                        // is on and the cached file is missing.
                        if (activity.cacheService.isAvailable(iUrl)
                                && activity.cacheService.getItem(iUrl).complete
                                && (!clearStale || !activity.hasCachedFile(iUrl))) {
                            activity.cacheService.setComplete(iUrl, false);
                            changed = true;
                        }
                    }
                }
            } else {
                changed = false;
            }
            // The flag is boxed because the task uses the raw AsyncTask type, which passes results
            // as Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // This runs on the main thread. A run that changed nothing, or one that was cancelled,
            // leaves the adapter alone.
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * These ids link showDialog to onCreateDialog and onPrepareDialog. The progress dialog id
     * starts a metadata load, and the info dialog id shows its result.
     */
    static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * A single static checker serves every instance, and isParentReachable passes it this activity
     * together with a style name.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * The value -1 means the app name resource has not been looked up yet. onCreate fills it in,
     * and the share fallbacks use it.
     */
    int appNameId = -1;

	/**
	 * These colours stay in use until applyColors replaces them, first from the theme in onCreate
	 * and then from the toolbar swatch.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int iconColor = 0xDFFFFFFF;
	private static boolean enabled = true;

    /**
     * Holds the URL of the last live stream whose statistics request failed. isNewBadHtml compares
     * against it to skip a repeat request, and it is saved across recreation under the
     * LastBad7Html key.
     */
    volatile String lastBadHtml;

	/**
	 * Set when the refresh spinner is requested before the menu item exists. onCreateOptionsMenu
	 * then starts the spinner once the item is available.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh menu item is kept. It is true only for expandable playlists.
	 */
	private boolean needRefreshAction;
	
	private MenuItem refreshItem;

    protected LinearLayoutManager layoutManager;

    protected RecyclerView recyclerView;

    /**
     * This is the list the screen shows. It may be replaced by the service's own copy in
     * onServiceConnected, or by the manager's list in PlaylistManagerReceiver.
     */
    private Playlist playlist;
	private boolean playlistExpandable;
	/**
	 * True only after a fresh onCreate, and cleared the first time refreshList or
	 * onServiceConnected decides whether to autoplay track 0. A recreated activity therefore never
	 * autoplays.
	 */
	private boolean needsInitialLoad;
	private boolean retainingInstance;
    /**
     * These fields hold the sound slot and row while permission dialogs or the settings screen are
     * open. Both go back to -1 once the request is finished or abandoned.
     */
    private int pendingType = -1;
    private int pendingItem = -1;

    /**
     * Set in onServiceConnected and cleared in onDestroy. Most callers check it for null, because
     * broadcasts and clicks can arrive before the binding completes.
     */
    private AudioService audioService;
	private AudioCacheService cacheService;
    /**
     * serviceBinding covers the gap between bindService and onServiceConnected. onStart binds only
     * when both flags are false, and onStop unbinds when either one is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound = false;

    /**
     * These flags decide which context menu entries onCreateItemContextMenu adds, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean showShareButton = true;

    /**
     * The blink runnable flips this on each call to choose whether the current time text is
     * visible.
     */
    private boolean blinkVisible = false;
    private TextView trackTitleView;
    /**
     * Holds the last text given to setTrackTitle. It is kept even when the view is missing, saved
     * with the instance state, and compared with the no-track string to decide when to blank the
     * title.
     */
    private String statusText;

    /**
     * These strings fill the track info dialog. fillTrackInfo sets them, onPrepareDialog reads
     * them, and onSaveInstanceState keeps them across recreation.
     */
    String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * True while the info dialog is open. Either dialog button or a cancel clears it.
	 */
	boolean showingTrackInfo;
	/**
	 * The description scroll offset. It is captured on save only while the dialog is showing, and
	 * showTrackInfo resets it to 0 for each new dialog.
	 */
	int trackInfoScrollY;
	/**
	 * The item whose metadata is being fetched. A non-null value means a request is in flight and
	 * is saved so the load can restart after recreation.
	 */
	AudioItem trackInfoItem;

	/**
	 * The running metadata task. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy, and cleared by showTrackInfo.
	 */
	TrackInfoLoader trackInfoLoader;
	private CacheSyncTask cacheTask;
	private SeekBar seekBar;
	/**
	 * Replaced in onStart with the stored default play mode.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created on the thread that builds the activity, so posts through it run on the UI thread.
	 * showTrackInfo uses it to reach the dialogs from loader callbacks.
	 */
	private final Handler handler = new Handler();
	private int toolbarColor;

	private TextView currentTimeView;

	private TextView totalTimeView;
	/**
	 * One toast is reused, so a quick series of mode toggles replaces the text instead of queueing
	 * several toasts.
	 */
	private Toast toast = null;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The display rotation recorded in onCreate. The value -1 means it was never read.
     */
    private int lastRotation = -1;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheStore cacheStore;

    /**
     * Builds the share text. For example, title "Canto", artist "X", no album and year "2001" give
     * "Canto (X, 2001)". With only album "B" and year "2001" the result is "Canto (B, 2001)". A
     * remote item then gets a space and its URL appended. With no title the URL alone is used,
     * without metadata. A null item yields an empty title. A non-empty title is wrapped in
     * R.string.listening_to; an empty one is returned as "", so callers fall back to the app name.
     */
    private String getListeningText(AudioItem item) {
        String iTitle;
        if (item != null) {
            iTitle = item.title;
            if (iTitle == null || iTitle.length() <= 0) {
                String iUrl = item.uri;
                if (iUrl != null && iUrl.length() > 0) {
                    iTitle = item.uri;
                } else {
                    iTitle = "";
                }
            } else {
                String iArtist = item.artist;
                String iAlbum = item.album;
                String iYear = item.year;
                boolean hasArtist = iArtist != null && iArtist.length() > 0;
                boolean hasAlbum = iAlbum != null && iAlbum.length() >0;
                boolean hasYear = iYear != null && iYear.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    iTitle = iTitle + " (";
                    if (hasArtist) {
                        iTitle = iTitle + iArtist;
                        if (hasAlbum) {
                            iTitle = iTitle + ", " + iAlbum;
                        }
                        if (hasYear) {
                            iTitle = iTitle + ", " + iYear;
                        }
                    } else {
                        if (hasAlbum) {
                            iTitle = iTitle + iAlbum;
                            if (hasYear) {
                                iTitle = iTitle + ", " + iYear;
                            }
                        } else if (hasYear) {
                            iTitle = iTitle + iYear;
                        }
                    }
                    iTitle = iTitle + ")";
                }
                if (item.isRemote()) {
                    if (iTitle.length() > 0) {
                        iTitle = iTitle + " ";
                    }
                    iTitle = iTitle + item.uri;
                }
            }
        } else {
            iTitle = "";
        }
        String listeningTo = iTitle.length() > 0 ? getString(R.string.listening_to, iTitle) : "";
        return listeningTo;
    }

    /**
     * The request is stored first so that the dialog listeners and onRequestPermissionsResult can
     * finish it. With storage permission already granted, setItemAs runs at once; for example,
     * code 2 and row 5 give setItemAs(5, TYPE_NOTIFICATION), after which the pending pair is
     * cleared. Otherwise a rationale dialog or the system prompt is shown.
     */
    private void requestWriteStorage(final int requestCode, int index)
    {
        pendingType = requestCode;
        pendingItem = index;

        int writeExternalStoragePermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writeExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only after the user has already refused once. Its OK
            // button leads to the same system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String permissionText = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingItem = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType is passed as the request code. It still equals
                                // requestCode unless another request replaced it while the dialog
                                // was open.
                                ActivityCompat.requestPermissions(Audio203544.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            default:
                                pendingType = -1;
                                pendingItem = -1;
                                break;
                        }
                    }
                };
                // Dismissing the dialog with the back key counts as a refusal and drops the
                // pending request.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingItem = -1;
                    }
                };
                showConfirmDialog(permissionText, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // The permission is already held, so the request code maps straight to the matching
            // RingtoneManager type.
            switch (requestCode) {
                case Audio203544.REQUEST_RINGTONE_FILE_WRITE:
                    setItemAs(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case Audio203544.REQUEST_NOTIFICATION_SOUND_FILE_WRITE:
                    setItemAs(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case Audio203544.REQUEST_ALARM_SOUND_FILE_WRITE:
                    setItemAs(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingItem = -1;
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions are ignored, for example -1 when the adapter reports no position.
        if (position >= 0) {
            playTrack(position);
            Audio203544.getEventName();
            getActivityTitleForAnalytics();
        }
    }

    private void loadPlaylist(long maxAgeMillis)
    {
        // Asks the manager to load the saved JSON playlist if it is no older than maxAgeMillis.
        // The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent iPlaylistManagerIntent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203544.PlaylistManager.action.LOAD",
                null, this, Audio203544_PlaylistManager.class);
        iPlaylistManagerIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME",
                "Audio203544_playlist.json");
        iPlaylistManagerIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(iPlaylistManagerIntent);
    }

    private void refreshList() {
        if (recyclerView != null) {
            // The adapter is created once. Later calls only swap its playlist, which keeps the
            // existing view holders.
            if (recyclerView.getAdapter() == null) {
                // context, click listener, context menu listener, playlist, row layout
                recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio203544));
            } else {
                AudioListAdapter listAdapter = (AudioListAdapter)recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.setPlaylist(playlist);
                }
            }
            // Restores the scroll position that saveListState stored under listIndex, or the top
            // row when there is none.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int iListIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(iListIndex);
                }
            }
            // This is the same autoplay decision as in onServiceConnected, made by whichever of
            // the two first has both a playlist and a bound service. Clearing the flag makes it
            // happen only once: a stopped service, or one paused on a different list, starts track
            // 0, while one paused on this list is left alone.
            if (needsInitialLoad && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                needsInitialLoad = false;
            }
        }
    }

    private void requestSave()
    {
        Intent iPlaylistManagerIntent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203544.PlaylistManager.action.SAVE",
                null, this, Audio203544_PlaylistManager.class);
        iPlaylistManagerIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME",
                "Audio203544_playlist.json");
        // The intent carries only the file name, so the playlist itself is handed over through the
        // manager's static slot before the service starts.
        Audio203544_PlaylistManager.setCurrentPlaylist(playlist);
        startService(iPlaylistManagerIntent);
    }

    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // The item is read from the adapter rather than from the playlist, so without an installed
        // adapter nothing plays. recyclerView must already be set by onCreate.
        AudioListAdapter listAdapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem iCurrentItem = null;
        if (listAdapter != null) {
            iCurrentItem = (AudioItem)listAdapter.getItem(trackIndex);
        }
        if (iCurrentItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            // Autoplay is turned off before the explicit play action, so the service plays the
            // requested index.
            audioService.setAutoPlay(false);
            Intent playAudioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playAudioIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.TRACK_INDEX", trackIndex);
            startService(playAudioIntent);
            // Clearing the cached view makes the next updateControls write the service's
            // now-playing text, because it sets the title only when this view is null.
            trackTitleView = null;
            // When the service is not bound yet, the play intent doubles as the bind intent, and
            // onServiceConnected runs updateControls afterwards.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playAudioIntent, playlistConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // The group id chosen here selects the action in onContextItemSelected, and the item id
        // carries the row position. For example, share on row 3 arrives as group 4 with item id 3.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices that report a phone type, matching the
            // check made again in setItemAs.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
	protected String getActivityTitleForAnalytics()
	{
        return getString(R.string.Audio203544_activity_title);
	}

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

	/**
	 * Both indicators reflect the stored preferences, not the playlist fields.
	 */
	private void refreshIndicators()
	{
        updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

    /**
     * Resolves the shuffle mode from the preferences file, with SEQUENTIAL as the default when
     * nothing is stored.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = this.getSharedPreferences(Audio203544.PREFS_FILENAME, Context.MODE_PRIVATE);
        if (settings != null) {
            mode = Playlist.ShuffleMode.valueOf(settings.getString(
                    Audio203544.PREF_SHUFFLE_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        // Since getString has a default, mode is null only when no preferences object was
        // returned. Only then do the playlist, the service and SEQUENTIAL serve as fallbacks, in
        // that order.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Works like getShuffleMode, with OFF as the default and the same fallback order.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = this.getSharedPreferences(Audio203544.PREFS_FILENAME, Context.MODE_PRIVATE);
        if (settings != null) {
            mode = Playlist.RepeatMode.valueOf(settings.getString(
                    Audio203544.PREF_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private void saveListState()
	{
        if (layoutManager != null) {
            // The first fully visible row is stored, and INVALID_POSITION becomes 0, so the
            // restore in refreshList always scrolls to a real index.
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == AdapterView.INVALID_POSITION) {
                listPosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listPosition);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns or before an expansion starts.
                    prefsEditor.commit();
                }
            }
        }
	}

    /**
     * This is the gate for most playback UI. It is true only when a service is bound, a playlist
     * exists, and the service's list isSameAs this one.
     */
    private boolean isPlaylistActive()
    {
        boolean isActive = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
        return isActive;
    }

    @Override
	protected boolean isParentReachable()
	{
		// The result comes from the shared static checker for this activity and the given style
		// name.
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
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Reports whether the cache service's path for the URL exists on disk. It is false when the
	 * cache service is unbound or the URL is null or empty.
	 */
	private boolean hasCachedFile(final String url)
	{
		boolean fileExists = false;
		if (cacheService != null && url != null && url.length() > 0) {
			String mediaPath = cacheService.getPath(url);
			File mediaFile = new File(mediaPath);
			if (mediaFile.exists()) {
				fileExists = true;
			}
		}
		return fileExists;
	}

    /**
     * True for a non-null URL that differs from the last failed one. If lastBadHtml is "u1", then
     * "u1" gives false and no new statistics request is made, while "u2" gives true.
     */
    private boolean isNewBadHtml(String url)
	{
		if (url != null && !url.equals(lastBadHtml)) {
			return true;
		} else {
			return false;
		}
	}

    /**
     * The value -1 means no swatch colour is available, so the accent falls back to the toolbar
     * theme's text colour. A theme that cannot be resolved keeps the previous accent.
     */
    private void applyColors(int newColor)
	{
		if (newColor != -1) {
			accentColor = newColor;
		} else {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		// Mode icons use a muted variant of the accent derived from the toolbar theme. The
		// indicator updaters switch an icon to the full accent when its mode is on.
		iconColor = accentColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
		}
		// Transport buttons, the title and both time texts take the full accent colour. Each view
		// is looked up by id and skipped when it is missing from the layout.
		ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleTextView = (TextView)findViewById(R.id.track_title);
		if (titleTextView != null) {
			titleTextView.setTextColor(accentColor);
		}
		TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
		if (currentTimeTextView != null) {
			currentTimeTextView.setTextColor(accentColor);
		}
		ImageView prevImage = (ImageView)findViewById(R.id.prev);
		if (prevImage != null) {
			prevImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImage = (ImageView)findViewById(R.id.next);
		if (nextImage != null) {
			nextImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			shuffleImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			repeatImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
		if (totalTimeTextView != null) {
			totalTimeTextView.setTextColor(accentColor);
		}
	}

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                    DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by the which argument. The
        // cancel listener covers dismissal by the back key or by touching outside.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private boolean canWriteSettings()
    {
        // Before API 23 permission to write system settings came with the install, so this check
        // is always true there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony()
    {
        TelephonyManager telManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having telephony. Only an explicit
        // PHONE_TYPE_NONE counts as a device without a phone.
        boolean hasTel = telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasTel;
    }

    private void startRefreshAnimation() {
        // The menu item may not exist yet when an expansion starts from onCreate or onRestart. The
        // flag then postpones the spinner until onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        // The flag is cleared even without a menu item, so a spinner deferred earlier is not
        // started later.
        startProgressWhenReady = false;
    }

    private void requestWriteSettings(final int requestCode, int index)
    {
        // The full path for a sound slot on API 23 and later without settings access is: this
        // dialog, then the system settings screen, then onActivityResult with code 50, then
        // requestWriteStorage, then setItemAs.
        pendingType = requestCode;
        pendingItem = index;

        String permissionText = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingItem = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the app's own write-settings page. The result arrives in
                        // onActivityResult under request code 50.
                        Intent writeSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package in this URI must match the app's package, or the settings
                        // screen opens for a different app.
                        writeSettings.setData(Uri.parse("package:com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567"));
                        startActivityForResult(writeSettings, 50);
                        break;
                    default:
                        pendingType = -1;
                        pendingItem = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingItem = -1;
            }
        };
        showConfirmDialog(permissionText, clickListener, cancelListener);
    }

    /**
     * Returns false and does nothing else. Callers ignore the result.
     */
    private static boolean startResumePending()
    {
        return false;
    }

    /**
     * Returns true and does nothing else.
     */
    private static boolean startTrackResumed()
    {
        return true;
    }

    /**
     * Returns true and does nothing else.
     */
    private static boolean startPlayResumed()
    {
        return true;
    }

    /**
     * Returns false with no other effect. onServiceConnected passes this result to setAutoPlay, so
     * autoplay is set to false there.
     */
    private static boolean startCacheSync()
    {
        return false;
    }

    private void syncPlaylistWithService(Playlist iPlaylist)
    {
        // Both callers assign the field before calling, so playlist and iPlaylist are the same
        // object here. If the service has no list, the service is simply pointed at iPlaylist.
        if (audioService != null && iPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service already holds this very object, only the playback state is
                // copied.
                if (!servicePlaylist.equals(playlist)) {
                    // A service playing an unrelated list is left untouched, and the method
                    // returns without handing it this playlist.
                    if (!servicePlaylist.isSameAs(iPlaylist)) {
                        return;
                    }
                    // The service's current index is kept only if it still points at the service's
                    // current item. Otherwise the item is looked up in the new list, first by
                    // equality and then by URI.
                    int updatedCurrentIndex = servicePlaylist.getCurrentIndex();
                    // For example, if the service's copy is at index 4 while its current item's
                    // URI sits at index 6 of the new list, index 6 becomes current.
                    if (updatedCurrentIndex == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(updatedCurrentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem serviceCurrentItem = audioService.getCurrentItem();
                        if (serviceCurrentItem != null) {
                            updatedCurrentIndex = iPlaylist.indexOf(serviceCurrentItem);
                            if (updatedCurrentIndex == -1) {
                                updatedCurrentIndex = iPlaylist.indexOfUri(serviceCurrentItem.uri);
                            }
                        } else {
                            updatedCurrentIndex = -1;
                        }
                    }
                    // An index that was not found (-1) or is out of range leaves the new list's
                    // current index unchanged.
                    if (iPlaylist.isValidIndex(updatedCurrentIndex)) {
                        iPlaylist.setCurrentIndex(updatedCurrentIndex);
                    }
                }
                // The list records the service's playback state, and saveListState later persists
                // it as playerState.
                iPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(iPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * statusText is updated even when the view is missing, so the saved state still holds the
     * latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The view is looked up on first use and cached.
     */
    private void setCurrentTimeText(String timeString)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTimeText(String timeString)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private void expandPlaylist()
    {
        // The manager expands a list from the four array resources, saves it as JSON, and answers
        // with PLAYLIST_EXPANDED or ERROR.
        Intent expandIntent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203544.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio203544_PlaylistManager.class);

        // An empty playlist is built with the same key as the one built directly in onCreate. It
        // carries the stored modes and this class name, and is handed to the manager through its
        // static slot.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio203544/playlist_678891_341420_203544";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio203544_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio203544_track_files);
        expandIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio203544_track_titles);
        expandIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio203544_track_descriptions);
        expandIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio203544_track_types);

        expandIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME",
                "Audio203544_playlist.json");
        // Because the manager saves after expanding, the EXPANDED branch of the receiver does not
        // ask for a save again.
        expandIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);
        // The refresh spinner runs until the receiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING
        // status.
        startRefreshAnimation();
    }

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio203544_activity_title);

        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout.
            // onToolbarSwatchReady later looks up R.id.music_controls and casts it to
            // LinearLayout.
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields, because updatePlayPauseButtons switches
        // their visibility on every state change.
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

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler view is required by this layout. Later code uses it without null checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up only once per instance, and reused by the share fallbacks.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean trackInfoPending = false;

        // Restores the track info dialog state. trackInfoPending is true when a metadata request
        // or the info dialog was active, which makes the load below use a max age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = trackInfoItem != null || showingTrackInfo;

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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingType = savedInstanceState.getInt("PendingType", -1);
            pendingItem = savedInstanceState.getInt("PendingItem", -1);
        }

        // Only a fresh start may autoplay track 0. A recreation keeps whatever the service is
        // doing.
        boolean initialStart = savedInstanceState == null;

        needsInitialLoad = initialStart;

        // When the manager is already loading, for example one started before a recreation, no
        // second request is sent and its broadcast will deliver the list.
        if (!Audio203544_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio203544_track_types,
                    R.array.Audio203544_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L); // one day
            } else {
                // A playlist that is not expandable is built in memory at once and never goes
                // through the manager. The service receives it when it connects.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio203544/playlist_678891_341420_203544";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Audio203544_track_files,
                        R.array.Audio203544_track_titles,
                        R.array.Audio203544_track_descriptions,
                        R.array.Audio203544_track_types);
                resourceBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // A recreated instance keeps its restored flags. Only a fresh start computes whether
            // the refresh action is needed.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio203544_track_types,
                        R.array.Audio203544_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Resumes the spinner for an expansion that is still running, or postpones it until
            // the menu exists.
            if (Audio203544_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The rotation is read once and kept in lastRotation.
        Display iDisplay = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (iDisplay != null) {
            lastRotation = iDisplay.getRotation();
        }

        // Theme colours are applied first, and onToolbarSwatchReady later repaints the controls
        // with the swatch colours.
        applyColors(-1);
	}

	/**
	 * Starts the controller that toggles the current time text while playback is paused.
	 */
	private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
	}

    /**
     * Restoring VISIBLE is needed because the blink may have stopped while the text was hidden.
     * Nothing happens until the time view has been looked up.
     */
    private void stopBlinking() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * The permission callback does not carry the row, so the row comes from pendingItem, which is
	 * saved across recreation.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode) {
			case Audio203544.REQUEST_RINGTONE_FILE_WRITE:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAs(pendingItem, RingtoneManager.TYPE_RINGTONE);
                }
				break;
            case Audio203544.REQUEST_NOTIFICATION_SOUND_FILE_WRITE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAs(pendingItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case Audio203544.REQUEST_ALARM_SOUND_FILE_WRITE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAs(pendingItem, RingtoneManager.TYPE_ALARM);
                }
                break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
        }
        // The pending request is cleared for every code, whether it was granted, refused or
        // unknown.
        pendingType = -1;
        pendingItem = -1;
	}

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// still here after switching back from the settings menu
		if (requestCode == 50) {
            // Code 50 is the settings screen opened by requestWriteSettings. With access granted
            // the stored request continues to the storage permission step, and without it the
            // request is dropped.
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingItem != -1) {
                    requestWriteStorage(pendingType, pendingItem);
                }
            } else {
                pendingType = -1;
                pendingItem = -1;
            }
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

	/**
	 * Runs a series of checks, each of which ends with a toast on failure: storage mounted, a
	 * playlist present, a valid row, a track that is not a live stream, and a phone for ringtones.
	 * Only then is SetRingtoneService asked to install the track.
	 */
	private void setItemAs(int itemIndex, int type) {
		String extState = Environment.getExternalStorageState(); // check for external media
		if (Environment.MEDIA_MOUNTED.equals(extState)) {
			if (playlist != null) {
				AudioItem iItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
				if (iItem != null) {
					if (iItem.type.isLive()) {
						Toast.makeText(Audio203544.this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						// Ringtones need a phone type, while notification and alarm sounds can be
						// set without one.
						Toast.makeText(Audio203544.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// The service gets the item, the playlist folder and the RingtoneManager
						// type. Its outcome comes back through the SetRingtoneReceiver broadcasts.
						Intent iSetRingtoneIntent = new Intent(Audio203544.this, SetRingtoneService.class);
						iSetRingtoneIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.AUDIO_ITEM", iItem);
						iSetRingtoneIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						iSetRingtoneIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.RINGTONE_TYPE", type);
						this.startService(iSetRingtoneIntent);
					}
				} else {
					Toast.makeText(Audio203544.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio203544.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio203544.this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used in this class are accepted. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled;
		int index = item.getItemId();
		// The item id is the row position set in onCreateItemContextMenu, and the group id picks
		// the action. Each matched group returns true, and unknown groups go to super.
		if (index != AdapterView.INVALID_POSITION) {
			switch (item.getGroupId()) {
				case 1:
					if (ringtoneAllowed) {
                        // On API 23 and later, permission to write system settings is obtained
                        // before the storage permission.
                        if (canWriteSettings()) {
                            requestWriteStorage(REQUEST_RINGTONE_FILE_WRITE, index);
                        } else {
                            requestWriteSettings(REQUEST_RINGTONE_FILE_WRITE, index);
                        }
					}
					break;
				case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestWriteStorage(REQUEST_NOTIFICATION_SOUND_FILE_WRITE, index);
                        } else {
                            requestWriteSettings(REQUEST_NOTIFICATION_SOUND_FILE_WRITE, index);
                        }
                    }
					break;
				case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestWriteStorage(REQUEST_ALARM_SOUND_FILE_WRITE, index);
                        } else {
                            requestWriteSettings(REQUEST_ALARM_SOUND_FILE_WRITE, index);
                        }
                    }
					break;
				case 4:
                    // Shares the row's listening text. When that text is empty, the app name is
                    // shared instead.
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem iItem = playlist.getItem(index);
                            if (iItem != null) {
                                String iListeningText = getListeningText(iItem);
                                if (iListeningText.length() == 0) {
                                    iListeningText = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appNameId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, iListeningText);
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
				case 6:
                    // The item is stored before showDialog, because onPrepareDialog reads
                    // trackInfoItem to start the metadata load.
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            trackItem.type.isLive();
                            trackInfoItem = trackItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
					break;
				// Group 11 downloads and then plays, while group 12 only downloads. Both call the
				// cache service directly when it is bound and otherwise start it with a DOWNLOAD
				// intent. Live or non-downloadable items are skipped.
				case 11:
                    if (playlist != null) {
                        AudioItem iItem = playlist.getItem(index);
                        if (iItem != null && iItem.isDownloadable() && !iItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(iItem.uri, false, true);
                            } else {
                                Intent iAudioCacheIntent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                iAudioCacheIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FROM_URI", iItem.uri);
                                iAudioCacheIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.AUTOPLAY", true);
                                startService(iAudioCacheIntent);
                            }
                            Audio203544.getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
					break;
				case 12:
                    if (playlist != null) {
                        AudioItem iItem = playlist.getItem(index);
                        if (iItem != null && iItem.isDownloadable() && !iItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(iItem.uri, false, false);
                            } else {
                                Intent iAudioCacheIntent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                iAudioCacheIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FROM_URI", iItem.uri);
                                iAudioCacheIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.AUTOPLAY", false);
                                startService(iAudioCacheIntent);
                            }
                        }
                    }
					break;
				// Cancelling a download needs the bound cache service. Without it nothing happens.
				case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem iItem = playlist.getItem(index);
                        if (iItem != null) {
                            cacheService.cancelDownload(iItem.uri);
                        }
                    }
					break;
                case 14:
                    playTrack(index);
                    Audio203544.getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(index);
                    Audio203544.getEventName();
                    getActivityTitleForAnalytics();
					break;
                // Pause, in group 16, and stop, in group 17, apply only when the row is the
                // current track of the list the service is playing.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
					break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
					break;
                // For the current row, playback seeks to 0 and the cached size is reset. For any
                // other row only the size is reset, and only when the cache service is bound. A
                // row redraw follows either change.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean updated;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setSize(playlist.getUri(index), 0);
                            }
                            updated = true;
                        } else if (cacheService != null) {
                            cacheService.setSize(playlist.getUri(index), 0);
                            updated = true;
                        } else {
                            updated = false;
                        }
                        if (updated) {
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
                        AudioItem iItem = playlist.getItem(index);
                        if (iItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(iItem.uri);
                            } else {
                                Intent iAudioCacheIntent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                iAudioCacheIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FROM_URI", iItem.uri);
                                startService(iAudioCacheIntent);
                            }
                        }
                    }
					break;
                default:
					return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
            handled = super.onContextItemSelected(item);
        }
		return handled;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				// The inflated view is kept so that onPrepareDialog can fill it each time the
				// dialog is shown.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}

				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				
				}).create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				// An indeterminate progress dialog is shown while metadata loads. onPrepareDialog
				// starts the actual load.
				ProgressDialog progressTrackInfo = new ProgressDialog(this);
				dialog = progressTrackInfo;
				progressTrackInfo.setMessage(getString(R.string.getting_track_info));
				progressTrackInfo.setIndeterminate(true);
				progressTrackInfo.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// removeDialog discards the cached dialog, so the next showDialog builds a
						// fresh one and its onPrepareDialog starts a new load.
						if (trackInfoLoader != null) {
							trackInfoLoader.cancel(true);
							trackInfoLoader = null;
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

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The loader is cancelled so its callback cannot reach a destroyed activity's dialogs.
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		trackInfoItem = null;
        audioService = null;
    }

	@Override
	protected void onPause()
	{
		super.onPause();
        // The scroll position and playback snapshot are saved whenever the screen leaves the
        // foreground.
        saveListState();
        retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id) {
            case DIALOG_TRACK_INFO:
				// Each section (artist, album, year, stream statistics, description) shows its
				// heading, divider and text only when the text is non-empty. After fillTrackInfo
				// has run, artist, album and year are empty strings, so those sections are hidden.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleView.setText(trackInfoTitle);
						} else {
							titleView.setText(getString(R.string.track_has_no_title));
						}
					}
					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistView != null) {
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}
						if (artistView != null) {
							artistView.setVisibility(View.GONE);
						}
					}
					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumView != null) {
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}
						if (albumView != null) {
							albumView.setVisibility(View.GONE);
						}
					}
					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearView != null) {
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}
						if (yearView != null) {
							yearView.setVisibility(View.GONE);
						}
					}
					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastView != null) {
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (shoutcastView != null) {
							shoutcastView.setVisibility(View.GONE);
						}
					}
					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (descriptionView != null) {
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);
							// The scroll is posted so that it runs after the new text has been
							// laid out. Scrolling earlier would be clamped to the old content
							// height.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.GONE);
						}
						if (descriptionView != null) {
							descriptionView.setVisibility(View.GONE);
						}
					}
				}
				break;
            case DIALOG_GETTING_TRACK_INFO:
                // The item is read from the field, and this method then picks a loader by item
                // kind. Live streams request server statistics, assets are read through a file
                // descriptor, and anything else is read by path.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLive()) {
                        // A URL whose statistics failed last time goes straight to the dialog with
                        // empty info, which avoids another failing request.
                        if (isNewBadHtml(item.uri)) {
                            trackInfoItem = item;
                            TrackLoader.LoadListener iShoutcastListener = new TrackLoader.LoadListener() {
                                @Override
                                public void onLoaded(TrackInfo2 trackInfo) {
                                    showTrackInfo(item, trackInfo);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // The failed URL is remembered before the dialog is shown, so
                                    // reopening info for the same stream skips the request.
                                    lastBadHtml = url;
                                    showTrackInfo(item, TrackInfo2.empty());
                                }
                            };
                            TrackLoader shoutcastTask = new TrackLoader(iShoutcastListener);
                            trackInfoLoader = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        TrackInfoListener iMetadataListener = new Audio203544TrackInfoListener(this, item);
                        if (item.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(iMetadataListener);
                            trackInfoLoader = assetTask;
                            try {
                                String audioPath = item.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                // The playlist folder is prefixed when it is set. For example,
                                // folder "audio" and uri "a.mp3" open "audio/a.mp3".
                                String fileName = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + audioPath : audioPath;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // Opening the asset failed. The request is cleared and the
                                // progress dialog is removed on a later message-loop turn, not
                                // inside onPrepareDialog.
                                trackInfoLoader = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            FileMetadataTask fileTask = new FileMetadataTask(iMetadataListener);
                            trackInfoLoader = fileTask;
                            fileTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to load, for example after a recreation where none was saved,
                    // the progress dialog is removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
				break;
		}
	}

	private void fillTrackInfo(AudioItem audioItem, TrackInfo2 trackInfo) {
		// Without statistics the dialog shows the item's own title, and the statistics text is
		// empty.
		if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
			trackInfoTitle = audioItem.title;
			trackInfoShoutcast = "";
		} else {
			String iLineFeed = System.getProperty("line.separator");
			if (trackInfo.getSongTitle().length() > 0) {
				// The streamed song title is placed below the item title, separated by a blank
				// line.
				trackInfoTitle = audioItem.title + iLineFeed + iLineFeed + trackInfo.getSongTitle();
			} else {
				trackInfoTitle = audioItem.title;
			}
			// The statistics go on five lines: online or offline status, current and unique
			// listeners, peak listeners, maximum listeners, and bitrate.
			trackInfoShoutcast = new StringBuilder()
				.append(trackInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
				.append(iLineFeed)
				.append(getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)))
				.append(iLineFeed)
				.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)))
				.append(iLineFeed)
				.append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)))
				.append(iLineFeed)
				.append(getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate)))
				.toString();
		}
		
		// These three are always cleared, which hides their sections in the info dialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		
		trackInfoDescription = audioItem.description;
	}

	void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
		// The fields are cleared on the calling thread, so a save during the hand-off does not
		// restart the finished request.
		trackInfoLoader = null;
		trackInfoItem = null;

		// The dialog work is posted to the UI thread, because loader callbacks may arrive
		// elsewhere.
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Dismiss the progress dialog
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// Fill the track info text
					fillTrackInfo(audioItem, trackInfo);
					// Show the track info dialog
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewBadHtml(audioItem.uri);
				}
			});
		}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
        // Only expandable lists are refreshed on return. If the manager reports EXPANDED the list
        // is expanded again, and if it reports SAVED the file is reloaded with a one-day maximum
        // age.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio203544_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change. onPause resets
		// the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// A non-null item means a metadata load was in progress. onCreate sees it and sets
		// trackInfoPending.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is open. Otherwise no
		// value is written, and onCreate defaults to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View shoutcastScrollView = trackInfoView.findViewById(R.id.scrollview);
			if (shoutcastScrollView != null) {
				trackInfoScrollY = shoutcastScrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// These keys must match the ones read in onCreate.
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
		outState.putInt("PendingType", pendingType);
		outState.putInt("PendingItem", pendingItem);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

        // The stored play mode is reloaded each time the screen becomes visible.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The START action binds and creates the service. onServiceConnected then completes the
        // setup.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent iPlaylistServiceIntent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.audio.action.START",
                    null, this, AudioService.class);
            iPlaylistServiceIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.PLAYER_TYPE", 0);

            bindService(iPlaylistServiceIntent, playlistConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers are registered here and unregistered in onStop, so broadcasts reach the
        // screen only while it is visible.
        if (audioServiceReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.STATE_CHANGED");
            iFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, iFilter);
            }
        }

		if (ringtoneReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, iFilter);
            }
		}

        if (playlistReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203544.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203544.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203544.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203544.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203544.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, iFilter);
            }
        }

        // The service is usually not bound yet at this point, in which case the seek bar is
        // disabled until onServiceConnected calls updateControls again.
        updateControls();
    }

	@Override
	protected void onStop()
	{
		super.onStop();

        // An expandable list is saved on every stop unless the manager is already saving.
        if (playlistExpandable && !Audio203544_PlaylistManager.isSaving(this)) {
            requestSave();
        }

        // Cancelling makes the loop in doInBackground stop at the next row.
        if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Both flags are reset so that the next onStart binds again.
		if (serviceBound || serviceBinding) {
            unbindService(playlistConnection);
			serviceBound = false;
            serviceBinding = false;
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

        // The cached views are dropped and looked up again after a restart. Receiver code checks
        // seekBar for null in the meantime.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		// A background colour of -1 means none was found, and the controls keep their background.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		// A textColor of -1 makes applyColors fall back to the toolbar theme.
		applyColors(textColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

    private void updateControls() {
        // The seek bar is looked up again on every call, since onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
            // The seek bar is enabled only when the service is playing this list. Otherwise it is
            // disabled and keeps its listener and position.
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
					// The title is written here only when the cached view is null, which playTrack
					// and onStop arrange.
					if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
					}
                    int currentPosition = audioService.getPosition();
                    // A position of -1 shows as 0 and "0:00". The same applies to the total time.
                    if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int totalDuration = audioService.getDuration();
					if (totalDuration != -1) {
						setTotalTimeText(TimeFormatter.format(totalDuration));
					} else {
						setTotalTimeText("0:00");
					}
                    // While playing, progressUpdater refreshes position and time once a second,
                    // and it reposts itself until playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is installed on every call. A user drag seeks only when this list
				// is active, but it always updates the time text.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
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
            } else {
                seekBar.setEnabled(false);
            }
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
        // Playback counts only for this list, so if the service plays another list, the play
        // button shows.
        boolean isPlaying = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
		}
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
			} else {
                playButton.setVisibility(View.VISIBLE);
			}
		}
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

	private void resetSeekBar()
	{
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
        setCurrentTimeText("0:00");
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is forced into the toolbar with its icon. When sharing is off, the item
        // is removed instead.
        if (showShareButton) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists. A spinner that was requested earlier
        // starts now that the item exists.
        if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
        Intent intent;
		switch (item.getItemId()) {
            // The scroll position is saved before expanding, so refreshList can restore it when
            // the new list arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                Audio203544.getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent playAudioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playAudioIntent);
                }
				handled = true;
				break;
            // The shuffle cases leave handled false, so after the change the item is also passed
            // to super.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // The repeat cases count as handled only when a playlist exists. Otherwise the item
            // goes to super.
            case R.id.repeat_mode_off:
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
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
				break;
            // The service's now-playing text is preferred, with the no-track text treated as none,
            // and a remote item's URL is appended. Without a service track, the playlist's current
            // item is used, and the app name is the final fallback.
            case R.id.share:
                String listeningTo = "";
                if (audioService != null && audioService.hasTrack()) {
                    String iTitle = audioService.getNowPlayingText();
                    if (iTitle != null && iTitle.length() > 0 && !iTitle.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, iTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (listeningTo.length() > 0) {
                            listeningTo = listeningTo + " ";
                        }
                        listeningTo = listeningTo + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = getListeningText(playlist.getCurrentItem());
                }

                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to,
                            AppInfo.getAppName(Audio203544.this, appNameId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);
                handled = true;
                break;
		}
		return handled ? handled : super.onOptionsItemSelected(item);
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeMenu != null) {
                int shuffleModeMenuId;
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                switch (mode) {
                    case SEQUENTIAL:
                        shuffleModeMenuId = R.id.shuffle_mode_off;
                        break;
                    default:
                        shuffleModeMenuId = R.id.shuffle_mode_on;
                        break;
                }
                MenuItem shuffleItem = shuffleModeMenu.findItem(shuffleModeMenuId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeMenu != null) {
                int repeatModeMenuId;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ALL_TRACKS:
                        repeatModeMenuId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatModeMenuId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        repeatModeMenuId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatItem = repeatModeMenu.findItem(repeatModeMenuId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        // The activity's playlist is reshuffled when shuffle is turned on, so the list order
        // changes at once.
        if (playlist != null) {
            // Set the playlist mode internally to ensure the current list is randomized
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ?
                audioService.getPlaylist() :
                null;
        // The service's list is shuffled only when it is a different object. When both refer to
        // the same list, the shuffle above already covered it.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.equals(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        // The indicator updates and the mode is committed to preferences, which getShuffleMode
        // reads on the next toggle.
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getSharedPreferences(Audio203544.PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(Audio203544.PREF_SHUFFLE_MODE, shuffleMode.name());
                prefsEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        // The service is told first through its own setter, and then the activity's playlist is
        // updated, so both agree.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences(Audio203544.PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(Audio203544.PREF_REPEAT_MODE, repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // Repeat-one uses its own icon in the accent colour. Repeat-all uses the plain icon in
            // the accent colour, and off uses the plain icon in the muted icon colour.
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // When shuffle is on, the current drawable is only tinted with the accent. When it is
            // off, the default shuffle icon is set in the muted icon colour.
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

	private void showToast(String message)
	{
		if (message != null && message.length() > 0) {
			// The toast is created lazily, once, and its text is replaced on each call.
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
     * Completes the setup once the player service is bound: it refreshes the controls, resumes
     * blinking for a paused list, reconciles the playlists, decides the initial autoplay and
     * repaints the mode indicators.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName component, IBinder binder) {
            // The binder holds a reference to the service, which becomes the shared audioService
            // field.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            updateControls();
            startResumePending();

            // A service paused on this list starts the blinking time text right away.
            if (isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service has no list yet, hand it this one; if it holds the same list, adopt the service's copy
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's copy means the activity and the service then share
                    // one playlist object, so index and mode changes made through either one are
                    // seen by both.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(startCacheSync());
                        startCacheSync();

                        AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service holding an empty list or no list at all receives this activity's
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(startCacheSync());
                }
                startCacheSync();

                // On a fresh start, track 0 plays once the service is bound and a playlist exists,
                // under the same conditions as in refreshList.
                if (needsInitialLoad) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(0);
                    }
                    needsInitialLoad = false;
                }
            }
            refreshIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName component) {
            serviceBound = false;
        }
    };

	/**
	 * Once connected, the cache service switches to this activity's cache file before any sync.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName component, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
            cacheService.switchCache("Audio203544_cache.dat");
            startCacheSync();
        }

		@Override
		public void onServiceDisconnected(ComponentName component) {
			cacheBound = false;
			cacheStore = null;
			startCacheSync();
		}
	};

    // Toggles the current time text while playback is paused
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each call flips visibility, so repeated calls alternate between hidden and shown.
            // Starting from false, the first call hides the text and the second shows it again.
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

    @Override
	public void onClick(View view)
	{
		// The play button hands the service this playlist and the current index, or 0 when there
		// is no playlist.
		if (view == null) {
			return;
		}
		final int id = view.getId();
		if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playAudioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playAudioIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playAudioIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.PLAYER_TYPE", 0);
                startService(playAudioIntent);
                Audio203544.getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent playAudioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(playAudioIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
				Intent playAudioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(playAudioIntent);
			}
        } else if (id == R.id.prev) {
            // While the service plays this list, previous and next go to the service. Otherwise
            // only the local current index moves and the rows are redrawn, with no playback.
            if (isPlaylistActive()) {
                Intent playAudioIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(playAudioIntent);
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                Intent playAudioIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(playAudioIntent);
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
            // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode, and shows a
            // toast for the new state.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
            // each step.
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

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Updates the seek bar and time text from the service, and reposts itself a second
			// later only while playing. Once playback pauses or the seek bar is gone, the chain
			// ends until updateControls starts it again.
			if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					startResumePending();
				}
			}
		}
	};

}
