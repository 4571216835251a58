/*
 * Runs a screen that lists a playlist of audio tracks and drives playback through a bound
 * AudioService. It offers play, pause, previous and next buttons, a seek bar, shuffle and repeat
 * toggles, and a per-row context menu for setting a track as a system sound, sharing it, showing
 * its info, and managing its cached copy. The service is bound in onStart and unbound in onStop.
 * In between, broadcasts from the service, the ringtone service and the playlist manager service
 * reach inner receivers that update the views. The playlist is either built at once from resource
 * arrays or, when expandable, loaded or expanded by the playlist manager, which reports back by
 * broadcast. Shuffle and repeat modes live in a shared preferences file that every mode query
 * reads again.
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
 * Registers itself as the click listener for the control buttons and as the item-click and
 * context-menu listener for the list adapter, so most user input comes back to methods of this
 * class.
 */
public class Audio203479 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.OnItemContextMenuListener {
    private static boolean initialized = true;
    /**
     * Shared by every instance of this screen and used only by isParentReachable with the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The playlist shown in the list. onServiceConnected may replace it with the service's own
     * instance when both describe the same playlist, and the playlist manager broadcasts may
     * replace it with a freshly loaded or expanded one.
     */
    private Playlist currentPlaylist;
    /**
     * Last text passed to setStatusText; kept even when the title view is missing so it can be
     * saved in the instance state and restored in onCreate.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Set only from cacheConnection. While it is null, the download, delete and cache-size paths
     * either start AudioCacheService with an intent or do nothing.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitle;
    private TextView timeCurrent;
    private TextView timeTotal;
    private MenuItem refreshItem;
    private AudioCacheStore cacheStore;
    private Toast toast = null;
    private int textColor = 0xdfffffff;
    private int iconColor = 0xdfffffff;
    private int swatchColor;
    /**
     * serviceBound is set by the connection callback. serviceBindRequested is set before
     * bindService is called, so that onStart and playTrack do not bind a second time while a bind
     * is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * True while the track info dialog should be on screen. It is saved across recreation so a
     * restored screen does not reload the playlist with the normal maximum age.
     */
    boolean showingTrackInfo;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;
    private boolean playlistExpandable;
    /**
     * True only when onCreate ran without saved state. Cleared by whichever of refreshList or
     * onServiceConnected first gets to decide on autoplay.
     */
    private boolean initialLoad;
    private boolean retainingInstance;
    private boolean blinkOn = false;
    /**
     * needRefreshAction decides whether the refresh menu item stays in the menu. progressWhenReady
     * records a spinner request made before the menu item existed, which onCreateOptionsMenu then
     * honours.
     */
    private boolean needRefreshAction;
    private boolean progressWhenReady;
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * -1 means the application name resource has not been looked up yet; onCreate fills it in
     * once.
     */
    int appNameId = -1;
    /**
     * Vertical scroll offset of the description in the track info dialog, captured in
     * onSaveInstanceState and applied again after the dialog lays out.
     */
    int trackInfoScrollY;
    /**
     * The track info strings feed the sections of dialog 2; a null or empty string hides the
     * heading, divider and text of its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while progress dialog 3 is up. It is saved as a
     * parcelable so a recreated screen can resume the request, and cleared when loading ends or is
     * cancelled.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running info loader, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Uri of the last live stream whose info request failed. Dialog 3 then skips the network for
     * that same uri and shows the dialog without stream statistics. Volatile because it is written
     * from a loader callback.
     */
    volatile String lastBadHtml;

    /**
     * Remembers which action (1 ringtone, 2 notification, 3 alarm) and which list position wait
     * for a permission answer; -1 means none. Both are saved in the instance state so the answer
     * can still be acted on after recreation.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    /**
     * Replaced in every onStart by the default play mode read from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service; the cast relies on the service
            // returning a ServiceBinder.
            Audio203479.this.audioService = (AudioService)((ServiceBinder)iBinder).serviceReference.get();
            Audio203479.this.serviceBound = true;
            // The seek bar can only be set up once audioService is known, so it is refreshed here
            // as soon as the binding arrives.
            Audio203479.this.setupSeekBar();

            // Resumes the blinking time label when the service is paused on this screen's
            // playlist, since onStop stopped the blink.
            if ((Audio203479.this.audioService.getState() == AudioService.PlaybackState.Paused)
                    && Audio203479.this.isPlayingCurrentPlaylist()) {
                Audio203479.this.startBlinking();
            }

            if ((Audio203479.this.currentPlaylist != null) && (Audio203479.this.audioService != null)) {
                Playlist playlist = Audio203479.this.audioService.getPlaylist();
                if ((playlist != null) && (playlist.size() != 0)) {
                    // When the service already holds an equivalent playlist, this screen adopts
                    // the service's instance so both share current index and state, and the
                    // adapter is pointed at it.
                    if (Audio203479.this.currentPlaylist.isSameAs(playlist)) {
                        Audio203479.this.currentPlaylist = playlist;
                        Audio203479.this.audioService.startIndex = 0;
                        Audio203479.this.audioService.setAutoPlay(false);
                        AudioListAdapter audioListAdapter = (AudioListAdapter)Audio203479.this.recyclerView.getAdapter();
                        if (audioListAdapter != null) {
                            audioListAdapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    Audio203479.this.audioService.setPlaylist(Audio203479.this.currentPlaylist);
                    Audio203479.this.audioService.startIndex = 0;
                    Audio203479.this.audioService.setAutoPlay(false);
                }
                // initialLoad is true only on a fresh create, so track 0 autoplays at most once
                // per launch, under the same conditions as in refreshList. refreshList can also
                // start it. Both paths clear the flag, so whichever runs first wins and the other
                // does nothing.
                if (Audio203479.this.initialLoad) {
                    boolean playing = Audio203479.this.currentPlaylist.isSameAs(Audio203479.this.audioService.getPlaylist());
                    if (Audio203479.this.audioService.isStopped() || (Audio203479.this.audioService.isPaused() && !playing)) {
                        Audio203479.this.playTrack(0);
                    }
                    Audio203479.this.initialLoad = false;
                }
            }

            // The mode icons are refreshed last because getShuffleMode and getRepeatMode may fall
            // back to the service values that are only reachable now.
            Audio203479.this.updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; the audioService reference stays set until onDestroy.
            Audio203479.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio203479.this.audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceReference.get();
            Audio203479.this.cacheBound = true;
            // Points the cache service at this screen's own cache file, so cache entries stay
            // separate per playlist screen.
            Audio203479.this.audioCacheService.switchCache("Audio203479_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio203479.this.cacheBound = false;
            // cacheStore is dropped together with the binding.
            Audio203479.this.cacheStore = null;
        }
    };

    // toggles the current time label on and off while playback is paused
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each run flips the label. Starting with blinkOn false, the first run hides the label
            // and sets blinkOn true, and the next run shows it again and sets it back to false.
            boolean blinkWasOn = Audio203479.this.blinkOn;
            if (Audio203479.this.timeCurrent != null) {
                if (blinkWasOn) {
                    Audio203479.this.timeCurrent.setVisibility(View.VISIBLE);
                } else {
                    Audio203479.this.timeCurrent.setVisibility(View.INVISIBLE);
                }
                Audio203479.this.blinkOn = !blinkWasOn;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Repaints position and time once per run. The task reposts itself after 1000 ms only
            // while the service is playing, so the chain ends by itself on pause or stop and
            // setupSeekBar starts it again.
            if (Audio203479.this.audioService != null) {
                if (Audio203479.this.seekBar != null) {
                    int position = Audio203479.this.audioService.getPosition();
                    // A position of -1 means the service has none to report, so the label falls
                    // back to "0:00".
                    if (position != -1) {
                        Audio203479.this.seekBar.setProgress(position);
                        Audio203479.this.setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        Audio203479.this.seekBar.setProgress(position);
                        Audio203479.this.setTimeCurrent("0:00");
                    }
                    if (Audio203479.this.audioService.isPlaying()) {
                        Audio203479.this.seekBar.postDelayed(Audio203479.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds "title (artist, album, year)", leaving out empty parts. For example, title "T",
     * artist "A" and year "Y" give "T (A, Y)". A remote item gets its uri appended after a space.
     * Without a title, the uri alone is used. A non-empty result is wrapped in the "listening to"
     * string; an empty one is returned as "".
     */
    private String getShareText(AudioItem audioItem) {
        // Starts empty so that an item without title or uri, or a null item, ends up as "".
        String shareText = "";
        String title;
        String artist;
        String album;
        String year;
        boolean hasArtist = false;
        boolean hasAlbum = false;
        boolean hasYear = false;
        if (audioItem != null) {
            title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                shareText = title;
                artist = audioItem.artist;
                album = audioItem.album;
                year = audioItem.year;
                if ((artist != null) && (artist.length() > 0)) hasArtist = true;
                if ((album != null) && (album.length() > 0)) hasAlbum = true;
                if ((year != null) && (year.length() > 0)) hasYear = true;
                if (hasArtist || hasAlbum || hasYear) {
                    shareText += " (";
                    if (hasArtist) {
                        shareText += artist;
                        if (hasAlbum) shareText += ", " + album;
                        if (hasYear) shareText += ", " + year;
                    } else if (hasAlbum) {
                        shareText += album;
                        if (hasYear) shareText += ", " + year;
                    } else if (hasYear) {
                        shareText += year;
                    }
                    shareText += ")";
                }
                // The uri is added only for remote items; local asset or file names are not
                // shared.
                if (audioItem.isRemote()) {
                    if (shareText.length() > 0) shareText += " ";
                    shareText += audioItem.uri;
                }
            } else {
                // Without a title the bare uri is used, whether the item is remote or not.
                String uri = audioItem.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    shareText = audioItem.uri;
                }
            }
        }
        return (shareText.length() == 0) ? "" : getString(R.string.listening_to, shareText);
    }

    /**
     * Stores the pending action and position first, because the rationale dialog, the permission
     * result and the write-settings result all read them back later. If the permission is already
     * granted the action runs at once and the pending values are cleared; otherwise a rationale
     * dialog or the system prompt is shown with the same request code.
     */
    private void ensureStoragePermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored request code, so onRequestPermissionsResult can
                                // map it back to a sound type.
                                ActivityCompat.requestPermissions(Audio203479.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Request codes 1, 2 and 3 map to the sound types 1, 2 and 4 that getTypeName names as
            // ringtone, notification sound and alarm sound. Any other code does nothing.
            switch (requestCode) {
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
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the maximum
     * acceptable age in milliseconds. The answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast; the latter makes PlaylistManagerReceiver expand the playlist
     * instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203479.PlaylistManager.action.LOAD",
                null, this, Audio203479_PlaylistManager.class);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME", "Audio203479_playlist.json");
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Both buttons share one click listener, so callers tell them apart by the button constant;
     * dismissing by back goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Marks the position as current even when nothing is played. Playback starts only if the
     * adapter has an item there and the service reference is set; the play intent carries the
     * track index.
     */
    private void playTrack(int position) {
        if (currentPlaylist != null) currentPlaylist.setCurrentIndex(position);
        AudioListAdapter audioListAdapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem audioItem = audioListAdapter != null ? (AudioItem)audioListAdapter.getItem(position) : null;
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes setupSeekBar call setStatusText again, which
            // finds the view anew and shows the new track's text.
            trackTitle = null;
            // The play intent doubles as the bind intent when no binding exists yet; otherwise the
            // seek bar is refreshed for the new track right away.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            } else {
                setupSeekBar();
            }
        }
    }

    /**
     * The view is looked up lazily because onStop drops several view references; a missing view
     * leaves the call without effect.
     */
    private void setTimeCurrent(String time) {
        if (timeCurrent == null) timeCurrent = (TextView)findViewById(R.id.time_current);

        if (timeCurrent != null) timeCurrent.setText(time);
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private void setTimeTotal(String time) {
        if (timeTotal == null) timeTotal = (TextView)findViewById(R.id.time_total);

        if (timeTotal != null) timeTotal.setText(time);
    }

    /**
     * Applies the mode to the service and to the shown playlist, updates the icon, and stores the
     * enum name under REPEAT_MODE. commit writes synchronously, so the next getRepeatMode call
     * already reads the new value.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (currentPlaylist != null) currentPlaylist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        SharedPreferences shp = getSharedPreferences("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioActivity", MODE_PRIVATE);
        if (shp != null) {
            SharedPreferences.Editor editor = shp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) showToast(message);
    }

    /**
     * Fills the track info fields for dialog 2. With stream statistics, the song title follows the
     * item title after a blank line and a multi-line statistics block is built. Artist, album and
     * year are always reset to empty here; the tag-reading path sets them afterwards.
     */
    private void showTrackInfo(AudioItem audioItem, TrackInfo2 trackInfo) {
        // TrackInfo2.empty() is compared by reference, so only that exact object counts as having
        // no statistics.
        if ((trackInfo != null) && (trackInfo != TrackInfo2.empty())) {
            String newLine = System.getProperty("line.separator");
            if (trackInfo.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + newLine + newLine + trackInfo.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(trackInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                    .append(newLine)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)))
                    .append(newLine)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)))
                    .append(newLine)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)))
                    .append(newLine)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Runs when a live-stream info load ends. Dialog calls are posted to the handler so they
     * happen on the main thread, with progress dialog 3 removed before dialog 2 is shown.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    showTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Shuffle on is tinted with the full text colour, any other mode with the dimmer icon colour.
     * In the SHUFFLE case the drawable already in the button is kept.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    btn.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shuffles the shown playlist and also the service's playlist, but the latter only when it is
     * a different object, so a shared instance is not shuffled twice. The mode name is then stored
     * under PLAYLIST_MODE.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, String message) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) currentPlaylist.shuffle();
        }
        Playlist playlist = audioService != null ? audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((currentPlaylist == null) || !playlist.equals(currentPlaylist))) playlist.shuffle();
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences shp = getSharedPreferences("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioActivity", MODE_PRIVATE);
        if (shp != null) {
            SharedPreferences.Editor editor = shp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) showToast(message);
    }

    /**
     * ONE_TRACK uses the repeat-one drawable. ONE_TRACK and ALL_TRACKS are tinted with the text
     * colour as active; OFF and any other value get the dimmer icon colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView btn = (ImageView)findViewById(R.id.indicator_repeat);
        if (btn != null) {
            switch (repeatMode) {
                case OFF:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    btn.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    btn.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the argument is true and the
     * service holds this screen's playlist, so a service busy with another playlist always leaves
     * play visible here.
     */
    private void updatePlayPauseButtons(boolean forcePause) {
        boolean isPlaying = forcePause && isPlayingCurrentPlaylist();
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * An argument of -1 means no colour was given, so the text colour is taken from the toolbar
     * theme when one is defined. The icon colour is the theme's inactive version of the text
     * colour. Transport buttons and time labels get the text colour; shuffle and repeat start with
     * the icon colour until their own update tints them.
     */
    private void applyThemeColors(int bgColor) {
        int toolbarTheme;
        if (bgColor == -1) {
            toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.textColor = bgColor;
        }
        this.iconColor = this.textColor;
        toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.textColor);
        }
        ImageView img = (ImageView)findViewById(R.id.play);
        if (img != null) img.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        img = (ImageView)findViewById(R.id.pause);
        if (img != null) img.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) tv.setTextColor(this.textColor);
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) tv.setTextColor(this.textColor);
        img = (ImageView)findViewById(R.id.prev);
        if (img != null) img.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        img = (ImageView)findViewById(R.id.next);
        if (img != null) img.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        img = (ImageView)findViewById(R.id.indicator_shuffle);
        if (img != null) img.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        img = (ImageView)findViewById(R.id.indicator_repeat);
        if (img != null) img.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) tv.setTextColor(this.textColor);
    }

    /**
     * Stores the first fully visible row, or 0 when none is, plus the playlist state and current
     * index. It uses this activity's own preferences file, not the one holding the modes, and
     * refreshList reads listIndex back from it.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            SharedPreferences shp;
            SharedPreferences.Editor editor;
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) index = 0;
            shp = getPreferences(MODE_PRIVATE);
            if (shp != null) {
                editor = shp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid item at the position,
     * the item not a live stream, and, for ringtones (type 1), a phone radio present. Each failed
     * check shows a long toast. Otherwise SetRingtoneService is started with the item, the
     * playlist folder and the type.
     */
    private void setAsSound(int position, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (currentPlaylist != null) {
                AudioItem audioItem = currentPlaylist.isValidIndex(position) ? currentPlaylist.getItem(position) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasCellularNetwork() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the cache service for the file path of the uri and checks that the file exists; false
     * without a bound cache service or for a null or empty uri.
     */
    private boolean hasCachedFile(String uri) {
        return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * The label is forced visible because the blink may have stopped while it was hidden.
     */
    private void stopBlinking() {
        if ((blinkController != null) && (timeCurrent != null)) {
            blinkController.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Resets the bar to 0 and the label to "0:00"; the bar is looked up again if onStop dropped
     * it.
     */
    private void resetProgress() {
        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setTimeCurrent("0:00");
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Negative positions, such as the list's no-position value -1, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The menu group id encodes the action and the item id encodes the row position;
     * onContextItemSelected reads both back. Track info is offered only when the row has an item,
     * and the ringtone entry only when the device has a phone radio and ringtones are enabled.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        AudioItem audioItem;
        if ((currentPlaylist != null) && currentPlaylist.isValidIndex(position)) {
            audioItem = currentPlaylist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasCellularNetwork())
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled) contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the request code used by showWriteSettingsDialog. If settings may now be written,
        // the stored action continues with the storage permission step; otherwise the pending
        // action is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingPosition != -1)) {
                    ensureStoragePermission(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent intent;
            int id = v.getId();
            // Play hands this screen's playlist to the service and plays from its current index,
            // or index 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, previous and next go to the service;
                // otherwise only the selection in the shown playlist moves and the list is
                // redrawn.
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.previous();
                        RecyclerView.Adapter mAdapter = recyclerView.getAdapter();
                        if (mAdapter != null) mAdapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter mAdapter = recyclerView.getAdapter();
                        if (mAdapter != null) mAdapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so a click turns it off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each click moves one step in the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
                // OFF, with a toast for the new mode.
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

    /**
     * The item id holds the row position set when the menu was built; -1 goes straight to the
     * superclass. Each handled group returns true, and unknown groups return the superclass result
     * from inside the switch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean ret;
        int selectedItemPosition = item.getItemId();
        Intent intent;
        if (selectedItemPosition != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Setting a system sound needs two steps: permission to write system settings
                    // first (from API 23), then the storage permission; each step may prompt and
                    // resume through its result callback.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, selectedItemPosition);
                        } else {
                            showWriteSettingsDialog(1, selectedItemPosition);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, selectedItemPosition);
                        } else {
                            showWriteSettingsDialog(2, selectedItemPosition);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, selectedItemPosition);
                        } else {
                            showWriteSettingsDialog(3, selectedItemPosition);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        String shareText;
                        AudioItem audioItem;
                        intent = null;
                        if (currentPlaylist != null) {
                            audioItem = currentPlaylist.getItem(selectedItemPosition);
                            if (audioItem != null) {
                                shareText = getShareText(audioItem);
                                // When the item gives no share text, the "listening to" string is
                                // filled with the application name instead.
                                if (shareText.length() == 0)
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) startActivity(intent);
                    }
                    break;
                case 6:
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(selectedItemPosition);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            // Showing dialog 3 starts the actual loading from onPrepareDialog,
                            // which reads this field.
                            gettingTrackInfo = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(selectedItemPosition);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (audioCacheService != null) {
                                // With a bound cache service the download starts directly;
                                // otherwise AudioCacheService is started with a DOWNLOAD intent
                                // carrying the uri and the autoplay flag, true here and false in
                                // the next group.
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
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
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(selectedItemPosition);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    if ((currentPlaylist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = currentPlaylist.getItem(selectedItemPosition);
                        if (audioItem != null) audioCacheService.cancelDownload(audioItem.uri);
                    }
                    break;
                case 14:
                    playTrack(selectedItemPosition);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(selectedItemPosition);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only when the row is the current track of the service's
                    // playlist and that playlist is the same as this one.
                    if ((audioService != null) && (currentPlaylist != null) && currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(selectedItemPosition)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    if ((audioService != null) && (currentPlaylist != null) && currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(selectedItemPosition)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 18:
                    if ((audioService != null) && (currentPlaylist != null)) {
                        // When the row is the current service track, playback is also moved back
                        // to 0. In both cases the cache size of the row's uri is reset to 0 when a
                        // cache service is bound, and the list is redrawn only if something
                        // changed.
                        boolean stoppedIt = currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(selectedItemPosition);
                        boolean changed;
                        if (stoppedIt) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setSize(currentPlaylist.getUri(selectedItemPosition), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setSize(currentPlaylist.getUri(selectedItemPosition), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter mAdapter = recyclerView.getAdapter();
                            if (mAdapter != null) mAdapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(selectedItemPosition);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                // Without a bound cache service the delete is sent as a DELETE
                                // intent to AudioCacheService.
                                intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            ret = true;
        } else {
            ret = super.onContextItemSelected(item);
        }
        return ret;
    }

    /**
     * The controls stub is inflated before any button lookup, since the buttons live in the
     * inflated layout. Saved state is read before the playlist is chosen, because a pending track
     * info dialog changes the maximum age used for loading.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        ImageButton btn;
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio203479_activity_title);
        ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated root keeps the id given in its own layout file.
            vs.setInflatedId(View.NO_ID);
            // A failed inflation hides the stub so no empty controls area remains.
            if (vs.inflate() == null) vs.setVisibility(View.GONE);
        }
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        btn = (ImageButton)findViewById(R.id.prev);
        if (btn != null) btn.setOnClickListener(this);
        btn = (ImageButton)findViewById(R.id.next);
        if (btn != null) btn.setOnClickListener(this);
        btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn != null) btn.setOnClickListener(this);
        btn = (ImageButton)findViewById(R.id.indicator_repeat);
        if (btn != null) btn.setOnClickListener(this);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1) appNameId = AppInfo.getAppNameId(this);
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored track info request or open dialog counts as restoring, which later makes
            // the playlist load with a maximum age of 0 instead of a day.
            restoringTrackInfo = (gettingTrackInfo != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setStatusText(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingPosition = savedInstanceState.getInt("PendingPosition", -1);
        }

        initialLoad = savedInstanceState == null;
        // When the playlist manager is idle, an expandable playlist is loaded through it and shows
        // a refresh action. A fixed playlist is built here from the title, file, description and
        // type arrays, with the stored modes, and shown at once.
        if (!Audio203479_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio203479_track_types, R.array.Audio203479_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day; a restored track info dialog
                // passes 0 instead.
                loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? 24 * 60 * 60 * 1000 : 0);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio203479/playlist_678891_341420_203479";
                Playlist.PlaylistBuilder filledBuilder = builder.addTracks(this, R.array.Audio203479_track_files, R.array.Audio203479_track_titles, R.array.Audio203479_track_descriptions, R.array.Audio203479_track_types);
                filledBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                filledBuilder.shuffleMode = getShuffleMode();
                filledBuilder.repeatMode = getRepeatMode();
                filledBuilder.className = getClass().getName();
                this.currentPlaylist = filledBuilder.build();
                refreshList();
            }
        } else {
            // While the manager is already busy its result arrives by broadcast, so no second load
            // is started. The expandable and refresh flags are only recomputed on a fresh create,
            // since otherwise they came from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio203479_track_types, R.array.Audio203479_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio203479_PlaylistManager.isExpanding(this)) showRefreshProgress();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();

        // -1 makes applyThemeColors use the theme colours until onToolbarSwatchReady supplies
        // swatch colours.
        applyThemeColors(-1);
    }

    /**
     * Id 2 is the track info dialog and id 3 the progress dialog shown while info loads. The
     * inflated info view is kept in trackInfoView because onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new AlertDialog.Builder(this)).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the loader and removes the dialog, so the
                // next showDialog(3) creates it again. Nothing happens when no task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is shown as a toolbar action with its icon; otherwise it is removed.
        if (shareInMenu) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists, and a spinner requested before
        // the menu existed is shown now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) showRefreshProgress();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels a running info loader and clears the service reference after the superclass has
     * finished.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnFromParent = false;
        Intent intent;
        int id = item.getItemId();
        switch (id) {
            case R.id.share:
                String shareText = "";
                // Prefers the service's now-playing text when it has a track, but not the "no
                // track" placeholder, and appends the uri for remote items. Without a track in the
                // service, the shown playlist's current item is used when there is one.
                if ((audioService != null) && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if ((nowPlayingText != null) && (nowPlayingText.length() > 0)) {
                        if (!nowPlayingText.equals(getString(R.string.no_track)))
                            shareText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (shareText.length() > 0) shareText += " ";
                        shareText += audioItem.uri;
                    }
                } else {
                    if (currentPlaylist != null) {
                        int currentTrack = currentPlaylist.getCurrentIndex();
                        if (currentTrack != -1) shareText = getShareText(currentPlaylist.getCurrentItem());
                    }
                }
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                returnFromParent = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                returnFromParent = true;
                break;
            case R.id.refresh:
                // Saves the list position first, so refreshList can scroll back to it once the
                // expanded playlist arrives.
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                returnFromParent = true;
                break;
            // The shuffle items leave returnFromParent false, so the superclass also receives the
            // selection.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    returnFromParent = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    returnFromParent = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    returnFromParent = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                returnFromParent = true;
                break;
            default:
                break;
        }

        // Returns true for handled items, otherwise the superclass result.
        return returnFromParent ? returnFromParent : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves list position and playback state whenever the screen loses focus.
        savePreferences();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView view;
        View area;
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Each section (artist, album, year, statistics, description) shows heading, divider
            // and text only when its string is non-empty and hides all three otherwise; the title
            // falls back to a "no title" string.
            case 2:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        view = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (view != null) {
                            if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                                view.setText(trackInfoTitle);
                            } else {
                                view.setText(getString(R.string.track_has_no_title));
                            }
                        }
                        area = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        view = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            if (area != null) area.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (view != null) {
                                view.setText(trackInfoArtist);
                                view.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (area != null) area.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (view != null) view.setVisibility(View.GONE);
                        }
                        area = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        view = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            if (area != null) area.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (view != null) {
                                view.setText(trackInfoAlbum);
                                view.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (area != null) area.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (view != null) view.setVisibility(View.GONE);
                        }
                        area = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        view = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if (area != null) area.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (view != null) {
                                view.setText(trackInfoYear);
                                view.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (area != null) area.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (view != null) view.setVisibility(View.GONE);
                        }
                        area = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if (area != null) area.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (view != null) {
                                view.setText(trackInfoShoutcast);
                                view.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (area != null) area.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (view != null) view.setVisibility(View.GONE);
                        }
                        area = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        view = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (area != null) area.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (view != null) {
                                view.setText(trackInfoDescription);
                                view.setVisibility(View.VISIBLE);
                                // The scroll is posted so it runs after the dialog has laid out
                                // its text; scrolling earlier would have no content height to move
                                // within.
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null)
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                            }
                        } else {
                            if (area != null) area.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (view != null) view.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // The item is captured in a final local because the loader callbacks run later,
                // when the field may already have been cleared.
                final AudioItem audioItem = gettingTrackInfo;
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        // A live stream whose uri last failed skips the network and shows the
                        // dialog without statistics.
                        if (differsFromLastHtml(audioItem.uri)) {
                            gettingTrackInfo = audioItem;
                            TrackLoader.LoadListener listener = new TrackLoader.LoadListener() {
                                @Override
                                public final void onLoaded(TrackInfo2 trackInfo) {
                                    showTrackInfoDialog(audioItem, trackInfo);
                                    trackInfoTask = null;
                                }

                                @Override
                                public final void onError(String uri, int code) {
                                    // Remembers the failed uri so the next request for the same
                                    // stream skips the network.
                                    lastBadHtml = uri;
                                    trackInfoTask = null;
                                    showTrackInfoDialog(audioItem, TrackInfo2.empty());
                                }

                                public final void onTrackInfoLoadCancelled() {
                                    trackInfoTask = null;
                                    gettingTrackInfo = null;
                                    removeDialog(3);
                                }
                            };
                            TrackLoader trackLoader = new TrackLoader(listener);
                            trackInfoTask = trackLoader;
                            trackLoader.execute(new String[] {audioItem.uri});
                        } else {
                            showTrackInfoDialog(audioItem, TrackInfo2.empty());
                        }
                    } else {
                        // Non-live items have their tags read in the background: assets through a
                        // file descriptor, other items by uri. Both end in onMetadataReceived,
                        // which shows dialog 2 on the main thread.
                        gettingTrackInfo = audioItem;
                        TrackInfoListener metadataReceiver = new TrackInfoListener() {
                            @Override
                            public final void onTrackInfo(TrackInfo trackInfo) {
                                // The tasks hand over null when the file cannot be read: no tags then.
                                if (trackInfo != null) {
                                    onMetadataReceived(trackInfo.album, trackInfo.artist, trackInfo.year);
                                } else {
                                    onMetadataReceived("", "", "");
                                }
                            }

                            // showTrackInfo clears artist, album and year, so the tag values are
                            // assigned after it within the same posted run.
                            final void onMetadataReceived(final String album, final String artist, final String year) {
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            showTrackInfo(audioItem, null);
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        if (audioItem.isAsset()) {
                            AssetTrackInfoTask audioMediaMetadataLoader = new AssetTrackInfoTask(metadataReceiver);
                            trackInfoTask = audioMediaMetadataLoader;
                            try {
                                String filename = audioItem.uri;
                                String folder = (currentPlaylist != null) ? currentPlaylist.folder : null;
                                // Asset paths are prefixed with the playlist folder when one is
                                // set: folder "audio" and file "a.mp3" give "audio/a.mp3"; an
                                // empty or null folder leaves the file name alone.
                                String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + filename : filename;
                                audioMediaMetadataLoader.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfoDialog(audioItem, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            FileMetadataTask allMediaMetadataLoader = new FileMetadataTask(metadataReceiver);
                            trackInfoTask = allMediaMetadataLoader;
                            allMediaMetadataLoader.execute(new String[] {audioItem.uri});
                        }
                    }
                } else if (handler != null) {
                    // Dialog 3 prepared without a pending item ends any stale "showing" state.
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            showingTrackInfo = false;
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks the radio item that matches the stored shuffle mode and the one matching the stored
     * repeat mode; unknown repeat values select off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu mode;
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            mode = menuItem.getSubMenu();
            if (mode != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int index = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = mode.findItem(index);
                if (item != null) item.setChecked(true);
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            mode = menuItem.getSubMenu();
            if (mode != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int idxRepeat;
                switch (repeatMode) {
                    case OFF:
                        idxRepeat = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        idxRepeat = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        idxRepeat = R.id.repeat_mode_all;
                        break;
                    default:
                        idxRepeat = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = mode.findItem(idxRepeat);
                if (item != null) item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Uses the same code-to-type mapping as ensureStoragePermission and acts only on a granted
        // first result. The pending action is cleared after every result, including codes passed
        // to the superclass.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPosition, 1);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPosition, 2);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPosition, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart: an EXPANDED status leads to a new
        // expansion, a SAVED one to a load bounded by age.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus playlistStatus = Audio203479_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) expandPlaylist();
            else if (playlistStatus == PlaylistStatus.SAVED) {
                // reload the playlist from file if it is more than 24 hours old
                loadPlaylist(24 * 60 * 60 * 1000);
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
        // Set when the instance is being retained across a configuration change and cleared again
        // in onPause.
        retainingInstance = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The scroll offset is written only while the dialog shows; otherwise onCreate reads its
        // default 0.
        if (gettingTrackInfo != null) outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) { // try to save long description scroll position
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY(); // save scroll position
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingRequestCode", pendingRequestCode);
        outState.putInt("PendingPosition", pendingPosition);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The play mode is read again on each start, so preference changes made while stopped take
        // effect.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // Binding uses a START action intent with player type 0; the connection callback then
        // syncs the playlist. onStop undoes both flags, so each start binds again.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null; onStop unregisters it and
        // clears the field, so every start pairs with one stop.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.STATE_CHANGED");
            filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.POSITION_CHANGED");
            filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.TRACK_CHANGED");
            filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203479.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203479.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203479.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203479.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203479.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) registerReceiver(playlistManagerReceiver, filter);
        }
        // On a fresh bind the service is usually not connected yet, so this call disables the bar
        // until onServiceConnected calls it again.
        this.setupSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist file is not saved while the manager is already saving or expanding, which
        // would compete with its own write.
        if (playlistExpandable && !Audio203479_PlaylistManager.isSavingOrExpanding(this)) savePlaylistFile();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind that is established or still pending is undone, and both flags are reset, so the
        // next onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // onServiceConnected starts the blink again when the service is still paused.
        stopBlinking();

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

        // View references are dropped so later calls look them up again; the refresh spinner is
        // hidden because the manager broadcasts are no longer received.
        trackTitle = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * A swatch colour of -1 means none, so the controls background stays as it is. The body text
     * colour is passed through, and -1 there makes applyThemeColors use the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int colorSwatchColor, int colorSwatchBodyTextColor) {
        if (colorSwatchColor != -1) {
            swatchColor = colorSwatchColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(colorSwatchBodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio203479_activity_title);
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
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles cache entries with cached files and with playback state. It reads fields of the
     * activity from a background thread, and the field audio must be set before execute. The
     * result tells onPostExecute whether any entry changed and the list needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio203479 audio;

        @Override
        protected final Object doInBackground(Object[] params) {
            AudioItem current;
            AudioItem ai;
            CacheItem item;
            CacheItem.CacheState status;
            boolean syncTrackCache;
            String uri;
            boolean success = false;
            if ((audio.currentPlaylist != null) && (audio.audioCacheService != null)) {
                boolean cacheFiles = CachePolicy.isCachingEnabled();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if (audio.audioService != null) {
                    // Track states are synced only when the service holds this playlist; otherwise
                    // every row is compared with AudioItem.empty() as the current item.
                    syncTrackCache = audio.currentPlaylist.isSameAs(audio.audioService.getPlaylist());
                    if (syncTrackCache) {
                        current = audio.audioService.getCurrentItem();
                    } else {
                        current = AudioItem.empty();
                    }
                    int n = audio.currentPlaylist.size();
                    for (int i = 0; (i < n) && !isCancelled(); i++) {
                        ai = audio.currentPlaylist.getItem(i);
                        if (ai != null) {
                            uri = ai.uri;
                            boolean currentTrack = ai.isSameTrack(current);
                            if (audio.audioCacheService.isAvailable(uri)) {
                                item = audio.audioCacheService.getItem(uri);
                                // An entry marked complete is marked incomplete again when caching
                                // is off or its file is gone.
                                if (item.complete) {
                                    if (!cacheFiles || !audio.hasCachedFile(uri)) {
                                        audio.audioCacheService.setComplete(uri, false);
                                        success = true;
                                    }
                                }
                                status = item.state;
                                // Queued entries are downloaded when auto-download is on and the
                                // item is downloadable and not live. Entries still marked playing
                                // or streaming that are no longer the current track are set to
                                // STOPPED.
                                if (autoDownload && (status == CacheItem.CacheState.QUEUED)) {
                                    if (ai.isDownloadable() && !ai.type.isLive())
                                        audio.audioCacheService.download(ai.uri, false, false);
                                } else if (((status == CacheItem.CacheState.PLAYING) ||
                                        (status == CacheItem.CacheState.STREAMING)) && (
                                        !syncTrackCache || !currentTrack)) {
                                    audio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    success = true;
                                }
                            }
                            // The current track's entry takes the service state: STREAMING or
                            // PLAYING while playing, depending on whether the service streams, and
                            // PAUSED while paused.
                            if (syncTrackCache && currentTrack) {
                                if (audio.audioService.isPlaying()) {
                                    if (audio.audioService.isStreaming()) {
                                        audio.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        success = true;
                                    } else {
                                        audio.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        success = true;
                                    }
                                } else if (audio.audioService.isPaused()) {
                                    audio.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    success = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the completeness check runs.
                    int n = audio.currentPlaylist.size();
                    for (int i = 0; (i < n) && !isCancelled(); i++) {
                        ai = audio.currentPlaylist.getItem(i);
                        if (ai != null) {
                            uri = ai.uri;
                            if (audio.audioCacheService.isAvailable(uri)) {
                                item = audio.audioCacheService.getItem(uri);
                                if (item.complete) {
                                    if (!cacheFiles || !audio.hasCachedFile(uri)) {
                                        audio.audioCacheService.setComplete(uri, false);
                                        success = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return (new Boolean(success));
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean success = (Boolean)o;
            RecyclerView.Adapter adapter;
            // The list is redrawn only when the task was not cancelled and something changed.
            if (!isCancelled() && (success) && (audio.recyclerView != null)) {
                adapter = audio.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Swaps in the playlist the manager loaded or expanded, keeping the stored shuffle and repeat
     * modes. Whether the service "was playing" this screen's playlist is decided before the swap,
     * and counts as true when the service has no playlist at all.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist playlist;
            if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203479.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playing = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(currentPlaylist));
                // save shuffle/repeat modes
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                playlist = Audio203479_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio203479.this.currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    // Aligns the new playlist's current index with the service's current track
                    // before the list is drawn.
                    syncPlayListTrackIndex(Audio203479.this.currentPlaylist);
                    refreshList();
                    updateModeIcons();
                    // A freshly loaded playlist is saved back to file; the expanded branch skips
                    // this because the expand request already asks the manager to save.
                    savePlaylistFile();
                    if (playing) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                    setupSeekBar();
                    if ((audioService != null) && isPlayingCurrentPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203479.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is built by expanding the resource arrays.
                expandPlaylist();
            } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203479.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(currentPlaylist));
                // save shuffle/repeat modes
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                playlist = Audio203479_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio203479.this.currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncPlayListTrackIndex(Audio203479.this.currentPlaylist);
                    refreshList();
                    updateModeIcons();
                    if (playing) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                }
                // The expansion has finished, so the refresh spinner goes away even if no playlist
                // came back.
                hideRefreshProgress();
            } else if (!"com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203479.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203479.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // Enum.valueOf throws IllegalArgumentException for a status name it does not
                    // know. Only ERROR_EXPANDING hides the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusValue);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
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

    /**
     * Every broadcast is ignored unless the service holds this screen's playlist, so a service
     * playing another screen's playlist leaves this one untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int progress;
            RecyclerView.Adapter adapter;
            String nowPlayingText;
            String messageString;
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.STATE_CHANGED".equals(action)) {
                    String stateStr = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.STATE");
                    intent.getIntExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.PLAYER_TYPE", 0);

                    // Enum.valueOf throws for a missing or unknown state string. Preparing shows
                    // the track text and resets progress; Stopped resets progress and clears the
                    // status unless it already reads "no track"; Playing restarts seek bar
                    // updates; Paused starts the blink.
                    switch (AudioService.PlaybackState.valueOf(stateStr)) {
                        case Preparing:
                            if (audioService != null) {
                                setStatusText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            break;
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setStatusText("");
                            }
                            break;
                        case Playing:
                            setupSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // The list is redrawn after every state change so row indicators follow
                    // playback.
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        progress = intent.getIntExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        setTimeCurrent(TimeFormatter.format(progress));
                    }
                } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    nowPlayingText = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text becomes "no track". A non-empty one is blanked
                    // while the service is stopped, unless the status already reads "no track".
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        boolean stopped = (audioService != null) &&
                                (audioService.getState() == AudioService.PlaybackState.Stopped);
                        if (stopped && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setStatusText(nowPlayingText);
                } else if (!"com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.TRACK_CHANGED".equals(action)
                        && "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.ERROR".equals(action)) {
                    messageString = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.ERROR_MESSAGE");
                    if (messageString != null) {
                        setStatusText(messageString);
                    }
                }
            }
        }
    }

    /**
     * The text is stored even when no view exists yet, so it survives in the instance state.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitle == null) trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) trackTitle.setText(text);
    }

    /**
     * Accepts only the types 1, 2 and 4; any other value throws IllegalArgumentException.
     */
    private String getTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case 1:
                typeName = getString(R.string.ringtone);
                break;
            case 2:
                typeName = getString(R.string.notification_sound);
                break;
            case 4:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Gives the manager an empty playlist with this screen's key, modes and class name before
     * starting EXPAND, then passes the ids of the four resource arrays and the file to save to
     * after expanding. The result comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = (new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203479.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio203479_PlaylistManager.class));
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio203479/playlist_678891_341420_203479";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio203479_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILES_RES_ID", R.array.Audio203479_track_files);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio203479_track_titles);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio203479_track_descriptions);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio203479_track_types);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME", "Audio203479_playlist.json");
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * When the menu item exists, its action view becomes the spinner; otherwise the request is
     * remembered and onCreateOptionsMenu shows it once the menu is built.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        progressWhenReady = false;
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. The list then
     * scrolls to the position saved by savePreferences, or 0.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                AudioListAdapter mAdapter = new AudioListAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio203479);
                recyclerView.setAdapter(mAdapter);
            } else {
                AudioListAdapter mAdapter = (AudioListAdapter)recyclerView.getAdapter();
                if (mAdapter != null) mAdapter.setPlaylist(currentPlaylist);
            }
            SharedPreferences shp = getPreferences(MODE_PRIVATE);
            if (shp != null) {
                int index = shp.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            // Autoplays track 0 on a fresh create when the service is stopped, or paused on a
            // different playlist; the flag is cleared either way, so this happens at most once.
            if (initialLoad && (currentPlaylist != null) && (audioService != null)) {
                Playlist playlist = audioService.getPlaylist();
                boolean playing = currentPlaylist.isSameAs(playlist);
                if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                    playTrack(0);
                }
                initialLoad = false;
            }
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no separate write-settings permission, so writing counts as
        // allowed.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
    }

    /**
     * The stored name defaults to OFF, and Enum.valueOf throws rather than returning null for an
     * unknown name, so the fallbacks to the playlist, the service or OFF run only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences shp = getSharedPreferences("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioActivity", MODE_PRIVATE);
        if (shp != null) {
            String stored = shp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(stored);
        }
        if (repeatMode == null) {
            if (currentPlaylist != null) repeatMode = currentPlaylist.repeatMode;
            else {
                if (audioService != null) repeatMode = audioService.getRepeatMode();
                else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, under the PLAYLIST_MODE key with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences shp = getSharedPreferences("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioActivity", MODE_PRIVATE);
        if (shp != null) {
            String stored = shp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(stored);
        }
        if (shuffleMode == null) {
            if (currentPlaylist != null) shuffleMode = currentPlaylist.shuffleMode;
            else {
                if (audioService != null) shuffleMode = audioService.getShuffleMode();
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * When the service's playlist is a different object that still describes the same playlist,
     * the new playlist's index is moved to the service's current track. That is the service
     * playlist's own index if it still points at the current item, otherwise a search by item and
     * then by uri. An unrelated service playlist stops the sync without handing anything over.
     */
    private void syncPlayListTrackIndex(final Playlist playlistToSync) {
        if ((audioService != null) && (playlistToSync != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.equals(currentPlaylist)) {
                    if (!servicePlaylist.isSameAs(playlistToSync)) {
                        return;
                    }
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if ((currentTrack == -1) || !AudioItem.areSameTrack(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem ai = audioService.getCurrentItem();
                        if (ai != null) {
                            currentTrack = playlistToSync.indexOf(ai);
                            if (currentTrack == -1) {
                                currentTrack = playlistToSync.indexOfUri(ai.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (playlistToSync.isValidIndex(currentTrack)) {
                        playlistToSync.setCurrentIndex(currentTrack);
                    }
                }
                // Copies the playback state so savePreferences and the list show the service's
                // real state.
                playlistToSync.playbackState = audioService.getState();
            }
            // Reached also when the service has no playlist, so the service then receives this
            // one.
            audioService.setPlaylist(playlistToSync);
            audioService.startIndex = 0;
        }
    }

    private boolean differsFromLastHtml(String url) {
        // A null url counts as not different, so dialog 3 then shows the dialog without
        // statistics.
        return ((url != null) && !url.equals(lastBadHtml));
    }

    /**
     * Stores the pending action, then asks for confirmation; OK opens the system screen that lets
     * this package write settings, and its result returns to onActivityResult under code 50.
     * Cancel or back drops the pending action.
     */
    private void showWriteSettingsDialog(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        });
    }

    private boolean hasCellularNetwork() {
        // Defaults to true when no TelephonyManager is available; otherwise a phone type of none
        // means no cellular radio.
        boolean hasCellular = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            hasCellular = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasCellular;
    }

    /**
     * The manager saves whatever playlist it holds as current, so it is set to this screen's
     * playlist right before the SAVE request.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203479.PlaylistManager.action.SAVE", null,
                this, Audio203479_PlaylistManager.class);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME", "Audio203479_playlist.json");
        // set the PlaylistManager's current playlist to match the current playlist
        Audio203479_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * The bar is enabled only when the service holds this playlist. Its maximum is the track
     * duration from the service, progress and labels fall back to 0 and "0:00" when the service
     * reports -1, and the one-second updater starts while playing.
     */
    private void setupSeekBar() {
        int sbMax;
        int progress;
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    sbMax = audioService.getDuration();
                    seekBar.setMax(sbMax);
                    if (trackTitle == null) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setTimeCurrent(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    progress = audioService.getDuration();
                    if (progress != -1) setTimeTotal(TimeFormatter.format(progress));
                    else setTimeTotal("0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service holds this playlist;
                        // programmatic progress updates would otherwise feed back into seekTo.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setTimeCurrent(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) { }
                });
                // The play and pause buttons follow the service's playing flag each time the bar
                // is set up.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True whenever the service holds an equivalent playlist, whether it is playing, paused or
        // stopped.
        return (audioService != null) &&
                (currentPlaylist != null) &&
                (currentPlaylist.isSameAs(audioService.getPlaylist()));
    }
}
