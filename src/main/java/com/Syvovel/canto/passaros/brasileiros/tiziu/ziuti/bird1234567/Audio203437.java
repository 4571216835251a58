/*
 * Shows a fixed list of audio tracks in a RecyclerView with a bar of play, pause, previous, next,
 * shuffle, repeat and seek controls, and drives playback through a bound AudioService. onStart
 * binds the service through playerConnection and registers three broadcast receivers, and onStop
 * undoes both. The playlist is built directly from four parallel resource arrays, or, when it is
 * expandable, comes from the playlist manager service, which loads, expands and saves it and
 * reports back through PlaylistManagerReceiver. The playlist and audioService fields are shared by
 * nearly every method, and shuffle and repeat modes are kept in shared preferences. Row context
 * menus can share a track, show its info through background loaders, or hand it to
 * SetRingtoneService once write-settings and storage permission are in place.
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

/**
 * Acts as the click listener for the control bar and as the row click and row context menu
 * listener that refreshList hands to AudioListAdapter, so all three kinds of input arrive on this
 * one instance.
 */
public class Audio203437 extends AndromoActivity
      implements View.OnClickListener,
      AudioListAdapter.ItemClickListener,
      AudioListAdapter.OnItemContextMenuListener {
    private static boolean enabled = true;
    /**
     * One checker is shared by every instance of this activity; isParentReachable asks it about
     * this activity with the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Context menu groups
    private final static int GROUP_RINGTONE = 1;
    private final static int GROUP_NOTIFICATION_SOUND = 2;
    private final static int GROUP_ALARM_SOUND = 3;
    private final static int GROUP_SHARE = 4;
    /**
     * Each constant is used as a menu group id, while the menu item id carries the adapter
     * position. onContextItemSelected handles groups 11 to 19 as well, but onCreateItemContextMenu
     * only adds the ringtone, notification, alarm, share and track info groups.
     */
    private final static int GROUP_TRACK_INFO = 6;
    private final static int GROUP_CACHE_PLAY = 11;
    private final static int GROUP_CACHE_DOWNLOAD = 12;
    private final static int GROUP_CACHE_CANCEL = 13;
    private final static int GROUP_PLAY = 14;
    private final static int GROUP_PLAY_CURRENT = 15;
    private final static int GROUP_PAUSE = 16;
    private final static int GROUP_STOP = 17;
    private final static int GROUP_RESET_POSITION = 18;
    private final static int GROUP_CACHE_DELETE_FILE = 19;

    /**
     * Codes 1 to 3 serve both as runtime permission request codes and as the value kept in
     * pendingRequestCode, so onRequestPermissionsResult and requestStorageThenSet map them to the
     * same RingtoneManager types.
     */
    private final static int REQUEST_STORAGE_PERMISSIONS_FOR_RINGTONE = 1;
    private final static int REQUEST_STORAGE_PERMISSIONS_FOR_NOTIFICATION = 2;
    private final static int REQUEST_STORAGE_PERMISSIONS_FOR_ALARM = 3;
    /**
     * Activity result code for the system write-settings screen, kept apart from the permission
     * codes 1 to 3 so onActivityResult can recognise it.
     */
    private final static int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids for the managed dialogs that showDialog, onCreateDialog and onPrepareDialog pass between
     * them.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_ASYNC_PROGRESS = 3;

    /**
     * -1 means the app name resource has not been looked up yet; onCreate resolves it once, and
     * the share paths use it for the fallback text when a track gives nothing to share.
     */
    int defaultNameRes = -1;

    // State information
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode this records which sound-setting action is waiting on a
     * permission or the write-settings screen, and for which row. -1 in both means nothing is
     * waiting. Both values go into the saved bundle, so a wait survives recreation.
     */
    private int pendingPosition = -1;
    /**
     * Overwritten from PodcastPreferences on every onStart, so this initial value only holds until
     * the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast is made lazily and then reused, so a new message replaces the text of the
     * shown toast instead of queueing another one.
     */
    private Toast toast = null;
    /**
     * Both colours start as white with alpha 0xdf. applyToolbarColor replaces them from the
     * toolbar theme or the palette swatch, and the shuffle and repeat indicators read them
     * whenever they are redrawn.
     */
    private int highlightColor = 0xdfffffff;
    private int iconColor = 0xdfffffff;
    /**
     * Set only when onToolbarSwatchReady gets a background colour other than -1; it becomes the
     * background of the music controls layout.
     */
    private int toolbarColor;

    // Audio playing service
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and set to null only in onDestroy, so onStop's
     * unbind leaves the reference in place. Most methods test it for null before use.
     */
    private AudioService audioService;
    /**
     * serviceBound is true from onServiceConnected until a disconnect or onStop. bindRequested
     * stops onStart and playTrack from calling bindService again while a bind is pending. onStop
     * unbinds when either flag is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so every start and stop pair registers it once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * These flags decide which context menu entries appear and whether their handlers act. All of
     * them start true and nothing in this class changes them.
     */
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar with its own icon; when
     * false, it removes the item.
     */
    private boolean showShareAction = true;

    // Cache service
    private AudioCacheService cacheService;
    /**
     * With cacheService null, the cache download, play and delete actions fall back to starting
     * AudioCacheService with an intent. A disconnect clears cacheBound and cacheStore.
     */
    private boolean cacheBound = false;
    /**
     * Any running cleanup task is cancelled in onStop and the field is cleared.
     */
    private CacheCleanupTask cacheTask;

    // Broadcast receivers
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Track info
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog. onSaveInstanceState reads it from the live view,
     * onCreate restores it, and onPrepareDialog scrolls back to it; showTrackInfo resets it to 0
     * for a new track.
     */
    int trackInfoScrollY;
    /**
     * showTrackInfo fills these strings and onPrepareDialog shows each one in its own section,
     * which is hidden when the string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    String genre;
    /**
     * Item whose info is being fetched. When the progress dialog opens, onPrepareDialog starts a
     * loader for it, and it is saved as a Parcelable so a recreated activity knows the lookup was
     * pending.
     */
    AudioItem pendingItem;
    /**
     * Loader now running for pendingItem; the progress dialog's cancel listener and onDestroy
     * cancel it.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * isNewHtml compares stream urls against this value; a live item whose uri equals it skips the
     * loader and shows empty info at once. It is saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    // Playlist manager
    private boolean playlistExpandable;
    /**
     * True only when onCreate gets no saved state. The first of onServiceConnected and refreshList
     * to see both a playlist and a service uses it and clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set when a non-configuration instance is retained and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * The list shown in the RecyclerView. It is replaced whole on load and expand broadcasts, and
     * it may become the very object the service holds when onServiceConnected adopts the service's
     * playlist.
     */
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    // Action bar items
    private MenuItem refreshItem;
    /**
     * Records that a refresh spinner was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts the spinner then, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Controls whether the refresh item stays in the options menu; it is set when the playlist is
     * expandable.
     */
    private boolean needRefresh;

    // Track info dialog and async processing
    boolean showingTrackInfo;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheStore cacheStore;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * The title, time and button views are looked up lazily and cached here. onStop and playTrack
     * null some of them so they are looked up again and redrawn.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Flipped on every blink tick; it decides whether the next tick shows or hides the elapsed
     * time.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that built it;
     * showTrackInfo and the asset error path post UI work here.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation taken in onCreate; -1 means it could not be read.
     */
    private int lastRotation = -1;

    /**
     * When the service binds, this takes the service from the binder, redraws the seek bar, lines
     * up the service's playlist with this one, may start playback and redraws the mode indicators.
     * onServiceDisconnected only clears serviceBound.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The cast expects the service's onBind to return a ServiceBinder that holds a
            // reference to the service.
            ServiceBinder binder = (ServiceBinder)rawBinder;

            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            // Runs before the playlists are lined up, so it compares the service against the
            // playlist this activity held until now.
            refreshSeekBar();

            // A service paused on this playlist makes the elapsed time blink straight away.
            if (audioService.getState() == AudioService.PlaybackState.Paused && isServicePlayingPlaylist()) {
                if (blinkController != null)
                    blinkController.start();
            }

            // Three cases: a service with no playlist, or an empty one, gets this playlist without
            // autoplay. A service holding an equivalent list (isSameAs) has its instance adopted
            // here. A service busy with some other list is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Adopting the service's object means index and state changes by either
                        // side are seen by both, and the adapter is pointed at the same object.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            ((AudioListAdapter)adapter).setPlaylist(servicePlaylist);
                    }
                }

                // Track 0 starts only when the service is stopped, or is paused on a different
                // list. A service that is playing, or is paused on this same list, is left alone;
                // for example, a service paused on another list starts track 0 of this one.
                if (autoPlayPending) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                        playTrack(0);

                    autoPlayPending = false;
                }
            }

            // Both indicators come from the stored preferences, not from whatever modes the
            // service playlist carries.
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();

            updateShuffleIndicator(shuffleMode);

            Playlist.RepeatMode repeatMode = loadRepeatMode();

            updateRepeatIndicator(repeatMode);
        }

        public void onServiceDisconnected(ComponentName className) {
            // audioService keeps its old reference; only the bound flag changes.
            serviceBound = false;
        }
    };

    /**
     * Connection for the audio cache service. On connect it points the service at this activity's
     * own cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            ServiceBinder binder = (ServiceBinder)rawBinder;

            cacheService = (AudioCacheService)binder.serviceReference.get();

            cacheBound = true;

            // The cache index file is named after this activity, so each audio activity has its
            // own cache index.
            cacheService.switchCache("Audio203437_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className) {
            // Both cacheBound and cacheStore are cleared; cacheService keeps its reference.
            cacheBound = false;
            cacheStore = null;
        }
    };

    /**
     * Each tick swaps the elapsed-time view between visible and invisible. The controller is
     * started when playback is paused on this list and stopped on play, prepare, stop and onStop,
     * and every caller that stops it sets the view visible again so the time never stays hidden.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }

                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // blinkVisible starts false, so the first tick hides the time, the second shows
                // it, and so on.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Builds share text: the title, then album, artist and year in parentheses when present, then
     * the source url. Title "T", album "A" and year "Y" give "T (A, Y)". An empty title falls back
     * to the url alone, without the details. With neither the result is empty.
     */
    private String listeningToText(AudioItem audioItem) {
        String listenTo = "";

        if (audioItem != null) {
            // With no title the uri stands alone, without album details and without a second copy
            // of the url.
            listenTo = audioItem.title;

            if (listenTo == null || listenTo.length() == 0) {
                listenTo = audioItem.uri;

                if (listenTo == null || listenTo.length() == 0) {
                    listenTo = "";
                }
            }

            else {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Details join with ", " in album, artist, year order. For example, artist "R" and
                // year "Y" with no album make "T (R, Y)".
                if (hasAlbum || hasArtist || hasYear) {
                    listenTo += " (";

                    if (hasAlbum) {
                        listenTo += album;

                        if (hasArtist) {
                            listenTo += ", " + artist;
                        }

                        if (hasYear) {
                            listenTo += ", " + year;
                        }
                    }

                    else if (hasArtist) {
                        listenTo += artist;

                        if (hasYear) {
                            listenTo += ", " + year;
                        }
                    }

                    else if (hasYear) {
                        listenTo += year;
                    }

                    listenTo += ")";
                }

                // Only remote items get their uri; local items share the title and details alone.
                // A remote "T (A)" with uri "u" becomes "T (A) u".
                if (audioItem.isRemote()) {
                    if (listenTo.length() > 0)
                        listenTo += " ";

                    listenTo += audioItem.uri;
                }
            }
        }

        // An empty result stays empty instead of being wrapped, so callers can tell nothing was
        // found and use the app name instead.
        return listenTo.length() > 0 ? getString(R.string.listening_to, listenTo) : "";
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist. maxAge is in milliseconds:
     * onCreate passes 0 while track info is pending, and the other callers pass 86400000, which is
     * 24 hours. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadPlaylistIntent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203437.PlaylistManager.action.LOAD", null, this, Audio203437_PlaylistManager.class);

        loadPlaylistIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME", "Audio203437_playlist.json");
        loadPlaylistIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        // The load runs in the manager service; nothing here waits for it.
        startService(loadPlaylistIntent);
    }

    /**
     * Second step of setting a sound, after write-settings access. The request code and row are
     * stored first so the rationale dialog and onRequestPermissionsResult can find them. If
     * storage permission is already granted, the sound is set at once and the pending state
     * cleared; otherwise a request starts and the pending state stays until a result or a refusal.
     */
    private void requestStorageThenSet(int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        // WRITE_EXTERNAL_STORAGE is a runtime permission on newer platforms, so it is checked here
        // as well as in the manifest.
        int permissionStatus = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            // A rationale is shown first when the system says one is due. OK requests with the
            // stored code, while the cancel button or dismissing the dialog clears the pending
            // state.
            if (ActivityCompat.shouldShowRequestPermissionRationale (this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                                      public void onClick(DialogInterface dialog, int whichButton) {
                                          switch (whichButton) {
                                              case DialogInterface.BUTTON_POSITIVE:
                                                  ActivityCompat.requestPermissions (Audio203437.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                                  break;

                                              case DialogInterface.BUTTON_NEGATIVE:
                                              default:
                                                  pendingRequestCode = -1;
                                                  pendingPosition = -1;
                                                  break;
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener() {
                                      public void onCancel(DialogInterface dialog) {
                                          pendingRequestCode = -1;
                                          pendingPosition = -1;
                                      }
                                  });
            }

            else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }

            return;
        }

        // Maps request codes 1 to 3 onto the three RingtoneManager types. Any other code does
        // nothing, and the pending state is still cleared below.
        switch (requestCode) {
            case REQUEST_STORAGE_PERMISSIONS_FOR_RINGTONE:
                setSoundFromItem(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_STORAGE_PERMISSIONS_FOR_NOTIFICATION:
                setSoundFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_STORAGE_PERMISSIONS_FOR_ALARM:
                setSoundFromItem(position, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        // Reached only on the already-granted path; the other paths return above with the pending
        // state kept.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * May be called from a loader callback off the main thread, so only the pending markers are
     * cleared here and all dialog and field work is posted to the handler.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        pendingItem = null;
        trackInfoTask = null;

        if (handler != null) {
            // Posting also puts the dialog work after the current callback, so the progress dialog
            // is removed before the info dialog is built.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog dismisses the progress dialog and drops it, so the next lookup
                    // builds a fresh one whose cancel listener sees the new task.
                    removeDialog(DIALOG_ASYNC_PROGRESS);

                    String newLine = System.getProperty("line.separator");

                    // This is a reference comparison. Besides null, only the very instance
                    // returned by TrackInfo2.empty() takes this branch; any other TrackInfo goes on
                    // to build the stream status text.
                    if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                        // With no stream info the dialog title is just the item title, and the
                        // stream status section is emptied so onPrepareDialog hides it.
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    else {
                        // A song title from the stream goes under the item title with a blank line
                        // between them; with item title "T" and song "S" the text is "T", two line
                        // separators, then "S".
                        if (trackInfo.getSongTitle().length() > 0)
                            trackInfoTitle = audioItem.title + newLine + newLine + trackInfo.getSongTitle();

                        else
                            trackInfoTitle = audioItem.title;

                        // Five lines joined by the platform line separator: online or offline (any
                        // non-zero online value counts as online), current and unique listeners,
                        // peak listeners, maximum listeners and bitrate.
                        trackInfoShoutcast = (trackInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine +
                                                   getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newLine +
                                                   getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newLine +
                                                   getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newLine +
                                                   getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }

                    // Artist, album and year are always cleared here, so onPrepareDialog hides
                    // those sections; the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // A new track's info opens at the top; only a recreated dialog gets a saved
                    // offset back.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Shuffle on keeps the current drawable and only tints it with the highlight colour.
     * Sequential and any other mode set the shuffle icon and tint it with the dimmer iconColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageView = (ImageButton )findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                // The drawable is not reset in this branch, so it keeps whatever image the view
                // already shows.
                case SHUFFLE:
                    imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this activity's playlist and to the service's, reshuffling both, then
     * updates the indicator, stores the mode and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                this.playlist.shuffle();
        }

        Playlist servicePlaylist = null;

        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();

        // The service playlist gets the mode even when this activity has no playlist of its own.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = true;

                // When the service playlist equals this one, for example after onServiceConnected
                // adopted the service's instance, it was already shuffled above and is not
                // shuffled a second time.
                if (playlist != null)
                    shuffle = !servicePlaylist.equals(playlist);

                if (shuffle)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // This named preferences file is shared by loadShuffleMode and loadRepeatMode. commit
        // writes synchronously, so the stored mode is already there when the menu or the
        // indicators next read it.
        SharedPreferences prefs = getSharedPreferences("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu paths pass null so a mode change from the menu stays silent; button paths pass a
        // message.
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Off shows the repeat icon tinted with iconColor, one track shows the repeat-one icon and all
     * tracks the repeat icon, both tinted with the highlight colour. Any other value is drawn like
     * off.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView )findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is told even when this activity has no playlist yet, and the stored preference
     * makes the mode stick for later playlists.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Displays a confirmation dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onOkay, DialogInterface.OnCancelListener onCancel) {
        // Both buttons report to the same onOkay listener, which tells them apart by whichButton;
        // back or a touch outside the dialog goes to onCancel instead.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onOkay).setNegativeButton(android.R.string.cancel, onOkay);

        // Callers use cancel to clear their pending request state, the same as the cancel button.
        builder.setOnCancelListener(onCancel);

        builder.create().show();
    }

    /**
     * Shows exactly one of play and pause. Pause shows only when playing is true and the service
     * holds this activity's playlist, so a service playing another list still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
            // The check is repeated on every call because the service's playlist can change
            // between broadcasts.
            boolean servicePlayingPlaylist = (playing && isServicePlayingPlaylist());

            if (playButton == null)
                playButton = (ImageButton)findViewById(R.id.play);

            if (playButton != null) {
                if (servicePlayingPlaylist)
                    playButton.setVisibility(View.GONE);

                else
                    playButton.setVisibility(View.VISIBLE);
            }

            if (pauseButton == null)
                pauseButton = (ImageButton)findViewById(R.id.pause);

            if (pauseButton != null) {
                if (servicePlayingPlaylist)
                    pauseButton.setVisibility(View.VISIBLE);

                else
                    pauseButton.setVisibility(View.GONE);
            }
    }

    /**
     * A null url is never new. Otherwise the url is new unless it equals lastBadHtml, so while
     * lastBadHtml is null every non-null url counts as new.
     */
    private boolean isNewHtml(String url) {
        boolean isNew = false;

        if (url != null)
            isNew = (!url.equals(lastBadHtml));

        return isNew;
    }

    /**
     * First step of setting a sound on newer platforms, where writing system settings needs the
     * user to turn it on in a settings screen rather than through a runtime dialog. The action and
     * row are stored, and onActivityResult picks them up on return.
     */
    private void requestWriteSettings(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener() {
                              public void onClick(DialogInterface dialog, int whichButton) {
                                  switch (whichButton) {
                                      case DialogInterface.BUTTON_POSITIVE:
                                          // The data uri scopes the settings screen to this app's
                                          // package, and the result returns under
                                          // REQUEST_WRITE_SETTINGS.
                                          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                          intent.setData(Uri.parse("package:com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567"));
                                          startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                          break;

                                      case DialogInterface.BUTTON_NEGATIVE:
                                      default:
                                          pendingRequestCode = -1;
                                          pendingPosition = -1;
                                          break;
                                  }
                              }
                          },
                          new DialogInterface.OnCancelListener() {
                              public void onCancel(DialogInterface dialog) {
                                  pendingRequestCode = -1;
                                  pendingPosition = -1;
                              }
                          });
    }

    /**
     * Empty or null messages are dropped without showing anything.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created with empty text once and then reused.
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
     * A colour of -1 means "use the toolbar theme's text colour"; any other value is used as it
     * is. iconColor then becomes the theme's inactive variant of that colour, and every control in
     * the bar is tinted again.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (resId != 0) {
                highlightColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        }

        else {
            highlightColor = color;
        }

        // If no toolbar theme resolves, iconColor stays equal to the highlight colour and the
        // indicators do not look dimmed.
        iconColor = highlightColor;

        // The theme lookup is repeated because the first one only happens on the -1 path.
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (resId != 0) {
            iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId), highlightColor);
        }

        // Each view may be missing from the inflated controls layout, so every lookup is checked
        // for null before it is tinted.
        ImageView imageView = (ImageView)findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(highlightColor);
        }

        textView = (TextView)findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(highlightColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);

        if (imageView != null) {
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);

        if (imageView != null) {
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView )findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView )findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(highlightColor);
        }
    }

    /**
     * Checks that storage is mounted, that the row exists, that the track is not a live stream,
     * and that a ringtone is only set on a device with a phone. If all pass, SetRingtoneService
     * gets the item, the playlist folder and the type. Every failed check shows a long toast
     * instead.
     */
    private void setSoundFromItem(final int position, final int ringtoneType) {
        final String extStorageStatus = Environment.getExternalStorageState();

        // Without mounted external storage nothing is attempted, and the toast names the sound
        // type through typeLabel.
        if (Environment.MEDIA_MOUNTED.equals(extStorageStatus)) {
            Playlist requestPlaylist = playlist;
            AudioItem audioItem = null;

            if (requestPlaylist != null) {
                // An index outside the playlist leaves audioItem null and falls to the "could not
                // get selected item" toast.
                if (playlist.isValidIndex(position))
                    audioItem = requestPlaylist.getItem(position);

                if (audioItem != null) {
                    // Live streams are refused before the telephony check, so a live track shows
                    // the live-stream message even on a device without a phone.
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }

                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }

                    else {
                        // The service does the work. Its success and error broadcasts are the
                        // actions registered for SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.AUDIO_FOLDER", requestPlaylist.folder);
                        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }

                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                          .show();
                }
            }

            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                      .show();
            }
        }

        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up once and cached; onStop does not clear this one.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    /**
     * Selects the row, then reads the item through the adapter rather than the playlist, so
     * nothing plays before refreshList has set an adapter. With an item and a service, it gives
     * the service this playlist, starts playback at the index and binds if needed.
     */
    private void playTrack(int index) {
        Playlist requestPlaylist = playlist;

        if (requestPlaylist != null)
            requestPlaylist.setCurrentIndex(index);

        // recyclerView is set in onCreate and is assumed non-null here.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem audioItem = null;

        if (adapter != null)
            audioItem = (AudioItem)((AudioListAdapter)adapter).getItem(index);

        if (audioItem != null) {
            if (audioService != null) {
                // The service gets this playlist with start index 0 and autoplay off; the explicit
                // TRACK_INDEX extra then picks the track.
                audioService.setPlaylist(requestPlaylist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view makes the next refreshSeekBar set the title again
                // from the service's now-playing text.
                trackTitleView = null;

                // If the service is not yet bound, a bind is started with the same intent and
                // refreshSeekBar waits for onServiceConnected; otherwise the seek bar is redrawn
                // now.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }

                else {
                    refreshSeekBar();
                }
            }
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    /**
     * Always returns "audio_event": "Audio" lowercased plus the suffix.
     */
    private static String getEventName() {
        String eventName = "Audio";

        eventName = eventName.toLowerCase();
        eventName += "_event";

        return eventName;
    }

    /**
     * Turns a RingtoneManager type into its user-facing label for toasts.
     */
    private String typeLabel(int ringtoneType) {
        String label;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;

            // Only the three RingtoneManager types reach this method through setSoundFromItem; any
            // other value throws.
            default:
                throw new IllegalArgumentException("Invalid type: "  + ringtoneType);
        }

        return label;
    }

    /**
     * statusText is saved across recreation and is compared against the no_track string when
     * playback stops.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Builds an empty playlist descriptor with the fixed key, the stored modes and this class
     * name, and publishes it as the manager's current playlist. It then asks the manager to fill
     * it from the four parallel resource arrays and save the result, and starts the refresh
     * spinner.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203437.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio203437_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.key = "Audio203437/playlist_678891_341420_203437";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.className = this.getClass().getName();
        // This must happen before startService so the manager finds the descriptor when it handles
        // the intent.
        Audio203437_PlaylistManager.setCurrentPlaylist(builder.build());
        // The four arrays are parallel: entry i of each describes the same track.
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILES_RES_ID", R.array.Audio203437_track_files);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio203437_track_titles);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio203437_track_descriptions);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio203437_track_types);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME", "Audio203437_playlist.json");
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The first call creates the adapter with this activity as all three listeners; later calls
     * only swap in the current playlist. It then scrolls to the row saved by savePlaybackPrefs and
     * applies the same autoplay rule as onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView != null) {
            // An adapter built while playlist is still null is kept, and later calls give it the
            // playlist through setPlaylist.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio203437));
            }

            else {
                AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // "listIndex" is the first fully visible row saved in savePlaybackPrefs; it is 0 when
            // nothing has been saved.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                int firstItem = prefs.getInt("listIndex", 0);

                if (layoutManager != null)
                    layoutManager.scrollToPosition(firstItem);
            }

            // Autoplay happens here when the playlist arrives after the service has connected.
            if (autoPlayPending && playlist != null && audioService != null) {
                boolean playServicePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playServicePlaylist))
                    playTrack(0);

                autoPlayPending = false;
            }
        }
    }

    // Re-points a playlist at the service's current track and hands it to the service
    private void applyPlaylistSelection(Playlist newPlaylist) {
        // A service with no playlist just receives newPlaylist. A service already holding the
        // current instance (equals) keeps it with no index change. A service holding a different
        // but equivalent list (isSameAs) has its current track copied across. Any other list
        // leaves the service untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                // Only when the service holds another instance does its current position need to
                // be carried into newPlaylist.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    // The service index is trusted only if it points at the track actually
                    // playing. If not, or if it is -1, the playing item is looked up in
                    // newPlaylist by item and then by uri. For example, an index of 3 while track
                    // 5 plays gives 5 when the item matches.
                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }

                        else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // Copying the service state lets the rows show playing or paused for the right
                // track.
                newPlaylist.playbackState = audioService.getState();
            }

            // newPlaylist is handed over even when the service had no playlist before, with start
            // index 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Static and given the owner because CacheCleanupTask calls it. It is true only with a cache
     * service, a non-empty url and an existing file at the service's cache path for that url.
     */
    private static boolean hasCachedFile(Audio203437 owner, String url) {
        return owner.cacheService != null && url != null && url.length() > 0 && new File(owner.cacheService.getPath(url)).exists();
    }

    /**
     * Negative positions, such as a row already removed from the adapter, are ignored.
     */
    @Override
    public void onItemClick(int adapterPosition) {
        if (adapterPosition >= 0) {
            playTrack(adapterPosition);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The item id of every entry carries the adapter position and its group carries the action,
     * which is how onContextItemSelected recovers both. An invalid index adds no entries at all.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int adapterPosition) {
        if (this.playlist != null) {
            // Without a playlist, or for an out-of-range row, the menu is left empty.
            if (!playlist.isValidIndex(adapterPosition))
                return;

            AudioItem item = playlist.getItem(adapterPosition);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add (GROUP_TRACK_INFO, adapterPosition, Menu.NONE, R.string.audio_context_menu_track_info);
            }

            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone; a device with no phone radio never offers it.
            if (allowRingtone && hasTelephony())
                menu.add(GROUP_RINGTONE, adapterPosition, Menu.NONE, R.string.audio_context_menu_ringtone);

            if (allowNotification)
                menu.add(GROUP_NOTIFICATION_SOUND, adapterPosition, Menu.NONE, R.string.audio_context_menu_notification_sound);

            if (allowAlarm)
                menu.add(GROUP_ALARM_SOUND, adapterPosition, Menu.NONE, R.string.audio_context_menu_alarm_sound);

            if (allowShare)
                menu.add(GROUP_SHARE, adapterPosition, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio203437_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent classes for up navigation come from a string array resource.
     */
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
        // Up navigation is offered only when the shared checker reports the parent reachable.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * On return from the write-settings screen, the decision rests on canWriteSettings and not on
     * resultCode. If writing is now allowed and an action is waiting, it goes on to the storage
     * permission step; if not, the wait is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes pass straight to the base class below.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    requestStorageThenSet(pendingRequestCode, pendingPosition);
                }
            }

            else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            Intent intent;

            // Play gives the service this playlist and its current index, or 0 when there is no
            // playlist, and does nothing before the service has connected.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }

            else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }

            else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }

            else if (id == R.id.prev) {
                // When the service holds this list, previous and next are sent to the service.
                // Otherwise only the local selection moves and the rows are redrawn; nothing
                // starts playing.
                if (isServicePlayingPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }

                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                              .show();
                    }
                }
            }

            else if (id == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }

                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                              .show();
                    }
                }
            }

            else if (id == R.id.indicator_shuffle) {
                // The stored mode decides the toggle: sequential becomes shuffle, and anything
                // else becomes sequential.
                Playlist.ShuffleMode oldMode = loadShuffleMode();
                String message = null;

                if (oldMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                }

                else {
                    message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                }
            }

            else if (id == R.id.indicator_repeat) {
                // Repeat cycles off, then one track, then all tracks, then off again, with a toast
                // for each step.
                Playlist.RepeatMode oldMode = loadRepeatMode();
                String message = null;

                switch (oldMode) {
                    case OFF:
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                        break;

                    case ONE_TRACK:
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                        break;

                    case ALL_TRACKS:
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, message);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id carries the adapter position set in onCreateItemContextMenu. Every known group
     * reports handled even when its allow flag is off or the item is missing, so the base class
     * never sees them.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Playlist requestPlaylist;
        boolean handled = false;
        int itemId = item.getItemId();

        // A missing item id goes to the base class without any group dispatch.
        if (itemId != -1) {
            AudioItem audioItem = null;
            Intent intent = null;
            int position = itemId;
            boolean isCurrentTrack = false;

            switch (item.getGroupId()) {
                case GROUP_RINGTONE:
                    if (allowRingtone) {
                        // Each sound entry runs as a chain: write-settings access (through the
                        // settings screen and onActivityResult when missing), then storage
                        // permission (through onRequestPermissionsResult when missing), then
                        // setSoundFromItem.
                        if (canWriteSettings())
                            requestStorageThenSet(REQUEST_STORAGE_PERMISSIONS_FOR_RINGTONE, position);

                        else
                            requestWriteSettings(REQUEST_STORAGE_PERMISSIONS_FOR_RINGTONE, position);
                    }

                    handled = true;
                    break;

                case GROUP_NOTIFICATION_SOUND:
                    if (allowNotification) {
                        if (canWriteSettings())
                            requestStorageThenSet(REQUEST_STORAGE_PERMISSIONS_FOR_NOTIFICATION, position);

                        else
                            requestWriteSettings(REQUEST_STORAGE_PERMISSIONS_FOR_NOTIFICATION, position);
                    }

                    handled = true;
                    break;

                case GROUP_ALARM_SOUND:
                    if (allowAlarm) {
                        if (canWriteSettings())
                            requestStorageThenSet(REQUEST_STORAGE_PERMISSIONS_FOR_ALARM, position);

                        else
                            requestWriteSettings(REQUEST_STORAGE_PERMISSIONS_FOR_ALARM, position);
                    }

                    handled = true;
                    break;

                case GROUP_SHARE:
                    if (allowShare) {
                        // Share builds the text for the tapped row, falls back to the app name
                        // when the text is empty, and opens a plain-text send chooser.
                        requestPlaylist = playlist;

                        if (requestPlaylist != null) {
                            audioItem = requestPlaylist.getItem(position);

                            if (audioItem != null) {
                                String listenText = listeningToText(audioItem);

                                // An empty text from listeningToText is replaced with the app
                                // name, so a send is never started with nothing to share.
                                if (listenText.length() == 0)
                                    listenText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultNameRes));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listenText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                      .show();
                            }
                        }

                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                  .show();
                        }

                        if (intent != null)
                            startActivity(intent);
                    }

                    handled = true;
                    break;

                case GROUP_TRACK_INFO:
                    requestPlaylist = playlist;

                    if (requestPlaylist != null) {
                        audioItem = requestPlaylist.getItem(position);

                        if (audioItem != null) {
                            boolean live = audioItem.type.isLive();

                            // Only the item is recorded and the progress dialog shown;
                            // onPrepareDialog for DIALOG_ASYNC_PROGRESS picks the loader and
                            // starts it.
                            pendingItem = audioItem;
                            showDialog(DIALOG_ASYNC_PROGRESS);
                        }
                    }

                    handled = true;
                    break;

                case GROUP_CACHE_PLAY:
                    requestPlaylist = playlist;

                    if (requestPlaylist != null) {
                        audioItem = requestPlaylist.getItem(position);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            // With a bound cache service the download starts directly. Otherwise
                            // an intent carries the uri with AUTOPLAY true, matching the third
                            // argument used here.
                            if (cacheService != null)
                                cacheService.download(audioItem.uri, false, true);

                            else {
                                intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }

                    handled = true;
                    break;

                case GROUP_CACHE_DOWNLOAD:
                    requestPlaylist = playlist;

                    if (requestPlaylist != null) {
                        audioItem = requestPlaylist.getItem(position);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (cacheService != null)
                                cacheService.download(audioItem.uri, false, false);

                            else {
                                intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }

                    handled = true;
                    break;

                case GROUP_CACHE_CANCEL:
                    // Cancel works only through a bound cache service; there is no intent
                    // fallback.
                    if (playlist != null && cacheService != null) {
                        audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    handled = true;
                    break;

                case GROUP_PLAY:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                case GROUP_PLAY_CURRENT:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                // Stop and pause act only when the tapped row is the current track of the list the
                // service holds; taps on any other row are consumed without effect.
                case GROUP_STOP:
                    requestPlaylist = playlist;

                    if (audioService != null && requestPlaylist != null) {
                        isCurrentTrack = (requestPlaylist.isSameAs(audioService.getPlaylist()) && requestPlaylist.isCurrentIndex(position));

                        if (isCurrentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay (false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    handled = true;
                    break;

                case GROUP_PAUSE:
                    requestPlaylist = playlist;

                    if (audioService != null && requestPlaylist != null) {
                        isCurrentTrack = (requestPlaylist.isSameAs(audioService.getPlaylist()) && requestPlaylist.isCurrentIndex(position));

                        if (isCurrentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    handled = true;
                    break;

                // On the current track of the service's list, this seeks to 0 and zeroes the
                // cached size. On any other row only the cached size is zeroed, and the rows are
                // redrawn only if a cache service was there to do it.
                case GROUP_RESET_POSITION:
                    requestPlaylist = playlist;

                    if (audioService != null && requestPlaylist != null) {
                        boolean same = requestPlaylist.isSameAs(audioService.getPlaylist());
                        boolean found = same && requestPlaylist.isCurrentIndex(position);
                        boolean update = found;

                        if (found) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null)
                                cacheService.setSize(requestPlaylist.getUri(position), 0);
                        }

                        else {
                            // Without a cache service nothing changes for a non-current row, so
                            // update stays false.
                            if (cacheService != null) {
                                cacheService.setSize(requestPlaylist.getUri(position), 0);
                                update = true;
                            }
                        }

                        if (update) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }

                    handled = true;
                    break;

                case GROUP_CACHE_DELETE_FILE:
                    requestPlaylist = playlist;

                    if (requestPlaylist != null) {
                        audioItem = requestPlaylist.getItem(position);

                        if (audioItem != null) {
                            if (cacheService != null)
                                cacheService.deleteCachedFile(audioItem.uri);

                            else {
                                intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }

                    handled = true;
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }

        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title string is the same one reported as the analytics activity title.
        setToolbarTitle(R.string.Audio203437_activity_title);

        // The controls bar is inflated into its stub here, so the button lookups below find their
        // views.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource (R.layout.music_controls);
            // NO_ID makes the inflated root keep the id it has in its own layout instead of taking
            // a new one.
            stub.setInflatedId(View.NO_ID);

            View inflatedView = stub.inflate();

            // With nothing inflated the stub is hidden so it takes no space.
            if (inflatedView == null)
                stub.setVisibility(View.GONE);
        }

        // The cached fields are checked first because onCreate may run on an instance that already
        // looked the buttons up.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);

        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton)findViewById(R.id.next);

        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton )findViewById(R.id.indicator_shuffle);

        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton= (ImageButton )findViewById(R.id.indicator_repeat);

        if (imageButton != null)
            imageButton.setOnClickListener(this);

        // The recycler must exist in the layout; it is used without a null check here and in later
        // methods.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoPending = false;
        boolean isLoading;

        // The app name resource is resolved once per instance and used for the fallback share
        // text.
        if (defaultNameRes == -1)
            defaultNameRes = AppInfo.getAppNameId(this);

        // Restores the values saved in onSaveInstanceState; every key must match the one used
        // there.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key is spelled "LastBad7Html" in both places and must stay the same in both.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // Info counts as pending when a lookup was in flight or the dialog was showing.
            trackInfoPending = (pendingItem != null || showingTrackInfo);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingPosition = savedInstanceState.getInt("PendingPosition", -1);
        }

        // Autoplay only on a fresh launch, never after recreation.
        autoPlayPending = (savedInstanceState == null);

        // While the manager is already loading or expanding, no second request is made; the
        // running job's broadcast will bring the playlist.
        isLoading = Audio203437_PlaylistManager.isLoadingOrExpanding(this);

        if (!isLoading) {
            // Playlist.isExpandable decides, from the type and file arrays, whether the manager
            // must expand the list. If not, the playlist is built here directly and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio203437_track_types, R.array.Audio203437_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // A pending track info loads with a max age of 0, otherwise 86400000 ms (24
                // hours). The refresh item is kept in the menu.
                loadPlaylist(((showingTrackInfo || trackInfoPending) ? 0 : 86400000L));
            }

            else {
                // A playlist that needs no expansion is built straight from the resource arrays
                // and shown at once, without the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.key = "Audio203437/playlist_678891_341420_203437";
                builder = builder.addTracks(
                      this,
                      R.array.Audio203437_track_files,
                      R.array.Audio203437_track_titles,
                      R.array.Audio203437_track_descriptions,
                      R.array.Audio203437_track_types);

                builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.className = this.getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }

        else {
            // On a fresh launch the expandable flag is worked out here; after recreation it and
            // needRefresh came from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio203437_track_types, R.array.Audio203437_track_files);
                needRefresh = playlistExpandable;
            }

            // The spinner runs only while the manager is expanding, not while it only loads.
            if (Audio203437_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Configure the ads.
        LinearLayout adView = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.attach(this, adView);

        // Rotation is read once at creation and stored in lastRotation.
        WindowManager manager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();

        if (display != null)
            lastRotation = display.getRotation();

        // -1 uses the theme's toolbar text colour until onToolbarSwatchReady supplies a palette
        // colour.
        applyToolbarColor(-1);
    }

    /**
     * Builds the two managed dialogs; any other id goes to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);

                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so a later recreation does not reopen
                // the dialog.
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                               .setView(trackInfoView)
                               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                   public void onClick(DialogInterface dialog, int whichButton) {
                                       showingTrackInfo = false;
                                   }
                               }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                   public void onCancel(DialogInterface dialog) {
                                       showingTrackInfo = false;
                                   }
                               })
                               .create();
                break;

            case DIALOG_ASYNC_PROGRESS:
                // Indeterminate progress shown while track info loads.
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancel stops the running loader, forgets the item and drops the dialog so the
                // next lookup builds a fresh one. With no task running it does nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_ASYNC_PROGRESS);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the list options menu, then keeps or removes the share and refresh items.
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when the playlist can be expanded. A spinner asked for
        // before the menu existed starts now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
                startRefreshAnimation();
        }

        else {
            refreshItem = null;
            menu.removeItem (R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Stops any info loader so its callback does not reach a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // Drops the pending item and the service reference.
        pendingItem = null;
        audioService = null;
    }

    /**
     * Handles toolbar and overflow items; anything left unhandled goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;

            case R.id.refresh:
                // Scroll and playback position are saved first, then the playlist is built again
                // from resources.
                savePlaybackPrefs();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
                String listenText = "";

                // Share prefers the service's now-playing text, adding the uri of a remote current
                // item. Without a service track it uses the playlist's current item, and with
                // nothing at all it uses the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();

                    // The no_track placeholder is not shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        listenText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isRemote()) {
                        if (listenText.length() > 0)
                            listenText += " ";

                        listenText += audioItem.uri;
                    }
                }

                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // getCurrentIndex of -1 means no row is selected, so this branch is skipped.
                    listenText = listeningToText(playlist.getCurrentItem());
                }

                // Every path ends with some text, so the send intent always carries EXTRA_TEXT.
                if (listenText.length() == 0)
                    listenText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultNameRes));

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listenText);
                startActivity(intent);
                handled = true;
                break;

            // The shuffle items leave handled false, so super.onOptionsItemSelected also receives
            // them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat items act and report handled only when a playlist exists.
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

            // Always answers with the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                      .show();
                handled = true;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Saves the list scroll and playback state whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPrefs();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs before every showing. For track info it fills the title and toggles five optional
        // sections; for the progress dialog it starts the loader for pendingItem.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    // An empty title falls back to the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    }

                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each section has a heading, a divider line and a text view, and all three are
                // shown or hidden together according to whether the string is empty.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // The stream status section holds the listener and bitrate lines built in
                // showTrackInfo.
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Scrolling is posted so it runs after layout, when the description's
                        // height is known and scrollTo can reach the saved offset.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // The saved offset is applied only when a description is shown, since
                            // only then can the content scroll.
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }

                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }

        else if (id == DIALOG_ASYNC_PROGRESS) {
            // Picks a loader for pendingItem. Live items use TrackLoader on the uri, or skip it
            // when the uri matches lastBadHtml. Asset items read their file descriptor, and other
            // items use FileMetadataTask on the uri.
            AudioItem item = pendingItem;

            if (item != null) {
                // A live uri equal to lastBadHtml gets empty info at once instead of another
                // fetch.
                if (item.type.isLive()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;

                        TrackUrlCallback callback = new TrackUrlCallback(this, item);
                        TrackLoader task = new TrackLoader(callback);

                        trackInfoTask = task;
                        task.execute(new String[] {item.uri});
                    }

                    else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }

                else {
                    pendingItem = item;

                    TrackInfoCallback callback = new TrackInfoCallback(this, item);

                    // Assets are opened through the asset manager, so they need a file descriptor
                    // instead of a url.
                    if (item.isAsset()) {
                        final AssetTrackInfoTask task = new AssetTrackInfoTask(callback);

                        trackInfoTask = task;

                        try {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            // A non-empty playlist folder is put in front of the uri; folder "a"
                            // and uri "b.mp3" give "a/b.mp3".
                            if (folder != null && !"".equals(folder))
                                url = folder + "/" + url;

                            task.execute(new AssetFileDescriptor[] {getAssets().openFd(url)});
                        }

                        catch (IOException e) {
                            // If the asset cannot be opened, the pending state is cleared and
                            // TrackInfoRunnable is posted with the item instead of a task result.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new TrackInfoRunnable(this, item));
                            }
                        }
                    }

                    else {
                        // Non-asset, non-live items have their metadata read from the uri.
                        FileMetadataTask task = new FileMetadataTask(callback);

                        trackInfoTask = task;
                        task.execute(new String[] {item.uri});
                    }
                }
            }

            else {
                // With no pending item, for example when it was lost before the dialog opened, the
                // failure runnable is posted.
                if (handler != null)
                    handler.post (new TrackInfoFailureRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu opens.
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int resId;

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    resId = R.id.shuffle_mode_off;

                else
                    resId = R.id.shuffle_mode_on;

                item = submenu.findItem(resId);

                if (item != null)
                    item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // Repeat starts at the off entry so an unknown mode still ticks something.
                int resId = R.id.repeat_mode_off;

                switch (repeatMode) {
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
                        break;
                }

                item = submenu.findItem(resId);

                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A grant continues the waiting action for pendingPosition. An empty grantResults, as from
        // an interrupted request, counts as a denial.
        switch (requestCode) {
            case REQUEST_STORAGE_PERMISSIONS_FOR_RINGTONE:
                // Only the first result is checked, since exactly one permission was requested.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSoundFromItem(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_STORAGE_PERMISSIONS_FOR_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSoundFromItem(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_STORAGE_PERMISSIONS_FOR_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSoundFromItem(pendingPosition, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending state is cleared after any result, including a denial and codes passed to
        // the base class.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists depend on the manager. Its stored status picks the next step:
        // EXPANDED expands again, SAVED loads with a 24-hour max age, and any other status does
        // nothing.
        if (this.playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio203437_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }

            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag lets other code tell a configuration change from a real exit until the next
        // onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // The item is written only while a lookup is pending; a missing key restores as null.
        if (pendingItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingItem);

        bundle.putString("LastBad7Html", lastBadHtml);

        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // last stored value is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
        bundle.putInt("PendingRequestCode", pendingRequestCode);
        bundle.putInt("PendingPosition", pendingPosition);
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter intentFilter;

        // The player type is read again on every start so preference changes take effect.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The bind uses the START action with player type 0; bindRequested stops a second bind
        // until onStop clears it.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            // The same intent shape is used by playTrack when it binds on demand.
            Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Service broadcasts carry the default category, so the filter adds it as well.
            intentFilter = new IntentFilter("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, intentFilter);
        }

        // Success and error broadcasts from SetRingtoneService.
        if (ringtoneReceiver == null) {
            intentFilter = new IntentFilter("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // All five manager broadcasts go to PlaylistManagerReceiver.
        if (playlistReceiver == null) {
            intentFilter = new IntentFilter("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203437.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203437.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203437.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203437.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203437.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Before the service connects this only disables the seek bar; onServiceConnected redraws
        // it fully.
        refreshSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio203437_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // A pending cleanup is cancelled; its onPostExecute then skips the refresh.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a bind that was requested but not yet connected.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // onServiceConnected starts the blink again when the service is still paused.
        if (blinkController != null) {
            blinkController.stop();

            if (currentTimeView != null)
                currentTimeView.setVisibility(View.VISIBLE);
        }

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

        // The cached title view and seek bar are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        // Clears the spinner and any deferred spinner request.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // -1 means the swatch has no background colour, so the controls keep their current one.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        // The swatch text colour, -1 included, drives every tint in the controls bar.
        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private boolean canWriteSettings() {
        boolean allow = true;

        // Before Marshmallow apps need no runtime grant to write settings, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            allow = Settings.System.canWrite(this);

        return allow;
    }

    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager)getSystemService (TELEPHONY_SERVICE);

        // A missing telephony manager counts as having a phone; only PHONE_TYPE_NONE counts as
        // having none.
        return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean isServicePlayingPlaylist() {
        // True when the service holds a list equivalent to this one, whatever its play state; most
        // control and broadcast paths depend on this check.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioActivity", MODE_PRIVATE);

        // The stored name is written by setRepeatMode with name(), so it converts back; a missing
        // key means OFF. valueOf throws for a name that is not a constant.
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;

            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();

            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioActivity", MODE_PRIVATE);

        // The same scheme as the repeat mode, with SEQUENTIAL as the default.
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;

            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();

            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private void savePlaybackPrefs() {
        if (layoutManager != null) {
            // Records the first fully visible row, the playback state and the current index in
            // this activity's own preferences.
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 means no row is fully visible, and 0 is stored instead so the restore scroll
            // stays in range.
            if (firstItem == -1)
                firstItem = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstItem);

                    if (playlist != null) {
                        // The playlist values are written only when a playlist exists.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203437.PlaylistManager.action.SAVE", null, this, Audio203437_PlaylistManager.class);

        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME", "Audio203437_playlist.json");
        // The manager reads the playlist from this static slot, so it is set before the service
        // starts.
        Audio203437_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startRefreshAnimation() {
        // Without the menu item yet, the request is only recorded and onCreateOptionsMenu replays
        // it.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }

        else {
            startProgressWhenReady = true;
        }
    }

    void stopRefreshAnimation() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);

        // Also cancels a deferred request so a menu built later does not start the spinner.
        startProgressWhenReady = false;
    }

    private void refreshSeekBar() {
        int position;
        int duration;

        // The seek bar is looked up fresh on every call.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            // The bar is disabled unless the service holds this playlist, so a drag cannot seek
            // another activity's track.
            if (audioService == null || !isServicePlayingPlaylist()) {
                seekBar.setEnabled(false);
            }

            else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // Max is the track duration as the service reports it, in the same units as
                    // the positions used below.
                    seekBar.setMax(audioService.getDuration());

                    // The title is set only when the cached title view was cleared, as playTrack
                    // and onStop do.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    position = audioService.getPosition();

                    // A position of -1 shows as 0:00 at the start of the bar.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }

                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    duration = audioService.getDuration();

                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));

                    else
                        setTotalTimeText("0:00");

                    if (audioService.isPlaying()) {
                        // Starts once-a-second polling, which keeps going only while the service
                        // plays.
                        seekBar.postDelayed(seekRunnable, 1000);
                    }
                }

                else {
                    seekBar.setProgress(0);
                }

                // The listener is installed again on every refresh. Only user drags seek, and only
                // while the service still holds this list; the time label follows the drag either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // This repeats the check because the service's list may have changed
                            // since the bar was enabled.
                            if (isServicePlayingPlaylist())
                                audioService.seekTo(progress);

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar s) {
                    }

                    public void onStopTrackingTouch(SeekBar s) {
                    }
                });

                // Play and pause are synced on every refresh.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Posted on the seek bar, it redraws the position and posts itself again every 1000 ms while
     * the service plays; it stops by no longer posting.
     */
    private Runnable seekRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }

                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Once playback stops, the chain ends here and the stop broadcasts take over
                    // the display.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(seekRunnable, 1000);
                }
            }
        }
    };

    /**
     * Brings the cache entries of every playlist track into line with the cache policy and with
     * the service's current track, in the background. It returns whether anything changed, and
     * onPostExecute then redraws the rows. owner must be set before execute.
     */
    final class CacheCleanupTask extends AsyncTask {
        /**
         * Reached from the background thread, so the task reads the activity's fields directly.
         */
        Audio203437 owner;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean playbackStateChanged = false;

            // Nothing is done without both a playlist and a cache service, and the result is
            // false.
            if (owner.playlist != null && owner.cacheService != null) {
                // The policy flags are read once per run.
                boolean deleteUnused = CachePolicy.isCachingEnabled();
                boolean downloadQueued = CachePolicy.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    boolean playingPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in for the
                    // service item, so no row matches as current.
                    AudioItem serviceItem = playingPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int size = owner.playlist.size();

                    // The loop checks isCancelled on each step so onStop can end it early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);

                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean trackIsCurrent = audioItem.isSameTrack(serviceItem);

                           if (owner.cacheService.isAvailable(url)) {
                                CacheItem cacheItem = owner.cacheService.getItem(url);

                                if (cacheItem.complete) {
                                    // A complete flag survives only when caching is enabled and
                                    // the file is really on disk. For example, with caching off,
                                    // every complete flag is cleared.
                                    if (!(deleteUnused && hasCachedFile(owner, url))) {
                                        owner.cacheService.setComplete(url, false);
                                        playbackStateChanged = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued items are started when auto-download is on, the item is
                                // downloadable and it is not live.
                                if (downloadQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable()) {
                                        if (!audioItem.type.isLive()) {
                                            owner.cacheService.download(audioItem.uri, false, false);
                                        }
                                    }
                                }

                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // Playing or streaming marks left on tracks that are no longer
                                    // current become STOPPED.
                                    if (!playingPlaylist || !trackIsCurrent) {
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        playbackStateChanged = true;
                                    }
                                }
                            }

                            // The current track's status is taken from the service: streaming,
                            // playing or paused. A stopped service leaves it unchanged.
                            if (playingPlaylist && trackIsCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        playbackStateChanged = true;
                                    }

                                    else {
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        playbackStateChanged = true;
                                    }
                                }

                                else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    playbackStateChanged = true;
                                }
                            }
                        }
                    }
                }

                else {
                    // Without a service only the complete-flag check runs; play statuses are left
                    // alone.
                    int size = owner.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);

                        if (audioItem != null) {
                            String url = audioItem.uri;

                            if (owner.cacheService.isAvailable(url)) {
                                CacheItem cacheItem = owner.cacheService.getItem(url);

                                if (cacheItem.complete) {
                                    if (!(deleteUnused && hasCachedFile(owner, url))) {
                                        owner.cacheService.setComplete(url, false);
                                        playbackStateChanged = true;
                                    }
                                }

                            }
                        }
                    }
                }
            }

            // Boxed for AsyncTask's untyped result.
            return new Boolean(playbackStateChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean playbackStateChanged = (Boolean)result;

            // A cancelled task never redraws, and an unchanged cache does not either.
            if (!isCancelled() && playbackStateChanged) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }

            else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Replaces the playlist on LOADED and EXPANDED, expands on NOT_LOADED, and stops the spinner
     * on an expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            String action = intent.getAction();

            if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203437.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced: true when the service has no
                // playlist or holds one equivalent to the old list, false when there is no
                // service.
                boolean playServicePlaylist = false;
                Playlist servicePlaylist = null;
                boolean playCurrentIndex = true;
                Playlist newPlaylist;

                if (audioService != null) {
                    playServicePlaylist = true;
                    servicePlaylist = audioService.getPlaylist();

                    if (servicePlaylist != null)
                        playServicePlaylist = servicePlaylist.isSameAs(playlist);
                }

                // playCurrentIndex can only be true when audioService is non-null, which the later
                // setPlaylist call relies on.
                playCurrentIndex = playServicePlaylist;
                repeatMode = loadRepeatMode();
                shuffleMode = loadShuffleMode();
                newPlaylist = Audio203437_PlaylistManager.getCurrentPlaylist();

                // The loaded list gets the stored modes, is lined up with the service and shown,
                // and is saved back through the manager.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistSelection(playlist);

                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // Saving writes the list with the modes just applied.
                    savePlaylist();

                    // The service takes the new list only when it was already playing the old
                    // equivalent one, or had none.
                    if (playCurrentIndex) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshSeekBar();

                    // A service paused on this list makes the elapsed time blink, the same as on
                    // connect.
                    if (audioService != null) {
                        if (isServicePlayingPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkController != null)
                                    blinkController.start();
                            }
                        }
                    }
                }
            }

            else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203437.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist loads, it is rebuilt from the resource arrays.
                expandPlaylist();
            }

            else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203437.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playServicePlaylist = false;
                Playlist servicePlaylist = null;
                boolean playCurrentIndex = true;
                Playlist newPlaylist;

                if (audioService != null) {
                    playServicePlaylist = true;
                    servicePlaylist = audioService.getPlaylist();

                    if (servicePlaylist != null)
                        playServicePlaylist = servicePlaylist.isSameAs(playlist);
                }

                // The same hand-over as on load, without saving or the seek bar and blink updates.
                playCurrentIndex = playServicePlaylist;
                repeatMode = loadRepeatMode();
                shuffleMode = loadShuffleMode();
                newPlaylist = Audio203437_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistSelection(playlist);

                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (playCurrentIndex) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even if the manager returned no playlist.
                stopRefreshAnimation();
            }

            else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203437.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }

            else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203437.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.STATUS");
                PlaylistStatus status;

                if (statusText != null) {
                    // The status must name a PlaylistStatus constant. Only ERROR_EXPANDING has an
                    // effect.
                    status = PlaylistStatus.valueOf(statusText);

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
     * Broadcasts are ignored entirely unless the service holds this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            AudioService.PlaybackState playbackState;

            if (isServicePlayingPlaylist()) {
                if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.STATE");

                    intent.getIntExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.PLAYER_TYPE", 0);

                    // The state extra must name a PlaybackState constant.
                    playbackState = AudioService.PlaybackState.valueOf(stateText);

                    switch (playbackState) {
                        // On stop the bar and time are reset, play is shown, blinking stops and
                        // the title is cleared unless it is already the no_track placeholder.
                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar)findViewById(R.id.seekbar);

                            if (seekBar != null)
                                seekBar.setProgress(0);

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);

                            if (blinkController != null) {
                                if (currentTimeView != null) {
                                    blinkController.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            // An empty title is set instead of the placeholder, so the label goes
                            // blank after a stop.
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track)))
                                    setTrackTitle("");
                            }

                            break;

                        // Preparing shows the new title and the pause button before any position
                        // exists.
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());

                            updatePlayPauseButtons(true);

                            if (blinkController != null) {
                                if (currentTimeView != null) {
                                    blinkController.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            if (seekBar != null)
                                seekBar.setProgress(0);

                            setCurrentTimeText("0:00");
                            break;

                        // Playing redraws the seek bar, which restarts position polling.
                        case Playing:
                            refreshSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinkController != null) {
                                if (currentTimeView != null) {
                                    blinkController.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            break;

                        // A pause shows play and starts blinking the elapsed time.
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinkController != null)
                                blinkController.start();

                            break;

                        default:
                            break;
                    }

                    // Every state change redraws the rows so the playing mark moves.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }

                else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra moves the bar to 0.
                        int position = intent.getIntExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }

                else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.NOW_PLAYING_TEXT");

                    // An empty text shows the no_track placeholder. When the service is stopped
                    // and the label is not already the placeholder, the label is emptied instead.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    }

                    else if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track)))
                                    nowPlayingText = "";
                            }
                        }
                    }

                    setTrackTitle(nowPlayingText);
                }

                else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.TRACK_CHANGED".equals(action)) {
                }

                else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.ERROR".equals(action)) {
                    // Service errors replace the track title with the message; a missing message
                    // leaves the title as it is.
                    String errorMessage = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.ERROR_MESSAGE");

                    if (errorMessage != null)
                        setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
