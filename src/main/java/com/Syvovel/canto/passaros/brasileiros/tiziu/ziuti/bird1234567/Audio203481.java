/*
 * Shows a playlist of audio tracks in a RecyclerView, with a control bar (play, pause, previous,
 * next, shuffle, repeat, seek bar) that drives a bound AudioService. An expandable playlist is
 * loaded, expanded and saved by Audio203481_PlaylistManager through startService intents, with
 * results returned as broadcasts to PlaylistManagerReceiver. Otherwise the playlist is built at
 * once from four resource arrays. Playback changes reach the screen through AudioServiceReceiver
 * broadcasts, the playerConnection callback and a one-second progress poll. Shuffle and repeat
 * choices are persisted in shared preferences and copied into both the activity's and the
 * service's playlist. onStart binds the service and registers the receivers, onStop undoes both
 * and saves the playlist, and the long-press menu sets ringtones after permission checks, shares a
 * track or opens the track-info dialogs (2 and 3).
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
 * The activity is its own listener for the control buttons and for the adapter. AudioListAdapter
 * therefore calls back into onItemClick for a tapped row and into onCreateItemContextMenu for a
 * long-pressed one.
 */
public class Audio203481 extends AndromoActivity
  implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.OnItemContextMenuListener {
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * With the next field, holds a sound-setting request (1 ringtone, 2 notification, 3 alarm) and
   * the row it targets while a permission dialog or the system settings screen is open. -1 in
   * either field means nothing is pending. Both are saved in onSaveInstanceState and restored in
   * onCreate, so a request survives recreation while the user is in the permission flow.
   */
  private int pendingRequestCode = -1;
  private int pendingItemIndex = -1;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private int toolbarColor;
  /**
   * True only for an instance created without saved state. Whichever of setupRecyclerView or
   * onServiceConnected first runs with both a playlist and a service may auto-play track 0, and
   * that call then clears the flag so it happens once.
   */
  private boolean firstStart;
  /**
   * True while the info dialog (id 2) should be visible. Its OK button and cancel clear it, and it
   * is saved and restored so onPrepareDialog refills the dialog after recreation.
   */
  boolean showingTrackInfo;
  /**
   * Set when the activity hands over a non-configuration instance and cleared again in onPause.
   */
  private boolean retainingInstance;
  /**
   * Set just before each bindService call and cleared only in onStop. Together with serviceBound
   * it keeps onStart from binding a second time while a bind from playTrackAt is pending, and
   * tells onStop to unbind.
   */
  private boolean serviceBinding = false;
  /**
   * The refresh action exists only once the options menu is built. If an expansion starts earlier,
   * startProgressWhenReady records it and onCreateOptionsMenu starts the spinner then.
   */
  private MenuItem refreshItem;
  private boolean startProgressWhenReady;
  /**
   * Whether the refresh action stays in the options menu; it is set only when the playlist is
   * expandable.
   */
  private boolean needRefreshAction;
  private static boolean sEnabled;
  /**
   * Last text passed to setTrackTitle, kept even when no title view exists. It is saved across
   * recreation and compared with the no_track string by the service receiver.
   */
  private String statusText;
  private TextView totalTimeView;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private Toast toast = null;
  /**
   * Both colours start with the same value and are replaced by applyTheme, which onCreate calls
   * and onToolbarSwatchReady calls again.
   */
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;
  /**
   * Shared by every instance, created once in the static block and used by isParentReachable.
   */
  private static AndromoActivity.ParentChecker parentChecker;
  /**
   * The visibility the next blink step applies; each step flips it.
   */
  private boolean blinkVisible = false;
  private SeekBar seekBar;

  /**
   * Created when the activity is constructed, so runnables posted to it (the dialog swaps in
   * showTrackInfo and onPrepareDialog) run on that thread, the main thread.
   */
  private final Handler handler = new Handler();

  /**
   * -1 means the app-name resource has not been looked up yet. onCreate fills it once, and both
   * share paths use it for the fallback text.
   */
  int appNameId = -1;

  /**
   * Decided in onCreate from the track type and file arrays, or restored from saved state. It
   * chooses between loading through the playlist manager and building the list directly, and it
   * controls the save in onStop and the reload in onRestart.
   */
  private boolean playlistExpandable;
  private View trackInfoView;
  /**
   * Scroll offset of the info dialog's scroll view. It is captured in onSaveInstanceState,
   * restored in onCreate and reapplied in onPrepareDialog, and showTrackInfo resets it to 0 for
   * fresh info.
   */
  int trackInfoScrollY;
  /**
   * The strings fillTrackInfo writes before the info dialog is shown; onPrepareDialog copies each
   * into its section. All are saved and restored, so the dialog shows the same content after
   * rotation without loading again.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being loaded. Non-null means the progress dialog (id 3) is active, which
   * onCreate treats as a visible dialog when choosing the playlist load age.
   */
  AudioItem trackInfoItem;
  /**
   * A live item whose uri equals this value skips the network load and shows empty stream info.
   * Being volatile, a value written on another thread is visible to readers on the main thread.
   */
  volatile String lastBadHtml;
  /**
   * Running info loader. It is cancelled by the progress dialog's cancel listener and by
   * onDestroy, and cleared by showTrackInfo.
   */
  TrackInfoLoader trackInfoTask;
  /**
   * Rotation of the default display, recorded once in onCreate.
   */
  private int displayRotation = -1;

  /**
   * Each receiver field is non-null exactly while that receiver is registered: onStart creates and
   * registers it, onStop unregisters it and sets the field to null.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private CacheUpdateTask cacheUpdateTask;
  private AudioCacheStore cacheStore;
  /**
   * Starts as STREAM and is overwritten in onStart from PodcastPreferences.
   */
  private PlayerType sourceMode = PlayerType.STREAM;
  /**
   * These flags decide which long-press entries onCreateItemContextMenu adds and which
   * onContextItemSelected acts on. shareActionEnabled decides whether the share action stays in
   * the options menu.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationSoundEnabled = true;
  private boolean alarmSoundEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareActionEnabled = true;

  static {
    sEnabled = true;
    parentChecker = new AndromoActivity.ParentChecker();
  }

  /**
   * Produces "audio_event": "Audio" lowercased is "audio", and the suffix is appended.
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Builds the share text for an item. Title "T" with artist "A" and year "Y" gives "T (A, Y)",
   * and a title alone gives "T". A web uri is appended after a space. Without a title, the uri is
   * used alone, or "" when the uri is empty. A non-empty result goes through the listening_to
   * string; an empty one is returned as "".
   */
  private String getNowPlayingText(AudioItem audioItem) {
    String text;
    if (audioItem != null) {
      text = audioItem.title;
      if ((text != null) && (text.length() > 0)) {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        // The details join in the order artist, album, year, separated by ", ". For example, album
        // "B" and year "Y" without an artist give "T (B, Y)", and all three give "T (A, B, Y)".
        if (hasArtist || hasAlbum || hasYear) {
          String details = text + " (";
          if (hasArtist) {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          } else if (hasAlbum) {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          } else if (hasYear) {
            details = details + year;
          }
          text = details + ")";
        }
        // For a remote item the uri follows the title text after a space, so "T (A)" with uri U
        // becomes "T (A) U".
        if (audioItem.isRemote()) {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + audioItem.uri;
        }
      } else {
        String uri = audioItem.uri;
        if ((uri != null) && (uri.length() > 0)) {
          text = audioItem.uri;
        } else {
          text = "";
        }
      }
    } else {
      text = "";
    }
    // An empty result stays "" so callers can tell nothing was found and substitute the app name.
    return text.length() == 0 ? "" : getString(R.string.listening_to, text);
  }

  /**
   * Sets the mode on the activity's playlist and on the service's playlist, refreshes the
   * indicator, and persists the mode under PLAYLIST_MODE in the preferences file that
   * getStoredShuffleMode reads. A non-empty message is shown as a toast; the menu path passes null
   * to stay silent.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (this.playlist != null) {
      this.playlist.shuffleMode = shuffleMode;
      // Choosing SHUFFLE draws a new order right away; SEQUENTIAL only changes the mode.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (this.service != null) {
      servicePlaylist = this.service.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      // reshuffle unless it is this activity's own playlist, whose order was just drawn
      if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE)
          && ((this.playlist == null) || (!servicePlaylist.equals(this.playlist)))) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(shuffleMode);
    // The file is named after AudioActivity rather than this class, so every activity using this
    // name shares the stored shuffle and repeat modes.
    SharedPreferences localSharedPreferences = getSharedPreferences("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioActivity", Context.MODE_PRIVATE);
    if (localSharedPreferences != null) {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null) {
        localEditor.putString("PLAYLIST_MODE", shuffleMode.name());
        // commit writes synchronously and returns a success flag, which is ignored here.
        localEditor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * The service gets the mode through its setter and the playlist through its field. The mode is
   * then persisted under REPEAT_MODE for getStoredRepeatMode, and a non-empty message is shown as
   * a toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (this.service != null) {
      this.service.setRepeatMode(repeatMode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences localSharedPreferences = getSharedPreferences("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioActivity", Context.MODE_PRIVATE);
    if (localSharedPreferences != null) {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null) {
        localEditor.putString("REPEAT_MODE", repeatMode.name());
        localEditor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * A color of -1 means the active color comes from the toolbar theme; any other value is used
   * as the color directly. If there is no toolbar theme, a -1 call keeps the previous activeColor.
   * The inactive color used for the shuffle and repeat indicators falls back to the active color.
   */
  private void applyTheme(int color) {
    if (color == -1) {
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
      }
    } else {
      this.activeColor = color;
    }
    this.inactiveColor = this.activeColor;
    // The toolbar theme is resolved again so that an explicit colour also gets a theme-derived
    // inactive shade. Without a toolbar theme, both shades stay equal.
    int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.activeColor);
    }
    // Play, pause, previous, next, the title and both time texts use the active colour. The
    // shuffle and repeat indicators are set to the inactive colour here whatever the mode; the
    // next updateModeIndicators call gives them their mode colour.
    ImageView playImage = (ImageView)findViewById(R.id.play);
    if (playImage != null) {
      playImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseImage = (ImageView)findViewById(R.id.pause);
    if (pauseImage != null) {
      pauseImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleText = (TextView)findViewById(R.id.track_title);
    if (titleText != null) {
      titleText.setTextColor(this.activeColor);
    }
    TextView currentTimeText = (TextView)findViewById(R.id.time_current);
    if (currentTimeText != null) {
      currentTimeText.setTextColor(this.activeColor);
    }
    ImageView prevImage = (ImageView)findViewById(R.id.prev);
    if (prevImage != null) {
      prevImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextImage = (ImageView)findViewById(R.id.next);
    if (nextImage != null) {
      nextImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleImage != null) {
      shuffleImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatImage != null) {
      repeatImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTimeText = (TextView)findViewById(R.id.time_total);
    if (totalTimeText != null) {
      totalTimeText.setTextColor(this.activeColor);
    }
  }

  /**
   * Places the current playlist in the manager's static holder before starting the SAVE action,
   * because the intent itself carries only the file name. The PLAYLIST_SAVED reply needs no
   * handling in PlaylistManagerReceiver.
   */
  private void sendSaveRequest() {
    Intent localIntent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203481.PlaylistManager.action.SAVE", null, this, Audio203481_PlaylistManager.class);
    localIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME", "Audio203481_playlist.json");
    Audio203481_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(localIntent);
  }

  /**
   * Replaces the refresh item with a progress layout. When no menu exists yet, it only records
   * that the spinner should start once onCreateOptionsMenu runs.
   */
  private void startRefreshAnimation() {
    if (this.refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
      this.startProgressWhenReady = false;
      return;
    }
    this.startProgressWhenReady = true;
  }

  /**
   * Restores the normal refresh icon and drops any deferred start. It is called on expansion
   * success or error and from onStop.
   */
  void stopRefreshAnimation() {
    if (this.refreshItem != null)
      android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, null);
    this.startProgressWhenReady = false;
  }

  /**
   * PHONE_TYPE_NONE means no telephony. A missing TelephonyManager counts as having telephony.
   */
  private boolean hasTelephony() {
    // "phone" is the TELEPHONY_SERVICE name.
    TelephonyManager localTelephonyManager = (TelephonyManager)getSystemService("phone");
    return (localTelephonyManager == null) || (localTelephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Before API 23 (M) this access is granted with the app, so the method returns true; from M on,
   * Settings.System.canWrite reports it.
   */
  private boolean canWriteSettings() {
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }

  /**
   * Remembers the request and the item index, then opens the system write-settings screen on the
   * positive button. The result comes back to onActivityResult as request code 50. The
   * negative button, any other button and cancelling all clear the pending pair.
   */
  private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
    this.pendingRequestCode = requestCode;
    this.pendingItemIndex = itemIndex;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case DialogInterface.BUTTON_NEGATIVE:
          Audio203481.this.pendingRequestCode = -1;
          Audio203481.this.pendingItemIndex = -1;
          break;
        case DialogInterface.BUTTON_POSITIVE:
          // The package: uri opens the settings screen for this app only.
          Intent localIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          localIntent.setData(Uri.parse("package:com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567"));
          Audio203481.this.startActivityForResult(localIntent, 50);
          break;
        default:
          Audio203481.this.pendingRequestCode = -1;
          Audio203481.this.pendingItemIndex = -1;
          break;
        }
      }
    }
    , new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        Audio203481.this.pendingRequestCode = -1;
        Audio203481.this.pendingItemIndex = -1;
      }
    });
  }

  /**
   * One click listener serves both buttons, so each caller's listener switches on which, telling
   * BUTTON_POSITIVE from BUTTON_NEGATIVE.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * A single Toast is reused, so a new message replaces the text of the one already shown instead
   * of queueing another toast.
   */
  private void showToast(String message) {
    if ((message != null) && (message.length() > 0)) {
      if (this.toast == null)
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (this.toast != null) {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  /**
   * Takes the sound types applySound receives: 1, 2 and 4. Request code 3 (alarm) is mapped to
   * type 4 by its callers, and any other value throws.
   */
  private String getSoundTypeName(int type) {
    switch (type) {
    case 1:
      return getString(R.string.ringtone);
    case 2:
      return getString(R.string.notification_sound);
    case 4:
      return getString(R.string.alarm_sound);
    default:
      throw new IllegalArgumentException("Invalid type: " + type);
    }
  }

  /**
   * Records the request, then either asks for WRITE_EXTERNAL_STORAGE or applies the sound at once
   * when that permission is already granted. Before asking, the system may require a rationale,
   * which is shown in a dialog first. requestCode doubles as the permission request code, so
   * onRequestPermissionsResult gets 1, 2 or 3 back.
   */
  private void setSoundWithPermission(int requestCode, int itemIndex) {
    this.pendingRequestCode = requestCode;
    this.pendingItemIndex = itemIndex;
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
              Audio203481.this.pendingRequestCode = -1;
              Audio203481.this.pendingItemIndex = -1;
              break;
            case DialogInterface.BUTTON_POSITIVE:
              // pendingRequestCode was set to requestCode at the top of this method, so the code
              // reaching onRequestPermissionsResult matches the menu choice.
              ActivityCompat.requestPermissions(Audio203481.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio203481.this.pendingRequestCode);
              break;
            default:
              Audio203481.this.pendingRequestCode = -1;
              Audio203481.this.pendingItemIndex = -1;
              break;
            }
          }
        }
        , new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            Audio203481.this.pendingRequestCode = -1;
            Audio203481.this.pendingItemIndex = -1;
          }
        });
      } else {
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      }
    } else {
      // Request codes map to sound types as 1→1 (ringtone), 2→2 (notification) and 3→4 (alarm). An
      // unknown code applies nothing but still clears the pending pair.
      switch (requestCode) {
      case 1:
        applySound(itemIndex, 1);
        break;
      case 2:
        applySound(itemIndex, 2);
        break;
      case 3:
        applySound(itemIndex, 4);
        break;
      default:
        break;
      }
      this.pendingRequestCode = -1;
      this.pendingItemIndex = -1;
    }
  }

  /**
   * Checks run in order: external storage mounted, playlist present, index valid, item not live,
   * and, for a ringtone (type 1), a device with telephony. Only then does SetRingtoneService get
   * the item, the playlist folder and the type. Each failed check shows a long toast naming the
   * reason.
   */
  private void applySound(int itemIndex, int soundType) {
    // "mounted" is the value of Environment.MEDIA_MOUNTED.
    if ("mounted".equals(Environment.getExternalStorageState())) {
      if (this.playlist != null) {
        AudioItem localAudioItem = null;
        if (this.playlist.isValidIndex(itemIndex))
          localAudioItem = this.playlist.getItem(itemIndex);
        if (localAudioItem != null) {
          if (localAudioItem.type.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
          } else if ((!hasTelephony()) && (soundType == 1)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent localIntent = new Intent(this, SetRingtoneService.class);
            localIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.AUDIO_ITEM", localAudioItem);
            localIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            localIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.RINGTONE_TYPE", soundType);
            startService(localIntent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Builds an empty playlist with the same key, the stored modes and this class name, and places
   * it in the manager's static holder. It then asks the manager to fill it from the four resource
   * arrays and save the result to the JSON file. The reply, PLAYLIST_EXPANDED or ERROR with a
   * status, stops the spinner this method starts.
   */
  private void expandPlaylist() {
    Intent localIntent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203481.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio203481_PlaylistManager.class);
    Playlist.PlaylistBuilder localPlaylistBuilder = new Playlist.PlaylistBuilder(this);
    localPlaylistBuilder.key = "Audio203481/playlist_678891_341420_203481";
    localPlaylistBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
    localPlaylistBuilder.shuffleMode = getStoredShuffleMode();
    localPlaylistBuilder.repeatMode = getStoredRepeatMode();
    localPlaylistBuilder.className = getClass().getName();
    Audio203481_PlaylistManager.setCurrentPlaylist(localPlaylistBuilder.build());
    localIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILES_RES_ID", R.array.Audio203481_track_files);
    localIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio203481_track_titles);
    localIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio203481_track_descriptions);
    localIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio203481_track_types);
    localIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME", "Audio203481_playlist.json");
    localIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(localIntent);
    startRefreshAnimation();
  }

  /**
   * maxAgeMillis is passed on as MAX_AGE_MILLISECS. Callers use 86400000 (24 × 60 × 60 × 1000, one
   * day) or 0. The reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent localIntent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203481.PlaylistManager.action.LOAD", null, this, Audio203481_PlaylistManager.class);
    localIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME", "Audio203481_playlist.json");
    localIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(localIntent);
  }

  /**
   * SHUFFLE only recolours the button and keeps its current drawable. SEQUENTIAL and any other
   * mode reset the drawable to the shuffle icon and use the inactive colour.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton localImageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (localImageButton != null) {
      switch (shuffleMode) {
      case SEQUENTIAL:
        localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        localImageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      case SHUFFLE:
        localImageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        localImageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  /**
   * Each mode has its own look: OFF shows the plain repeat icon in the inactive colour, ONE_TRACK
   * the repeat-one icon in the active colour, and ALL_TRACKS the plain icon in the active colour.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView localImageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (localImageView != null) {
      switch (repeatMode) {
      case OFF:
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        localImageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      case ONE_TRACK:
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        localImageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        break;
      case ALL_TRACKS:
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        localImageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        localImageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        localImageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  /**
   * The view is looked up once and cached. Calls before it exists change nothing.
   */
  private void setCurrentTimeText(String text) {
    if (this.currentTimeView == null)
      this.currentTimeView = ((TextView)findViewById(R.id.time_current));
    if (this.currentTimeView != null)
      this.currentTimeView.setText(text);
  }

  private void setTotalTimeText(String text) {
    if (this.totalTimeView == null)
      this.totalTimeView = ((TextView)findViewById(R.id.time_total));
    if (this.totalTimeView != null)
      this.totalTimeView.setText(text);
  }

  /**
   * statusText is stored even when no view is found, so the title can still be saved. onStop and
   * playTrackAt drop the cached view; setupSeekBar then sees it as null and fetches the title
   * again from the service.
   */
  private void setTrackTitle(String title) {
    this.statusText = title;
    if (this.trackTitleView == null)
      this.trackTitleView = ((TextView)findViewById(R.id.track_title));
    if (this.trackTitleView != null)
      this.trackTitleView.setText(title);
  }

  /**
   * True for a non-null uri that differs from lastBadHtml. A null uri is never treated as new.
   */
  private boolean isNewTrackInfo(String uri) {
    return (uri != null) && (!uri.equals(this.lastBadHtml));
  }

  /**
   * Receives loaded stream info, and also gets empty info from onPrepareDialog. It clears the task
   * and the pending item at once, then on the handler's thread replaces the progress dialog with
   * the info dialog, scrolled to the top.
   */
  void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
    this.trackInfoTask = null;
    this.trackInfoItem = null;
    if (this.handler != null)
      this.handler.post(new Runnable() {
        @Override
        public final void run() {
          // removeDialog dismisses the progress dialog and discards it, so a later showDialog(3)
          // builds a fresh one.
          Audio203481.this.removeDialog(3);
          Audio203481.this.fillTrackInfo(item, trackInfo);
          Audio203481.this.trackInfoScrollY = 0;
          Audio203481.this.showingTrackInfo = true;
          // showDialog(2) triggers onPrepareDialog, which reads the fields fillTrackInfo has just
          // written; reversing these two steps would show stale text.
          Audio203481.this.showDialog(2);
          Audio203481.this.isNewTrackInfo(item.uri);
        }
      });
  }

  /**
   * With real stream info, the title gets the stream's current song after a blank line. For
   * example, item "Radio" with song "S" gives "Radio", line break, line break, "S". Info that is
   * null or identical to the TrackInfo2.empty() instance leaves only the item title and an empty
   * stream section, which hides it. Artist, album and year are always reset to "".
   */
  private void fillTrackInfo(AudioItem audioItem, TrackInfo2 trackInfo) {
    if ((trackInfo != null) && (trackInfo != TrackInfo2.empty())) {
      String newLine = System.getProperty("line.separator");
      if (trackInfo.getSongTitle().length() > 0) {
        this.trackInfoTitle = (audioItem.title + newLine + newLine + trackInfo.getSongTitle());
      } else {
        this.trackInfoTitle = audioItem.title;
      }
      // The stream section has five lines: online or offline status (any non-zero online counts as
      // online), current and unique listeners, peak listeners, maximum listeners and bitrate.
      this.trackInfoShoutcast = new StringBuilder()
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
      this.trackInfoTitle = audioItem.title;
      this.trackInfoShoutcast = "";
    }
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = audioItem.description;
  }

  /**
   * Reads the name written by setRepeatMode, with OFF as the default when nothing is stored.
   * Enum.valueOf throws for a stored name that is not a constant. The playlist, service and OFF
   * fallbacks are reached only when no preferences object is returned.
   */
  private Playlist.RepeatMode getStoredRepeatMode() {
    Playlist.RepeatMode localRepeatMode = null;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioActivity", Context.MODE_PRIVATE);
    if (localSharedPreferences != null)
      localRepeatMode = Playlist.RepeatMode.valueOf(localSharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    if (localRepeatMode == null) {
      if (this.playlist != null) {
        localRepeatMode = this.playlist.repeatMode;
      } else if (this.service != null) {
        localRepeatMode = this.service.getRepeatMode();
      } else {
        localRepeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return localRepeatMode;
  }

  /**
   * Mirrors getStoredRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as the default when nothing is
   * stored.
   */
  private Playlist.ShuffleMode getStoredShuffleMode() {
    Playlist.ShuffleMode localShuffleMode = null;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioActivity", Context.MODE_PRIVATE);
    if (localSharedPreferences != null)
      localShuffleMode = Playlist.ShuffleMode.valueOf(localSharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    if (localShuffleMode == null) {
      if (this.playlist != null) {
        localShuffleMode = this.playlist.shuffleMode;
      } else if (this.service != null) {
        localShuffleMode = this.service.getShuffleMode();
      } else {
        localShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return localShuffleMode;
  }

  /**
   * Stores the first fully visible row, the player state and the current track in this activity's
   * own preferences. A result of NO_POSITION (no fully visible row, e.g. an empty list) is stored
   * as 0.
   * setupRecyclerView reads listIndex back.
   */
  private void saveListState() {
    if (this.layoutManager != null) {
      int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION)
        listIndex = 0;
      SharedPreferences localSharedPreferences = getPreferences(Context.MODE_PRIVATE);
      if (localSharedPreferences != null) {
        SharedPreferences.Editor localEditor = localSharedPreferences.edit();
        if (localEditor != null) {
          localEditor.putInt("listIndex", listIndex);
          if (this.playlist != null) {
            localEditor.putString("playerState", this.playlist.playbackState.name());
            localEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          localEditor.commit();
        }
      }
    }
  }

  /**
   * Looks the seek bar up again and enables it only while the service plays this activity's
   * playlist. With a track loaded, it sets the maximum to the duration and shows the position and
   * total, where -1 from the service is shown as 0:00. While playing, it starts the one-second
   * progressUpdater loop.
   */
  private void setupSeekBar() {
    this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar != null) {
      if ((this.service != null) && (isPlayingPlaylist())) {
        this.seekBar.setEnabled(true);
        if (this.service.hasTrack()) {
          this.seekBar.setMax(this.service.getDuration());
          // The title is fetched again only when the cached title view has been dropped, as after
          // playTrackAt or onStop.
          if (this.trackTitleView == null)
            setTrackTitle(this.service.getNowPlayingText());
          int position = this.service.getPosition();
          if (position != -1) {
            this.seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            this.seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int duration = this.service.getDuration();
          if (duration != -1) {
            setTotalTimeText(TimeFormatter.format(duration));
          } else {
            setTotalTimeText("0:00");
          }
          // postDelayed on the bar runs progressUpdater on the main thread after one second, and
          // the updater reposts itself while playback continues.
          if (this.service.isPlaying())
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
        } else {
          this.seekBar.setProgress(0);
        }
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // fromUser filters out the setProgress calls made by progressUpdater and the
            // receivers, so only a drag by the user seeks.
            if ((fromUser) && (Audio203481.this.service != null)) {
              if (Audio203481.this.isPlayingPlaylist())
                Audio203481.this.service.seekTo(progress);
              // The time text follows the thumb even when the service holds another list and no
              // seek happens.
              Audio203481.this.setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar seekBar) {
          }
        });
        updatePlayPauseButtons(this.service.isPlaying());
      } else {
        this.seekBar.setEnabled(false);
      }
    }
  }

  /**
   * Exactly one of play and pause is visible. Pause shows only while playing this activity's
   * playlist.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean showPause = playing && isPlayingPlaylist();
    if (this.playButton == null)
      this.playButton = ((ImageButton)findViewById(R.id.play));
    if (this.playButton != null) {
      if (showPause)
        this.playButton.setVisibility(View.GONE);
      else
        this.playButton.setVisibility(View.VISIBLE);
    }
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (this.pauseButton != null) {
      if (showPause)
        this.pauseButton.setVisibility(View.VISIBLE);
      else
        this.pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * True when a service is known, a playlist exists, and isSameAs says the service holds the same
   * list. The receivers, seek bar and previous/next buttons all depend on this check.
   */
  private boolean isPlayingPlaylist() {
    return (this.service != null) && (this.playlist != null) && (this.playlist.isSameAs(this.service.getPlaylist()));
  }

  /**
   * Asks the cache service for the local path of the uri and checks that the file exists. Without
   * a cache service, or for a null or empty uri, it returns false.
   */
  private boolean isCachedFilePresent(String uri) {
    return (this.cacheService != null) && (uri != null) && (uri.length() > 0)
      && new File(this.cacheService.getPath(uri)).exists();
  }

  private void startBlinking() {
    if (this.blinkController != null)
      this.blinkController.start();
  }

  /**
   * Both stopping the controller and forcing the time visible are skipped while currentTimeView is
   * null. Forcing it visible matters because a blink step may have left the text INVISIBLE.
   */
  private void stopBlinking() {
    if ((this.blinkController != null) && (this.currentTimeView != null)) {
      this.blinkController.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Puts the bar at 0 and shows 0:00, looking the bar up first if onStop dropped it.
   */
  private void resetProgress() {
    if (this.seekBar == null)
      this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar != null)
      this.seekBar.setProgress(0);
    setCurrentTimeText("0:00");
  }

  /**
   * Uses the persisted modes rather than the playlist's, so the indicators show the user's last
   * choice even before a playlist exists.
   */
  private void updateModeIndicators() {
    updateShuffleIndicator(getStoredShuffleMode());
    updateRepeatIndicator(getStoredRepeatMode());
  }

  // Hands the given playlist to the service, keeping the service's current track selected in it.
  private void syncServicePlaylist(Playlist newPlaylist) {
    if ((this.service != null) && (newPlaylist != null)) {
      Playlist servicePlaylist = this.service.getPlaylist();
      if (servicePlaylist != null) {
        // When the service already holds an equal playlist, the index lookup is skipped and only
        // the state and hand-over follow.
        if (!servicePlaylist.equals(this.playlist)) {
          // If the service holds a different playlist, nothing is handed over. Its state and
          // startIndex stay untouched.
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          // The service's index is kept when that slot still holds the service's current item;
          // otherwise the current item is searched in the new list, first as an item and then by
          // uri. For example, service index 4 holding its current item gives index 4; a stale
          // index whose item sits at 2 in the new list gives 2.
          int trackIndex = servicePlaylist.getCurrentIndex();
          if ((trackIndex == -1) || (!AudioItem.areSameTrack(servicePlaylist.getItem(trackIndex), this.service.getCurrentItem()))) {
            AudioItem localAudioItem = this.service.getCurrentItem();
            if (localAudioItem != null) {
              trackIndex = newPlaylist.indexOf(localAudioItem);
              if (trackIndex == -1)
                trackIndex = newPlaylist.indexOfUri(localAudioItem.uri);
            } else {
              trackIndex = -1;
            }
          }
          // An index of -1, or one out of range, leaves the new list's own current index as it
          // was.
          if (newPlaylist.isValidIndex(trackIndex))
            newPlaylist.setCurrentIndex(trackIndex);
        }
        // The service's playback state is copied so the rows show the right playing or paused
        // state.
        newPlaylist.playbackState = this.service.getState();
      }
      this.service.setPlaylist(newPlaylist);
      // Every hand-over in this class resets startIndex to 0.
      this.service.startIndex = 0;
    }
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // The flag is raised before super hands over the instance, and onPause lowers it.
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Audio203481_activity_title);

    ViewStub localViewStub = (ViewStub)findViewById(R.id.music_controls);
    if (localViewStub != null) {
      localViewStub.setLayoutResource(R.layout.music_controls);
      // With View.NO_ID the inflated layout keeps its own root id.
      localViewStub.setInflatedId(View.NO_ID);
      View localView = localViewStub.inflate();
      if (localView == null)
        localViewStub.setVisibility(View.GONE);
    }
    // Play, pause, previous, next, shuffle and repeat are all routed to onClick, which tells them
    // apart by view id.
    if (this.playButton == null)
      this.playButton = ((ImageButton)findViewById(R.id.play));
    if (this.playButton != null)
      this.playButton.setOnClickListener(this);
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (this.pauseButton != null)
      this.pauseButton.setOnClickListener(this);
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null)
      prevButton.setOnClickListener(this);
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null)
      nextButton.setOnClickListener(this);
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
      shuffleButton.setOnClickListener(this);
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
      repeatButton.setOnClickListener(this);
    this.recyclerView = ((RecyclerView) this.findViewById(R.id.recycler));
    // The list size does not change the RecyclerView's own size, so adapter changes can skip a
    // full relayout.
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);

    if (this.appNameId == -1) {
      this.appNameId = AppInfo.getAppNameId(this);
    }

    // showingProgress is true when the saved state had a pending info load or a visible info
    // dialog. In either case the playlist load below uses a max age of 0 instead of one day.
    boolean showingProgress = false;
    if (savedInstanceState != null) {
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // The key must match the one in onSaveInstanceState exactly, spelling included, or the value
      // is lost across recreation.
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.trackInfoItem = ((AudioItem) savedInstanceState.getParcelable("GettingTrackInfo"));
      if (this.trackInfoItem != null) {
        showingProgress = true;
      } else {
        showingProgress = this.showingTrackInfo;
      }
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null)
        setTrackTitle(this.statusText);
      this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      this.pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
      this.pendingItemIndex = savedInstanceState.getInt("PendingItemIndex", -1);
    }
    this.firstStart = (savedInstanceState == null);
    // When no load is running, an expandable playlist is loaded through the manager and shown once
    // PLAYLIST_LOADED arrives. Otherwise the list is built right away from the four arrays with
    // the stored modes.
    if (!Audio203481_PlaylistManager.isLoading(this)) {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio203481_track_types, R.array.Audio203481_track_files);
      if (this.playlistExpandable) {
        this.needRefreshAction = true;
        long maxAge;
        if ((this.showingTrackInfo) || (showingProgress))
          maxAge = 0L;
        else
          maxAge = 86400000L;
        loadPlaylist(maxAge);
      } else {
        Playlist.PlaylistBuilder localPlaylistBuilder = new Playlist.PlaylistBuilder(this);
        localPlaylistBuilder.key = "Audio203481/playlist_678891_341420_203481";
        Playlist.PlaylistBuilder filledBuilder = localPlaylistBuilder.addTracks(this, R.array.Audio203481_track_files, R.array.Audio203481_track_titles, R.array.Audio203481_track_descriptions, R.array.Audio203481_track_types);
        filledBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        filledBuilder.shuffleMode = getStoredShuffleMode();
        filledBuilder.repeatMode = getStoredRepeatMode();
        filledBuilder.className = getClass().getName();
        this.playlist = filledBuilder.build();
        setupRecyclerView();
      }
    } else {
      // A load is already running, for example after rotation, so none is sent again; the receiver
      // registered in onStart gets its reply. The flags are recomputed only without saved state,
      // since otherwise they were restored above.
      if (savedInstanceState == null)
        this.needRefreshAction = (this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio203481_track_types, R.array.Audio203481_track_files));
      if (Audio203481_PlaylistManager.isExpanding(this))
        startRefreshAnimation();
    }
    // Volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.attach(this, adLayout);

    // "window" is the WINDOW_SERVICE name.
    WindowManager wm = (WindowManager) getSystemService("window");
    Display dis = wm.getDefaultDisplay();
    if (dis != null)
      this.displayRotation = dis.getRotation();
    // -1 takes colours from the toolbar theme; onToolbarSwatchReady may later call again with an
    // explicit text colour.
    applyTheme(-1);
  }

  /**
   * Creates the adapter on the first call and later only swaps the playlist into it, then scrolls
   * to the row saved by saveListState. On a first start with a service known, it auto-plays track
   * 0 when the service is stopped, or paused on a different list. A service that is playing, or
   * paused on this same list, is left alone.
   */
  private void setupRecyclerView() {
    if (this.recyclerView != null) {
      RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

      if (adapter == null) {
        adapter = new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio203481);

        this.recyclerView.setAdapter(adapter);
      } else {
        // Only this method sets the adapter, so the cast always finds an AudioListAdapter.
        AudioListAdapter listAdapter = (AudioListAdapter)adapter;
        if (listAdapter != null)
          listAdapter.setPlaylist(this.playlist);
      }

      SharedPreferences localSharedPreferences = getPreferences(Context.MODE_PRIVATE);
      if (localSharedPreferences != null) {
        int listIndex = localSharedPreferences.getInt("listIndex", 0);

        if (this.layoutManager != null)
          this.layoutManager.scrollToPosition(listIndex);
      }
      if ((this.firstStart) && (this.playlist != null) && (this.service != null)) {
        boolean sameList = this.playlist.isSameAs(this.service.getPlaylist());
        if ((this.service.isStopped()) || ((this.service.isPaused()) && (!sameList)))
          playTrackAt(0);

        this.firstStart = false;
      }
    }
  }

  /**
   * Marks the position current. If the adapter has an item there and a service is known, it hands
   * over the playlist with auto-play off and starts the play action with TRACK_INDEX. Without the
   * connection it binds with the same intent; otherwise it refreshes the seek bar at once.
   */
  private void playTrackAt(int position) {
    if (this.playlist != null)
      this.playlist.setCurrentIndex(position);
    AudioListAdapter localAudioListAdapter = (AudioListAdapter)this.recyclerView.getAdapter();
    AudioItem localAudioItem = null;
    if (localAudioListAdapter != null)
      localAudioItem = (AudioItem)localAudioListAdapter.getItem(position);
    if ((localAudioItem != null) && (this.service != null)) {
      this.service.setPlaylist(this.playlist);
      this.service.startIndex = 0;
      this.service.setAutoPlay(false);
      Intent localIntent = new Intent(this.service.getPlayAction(), null, this, this.service.getClass());
      localIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.TRACK_INDEX", position);
      startService(localIntent);
      // Dropping the cached title view makes setupSeekBar fetch the new track's text from the
      // service.
      this.trackTitleView = null;
      if (!this.serviceBound) {
        this.serviceBinding = true;
        bindService(localIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        setupSeekBar();
      }
    }
  }

  @Override
  public final void onItemClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
    if (position >= 0) {
      playTrackAt(position);
      getEventName();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * The menu group encodes the action and the item id carries the row position, which
   * onContextItemSelected reads back. Group 6 is track info, 1 ringtone (phones only), 2
   * notification, 3 alarm and 4 share. The info entry is added only when the row has an item.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if ((this.playlist != null) && (this.playlist.isValidIndex(position))) {
      AudioItem localAudioItem = this.playlist.getItem(position);
      if (localAudioItem != null) {
        menu.setHeaderTitle(localAudioItem.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((this.ringtoneEnabled) && (hasTelephony())) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationSoundEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmSoundEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio203481_activity_title);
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
    // Parent activities are listed in a resource string array.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // Decided by the shared ParentChecker for the "material" style.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // 50 is the request code requestWriteSettingsPermission uses for the system screen. Access is
    // judged by canWriteSettings rather than resultCode. If access is granted, the remembered
    // request resumes and then checks the storage permission; if not, the pending pair is dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if ((this.pendingRequestCode != -1) && (this.pendingItemIndex != -1))
          setSoundWithPermission(this.pendingRequestCode, this.pendingItemIndex);
      } else {
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      // Play hands this playlist to the service and starts playback at its current index (0
      // without a playlist) with player type 0.
      if (id == R.id.play) {
        if (this.service != null) {
          this.service.setPlaylist(this.playlist);
          this.service.startIndex = 0;
          Intent localIntent = new Intent(this.service.getPlayAction(), null, this, this.service.getClass());
          localIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
          localIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.PLAYER_TYPE", 0);
          startService(localIntent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (this.service != null)
          startService(new Intent(this.service.getPauseAction(), null, this, this.service.getClass()));
      } else if (id == R.id.stop) {
        if (this.service != null)
          startService(new Intent(this.service.getStopAction(), null, this, this.service.getClass()));
      } else if (id == R.id.prev) {
        // While the service plays this list, the service moves to the adjacent track. Otherwise
        // only the local current index moves, and the rows are redrawn so the highlight follows.
        if (isPlayingPlaylist()) {
          startService(new Intent(this.service.getPreviousAction(), null, this, this.service.getClass()));
        } else if (this.playlist != null) {
          this.playlist.previous();
          RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
          if (localAdapter != null)
            localAdapter.notifyDataSetChanged();
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlayingPlaylist()) {
          startService(new Intent(this.service.getNextAction(), null, this, this.service.getClass()));
        } else if (this.playlist != null) {
          this.playlist.advance(Playlist.AdvanceMode.MANUAL);
          RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
          if (localAdapter != null)
            localAdapter.notifyDataSetChanged();
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a toast
        // either way.
        if (getStoredShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        else
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      } else if (id == R.id.indicator_repeat) {
        // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with its own toast.
        switch (getStoredRepeatMode()) {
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
  public boolean onContextItemSelected(MenuItem item) {
    // The item id is the row position set in onCreateItemContextMenu; -1 means an item not built
    // there, so super handles it.
    int position = item.getItemId();
    if (position == -1)
      return super.onContextItemSelected(item);
    switch (item.getGroupId()) {
    case 1:
      // Sound entries first need write-settings access and then the storage permission; without
      // access the write-settings request flow starts and resumes later in onActivityResult.
      if (this.ringtoneEnabled) {
        if (canWriteSettings())
          setSoundWithPermission(1, position);
        else
          requestWriteSettingsPermission(1, position);
      }
      break;
    case 2:
      if (this.notificationSoundEnabled) {
        if (canWriteSettings())
          setSoundWithPermission(2, position);
        else
          requestWriteSettingsPermission(2, position);
      }
      break;
    case 3:
      if (this.alarmSoundEnabled) {
        if (canWriteSettings())
          setSoundWithPermission(3, position);
        else
          requestWriteSettingsPermission(3, position);
      }
      break;
    case 4:
      if (this.shareEnabled) {
        Intent localIntent = null;
        if (this.playlist != null) {
          AudioItem localAudioItem = this.playlist.getItem(position);
          if (localAudioItem != null) {
            String nowPlaying = getNowPlayingText(localAudioItem);
            // A row with no usable text still shares "listening to" followed by the app name.
            String shareText = nowPlaying.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId)) : nowPlaying;
            localIntent = new Intent("android.intent.action.SEND");
            localIntent.setType("text/plain");
            localIntent.putExtra("android.intent.extra.TEXT", shareText);
          } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (localIntent != null)
          startActivity(localIntent);
      }
      break;
    case 6:
      if (this.playlist != null) {
        AudioItem localAudioItem = this.playlist.getItem(position);
        if (localAudioItem != null) {
          localAudioItem.type.isLive();
          this.trackInfoItem = localAudioItem;
          // trackInfoItem must be set first: showDialog(3) runs onPrepareDialog, which starts the
          // loader for that item.
          showDialog(3);
        }
      }
      break;
    case 11:
      if (this.playlist != null) {
        AudioItem localAudioItem = this.playlist.getItem(position);
        // Groups 11 and 12 differ only in the last download argument and the AUTOPLAY extra (true
        // for 11, false for 12). Both need a downloadable, non-live item and use the bound cache
        // service when there is one, or a DOWNLOAD intent otherwise.
        if ((localAudioItem != null) && (localAudioItem.isDownloadable()) && (!localAudioItem.type.isLive())) {
          if (this.cacheService != null) {
            this.cacheService.download(localAudioItem.uri, false, true);
          } else {
            Intent localIntent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            localIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FROM_URI", localAudioItem.uri);
            localIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.AUTOPLAY", true);
            startService(localIntent);
          }
          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      break;
    case 12:
      if (this.playlist != null) {
        AudioItem localAudioItem = this.playlist.getItem(position);
        if ((localAudioItem != null) && (localAudioItem.isDownloadable()) && (!localAudioItem.type.isLive())) {
          if (this.cacheService != null) {
            this.cacheService.download(localAudioItem.uri, false, false);
            // The break leaves the switch, so the method still returns true.
            break;
          }
          Intent localIntent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          localIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FROM_URI", localAudioItem.uri);
          localIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.AUTOPLAY", false);
          startService(localIntent);
        }
      }
      break;
    case 13:
      if ((this.playlist != null) && (this.cacheService != null)) {
        AudioItem localAudioItem = this.playlist.getItem(position);
        if (localAudioItem != null)
          this.cacheService.cancelDownload(localAudioItem.uri);
      }
      break;
    case 14:
      playTrackAt(position);
      getEventName();
      getActivityTitleForAnalytics();
      break;
    case 15:
      playTrackAt(position);
      getEventName();
      getActivityTitleForAnalytics();
      break;
    case 16:
      // Groups 16 and 17 pause or stop only when the row is the service's current track in this
      // same list; otherwise they do nothing.
      if ((this.service != null) && (this.playlist != null) && (this.playlist.isSameAs(this.service.getPlaylist())) && (this.playlist.isCurrentIndex(position))) {
        this.service.startIndex = 0;
        this.service.setAutoPlay(false);
        startService(new Intent(this.service.getPauseAction(), null, this, this.service.getClass()));
      }
      break;
    case 17:
      if ((this.service != null) && (this.playlist != null) && (this.playlist.isSameAs(this.service.getPlaylist())) && (this.playlist.isCurrentIndex(position))) {
        this.service.startIndex = 0;
        this.service.setAutoPlay(false);
        startService(new Intent(this.service.getStopAction(), null, this, this.service.getClass()));
      }
      break;
    case 18:
      if ((this.service != null) && (this.playlist != null)) {
        boolean changed;
        // For the service's current row, group 18 seeks to 0 and resets the cached size; for any
        // other row it only resets the size. The rows are redrawn only when something changed.
        if ((this.playlist.isSameAs(this.service.getPlaylist())) && (this.playlist.isCurrentIndex(position))) {
          this.service.startIndex = 0;
          this.service.setAutoPlay(false);
          this.service.seekTo(0);
          if (this.cacheService != null)
            this.cacheService.setSize(this.playlist.getUri(position), 0);
          changed = true;
        } else if (this.cacheService != null) {
          this.cacheService.setSize(this.playlist.getUri(position), 0);
          changed = true;
        } else {
          changed = false;
        }
        if (changed) {
          RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
          if (localAdapter != null)
            localAdapter.notifyDataSetChanged();
        }
      }
      break;
    case 19:
      if (this.playlist != null) {
        AudioItem localAudioItem = this.playlist.getItem(position);
        if (localAudioItem != null) {
          // Group 19 deletes the cached file through the bound cache service when there is one, or
          // through a DELETE intent otherwise.
          if (this.cacheService != null) {
            this.cacheService.deleteCachedFile(localAudioItem.uri);
            break;
          }
          Intent localIntent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          localIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FROM_URI", localAudioItem.uri);
          startService(localIntent);
        }
      }
      break;
    default:
      return super.onContextItemSelected(item);
    }
    // true tells the framework the selection was consumed.
    return true;
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog localDialog;
    switch (id) {
    case 2:
      // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
      // its text and scroll views.
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      localDialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
          Audio203481.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialog) {
          Audio203481.this.showingTrackInfo = false;
        }
      }).create();
      break;
    case 3: {
      // An indeterminate progress dialog. Cancelling it aborts the loader and removes the dialog,
      // so the next showDialog(3) builds a new one.
      ProgressDialog localProgressDialog = new ProgressDialog(this);
      localDialog = localProgressDialog;
      localProgressDialog.setMessage(getString(R.string.getting_track_info));
      localProgressDialog.setIndeterminate(true);
      localProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialog) {
          if (Audio203481.this.trackInfoTask != null) {
            Audio203481.this.trackInfoTask.cancel(true);
            Audio203481.this.trackInfoTask = null;
            Audio203481.this.trackInfoItem = null;
            Audio203481.this.removeDialog(3);
          }
        }
      });
      break;
    }
    default:
      localDialog = super.onCreateDialog(id);
      break;
    }
    return localDialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater localMenuInflater = getMenuInflater();
    localMenuInflater.inflate(R.menu.audio_list_options_menu, menu);
    // With sharing enabled the share item is always shown as an action with its icon; otherwise it
    // is removed from the menu.
    if (this.shareActionEnabled) {
      MenuItem localMenuItem = menu.findItem(R.id.share);
      if (localMenuItem != null) {
        localMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (localMenuItem != null) {
          localMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          localMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // Refresh is kept only for expandable playlists, and a spinner deferred by
    // startRefreshAnimation starts now that the item exists.
    if (this.needRefreshAction) {
      this.refreshItem = menu.findItem(R.id.refresh);
      if (this.startProgressWhenReady)
        startRefreshAnimation();
    } else {
      this.refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(localMenuInflater, menu, false);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // cancel(true) may interrupt the loader's thread. The service reference is dropped here
    // because the binding itself was already undone in onStop.
    if (this.trackInfoTask != null) {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.trackInfoItem = null;
    this.service = null;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int handled;
    // handled is 1 when the item is handled here; 0 lets super also handle it. The shuffle items
    // deliberately return 0.
    switch (item.getItemId()) {
    case R.id.share: {
      String shareText = "";
      // Share text comes from the service's now-playing text, skipping the no_track placeholder,
      // followed by the uri for a remote item. For example, text "T" and remote uri U give the
      // listening_to text for "T", then " U". Without a service track, the local current item is
      // used through getNowPlayingText.
      if ((this.service != null) && (this.service.hasTrack())) {
        String nowPlayingText = this.service.getNowPlayingText();
        if ((nowPlayingText != null) && (nowPlayingText.length() > 0) && (!nowPlayingText.equals(getString(R.string.no_track))))
          shareText = getString(R.string.listening_to, nowPlayingText);
        AudioItem localAudioItem = this.service.getCurrentItem();
        if ((localAudioItem != null) && (localAudioItem.isRemote())) {
          if (shareText.length() > 0)
            shareText = shareText + " ";
          shareText = shareText + localAudioItem.uri;
        }
      } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
        shareText = getNowPlayingText(this.playlist.getCurrentItem());
      }
      String text = shareText.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId)) : shareText;
      Intent localIntent = new Intent("android.intent.action.SEND");
      localIntent.setType("text/plain");
      localIntent.putExtra("android.intent.extra.TEXT", text);
      startActivity(localIntent);
      handled = 1;
      break;
    }
    case R.id.stop:
      if (this.service != null)
        startService(new Intent(this.service.getStopAction(), null, this, this.service.getClass()));
      handled = 1;
      break;
    case R.id.refresh:
      // The scroll position is saved before expanding, so setupRecyclerView can scroll back to it
      // when the new list arrives.
      saveListState();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      handled = 1;
      break;
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = 0;
      break;
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = 0;
      break;
    case R.id.repeat_mode_off:
      // Each repeat item takes effect only when a playlist exists; otherwise super gets the item.
      if (this.playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = 1;
        break;
      }
      handled = 0;
      break;
    case R.id.repeat_mode_single:
      if (this.playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = 1;
        break;
      }
      handled = 0;
      break;
    case R.id.repeat_mode_all:
      if (this.playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = 1;
        break;
      }
      handled = 0;
      break;
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = 1;
      break;
    default:
      handled = 0;
      break;
    }
    return (handled != 0) || (super.onOptionsItemSelected(item));
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The list position is saved every time the activity leaves the foreground, so
    // setupRecyclerView can restore it.
    saveListState();
    this.retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      // Fills the info dialog from the trackInfo* fields. Each optional section (heading, line and
      // text) is shown only when its text is non-empty; otherwise it is set to GONE, so no
      // empty heading remains. fillTrackInfo (stream info) sets artist, album and year to "", so
      // those sections stay hidden for a stream; Audio203481TrackInfoListener fills them from a
      // file's tags.
      if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
        TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          // A missing or empty title shows the track_has_no_title text instead.
          if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0))
            titleText.setText(this.trackInfoTitle);
          else
            titleText.setText(getString(R.string.track_has_no_title));
        }
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
          if (artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null)
            artistLine.setVisibility(View.VISIBLE);
          if (artistText != null) {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null)
            artistHeading.setVisibility(View.GONE);
          if (artistLine != null)
            artistLine.setVisibility(View.GONE);
          if (artistText != null)
            artistText.setVisibility(View.GONE);
        }
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
          if (albumHeading != null)
            albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null)
            albumLine.setVisibility(View.VISIBLE);
          if (albumText != null) {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null)
            albumHeading.setVisibility(View.GONE);
          if (albumLine != null)
            albumLine.setVisibility(View.GONE);
          if (albumText != null)
            albumText.setVisibility(View.GONE);
        }
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
          if (yearHeading != null)
            yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null)
            yearLine.setVisibility(View.VISIBLE);
          if (yearText != null) {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null)
            yearHeading.setVisibility(View.GONE);
          if (yearLine != null)
            yearLine.setVisibility(View.GONE);
          if (yearText != null)
            yearText.setVisibility(View.GONE);
        }
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastText != null) {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.GONE);
          if (shoutcastText != null)
            shoutcastText.setVisibility(View.GONE);
        }
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionText != null) {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // The saved scroll offset is reapplied only when a description is shown.
            final ScrollView localScrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if (localScrollView != null) {
              // restore the scroll position once the dialog has been laid out
              localScrollView.post(new Runnable() {
                @Override
                public final void run() {
                  localScrollView.scrollTo(0, Audio203481.this.trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.GONE);
          if (descriptionText != null)
            descriptionText.setVisibility(View.GONE);
        }
      }
    } else if (id == 3) {
      // Starts the track-info load for trackInfoItem. A stream's listener
      // (Audio203481LoadListener) passes the result to showTrackInfo, an asset's or file's
      // (Audio203481TrackInfoListener) fills the tag rows; either replaces this progress dialog
      // with the info dialog.
      final AudioItem localAudioItem = this.trackInfoItem;
      if (localAudioItem != null) {
        if (localAudioItem.type.isLive()) {
          // A uri equal to lastBadHtml shows empty stream info at once, without a network load.
          if (isNewTrackInfo(localAudioItem.uri)) {
            this.trackInfoItem = localAudioItem;
            TrackLoader localStreamInfoTask = new TrackLoader(new Audio203481LoadListener(this, localAudioItem));
            this.trackInfoTask = localStreamInfoTask;
            // The loader runs as an AsyncTask with the uri as its single argument.
            localStreamInfoTask.execute(new String[] { localAudioItem.uri });
          } else {
            showTrackInfo(localAudioItem, TrackInfo2.empty());
          }
        } else {
          this.trackInfoItem = localAudioItem;
          if (localAudioItem.isAsset()) {
            AssetTrackInfoTask localAssetTrackInfoTask = new AssetTrackInfoTask(new Audio203481TrackInfoListener(this, localAudioItem));
            this.trackInfoTask = localAssetTrackInfoTask;
            try {
              String fileName = localAudioItem.uri;
              String folder = this.playlist != null ? this.playlist.folder : null;
              // The asset path is folder + "/" + uri when a folder is set. For example,
              // folder "sounds" and uri "a.mp3" give "sounds/a.mp3". Without a folder, the uri is
              // used alone.
              String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + fileName : fileName;
              localAssetTrackInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            } catch (IOException localIOException) {
              // If the asset cannot be opened, the pending state is cleared and the progress
              // dialog is removed on a later turn of the handler.
              localIOException.printStackTrace();
              this.trackInfoTask = null;
              this.trackInfoItem = null;
              if (this.handler != null) {
                this.handler.post(new Runnable() {
                  @Override
                  public final void run() {
                    Audio203481.this.removeDialog(3);
                  }
                });
              }
            }
          } else {
            // Any other non-live item is read by a FileMetadataTask from its uri.
            FileMetadataTask localRemoteTrackInfoTask = new FileMetadataTask(new Audio203481TrackInfoListener(this, localAudioItem));
            this.trackInfoTask = localRemoteTrackInfoTask;
            localRemoteTrackInfoTask.execute(new String[] { localAudioItem.uri });
          }
        }
      } else if (this.handler != null) {
        // With no pending item, the progress dialog is removed right away, on the next handler
        // turn.
        this.handler.post(new Runnable() {
          @Override
          public final void run() {
            Audio203481.this.removeDialog(3);
          }
        });
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Each time the menu opens, the shuffle and repeat submenu entries matching the stored modes
    // are checked.
    MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenuItem != null) {
      SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
      if (shuffleMenu != null) {
        MenuItem checkedItem = shuffleMenu.findItem(getStoredShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null)
          checkedItem.setChecked(true);
      }
    }
    MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
    if (repeatMenuItem != null) {
      SubMenu repeatMenu = repeatMenuItem.getSubMenu();
      if (repeatMenu != null) {
        int repeatId;
        switch (getStoredRepeatMode()) {
        case OFF:
          repeatId = R.id.repeat_mode_off;
          break;
        case ONE_TRACK:
          repeatId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          repeatId = R.id.repeat_mode_all;
          break;
        default:
          repeatId = R.id.repeat_mode_off;
          break;
        }
        MenuItem repeatItem = repeatMenu.findItem(repeatId);
        if (repeatItem != null)
          repeatItem.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Codes 1 to 3 come from setSoundWithPermission. An empty result array counts as denied. The
   * pending pair is cleared for every code, including unrelated ones.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
    case 1:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        applySound(this.pendingItemIndex, 1);
      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        applySound(this.pendingItemIndex, 2);
      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        applySound(this.pendingItemIndex, 4);
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    this.pendingRequestCode = -1;
    this.pendingItemIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists refresh on restart. EXPANDED expands again, SAVED reloads with a
    // one-day age, and any other status does nothing.
    if (this.playlistExpandable) {
      AdManager.resume();
      PlaylistStatus localPlaylistStatus = Audio203481_PlaylistManager.getStatus(this);
      if (localPlaylistStatus == PlaylistStatus.EXPANDED)
        expandPlaylist();
      else if (localPlaylistStatus == PlaylistStatus.SAVED)
        loadPlaylist(86400000L);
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
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The item is saved only when a load is pending; otherwise getParcelable in onCreate returns
    // null, and no progress dialog is assumed.
    if (this.trackInfoItem != null)
      outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The scroll offset is read from the live scroll view only while the info dialog is showing.
    if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
      View localView = this.trackInfoView.findViewById(R.id.scrollview);
      if (localView != null) {
        this.trackInfoScrollY = localView.getScrollY();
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
    outState.putInt("PendingRequestCode", this.pendingRequestCode);
    outState.putInt("PendingItemIndex", this.pendingItemIndex);
  }

  /**
   * Reads the default play mode and binds AudioService with the START action and player type 0.
   * BIND_AUTO_CREATE creates the service if needed. It registers each receiver that is not already
   * registered and sets up the seek bar, which a successful bind later repeats in
   * onServiceConnected.
   */
  @Override
  protected void onStart() {
    super.onStart();
    this.sourceMode = PodcastPreferences.getDefaultPlayMode(this);
    // Binding is skipped while a bind started by playTrackAt is still pending.
    if ((!this.serviceBound) && (!this.serviceBinding)) {
      this.serviceBinding = true;
      Intent localIntent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.audio.action.START", null, this, AudioService.class);
      localIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.PLAYER_TYPE", 0);
      bindService(localIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (this.audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.STATE_CHANGED");
      filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.POSITION_CHANGED");
      filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.TRACK_CHANGED");
      filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null)
        registerReceiver(this.audioServiceReceiver, filter);
    }
    if (this.setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null)
        registerReceiver(this.setRingtoneReceiver, filter);
    }
    if (this.playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203481.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203481.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203481.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203481.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null)
        registerReceiver(this.playlistManagerReceiver, filter);
    }
    setupSeekBar();
  }

  /**
   * Saves an expandable playlist unless a save is already running, cancels the cache task, undoes
   * the binding, stops the blink, unregisters all three receivers, drops cached views and stops
   * the spinner. Everything onStart set up is taken down here.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if ((this.playlistExpandable) && (!Audio203481_PlaylistManager.isSaving(this)))
      sendSaveRequest();
    if (this.cacheUpdateTask != null) {
      this.cacheUpdateTask.cancel(true);
      this.cacheUpdateTask = null;
    }
    // A completed or still pending bind is undone, and serviceBinding is cleared with it.
    if ((this.serviceBound) || (this.serviceBinding)) {
      unbindService(this.playerConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
    }
    // onServiceConnected starts the blink again while the service stays paused.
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
    // Clearing these makes the next setTrackTitle and setupSeekBar look the views up again.
    this.trackTitleView = null;
    this.seekBar = null;
    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    // A background of -1 keeps the current bar colour; the text colour goes to applyTheme, where
    // -1 again means the theme colour.
    if (backgroundColor != -1) {
      this.toolbarColor = backgroundColor;
      LinearLayout localLinearLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (localLinearLayout != null)
        localLinearLayout.setBackgroundColor(this.toolbarColor);
    }
    applyTheme(textColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    // audio_main holds the music_controls stub, the recycler and the ad container looked up in
    // onCreate.
    setContentView(R.layout.audio_main);
  }

  /**
   * The activity's playlist. onServiceConnected may replace it with the service's instance when
   * both describe the same list, so both sides then change one object.
   */
  private Playlist playlist;
  /**
   * Set in onServiceConnected and cleared only in onDestroy; a disconnect leaves the reference in
   * place.
   */
  private AudioService service;
  private boolean serviceBound = false;
  private AudioCacheService cacheService;
  private boolean cacheBound;

  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
      // The binder is a ServiceBinder whose serviceReference yields the running AudioService.
      Audio203481.this.service = (AudioService)((ServiceBinder)binder).serviceReference.get();
      Audio203481.this.serviceBound = true;
      Audio203481.this.setupSeekBar();
      // The current-time text blinks while playback of this playlist is paused.
      if ((Audio203481.this.service.getState() == AudioService.PlaybackState.Paused) && (Audio203481.this.isPlayingPlaylist()))
        Audio203481.this.startBlinking();
      if ((Audio203481.this.playlist != null) && (Audio203481.this.service != null)) {
        Playlist servicePlaylist = Audio203481.this.service.getPlaylist();
        // When the service holds a non-empty list that isSameAs this one, the activity adopts the
        // service's instance and points the adapter at it. A service with no list or an empty one
        // gets this playlist. A service holding a different list is left alone.
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
          if (Audio203481.this.playlist.isSameAs(servicePlaylist)) {
            Audio203481.this.playlist = servicePlaylist;
            Audio203481.this.service.startIndex = 0;
            Audio203481.this.service.setAutoPlay(false);

            AudioListAdapter adapter = (AudioListAdapter)Audio203481.this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          Audio203481.this.service.setPlaylist(Audio203481.this.playlist);
          Audio203481.this.service.startIndex = 0;
          Audio203481.this.service.setAutoPlay(false);
        }
        // The same first-start rule as in setupRecyclerView: auto-play track 0 when the service is
        // stopped, or paused on another list.
        if (Audio203481.this.firstStart) {
          boolean sameList = (servicePlaylist != null) && (Audio203481.this.playlist.isSameAs(servicePlaylist));
          if ((Audio203481.this.service.isStopped()) || ((Audio203481.this.service.isPaused()) && (!sameList)))
            Audio203481.this.playTrackAt(0);
          Audio203481.this.firstStart = false;
        }
      }
      Audio203481.this.updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared; service keeps its reference until onDestroy.
      Audio203481.this.serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
      Audio203481.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
      Audio203481.this.cacheBound = true;
      // On connect, the cache service switches to this activity's cache file.
      Audio203481.this.cacheService.switchCache("Audio203481_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      Audio203481.this.cacheBound = false;
      Audio203481.this.cacheStore = null;
    }
  };

  /**
   * Each run is one blink step; the controller decides when steps run.
   */
  private BlinkController blinkController = new BlinkController(new Runnable() {
    @Override
    public final void run() {
      if (Audio203481.this.currentTimeView != null) {
        // Alternates between VISIBLE and INVISIBLE. INVISIBLE keeps the text's space in the
        // layout.
        if (Audio203481.this.blinkVisible)
          Audio203481.this.currentTimeView.setVisibility(View.VISIBLE);
        else
          Audio203481.this.currentTimeView.setVisibility(View.INVISIBLE);
        Audio203481.this.blinkVisible = !Audio203481.this.blinkVisible;
      }
    }
  });
  /**
   * Polls the service position every second while playing and stops reposting once playback stops.
   * A position of -1 is passed to setProgress, which clamps it to 0, and the time text shows 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (Audio203481.this.service != null) {
        if (Audio203481.this.seekBar != null) {
          int position = Audio203481.this.service.getPosition();
          if (position != -1) {
            Audio203481.this.seekBar.setProgress(position);
            Audio203481.this.setCurrentTimeText(TimeFormatter.format(position));
          } else {
            Audio203481.this.seekBar.setProgress(position);
            Audio203481.this.setCurrentTimeText("0:00");
          }
          if (Audio203481.this.service.isPlaying()) {
            Audio203481.this.seekBar.postDelayed(Audio203481.this.progressUpdater, 1000L);
          }
        }
      }
    }
  };

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.RINGTONE_SET".equals(action)) {
        boolean error = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * PLAYLIST_LOADED adopts the manager's playlist with the stored modes, syncs it with the
   * service, shows it and saves it. PLAYLIST_NOT_LOADED falls back to expanding. PLAYLIST_EXPANDED
   * adopts the result and stops the spinner; expandPlaylist already asked the manager to save
   * after expanding. PLAYLIST_SAVED needs nothing, and ERROR stops the spinner only for
   * ERROR_EXPANDING.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      int syncService = 1;
      String action = intent.getAction();
      if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203481.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // The flag syncService stays 1 only when the service has no playlist or already holds this
        // one. It is computed before this.playlist is replaced below, so it compares against the
        // old playlist.
        if ((Audio203481.this.service == null)
            || ((Audio203481.this.service.getPlaylist() != null) && (!Audio203481.this.service.getPlaylist().isSameAs(Audio203481.this.playlist)))) {
          syncService = 0;
        }
        Playlist.RepeatMode localRepeatMode = Audio203481.this.getStoredRepeatMode();
        Playlist.ShuffleMode localShuffleMode = Audio203481.this.getStoredShuffleMode();
        Playlist newPlaylist = Audio203481_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          Audio203481.this.playlist = newPlaylist;
          Audio203481.this.playlist.repeatMode = localRepeatMode;
          Audio203481.this.playlist.shuffleMode = localShuffleMode;
          Audio203481.this.syncServicePlaylist(Audio203481.this.playlist);
          Audio203481.this.setupRecyclerView();
          Audio203481.this.updateModeIndicators();
          // The loaded list is written back, so the file holds the stored modes just applied.
          Audio203481.this.sendSaveRequest();
          if (syncService != 0) {
            // syncService is 1 here only when service was non-null, so this dereference cannot
            // reach a null service.
            Audio203481.this.service.setPlaylist(Audio203481.this.playlist);
            Audio203481.this.service.startIndex = 0;
          }
          Audio203481.this.setupSeekBar();
          // A service paused on this list makes the time text blink, as in onServiceConnected.
          if ((Audio203481.this.service != null) && (Audio203481.this.isPlayingPlaylist()) && (Audio203481.this.service.getState() == AudioService.PlaybackState.Paused))
            Audio203481.this.startBlinking();
        }
      } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        Audio203481.this.expandPlaylist();
      } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203481.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same rule as for PLAYLIST_LOADED: computed before this.playlist is replaced.
        if ((Audio203481.this.service == null)
            || ((Audio203481.this.service.getPlaylist() != null) && (!Audio203481.this.service.getPlaylist().isSameAs(Audio203481.this.playlist)))) {
          syncService = 0;
        }
        Playlist.RepeatMode localRepeatMode = Audio203481.this.getStoredRepeatMode();
        Playlist.ShuffleMode localShuffleMode = Audio203481.this.getStoredShuffleMode();
        Playlist newPlaylist = Audio203481_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          Audio203481.this.playlist = newPlaylist;
          Audio203481.this.playlist.repeatMode = localRepeatMode;
          Audio203481.this.playlist.shuffleMode = localShuffleMode;
          Audio203481.this.syncServicePlaylist(Audio203481.this.playlist);
          Audio203481.this.setupRecyclerView();
          Audio203481.this.updateModeIndicators();
          if (syncService != 0) {
            Audio203481.this.service.setPlaylist(Audio203481.this.playlist);
            Audio203481.this.service.startIndex = 0;
          }
        }
        Audio203481.this.stopRefreshAnimation();
      } else if ((!"com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203481.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
          && ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203481.PlaylistManager.broadcast.ERROR".equals(action))) {
        String status = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.STATUS");
        if (status != null) {
          // PlaylistStatus.valueOf throws for a status name that is not a constant.
          switch (PlaylistStatus.valueOf(status)) {
          case ERROR_EXPANDING:
            Audio203481.this.stopRefreshAnimation();
            break;
          default:
            break;
          }
        }
      }
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Every broadcast is ignored unless the service plays this activity's playlist, so another
      // list's playback never changes this screen.
      if (Audio203481.this.isPlayingPlaylist()) {
        if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.STATE_CHANGED".equals(action)) {
          String state = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.STATE");
          intent.getIntExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.PLAYER_TYPE", 0);
          switch (AudioService.PlaybackState.valueOf(state)) {
          // Preparing shows the service's title and the pause button, stops the blink and resets
          // progress to 0:00.
          case Preparing:
            if (Audio203481.this.service != null)
              Audio203481.this.setTrackTitle(Audio203481.this.service.getNowPlayingText());
            Audio203481.this.updatePlayPauseButtons(true);
            Audio203481.this.stopBlinking();
            if (Audio203481.this.seekBar != null)
              Audio203481.this.seekBar.setProgress(0);
            Audio203481.this.setCurrentTimeText("0:00");
            break;
          case Stopped:
            // Stopped resets progress, shows play and blanks the title unless it is the no_track
            // text.
            Audio203481.this.resetProgress();
            Audio203481.this.updatePlayPauseButtons(false);
            Audio203481.this.stopBlinking();
            if ((Audio203481.this.statusText != null) && (!Audio203481.this.statusText.equals(Audio203481.this.getString(R.string.no_track))))
              Audio203481.this.setTrackTitle("");
            break;
          case Playing:
            // Playing calls setupSeekBar, which resets the maximum for the new track and restarts
            // the progress loop.
            Audio203481.this.setupSeekBar();
            Audio203481.this.updatePlayPauseButtons(true);
            Audio203481.this.stopBlinking();
            break;
          case Paused:
            Audio203481.this.updatePlayPauseButtons(false);
            Audio203481.this.startBlinking();
            break;
          default:
            break;
          }
          // Rows are redrawn after any state change so each row's playing mark follows the
          // service.
          RecyclerView.Adapter localAdapter = Audio203481.this.recyclerView.getAdapter();
          if (localAdapter != null)
            localAdapter.notifyDataSetChanged();
        } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.POSITION_CHANGED".equals(action)) {
          if (Audio203481.this.seekBar != null) {
            // The bar follows SEEK_POSITION, which counts as 0 when the extra is missing.
            int position = intent.getIntExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.SEEK_POSITION", 0);
            Audio203481.this.seekBar.setProgress(position);
            Audio203481.this.setCurrentTimeText(TimeFormatter.format(position));
          }
        } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String nowPlayingText = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.NOW_PLAYING_TEXT");

          // An empty or missing text becomes the no_track string. While stopped with a real title
          // showing, the new text is blanked instead.
          if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
            if ((Audio203481.this.service != null) && (Audio203481.this.service.getState() == AudioService.PlaybackState.Stopped)
                && (Audio203481.this.statusText != null)
                && (!Audio203481.this.statusText.equals(Audio203481.this.getString(R.string.no_track)))) {
              nowPlayingText = "";
            }
          } else {
            nowPlayingText = Audio203481.this.getString(R.string.no_track);
          }
          Audio203481.this.setTrackTitle(nowPlayingText);
        } else if ((!"com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.TRACK_CHANGED".equals(action))
            && ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.ERROR".equals(action))) {
          // An error broadcast replaces the title with its message, when one is present.
          String errorMessage = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.ERROR_MESSAGE");
          if (errorMessage != null)
            Audio203481.this.setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Runs in the background to bring each playlist item's cache entry in line with the current
   * files and playback. It returns whether anything changed, so onPostExecute redraws the rows on
   * the main thread.
   */
  final class CacheUpdateTask extends AsyncTask
  {
    Audio203481 activity;

    @Override
    protected final Object doInBackground(Object[] params)
    {
      boolean changed;
      if ((this.activity.playlist != null) && (this.activity.cacheService != null)) {
        boolean cachingEnabled = CachePolicy.isCachingEnabled();
        boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
        if (this.activity.service != null) {
          boolean sameList = this.activity.playlist.isSameAs(this.activity.service.getPlaylist());
          // With another list in the service, the current item is AudioItem.empty(), so
          // isCurrentTrack compares each row against an empty item.
          AudioItem currentItem = sameList ? this.activity.service.getCurrentItem() : AudioItem.empty();
          int count = this.activity.playlist.size();
          changed = false;
          // Each pass checks isCancelled, so a cancel from onStop ends the loop early.
          for (int i = 0; (i < count) && (!isCancelled()); i++) {
            AudioItem playlistItem = this.activity.playlist.getItem(i);
            if (playlistItem != null) {
              String uri = playlistItem.uri;
              boolean isCurrentTrack = playlistItem.isSameTrack(currentItem);
              if (this.activity.cacheService.isAvailable(uri)) {
                CacheItem localCacheItem = this.activity.cacheService.getItem(uri);
                // drop cache entries whose file is gone or that caching no longer allows
                if ((localCacheItem.complete) && (!(cachingEnabled && this.activity.isCachedFilePresent(uri)))) {
                  this.activity.cacheService.setComplete(uri, false);
                  changed = true;
                }
                CacheItem.CacheState localCacheState = localCacheItem.state;
                // With auto-download on, a QUEUED entry for a downloadable, non-live item starts
                // downloading. Otherwise, a PLAYING or STREAMING mark on anything but the
                // service's current track in this list becomes STOPPED.
                if ((autoDownload) && (localCacheState == CacheItem.CacheState.QUEUED)) {
                  if ((playlistItem.isDownloadable()) && (!playlistItem.type.isLive()))
                    this.activity.cacheService.download(playlistItem.uri, false, false);
                } else if (((localCacheState == CacheItem.CacheState.PLAYING) || (localCacheState == CacheItem.CacheState.STREAMING)) && ((!sameList) || (!isCurrentTrack))) {
                  this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track of this list gets STREAMING or PLAYING while playing, depending
              // on isStreaming, or PAUSED while paused; a stopped service changes nothing.
              if ((sameList) && (isCurrentTrack)) {
                if (this.activity.service.isPlaying()) {
                  if (this.activity.service.isStreaming()) {
                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                    changed = true;
                  } else {
                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                } else if (this.activity.service.isPaused()) {
                  this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without a service, only the completeness check runs: a complete entry becomes
          // incomplete when caching is off or its file is gone.
          int count = this.activity.playlist.size();
          changed = false;
          for (int i = 0; (i < count) && (!isCancelled()); i++) {
            AudioItem localAudioItem = this.activity.playlist.getItem(i);
            if (localAudioItem != null) {
              String uri = localAudioItem.uri;
              if ((this.activity.cacheService.isAvailable(uri)) && (this.activity.cacheService.getItem(uri).complete)
                  && (!(cachingEnabled && this.activity.isCachedFilePresent(uri)))) {
                this.activity.cacheService.setComplete(uri, false);
                changed = true;
              }
            }
          }
        }
      } else {
        if (this.activity.playlist != null) {
          AudioCacheService localAudioCacheService = this.activity.cacheService;
        }
        changed = false;
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean)result;
      // The rows are redrawn only when the task was not cancelled, something changed and a
      // RecyclerView exists.
      if ((!isCancelled()) && (changed.booleanValue()) && (this.activity.recyclerView != null)) {
        RecyclerView.Adapter localAdapter = this.activity.recyclerView.getAdapter();

        if (localAdapter != null)
          localAdapter.notifyDataSetChanged();
      }
    }

    @Override
    protected final void onCancelled()
    {
    }
  }
}
