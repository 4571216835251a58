/*
 * Shows a list of audio tracks in a RecyclerView and controls playback through a bound
 * AudioService with play, pause, previous, next, seek, shuffle and repeat controls. The playlist
 * is either built at once from resource arrays or, when Playlist.isExpandable says so, loaded or
 * expanded by Audio203571_PlaylistManager, whose broadcasts PlaylistManagerReceiver turns into a
 * new playlist, a refreshed adapter and a synced service. AudioServiceReceiver updates the title,
 * seek bar, play and pause buttons and the blinking time from service broadcasts, but only while
 * the service is playing this activity's playlist. A row's context menu opens a track info dialog
 * filled by background loaders, sets a track as ringtone, notification or alarm sound after
 * permission checks, shares text, or drives cache downloads. Shuffle and repeat modes persist in a
 * named SharedPreferences file, while the list scroll position and current track go to the
 * activity's own preferences.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio203571 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.OnItemContextMenuListener
{
    /**
     * Shared by savePosition, which records the first fully visible row, and refreshList, which
     * scrolls back to that row when the adapter is set or updated.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Stays -1 until onCreate resolves it once through AppInfo.getAppNameId; the share actions use
     * it to fall back to the app name when a track gives no text.
     */
    int appNameId = -1;
    private static boolean firstRun = true;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * True only when onCreate ran without saved state. The first of refreshList or
     * onServiceConnected that has both a playlist and a service decides whether to start track 0,
     * then clears it so that start happens at most once.
     */
    private boolean initialLoad;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected and onStop; updateSeekBar and
     * playTrack read it to decide whether a new bind is needed.
     */
    private boolean serviceBound = false;
    /**
     * Set before bindService so that onStart does not bind a second time while a connection is
     * still pending; onStop clears it together with serviceBound.
     */
    private boolean serviceBindRequested = false;
    /**
     * Taken from the binder's serviceReference in onServiceConnected. It is not cleared by
     * unbinding, only in onDestroy, so each use is guarded by a null check rather than by
     * serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheStore audioCacheStore;
    private boolean cacheServiceBound = false;
    /**
     * Assigned only by cacheServiceConnection. While it is null the download, download-and-play
     * and delete actions send intents to AudioCacheService instead of calling it directly, and
     * cancel-download and replay do nothing with the cache.
     */
    private AudioCacheService audioCacheService;
    /**
     * Cancelled and dropped in onStop, so its background pass stops early at the next item it
     * checks.
     */
    private CacheCheckTask cacheCheckTask;
    /**
     * The four allow flags gate both which context menu entries onCreateItemContextMenu adds and
     * whether onContextItemSelected acts on the chosen entry.
     */
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share item is pinned to the action bar
     * with an icon or removed from the menu.
     */
    private boolean showShareItem = true;
    /**
     * Restored from saved state or recomputed with Playlist.isExpandable; when true, onStop asks
     * the playlist manager to save and onRestart reloads or re-expands.
     */
    private boolean playlistExpandable;
    /**
     * True from the moment showTrackInfo composes the texts until the dialog's OK or cancel; saved
     * across recreation so onPrepareDialog fills the dialog again and onCreate can choose a zero
     * max age.
     */
    boolean showingTrackInfo;
    /**
     * The background loader currently fetching track info, so the progress dialog's cancel and
     * onDestroy can cancel it. It is null when no fetch is running and is cleared by showTrackInfo
     * and by fetch failures.
     */
    TrackInfoLoader trackInfoLoader;
    /**
     * Inflated once in onCreateDialog for dialog 2 and reused by onPrepareDialog to fill the
     * sections and by onSaveInstanceState to read the scroll offset.
     */
    private View trackInfoView;
    /**
     * Set to true when the activity hands over a non-configuration instance and back to false in
     * onPause.
     */
    private boolean retainingConfig;
    /**
     * Lazily looked up views. trackTitleView and seekBar are set to null in onStop and by
     * playTrack so that later calls find them again.
     */
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private TextView timeTotalView;
    private SeekBar seekBar;
    // toggles the visibility of the current time while blinking
    private BlinkController blinkController = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            // Does nothing until setTimeCurrent or stopBlinking has cached the current time view.
            if (timeCurrentView != null)
            {
                if (blinkVisible)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);

                // Flipped after applying, so with blinkVisible starting at false the first tick
                // hides the time, the second shows it, and so on.
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Read and flipped only by the blink runnable; stopBlinking forces the view visible without
     * resetting this flag.
     */
    private boolean blinkVisible = false;
    /**
     * A single Toast created on first use; showToast sets new text on it and shows it again rather
     * than creating another.
     */
    private Toast toast = null;
    /**
     * These start equal and are replaced by applyTheme; they keep this initial value only when
     * applyTheme runs with -1 and no toolbar theme attribute resolves.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * The toolbar refresh item, set in onCreateOptionsMenu only while needRefreshAction holds; it
     * is null before the menu exists or when the item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Set when startRefreshAnimation is called before the refresh item exists, so
     * onCreateOptionsMenu starts the spinner once the item is there; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is set when the playlist is expandable
     * and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * The list shown by the adapter. It can be replaced by the service's own instance in
     * onServiceConnected or by the manager's playlist in PlaylistManagerReceiver, so code keeps
     * reading the field rather than caching it.
     */
    private Playlist playlist;
    /**
     * Replaced on every onStart with PodcastPreferences.getDefaultPlayMode.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * The last text given to setTrackTitle, kept even when no title view exists, and saved so the
     * title survives recreation. Stopped and now-playing handling compare it with the no_track
     * string.
     */
    private String statusText;
    /**
     * Texts of the five sections of the track info dialog, composed by showTrackInfo and saved
     * across recreation; onPrepareDialog hides a section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * A set-as request waiting for a permission. Type 1 is ringtone, 2 notification sound and 3
     * alarm sound, and the type doubles as the permission request code; -1 in either field means
     * nothing is pending.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Vertical scroll of the dialog's description, captured in onSaveInstanceState and reapplied
     * by onPrepareDialog; showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * The item whose info dialog 3 is fetching. Saved as a parcelable so the fetch can restart
     * after recreation, and cleared when a fetch finishes, fails or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Compared by isNewHtml with a live item's uri. Its value round-trips through saved instance
     * state; the shown code does not assign it otherwise.
     */
    volatile String lastHtml;
    /**
     * Created while the activity is constructed, so it posts to that thread's looper;
     * showTrackInfo and the fetch failures use it to touch dialogs from there.
     */
    private final Handler handler = new Handler();
    /**
     * Recorded in onCreate from the default display; it stays -1 when no display is returned.
     */
    private int lastRotation = -1;

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog 2 is the track info view and dialog 3 the progress shown while info is fetched;
        // onPrepareDialog fills or starts each of them on every show.
        Dialog dialog = null;
        switch (id)
        {
            case 2: // track info
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so the next saved state does not ask
                // onCreate to treat the dialog as open.
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: // getting track info
                // Indeterminate because the loaders report no progress; the dialog only covers the
                // wait until showTrackInfo or a failure removes it.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling only acts while a loader is running; it stops the task, drops
                        // the pending item and removes the managed dialog so the next
                        // showDialog(3) builds a fresh one.
                        if (trackInfoLoader != null)
                        {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                // Any other dialog id is left to the superclass.
                return super.onCreateDialog(id);
        }
        return (dialog);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Managed dialogs are reused, so the texts are written again on every show from the
        // trackInfo fields rather than once at creation.
        if (id == 2)
        {
            // After recreation the view may be inflated while no track info was composed; the
            // sections are only touched when both the flag and the view are present.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView;
                View sectionHeader1;
                View dividerLine1;
                View sectionHeader2;
                View dividerLine2;
                View sectionHeader3;
                View dividerLine3;
                View sectionHeader4;
                View dividerLine4;
                View sectionHeader5;
                View dividerLine5;

                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // A null or empty title shows the track_has_no_title text instead of a blank
                    // line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        textView.setText(trackInfoTitle);
                    else
                        textView.setText(getString(R.string.track_has_no_title));
                }
                // Each of the artist, album, year, trackInfoShoutcast and description sections
                // follows this pattern: heading, divider and text are all made visible with the
                // value when it is non-empty, and all three are set to GONE otherwise. Each view
                // is checked for null because the layout may omit it.
                sectionHeader1 = trackInfoView.findViewById(R.id.artist_heading);
                dividerLine1 = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (sectionHeader1 != null)
                        sectionHeader1.setVisibility(View.VISIBLE);
                    if (dividerLine1 != null)
                        dividerLine1.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (sectionHeader1 != null)
                        sectionHeader1.setVisibility(View.GONE);
                    if (dividerLine1 != null)
                        dividerLine1.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                sectionHeader2 = trackInfoView.findViewById(R.id.album_heading);
                dividerLine2 = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (sectionHeader2 != null)
                        sectionHeader2.setVisibility(View.VISIBLE);
                    if (dividerLine2 != null)
                        dividerLine2.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (sectionHeader2 != null)
                        sectionHeader2.setVisibility(View.GONE);
                    if (dividerLine2 != null)
                        dividerLine2.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                sectionHeader3 = trackInfoView.findViewById(R.id.year_heading);
                dividerLine3 = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (sectionHeader3 != null)
                        sectionHeader3.setVisibility(View.VISIBLE);
                    if (dividerLine3 != null)
                        dividerLine3.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (sectionHeader3 != null)
                        sectionHeader3.setVisibility(View.GONE);
                    if (dividerLine3 != null)
                        dividerLine3.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                sectionHeader4 = trackInfoView.findViewById(R.id.shoutcast_heading);
                dividerLine4 = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (sectionHeader4 != null)
                        sectionHeader4.setVisibility(View.VISIBLE);
                    if (dividerLine4 != null)
                        dividerLine4.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (sectionHeader4 != null)
                        sectionHeader4.setVisibility(View.GONE);
                    if (dividerLine4 != null)
                        dividerLine4.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                sectionHeader5 = trackInfoView.findViewById(R.id.description_heading);
                dividerLine5 = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (sectionHeader5 != null)
                        sectionHeader5.setVisibility(View.VISIBLE);
                    if (dividerLine5 != null)
                        dividerLine5.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted to the scroll view's queue so it is applied after
                        // the current layout pass, restoring the offset saved before recreation.
                        final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null)
                        {
                            scroll.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (sectionHeader5 != null)
                        sectionHeader5.setVisibility(View.GONE);
                    if (dividerLine5 != null)
                        dividerLine5.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            // Dialog 3 starts the fetch for whatever item was set before showDialog(3);
            // pendingItem is read once so the anonymous failure runnables see a final copy.
            final AudioItem itemGettingInfo = pendingItem;
            if (itemGettingInfo != null)
            {
                // A live stream is fetched only when isNewHtml reports its uri as new. Otherwise
                // it gets TrackInfo2.empty(), which shows just the title and description.
                if (itemGettingInfo.type.isLive())
                {
                    if (isNewHtml(itemGettingInfo.uri))
                    {
                        pendingItem = itemGettingInfo;
                        // Live streams are fetched with a TrackLoader given the stream uri, and
                        // the loader is kept in trackInfoLoader so cancel and onDestroy can stop
                        // it.
                        TrackLoader.LoadListener liveTrackInfoListener = new Audio203571LoadListener(this, itemGettingInfo);
                        TrackLoader trackLoader = new TrackLoader(liveTrackInfoListener);
                        trackInfoLoader = trackLoader;
                        trackLoader.execute(new String[] { itemGettingInfo.uri });
                    }
                    else
                    {
                        showTrackInfo(itemGettingInfo, TrackInfo2.empty());
                    }
                }
                else
                {
                    // Non-live items are read through a track info listener; assets and other uris
                    // take different tasks.
                    pendingItem = itemGettingInfo;
                    TrackInfoListener fileTrackInfoListener = new Audio203571TrackInfoListener(this, itemGettingInfo);
                    if (itemGettingInfo.isAsset())
                    {
                        final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(fileTrackInfoListener);
                        trackInfoLoader = assetTask;
                        try
                        {
                            String uri = itemGettingInfo.uri;
                            // Assets are opened relative to the playlist's folder when one is set.
                            // With folder "sounds" and uri "a.mp3" the task receives
                            // "sounds/a.mp3"; a null or empty folder leaves the uri unchanged.
                            String folder = (playlist != null ? playlist.folder : null);
                            if (folder != null && !("".equals(folder)))
                                uri = folder + "/" + uri;
                            // AssetManager.openFd throws IOException when the asset cannot be
                            // opened as a file descriptor, which lands in the catch below.
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(uri) });
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            // On failure the fetch state is cleared and the dialog removal and
                            // toast are posted, so they run after onPrepareDialog returns and the
                            // progress dialog has been shown.
                            trackInfoLoader = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                        Toast.makeText(Audio203571.this,
                                                getString(R.string.could_not_get_track_info,
                                                        itemGettingInfo.uri), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Non-asset uris are read by a FileMetadataTask that receives the uri as
                        // its only parameter.
                        final FileMetadataTask metadataTask = new FileMetadataTask(fileTrackInfoListener);
                        trackInfoLoader = metadataTask;
                        metadataTask.execute(new String[] { itemGettingInfo.uri });
                    }
                }
            }
            else
            {
                // With no item to fetch, the progress dialog that is about to show is removed on
                // the next loop pass and a short generic toast is shown.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                            Toast.makeText(Audio203571.this, getString(R.string.could_not_get_track_info2),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Returns true only for a non-null value that differs from lastHtml. With lastHtml null, "x"
     * gives true and null gives false; the method only compares and leaves lastHtml as it is.
     */
    private boolean isNewHtml(String html)
    {
        if (html != null && !html.equals(lastHtml))
        {
            return (true);
        }
        return (false);
    }

    void showTrackInfo(final AudioItem itemGettingInfo, final TrackInfo2 trackInfo)
    {
        // The loader and pending item are cleared at once, before the posted runnable, so a cancel
        // arriving in between finds nothing to cancel.
        trackInfoLoader = null;
        pendingItem = null;
        if (handler != null)
        {
            // Everything that touches dialogs runs in a runnable posted to the activity's handler.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    // This is a reference comparison. Only the exact object returned by
                    // TrackInfo2.empty() takes the no-metadata branch.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty())
                    {
                        // Lines are joined with the platform line separator, so the dialog text
                        // breaks the same way on every device.
                        String NEW_LINE = System.getProperty("line.separator");
                        // With item title "Radio" and song title "Tune" the title becomes "Radio",
                        // two line breaks, then "Tune"; an empty song title leaves just "Radio".
                        if (trackInfo.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = itemGettingInfo.title + NEW_LINE + NEW_LINE
                                    + trackInfo.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = itemGettingInfo.title;
                        }
                        StringBuilder sb = new StringBuilder();
                        // A non-zero online value picks the online text. The five lines that
                        // follow are status, current and unique listeners, peak listeners, maximum
                        // listeners and bitrate, each formatted by a string resource.
                        String status = trackInfo.online != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        sb.append(status);
                        sb.append(NEW_LINE);
                        sb.append(getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners));
                        sb.append(NEW_LINE);
                        sb.append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners));
                        sb.append(NEW_LINE);
                        sb.append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners));
                        sb.append(NEW_LINE);
                        sb.append(getString(R.string.metadata_bitrate, trackInfo.bitrate));
                        trackInfoShoutcast = sb.toString();
                    }
                    else
                    {
                        trackInfoTitle = itemGettingInfo.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // for streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = itemGettingInfo.description;
                    // A newly composed dialog always opens at the top of its text; only a restored
                    // dialog reuses a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(itemGettingInfo.uri);
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The toolbar title comes from a string resource rather than the app name.
        setToolbarTitle(R.string.Audio203571_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            // NO_ID as the inflated id leaves the inflated root with the id from its own layout,
            // so lookups by the stub's id no longer find the stub.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // The play and pause buttons are cached in fields because updatePlayPause swaps their
        // visibility often; the other controls only need the activity as click listener.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button;

        button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // The recycler is used without a null check here and in refreshList, so the audio_main
        // layout must provide it.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when the info dialog was showing or a fetch for it was pending, which makes
        // the playlist load below use a zero max age.
        boolean hadDescriptionDialog = false;

        if (appNameId == -1)
            appNameId = AppInfo.getAppNameId(this);

        if (savedInstanceState != null)
        {
            // Keys read here must match the ones written in onSaveInstanceState; missing ints fall
            // back to 0 or -1 as given.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            hadDescriptionDialog = showingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            hadDescriptionDialog |= pendingItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is pushed to the view at once; the lookup is cached in
            // trackTitleView.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingType = savedInstanceState.getInt("PendingType", -1);
            pendingIndex = savedInstanceState.getInt("PendingIndex", -1);
        }

        // Only a fresh creation may auto-start track 0 once the list and the service are ready.
        initialLoad = savedInstanceState == null;

        if (!Audio203571_PlaylistManager.isLoading(this))
        {
            // When the manager is idle, expandability is recomputed from the track type and file
            // arrays instead of trusting the saved flag.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio203571_track_types, R.array.Audio203571_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // 86400000 ms is 24 hours; a recreated activity that had the info dialog open
                // passes 0 instead.
                long maxage = 86400000L;
                if (showingTrackInfo || hadDescriptionDialog)
                    maxage = 0;

                loadPlaylist(maxage);
            }
            else
            {
                // A non-expandable list is built on the spot from the four resource arrays, with
                // the persisted shuffle and repeat modes, and shown at once by refreshList.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio203571/playlist_678891_341420_203571";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio203571_track_files,
                        R.array.Audio203571_track_titles,
                        R.array.Audio203571_track_descriptions,
                        R.array.Audio203571_track_types);
                trackBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.className = getClass().getName();
                playlist = trackBuilder.build();

                refreshList();
            }
        }
        else
        {
            // While the manager is still working, a fresh creation recomputes both flags, and a
            // restored one keeps the saved values.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio203571_track_types, R.array.Audio203571_track_files);
            }
            // If the manager is expanding, the spinner starts now or, before the menu exists, is
            // deferred through startProgressWhenReady.
            if (Audio203571_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
            lastRotation = defaultDisplay.getRotation();

        // -1 asks applyTheme to take its colors from the toolbar theme; onToolbarSwatchReady later
        // calls it again with the swatch's text color.
        applyTheme(-1);
    }

    private void requestSetAs(int type, int index)
    {
        // The request is stored first because both permission paths finish asynchronously and read
        // the type and index back from these fields.
        pendingType = type;
        pendingIndex = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // When the platform says a rationale should be shown, the user confirms first; the
            // positive button then asks for the permission with pendingType as request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio203571.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                }, pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEUTRAL:
                                    default:
                                        // Neutral, negative and any other button all drop the
                                        // pending request.
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            }
            else
            {
                // Without a rationale the request goes straight to the system, with the type 1, 2
                // or 3 as request code matched in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        }
        else
        {
            // With the permission already granted the request runs now: 1 maps to TYPE_RINGTONE, 2
            // to TYPE_NOTIFICATION and 3 to TYPE_ALARM, and any other type does nothing.
            switch (type)
            {
                case 1: // ringtone
                    setAs(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2: // notification sound
                    setAs(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3: // alarm sound
                    setAs(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingType = -1;
            pendingIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                            String permissions[], int[] grantResults)
    {
        // Request codes 1 to 3 are the set-as types used by requestSetAs. An empty grantResults
        // array, which a cancelled request returns, counts as denied.
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAs(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAs(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAs(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared after every result, including codes passed to the
        // superclass and denials.
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareItem)
        {
            // The share item is kept pinned to the action bar with the share icon whenever
            // showShareItem is true.
            MenuItem shareMenuItemSm = menu.findItem(R.id.share);
            if (shareMenuItemSm != null)
            {
                shareMenuItemSm.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItemSm != null)
                {
                    shareMenuItemSm.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItemSm.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }


        // The refresh item is kept only for expandable playlists; a spinner requested before the
        // menu existed starts here.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem playbackSubMenuItem = null;
        SubMenu subMenu = null;
        MenuItem subItem = null;

        // Each time the menu opens, the radio entries are re-checked from the persisted modes; any
        // shuffle mode other than SEQUENTIAL checks the on entry.
        playbackSubMenuItem = menu.findItem(R.id.shuffle_mode);
        if (playbackSubMenuItem != null)
        {
            subMenu = playbackSubMenuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int subItemId = R.id.shuffle_mode_on;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    subItemId = R.id.shuffle_mode_off;
                else
                    subItemId = R.id.shuffle_mode_on;

                subItem = subMenu.findItem(subItemId);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }

        playbackSubMenuItem = menu.findItem(R.id.repeat_mode);
        if (playbackSubMenuItem != null)
        {
            subMenu = playbackSubMenuItem.getSubMenu();
            if (subMenu != null)
            {
                // Each repeat mode checks its matching entry, and any other value checks the off
                // entry.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int subItemId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case OFF:
                        subItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        subItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        subItemId = R.id.repeat_mode_off;
                        break;
                }
                subItem = subMenu.findItem(subItemId);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }

        return(super.onPrepareOptionsMenu(menu));
    }

    /**
     * Share text is chosen in this order: the service's current title (except the no-track
     * placeholder) plus the stream uri, then the playlist's current item, then the app name.
     * getListeningText returns "" for an item with neither title nor uri, so the app name fallback
     * also applies then.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        boolean consumed = false;
        switch (id)
        {
            case R.id.share:
            {
                String title = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no-track placeholder text is skipped so it never becomes a share line.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        title = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    // For a remote track the uri follows the text after a space, or stands alone
                    // when the title was skipped.
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (title.length() > 0)
                            title += " ";
                        title += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    title = getListeningText(playlist.getCurrentItem());
                }
                if (title.length() == 0)
                {
                    title = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameId));
                }
                // The text is sent with a plain ACTION_SEND intent started directly, without a
                // chooser.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                consumed = true;
                break;
            }
            case R.id.stop:
            {
                // Stopping goes through the service's stop action as a start command, so it works
                // even when the service is not bound.
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                consumed = true;
                break;
            }
            case R.id.refresh:
            {
                // The scroll position is stored before the list is rebuilt so refreshList can
                // return to it.
                savePosition();
                expandPlaylist();
                trackEvent();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            }
            // The shuffle entries leave consumed false, so the superclass also receives the item
            // after the mode is set.
            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.repeat_mode_off:
            {
                // Repeat changes from the menu are applied only when a playlist exists; otherwise
                // the item goes to the superclass.
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    consumed = true;
                }
                break;
            }
            case R.id.goto_current_track:
            {
                // This entry always answers with the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            }
        }
        if (!consumed)
            consumed = super.onOptionsItemSelected(item);
        return(consumed);
    }

    private void loadPlaylist(long maxAgeMillis)
    {
        // The manager receives the JSON file name and the maximum age in milliseconds; the
        // receiver registered in onStart handles its PLAYLIST_LOADED and PLAYLIST_NOT_LOADED
        // broadcasts.
        Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203571.PlaylistManager.action.LOAD",
                null, this, Audio203571_PlaylistManager.class);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME",
                "Audio203571_playlist.json");
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // A bind is only requested when there is neither a live connection nor one pending; the
        // START intent asks for player type 0.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null and is unregistered and set to
        // null in onStop, so every onStart registers it once.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.STATE_CHANGED");
            filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.POSITION_CHANGED");
            filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.TRACK_CHANGED");
            filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203571.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203571.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203571.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203571.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }

        // Called before the service connects as well; it uses audioService if an earlier binding
        // left it set, and onServiceConnected calls it again.
        updateSeekBar();
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return(getString(R.string.Audio203571_activity_title));
    }

    private static String trackEvent()
    {
        // Returns the string "audio_event".
        return ("Audio".toLowerCase() + "_event");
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
    protected void onStop()
    {
        super.onStop();

        // Expandable playlists are saved whenever the activity stops, unless the manager is
        // already saving.
        if (playlistExpandable && !Audio203571_PlaylistManager.isSaving(this))
            savePlaylistService();

        if (cacheCheckTask != null)
        {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        if (serviceBound || serviceBindRequested)
        {
            // A bind still pending is unbound too. An explicit unbind does not call
            // onServiceDisconnected, so both flags are reset here. audioService stays assigned
            // until onDestroy.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // onServiceConnected starts the blink again if the service is still paused.
        stopBlinking();

        // Receivers registered in onStart are removed here, so no service broadcasts update the
        // views while the activity is stopped.
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // With seekBar null a pending progressRunnable skips its update and stops rescheduling
        // itself, and the next updateSeekBar looks the views up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The scroll position and current track are written whenever the activity loses focus, so
        // a new instance restores them.
        savePosition();

        retainingConfig = false;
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

        // Only expandable playlists are refreshed after a restart: an expanded list is expanded
        // again and a saved one is loaded with a 24-hour maximum age.
        if (playlistExpandable)
        {
            AdManager.resume();

            PlaylistStatus status = Audio203571_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // A fetch still running is cancelled so its result does not reach a destroyed activity.
        if (trackInfoLoader != null)
        {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }

        pendingItem = null;

        audioService = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The key is only written when a fetch is pending, so onCreate reads null and does not
        // count a fetch otherwise.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the key is absent and restores as 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null)
            {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Each key here has a matching read in onCreate; renaming one side loses that value on
        // recreation.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingType", pendingType);
        outState.putInt("PendingIndex", pendingIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return (false);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return (true);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return (false);
    }

    /**
     * A backgroundColor of -1 means there is no swatch, so the control background is left alone.
     * The text color is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        applyTheme(textColor);
    }

    @Override
    protected boolean isParentReachable()
    {
        return(activityHelper.isReachable(this, "material"));
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        String[] retval = getResources().getStringArray(R.array.activity_000_classes);
        return(retval);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is carrying state across; onPause resets the flag.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    private void applyTheme(int color)
    {
        // -1 means no color was supplied, so the text color of the toolbar theme is used when that
        // attribute resolves.
        if (color == -1)
        {
            int themeRes = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);
            if (themeRes != 0)
            {
                Context themedContext = ThemeUtils.getThemedContext(this, themeRes);
                activeColor = ThemeUtils.getTextColor(themedContext);
            }
        }
        else
        {
            activeColor = color;
        }

        // The inactive color defaults to the active one and is derived from the toolbar theme when
        // it resolves.
        inactiveColor = activeColor;
        int themeRes = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);
        if (themeRes != 0)
        {
            Context themedContext = ThemeUtils.getThemedContext(this, themeRes);
            inactiveColor = ThemeUtils.getInactiveColor(themedContext, activeColor);
        }

        ImageView imageView;
        TextView textView;

        // Play, pause, previous, next, title and both times use the active color; shuffle and
        // repeat start inactive until their icon updaters recolor them.
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);

    }

    private void savePlaylistService()
    {
        Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203571.PlaylistManager.action.SAVE",
                null, this, Audio203571_PlaylistManager.class);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME",
                "Audio203571_playlist.json");
        // The playlist is handed to the manager through its static setter before the SAVE intent
        // starts, so the service finds it when the intent arrives.
        Audio203571_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void syncPlayerState()
    {
        // Both icons are redrawn from the persisted modes, not from the playlist or the service.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private String getTypeLabel(int type)
    {
        // Only the three RingtoneManager types used by setAs are accepted; anything else throws
        // IllegalArgumentException.
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return (getString(R.string.ringtone));
            case RingtoneManager.TYPE_NOTIFICATION:
                return (getString(R.string.notification_sound));
            case RingtoneManager.TYPE_ALARM:
                return (getString(R.string.alarm_sound));
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private void playTrack(int trackNumber)
    {
        // The list's current index moves even when nothing can be played, so the row highlight
        // follows the tap.
        if (playlist != null)
            playlist.setCurrentIndex(trackNumber);

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        // The item is looked up through the adapter; without an adapter, item or service nothing
        // is sent.
        AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(trackNumber) : null;
        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;

            audioService.setAutoPlay(false);

            // Playback starts through a start command carrying TRACK_INDEX, with autoplay switched
            // off and the service's playlist replaced by this one.
            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.TRACK_INDEX", trackNumber);
            startService(playIntent);

            // Dropping the cached title view makes the next updateSeekBar write the service's
            // now-playing text again.
            trackTitleView = null;

            // If the service is not bound, the same play intent is used to bind; the connection
            // then refreshes the seek bar.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    private void setAs(int trackNumber, int type)
    {
        // Setting a sound needs mounted external storage, a playlist, a valid index, a non-live
        // item and, for ringtones, phone service; each failed check shows its own toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(trackNumber) ? playlist.getItem(trackNumber) : null;
                if (item != null)
                {
                    if (item.type.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // SetRingtoneService receives the item, the playlist folder and the
                            // RingtoneManager type; it answers with the RINGTONE_SET or ERROR
                            // broadcasts that SetRingtoneReceiver listens for.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE reports
        // false.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void updateSeekBar()
    {
        // The seek bar is looked up on every call because onStop drops the cached reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // The bar is enabled only while the service plays this playlist; otherwise it is
            // disabled and the play buttons are left unchanged.
            if (audioService != null &&
                isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    // A position or duration of -1 is shown as progress 0 and "0:00".
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTimeTotal(TimeFormatter.format(duration));
                    else
                        setTimeTotal("0:00");
                    // While playing, progressRunnable takes over and polls the position every
                    // second.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only while this playlist is still the one
                        // playing; the time label follows the drag either way.
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlayingThisPlaylist())
                                    audioService.seekTo(progress);
                                setTimeCurrent(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPause(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    private void resetSeekBar()
    {
        // Resets progress and the current time without touching the total time.
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeCurrent("0:00");
    }

    private void setTimeTotal(String text)
    {
        if (timeTotalView == null)
            timeTotalView = (TextView)findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setText(text);
    }

    private void setTimeCurrent(String text)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // OK and Cancel share one listener, which tells them apart by the button value it
        // receives.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0)
        {
            playTrack(position);
            trackEvent();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Entries carry the action in the group id and the row position in the item id, which
        // onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry also requires phone service, matching the check in setAs.
            if (allowRingtone && hasPhoneService())
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            if (allowNotification)
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            if (allowAlarm)
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            if (allowShare)
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        boolean handled;
        // The item id holds the row position set by onCreateItemContextMenu; -1 sends the item to
        // the superclass.
        final int position = menuItem.getItemId();

        if (position != -1)
        {
            handled = true;
            switch (menuItem.getGroupId())
            {
                case 6: // track info
                {
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(position);
                        if (item != null)
                        {
                            item.type.isLive();
                            // The item is stored before showDialog(3) because onPrepareDialog
                            // reads pendingItem to start the fetch.
                            pendingItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 1: // ringtone
                {
                    if (allowRingtone)
                    {
                        // Writing system settings is checked first; if not allowed, the user is
                        // sent to the system settings screen and onActivityResult resumes the
                        // request. Storage permission is then handled by requestSetAs.
                        if (canWriteSettings())
                            requestSetAs(1, position);
                        else
                            requestWriteSettings(1, position);
                    }
                    break;
                }
                case 2: // notification sound
                {
                    if (allowNotification)
                    {
                        if (canWriteSettings())
                            requestSetAs(2, position);
                        else
                            requestWriteSettings(2, position);
                    }
                    break;
                }
                case 3: // alarm sound
                {
                    if (allowAlarm)
                    {
                        if (canWriteSettings())
                            requestSetAs(3, position);
                        else
                            requestWriteSettings(3, position);
                    }
                    break;
                }
                case 4: // share
                {
                    if (allowShare)
                    {
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(position);
                            if (item != null)
                            {
                                // The share line falls back to the listening_to text with the app
                                // name when the item yields no text.
                                String title = getListeningText(item);
                                if (title.length() == 0)
                                {
                                    title = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appNameId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                }
                case 14: // play
                {
                    // Play and play next both start the chosen row at once through playTrack.
                    playTrack(position);
                    trackEvent();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15: // play next
                {
                    playTrack(position);
                    trackEvent();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: // pause
                {
                    if (audioService != null && playlist != null)
                    {
                        // Pause and stop act only when the service is on this playlist and the row
                        // is its current track.
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                }
                case 17: // stop
                {
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                }
                case 18: // replay
                {
                    boolean done = false;
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            // Replay seeks the current track to 0; for any row with a bound cache
                            // service it also sets that uri's cached size to 0, then redraws the
                            // list.
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setSize(playlist.getUri(position), 0);
                            done = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setSize(playlist.getUri(position), 0);
                            done = true;
                        }
                        if (done)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                case 12: // download
                {
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.type.isLive())
                        {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with the uri and AUTOPLAY false goes to AudioCacheService
                            // through the application context.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(item.uri, false, false);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }
                case 11: // download and play
                {
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.type.isLive())
                        {
                            if (audioCacheService != null)
                            {
                                // Same as download, but with the autoplay argument and extra set
                                // to true.
                                audioCacheService.download(item.uri, false, true);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            trackEvent();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case 13: // cancel download
                {
                    // Cancelling needs a bound cache service; there is no intent path.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem item = playlist.getItem(position);
                        if (item != null)
                        {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }
                case 19: // delete
                {
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(position);
                        if (item != null)
                        {
                            // Deleting uses the bound service when there is one, else a DELETE
                            // intent with the uri.
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCachedFile(item.uri);
                            }
                            else
                            {
                                Intent deleteIntent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FROM_URI", item.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }
                default:
                    // Unknown groups return the superclass result instead of the handled flag.
                    return (super.onContextItemSelected(menuItem));
            }
        }
        else
        {
            handled = super.onContextItemSelected(menuItem);
        }
        return (handled);
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
            switch (view.getId())
            {
                case R.id.play:
                    if (audioService != null)
                    {
                        // Play hands the service this playlist and starts at its current index, or
                        // 0 with no playlist, with player type 0.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent playIntent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                        playIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.PLAYER_TYPE", 0);
                        startService(playIntent);
                        trackEvent();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null)
                        startService(new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass()));
                    break;
                case R.id.stop:
                    if (audioService != null)
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    break;
                case R.id.prev:
                    // When this playlist is playing, previous and next go to the service;
                    // otherwise only the local index moves and the list is redrawn.
                    if (isPlayingThisPlaylist())
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    else if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist())
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.advance(Playlist.AdvanceMode.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Any mode other than SEQUENTIAL counts as shuffled, so a tap toggles between
                    // SEQUENTIAL and SHUFFLE.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode mode = getRepeatMode();
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the
                    // new mode each time.
                    switch (mode)
                    {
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
                    break;
            }
    }

    private void savePosition()
    {
        if (layoutManager != null)
        {
            // A position of NO_POSITION, for example with an empty list, is stored as 0.
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION)
                firstItem = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    // listIndex is read back by refreshList; commit writes synchronously before
                    // returning.
                    editor.putInt("listIndex", firstItem);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        // Uses isSameAs, not reference equality, so a separate instance of the same list counts as
        // this playlist.
        if (audioService != null && playlist != null)
            return(playlist.isSameAs(audioService.getPlaylist()));
        else
            return(false);
    }

    private void setTrackTitle(String title)
    {
        // statusText is updated even when the title view is not found, so the text is still saved
        // and compared.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void requestWriteSettings(int type, int index)
    {
        pendingType = type;
        pendingIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The settings screen is opened for this package with request code 50,
                        // which onActivityResult checks.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                    default:
                        // Any button other than positive drops the pending request.
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The result code is ignored; permission is checked again, and when granted the stored
        // request continues through requestSetAs.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingType != -1 && pendingIndex != -1)
                    requestSetAs(pendingType, pendingIndex);
            }
            else
            {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings()
    {
        // Before API 23 there is no runtime check for writing system settings, so this returns
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return (Settings.System.canWrite(this));
        else
            return (true);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean restart;
            if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203571.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // restart is computed before the playlist is replaced: true when the service has
                // no playlist or holds the same list as the old one.
                restart = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist)));

                // The persisted modes are captured and applied to the loaded list, so what the
                // user chose wins over what the file holds.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio203571_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // setCurrentTrack aligns the new list's index and state with the service
                    // before the adapter and icons are refreshed.
                    setCurrentTrack(playlist);

                    refreshList();
                    syncPlayerState();

                    // A loaded list is saved back to the manager right away.
                    savePlaylistService();

                    if (restart)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();
                    // If the service is paused on this list, the time starts blinking as it would
                    // after a pause broadcast.
                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                            startBlinking();
                    }
                }
            }
            else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no saved list can be loaded, the list is expanded from the resource arrays
                // instead.
                expandPlaylist();
            }
            else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203571.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Handled like PLAYLIST_LOADED, but without saving or refreshing the seek bar; the
                // EXPAND intent already asked the manager to save afterwards.
                restart = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist)));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio203571_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setCurrentTrack(playlist);

                    refreshList();
                    syncPlayerState();

                    if (restart)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops whether or not the manager returned a playlist.
                stopRefreshAnimation();
            }
            else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203571.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // nothing
            }
            else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203571.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is
                    // not a constant; only ERROR_EXPANDING has an effect here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    private void setCurrentTrack(Playlist playlist)
    {
        if (audioService != null && playlist != null)
        {
            Playlist playerList = audioService.getPlaylist();

            if (playerList != null)
            {
                // When the service holds a different object that isSameAs the new list, the new
                // list takes over the service's current track. A service on another list entirely
                // makes the method return with the service untouched.
                if (!playerList.equals(this.playlist))
                {
                    if (!playerList.isSameAs(playlist))
                        return;

                    int index = playerList.getCurrentIndex();
                    // The service list's own index is trusted if it still points at the playing
                    // item. For example, index 3 holding that item gives index 3; otherwise the
                    // item is searched in the new list by identity, then by uri.
                    if (index == -1 ||
                        !AudioItem.areSameTrack(playerList.getItem(index),
                            audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = playlist.indexOf(currentItem);
                            if (index == -1)
                                index = playlist.indexOfUri(currentItem.uri);
                        }
                        else
                            index = -1;
                    }

                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index as it was.
                    if (playlist.isValidIndex(index))
                        playlist.setCurrentIndex(index);
                }
                // The service's playback state is copied, then the new list is handed to the
                // service from index 0.
                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service is playing this activity's playlist.
            if (isPlayingThisPlaylist())
            {
                if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateName = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.STATE");
                    intent.getIntExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.PLAYER_TYPE", 0);
                    // valueOf throws for a missing or unknown state name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                    switch (state)
                    {
                        // Preparing resets the bar and time, shows pause and stops blinking;
                        // Stopped resets and shows play, clearing the title unless it already is
                        // the no-track text.
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPause(true);
                            stopBlinking();
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setTimeCurrent("0:00");
                            break;

                        case Stopped:
                        {
                            resetSeekBar();
                            updatePlayPause(false);
                            stopBlinking();
                            if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                            break;
                        }

                        // Playing goes through updateSeekBar, which restarts the one-second
                        // position polling.
                        case Playing:
                        {
                            updateSeekBar();
                            updatePlayPause(true);
                            stopBlinking();
                            break;
                        }

                        case Paused:
                        {
                            updatePlayPause(false);
                            startBlinking();
                            break;
                        }
                    }


                    // The list is redrawn after every state change so row indicators follow
                    // playback.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.POSITION_CHANGED".equals(action))
                {
                    // Position updates only apply while a seek bar is cached; onStop and playTrack
                    // drop it.
                    if (seekBar != null)
                    {
                        int progress = intent.getIntExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        setTimeCurrent(TimeFormatter.format(progress));
                    }
                }
                else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String currentTextString = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no-track text. When the service is stopped and the
                    // title shows something else, the title is blanked instead.
                    if (currentTextString == null || currentTextString.length() == 0)
                    {
                        currentTextString = getString(R.string.no_track);
                    }
                    else
                    {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                                statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            currentTextString = "";
                        }
                    }
                    setTrackTitle(currentTextString);
                }
                else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.TRACK_CHANGED".equals(action))
                {
                    // nothing
                }
                else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.ERROR".equals(action))
                {
                    // A service error message replaces the track title.
                    String message = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.ERROR_MESSAGE");
                    if (message != null)
                        setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Rechecks each playlist entry's cache state on a background thread; the activity field must
     * be set before execute, since doInBackground reads the playlist and services through it.
     */
    final class CacheCheckTask extends AsyncTask
    {
        Audio203571 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;
            AudioItem audioItem;
            CacheItem.CacheState cacheState;
            CacheItem cacheItem;
            AudioItem currentItem = null;
            boolean isCurrent = false;
            boolean isPlayingThis = false;
            int size = 0;

            String uri;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // Both policy flags are read once per pass and used for every item.
                boolean cacheCleanupEnabled = CachePolicy.isCachingEnabled();
                boolean downloadQueueEnabled = CachePolicy.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // When the service plays another list, AudioItem.empty() is passed to
                    // isSameTrack as the current item.
                    isPlayingThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (isPlayingThis)
                        currentItem = activity.audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();

                    size = activity.playlist.size();
                    // The loop checks isCancelled on each item, so cancelling in onStop ends the
                    // pass early.
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            uri = audioItem.uri;
                            isCurrent = audioItem.isSameTrack(currentItem);
                            if (activity.audioCacheService.isAvailable(uri))
                            {
                                cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.complete)
                                {
                                    // A complete entry is marked incomplete unless caching is
                                    // enabled and the cached file for a non-empty uri still exists
                                    // on disk.
                                    boolean fileExists =
                                        cacheCleanupEnabled &&
                                            activity.audioCacheService != null &&
                                            uri != null && uri.length() > 0 &&
                                            (new File(activity.audioCacheService.getPath(uri))).exists();
                                    if (!fileExists)
                                    {
                                        activity.audioCacheService.setComplete(uri, false);
                                        changed = true;
                                    }
                                }
                                cacheState = cacheItem.state;
                                // Queued entries start downloading when auto-download is on and
                                // the item is downloadable and not live.
                                if (downloadQueueEnabled && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLive())
                                    {
                                        activity.audioCacheService.download(audioItem.uri, false, false);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING mark on anything other than the
                                    // current track of this playlist is reset to STOPPED.
                                    if (!isPlayingThis || !isCurrent)
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track is marked STREAMING, PLAYING or PAUSED from the
                            // service's state; each such mark sets changed, so the list is redrawn
                            // after that pass.
                            if (isPlayingThis && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the completeness check runs.
                    size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            uri = audioItem.uri;
                            if (activity.audioCacheService.isAvailable(uri))
                            {
                                cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.complete)
                                {
                                    boolean fileExists =
                                        cacheCleanupEnabled &&
                                            activity.audioCacheService != null &&
                                            uri != null && uri.length() > 0 &&
                                            (new File(activity.audioCacheService.getPath(uri))).exists();
                                    if (!fileExists)
                                    {
                                        activity.audioCacheService.setComplete(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return (new Boolean(changed));
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The list is redrawn only when the pass changed something and was not cancelled.
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView modeView = (ImageView)findViewById(R.id.indicator_repeat);
        if (modeView != null)
        {
            switch (repeatMode)
            {
                // OFF and unknown modes use the plain repeat icon in the inactive color, ONE_TRACK
                // the repeat-one icon in the active color.
                case OFF:
                    modeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    modeView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    modeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    modeView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    // ALL_TRACKS shows the plain repeat icon; the color applied last is the active
                    // color.
                    modeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int colorPrimary = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    modeView.setColorFilter(colorPrimary);
                    modeView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    modeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    modeView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton modeButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (modeButton != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    // SEQUENTIAL and unknown modes reset the shuffle icon and tint it inactive.
                    modeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    modeButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    // SHUFFLE keeps the current drawable and only tints it active.
                    modeButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    modeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    modeButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        // Reads the repeat mode that setRepeatMode stores under REPEAT_MODE in this named
        // preferences file, with OFF when nothing is stored; Enum.valueOf throws for an unknown
        // stored name.
        SharedPreferences prefs = getSharedPreferences("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return(repeatMode);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // The mode goes to the service, the playlist, the icon and the preferences in that order;
        // the toast only shows for a non-empty message.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        // Reads the shuffle mode stored under PLAYLIST_MODE by setShuffleMode, with SEQUENTIAL
        // when nothing is stored.
        SharedPreferences prefs = getSharedPreferences("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return(shuffleMode);
    }

    /**
     * Switching to SHUFFLE reshuffles the local playlist every time it is chosen. The service's
     * playlist is reshuffled too, unless equals reports it identical to the local playlist
     * that was just shuffled.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist == null ? true : !servicePlaylist.equals(playlist))
                    servicePlaylist.shuffle();
            }
        }

        // The icon and the stored preference change even when neither playlist exists.
        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getSharedPreferences("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Builds the share line. Title "Song" with artist "A" and year "1999" gives "Song (A, 1999)",
     * and streams get " " plus the uri appended. With no title the uri is used; with neither, an
     * empty string, which is returned as is. A non-empty result is wrapped in listening_to.
     */
    private String getListeningText(AudioItem item)
    {
        String title = "";
        if (item != null)
        {
            title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Only present parts are joined by ", " inside the brackets. Album "B" and year
                // "2001" without an artist give "Song (B, 2001)"; a year alone gives "Song
                // (2001)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            title += album;
                            if (hasYear)
                                title += ", " + year;
                        }
                        else
                        {
                            if (hasYear)
                                title += year;
                        }
                    }
                    title += ")";
                }
                // The uri is appended only when a title exists; a title-less remote item gets the
                // uri once through the branch below.
                if (item.isRemote())
                {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                title = item.uri;
            }
            else
            {
                title = "";
            }
        }
        return (title.length() > 0 ? getString(R.string.listening_to, title) : "");
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // One Toast is reused, so a new message replaces the text on the existing toast.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void updatePlayPause(boolean playing)
    {
        // Playing on another playlist counts as not playing here, so that list's state never shows
        // the pause button; exactly one of the two buttons is visible.
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void expandPlaylist()
    {
        Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203571.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio203571_PlaylistManager.class);

        // An empty shell with the playlist key and the persisted modes is handed to the manager
        // before the intent starts; the manager fills it from the four resource arrays.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio203571/playlist_678891_341420_203571";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();

        Audio203571_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio203571_track_files);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio203571_track_titles);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio203571_track_descriptions);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio203571_track_types);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME",
                "Audio203571_playlist.json");
        // The manager is asked to save after expanding, so PLAYLIST_EXPANDED does not save again.
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        startRefreshAnimation();
    }

    private void refreshList()
    {
        if (recyclerView != null)
        {
            final int layout = R.layout.audio_list_row_audio203571;
            // The first call creates the adapter with the activity as all three listeners; later
            // calls only swap its playlist.
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new AudioListAdapter(this,
                        this, this, playlist, layout));
            }
            else
            {
                AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                // The scroll position stored by savePosition is restored, defaulting to the top.
                int firstItem = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(firstItem);
            }

            // On a fresh creation with a service present, track 0 starts if the service is
            // stopped, or paused on another list; either way the decision is taken only once.
            if (initialLoad && playlist != null &&
                audioService != null)
            {
                boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isSameList))
                {
                    playTrack(0);
                }
                initialLoad = false;
            }
        }
    }

    private void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            // With the refresh item present, the spinner layout replaces its icon; otherwise the
            // request waits in startProgressWhenReady.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    void stopRefreshAnimation()
    {
        // Clears the spinner if the item exists, and drops any deferred request.
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            // Reschedules itself every 1000 ms only while the service is playing and a seek bar is
            // cached.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    private void stopBlinking()
    {
        // Stopping the blink forces the time visible so it never stays hidden; nothing happens
        // until the time view is cached.
        if (blinkController != null && timeCurrentView != null)
        {
            blinkController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking()
    {
        if (blinkController != null)
            blinkController.start();
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder bind)
        {
            ServiceBinder binder = (ServiceBinder)bind;
            // The binder holds a reference to the service, which is read on each connection;
            // audioService keeps it after unbinding.
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            updateSeekBar();
            // Resuming onto a service paused on this playlist starts the blinking time display
            // straight away.
            if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty or missing service playlist is replaced by this one with autoplay off,
                // so connecting never starts playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);

                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // When the service already holds the same list, the activity adopts the
                    // service's instance so both share one current index, and the adapter is
                    // pointed at it.
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                // On a fresh creation, connecting triggers at most one playTrack(0), when the
                // service is idle or paused on another list. playTrack itself then sets autoplay
                // off before starting the service.
                if (initialLoad)
                {
                    boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSameList))
                    {
                        playTrack(0);
                    }
                    initialLoad = false;
                }
            }

            // The icons are redrawn last, after the playlist may have been replaced.
            syncPlayerState();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService stays set until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder bind)
        {
            ServiceBinder binder = (ServiceBinder)bind;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheServiceBound = true;
            // Each connection switches the cache service to this screen's cache file.
            audioCacheService.switchCache("Audio203571_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // The cached store is dropped on disconnect; audioCacheService keeps its reference.
            cacheServiceBound = false;
            audioCacheStore = null;
        }
    };


}
