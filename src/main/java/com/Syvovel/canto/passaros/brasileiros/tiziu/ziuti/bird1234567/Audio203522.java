/*
 * Runs a screen that lists the tracks of one playlist and drives their playback through a bound
 * AudioService, with a seek bar, play, pause, previous, next, shuffle and repeat controls, and
 * per-row context menus. The playlist is either built at once from resource arrays in onCreate or
 * loaded and expanded by Audio203522_PlaylistManager, whose results come back as broadcasts
 * handled by PlaylistManagerReceiver. onStart binds the service and registers the receivers,
 * onServiceConnected reconciles the activity's playlist with the service's, and onStop saves,
 * unbinds and unregisters. Shuffle and repeat modes live in a shared preferences file read through
 * getShuffleMode and getRepeatMode, and setShuffleMode and setRepeatMode keep that file, the
 * activity's playlist and the service's playlist in step. Setting a track as a ringtone,
 * notification or alarm sound passes through write-settings and storage permission steps before
 * SetRingtoneService is started.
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
 * The activity is its own listener for the transport buttons (onClick), for row taps (onItemClick)
 * and for row context menus (onCreateItemContextMenu), so the adapter built in refreshList is
 * handed this three times.
 */
public class Audio203522 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.OnItemContextMenuListener {
    /**
     * Synchronizes the cache state of the playlist items with the playback state.
     */
    final class CacheStatusTask extends AsyncTask {
        /**
         * Must be assigned before execute, because doInBackground reads every field through it and
         * has no null check of its own.
         */
        Audio203522 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Set whenever a cache entry is rewritten; onPostExecute redraws the list only when it
            // ends up true.
            boolean changed = false;
            // With no playlist or no cache service there is nothing to reconcile, and the task
            // reports no change.
            if(activity.playlist != null && activity.cacheService != null) {
                // Both policies are read once per run, so a policy change made mid-run only takes
                // effect on the next run.
                boolean cachingEnabled = CachePolicy.isCachingEnabled();
                boolean autoDownloadEnabled = CachePolicy.isAutoDownloadEnabled();
                // The richer pass below runs only while the audio service is connected; without it
                // only the complete flags are checked.
                if(activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() is used as the
                    // current item; isCurrentTrack then never matters, because both of its uses
                    // below are combined with playingThisPlaylist.
                    AudioItem current = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    // isCancelled is checked before each item, so the cancel(true) issued in
                    // onStop ends the walk between items rather than finishing the whole list.
                    for(int j = 0; j < playlistSize && !isCancelled(); j++) {
                        AudioItem item = activity.playlist.getItem(j);
                        // A null entry is skipped rather than ending the walk, so the remaining
                        // items are still reconciled.
                        if(item == null)
                            continue;
                        String uri = item.uri;
                        boolean isCurrentTrack = item.isSameTrack(current);
                        if(activity.cacheService.isAvailable(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // An entry marked complete is demoted when caching is off or its file
                            // is missing from the cache path. Example: caching enabled but the
                            // cached file deleted makes isCachedFile false, so complete is cleared
                            // and changed becomes true.
                            if(cacheItem.complete && !(cachingEnabled && activity.isCachedFile(uri))) {
                                activity.cacheService.setComplete(uri, false);
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With auto-download on, a QUEUED entry starts a download, but only
                            // for items that are downloadable and not live streams; the two false
                            // arguments match the DOWNLOAD_ONLY context action.
                            if(autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                if(item.isDownloadable() && !item.type.isLive()) {
                                    activity.cacheService.download(item.uri, false, false);
                                }
                            } else
                            if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrentTrack)) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track's state is then taken from the service: STREAMING or
                        // PLAYING while it plays, PAUSED while paused; when the service is stopped
                        // this entry is left as the earlier checks made it.
                        if(playingThisPlaylist && isCurrentTrack) {
                            boolean playing = activity.audioService.isPlaying();
                            if(playing) {
                                if(activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                            } else
                            if(activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }

                } else {
                    // Without a bound audio service, only stale complete flags are cleared; play
                    // states are not touched.
                    int playlistSize = activity.playlist.size();
                    for(int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item == null)
                            continue;
                        String uri = item.uri;
                        // The same complete-flag rule as in the service pass: demote when caching
                        // is disabled or the cached file no longer exists.
                        if(activity.cacheService.isAvailable(uri) && activity.cacheService.getItem(uri).complete
                                && !(cachingEnabled && activity.isCachedFile(uri))) {
                            activity.cacheService.setComplete(uri, false);
                            changed = true;
                        }
                    }

                }
            } else {
                if(activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
            }
            // The flag is boxed because the task is a raw AsyncTask whose result type is Object;
            // onPostExecute casts it back.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // Runs on the UI thread. A cancelled task or one that changed nothing leaves the list
            // alone; otherwise every row is redrawn from the updated cache states.
            if(!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        CacheStatusTask() {
        }
    }

    /**
     * Receiver for AudioCacheService broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    /**
     * Helper class for receiving ringtone status broadcast messages from the SetRingtoneService
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The two actions the ringtone filter registers in onStart are matched here by their
            // full action strings.
            if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Helper class for receiving messages from AudioService
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action string picks one of the branches below; unknown actions fall through all
            // of them.
            String action = intent.getAction();

            // Every AudioService broadcast is ignored unless the service is playing this
            // activity's playlist, so playback started from elsewhere does not move this screen's
            // seek bar or title.
            if (isPlayingPlaylist()) {
                if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.STATE_CHANGED".equals(action)) {
                    // The state extra must hold the name of a PlaybackState constant, since
                    // Enum.valueOf below accepts nothing else.
                    String stateName = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.STATE");
                    intent.getIntExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                    switch (state) {
                        // Preparing shows the new title, switches to the pause button, stops any
                        // pause blink while leaving the time visible, and resets the position
                        // display to 0:00.
                        case Preparing:
                            if(audioService != null)
                              setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);

                            if(blinkTimer != null) {
                                if(currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;

                        // updateSeekBar reloads duration and position and schedules
                        // progressUpdater, which keeps the bar moving while playback continues.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if(blinkTimer != null) {
                                if(currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;

                        // Paused swaps back to the play button and starts blinking the current
                        // time; Preparing, Playing and Stopped stop that blink again.
                        case Paused:
                            updatePlayPauseButtons(false);

                            if(blinkTimer != null)
                                blinkTimer.start();
                            break;

                        // seekBar is nulled in onStop, so it is looked up again before being reset
                        // to the start.
                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);

                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);

                            if(blinkTimer != null) {
                                if(currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            // The title is cleared on stop, except when it already shows the
                            // no_track string, which is kept.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;
                    }

                    // After any state change every row is redrawn so per-row indicators follow the
                    // new state; recyclerView is set in onCreate, so it is present here.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position extra is applied directly as seek bar progress, so it must use
                    // the same units as the duration passed to setMax in updateSeekBar.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.NOW_PLAYING_TEXT");

                    // An empty or missing text is replaced by the no_track string; a real text
                    // received while the service is stopped is blanked unless the title already
                    // reads no_track.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else if (audioService != null) {
                        AudioService.PlaybackState playbackState = audioService.getState();

                        if (playbackState == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }

                    setTrackTitle(nowPlayingText);
                }
                else if (!"com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.TRACK_CHANGED".equals(action)
                        && "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.ERROR_MESSAGE");

                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Helper class for receiving messages from the playlist manager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A saved playlist finished loading and is now the manager's current playlist.
            if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203522.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean audioPlaylistIsActive = true;

                // Decided before the swap: the service counts as on this screen's playlist when it
                // has no playlist or one isSameAs reports equal to the old field. Example: service
                // null gives false; service playlist null gives true; service on another playlist
                // gives false.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    audioPlaylistIsActive = false;
                }

                // Modes are read from preferences before the swap and written onto the loaded
                // playlist, so the user's last choice wins over whatever the saved file carried.
                Playlist.RepeatMode previousRepeatMode = getRepeatMode();
                Playlist.ShuffleMode previousShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio203522_PlaylistManager.getCurrentPlaylist();

                // A null manager playlist leaves the screen unchanged.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;
                    // Called after the field is replaced, so inside syncServicePlaylist the field
                    // and the argument are the same object; it must run before refreshList so the
                    // service keeps its current index.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the playlist back through the manager so the restored modes are
                    // stored with it.
                    savePlaylist();

                    // When the service was on the previous version of this playlist it is handed
                    // the new object and restarted from index 0 of its own bookkeeping.
                    if (audioPlaylistIsActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Refreshes position, duration and buttons from the service now that the list
                    // may be a different object.
                    updateSeekBar();

                    // If playback of this playlist is paused, the paused-time blink is resumed,
                    // since the swap gave no Paused broadcast.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }
            else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was saved, so the playlist is rebuilt from the track resource
                // arrays instead.
                expandPlaylist();
            }
            else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203522.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same reconciliation as PLAYLIST_LOADED, but without an explicit save, because
                // expandPlaylist already asked the manager to save after expanding, and without a
                // seek bar refresh.
                boolean audioPlaylistIsActive = true;

                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    audioPlaylistIsActive = false;
                }

                Playlist.RepeatMode previousRepeatMode = getRepeatMode();
                Playlist.ShuffleMode previousShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio203522_PlaylistManager.getCurrentPlaylist();

                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (audioPlaylistIsActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner is hidden even when the manager returned no playlist, so a failed
                // expansion does not leave it spinning.
                hideRefreshProgress();
            }
            else if (!"com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203522.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203522.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // acts, by hiding the refresh spinner, and other statuses are ignored.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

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

    /**
     * Formats the text used for sharing a track.
     * 
     * @param item The AudioItem object for the track.
     * @return the string to share.
     */
    private String formatNowPlaying(AudioItem item) {
        // A null item, or one with neither title nor URI, returns "" so callers can fall back.
        String shareString = "";
        
        // Example: title "Song", album "Album", no artist, year "1999", local item gives "Song
        // (Album, 1999)"; a remote item adds a space and its URI, and the result is then wrapped
        // in listening_to.
        if (item != null) {
            shareString = item.title;
            // The description and location are only added to a non-empty title; an item with no
            // title is shared by URI alone.
            if (shareString != null && shareString.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Append description
                if (hasAlbum || hasArtist || hasYear) {
                    // Present parts are joined with ", " inside one pair of parentheses in the
                    // order album, artist, year; absent parts leave no stray separator.
                    shareString += " (";

                    if (hasAlbum) {
                        shareString += album;

                        if (hasArtist) {
                            shareString += ", ";
                            shareString += artist;
                        }

                        if (hasYear) {
                            shareString += ", ";
                            shareString += year;
                        }
                    }
                    else if (hasArtist) {
                        shareString += artist;

                        if (hasYear) {
                            shareString += ", ";
                            shareString += year;
                        }
                    }
                    else if (hasYear) {
                        shareString += year;
                    }

                    shareString += ")";
                }
                
                // Append location
                if (item.isRemote()) {
                    if (shareString.length() > 0)
                        shareString += " ";
                    shareString += item.uri;
                }
            }
            else {
                // No track name was found, so just set the string to the URL.
                shareString = item != null && item.uri != null && item.uri.length() > 0 ? item.uri : "";
            }
        }
        
        // A non-empty result is wrapped in the listening_to resource.
        if (shareString.length() > 0)
            shareString = getString(R.string.listening_to, shareString);
        return shareString;
    }

    /**
     * Launches the system dialog to request permission if needed. Otherwise, skips to
     * performing the desired action.
     * @param requestCode The requestCode for the permission, which also indicates the action.
     * @param position The playlist position of the selected track.
     */
    private void requestStoragePermission(final int requestCode, int position) {
        // The pending code and position are stored first because the dialog listeners and
        // onRequestPermissionsResult run later and read them from these fields instead of the
        // arguments.
        pendingRequestCode = requestCode;
        pendingItemPosition = position;

        // Need to request access to write to external storage, if we don't already have it.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, an explanatory dialog comes first
            // and the real request is made only from its positive button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                switch (which) {
                                    // The system request reuses pendingRequestCode, so
                                    // onRequestPermissionsResult maps it back to ringtone,
                                    // notification or alarm.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Continue
                                        ActivityCompat.requestPermissions(Audio203522.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;

                                    // Declining, or any other button, clears both pending fields
                                    // so no later callback acts on a stale request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Do nothing
                                        pendingRequestCode = -1;
                                        pendingItemPosition = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Reset the permission state so we're allowed to do the request again.
                                pendingRequestCode = -1;
                                pendingItemPosition = -1;
                            }
                        };

                // The same listener handles both buttons; which button was pressed decides the
                // branch above.
                showPermissionDialog(message, listener, cancelListener);
            } else {
                // Just proceed with the request. Further actions will be carried out in the activity callback.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // We have permission to write to external storage, we can continue
            switch (requestCode) {
                // Permission already held, so the action runs at once. Request codes 1, 2 and 3
                // map to sound types 1, 2 and 4; example: REQUEST_ALARM (3) starts alarm type 4.
                case REQUEST_RINGTONE:
                    startSetRingtone(position, 1);
                    break;
                
                case REQUEST_NOTIFICATION:
                    startSetRingtone(position, 2);
                    break;
                
                case REQUEST_ALARM:
                    startSetRingtone(position, 4);
                    break;
                
                default:
                    break;
            }
            // The immediate path has no callback to wait for, so the pending state is cleared
            // here.
            pendingRequestCode = -1;
            pendingItemPosition = -1;
        }
    }

    /**
     * Starts loading the saved playlist.
     * @param maxAge The maximum age in milliseconds of a saved playlist that may be used.
     */
    private void loadPlaylist(long maxAge) {
        // Asks the playlist manager service to read the saved JSON file; the outcome arrives later
        // as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203522.PlaylistManager.action.LOAD",
                null, Audio203522.this, Audio203522_PlaylistManager.class);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME",
                "Audio203522_playlist.json");
        // A max age of 0 is what onCreate passes while track info is pending; onRestart and a
        // normal start pass 86400000 ms, which is 24 x 60 x 60 x 1000, one day.
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * Shows the pop-up containing info for a track or station.
     * 
     * @param item The AudioItem object for which the info is being shown.
     * @param trackInfo A TrackInfo2 object containing the info for the item. This may be null
     * if no information could be found.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        // The fetch is over, so its task and item references are dropped before the dialog is
        // shown.
        trackInfoTask = null;
        trackInfoItem = null;

        // Dialog work is posted to handler, which is built on the main thread with the activity,
        // so this method may be called from a loader callback; with no handler nothing is shown.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next request
                    // creates and prepares it afresh.
                    removeDialog(DIALOGID_GETTING_TRACK_INFO);

                    // A null result or the shared TrackInfo2.empty() instance both fall to the
                    // title-only branch.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String lineEnd = System.getProperty("line.separator");

                        // A stream's current song, when reported, is placed under the item title
                        // after a blank line.
                        if(trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineEnd + lineEnd + trackInfo.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // Builds the stream block: online or offline status, then current and
                        // unique listeners, peak, maximum and bitrate, each on its own line; a
                        // non-zero online value counts as online.
                        trackInfoShoutcast = (trackInfo.online != 0
                                                 ? getString(R.string.metadata_status_online)
                                                 : getString(R.string.metadata_status_offline)) + lineEnd +
                                             getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)) + lineEnd +
                                             getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)) + lineEnd +
                                             getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)) + lineEnd +
                                             getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate));
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked because stream info does not fill them;
                    // onPrepareDialog hides any empty section.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Scroll is reset so a new dialog starts at the top instead of at the position
                    // saved for an earlier one.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOGID_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Updates the indicator showing the current shuffle state (on or off).
     * @param shuffleMode The current shuffle mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // Looked up on each call rather than cached, so it works whether or not the controls stub
        // has been inflated.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            // Any value other than SHUFFLE is drawn as sequential with the inactive tint; SHUFFLE
            // only changes the tint and keeps the current icon.
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the play mode to the specified mode, and displays an optional toast to indicate the
     * mode was changed.
     * @param mode The playlist mode to set.
     * @param modeToastString The string to display. You can set this to null to avoid displaying
     * a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String modeToastString) {
        // Stays null when no service is bound, in which case only the activity's playlist is
        // changed.
        Playlist servicePlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Switching to SHUFFLE reshuffles at once; switching to SEQUENTIAL only changes the
            // mode.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service playlist is shuffled separately only when equals says it differs
                // from the activity's playlist; when both are one object, the shuffle above
                // already reordered it. A null activity playlist always counts as separate.
                boolean separateServiceCopy = playlist != null ? !servicePlaylist.equals(playlist) : true;

                if (separateServiceCopy)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);
        // Stored under PLAYLIST_MODE by constant name in the shared file that getShuffleMode
        // reads, so the choice outlives the activity; commit writes synchronously.
        SharedPreferences prefs = getSharedPreferences("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Callers from the menu pass null and get no toast; the on-screen shuffle button passes a
        // message.
        if (modeToastString != null && modeToastString.length() > 0) {
            showToast(modeToastString);
        }
    }

    /**
     * Updates the indicator showing the current repeat state.
     * @param repeatMode The current repeat mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // Like the shuffle indicator, this is looked up on each call.
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            // OFF and unknown values show the plain repeat icon in the inactive tint; ONE_TRACK
            // shows the repeat-one icon and ALL_TRACKS the plain icon, both in the active tint.
            switch (repeatMode) {
                default:
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Set the repeat state.
     * @param repeatMode The repeat mode to set.
     * @param modeToastString A string to display, indicating the mode has been set and allow the
     * user to display what mode is now selected. Set this to null if you don't want to display the
     * message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String modeToastString) {
        // The service is told first so the track now playing follows the new mode; the playlist
        // field is updated too so it keeps the mode when it is next handed to the service.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);
        // Stored under REPEAT_MODE in the same preferences file as the shuffle mode, read back by
        // getRepeatMode.
        SharedPreferences prefs = getSharedPreferences("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (modeToastString != null && modeToastString.length() > 0)
            showToast(modeToastString);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers the back key and outside taps.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The buttons show the playing state only when the service is on this playlist; otherwise
        // the play button is always offered.
        playing = playing && isPlayingPlaylist();

        // Update play button
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        // Exactly one of play and pause is visible: play when not playing, pause when playing.
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        // Update pause button
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Used when the app may not change system settings; the pending code and position survive
     * until onActivityResult decides whether to continue.
     */
    private void requestWriteSettingsPermission(final int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingItemPosition = position;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Continue
                                Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Opens the system settings screen for this package; the result
                                // returns with REQUEST_CODE_WRITE_SETTINGS and onActivityResult
                                // checks canWriteSettings again.
                                writeSettingsIntent.setData(Uri.parse("package:com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567"));
                                startActivityForResult(writeSettingsIntent, REQUEST_CODE_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Do nothing
                                pendingRequestCode = -1;
                                pendingItemPosition = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Reset the permission state so we're allowed to do the request again.
                        pendingRequestCode = -1;
                        pendingItemPosition = -1;
                    }
                };

        showPermissionDialog(message, listener, cancelListener);
    }

    private void showToast(String text) {
        // Empty or null text is ignored. One Toast is created lazily and reused, so a quick series
        // of mode changes replaces the message instead of queueing several.
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Applies the tint colors to the playback controls.
     * @param toolbarColor The tint color, or -1 to use the toolbar theme's color.
     */
    private void applyThemeColors(int toolbarColor) {
        // -1 means no explicit tint: the text color of the toolbar theme is used when the theme
        // attribute resolves, otherwise the field keeps its earlier value.
        if (toolbarColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0)
                activeTintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        } else {
            activeTintColor = toolbarColor;
        }

        // The inactive tint starts equal to the active one and is dimmed from it only when a
        // toolbar theme exists.
        inactiveTintColor = activeTintColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0)
            inactiveTintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeTintColor);

        // Set playback controls to tint color
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);

        // Set track title to tint color
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setTextColor(activeTintColor);

        // Set time to tint color
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(activeTintColor);

        // Set navigation controls to tint color
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);

        // Set shuffle indicator to inactive tint color
        ImageView playlistIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (playlistIndicator != null)
            playlistIndicator.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);

        // Set repeat indicator to inactive tint color
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);

        // Set time to tint color
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setTextColor(activeTintColor);
    }

    /**
     * Starts setting the track at the given position as ringtone (1), notification sound (2)
     * or alarm sound (4).
     */
    private void startSetRingtone(int position, int ringtoneType) {
        // Checks run in order: external storage mounted, a playlist present, a valid index and
        // item, not a live stream, and for ringtones (type 1) a telephony-capable device; each
        // failure shows its own toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem SetRingtoneItem = null;

            if (playlist != null) {
                if (playlist.isValidIndex(position))
                    SetRingtoneItem = playlist.getItem(position);

                if (SetRingtoneItem != null) {
                    if (SetRingtoneItem.type.isLive()) {
                        // Live streams cannot become a sound; the message names the requested type
                        // via getSoundTypeName.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the playlist's folder and the type code
                        // 1, 2 or 4; its outcome is broadcast as RINGTONE_SET or ERROR.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.AUDIO_ITEM",
                                SetRingtoneItem);
                        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String timeTotal) {
        // Looked up lazily once; onStop does not clear this reference.
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(timeTotal);
    }

    private void playTrackAt(int position) {
        AudioItem audioItem = null;

        // The playlist's current index moves even when no service is bound, so the row selection
        // follows the tap.
        if (playlist != null)
            playlist.setCurrentIndex(position);

        // The item is taken from the adapter rather than the playlist, so recyclerView must
        // already hold an AudioListAdapter; otherwise nothing is played.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

        if (adapter != null)
            audioItem = (AudioItem) adapter.getItem(position);

        if (audioItem != null) {
            if (audioService != null) {
                // The service gets this screen's playlist, its start index reset and autoplay off,
                // then an explicit play intent carrying the tapped position as TRACK_INDEX.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, Audio203522.this, audioService.getClass());
                intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing the cached title view makes the next updateSeekBar look it up again and
                // write the service's now-playing text into it.
                trackTitleView = null;

                // If not bound yet, the same play intent is used to bind, and onServiceConnected
                // refreshes the controls; when already bound, the seek bar is refreshed now.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setCurrentTime(String time) {
        // Looked up lazily; onStop keeps this reference but the blink and stop paths re-show the
        // view.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTrackTitle(String title) {
        // The text is kept in statusText even when the view is missing, so it is saved in
        // onSaveInstanceState and compared against no_track by the receivers.
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private static String getEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private String getSoundTypeName(int type) {
        String name;

        // Only 1 (ringtone), 2 (notification) and 4 (alarm) are accepted; any other value throws
        // IllegalArgumentException, so callers must pass one of these three codes.
        switch (type) {
            case 1:
                name = getString(R.string.ringtone);
                break;
            case 2:
                name = getString(R.string.notification_sound);
                break;
            case 4:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * Starts expanding the playlist from the track resources.
     */
    private void expandPlaylist() {
        // Rebuilds the playlist from resources in the playlist manager service; the result returns
        // as PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING.
        Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203522.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio203522_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Uses the same key as the builder in onCreate, so an expanded playlist and a directly
        // built one are identified alike.
        builder.key = "Audio203522/playlist_678891_341420_203522";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        // The manager's current playlist is seeded with an empty playlist carrying the key, load
        // mode, modes and class name, before the service fills it from the resource arrays below.
        Audio203522_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio203522_track_files);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio203522_track_titles);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio203522_track_descriptions);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio203522_track_types);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME",
                "Audio203522_playlist.json");
        // The manager saves after expanding, which is why the PLAYLIST_EXPANDED branch does not
        // call savePlaylist.
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // If the refresh menu item does not exist yet, this only sets startProgressWhenReady, and
        // onCreateOptionsMenu starts the spinner later.
        showRefreshProgress();
    }

    /**
     * Shows the current playlist in the list and restores the saved list position.
     */
    private void refreshList() {
        if (recyclerView != null) {
            // The adapter is created only once; later calls hand it the new playlist so scroll
            // state and listeners stay attached.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio203522));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                // Restores the first row saved by savePlaybackState; with nothing saved the list
                // starts at row 0.
                int listIndex = preferences.getInt("listIndex", 0);

                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            // On a fresh creation with the service already bound, this may start track 0; if the
            // service is not bound yet, onServiceConnected makes the same decision instead.
            if (initialLoad && playlist != null && audioService != null) {
                boolean audioPlaylistIsActive = playlist.isSameAs(audioService.getPlaylist());

                // Read as stopped OR (paused AND on another playlist). Example: service paused on
                // this playlist gives false || (true && false), so nothing restarts; paused on
                // another playlist plays track 0.
                if (audioService.isStopped() || audioService.isPaused() && !audioPlaylistIsActive)
                    playTrackAt(0);

                // Cleared only on this branch, so refreshing before the service connects leaves
                // the decision to onServiceConnected.
                initialLoad = false;
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        // Same private preferences file that setRepeatMode writes.
        SharedPreferences prefs = getSharedPreferences("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioActivity", MODE_PRIVATE);

        // A stored value must be the name of a RepeatMode constant; with nothing stored the
        // default is OFF.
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

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioActivity", MODE_PRIVATE);

        // Same rule as getRepeatMode, with SEQUENTIAL as the default when PLAYLIST_MODE is absent.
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

    /**
     * Hands a newly loaded playlist to the AudioService, keeping the track the service is on.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service, carrying over which track the service is on; with no
        // service or no new playlist nothing happens.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                // The index is only recomputed when the service holds an object other than the
                // playlist field, which callers have already set to newPlaylist.
                if (!servicePlaylist.equals(playlist)) {
                    // A service playing an unrelated playlist is left alone, and the method
                    // returns without replacing it.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    int currentTrack = servicePlaylist.getCurrentIndex();

                    // The service playlist's own index is kept when it still points at the
                    // service's current item; otherwise the item is searched in newPlaylist first
                    // by item, then by URI.
                    if (currentTrack == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();

                        if (currentAudioItem != null) {
                            currentTrack = newPlaylist.indexOf(currentAudioItem);

                            if (currentTrack == -1)
                                currentTrack = newPlaylist.indexOfUri(currentAudioItem.uri);
                        } else {
                            // With no current item in the service, -1 is used and the new
                            // playlist's index is left as it was.
                            currentTrack = -1;
                        }
                    }

                    // Only a valid index is applied, so a track missing from the new list does not
                    // move its cursor.
                    if (newPlaylist.isValidIndex(currentTrack))
                        newPlaylist.setCurrentIndex(currentTrack);
                }

                // The new playlist records the service's playback state, which savePlaybackState
                // later stores by name.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            // After the swap the service's start index is reset, as in every other place that
            // hands it a playlist.
            audioService.startIndex = 0;
        }
    }

    /**
     * Shows the playback position and duration and keeps the seek bar updated.
     */
    private void updateSeekBar() {
        // Looked up again on every call because onStop clears the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // The bar is enabled only while the service plays this screen's playlist; otherwise it
            // is disabled and left where it was.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                // With a loaded track, max is the service duration and the position and times come
                // from the service.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // Only when playTrackAt or onStop has cleared the title view is the title
                    // rewritten from the service.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    int position = audioService.getPosition();

                    // -1 from the service means no position; the bar then sits at 0 and the time
                    // reads 0:00. The duration uses the same -1 rule for the total time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1)
                        setTotalTime(TimeFormatter.format(duration));
                    else
                        setTotalTime("0:00");

                    // progressUpdater is scheduled one second ahead only while playing; it keeps
                    // rescheduling itself until playback stops.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on each refresh; only user drags seek, and only
                // while this playlist is the one playing, but the time label follows any user
                // drag.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist())
                                audioService.seekTo(progress);

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // The buttons follow the service's playing flag, further limited inside
                // updatePlayPauseButtons to this playlist.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The manager saves whatever its current playlist is, so this screen's playlist is set there
     * before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203522.PlaylistManager.action.SAVE",
                null, this, Audio203522_PlaylistManager.class);
        intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME",
                "Audio203522_playlist.json");
        Audio203522_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private boolean isCachedFile(String uri) {
        // An empty or null URI, or no bound cache service, counts as not cached; otherwise the
        // file at the cache service's path must exist.
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
    }

    private boolean hasNewHtml(String uri) {
        // A null URI gives false; any URI different from lastHtml gives true, so a repeated
        // request for the same stream URI gives false.
        return uri != null && !uri.equals(lastHtml);
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio203522_activity_title);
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
        // The screens that count as parents are listed in a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the track-info dialog, permission and refresh state that onCreate restores, so a
        // rotation keeps a dialog or pending request alive.
        super.onSaveInstanceState(outState);

        // A track whose info is still being fetched is saved so onCreate treats the fetch as in
        // progress.
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);

        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // TrackInfoScrollY is written and onCreate falls back to 0.
        if(showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        // A pending permission request survives recreation, so the later system callback still
        // knows which track and sound type to use.
        outState.putInt("PendingRequestCode", pendingRequestCode);
        outState.putInt("PendingTrackIndex", pendingItemPosition);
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
    protected void onPause() {
        super.onPause();
        // Saves the list position and playback state each time the screen leaves the foreground.
        savePlaybackState();
        configurationRetained = false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is re-synced: an EXPANDED status triggers a fresh expansion,
        // a SAVED status reloads the file if it is under one day (86400000 ms) old.
        if(playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio203522_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int tintColor) {
        // -1 leaves the controls' background as it was; any other color is also kept in
        // toolbarColor.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        // The tint is applied even when the background is not, and -1 selects the theme's text
        // color.
        applyThemeColors(tintColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio203522_activity_title);

        // The controls are inflated from a ViewStub that shares the music_controls id; NO_ID keeps
        // that id on the inflated layout, which onToolbarSwatchReady looks up as a LinearLayout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Find the play button
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        // Find the pause button
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        // Find the previous button
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null)
            prevButton.setOnClickListener(this);

        // Handle next button
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null)
            nextButton.setOnClickListener(this);

        // Handle shuffle indicator button
        ImageButton playlistButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (playlistButton != null)
            playlistButton.setOnClickListener(this);

        // Handle repeat indicator button
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // recyclerView is used without null checks elsewhere, so the layout must contain this
        // view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app name id is looked up once per instance and used in share texts.
        if (appNameId == -1)
            appNameId = AppInfo.getAppNameId(this);

        boolean gettingTrackInfo;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch is considered in progress when an item was saved mid-fetch or the info
            // dialog was showing; either case makes the load below accept no saved file.
            gettingTrackInfo = trackInfoItem != null ? true : showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // The saved title is shown right away, before the service connects.
            if(statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // -1 is the no-request value for both pending fields, matching their defaults.
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingItemPosition = savedInstanceState.getInt("PendingTrackIndex", -1);
        } else {
            gettingTrackInfo = false;
        }

        // true only for a fresh creation; refreshList and onServiceConnected use it to start track
        // 0 at most once.
        initialLoad = savedInstanceState == null;

        // Load initial playlist if not loading
        if (!Audio203522_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check if playlist needs to be expanded
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio203522_track_types, R.array.Audio203522_track_files);

            // If playlist needs to be expanded, load from storage or expand if needed.
            if (playlistExpandable) {
                // Specify that a refresh action item is needed
                this.needRefreshAction = true;

                // Accept a saved playlist up to a day old unless track info is being shown.
                long maxAge = (!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L;
                // The load result arrives by broadcast, handled once onStart has registered the
                // receiver.
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built straight from the four resource arrays, so
                // the list can be shown now without the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio203522/playlist_678891_341420_203522";
                builder = builder.addTracks(this, R.array.Audio203522_track_files, R.array.Audio203522_track_titles,
                        R.array.Audio203522_track_descriptions, R.array.Audio203522_track_types);
                builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = this.getClass().getName();
                playlist = builder.build();

                // Initialize UI and playback
                refreshList();
            }
        } else {
            // The manager is busy: on a fresh creation the expandable flag and the refresh action
            // are recomputed, since there is no saved state to restore them from.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio203522_track_types, R.array.Audio203522_track_files);
                this.needRefreshAction = playlistExpandable;
            }

            // A running expansion shows the refresh spinner, which PLAYLIST_EXPANDED or an
            // expansion error hides.
            if (Audio203522_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Setup volume controls for media audio stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Ads are placed in the content ad layout.
        AdManager.attach(this, layout);

        // Get initial display rotation
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        // displayRotation stays -1 when no display is returned.
        if (display != null)
            displayRotation = display.getRotation();

        // The controls get the theme tint first; onToolbarSwatchReady may replace it later.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOGID_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear showingTrackInfo so the dialog is not
                                // saved or restored as open.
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

            case DIALOGID_GETTING_TRACK_INFO:
                // An indeterminate spinner shown while track info loads; onPrepareDialog starts
                // the load for it.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling interrupts the running loader and removes the dialog, so the
                        // next request builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOGID_GETTING_TRACK_INFO);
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

        // Fills the info dialog from the trackInfo fields. Each of the five sections hides its
        // heading, divider and text when its value is empty or null.
        if (id == DIALOGID_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if(textView != null) {
                    // An empty title shows the track_has_no_title string instead of a blank line.
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0)
                        textView.setText(trackInfoTitle);
                    else
                        textView.setText(getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if(line != null)
                        line.setVisibility(View.VISIBLE);

                    if(textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(heading != null)
                        heading.setVisibility(View.GONE);

                    if(line != null)
                        line.setVisibility(View.GONE);

                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if(line != null)
                        line.setVisibility(View.VISIBLE);

                    if(textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(heading != null)
                        heading.setVisibility(View.GONE);

                    if(line != null)
                        line.setVisibility(View.GONE);

                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if(line != null)
                        line.setVisibility(View.VISIBLE);

                    if(textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(heading != null)
                        heading.setVisibility(View.GONE);

                    if(line != null)
                        line.setVisibility(View.GONE);

                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if(line != null)
                        line.setVisibility(View.VISIBLE);

                    if(textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(heading != null)
                        heading.setVisibility(View.GONE);

                    if(line != null)
                        line.setVisibility(View.GONE);

                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if(line != null)
                        line.setVisibility(View.VISIBLE);

                    if(textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a posted Runnable so it runs after
                        // the dialog has laid out its text; it is only restored when a description
                        // is present.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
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
                    if(heading != null)
                        heading.setVisibility(View.GONE);

                    if(line != null)
                        line.setVisibility(View.GONE);

                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOGID_GETTING_TRACK_INFO) {
            // Preparing the progress dialog starts the fetch. Its result reaches showTrackInfo, or
            // TrackInfoReadyListener for tags, which removes this dialog.
            final AudioItem item = trackInfoItem;

            if (item != null) {
                // Live items ask the stream server for metadata, but only when hasNewHtml says the
                // URI differs from lastHtml; otherwise an empty result is shown at once.
                if (item.type.isLive()) {
                    // Get metadata from the stream server
                    if (hasNewHtml(item.uri)) {
                        trackInfoItem = item;
                        // The loader reports through TrackLoadListener, and the result reaches
                        // showTrackInfo, which removes this progress dialog.
                        TrackLoadListener trackInfoTaskCallbacks = new TrackLoadListener(this, item);

                        TrackLoader trackLoader = new TrackLoader(trackInfoTaskCallbacks);
                        trackInfoTask = trackLoader;
                        trackLoader.execute(new String[]{item.uri});
                    } else {
                        // Show a popup with no results.
                        TrackInfo2 emptyTrackInfo = TrackInfo2.empty();
                        showTrackInfo(item, emptyTrackInfo);
                    }
                } else {
                    this.trackInfoItem = item;
                    TrackInfoReadyListener trackInfoTaskCallbacks = new TrackInfoReadyListener(this, item);

                    // Asset items are read with an AssetTrackInfoTask; other items use
                    // FileMetadataTask with the URI. Both report to TrackInfoReadyListener.
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoTaskCallbacks);
                        trackInfoTask = assetTask;

                        try {
                            String filename = item.uri;
                            // The asset path is prefixed with the playlist's folder when it has
                            // one. Example: folder "audio" and URI "song.mp3" open
                            // "audio/song.mp3".
                            String assetFolder = playlist != null ? playlist.folder : null;

                            if (assetFolder != null && !"".equals(assetFolder)) {
                                filename = assetFolder + "/" + filename;
                            }

                            // openFd throws IOException for a missing asset; the task and item are
                            // then cleared and ShowTrackInfoTask is posted for the item.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new ShowTrackInfoTask(this, item));
                            }
                        }

                    } else {
                        // The task reference is kept so onDestroy and the progress dialog's cancel
                        // can stop it.
                        FileMetadataTask fileMetadataTask = new FileMetadataTask(trackInfoTaskCallbacks);
                        trackInfoTask = fileMetadataTask;
                        fileMetadataTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item to query, the progress dialog is removed and a toast shown on a
                // later turn of the handler, after onPrepareDialog returns.
                if (handler != null) {
                    handler.post(new TrackInfoErrorTask(this));
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is kept and shown on the toolbar when room allows; otherwise it is
        // removed from the menu.
        if (shareActionVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                if (menuItem != null) {
                    // Show the share icon on the toolbar
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; a spinner requested before the
        // menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
                showRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The three-argument overload of the base class finishes building the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A running info loader is cancelled so it does not call back into a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        // The service reference is dropped; unbinding already happened in onStop.
        audioService = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: if permission is still missing, the request is
        // abandoned; otherwise the flow continues to the storage permission step.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (!canWriteSettings()) {
                pendingRequestCode = -1;
                pendingItemPosition = -1;
            } else {
                // Both pending values must be set; a -1 in either means the request was already
                // cleared and nothing continues.
                if (pendingRequestCode != -1 && pendingItemPosition != -1)
                    requestStoragePermission(pendingRequestCode, pendingItemPosition);
            }
        }
        // Every result, including this one, is also passed to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Get the default player type
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the service if not already bound
        if (!serviceBound && !serviceBindRequested) {
            // Marked before binding so a second onStart, or playTrackAt, does not bind twice while
            // the connection is pending; onStop clears it.
            serviceBindRequested = true;
            Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.audio.action.START",
                    null, Audio203522.this, AudioService.class);
            intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE starts the service if needed; onServiceConnected then reconciles
            // playlists and may start track 0.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when the field is null; onStop unregisters
        // it and sets the field back to null, so start and stop stay paired.
        if (audioServiceReceiver == null) {
            // Set up AudioService communication
            IntentFilter audioServiceFilter = new IntentFilter("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, audioServiceFilter);
        }

        // The ringtone receiver listens for RINGTONE_SET and ERROR from SetRingtoneService.
        if (ringtoneReceiver == null) {
            // Set up receiver for responding to SetRingtoneService ringtone changes
            IntentFilter setRingtoneFilter = new IntentFilter("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, setRingtoneFilter);
        }

        // Playlist manager outcomes are registered here, and afterwards updateSeekBar shows the
        // current time display, even before the service connects.
        if (playlistReceiver == null) {
            // Set up receiver for responding to playlist status changes
            IntentFilter playlistManagerFilter = new IntentFilter("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203522.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203522.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203522.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203522.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, playlistManagerFilter);
        }

        // Initialize the play time display
        updateSeekBar();

    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist unless the playlist manager is busy with it
        if (playlistExpandable && !Audio203522_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // The cache reconciliation task is cancelled so it stops between playlist items.
        if(cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Unbinds when bound or when a bind is still pending, and resets both flags so the next
        // onStart binds again.
        if(serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        // The blink is restarted by onServiceConnected if the service is still paused.
        if(blinkTimer != null)
            blinkTimer.stop();
        // The current time is left visible, since a stopped blink could otherwise leave it hidden.
        if(currentTimeView != null)
            currentTimeView.setVisibility(View.VISIBLE);

        // Both view references are cleared so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        // Hide the refresh progress
        hideRefreshProgress();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Remember that the configuration is being retained
        configurationRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Each handled action sets handled; an unhandled id falls through to the base class.
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, Audio203522.this, audioService.getClass()));

                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before the playlist is rebuilt, so refreshList can
                // restore it when the expansion finishes.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.share:
                String shareString = "";

                // The share text prefers the service's now-playing text, skipped when it is the
                // no_track string, plus the URI of a remote current item.
                if (audioService != null && audioService.hasTrack()) {
                    // Start with track name, if available
                    String track = audioService.getNowPlayingText();

                    if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
                        shareString = getString(R.string.listening_to, track);
                    }

                    // Append location, if available
                    AudioItem currentTrack = audioService.getCurrentItem();

                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (shareString.length() > 0)
                            shareString += " ";

                        shareString += currentTrack.uri;
                    }
                } else if (playlist != null) {
                    // With no loaded service track, the playlist's current item is formatted
                    // instead; a current index of -1 leaves the text empty.
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem currentTrack = playlist.getCurrentItem();
                        shareString = formatNowPlaying(currentTrack);
                    }
                }

                // If we didn't get anything for the track name or location, then we'll
                // substitute the app name
                if (shareString.length() == 0) {
                    // If nothing was found, the text names the app itself.
                    shareString = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }

                final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                startActivity(shareIntent);

                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat changes are applied only when a playlist exists; without one the item is
                // passed on to the base class.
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

            // This action only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Each code maps to its sound type, 1, 2 or 4, and uses the position stored when the
            // request began; an empty result array means the user cancelled and nothing runs.
            case REQUEST_RINGTONE:

                // If request is cancelled, the result arrays are empty. This means we don't
                // perform the action.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted, we can continue
                    startSetRingtone(pendingItemPosition, 1);
                }

                break;

            case REQUEST_NOTIFICATION:

                // If request is cancelled, the result arrays are empty. This means we don't
                // perform the action.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted, we can continue
                    startSetRingtone(pendingItemPosition, 2);
                }

                break;

            case REQUEST_ALARM:

                // If request is cancelled, the result arrays are empty. This means we don't
                // perform the action.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted, we can continue
                    startSetRingtone(pendingItemPosition, 4);
                }

                break;

            default:
                // Codes this screen did not issue go to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset the pending request action.
        pendingRequestCode = -1;
        // The pending request is cleared after every result, including those passed to the base
        // class.
        pendingItemPosition = -1;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each submenu checks the item matching the stored mode; unknown modes fall back to off or
        // sequential, as the indicator methods do.
        MenuItem shuffleGroupItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleGroupItem != null) {
            SubMenu shuffleGroup = shuffleGroupItem.getSubMenu();

            if (shuffleGroup != null) {
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                int checkId;
                switch (playlistMode) {
                    default:
                    case SEQUENTIAL:
                        checkId = R.id.shuffle_mode_off;
                        break;

                    case SHUFFLE:
                        checkId = R.id.shuffle_mode_on;
                        break;
                }

                MenuItem shuffleTypeItem = shuffleGroup.findItem(checkId);

                if (shuffleTypeItem != null)
                    shuffleTypeItem.setChecked(true);
            }
        }

        MenuItem repeatGroupItem = menu.findItem(R.id.repeat_mode);

        if (repeatGroupItem != null) {
            SubMenu repeatGroup = repeatGroupItem.getSubMenu();

            if (repeatGroup != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkId;
                switch (repeatMode) {
                    default:
                    case OFF:
                        checkId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        checkId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem repeatTypeItem = repeatGroup.findItem(checkId);

                if (repeatTypeItem != null)
                    repeatTypeItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            // Play hands the playlist to the service and sends its current index; with no playlist
            // index 0 is sent.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio203522.this, audioService.getClass());
                    intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, Audio203522.this, audioService.getClass()));
            } else if (viewId == R.id.stop) {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, Audio203522.this, audioService.getClass()));
            } else if (viewId == R.id.prev) {
                // While the service plays this playlist, previous and next go to the service;
                // otherwise only the local cursor moves and the rows are redrawn.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, Audio203522.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, Audio203522.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, with a toast naming
                // the new mode.
                Playlist.ShuffleMode playlistMode = getShuffleMode();

                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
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
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each menu entry uses the action as its group and the row position as its item id, which
        // onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the row has an item; otherwise a generic header
                // is shown.
                menu.add(GroupID.TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony, as startSetRingtone does for type 1.
            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(GroupID.SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationMenuEnabled)
                menu.add(GroupID.SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmMenuEnabled)
                menu.add(GroupID.SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareMenuEnabled)
                menu.add(GroupID.SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        // The item ID holds the playlist position
        int position = item.getItemId();

        // Item id -1 means the entry carries no row position, so it goes to the base class.
        if (position != -1) {
            // Dispatch depending on groupId
            AudioItem audioItem = null;

            switch (item.getGroupId()) {
                case GroupID.SET_RINGTONE:
                    // Each sound entry first needs write-settings permission; when it is already
                    // granted the flow skips to the storage permission step.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings())
                            requestStoragePermission(REQUEST_RINGTONE, position);
                        else
                            requestWriteSettingsPermission(REQUEST_RINGTONE, position);
                    }
                    break;

                case GroupID.SET_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings())
                            requestStoragePermission(REQUEST_NOTIFICATION, position);
                        else
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION, position);
                    }
                    break;

                case GroupID.SET_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings())
                            requestStoragePermission(REQUEST_ALARM, position);
                        else
                            requestWriteSettingsPermission(REQUEST_ALARM, position);
                    }
                    break;

                case GroupID.SHARE:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem selectedTrack = playlist.getItem(position);

                            if (selectedTrack != null) {
                                String shareString = formatNowPlaying(selectedTrack);

                                if (shareString.length() == 0)
                                    shareString = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;

                case GroupID.TRACK_INFO:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            audioItem.type.isLive();
                            this.trackInfoItem = audioItem;
                            showDialog(DIALOGID_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // DOWNLOAD and DOWNLOAD_ONLY differ only in the last flag or AUTOPLAY extra, true
                // and false; live or non-downloadable items are skipped, and without a bound cache
                // service an intent starts AudioCacheService instead.
                case GroupID.DOWNLOAD:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if(cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case GroupID.DOWNLOAD_ONLY:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs a bound cache service; otherwise the entry does nothing but is
                // still reported handled.
                case GroupID.CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        audioItem = playlist.getItem(position);

                        if (audioItem != null)
                            cacheService.cancelDownload(audioItem.uri);
                    }
                    break;

                case GroupID.PLAY_TRACK:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case GroupID.PLAY_NOW:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the row is the current item of the playlist the
                // service is playing.
                case GroupID.PAUSE_TRACK:
                    if (audioService != null
                            && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, Audio203522.this, audioService.getClass()));
                    }
                    break;

                case GroupID.STOP_TRACK:
                    if (audioService != null
                            && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, Audio203522.this, audioService.getClass()));
                    }
                    break;

                // The current, playing row is rewound to 0 and its cached size reset; any other
                // row only has its size reset, and that needs the cache service.
                case GroupID.RESET_TRACK:
                    if (audioService != null && playlist != null) {
                        boolean audioPlaylistIsActive = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        boolean update = false;

                        if (audioPlaylistIsActive) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null)
                                cacheService.setSize(playlist.getUri(position), 0);

                            update = true;
                        } else if (cacheService != null) {
                            cacheService.setSize(playlist.getUri(position), 0);
                            update = true;
                        }

                        if (update) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Deletes the row's cached file directly, or by intent when the cache service is
                // not bound.
                case GroupID.DELETE:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            if(cacheService != null)
                                cacheService.deleteCachedFile(audioItem.uri);
                            else {
                                Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups return the base class result at once, skipping handled = true
                    // below.
                    return super.onContextItemSelected(item);
            }

            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    private boolean isPlayingPlaylist() {
        // True only when a service is connected and isSameAs reports its playlist matches this
        // screen's playlist.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Returns true if the device can support telephony, and false otherwise.
     * @return true if the device can support telephony, and false otherwise.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // When no TelephonyManager is available, the device is treated as having telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Returns true if the app may modify the system settings, and false otherwise.
     * @return true if the app may modify the system settings, and false otherwise.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        // Before Android M, apps may write system settings without asking, so the result stays
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // Records the first fully visible row; -1, when no row is fully visible, is stored as
            // 0.
            int currentListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (currentListIndex == -1)
                currentListIndex = 0;

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", currentListIndex);

                    // The playback state name and current index are stored only when a playlist
                    // exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void showRefreshProgress() {
        // Without the menu item, the request is remembered and onCreateOptionsMenu shows the
        // spinner later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    void hideRefreshProgress() {
        // The pending flag is cleared even without a menu item, so a later menu build does not
        // start a stale spinner.
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);

        startProgressWhenReady = false;
    }

    private static boolean firstRun = true;

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Last title shown, kept so it can be restored after recreation and compared with the no_track
     * string.
     */
    private String statusText;

    // Time display for song position
    private TextView currentTimeView;
    private TextView totalTimeView;

    // Track title display
    private TextView trackTitleView;

    // Play and pause buttons for play and pause
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Request code for requesting permissions
     */
    private final static int REQUEST_RINGTONE = 1;   // Permission request when setting the ringtone
    /**
     * These request codes (1, 2, 3) are not the sound type codes (1, 2, 4);
     * requestStoragePermission and onRequestPermissionsResult translate between them.
     */
    private final static int REQUEST_NOTIFICATION = 2; // Permission request when setting a notification
    private final static int REQUEST_ALARM = 3;        // Permission request when setting an alarm
    /**
     * Kept apart from the permission codes because it identifies the settings screen result in
     * onActivityResult.
     */
    private final static int REQUEST_CODE_WRITE_SETTINGS = 50; // Request code of the write settings screen
    /**
     * -1 in either field means no request is pending.
     */
    private int pendingRequestCode = -1;              // Action request code for the requested work
    private int pendingItemPosition = -1;             // Action position in list for the requested work

    /**
     * True while the info dialog is shown or should be restored as open.
     */
    boolean showingTrackInfo;

    private View trackInfoView;

    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;

    /**
     * The running info loader; onDestroy and the progress dialog's cancel stop it.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Compared with a stream URI by hasNewHtml; volatile so a value written on one thread is seen
     * on another.
     */
    volatile String lastHtml;

    private boolean playlistExpandable;

    /**
     * True when the activity was created without saved state; the first track may then be
     * played once the service and playlist are ready.
     */
    private boolean initialLoad;

    /**
     * True while the activity instance is retained across a configuration change.
     */
    private boolean configurationRetained;

    /**
     * The RecyclerView
     */
    protected RecyclerView recyclerView;

    /**
     * The LinearLayoutManager used for the list
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action on the toolbar or action bar. This is used for retrieving the MenuItem
     * which will display the spinner while a playlist is expanding.
     */
    private MenuItem refreshMenuItem;

    /**
     * If true, the progress spinner is shown as soon as the refresh MenuItem becomes available.
     */
    private boolean startProgressWhenReady;

    /**
     * If true, include the refresh action on the toolbar or action bar.
     */
    private boolean needRefreshAction;
    /**
     * -1 means the app name id has not been looked up yet. onCreate fills it once.
     */
    int appNameId = -1;

    private int toolbarColor;

    /**
     * May be replaced by the service's instance in onServiceConnected, so the activity and the
     * service then share one object.
     */
    private Playlist playlist;
    private AudioCacheStore playbackHelper;

    // Time or progress indicator display for song play position
    private SeekBar seekBar;

    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    /**
     * The default tint is a mostly opaque white, replaced by applyThemeColors.
     */
    private int activeTintColor = 0xDFFFFFFF;
    /**
     * Field initializers run in order, so this copies the default active tint.
     */
    private int inactiveTintColor = activeTintColor;

    /** Flag indicating whether we have called bind on the service. */
    private boolean serviceBound = false;
    /**
     * Set while a bind call is pending, before onServiceConnected sets serviceBound.
     */
    private boolean serviceBindRequested = false;

    /** The AsyncTask object which synchronizes the cache status with the playlist item selection */
    private CacheStatusTask cacheStatusTask;
    private boolean cacheServiceBound;

    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;

    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;

    private boolean blinkOn = false;

    /**
     * Created with the activity on the main thread, so posted Runnables run there.
     */
    private final Handler handler = new android.os.Handler();
    private int displayRotation = -1;

    /**
     * Handle service connection of the AudioService
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // After binding, adopts the service playlist when it is the same playlist, so both refer
        // to one object. An empty service gets the activity's playlist. A fresh start then plays
        // the first track if the service is stopped, or paused on another playlist.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioService, cast the IBinder and get the AudioService instance
            ServiceBinder binder = (ServiceBinder) service;
            // The binder carries a reference to the running service instance.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updateSeekBar();
            AudioService.PlaybackState state = audioService.getState();

            // A service paused on this playlist resumes the time blink.
            if(state == AudioService.PlaybackState.Paused && isPlayingPlaylist()) {
                if(blinkTimer != null)
                    blinkTimer.start();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no playlist, or an empty one, receives this screen's playlist
                // with autoplay off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // Display the index for the current item
                    if(playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // Make sure the activity reflects the playlist data
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                // On a fresh start, play the first item.
                if(initialLoad) {
                    // Plays track 0 on a fresh creation once connected, only when the service is
                    // stopped or paused on another playlist, as refreshList does. initialLoad is
                    // then cleared so a rebind does not restart playback.
                    boolean audioPlaylistIsActive = playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped() || audioService.isPaused() && !audioPlaylistIsActive)
                        playTrackAt(0);
                    initialLoad = false;
                }
            }

            // The indicators are redrawn from preferences once the connection is up.
            Playlist.ShuffleMode playlistMode = getShuffleMode();
            updateShuffleIndicator(playlistMode);

            // Update repeat indicator
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Handle service connection of the AudioCacheService
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            // The cache service switches to this screen's own cache file.
            cacheService.switchCache("Audio203522_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            playbackHelper = null;
        }
    };

    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private AudioService audioService;

    // Blinks the current time while playback is paused
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each run flips visibility; blinkOn holds the state to apply next, so the time
            // alternates between shown and hidden.
            if(currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int position;

            // Does nothing without a service or seek bar; otherwise shows the position and
            // reschedules itself every 1000 ms while playing.
            if (audioService != null) {
                if (seekBar != null) {
                    position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Identify dialogs created with showDialog() and subsequently referenced by the dismissDialog() method.
     */
    final static int DIALOGID_TRACK_INFO = 2;
    /**
     * The two ids are passed to showDialog and removeDialog and matched in onCreateDialog and
     * onPrepareDialog.
     */
    final static int DIALOGID_GETTING_TRACK_INFO = 3;

    /**
     * Group ID values for identifying context menu responses.
     */
    final class GroupID {
        /**
         * Each value is a context-menu group id; onContextItemSelected dispatches on it.
         */
        public final static int SET_RINGTONE = 1;
        public final static int SET_NOTIFICATION = 2;
        public final static int SET_ALARM = 3;
        public final static int SHARE = 4;
        public final static int TRACK_INFO = 6;
        public final static int DOWNLOAD = 11;
        public final static int DOWNLOAD_ONLY = 12;
        public final static int CANCEL_DOWNLOAD = 13;
        public final static int PLAY_TRACK = 14;
        public final static int PLAY_NOW = 15;
        public final static int PAUSE_TRACK = 16;
        public final static int STOP_TRACK = 17;
        public final static int RESET_TRACK = 18;
        public final static int DELETE = 19;
    }

    static final class TrackInfoReadyListener implements TrackInfoListener {

        //========================
        //      Constructors
        //========================

        TrackInfoReadyListener(Audio203522 parent, AudioItem item) {
            // Carries the parent activity and the queried item, so the result can be written into
            // the parent's track-info fields.
            this.parent = parent;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // The progress dialog is removed first, then the fields are filled and the info dialog
            // shown.
            parent.removeDialog(DIALOGID_GETTING_TRACK_INFO);
            parent.hideRefreshProgress();

            parent.trackInfoTitle = item.title;
            // A null result leaves artist, album and year empty, so onPrepareDialog hides those
            // sections.
            if (null != info) {
                parent.trackInfoArtist = info.artist;
                parent.trackInfoAlbum = info.album;
                parent.trackInfoYear = info.year;
            } else {
                parent.trackInfoArtist = "";
                parent.trackInfoAlbum = "";
                parent.trackInfoYear = "";
            }
            parent.trackInfoShoutcast = "";
            parent.trackInfoDescription = item.description;
            parent.trackInfoScrollY = 0;
            parent.showingTrackInfo = true;
            // Clears the parent's task and item, since the fetch has finished.
            parent.trackInfoTask = null;
            parent.trackInfoItem = null;
            parent.showDialog(DIALOGID_TRACK_INFO);
        }

        //========================
        //      Fields
        //========================

        final Audio203522 parent;
        final AudioItem item;

    }
}
