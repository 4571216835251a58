/*
 * Runs a playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and drives a
 * bound AudioService through start intents for play, pause, stop, previous and next. onStart binds
 * the player service and registers three broadcast receivers, and onStop undoes each of them;
 * service broadcasts update the title, seek bar, play/pause buttons and blinking time, while
 * playlist-manager broadcasts replace the playlist and hand it to the service. Shuffle and repeat
 * modes are stored in shared preferences and mirrored onto both the local playlist and the
 * service's. A long-press menu sets a track as ringtone, notification or alarm sound after
 * write-settings and storage-permission steps, shares it, or opens a track-info dialog that
 * background loaders fill. Pending permission requests and dialog contents are carried across
 * recreation in the instance-state bundle.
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
 * Acts as the click listener for every control button and as both adapter listeners, so
 * refreshList hands this same activity to the AudioListAdapter constructor three times.
 */
public class Audio203439 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.OnItemContextMenuListener
{
   /**
    * Preferences file for the shuffle and repeat modes only; list position, player state and
    * current track go to getPreferences, the activity's own file, in savePreferences.
    */
   private static final String PREFS_NAME = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioActivity";
   /**
    * Both mode keys store an enum name(), and getShuffleMode/getRepeatMode turn it back with
    * valueOf, so renaming an enum constant breaks a stored value.
    */
   private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
   private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
   
   /**
    * Written by savePreferences together with PREF_PLAYER_STATE and PREF_LIST_INDEX; of the three,
    * refreshList reads back only PREF_LIST_INDEX, to restore the scroll position.
    */
   private static final String PREF_CURRENT_TRACK = "currentTrack";
   private static final String PREF_PLAYER_STATE = "playerState";
   private static final String PREF_LIST_INDEX = "listIndex";
   
   /**
    * Request code for the system write-settings screen, checked in onActivityResult; it stays
    * clear of 1 to 3, which serve as permission request codes.
    */
   private static final int REQUEST_SYSTEM_SETTINGS = 50;

   /**
    * Each context-menu group id is also the action code: it becomes pendingType and, in
    * setSoundWithPermission, the permission request code, while the menu item id carries the list
    * position.
    */
   private static final int CONTEXT_MENU_GROUP_SET_RINGTONE = 1;
   private static final int CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
   private static final int CONTEXT_MENU_GROUP_SET_ALARM_SOUND = 3;
   private static final int CONTEXT_MENU_GROUP_SHARE_TRACK = 4;
   private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

   private static boolean sEnabled = true;
   private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
   
   private boolean retainingInstance;

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   
   /**
    * Mirrors the last text given to setTrackTitle and is saved in the instance state, so onCreate
    * can put the title back after recreation.
    */
   private String statusText;
   private MenuItem refreshItem;
   /**
    * Set when showRefreshItem runs before the refresh menu item exists; onCreateOptionsMenu sees
    * it and starts the spinner then.
    */
   private boolean startProgressWhenActionReady;
   /**
    * playlistExpandable says the track arrays must go through the playlist manager, and only then
    * is needRefreshAction set, which keeps the refresh item in the menu.
    */
   private boolean playlistExpandable;
   private boolean needRefreshAction;
   /**
    * True only for a creation with no saved state; it gates a one-time autoplay of track 0 in
    * onServiceConnected or refreshList, whichever finds both playlist and service first.
    */
   private boolean initialLoad;
   
   private ImageButton playButton;
   private boolean showShareAction = true;
   /**
    * serviceBinding is true from a bindService call until onStop; serviceBound is true from
    * onServiceConnected until disconnect or onStop. onStart binds only when both are false, so it
    * never binds twice.
    */
   private boolean serviceBinding = false;
   private boolean serviceBound = false;
   private TextView trackTitleView;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private AudioCacheStore cacheStore;
   
   /**
    * This screen's own list; onServiceConnected may swap in the service's instance when both
    * describe the same list, so the two then share one object.
    */
   private Playlist playlist;
   private PlayerType playerType = PlayerType.STREAM;
   private AudioService audioService;
   private AudioCacheService audioCacheService;
   private boolean cacheBound;
   /**
    * True while track-info dialog 2 is meant to show; its OK button and its cancel both clear it,
    * and the value is saved across recreation.
    */
   boolean showingTrackInfo;
   /**
    * Track whose info is being fetched for progress dialog 3; it is saved as a parcelable, so a
    * rotation during loading restarts the load in onPrepareDialog.
    */
   AudioItem pendingTrackItem;
   private boolean ringtoneAllowed = true;
   private boolean notificationAllowed = true;
   private boolean alarmAllowed = true;
   private boolean shareAllowed = true;
   /**
    * Vertical scroll of the track-info description, captured in onSaveInstanceState and reapplied
    * by a posted scrollTo in onPrepareDialog.
    */
   int trackInfoScrollY;
   /**
    * The six track-info strings feed the sections of dialog 2; a null or empty string hides that
    * section with its heading and divider.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   String infoGenre;
   private View trackInfoView;
   /**
    * Declared volatile, so a write made on another thread is seen by the UI thread when
    * isChangedHtml compares a stream location against it.
    */
   volatile String lastBadHtml;
   /**
    * The running track-info loader; cancelling dialog 3 or destroying the activity cancels it with
    * interruption and drops the reference.
    */
   TrackInfoLoader trackInfoTask;
   /**
    * One Toast is kept and reused by showToast, so a new message replaces the one on screen
    * instead of queuing after it.
    */
   private Toast toast = null;
   int appNameId = -1;
   /**
    * pendingType and pendingIndex hold a set-sound request across the rationale dialog, the
    * permission prompt and the settings screen; -1 in either means nothing is pending.
    */
   private int pendingType = -1;
   private int pendingIndex = -1;
   private SetRingtoneReceiver setRingtoneReceiver;
   private ImageButton pauseButton;
   /**
    * Starting tints only; applyToolbarColors replaces both at the end of onCreate and again from
    * onToolbarSwatchReady.
    */
   private int activeColor = -536870913;
   private int inactiveColor = -536870913;
   private PlaylistManagerReceiver playlistManagerReceiver;
   /**
    * Flipped on every blink tick; it starts false, so the first tick hides the time, the second
    * shows it, and so on.
    */
   private boolean blinkVisible = false;
   /**
    * Built during construction on the main thread, so runnables posted to it, such as those from
    * showTrackInfo, run on the UI thread.
    */
   private final Handler handler = new Handler();
   /**
    * Each tick sets the current-time view from blinkVisible and then flips the flag; with no view
    * yet the tick does nothing and the flag keeps its value.
    */
   private BlinkController blinkController = new BlinkController(new Runnable() {
      @Override
      public final void run() {
         if (Audio203439.this.currentTimeView != null) {
            if (Audio203439.this.blinkVisible) {
               Audio203439.this.currentTimeView.setVisibility(View.VISIBLE);
            } else {
               Audio203439.this.currentTimeView.setVisibility(View.INVISIBLE);
            }

            Audio203439.this.blinkVisible = !Audio203439.this.blinkVisible;
         }
      }
   });
   private int toolbarColor;
   private Audio203439.CacheSyncTask cacheSyncTask;
   /**
    * Rotation read from the default display in onCreate; -1 remains when no display is returned.
    */
   private int displayRotation = -1;
   private AudioServiceReceiver audioServiceReceiver;

   /**
    * Polls the service once a second for the play position, moving the seek bar and the time text;
    * -1 from getPosition is passed to the bar as is while the text shows 0:00.
    */
   private Runnable progressRunnable = new Runnable() {
      @Override
      public final void run() {
         if (Audio203439.this.audioService != null) {
            if (Audio203439.this.seekBar != null) {
               int position = Audio203439.this.audioService.getPosition();
               if (position != -1) {
                  Audio203439.this.seekBar.setProgress(position);
                  Audio203439.this.setCurrentTime(TimeFormatter.format(position));
               } else {
                  Audio203439.this.seekBar.setProgress(position);
                  Audio203439.this.setCurrentTime("0:00");
               }

               // Reposts itself only while playing, so a pause ends the loop; updateSeekBar starts
               // it again when playback is running.
               if (Audio203439.this.audioService.isPlaying()) {
                  Audio203439.this.seekBar.postDelayed(this, 1000L);
               }
            }
         }
      }
   };

   /**
    * On connect, takes the service from the binder, refreshes the seek bar, and reconciles which
    * playlist object the activity and the service use.
    */
   private ServiceConnection playerConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service) {
         ServiceBinder binder = (ServiceBinder) service;
         Audio203439.this.audioService = (AudioService) binder.serviceReference.get();
         Audio203439.this.serviceBound = true;
         Audio203439.this.updateSeekBar();
         // A paused service gets a steady time display rather than a blinking one.
         if (Audio203439.this.audioService.getState() == AudioService.PlaybackState.Paused) {
            Audio203439.this.stopBlinking();
         }

         if (Audio203439.this.playlist != null && Audio203439.this.audioService != null) {
            Playlist containedPlaylist = Audio203439.this.audioService.getPlaylist();
            // If the service already has a non-empty list describing this same list, the activity
            // adopts the service's object so both see one current index and state; with no list in
            // the service it gets ours instead.
            if (containedPlaylist != null && containedPlaylist.size() != 0) {
               if (Audio203439.this.playlist.isSameAs(containedPlaylist)) {
                  Audio203439.this.playlist = containedPlaylist;
                  // Zero start index and no autoplay keep this handover from starting playback by
                  // itself.
                  Audio203439.this.audioService.startIndex = 0;
                  Audio203439.this.audioService.setAutoPlay(false);
                  AudioListAdapter adapter = (AudioListAdapter) Audio203439.this.recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(containedPlaylist);
                  }
               }
            } else {
               Audio203439.this.audioService.setPlaylist(Audio203439.this.playlist);
               Audio203439.this.audioService.startIndex = 0;
               Audio203439.this.audioService.setAutoPlay(false);
            }

            // Plays track 0 at most once on a fresh launch, and only when the service is stopped,
            // or paused on a different list. initialLoad is false after recreation, and both this
            // path and refreshList clear it.
            if (Audio203439.this.initialLoad) {
               // Since && binds tighter than ||, this plays when the service is stopped, or when
               // it is paused on some other list; a service playing anything, or paused on this
               // list, is left alone.
               if (Audio203439.this.audioService.isStopped() || Audio203439.this.audioService.isPaused() && !Audio203439.this.playlist.isSameAs(containedPlaylist)) {
                  Audio203439.this.playTrack(0);
               }
               Audio203439.this.initialLoad = false;
            }
         }

         // Indicators are redrawn from the stored modes once the service is known.
         Audio203439.this.applyModes();
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
         Audio203439.this.serviceBound = false;
      }
   };

   /**
    * On connect, points the cache service at this screen's own cache file through switchCache; on
    * disconnect clears the bound flag and the cache store reference.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service) {
         ServiceBinder binder = (ServiceBinder) service;
         Audio203439.this.audioCacheService = (AudioCacheService) binder.serviceReference.get();
         Audio203439.this.cacheBound = true;
         Audio203439.this.audioCacheService.switchCache("Audio203439_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
         Audio203439.this.cacheBound = false;
         Audio203439.this.cacheStore = null;
      }
   };

   /**
    * Builds the share text. A title with metadata becomes, for example, "Song (Artist, Album,
    * 1999)", or "Song (1999)" with only a year. An empty title falls back to the uri with no
    * metadata. Links get the uri appended after a space. A non-empty result is wrapped in the
    * listening_to string; a null item, or one with neither title nor uri, gives "".
    */
   private String describeItem(AudioItem item) {
      String toShare;
      if (item != null) {
         toShare = item.title;
         if (toShare == null || toShare.length() <= 0) {
            if (item.uri != null && item.uri.length() > 0) {
               toShare = item.uri;
            } else {
               toShare = "";
            }
         } else {
            String artist_val = item.artist;
            String album_val = item.album;
            String year_val = item.year;
            boolean hasArtist = (artist_val != null && artist_val.length() > 0);
            boolean hasAlbum = (album_val != null && album_val.length() > 0);
            boolean hasYear = (year_val != null && year_val.length() > 0);
            if (hasArtist || hasAlbum || hasYear) {
               StringBuilder artistAlbumYear = new StringBuilder();
               artistAlbumYear.append(toShare);
               artistAlbumYear.append(" (");

               if (hasArtist) {
                  artistAlbumYear.append(artist_val);
                  if (hasAlbum) {
                     artistAlbumYear.append(", ");
                     artistAlbumYear.append(album_val);
                  }
                  if (hasYear) {
                     artistAlbumYear.append(", ");
                     artistAlbumYear.append(year_val);
                  }
               } else if (hasAlbum) {
                  artistAlbumYear.append(album_val);
                  if (hasYear) {
                     artistAlbumYear.append(", ");
                     artistAlbumYear.append(year_val);
                  }
               } else if (hasYear) {
                  artistAlbumYear.append(year_val);
               }

               artistAlbumYear.append(")");
               toShare = artistAlbumYear.toString();
            }

            if (item.isRemote()) {
               StringBuilder title = new StringBuilder();
               if (toShare.length() > 0) {
                  title.append(toShare);
                  title.append(" ");
               }

               title.append(item.uri);
               toShare = title.toString();
            }
         }
      } else {
         toShare = "";
      }

      return toShare.length() > 0 ? this.getString(R.string.listening_to, new Object[] { toShare }) : "";
   }

   /**
    * Records the request first, so the rationale dialog, the permission callback and the settings
    * screen can all finish it; with storage permission already granted it acts at once and clears
    * the pending state.
    */
   private void setSoundWithPermission(int type, int pos)
   {
      this.pendingType = type;
      this.pendingIndex = pos;
      // Without the permission, either explains first through a confirm dialog when the system
      // says a rationale is due, or asks straight away.
      if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  // OK asks for the permission; Cancel or any other button drops the pending
                  // request.
                  switch (which) {
                     case DialogInterface.BUTTON_NEGATIVE:
                        Audio203439.this.pendingType = -1;
                        Audio203439.this.pendingIndex = -1;
                        break;
                     case DialogInterface.BUTTON_POSITIVE:
                        // The request code is pendingType, 1 to 3, which
                        // onRequestPermissionsResult maps back to a RingtoneManager type.
                        ActivityCompat.requestPermissions(Audio203439.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio203439.this.pendingType);
                        break;
                     default:
                        Audio203439.this.pendingType = -1;
                        Audio203439.this.pendingIndex = -1;
                        break;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  Audio203439.this.pendingType = -1;
                  Audio203439.this.pendingIndex = -1;
               }
            });
         } else {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
         }
      } else {
         // Maps the menu group to its RingtoneManager type; any other group, such as share, does
         // nothing here, yet the pending state is still cleared below.
         switch (type) {
            case CONTEXT_MENU_GROUP_SET_RINGTONE:
               this.setSound(pos, RingtoneManager.TYPE_RINGTONE);
               break;
            case CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND:
               this.setSound(pos, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case CONTEXT_MENU_GROUP_SET_ALARM_SOUND:
               this.setSound(pos, RingtoneManager.TYPE_ALARM);
               break;
            default:
               break;
         }

         this.pendingType = -1;
         this.pendingIndex = -1;
      }
   }

   /**
    * Asks the playlist manager service to load the saved JSON playlist no older than maxAgeMillis;
    * the answer comes back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver
    * expand the track arrays instead.
    */
   private void startPlaylistLoad(long maxAgeMillis)
   {
      Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203439.PlaylistManager.action.LOAD", null, this, Audio203439_PlaylistManager.class);
      intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME", "Audio203439_playlist.json");
      intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      this.startService(intent);
   }

   /**
    * TrackInfo2.empty() is compared by reference, so only that shared instance counts as no info.
    * A nonzero online value reads as online. Artist, album and year are always blanked, so
    * onPrepareDialog hides those sections.
    */
   private void applyTrackInfo(AudioItem track, TrackInfo2 info)
   {
      if (info != null && info != TrackInfo2.empty())
      {
         String ls = System.getProperty("line.separator");

         // With a current song the title gets two line separators and the song, for example
         // "Station", blank line, "Song"; otherwise the track title alone.
         if (info.getSongTitle().length() > 0) {
            trackInfoTitle = track.title +
                    ls +
                    ls +
                    info.getSongTitle();
         } else {
            trackInfoTitle = track.title;
         }

         // Builds the stream status block: online or offline, then current/unique listeners, peak,
         // maximum and bitrate, one per line.
         this.trackInfoShoutcast = (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                 ls +
                 getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners) }) +
                 ls +
                 getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(info.peakListeners) }) +
                 ls +
                 getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(info.maxListeners) }) +
                 ls +
                 getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(info.bitrate) });
      }
      else
      {
         trackInfoTitle = track.title;
         trackInfoShoutcast = "";
      }

      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      // The description comes from the track in both branches, so it shows even when no stream
      // info was found.
      trackInfoDescription = track.description;
   }

   /**
    * Clears loader state at once, then on the handler's thread swaps progress dialog 3 for
    * track-info dialog 2 filled from the given info.
    */
   void showTrackInfo(final AudioItem track, final TrackInfo2 info)
   {
      this.trackInfoTask = null;
      this.pendingTrackItem = null;
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public final void run() {
               // Removing rather than dismissing dialog 3 makes onCreateDialog build a fresh
               // progress dialog the next time it is shown.
               Audio203439.this.removeDialog(3);
               Audio203439.this.applyTrackInfo(track, info);
               // A new track starts at the top of its description rather than at a previous
               // track's offset.
               Audio203439.this.trackInfoScrollY = 0;
               Audio203439.this.showingTrackInfo = true;
               Audio203439.this.showDialog(2);
               Audio203439.this.isChangedHtml(track.uri);
            }
         });
      }
   }

   /**
    * Sequential (and the default branch) sets the shuffle icon with the inactive tint; shuffle
    * only applies the active tint and keeps whatever icon is set.
    */
   private void setShuffleIndicator(Playlist.ShuffleMode mode)
   {
      ImageButton shuffleView = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if (shuffleView != null) {
         switch (mode) {
            case SEQUENTIAL:
               shuffleView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
            case SHUFFLE:
               shuffleView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               shuffleView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Sets the mode on the local list and on the service's list, shuffles, saves the mode name, and
    * shows the optional toast.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
   {
      if (this.playlist != null) {
         this.playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            this.playlist.shuffle();
         }
      }

      Playlist plist = this.audioService != null ? this.audioService.getPlaylist() : null;
      if (plist != null) {
         plist.shuffleMode = mode;
         // The service's list is shuffled only when it is a different object from the local one,
         // so a shared list is not shuffled twice.
         if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !plist.equals(this.playlist))) {
            plist.shuffle();
         }
      }

      this.setShuffleIndicator(mode);
      SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if (settings != null) {
         SharedPreferences.Editor editor = settings.edit();
         if (editor != null) {
            editor.putString(PREF_PLAYLIST_MODE, mode.name());
            // commit writes synchronously, so the getShuffleMode calls in applyModes and the menu
            // read the value just saved.
            editor.commit();
         }
      }

      if (toastMessage != null && toastMessage.length() > 0) {
         this.showToast(toastMessage);
      }
   }

   /**
    * Off shows the plain repeat icon in the inactive tint; one-track shows the repeat-one icon and
    * all-tracks the plain icon, both in the active tint.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
   {
      ImageView wrapView = (ImageView)this.findViewById(R.id.indicator_repeat);
      if (wrapView != null) {
         switch (repeatMode) {
            case OFF:
               wrapView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               wrapView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
            case ONE_TRACK:
               wrapView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               wrapView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
               break;
            case ALL_TRACKS:
               wrapView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               wrapView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               wrapView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               wrapView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               wrapView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Applies the mode to the service and the local list, redraws the indicator, saves the enum
    * name, and shows the toast only when one is given; menu selections pass null and stay silent.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
   {
      if (this.audioService != null) {
         this.audioService.setRepeatMode(repeatMode);
      }

      if (this.playlist != null) {
         this.playlist.repeatMode = repeatMode;
      }

      this.updateRepeatIndicator(repeatMode);
      SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if (settings != null) {
         SharedPreferences.Editor editor = settings.edit();
         if (editor != null) {
            editor.putString(PREF_REPEAT_MODE, repeatMode.name());
            editor.commit();
         }
      }

      if (toastMessage != null && toastMessage.length() > 0) {
         this.showToast(toastMessage);
      }
   }

   /**
    * One listener serves both buttons and tells them apart by its which argument; back or touching
    * outside reaches the cancel listener instead.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
   {
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
   }

   /**
    * Exactly one of play and pause is visible; pause shows only while running and only when this
    * screen's list is the one the service holds.
    */
   private void updatePlayPauseButtons(boolean running)
   {
      final boolean showPause = running && this.isCurrentPlaylist();
      if (this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if (this.playButton != null) {
         if (showPause) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }

      if (this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if (this.pauseButton != null) {
         if (showPause) {
            this.pauseButton.setVisibility(View.VISIBLE);
         } else {
            this.pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * True only with the cache service bound, a non-empty uri, and a file existing at the path the
    * cache service gives for that uri.
    */
   private boolean isCachedOnDisk(String uri)
   {
      return this.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.audioCacheService.getPath(uri)).exists();
   }

   // true when the location is not the one whose status page last failed to parse
   private boolean isChangedHtml(String location)
   {
      return location != null && !location.equals(this.lastBadHtml);
   }

   /**
    * Records the request, then offers the system write-settings screen; onActivityResult with
    * REQUEST_SYSTEM_SETTINGS retries the request if the permission was granted there.
    */
   private void requestWriteSettings(int type, int pos)
   {
      this.pendingType = type;
      this.pendingIndex = pos;
      this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
               case DialogInterface.BUTTON_NEGATIVE:
                  Audio203439.this.pendingType = -1;
                  Audio203439.this.pendingIndex = -1;
                  break;
               case DialogInterface.BUTTON_POSITIVE:
                  Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                  // The package uri sends the settings screen straight to this app's own entry.
                  intent.setData(Uri.parse("package:com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567"));
                  Audio203439.this.startActivityForResult(intent, REQUEST_SYSTEM_SETTINGS);
                  break;
               default:
                  Audio203439.this.pendingType = -1;
                  Audio203439.this.pendingIndex = -1;
                  break;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            Audio203439.this.pendingType = -1;
            Audio203439.this.pendingIndex = -1;
         }
      });
   }

   /**
    * Hands pl to the service after aligning it: when the service holds another object describing
    * the same list, pl's current index is moved to the track the service is actually on.
    */
   private void syncPlaylist(Playlist pl)
   {
      if (this.audioService != null && pl != null) {
         Playlist servicePlaylist = this.audioService.getPlaylist();
         if (servicePlaylist != null) {
            if (!servicePlaylist.equals(this.playlist)) {
               // The service holds some other list, so it keeps that list and pl is not handed
               // over.
               if (!servicePlaylist.isSameAs(pl)) {
                  return;
               }

               int originalTrack = servicePlaylist.getCurrentIndex();
               // The service list's current index is trusted only if its item matches the
               // service's current item; otherwise the item is looked up in pl, first as an item
               // and then by uri, for example 3 if it sits fourth.
               if (originalTrack == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(originalTrack), this.audioService.getCurrentItem())) {
                  AudioItem currentItem = this.audioService.getCurrentItem();
                  if (currentItem != null) {
                     originalTrack = pl.indexOf(currentItem);
                     if (originalTrack == -1) {
                        originalTrack = pl.indexOfUri(currentItem.uri);
                     }
                  } else {
                     originalTrack = -1;
                  }
               }

               // A lookup that failed gives -1, which is not valid, so pl keeps its own current
               // index.
               if (pl.isValidIndex(originalTrack)) {
                  pl.setCurrentIndex(originalTrack);
               }
            }

            // Copying the state lets savePreferences store what the service is doing.
            pl.playbackState = this.audioService.getState();
         }

         this.audioService.setPlaylist(pl);
         this.audioService.startIndex = 0;
      }
   }

   /**
    * Null or empty text shows nothing; otherwise the single kept Toast gets the new text and is
    * shown again.
    */
   private void showToast(String text)
   {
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

   /**
    * An accent of -1 means the toolbar theme's text color becomes active; without a toolbar theme
    * the previous active color stays. The inactive tint is then derived from the active one
    * through the theme, or equals it when there is no theme.
    */
   private void applyToolbarColors(int accentColor)
   {
      if (accentColor == -1) {
         int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if (toolbarTheme != 0) {
            this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
         }
      } else {
         this.activeColor = accentColor;
      }

      this.inactiveColor = this.activeColor;
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
         this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.activeColor);
      }

      ImageView play = (ImageView)this.findViewById(R.id.play);
      if (play != null) {
         play.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
      if (pauseView != null) {
         pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      TextView titleView = (TextView)this.findViewById(R.id.track_title);
      if (titleView != null) {
         titleView.setTextColor(this.activeColor);
      }

      TextView currentView = (TextView)this.findViewById(R.id.time_current);
      if (currentView != null) {
         currentView.setTextColor(this.activeColor);
      }

      ImageView prevButton = (ImageView)this.findViewById(R.id.prev);
      if (prevButton != null) {
         prevButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView nextView = (ImageView)this.findViewById(R.id.next);
      if (nextView != null) {
         nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      // Shuffle and repeat start inactive here; setShuffleIndicator and updateRepeatIndicator lay
      // the mode-specific tint over this.
      ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
      if (shuffleView != null) {
         shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView wrapView = (ImageView)this.findViewById(R.id.indicator_repeat);
      if (wrapView != null) {
         wrapView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      TextView totalView = (TextView)this.findViewById(R.id.time_total);
      if (totalView != null) {
         totalView.setTextColor(this.activeColor);
      }
   }

   /**
    * Checks storage, playlist, index and track kind, then hands the item, the playlist folder and
    * the sound type to SetRingtoneService; its result arrives later as a RINGTONE_SET or ERROR
    * broadcast.
    */
   private void setSound(int index, int type)
   {
      // "mounted" is the value of Environment.MEDIA_MOUNTED, so any other storage state ends in
      // the no-storage toast.
      if ("mounted".equals(Environment.getExternalStorageState())) {
         if (this.playlist != null) {
            AudioItem item;
            if (this.playlist.isValidIndex(index)) {
               item = this.playlist.getItem(index);
            } else {
               item = null;
            }

            if (item != null) {
               // Live streams cannot become a sound; getSoundName throws for types other than the
               // three RingtoneManager ones, which are all that callers pass.
               if (item.type.isLive()) {
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundName(type)}), Toast.LENGTH_LONG).show();
               } else if (!this.isCellular() && type == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               } else {
                  Intent srIntent = new Intent(this, SetRingtoneService.class);
                  srIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.AUDIO_ITEM", item);
                  srIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                  srIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.RINGTONE_TYPE", type);
                  this.startService(srIntent);
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundName(type)}), Toast.LENGTH_LONG).show();
      }
   }

   private void setTotalTime(String time)
   {
      if (this.totalTimeView == null) {
         this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
      }

      if (this.totalTimeView != null) {
         this.totalTimeView.setText(time);
      }
   }

   /**
    * Moves the local cursor, then plays the adapter's item at the same index through the service;
    * the index is a list position, and recyclerView must already exist.
    */
   private void playTrack(int index)
   {
      if (this.playlist != null) {
         this.playlist.setCurrentIndex(index);
      }

      AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
      AudioItem item = null;
      if (adapter != null) {
         item = (AudioItem) adapter.getItem(index);
      }

      if (item != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.startIndex = 0;
         this.audioService.setAutoPlay(false);
         // The play intent carries TRACK_INDEX, and binding with the same intent when not yet
         // bound also runs onServiceConnected, which refreshes the controls.
         Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         serviceIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.TRACK_INDEX", index);
         this.startService(serviceIntent);
         // Clearing the cached view lets updateSeekBar reset the title from the service's
         // now-playing text, since it sets the title only when this is null.
         this.trackTitleView = null;
         if (!this.serviceBound) {
            this.serviceBinding = true;
            this.bindService(serviceIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
         } else {
            this.updateSeekBar();
         }
      }
   }

   private void setCurrentTime(String time)
   {
      if (this.currentTimeView == null) {
         this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
      }

      if (this.currentTimeView != null) {
         this.currentTimeView.setText(time);
      }
   }

   /**
    * Always returns "audio_event".
    */
   private static String eventName()
   {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Label for the set-sound toasts; throws IllegalArgumentException for any type other than
    * ringtone, notification or alarm.
    */
   private String getSoundName(int type) {
      String name;
      switch (type) {
         case RingtoneManager.TYPE_RINGTONE:
            name = this.getString(R.string.ringtone);
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            name = this.getString(R.string.notification_sound);
            break;
         case RingtoneManager.TYPE_ALARM:
            name = this.getString(R.string.alarm_sound);
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }

      return name;
   }

   /**
    * Records the text in statusText even when the view cannot be found, so it is saved and
    * restored in any case.
    */
   private void setTrackTitle(String title)
   {
      this.statusText = title;
      if (this.trackTitleView == null) {
         this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
      }

      if (this.trackTitleView != null) {
         this.trackTitleView.setText(title);
      }
   }

   /**
    * Publishes an empty playlist descriptor with this screen's key, stored modes and class name,
    * then sends the manager the four track-array resource ids to expand and save as the JSON file;
    * the spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING.
    */
   private void expandPlaylist()
   {
      Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203439.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio203439_PlaylistManager.class);
      Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
      expander.key = "Audio203439/playlist_678891_341420_203439";
      expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
      expander.shuffleMode = this.getShuffleMode();
      expander.repeatMode = this.getRepeatMode();
      expander.className = this.getClass().getName();
      Audio203439_PlaylistManager.setCurrentPlaylist(expander.build());
      intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILES_RES_ID", R.array.Audio203439_track_files);
      intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio203439_track_titles);
      intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio203439_track_descriptions);
      intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio203439_track_types);
      intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME", "Audio203439_playlist.json");
      intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
      this.showRefreshItem();
   }

   /**
    * Creates the adapter on the first call and later only swaps its playlist, then scrolls to the
    * saved first-visible row.
    */
   private void refreshList()
   {
      if (this.recyclerView != null) {
         if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio203439));
         } else {
            AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.setPlaylist(this.playlist);
            }
         }

         // Reads the activity's own preferences, where savePreferences put the row; with nothing
         // saved it scrolls to 0.
         SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
         if (prefs != null) {
            int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
            if (this.layoutManager != null) {
               this.layoutManager.scrollToPosition(listIndex);
            }
         }

         // Same autoplay rule as onServiceConnected; it runs only once the service is bound too,
         // and clearing initialLoad keeps the two paths from both playing.
         if (this.initialLoad && this.playlist != null && this.audioService != null) {
            boolean same = this.playlist.isSameAs(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || this.audioService.isPaused() && !same) {
               this.playTrack(0);
            }

            this.initialLoad = false;
         }
      }
   }

   /**
    * Returns the stored mode, OFF when none is stored; valueOf throws for a name no longer in the
    * enum and never returns null, so the later fallbacks run only if getSharedPreferences returns
    * null.
    */
   private Playlist.RepeatMode getRepeatMode()
   {
      Playlist.RepeatMode repeatMode = null;
      SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if (prefs != null) {
         repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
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

   /**
    * Same lookup as getRepeatMode for the shuffle mode, with SEQUENTIAL as the default.
    */
   private Playlist.ShuffleMode getShuffleMode()
   {
      Playlist.ShuffleMode shuffleMode = null;
      SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if (prefs != null) {
         shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
      }

      if (shuffleMode == null) {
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
    * Saves the first fully visible row, with -1 (no row fully shown) turned into 0, and the
    * playlist's state and current index when a playlist exists; without a layout manager nothing
    * is saved.
    */
   private void savePreferences()
   {
      if (this.layoutManager != null) {
         int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if (listIndex == -1) {
            listIndex = 0;
         }

         SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt(PREF_LIST_INDEX, listIndex);
               if (this.playlist != null) {
                  editor.putString(PREF_PLAYER_STATE, this.playlist.playbackState.name());
                  editor.putInt(PREF_CURRENT_TRACK, this.playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }
   }

   /**
    * True only when the service is bound and holds a list that describes the same list as this
    * screen's.
    */
   private boolean isCurrentPlaylist()
   {
      return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
   }

   /**
    * Before API 23 the write-settings grant does not exist, so it counts as granted.
    */
   private boolean canWriteSettings()
   {
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
   }

   /**
    * Shows the time first, so each blink cycle starts from a visible state.
    */
   private void startBlinking()
   {
      if (this.blinkController != null && this.currentTimeView != null) {
         this.blinkController.start();
         this.currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * "phone" is Context.TELEPHONY_SERVICE; a missing telephony manager counts as cellular, and
    * only PHONE_TYPE_NONE counts as no radio.
    */
   private boolean isCellular()
   {
      TelephonyManager manager = (TelephonyManager)this.getSystemService("phone");
      return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Swaps the progress layout into the refresh item, or records the request until
    * onCreateOptionsMenu creates that item.
    */
   private void showRefreshItem()
   {
      if (this.refreshItem != null) {
         android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
         this.startProgressWhenActionReady = false;
      } else {
         this.startProgressWhenActionReady = true;
      }
   }

   /**
    * Clears the spinner and any deferred request, so a later menu creation does not start it
    * again.
    */
   void hideRefresh()
   {
      if (this.refreshItem != null) {
         android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, null);
      }

      this.startProgressWhenActionReady = false;
   }

   private void resetSeekBar()
   {
      if (this.seekBar == null) {
         this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      }

      if (this.seekBar != null) {
         this.seekBar.setProgress(0);
      }

      this.setCurrentTime("0:00");
   }

   /**
    * Always looks the seek bar up again, since onStop drops it; the bar is enabled only when the
    * service holds this screen's list.
    */
   private void updateSeekBar()
   {
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      if (this.seekBar != null)
      {
         if (this.audioService != null && this.isCurrentPlaylist())
         {
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack())
            {
               // The bar's range is the track duration, so progress values are positions in the
               // same unit that getPosition and seekTo use.
               this.seekBar.setMax(this.audioService.getDuration());
               if (this.trackTitleView == null) {
                  this.setTrackTitle(this.audioService.getNowPlayingText());
               }

               int position = this.audioService.getPosition();
               if (position != -1) {
                  this.seekBar.setProgress(position);
                  this.setCurrentTime(TimeFormatter.format(position));
               } else {
                  this.seekBar.setProgress(0);
                  this.setCurrentTime("0:00");
               }

               int duration = this.audioService.getDuration();
               if (duration != -1) {
                  this.setTotalTime(TimeFormatter.format(duration));
               } else {
                  this.setTotalTime("0:00");
               }

               // Starts the once-a-second poll; progressRunnable keeps it going only while
               // playback lasts.
               if (this.audioService.isPlaying()) {
                  this.seekBar.postDelayed(this.progressRunnable, 1000L);
               }
            }
            else {
               this.seekBar.setProgress(0);
            }

            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  // Only user drags act, so the setProgress calls from polling and broadcasts do
                  // not seek; a drag on another list moves the time text without seeking.
                  if (fromUser && Audio203439.this.audioService != null) {
                     if (Audio203439.this.isCurrentPlaylist()) {
                        Audio203439.this.audioService.seekTo(progress);
                     }

                     Audio203439.this.setCurrentTime(TimeFormatter.format(progress));
                  }
               }

               @Override
               public final void onStartTrackingTouch(SeekBar seekBar) {
               }

               @Override
               public final void onStopTrackingTouch(SeekBar seekBar) {
               }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
         } else {
            this.seekBar.setEnabled(false);
         }
      }
   }

   /**
    * Puts this playlist into the manager's shared slot and then asks it to save to the JSON file;
    * the manager reads the slot, so the two steps must stay in this order.
    */
   private void savePlaylist()
   {
      Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203439.PlaylistManager.action.SAVE", null, this, Audio203439_PlaylistManager.class);
      intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME", "Audio203439_playlist.json");
      Audio203439_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(intent);
   }

   private void stopBlinking()
   {
      if (this.blinkController != null) {
         this.blinkController.stop();
      }
   }

   /**
    * Reads both modes back from preferences, so the indicators match what was last saved.
    */
   private void applyModes()
   {
      this.setShuffleIndicator(this.getShuffleMode());
      this.updateRepeatIndicator(this.getRepeatMode());
   }

   @Override
   public final void onItemClick(int position) {
      // Negative positions, such as a RecyclerView NO_POSITION of -1, are ignored.
      if (position >= 0) {
         this.playTrack(position);
         eventName();
         this.getActivityTitleForAnalytics();
      }
   }

   /**
    * Adds one item per allowed action with the row position as item id and the action as group;
    * ringtone appears only on devices with a phone radio, and track info only for a non-null item.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int position) {
      if (this.playlist != null && this.playlist.isValidIndex(position)) {
         AudioItem item = this.playlist.getItem(position);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if (this.ringtoneAllowed && this.isCellular()) {
            menu.add(CONTEXT_MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
         }

         if (this.notificationAllowed) {
            menu.add(CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
         }

         if (this.alarmAllowed) {
            menu.add(CONTEXT_MENU_GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
         }

         if (this.shareAllowed) {
            menu.add(CONTEXT_MENU_GROUP_SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Audio203439_activity_title);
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
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isParentReachable() {
      return activityHelper.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Back from the settings screen: with the grant, the stored request goes through
    * setSoundWithPermission, which may still need storage permission; without it the request is
    * dropped.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == REQUEST_SYSTEM_SETTINGS) {
         if (this.canWriteSettings()) {
            if (this.pendingType != -1 && this.pendingIndex != -1) {
               this.setSoundWithPermission(this.pendingType, this.pendingIndex);
            }
         } else {
            this.pendingType = -1;
            this.pendingIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Sends playback commands to the service; previous and next act on the service only when it
    * holds this list, and otherwise just move the local cursor and redraw the rows without
    * playing.
    */
   @Override
   public void onClick(View v) {
      if (v != null) {
         int viewId = v.getId();
         if (viewId == R.id.play) {
            if (this.audioService != null) {
               // Play gives the service this list and the list's current index; with no playlist
               // the index sent is 0.
               this.audioService.setPlaylist(this.playlist);
               this.audioService.startIndex = 0;
               Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
               int trackIndex = 0;
               if (this.playlist != null) {
                  trackIndex = this.playlist.getCurrentIndex();
               }
               intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.TRACK_INDEX", trackIndex);
               intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.PLAYER_TYPE", 0);
               this.startService(intent);
               eventName();
               this.getActivityTitleForAnalytics();
            }
         } else if (viewId == R.id.pause) {
            if (this.audioService != null) {
               this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
         } else if (viewId == R.id.stop) {
            if (this.audioService != null) {
               this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
         } else if (viewId == R.id.prev) {
            if (this.isCurrentPlaylist()) {
               this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
               this.playlist.previous();
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if (viewId == R.id.next) {
            if (this.isCurrentPlaylist()) {
               this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
               this.playlist.advance(Playlist.AdvanceMode.MANUAL);
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if (viewId == R.id.indicator_shuffle) {
            // Toggles the stored shuffle mode and announces the new state in a toast.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
               this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
         } else if (viewId == R.id.indicator_repeat) {
            // Cycles off, one track, all tracks, then back to off.
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            switch (repeatMode) {
               case OFF:
                  this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                  this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                  break;
               case ALL_TRACKS:
                  this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                  break;
               default:
                  break;
            }
         }
      }
   }

   /**
    * The group selects the action and the item id is the row position; an id of -1 or an unknown
    * group goes to the superclass.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int itemId = item.getItemId();
      boolean handled;
      if (itemId != -1) {
         switch (item.getGroupId()) {
            case CONTEXT_MENU_GROUP_SET_RINGTONE:
               if (this.ringtoneAllowed) {
                  // With write-settings granted it moves on to the storage step; otherwise the
                  // settings screen comes first, and onActivityResult resumes from there.
                  if (this.canWriteSettings()) {
                     this.setSoundWithPermission(CONTEXT_MENU_GROUP_SET_RINGTONE, itemId);
                     break;
                  }
                  this.requestWriteSettings(CONTEXT_MENU_GROUP_SET_RINGTONE, itemId);
               }
               break;
            case CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND:
               if (this.notificationAllowed) {
                  if (this.canWriteSettings()) {
                     this.setSoundWithPermission(CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND, itemId);
                     break;
                  }
                  this.requestWriteSettings(CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND, itemId);
               }
               break;
            case CONTEXT_MENU_GROUP_SET_ALARM_SOUND:
               if (this.alarmAllowed) {
                  if (this.canWriteSettings()) {
                     this.setSoundWithPermission(CONTEXT_MENU_GROUP_SET_ALARM_SOUND, itemId);
                     break;
                  }
                  this.requestWriteSettings(CONTEXT_MENU_GROUP_SET_ALARM_SOUND, itemId);
               }
               break;
            case CONTEXT_MENU_GROUP_SHARE_TRACK:
               if (this.shareAllowed) {
                  Intent shareIntent;
                  if (this.playlist != null) {
                     AudioItem shareItem = this.playlist.getItem(itemId);
                     if (shareItem != null) {
                        // describeItem gives "" for an item with neither title nor uri, and then
                        // the share text names the app instead.
                        String description = this.describeItem(shareItem);
                        String toShare = description.length() == 0
                                ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId))
                                : description;
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, toShare);
                     } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        shareIntent = null;
                     }
                  } else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                     shareIntent = null;
                  }

                  if (shareIntent != null) {
                     this.startActivity(shareIntent);
                  }
               }
               break;
            // Stores the item and shows progress dialog 3; onPrepareDialog reads pendingTrackItem
            // and starts the matching loader.
            case CONTEXT_MENU_GROUP_TRACK_INFO:
               if (this.playlist != null) {
                  AudioItem showAudioItem = this.playlist.getItem(itemId);
                  if (showAudioItem != null) {
                     showAudioItem.type.isLive();
                     this.pendingTrackItem = showAudioItem;
                     this.showDialog(3);
                  }
               }
               break;
            // Downloads a downloadable non-live track with autoplay, through the bound cache
            // service, or through a DOWNLOAD start intent when it is not bound.
            case 11:
               if (this.playlist != null) {
                  AudioItem cacheThenListenItem = this.playlist.getItem(itemId);
                  if (cacheThenListenItem != null && cacheThenListenItem.isDownloadable() && !cacheThenListenItem.type.isLive()) {
                     if (this.audioCacheService != null) {
                        this.audioCacheService.download(cacheThenListenItem.uri, false, true);
                     } else {
                        Intent cacheAndListenIntent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        cacheAndListenIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FROM_URI", cacheThenListenItem.uri);
                        cacheAndListenIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.AUTOPLAY", true);
                        this.startService(cacheAndListenIntent);
                     }

                     eventName();
                     this.getActivityTitleForAnalytics();
                  }
               }
               break;
            // Same as the previous group but without autoplay.
            case 12:
               if (this.playlist != null) {
                  AudioItem itemToCache = this.playlist.getItem(itemId);
                  if (itemToCache != null && itemToCache.isDownloadable() && !itemToCache.type.isLive()) {
                     if (this.audioCacheService != null) {
                        this.audioCacheService.download(itemToCache.uri, false, false);
                        break;
                     }

                     Intent cacheIntent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                     cacheIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FROM_URI", itemToCache.uri);
                     cacheIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.AUTOPLAY", false);
                     this.startService(cacheIntent);
                  }
               }
               break;
            // Cancels a download only when the cache service is bound.
            case 13:
               if (this.playlist != null && this.audioCacheService != null) {
                  AudioItem cacheItem = this.playlist.getItem(itemId);
                  if (cacheItem != null) {
                     this.audioCacheService.cancelDownload(cacheItem.uri);
                  }
               }
               break;
            // Groups 14 and 15 both play the chosen row.
            case 14:
               this.playTrack(itemId);
               eventName();
               this.getActivityTitleForAnalytics();
               break;
            case 15:
               this.playTrack(itemId);
               eventName();
               this.getActivityTitleForAnalytics();
               break;
            // Pauses only when the chosen row is the current track of the list the service holds.
            case 16:
               if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                  this.audioService.startIndex = 0;
                  this.audioService.setAutoPlay(false);
                  this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
               }
               break;
            // Stops under the same condition as the pause group.
            case 17:
               if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                  this.audioService.startIndex = 0;
                  this.audioService.setAutoPlay(false);
                  this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
               }
               break;
            // For the current track, seeks to 0 and zeroes its cache size; for any other row, only
            // zeroes the size, and only with the cache service bound. The rows are redrawn when
            // something changed.
            case 18:
               if (this.audioService != null && this.playlist != null) {
                  boolean changed;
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
            // Deletes the cached file through the bound service, or through a DELETE start intent
            // when it is not bound.
            case 19:
               if (this.playlist != null) {
                  AudioItem deleteItem = this.playlist.getItem(itemId);
                  if (deleteItem != null) {
                     if (this.audioCacheService != null) {
                        this.audioCacheService.deleteCachedFile(deleteItem.uri);
                        break;
                     }

                     Intent deleteIntent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                     deleteIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FROM_URI", deleteItem.uri);
                     this.startService(deleteIntent);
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

   /**
    * Sets up controls and list, restores saved state, then chooses how the playlist arrives: a
    * manager load, a direct build from resource arrays, or the load already in progress.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setToolbarTitle(R.string.Audio203439_activity_title);
      ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
      if (controlsStub != null) {
         controlsStub.setLayoutResource(R.layout.music_controls);
         // With NO_ID the inflated root keeps the id from its own layout rather than taking one
         // from the stub.
         controlsStub.setInflatedId(View.NO_ID);
         if (null == controlsStub.inflate()) {
            controlsStub.setVisibility(View.GONE);
         }
      }

      if (this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }
      if (this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if (this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }
      if (this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
      if (prevButton != null) {
         prevButton.setOnClickListener(this);
      }
      final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
      if (nextButton != null) {
         nextButton.setOnClickListener(this);
      }
      final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null) {
         shuffleButton.setOnClickListener(this);
      }
      final ImageButton wrapButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
      if (wrapButton != null) {
         wrapButton.setOnClickListener(this);
      }

      this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
      // Fixed size lets the RecyclerView skip relayout of itself when adapter contents change.
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      if (this.appNameId == -1) {
         this.appNameId = AppInfo.getAppNameId(this);
      }

      boolean trackInfoPending;
      // The keys read here must match those written in onSaveInstanceState, including
      // "LastBad7Html".
      if (savedInstanceState != null) {
         this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
         this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         // True when a track-info load or dialog was active before recreation.
         trackInfoPending = this.pendingTrackItem != null || this.showingTrackInfo;

         this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedInstanceState.getString("StatusText");
         if (this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }

         this.startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
         this.pendingType = savedInstanceState.getInt("PendingType", -1);
         this.pendingIndex = savedInstanceState.getInt("PendingIndex", -1);
      } else {
         trackInfoPending = false;
      }

      this.initialLoad = savedInstanceState == null;
      // Only when the manager is not already loading does this screen start a load or build the
      // list itself.
      if (!Audio203439_PlaylistManager.isLoading(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio203439_track_types, R.array.Audio203439_track_files);
         if (this.playlistExpandable) {
            this.needRefreshAction = true;
            // The maximum age is 86400000 ms, 24 hours, or 0 when a track-info dialog was open or
            // loading.
            this.startPlaylistLoad(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
         } else {
            // A list that needs no expansion is built at once from the four resource arrays;
            // refreshList fills the rows now, and playback is joined up when the service connects.
            Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
            expander.key = "Audio203439/playlist_678891_341420_203439";
            expander = expander.addTracks(this, R.array.Audio203439_track_files, R.array.Audio203439_track_titles, R.array.Audio203439_track_descriptions, R.array.Audio203439_track_types);
            expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
            expander.shuffleMode = this.getShuffleMode();
            expander.repeatMode = this.getRepeatMode();
            expander.className = this.getClass().getName();
            this.playlist = expander.build();
            this.refreshList();
         }
      } else {
         // A restored instance already carries both flags, so only a fresh creation recomputes
         // them; a running expansion shows the spinner.
         if (savedInstanceState == null) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio203439_track_types, R.array.Audio203439_track_files);
            this.needRefreshAction = this.playlistExpandable;
         }

         if (Audio203439_PlaylistManager.isExpanding(this)) {
            this.showRefreshItem();
         }
      }

      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdManager.attach(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
      Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         this.displayRotation = display.getRotation();
      }

      // -1 selects the theme colors; onToolbarSwatchReady may apply real colors later.
      this.applyToolbarColors(-1);
   }

   /**
    * Dialog 2 keeps its inflated view in trackInfoView so onPrepareDialog and onSaveInstanceState
    * can reach it; dialog 3 is an indeterminate progress dialog.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch (id) {
         case 2:
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface d, int which) {
                  Audio203439.this.showingTrackInfo = false;
               }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface d) {
                  Audio203439.this.showingTrackInfo = false;
               }
            }).create();
            break;
         case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface d) {
                  // Cancelling the progress dialog stops the loader and removes the dialog so the
                  // next showDialog(3) builds it afresh.
                  if (Audio203439.this.trackInfoTask != null) {
                     Audio203439.this.trackInfoTask.cancel(true);
                     Audio203439.this.trackInfoTask = null;
                     Audio203439.this.pendingTrackItem = null;
                     Audio203439.this.removeDialog(3);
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

   /**
    * The refresh item exists only when the playlist is expandable. A refresh requested before the
    * menu existed starts here.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      // The share action is pinned to the toolbar with its icon, or removed when sharing is off.
      if (this.showShareAction) {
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

      // The refresh item is kept and remembered only when the playlist needs refreshing.
      if (this.needRefreshAction) {
         this.refreshItem = menu.findItem(R.id.refresh);
         if (this.startProgressWhenActionReady) {
            this.showRefreshItem();
         }
      } else {
         this.refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   protected void onDestroy() {
      // Cancels any running loader and drops the service reference.
      super.onDestroy();
      if (this.trackInfoTask != null) {
         this.trackInfoTask.cancel(true);
         this.trackInfoTask = null;
      }

      this.pendingTrackItem = null;
      this.audioService = null;
      // onServiceConnected never starts the blink again, so it is ended here rather than in onStop.
      this.stopBlinking();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled;
      switch (item.getItemId()) {
         // Prefers the service's now-playing text, ignoring the no_track placeholder, plus the uri
         // for a remote track; with no track loaded it uses the local current item; with nothing
         // at all it names the app.
         case R.id.share: {
            String toShare = "";
            if (this.audioService != null && this.audioService.hasTrack()) {
               String nowPlaying = this.audioService.getNowPlayingText();
               if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                  toShare = this.getString(R.string.listening_to, new Object[]{nowPlaying});
               }

               AudioItem theItem = this.audioService.getCurrentItem();
               if (theItem != null && theItem.isRemote()) {
                  if (toShare.length() > 0) {
                     toShare = toShare + " ";
                  }

                  toShare = toShare + theItem.uri;
               }
            } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
               toShare = this.describeItem(this.playlist.getCurrentItem());
            }

            if (toShare.length() == 0) {
               toShare = this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.appNameId)});
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, toShare);
            this.startActivity(sendIntent);
            handled = true;
            break;
         }
         case R.id.stop:
            if (this.audioService != null) {
               this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            handled = true;
            break;
         case R.id.refresh:
            // Saves the list position before expanding, so refreshList can restore it when the
            // expanded list arrives.
            this.savePreferences();
            this.expandPlaylist();
            eventName();
            this.getActivityTitleForAnalytics();
            handled = true;
            break;
         case R.id.shuffle_mode_on:
            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            // Returning false lets super.onOptionsItemSelected see the shuffle selection as well.
            handled = false;
            break;
         case R.id.shuffle_mode_off:
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
         case R.id.repeat_mode_off:
            // Repeat selections count as handled only when a playlist exists.
            if (this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
               break;
            }
            handled = false;
            break;
         case R.id.repeat_mode_single:
            if (this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
               break;
            }
            handled = false;
            break;
         case R.id.repeat_mode_all:
            if (this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
               break;
            }
            handled = false;
            break;
         case R.id.goto_current_track:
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
      // Saving here keeps list position and current track whenever the screen leaves the
      // foreground.
      super.onPause();
      this.savePreferences();
      this.retainingInstance = false;
   }

   /**
    * Dialog 2 fills its sections from the track-info fields; dialog 3 starts the loader that fits
    * the pending track.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if (id == 2) {
         if (this.showingTrackInfo && this.trackInfoView != null) {
            TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
               // An empty title falls back to the track_has_no_title text.
               if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                  titleView.setText(this.trackInfoTitle);
               } else {
                  titleView.setText(this.getString(R.string.track_has_no_title));
               }
            }

            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            // Heading, divider and text appear together only for a non-empty value; the album,
            // year, stream and description sections repeat this rule.
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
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
            } else {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }

               if (artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }

               if (artistText != null) {
                  artistText.setVisibility(View.GONE);
               }
            }

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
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
            } else {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.GONE);
               }

               if (albumLine != null) {
                  albumLine.setVisibility(View.GONE);
               }

               if (albumText != null) {
                  albumText.setVisibility(View.GONE);
               }
            }

            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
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
            } else {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.GONE);
               }

               if (yearLine != null) {
                  yearLine.setVisibility(View.GONE);
               }

               if (yearText != null) {
                  yearText.setVisibility(View.GONE);
               }
            }

            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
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
            } else {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.GONE);
               }

               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.GONE);
               }

               if (shoutcastText != null) {
                  shoutcastText.setVisibility(View.GONE);
               }
            }

            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }

               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }

               if (descriptionText != null) {
                  descriptionText.setText(this.trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  // The scroll is posted so it runs after layout, when the restored offset can be
                  // reached.
                  final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, Audio203439.this.trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.GONE);
               }

               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.GONE);
               }

               if (descriptionText != null) {
                  descriptionText.setVisibility(View.GONE);
               }
            }
         }
      } else if (id == 3) {
         final AudioItem item = this.pendingTrackItem;
         if (item != null) {
            // Live streams are queried through TrackLoader on their uri, unless that uri is the
            // one whose page last failed, in which case empty info is shown at once.
            if (item.type.isLive()) {
               if (this.isChangedHtml(item.uri)) {
                  this.pendingTrackItem = item;
                  TrackLoader.LoadListener listener = new Audio203439LoadListener(this, item);
                  TrackLoader task = new TrackLoader(listener);
                  this.trackInfoTask = task;
                  task.execute(new String[]{item.uri});
               } else {
                  this.showTrackInfo(item, TrackInfo2.empty());
               }
            } else {
               this.pendingTrackItem = item;
               TrackInfoListener listener = new Audio203439TrackInfoListener(this, item);
               // Assets are opened as file descriptors, with other files read by FileMetadataTask
               // from their uri.
               if (item.isAsset()) {
                  AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                  this.trackInfoTask = task;

                  try {
                     String uri = item.uri;
                     String folder = this.playlist != null ? this.playlist.folder : null;
                     // With folder "tracks" and uri "a.mp3" the path is "tracks/a.mp3"; a null or
                     // empty folder leaves the uri alone.
                     String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                     task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                  } catch (IOException e) {
                     e.printStackTrace();
                     this.trackInfoTask = null;
                     this.pendingTrackItem = null;
                     if (this.handler != null) {
                        this.handler.post(new Runnable() {
                           @Override
                           public final void run() {
                              Audio203439.this.showTrackInfo(item, TrackInfo2.empty());
                           }
                        });
                     }
                  }
               } else {
                  FileMetadataTask task = new FileMetadataTask(listener);
                  this.trackInfoTask = task;
                  task.execute(new String[]{item.uri});
               }
            }
         } else if (this.handler != null) {
            // Without a pending track there is nothing to load, so the dialog is removed in a
            // posted call after this prepare returns.
            this.handler.post(new Runnable() {
               @Override
               public final void run() {
                  Audio203439.this.removeDialog(3);
               }
            });
         }
      }
   }

   /**
    * Checks the submenu entries from the stored modes each time the menu is about to show.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleItem != null) {
         SubMenu subMenu = shuffleItem.getSubMenu();
         if (subMenu != null) {
            MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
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
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            int checkedId;
            switch (repeatMode) {
               case OFF:
                  checkedId = R.id.repeat_mode_off;
                  break;
               case ONE_TRACK:
                  checkedId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  checkedId = R.id.repeat_mode_all;
                  break;
               default:
                  checkedId = R.id.repeat_mode_off;
                  break;
            }

            MenuItem checkedItem = subMenu.findItem(checkedId);
            if (checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Request codes 1 to 3 are the pendingType values passed to requestPermissions in
    * setSoundWithPermission, not RingtoneManager types, so they are mapped again here. The
    * pending selection is cleared afterwards whatever the outcome, including for codes handed to
    * super.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // An empty grantResults, as on an interrupted request, counts as not granted.
      switch (requestCode) {
         case CONTEXT_MENU_GROUP_SET_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               this.setSound(this.pendingIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               this.setSound(this.pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case CONTEXT_MENU_GROUP_SET_ALARM_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               this.setSound(this.pendingIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      this.pendingType = -1;
      this.pendingIndex = -1;
   }

   /**
    * Only expandable lists act: an expanded one is expanded again, a saved one is reloaded with a
    * 24-hour maximum age.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if (this.playlistExpandable) {
         AdManager.resume();
         PlaylistStatus status = Audio203439_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            this.startPlaylistLoad(86400000L);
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
      // Marks that the instance is being retained across a configuration change; onPause clears it
      // again.
      this.retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Saves dialog, title, refresh and pending-request state under the keys onCreate reads.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // Saved only when set, since onCreate treats a missing parcelable as no pending load.
      if (this.pendingTrackItem != null) {
         outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
      }

      outState.putString("LastBad7Html", this.lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      // Scroll is captured only while dialog 2 shows; otherwise no key is written and onCreate
      // restores 0.
      if (this.showingTrackInfo && this.trackInfoView != null) {
         View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            this.trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", this.trackInfoTitle);
      outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
      outState.putString("TrackInfoArtist", this.trackInfoArtist);
      outState.putString("TrackInfoYear", this.trackInfoYear);
      outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      outState.putString("TrackInfoDescription", this.trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenActionReady);
      outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
      outState.putInt("PendingType", this.pendingType);
      outState.putInt("PendingIndex", this.pendingIndex);
   }

   /**
    * Reads the play mode, binds the player service once, registers the three receivers, and
    * refreshes the controls for an already-bound service.
    */
   @Override
   protected void onStart() {
      super.onStart();
      this.playerType = PodcastPreferences.getDefaultPlayMode(this);
      if (!this.serviceBound && !this.serviceBinding) {
         this.serviceBinding = true;
         // The bind intent carries the START action and player type 0; onServiceConnected finishes
         // setup.
         Intent serviceIntent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.audio.action.START", null, this, AudioService.class);
         serviceIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.PLAYER_TYPE", 0);
         this.bindService(serviceIntent, this.playerConnection, BIND_AUTO_CREATE);
      }

      // Each receiver is registered only when its field is null, and onStop unregisters it and
      // nulls the field, so the pairing stays one to one.
      if (this.audioServiceReceiver == null) {
         IntentFilter serviceFilter = new IntentFilter("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.STATE_CHANGED");
         serviceFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.NOW_PLAYING_TEXT_CHANGED");
         serviceFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.POSITION_CHANGED");
         serviceFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.TRACK_CHANGED");
         serviceFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.ERROR");
         serviceFilter.addCategory("android.intent.category.DEFAULT");
         this.audioServiceReceiver = new Audio203439.AudioServiceReceiver();
         if (this.audioServiceReceiver != null) {
            this.registerReceiver(this.audioServiceReceiver, serviceFilter);
         }
      }

      if (this.setRingtoneReceiver == null) {
         IntentFilter ringtoneFilter = new IntentFilter("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.RINGTONE_SET");
         ringtoneFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.ERROR");
         ringtoneFilter.addCategory("android.intent.category.DEFAULT");
         this.setRingtoneReceiver = new Audio203439.SetRingtoneReceiver();
         if (this.setRingtoneReceiver != null) {
            this.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
         }
      }

      if (this.playlistManagerReceiver == null) {
         IntentFilter playlistFilter = new IntentFilter("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203439.PlaylistManager.broadcast.PLAYLIST_LOADED");
         playlistFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203439.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         playlistFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203439.PlaylistManager.broadcast.PLAYLIST_SAVED");
         playlistFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203439.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         playlistFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203439.PlaylistManager.broadcast.ERROR");
         playlistFilter.addCategory("android.intent.category.DEFAULT");
         this.playlistManagerReceiver = new Audio203439.PlaylistManagerReceiver();
         if (this.playlistManagerReceiver != null) {
            this.registerReceiver(this.playlistManagerReceiver, playlistFilter);
         }
      }

      // With the service not yet connected this only disables the bar; onServiceConnected calls it
      // again.
      this.updateSeekBar();
   }

   @Override
   protected void onStop() {
      super.onStop();
      // Saves an expandable list unless the manager is already saving one.
      if (this.playlistExpandable && !Audio203439_PlaylistManager.isSaving(this)) {
         this.savePlaylist();
      }

      if (this.cacheSyncTask != null) {
         this.cacheSyncTask.cancel(true);
         this.cacheSyncTask = null;
      }

      // Unbinds also while a bind is still pending, and resets both flags so onStart binds again.
      if (this.serviceBound || this.serviceBinding) {
         this.unbindService(this.playerConnection);
         this.serviceBound = false;
         this.serviceBinding = false;
      }

      if (this.audioServiceReceiver != null) {
         this.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }

      if (this.setRingtoneReceiver != null) {
         this.unregisterReceiver(this.setRingtoneReceiver);
         this.setRingtoneReceiver = null;
      }

      if (this.playlistManagerReceiver != null) {
         this.unregisterReceiver(this.playlistManagerReceiver);
         this.playlistManagerReceiver = null;
      }

      // The cached views are dropped so setTrackTitle and updateSeekBar look them up again after
      // restart.
      this.trackTitleView = null;
      this.seekBar = null;
      this.hideRefresh();
   }

   /**
    * A toolbar color of -1 leaves the control bar's background as it is; the accent goes to
    * applyToolbarColors, where -1 again means theme colors.
    */
   @Override
   protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
      if (toolbarColor != -1) {
         this.toolbarColor = toolbarColor;
         LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
         if (controls != null) {
            controls.setBackgroundColor(this.toolbarColor);
         }
      }

      this.applyToolbarColors(accentColor);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   /**
    * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
    */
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
    * Receives the manager's results: a loaded or expanded list replaces this screen's list and is
    * joined to the service, a list that failed to load is expanded, and an expansion error stops
    * the spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         final String action = intent.getAction();
         if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203439.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before the list is replaced, against the old list; a service holding no
            // list counts as the same, and then the new list is forced onto it even where
            // syncPlaylist returned early.
            boolean sameList = Audio203439.this.audioService != null &&
                    (Audio203439.this.audioService.getPlaylist() == null ||
                            Audio203439.this.audioService.getPlaylist().isSameAs(Audio203439.this.playlist));
            // Stored modes are read first and laid over the manager's list, so a reload never
            // changes the user's shuffle or repeat choice.
            Playlist.RepeatMode repeatMode = Audio203439.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio203439.this.getShuffleMode();
            Playlist instance = Audio203439_PlaylistManager.getCurrentPlaylist();
            if (null != instance) {
               Audio203439.this.playlist = instance;
               Audio203439.this.playlist.repeatMode = repeatMode;
               Audio203439.this.playlist.shuffleMode = shuffleMode;
               Audio203439.this.syncPlaylist(Audio203439.this.playlist);
               Audio203439.this.refreshList();
               Audio203439.this.applyModes();
               // After a load the list is written back to the JSON file.
               Audio203439.this.savePlaylist();
               if (sameList) {
                  Audio203439.this.audioService.setPlaylist(Audio203439.this.playlist);
                  Audio203439.this.audioService.startIndex = 0;
               }
               Audio203439.this.updateSeekBar();
               if (Audio203439.this.audioService != null &&
                       Audio203439.this.isCurrentPlaylist() &&
                       Audio203439.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                  Audio203439.this.stopBlinking();
               }
            }
         } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203439.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            Audio203439.this.expandPlaylist();
         } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203439.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean sameList = Audio203439.this.audioService != null &&
                    (Audio203439.this.audioService.getPlaylist() == null ||
                            Audio203439.this.audioService.getPlaylist().isSameAs(Audio203439.this.playlist));
            Playlist.RepeatMode repeatMode = Audio203439.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio203439.this.getShuffleMode();
            Playlist instance = Audio203439_PlaylistManager.getCurrentPlaylist();
            if (null != instance) {
               Audio203439.this.playlist = instance;
               Audio203439.this.playlist.repeatMode = repeatMode;
               Audio203439.this.playlist.shuffleMode = shuffleMode;
               Audio203439.this.syncPlaylist(Audio203439.this.playlist);
               Audio203439.this.refreshList();
               Audio203439.this.applyModes();
               if (sameList) {
                  Audio203439.this.audioService.setPlaylist(Audio203439.this.playlist);
                  Audio203439.this.audioService.startIndex = 0;
               }
            }

            Audio203439.this.hideRefresh();
         } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203439.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // Nothing to do
         } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203439.PlaylistManager.broadcast.ERROR".equals(action)) {
            final String statusString = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.STATUS");
            if (null != statusString) {
               // valueOf throws for a status name that is not in PlaylistStatus.
               final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
               switch (status) {
                  case ERROR_EXPANDING:
                     Audio203439.this.hideRefresh();
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Ignores every broadcast unless the service holds this screen's list, so playback started
    * elsewhere does not touch these controls.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (Audio203439.this.isCurrentPlaylist()) {
            if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.STATE_CHANGED".equals(action)) {
               String stateString = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.STATE");
               intent.getIntExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.PLAYER_TYPE", 0);

               // valueOf throws for a null or unknown state extra.
               switch (AudioService.PlaybackState.valueOf(stateString)) {
                  // Preparing shows the new title, the pause button, a blinking time and a zeroed
                  // bar.
                  case Preparing:
                     if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                     }
                     updatePlayPauseButtons(true);
                     startBlinking();
                     if (seekBar != null) {
                        seekBar.setProgress(0);
                     }
                     setCurrentTime("0:00");
                     break;

                  // Stopped resets the bar and blanks the title, unless the title is the no_track
                  // placeholder.
                  case Stopped:
                     resetSeekBar();
                     updatePlayPauseButtons(false);
                     startBlinking();
                     if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                     }
                     break;

                  case Playing:
                     updateSeekBar();
                     updatePlayPauseButtons(true);
                     startBlinking();
                     break;

                  // Paused holds the time steady and shows the play button.
                  case Paused:
                     updatePlayPauseButtons(false);
                     stopBlinking();
                     break;

                  default:
                     break;
               }

               // Every state change redraws the rows so per-row state follows the service.
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.POSITION_CHANGED".equals(action)) {
               if (seekBar != null) {
                  int seekPosition = intent.getIntExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.SEEK_POSITION", 0);
                  seekBar.setProgress(seekPosition);
                  setCurrentTime(TimeFormatter.format(seekPosition));
               }
            } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               String nowPlayingText = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.NOW_PLAYING_TEXT");
               // An empty text becomes the no_track placeholder; while stopped with a real title
               // showing, the title is blanked instead.
               if (nowPlayingText == null || nowPlayingText.length() == 0) {
                  nowPlayingText = getString(R.string.no_track);
               } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  nowPlayingText = "";
               }
               setTrackTitle(nowPlayingText);
            } else if (!"com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.TRACK_CHANGED".equals(action)
                    && "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.ERROR".equals(action)) {
               // Error text replaces the title when present.
               String errorMessage = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.ERROR_MESSAGE");
               if (errorMessage != null) {
                  setTrackTitle(errorMessage);
               }
            }
         }
      }
   }

   /**
    * Reconciles cache entries with disk files and the player in the background, returning whether
    * any entry changed so onPostExecute can redraw the rows; the loop checks isCancelled per item,
    * so onStop's cancel ends it early.
    */
   final class CacheSyncTask extends AsyncTask {
      Audio203439 activity;

      @Override
      protected final Object doInBackground(Object[] params) {
         boolean changed;
         if (activity.playlist != null && activity.audioCacheService != null) {
            boolean cacheEnabled = CachePolicy.isCachingEnabled();
            boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
            if (activity.audioService != null) {
               boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
               // With another list in the service no item is current, and any PLAYING or STREAMING
               // entry is reset to STOPPED below.
               AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
               int count = activity.playlist.size();
               changed = false;
               for (int i = 0; i < count && !isCancelled(); i++) {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null) {
                     String uri = item.uri;
                     boolean isCurrent = item.isSameTrack(currentItem);
                     if (activity.audioCacheService.isAvailable(uri)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                        // An entry marked complete loses that mark when caching is off or its file
                        // is gone; for example, a deleted file makes complete false.
                        if (cacheItem.complete && !(cacheEnabled && activity.isCachedOnDisk(uri))) {
                           activity.audioCacheService.setComplete(uri, false);
                           changed = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        // Queued downloadable non-live items start downloading only with
                        // auto-download on.
                        if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                           if (item.isDownloadable() && !item.type.isLive()) {
                              activity.audioCacheService.download(item.uri, false, false);
                           }
                        } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                           activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // The current track's entry follows the player: streaming, playing from a
                     // file, or paused.
                     if (samePlaylist && isCurrent) {
                        if (activity.audioService.isPlaying()) {
                           if (activity.audioService.isStreaming()) {
                              activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                              changed = true;
                           } else {
                              activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                              changed = true;
                           }
                        } else if (activity.audioService.isPaused()) {
                           activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            } else {
               int count = activity.playlist.size();
               changed = false;
               for (int i = 0; i < count && !isCancelled(); i++) {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null) {
                     String uri = item.uri;
                     if (activity.audioCacheService.isAvailable(uri) && activity.audioCacheService.getItem(uri).complete && !(cacheEnabled && activity.isCachedOnDisk(uri))) {
                        activity.audioCacheService.setComplete(uri, false);
                        changed = true;
                     }
                  }
               }
            }
         } else {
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
         // A cancelled task or an unchanged cache leaves the rows as they are.
         if (!isCancelled() && changed && activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
}
