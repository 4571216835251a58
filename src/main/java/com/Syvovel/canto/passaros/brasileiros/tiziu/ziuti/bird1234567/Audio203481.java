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

public class Audio203481 extends AndromoActivity
  implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.OnItemContextMenuListener {
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * -1 means no request is pending. It is always set and cleared together with pendingItemIndex.
   */
  private int pendingRequestCode = -1;
  private int pendingItemIndex = -1;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private int toolbarColor;
  private boolean firstStart;
  /**
   * True while the info dialog is open; saved across recreation.
   */
  boolean showingTrackInfo;
  private boolean retainingInstance;
  private boolean serviceBinding = false;
  private MenuItem refreshItem;
  /**
   * Set when the refresh animation is requested before the menu item exists.
   */
  private boolean startProgressWhenReady;
  private boolean needRefreshAction;
  private static boolean sEnabled;
  private String statusText;
  private TextView totalTimeView;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private Toast toast = null;
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;
  private static AndromoActivity.ParentChecker parentChecker;
  private boolean blinkVisible = false;
  private SeekBar seekBar;

  private final Handler handler = new Handler();

  /**
   * -1 until onCreate resolves it.
   */
  int appNameId = -1;

  private boolean playlistExpandable;
  private View trackInfoView;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Non-null while a track-info load is pending.
   */
  AudioItem trackInfoItem;
  volatile String lastBadHtml;
  TrackInfoLoader trackInfoTask;
  /**
   * -1 until onCreate reads the display rotation.
   */
  private int displayRotation = -1;

  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private CacheUpdateTask cacheUpdateTask;
  private AudioCacheStore cacheStatusListener;
  private PlayerType sourceMode = PlayerType.STREAM;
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
   * Yields "audio_event".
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
  private String getNowPlayingText(AudioItem paramAudioItem) {
    String str1;
    if (paramAudioItem != null) {
      str1 = paramAudioItem.title;
      if ((str1 != null) && (str1.length() > 0)) {
        String str5 = paramAudioItem.artist;
        String str6 = paramAudioItem.album;
        String str7 = paramAudioItem.year;
        boolean bool1 = (str5 != null) && (str5.length() > 0);
        boolean bool2 = (str6 != null) && (str6.length() > 0);
        boolean bool3 = (str7 != null) && (str7.length() > 0);
        if (bool1 || bool2 || bool3) {
          String str2 = str1 + " (";
          if (bool1) {
            str2 = str2 + str5;
            if (bool2) {
              str2 = str2 + ", " + str6;
            }
            if (bool3) {
              str2 = str2 + ", " + str7;
            }
          } else if (bool2) {
            str2 = str2 + str6;
            if (bool3) {
              str2 = str2 + ", " + str7;
            }
          } else if (bool3) {
            str2 = str2 + str7;
          }
          str1 = str2 + ")";
        }
        if (paramAudioItem.isRemote()) {
          if (str1.length() > 0) {
            str1 = str1 + " ";
          }
          str1 = str1 + paramAudioItem.uri;
        }
      } else {
        String str4 = paramAudioItem.uri;
        if ((str4 != null) && (str4.length() > 0)) {
          str1 = paramAudioItem.uri;
        } else {
          str1 = "";
        }
      }
    } else {
      str1 = "";
    }
    return str1.length() == 0 ? "" : getString(R.string.listening_to, str1);
  }

  /**
   * The mode is applied to this activity's playlist first, so the service's playlist can take over
   * the same order. The mode is then persisted under PLAYLIST_MODE, and the message is shown when
   * one is given.
   */
  private void setShuffleMode(Playlist.ShuffleMode paramShuffleMode, String paramString) {
    if (this.playlist != null) {
      this.playlist.shuffleMode = paramShuffleMode;
      if (paramShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }
    Playlist localPlaylist1;
    if (this.service != null) {
      localPlaylist1 = this.service.getPlaylist();
    } else {
      localPlaylist1 = null;
    }
    if (localPlaylist1 != null) {
      localPlaylist1.shuffleMode = paramShuffleMode;
      // reshuffle unless it is this activity's own playlist, whose order was just drawn
      if ((paramShuffleMode == Playlist.ShuffleMode.SHUFFLE)
          && ((this.playlist == null) || (!localPlaylist1.equals(this.playlist)))) {
        localPlaylist1.shuffle();
      }
    }
    updateShuffleIndicator(paramShuffleMode);
    // This is the same file and key that getStoredShuffleMode reads. commit() writes
    // synchronously, so the next read sees the new value.
    SharedPreferences localSharedPreferences = getSharedPreferences("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioActivity", 0);
    if (localSharedPreferences != null) {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null) {
        localEditor.putString("PLAYLIST_MODE", paramShuffleMode.name());
        localEditor.commit();
      }
    }
    if ((paramString != null) && (paramString.length() > 0)) {
      showToast(paramString);
    }
  }

  /**
   * The service, this activity's playlist, the indicator and the REPEAT_MODE preference are all
   * updated, so they always agree. A null or empty message shows no toast.
   */
  private void setRepeatMode(Playlist.RepeatMode paramRepeatMode, String paramString) {
    if (this.service != null) {
      this.service.setRepeatMode(paramRepeatMode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = paramRepeatMode;
    }
    updateRepeatIndicator(paramRepeatMode);
    SharedPreferences localSharedPreferences = getSharedPreferences("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioActivity", 0);
    if (localSharedPreferences != null) {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null) {
        localEditor.putString("REPEAT_MODE", paramRepeatMode.name());
        localEditor.commit();
      }
    }
    if ((paramString != null) && (paramString.length() > 0)) {
      showToast(paramString);
    }
  }

  /**
   * paramInt -1 means the active color comes from the toolbar theme; any other value is used as
   * the color directly. If there is no toolbar theme, a -1 call keeps the previous activeColor.
   * The inactive color used for the shuffle and repeat indicators falls back to the active color.
   */
  private void applyTheme(int paramInt) {
    if (paramInt == -1) {
      int i = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (i != 0) {
        this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, i));
      }
    } else {
      this.activeColor = paramInt;
    }
    this.inactiveColor = this.activeColor;
    int j = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (j != 0) {
      this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, j), this.activeColor);
    }
    ImageView localImageView1 = (ImageView)findViewById(R.id.play);
    if (localImageView1 != null) {
      localImageView1.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView localImageView2 = (ImageView)findViewById(R.id.pause);
    if (localImageView2 != null) {
      localImageView2.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView localTextView1 = (TextView)findViewById(R.id.track_title);
    if (localTextView1 != null) {
      localTextView1.setTextColor(this.activeColor);
    }
    TextView localTextView2 = (TextView)findViewById(R.id.time_current);
    if (localTextView2 != null) {
      localTextView2.setTextColor(this.activeColor);
    }
    ImageView localImageView3 = (ImageView)findViewById(R.id.prev);
    if (localImageView3 != null) {
      localImageView3.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView localImageView4 = (ImageView)findViewById(R.id.next);
    if (localImageView4 != null) {
      localImageView4.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView localImageView5 = (ImageView)findViewById(R.id.indicator_shuffle);
    if (localImageView5 != null) {
      localImageView5.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView localImageView6 = (ImageView)findViewById(R.id.indicator_repeat);
    if (localImageView6 != null) {
      localImageView6.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    TextView localTextView3 = (TextView)findViewById(R.id.time_total);
    if (localTextView3 != null) {
      localTextView3.setTextColor(this.activeColor);
    }
  }

  /**
   * The playlist travels through a static field of the manager. The file name matches the one used
   * by loadPlaylist and expandPlaylist, so all three work on one file.
   */
  private void sendSaveRequest() {
    Intent localIntent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203481.PlaylistManager.action.SAVE", null, this, Audio203481_PlaylistManager.class);
    localIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME", "Audio203481_playlist.json");
    Audio203481_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(localIntent);
  }

  /**
   * If the refresh menu item does not exist yet, the request is recorded instead.
   * onCreateOptionsMenu replays it once the item exists, and the flag survives recreation through
   * the saved state.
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
   * Also drops a start that is still deferred.
   */
  void stopRefreshAnimation() {
    if (this.refreshItem != null)
      android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, (View) null);
    this.startProgressWhenReady = false;
  }

  /**
   * Phone type 0 (PHONE_TYPE_NONE) means no telephony. A missing TelephonyManager counts as having
   * telephony.
   */
  private boolean hasTelephony() {
    TelephonyManager localTelephonyManager = (TelephonyManager)getSystemService("phone");
    return (localTelephonyManager == null) || (localTelephonyManager.getPhoneType() != 0);
  }

  /**
   * Before API 23 there is no runtime check, so this is always true.
   */
  private boolean canWriteSettings() {
    boolean bool = true;
    if (Build.VERSION.SDK_INT >= 23) {
      bool = Settings.System.canWrite(this);
    }
    return bool;
  }

  /**
   * Remembers the request and the item index, then opens the system write-settings screen on the
   * positive button (-1). The result comes back to onActivityResult as request code 50. The
   * negative button, any other button and cancelling all clear the pending pair.
   */
  private void requestWriteSettingsPermission(int paramInt1, int paramInt2) {
    this.pendingRequestCode = paramInt1;
    this.pendingItemIndex = paramInt2;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
        switch (paramAnonymousInt) {
        case -2:
          Audio203481.this.pendingRequestCode = -1;
          Audio203481.this.pendingItemIndex = -1;
          break;
        case -1:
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
      public final void onCancel(DialogInterface paramAnonymousDialogInterface) {
        Audio203481.this.pendingRequestCode = -1;
        Audio203481.this.pendingItemIndex = -1;
      }
    });
  }

  private void showPermissionDialog(String paramString, DialogInterface.OnClickListener paramOnClickListener, DialogInterface.OnCancelListener paramOnCancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(paramString).setPositiveButton(android.R.string.ok, paramOnClickListener).setNegativeButton(android.R.string.cancel, paramOnClickListener).setOnCancelListener(paramOnCancelListener).create().show();
  }

  /**
   * A single toast is reused, so a new message replaces the one currently showing.
   */
  private void showToast(String paramString) {
    if ((paramString != null) && (paramString.length() > 0)) {
      if (this.toast == null)
        this.toast = Toast.makeText(this, "", 0);
      if (this.toast != null) {
        this.toast.setText(paramString);
        this.toast.show();
      }
    }
  }

  /**
   * Takes sound types 1, 2 and 4, not request codes. Any other value throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int paramInt) {
    switch (paramInt) {
    case 1:
      return getString(R.string.ringtone);
    case 2:
      return getString(R.string.notification_sound);
    case 4:
      return getString(R.string.alarm_sound);
    default:
      throw new IllegalArgumentException("Invalid type: " + paramInt);
    }
  }

  /**
   * Request codes 1, 2 and 3 (ringtone, notification, alarm) map to sound types 1, 2 and 4. The
   * request code is also used as the permission request code, so onRequestPermissionsResult can
   * map it back. The pending pair stays set while a request is outstanding.
   */
  private void setSoundWithPermission(int paramInt1, int paramInt2) {
    this.pendingRequestCode = paramInt1;
    this.pendingItemIndex = paramInt2;
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
            switch (paramAnonymousInt) {
            case -2:
              Audio203481.this.pendingRequestCode = -1;
              Audio203481.this.pendingItemIndex = -1;
              break;
            case -1:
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
          public final void onCancel(DialogInterface paramAnonymousDialogInterface) {
            Audio203481.this.pendingRequestCode = -1;
            Audio203481.this.pendingItemIndex = -1;
          }
        });
      } else {
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, paramInt1);
      }
    } else {
      // Code 3 maps to type 4. Codes outside 1 to 3 do nothing, but the pending pair is still
      // cleared.
      switch (paramInt1) {
      case 1:
        applySound(paramInt2, 1);
        break;
      case 2:
        applySound(paramInt2, 2);
        break;
      case 3:
        applySound(paramInt2, 4);
        break;
      default:
        break;
      }
      this.pendingRequestCode = -1;
      this.pendingItemIndex = -1;
    }
  }

  /**
   * The checks run in this order: external storage mounted, playlist present, index valid, item
   * not a live stream, and, for a ringtone, a device with telephony. SetRingtoneService then does
   * the work and broadcasts RINGTONE_SET or ERROR.
   */
  private void applySound(int paramInt1, int paramInt2) {
    if ("mounted".equals(Environment.getExternalStorageState())) {
      if (this.playlist != null) {
        AudioItem localAudioItem = null;
        if (this.playlist.isValidIndex(paramInt1))
          localAudioItem = this.playlist.getItem(paramInt1);
        if (localAudioItem != null) {
          if (localAudioItem.type.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(paramInt2)), 1).show();
          } else if ((!hasTelephony()) && (paramInt2 == 1)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
          } else {
            Intent localIntent = new Intent(this, SetRingtoneService.class);
            localIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.AUDIO_ITEM", localAudioItem);
            localIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            localIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.RINGTONE_TYPE", paramInt2);
            startService(localIntent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, 1).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(paramInt2)), 1).show();
    }
  }

  /**
   * Asks the manager service to build the playlist from the track resource arrays, which are
   * passed as resource ids. The shell playlist set here carries only the id, the modes and the
   * owner. The manager saves after expanding, and the outcome returns as PLAYLIST_EXPANDED or
   * ERROR.
   */
  private void expandPlaylist() {
    Intent localIntent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203481.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio203481_PlaylistManager.class);
    Playlist.PlaylistBuilder localPlaylistBuilder = new Playlist.PlaylistBuilder(this);
    // Must stay identical to the id used in onCreate.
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
   * paramLong is passed on as MAX_AGE_MILLISECS. Callers use 86400000 (24 × 60 × 60 × 1000, one
   * day) or 0. The reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long paramLong) {
    Intent localIntent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203481.PlaylistManager.action.LOAD", null, this, Audio203481_PlaylistManager.class);
    localIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME", "Audio203481_playlist.json");
    localIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.MAX_AGE_MILLISECS", paramLong);
    startService(localIntent);
  }

  /**
   * SHUFFLE is tinted with the active color; every other mode gets the inactive tint.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode paramShuffleMode) {
    ImageButton localImageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (localImageButton != null) {
      switch (paramShuffleMode) {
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
   * ONE_TRACK uses the repeat-one icon.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode paramRepeatMode) {
    ImageView localImageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (localImageView != null) {
      switch (paramRepeatMode) {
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

  private void setCurrentTimeText(String paramString) {
    if (this.currentTimeView == null)
      this.currentTimeView = ((TextView)findViewById(R.id.time_current));
    if (this.currentTimeView != null)
      this.currentTimeView.setText(paramString);
  }

  private void setTotalTimeText(String paramString) {
    if (this.totalTimeView == null)
      this.totalTimeView = ((TextView)findViewById(R.id.time_total));
    if (this.totalTimeView != null)
      this.totalTimeView.setText(paramString);
  }

  private void setTrackTitle(String paramString) {
    this.statusText = paramString;
    if (this.trackTitleView == null)
      this.trackTitleView = ((TextView)findViewById(R.id.track_title));
    if (this.trackTitleView != null)
      this.trackTitleView.setText(paramString);
  }

  /**
   * False for a null uri and for the uri stored in lastBadHtml.
   */
  private boolean isNewTrackInfo(String paramString) {
    return (paramString != null) && (!paramString.equals(this.lastBadHtml));
  }

  /**
   * Receives the loader's result. The pending-load state is cleared at once. The dialog work is
   * posted to handler, which was created with the activity, so it runs on that thread.
   */
  void showTrackInfo(final AudioItem paramAudioItem, final TrackInfo2 paramTrackInfo) {
    this.trackInfoTask = null;
    this.trackInfoItem = null;
    if (this.handler != null)
      this.handler.post(new Runnable() {
        @Override
        public final void run() {
          Audio203481.this.removeDialog(3);
          Audio203481.this.fillTrackInfo(paramAudioItem, paramTrackInfo);
          // A newly shown info dialog always opens scrolled to the top.
          Audio203481.this.trackInfoScrollY = 0;
          Audio203481.this.showingTrackInfo = true;
          Audio203481.this.showDialog(2);
          Audio203481.this.isNewTrackInfo(paramAudioItem.uri);
        }
      });
  }

  /**
   * Only real info fills the Shoutcast text. TrackInfo2.empty() is compared by reference and
   * counts as no info. With info, the title is the item title, two line separators, then the song
   * title, e.g. "Track", blank line, "Song".
   */
  private void fillTrackInfo(AudioItem paramAudioItem, TrackInfo2 paramTrackInfo) {
    if ((paramTrackInfo != null) && (paramTrackInfo != TrackInfo2.empty())) {
      String str1 = System.getProperty("line.separator");
      if (paramTrackInfo.getSongTitle().length() > 0) {
        this.trackInfoTitle = (paramAudioItem.title + str1 + str1 + paramTrackInfo.getSongTitle());
      } else {
        this.trackInfoTitle = paramAudioItem.title;
      }
      // Any nonzero online value reads as online.
      this.trackInfoShoutcast = new StringBuilder()
        .append(paramTrackInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
        .append(str1)
        .append(getString(R.string.metadata_current_listeners, Integer.valueOf(paramTrackInfo.currentListeners), Integer.valueOf(paramTrackInfo.uniqueListeners)))
        .append(str1)
        .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(paramTrackInfo.peakListeners)))
        .append(str1)
        .append(getString(R.string.metadata_max_listeners, Integer.valueOf(paramTrackInfo.maxListeners)))
        .append(str1)
        .append(getString(R.string.metadata_bitrate, Integer.valueOf(paramTrackInfo.bitrate)))
        .toString();
    } else {
      this.trackInfoTitle = paramAudioItem.title;
      this.trackInfoShoutcast = "";
    }
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = paramAudioItem.description;
  }

  /**
   * Returns the persisted repeat mode, or OFF when none was stored. The playlist and service
   * fallbacks below apply only when no preferences object is returned.
   */
  private Playlist.RepeatMode getStoredRepeatMode() {
    Playlist.RepeatMode localRepeatMode = null;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioActivity", 0);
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
   * Returns the persisted shuffle mode, or SEQUENTIAL when none was stored. The fallbacks apply
   * only when no preferences object is returned.
   */
  private Playlist.ShuffleMode getStoredShuffleMode() {
    Playlist.ShuffleMode localShuffleMode = null;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioActivity", 0);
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
   * own preferences. A result of -1 (no fully visible row, e.g. an empty list) is stored as 0.
   * setupRecyclerView reads listIndex back.
   */
  private void saveListState() {
    if (this.layoutManager != null) {
      int i = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (i == -1)
        i = 0;
      SharedPreferences localSharedPreferences = getPreferences(0);
      if (localSharedPreferences != null) {
        SharedPreferences.Editor localEditor = localSharedPreferences.edit();
        if (localEditor != null) {
          localEditor.putInt("listIndex", i);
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
   * The seek bar follows the service only while it plays this activity's playlist; otherwise the
   * bar is disabled. A position or duration of -1 shows "0:00".
   */
  private void setupSeekBar() {
    this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar != null) {
      if ((this.service != null) && (isPlayingPlaylist())) {
        this.seekBar.setEnabled(true);
        if (this.service.hasTrack()) {
          this.seekBar.setMax(this.service.getDuration());
          // The title is set only when no title view is cached. playTrackAt and onStop drop the
          // cache to force a refresh.
          if (this.trackTitleView == null)
            setTrackTitle(this.service.getNowPlayingText());
          int i = this.service.getPosition();
          if (i != -1) {
            this.seekBar.setProgress(i);
            setCurrentTimeText(TimeFormatter.format(i));
          } else {
            this.seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int j = this.service.getDuration();
          if (j != -1) {
            setTotalTimeText(TimeFormatter.format(j));
          } else {
            setTotalTimeText("0:00");
          }
          // The once-per-second updater is started only while playing.
          if (this.service.isPlaying())
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
        } else {
          this.seekBar.setProgress(0);
        }
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar paramAnonymousSeekBar, int paramAnonymousInt, boolean paramAnonymousBoolean) {
            // Only drags by the user seek. Programmatic setProgress calls also reach this listener
            // and must not seek.
            if ((paramAnonymousBoolean) && (Audio203481.this.service != null)) {
              if (Audio203481.this.isPlayingPlaylist())
                Audio203481.this.service.seekTo(paramAnonymousInt);
              Audio203481.this.setCurrentTimeText(TimeFormatter.format(paramAnonymousInt));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar paramAnonymousSeekBar) {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar paramAnonymousSeekBar) {
          }
        });
        updatePlayPauseButtons(this.service.isPlaying());
      } else {
        this.seekBar.setEnabled(false);
      }
    }
  }

  /**
   * Exactly one of play and pause is visible (0 visible, 8 gone). Pause shows only while playing
   * this activity's playlist.
   */
  private void updatePlayPauseButtons(boolean paramBoolean) {
    boolean bool = paramBoolean && isPlayingPlaylist();
    if (this.playButton == null)
      this.playButton = ((ImageButton)findViewById(R.id.play));
    if (this.playButton != null) {
      if (bool)
        this.playButton.setVisibility(8);
      else
        this.playButton.setVisibility(0);
    }
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (this.pauseButton != null) {
      if (bool)
        this.pauseButton.setVisibility(0);
      else
        this.pauseButton.setVisibility(8);
    }
  }

  private boolean isPlayingPlaylist() {
    return (this.service != null) && (this.playlist != null) && (this.playlist.isSameAs(this.service.getPlaylist()));
  }

  /**
   * False when the cache service is not bound or the uri is null or empty.
   */
  private boolean isCachedFilePresent(String paramString) {
    return (this.cacheService != null) && (paramString != null) && (paramString.length() > 0)
      && new File(this.cacheService.getPath(paramString)).exists();
  }

  private void startBlinking() {
    if (this.blinkController != null)
      this.blinkController.start();
  }

  /**
   * Forces the time visible, since blinking may stop during its invisible phase.
   */
  private void stopBlinking() {
    if ((this.blinkController != null) && (this.currentTimeView != null)) {
      this.blinkController.stop();
      this.currentTimeView.setVisibility(0);
    }
  }

  private void resetProgress() {
    if (this.seekBar == null)
      this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar != null)
      this.seekBar.setProgress(0);
    setCurrentTimeText("0:00");
  }

  private void updateModeIndicators() {
    updateShuffleIndicator(getStoredShuffleMode());
    updateRepeatIndicator(getStoredRepeatMode());
  }

  // Hands the given playlist to the service, keeping the service's current track selected in it.
  private void syncServicePlaylist(Playlist paramPlaylist) {
    if ((this.service != null) && (paramPlaylist != null)) {
      Playlist localPlaylist = this.service.getPlaylist();
      if (localPlaylist != null) {
        // No remapping is needed when the service's playlist already equals this activity's
        // playlist.
        if (!localPlaylist.equals(this.playlist)) {
          // If the service holds a different playlist, nothing is handed over. Its state and
          // startIndex stay untouched.
          if (!localPlaylist.isSameAs(paramPlaylist)) {
            return;
          }
          int i = localPlaylist.getCurrentIndex();
          // The service's own index is reused only while it still points at the item the service
          // is playing. Otherwise the item is looked up again in the new playlist, first as an
          // item and then by uri.
          if ((i == -1) || (!AudioItem.areSameTrack(localPlaylist.getItem(i), this.service.getCurrentItem()))) {
            AudioItem localAudioItem = this.service.getCurrentItem();
            if (localAudioItem != null) {
              i = paramPlaylist.indexOf(localAudioItem);
              if (i == -1)
                i = paramPlaylist.indexOfUri(localAudioItem.uri);
            } else {
              i = -1;
            }
          }
          // If neither lookup finds the item (-1), the playlist keeps its own current index.
          if (paramPlaylist.isValidIndex(i))
            paramPlaylist.setCurrentIndex(i);
        }
        paramPlaylist.playbackState = this.service.getState();
      }
      // This line is also reached when the service has no playlist at all.
      this.service.setPlaylist(paramPlaylist);
      this.service.startIndex = 0;
    }
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // True from a configuration change until the next onPause.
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
      // -1 is View.NO_ID, so the inflated layout keeps its own root id.
      localViewStub.setInflatedId(-1);
      View localView = localViewStub.inflate();
      if (localView == null)
        localViewStub.setVisibility(8);
    }
    if (this.playButton == null)
      this.playButton = ((ImageButton)findViewById(R.id.play));
    if (this.playButton != null)
      this.playButton.setOnClickListener(this);
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (this.pauseButton != null)
      this.pauseButton.setOnClickListener(this);
    ImageButton localImageButton1 = (ImageButton)findViewById(R.id.prev);
    if (localImageButton1 != null)
      localImageButton1.setOnClickListener(this);
    ImageButton localImageButton2 = (ImageButton)findViewById(R.id.next);
    if (localImageButton2 != null)
      localImageButton2.setOnClickListener(this);
    ImageButton localImageButton3 = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (localImageButton3 != null)
      localImageButton3.setOnClickListener(this);
    ImageButton localImageButton4 = (ImageButton)findViewById(R.id.indicator_repeat);
    if (localImageButton4 != null)
      localImageButton4.setOnClickListener(this);
    // The layout must contain the recycler. Here, in playTrackAt and in the receivers it is used
    // without a null check.
    this.recyclerView = ((RecyclerView) this.findViewById(R.id.recycler));
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);

    if (this.appNameId == -1) {
      this.appNameId = AppInfo.getAppNameId(this);
    }

    boolean showingProgress = false;
    // A pending load (GettingTrackInfo) or an open info dialog both count as showing progress.
    if (savedInstanceState != null) {
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // The key "LastBad7Html" must match the one written in onSaveInstanceState.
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
    // firstStart is true only without saved state. It triggers the single autoplay of track 0.
    this.firstStart = (savedInstanceState == null);
    // While the manager is already loading, its broadcast will deliver the playlist, so no load
    // starts here.
    if (!Audio203481_PlaylistManager.isLoading(this)) {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio203481_track_types, R.array.Audio203481_track_files);
      if (this.playlistExpandable) {
        this.needRefreshAction = true;
        long l;
        // While an info dialog is open or pending, 0 is passed instead of the one-day value.
        if ((this.showingTrackInfo) || (showingProgress))
          l = 0L;
        else
          l = 86400000L;
        loadPlaylist(l);
      } else {
        // A non-expandable playlist is built synchronously from the resource arrays.
        Playlist.PlaylistBuilder localPlaylistBuilder = new Playlist.PlaylistBuilder(this);
        localPlaylistBuilder.key = "Audio203481/playlist_678891_341420_203481";
        Playlist.PlaylistBuilder localPlaylistBuilder2 = localPlaylistBuilder.addTracks(this, R.array.Audio203481_track_files, R.array.Audio203481_track_titles, R.array.Audio203481_track_descriptions, R.array.Audio203481_track_types);
        localPlaylistBuilder2.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        localPlaylistBuilder2.shuffleMode = getStoredShuffleMode();
        localPlaylistBuilder2.repeatMode = getStoredRepeatMode();
        localPlaylistBuilder2.className = getClass().getName();
        this.playlist = localPlaylistBuilder2.build();
        setupRecyclerView();
      }
    } else {
      // After recreation the saved expandable flag is kept. Only a fresh start computes it here.
      if (savedInstanceState == null)
        this.needRefreshAction = (this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio203481_track_types, R.array.Audio203481_track_files));
      if (Audio203481_PlaylistManager.isExpanding(this))
        startRefreshAnimation();
    }
    // Hardware volume keys adjust the music stream on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.attach(this, adLayout);

    WindowManager wm = (WindowManager) getSystemService("window");
    Display dis = wm.getDefaultDisplay();
    if (dis != null)
      this.displayRotation = dis.getRotation();
    applyTheme(-1);
  }

  /**
   * The adapter is created once; later calls only swap its playlist. The scroll position is
   * restored from listIndex.
   */
  private void setupRecyclerView() {
    if (this.recyclerView != null) {
      RecyclerView.Adapter localAdapter1 = this.recyclerView.getAdapter();

      if (localAdapter1 == null) {
        localAdapter1 = new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio203481);

        this.recyclerView.setAdapter(localAdapter1);
      } else {
        AudioListAdapter localAdapter2 = (AudioListAdapter)localAdapter1;
        if (localAdapter2 != null)
          localAdapter2.setPlaylist(this.playlist);
      }

      SharedPreferences localSharedPreferences = getPreferences(0);
      if (localSharedPreferences != null) {
        int i = localSharedPreferences.getInt("listIndex", 0);

        if (this.layoutManager != null)
          this.layoutManager.scrollToPosition(i);
      }
      if ((this.firstStart) && (this.playlist != null) && (this.service != null)) {
        boolean bool = this.playlist.isSameAs(this.service.getPlaylist());
        // Autoplay runs only when the service is stopped, or paused on another playlist. A paused
        // own playlist stays paused.
        if ((this.service.isStopped()) || ((this.service.isPaused()) && (!bool)))
          playTrackAt(0);

        this.firstStart = false;
      }
    }
  }

  /**
   * Does nothing when the adapter yields no item or the service is missing. If the service is not
   * bound yet, it binds and sets serviceBinding, so onStart does not bind a second time.
   */
  private void playTrackAt(int paramInt) {
    if (this.playlist != null)
      this.playlist.setCurrentIndex(paramInt);
    AudioListAdapter localAudioListAdapter = (AudioListAdapter)this.recyclerView.getAdapter();
    AudioItem localAudioItem = null;
    if (localAudioListAdapter != null)
      localAudioItem = (AudioItem)localAudioListAdapter.getItem(paramInt);
    if ((localAudioItem != null) && (this.service != null)) {
      this.service.setPlaylist(this.playlist);
      this.service.startIndex = 0;
      this.service.setAutoPlay(false);
      Intent localIntent = new Intent(this.service.getPlayAction(), null, this, this.service.getClass());
      localIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.TRACK_INDEX", paramInt);
      startService(localIntent);
      // Dropping the cached view makes setupSeekBar refresh the title.
      this.trackTitleView = null;
      if (!this.serviceBound) {
        this.serviceBinding = true;
        bindService(localIntent, this.playerConnection, 1);
      } else {
        setupSeekBar();
      }
    }
  }

  @Override
  public final void onItemClick(int paramInt) {
    // Negative positions, such as RecyclerView's -1, are ignored.
    if (paramInt >= 0) {
      playTrackAt(paramInt);
      getEventName();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Every entry's item id is the playlist index, and its group id selects the action in
   * onContextItemSelected. An invalid index gives an empty menu. Ringtone appears only on devices
   * with telephony.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu paramContextMenu, int paramInt) {
    if ((this.playlist != null) && (this.playlist.isValidIndex(paramInt))) {
      AudioItem localAudioItem = this.playlist.getItem(paramInt);
      if (localAudioItem != null) {
        paramContextMenu.setHeaderTitle(localAudioItem.title);
        paramContextMenu.add(6, paramInt, 0, R.string.audio_context_menu_track_info);
      } else {
        paramContextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((this.ringtoneEnabled) && (hasTelephony())) {
        paramContextMenu.add(1, paramInt, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationSoundEnabled) {
        paramContextMenu.add(2, paramInt, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmSoundEnabled) {
        paramContextMenu.add(3, paramInt, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareEnabled) {
        paramContextMenu.add(4, paramInt, 0, R.string.audio_context_menu_share);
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
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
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
  protected void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent) {
    // Request code 50 comes from requestWriteSettingsPermission. After a grant, the whole flow
    // runs again and may still ask for the storage permission.
    if (paramInt1 == 50) {
      if (canWriteSettings()) {
        if ((this.pendingRequestCode != -1) && (this.pendingItemIndex != -1))
          setSoundWithPermission(this.pendingRequestCode, this.pendingItemIndex);
      } else {
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
      }
    }
    super.onActivityResult(paramInt1, paramInt2, paramIntent);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View paramView) {
    if (paramView != null) {
      int i = paramView.getId();
      if (i == R.id.play) {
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
      } else if (i == R.id.pause) {
        if (this.service != null)
          startService(new Intent(this.service.getPauseAction(), null, this, this.service.getClass()));
      } else if (i == R.id.stop) {
        if (this.service != null)
          startService(new Intent(this.service.getStopAction(), null, this, this.service.getClass()));
      } else if (i == R.id.prev) {
        // When the service plays nothing or another playlist, previous and next only move the
        // local selection and redraw the list.
        if (isPlayingPlaylist()) {
          startService(new Intent(this.service.getPreviousAction(), null, this, this.service.getClass()));
        } else if (this.playlist != null) {
          this.playlist.previous();
          RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
          if (localAdapter != null)
            localAdapter.notifyDataSetChanged();
        } else {
          Toast.makeText(this, R.string.error_no_playlist, 1).show();
        }
      } else if (i == R.id.next) {
        if (isPlayingPlaylist()) {
          startService(new Intent(this.service.getNextAction(), null, this, this.service.getClass()));
        } else if (this.playlist != null) {
          this.playlist.advance(Playlist.AdvanceMode.MANUAL);
          RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
          if (localAdapter != null)
            localAdapter.notifyDataSetChanged();
        } else {
          Toast.makeText(this, R.string.error_no_playlist, 1).show();
        }
      } else if (i == R.id.indicator_shuffle) {
        // Any mode other than SEQUENTIAL switches to SEQUENTIAL.
        if (getStoredShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        else
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      } else if (i == R.id.indicator_repeat) {
        // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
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
  public boolean onContextItemSelected(MenuItem paramMenuItem) {
    // The item id is the playlist index, and -1 goes to super. Groups 1 to 3 set sounds, 4 shares,
    // 6 shows track info, and 11 to 19 drive cache and playback. Every group that is handled
    // returns true, even when its guard skips the action.
    int i = paramMenuItem.getItemId();
    if (i == -1)
      return super.onContextItemSelected(paramMenuItem);
    switch (paramMenuItem.getGroupId()) {
    case 1:
      // The write-settings permission is handled first, then the storage permission.
      if (this.ringtoneEnabled) {
        if (canWriteSettings())
          setSoundWithPermission(1, i);
        else
          requestWriteSettingsPermission(1, i);
      }
      break;
    case 2:
      if (this.notificationSoundEnabled) {
        if (canWriteSettings())
          setSoundWithPermission(2, i);
        else
          requestWriteSettingsPermission(2, i);
      }
      break;
    case 3:
      if (this.alarmSoundEnabled) {
        if (canWriteSettings())
          setSoundWithPermission(3, i);
        else
          requestWriteSettingsPermission(3, i);
      }
      break;
    case 4:
      if (this.shareEnabled) {
        Intent localIntent = null;
        if (this.playlist != null) {
          AudioItem localAudioItem = this.playlist.getItem(i);
          if (localAudioItem != null) {
            String str1 = getNowPlayingText(localAudioItem);
            String str2 = str1.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId)) : str1;
            localIntent = new Intent("android.intent.action.SEND");
            localIntent.setType("text/plain");
            localIntent.putExtra("android.intent.extra.TEXT", str2);
          } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, 1).show();
        }
        if (localIntent != null)
          startActivity(localIntent);
      }
      break;
    case 6:
      if (this.playlist != null) {
        AudioItem localAudioItem = this.playlist.getItem(i);
        if (localAudioItem != null) {
          localAudioItem.type.isLive();
          // onPrepareDialog(3) reads trackInfoItem to start the load.
          this.trackInfoItem = localAudioItem;
          showDialog(3);
        }
      }
      break;
    case 11:
      if (this.playlist != null) {
        AudioItem localAudioItem = this.playlist.getItem(i);
        if ((localAudioItem != null) && (localAudioItem.isDownloadable()) && (!localAudioItem.type.isLive())) {
          // A bound cache service is called directly. Otherwise a DOWNLOAD intent starts it, with
          // AUTOPLAY true here and false in group 12.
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
        AudioItem localAudioItem = this.playlist.getItem(i);
        if ((localAudioItem != null) && (localAudioItem.isDownloadable()) && (!localAudioItem.type.isLive())) {
          if (this.cacheService != null) {
            this.cacheService.download(localAudioItem.uri, false, false);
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
        AudioItem localAudioItem = this.playlist.getItem(i);
        if (localAudioItem != null)
          this.cacheService.cancelDownload(localAudioItem.uri);
      }
      break;
    case 14:
      playTrackAt(i);
      getEventName();
      getActivityTitleForAnalytics();
      break;
    case 15:
      playTrackAt(i);
      getEventName();
      getActivityTitleForAnalytics();
      break;
    case 16:
      // Pause and stop act only on the current track of this playlist while the service plays it.
      if ((this.service != null) && (this.playlist != null) && (this.playlist.isSameAs(this.service.getPlaylist())) && (this.playlist.isCurrentIndex(i))) {
        this.service.startIndex = 0;
        this.service.setAutoPlay(false);
        startService(new Intent(this.service.getPauseAction(), null, this, this.service.getClass()));
      }
      break;
    case 17:
      if ((this.service != null) && (this.playlist != null) && (this.playlist.isSameAs(this.service.getPlaylist())) && (this.playlist.isCurrentIndex(i))) {
        this.service.startIndex = 0;
        this.service.setAutoPlay(false);
        startService(new Intent(this.service.getStopAction(), null, this, this.service.getClass()));
      }
      break;
    case 18:
      if ((this.service != null) && (this.playlist != null)) {
        boolean bool;
        // Rewind: the current track seeks to 0, while other tracks only have their stored cache
        // position reset. The list redraws only when something was reset.
        if ((this.playlist.isSameAs(this.service.getPlaylist())) && (this.playlist.isCurrentIndex(i))) {
          this.service.startIndex = 0;
          this.service.setAutoPlay(false);
          this.service.seekTo(0);
          if (this.cacheService != null)
            this.cacheService.setSize(this.playlist.getUri(i), 0);
          bool = true;
        } else if (this.cacheService != null) {
          this.cacheService.setSize(this.playlist.getUri(i), 0);
          bool = true;
        } else {
          bool = false;
        }
        if (bool) {
          RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
          if (localAdapter != null)
            localAdapter.notifyDataSetChanged();
        }
      }
      break;
    case 19:
      if (this.playlist != null) {
        AudioItem localAudioItem = this.playlist.getItem(i);
        if (localAudioItem != null) {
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
      return super.onContextItemSelected(paramMenuItem);
    }
    return true;
  }

  /**
   * Id 2 is the info dialog and id 3 is the progress dialog; other ids go to super.
   */
  @Override
  protected Dialog onCreateDialog(int paramInt) {
    Dialog localDialog;
    switch (paramInt) {
    case 2:
      // trackInfoView is kept for onPrepareDialog and onSaveInstanceState.
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      localDialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
          Audio203481.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface paramAnonymousDialogInterface) {
          Audio203481.this.showingTrackInfo = false;
        }
      }).create();
      break;
    case 3: {
      ProgressDialog localProgressDialog = new ProgressDialog(this);
      localDialog = localProgressDialog;
      localProgressDialog.setMessage(getString(R.string.getting_track_info));
      localProgressDialog.setIndeterminate(true);
      localProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface paramAnonymousDialogInterface) {
          // removeDialog discards this instance, so the next showDialog(3) builds a new one.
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
      localDialog = super.onCreateDialog(paramInt);
      break;
    }
    return localDialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu paramMenu) {
    MenuInflater localMenuInflater = getMenuInflater();
    localMenuInflater.inflate(R.menu.audio_list_options_menu, paramMenu);
    if (this.shareActionEnabled) {
      MenuItem localMenuItem = paramMenu.findItem(R.id.share);
      if (localMenuItem != null) {
        localMenuItem.setShowAsAction(2);
        if (localMenuItem != null) {
          localMenuItem.setShowAsAction(2);
          localMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      paramMenu.removeItem(R.id.share);
    }
    // refreshItem is captured only when the refresh action is needed. A start deferred by
    // startRefreshAnimation is replayed here.
    if (this.needRefreshAction) {
      this.refreshItem = paramMenu.findItem(R.id.refresh);
      if (this.startProgressWhenReady)
        startRefreshAnimation();
    } else {
      this.refreshItem = null;
      paramMenu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(localMenuInflater, paramMenu, false);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Cancels a pending track-info load. Unbinding from the service already happened in onStop.
    if (this.trackInfoTask != null) {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.trackInfoItem = null;
    this.service = null;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem paramMenuItem) {
    int i;
    // i is 1 when the item is handled here; 0 lets super also handle it. The shuffle items
    // deliberately return 0.
    switch (paramMenuItem.getItemId()) {
    case R.id.share: {
      String str1 = "";
      // The share text uses the service's title while a track is prepared, skipping the no-track
      // placeholder. Otherwise it uses the playlist's current item, and it falls back to the app
      // name when the text is empty.
      if ((this.service != null) && (this.service.hasTrack())) {
        String str2 = this.service.getNowPlayingText();
        if ((str2 != null) && (str2.length() > 0) && (!str2.equals(getString(R.string.no_track))))
          str1 = getString(R.string.listening_to, str2);
        AudioItem localAudioItem = this.service.getCurrentItem();
        if ((localAudioItem != null) && (localAudioItem.isRemote())) {
          if (str1.length() > 0)
            str1 = str1 + " ";
          str1 = str1 + localAudioItem.uri;
        }
      } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
        str1 = getNowPlayingText(this.playlist.getCurrentItem());
      }
      String str3 = str1.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId)) : str1;
      Intent localIntent = new Intent("android.intent.action.SEND");
      localIntent.setType("text/plain");
      localIntent.putExtra("android.intent.extra.TEXT", str3);
      startActivity(localIntent);
      i = 1;
      break;
    }
    case R.id.stop:
      if (this.service != null)
        startService(new Intent(this.service.getStopAction(), null, this, this.service.getClass()));
      i = 1;
      break;
    case R.id.refresh:
      saveListState();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      i = 1;
      break;
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      i = 0;
      break;
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      i = 0;
      break;
    case R.id.repeat_mode_off:
      if (this.playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        i = 1;
        break;
      }
      i = 0;
      break;
    case R.id.repeat_mode_single:
      if (this.playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        i = 1;
        break;
      }
      i = 0;
      break;
    case R.id.repeat_mode_all:
      if (this.playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        i = 1;
        break;
      }
      i = 0;
      break;
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, 1).show();
      i = 1;
      break;
    default:
      i = 0;
      break;
    }
    return (i != 0) || (super.onOptionsItemSelected(paramMenuItem));
  }

  @Override
  protected void onPause() {
    super.onPause();
    saveListState();
    this.retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int paramInt, Dialog paramDialog) {
    super.onPrepareDialog(paramInt, paramDialog);
    if (paramInt == 2) {
      // Fills the info dialog from the trackInfo* fields. Each optional section (heading, line and
      // text) is shown only when its text is non-empty; otherwise it is set to GONE (8), so no
      // empty heading remains. fillTrackInfo (stream info) sets artist, album and year to "", so
      // those sections stay hidden for a stream; Audio203481TrackInfoListener fills them from a
      // file's tags.
      if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
        TextView localTextView1 = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (localTextView1 != null) {
          // A missing or empty title is shown as a placeholder string.
          if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0))
            localTextView1.setText(this.trackInfoTitle);
          else
            localTextView1.setText(getString(R.string.track_has_no_title));
        }
        View localView1 = this.trackInfoView.findViewById(R.id.artist_heading);
        View localView2 = this.trackInfoView.findViewById(R.id.artist_line);
        TextView localTextView2 = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
          if (localView1 != null)
            localView1.setVisibility(0);
          if (localView2 != null)
            localView2.setVisibility(0);
          if (localTextView2 != null) {
            localTextView2.setText(this.trackInfoArtist);
            localTextView2.setVisibility(0);
          }
        } else {
          if (localView1 != null)
            localView1.setVisibility(8);
          if (localView2 != null)
            localView2.setVisibility(8);
          if (localTextView2 != null)
            localTextView2.setVisibility(8);
        }
        View localView3 = this.trackInfoView.findViewById(R.id.album_heading);
        View localView4 = this.trackInfoView.findViewById(R.id.album_line);
        TextView localTextView3 = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
          if (localView3 != null)
            localView3.setVisibility(0);
          if (localView4 != null)
            localView4.setVisibility(0);
          if (localTextView3 != null) {
            localTextView3.setText(this.trackInfoAlbum);
            localTextView3.setVisibility(0);
          }
        } else {
          if (localView3 != null)
            localView3.setVisibility(8);
          if (localView4 != null)
            localView4.setVisibility(8);
          if (localTextView3 != null)
            localTextView3.setVisibility(8);
        }
        View localView5 = this.trackInfoView.findViewById(R.id.year_heading);
        View localView6 = this.trackInfoView.findViewById(R.id.year_line);
        TextView localTextView4 = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
          if (localView5 != null)
            localView5.setVisibility(0);
          if (localView6 != null)
            localView6.setVisibility(0);
          if (localTextView4 != null) {
            localTextView4.setText(this.trackInfoYear);
            localTextView4.setVisibility(0);
          }
        } else {
          if (localView5 != null)
            localView5.setVisibility(8);
          if (localView6 != null)
            localView6.setVisibility(8);
          if (localTextView4 != null)
            localTextView4.setVisibility(8);
        }
        View localView7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View localView8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView localTextView5 = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
          if (localView7 != null)
            localView7.setVisibility(0);
          if (localView8 != null)
            localView8.setVisibility(0);
          if (localTextView5 != null) {
            localTextView5.setText(this.trackInfoShoutcast);
            localTextView5.setVisibility(0);
          }
        } else {
          if (localView7 != null)
            localView7.setVisibility(8);
          if (localView8 != null)
            localView8.setVisibility(8);
          if (localTextView5 != null)
            localTextView5.setVisibility(8);
        }
        View localView9 = this.trackInfoView.findViewById(R.id.description_heading);
        View localView10 = this.trackInfoView.findViewById(R.id.description_line);
        TextView localTextView6 = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
          if (localView9 != null)
            localView9.setVisibility(0);
          if (localView10 != null)
            localView10.setVisibility(0);
          if (localTextView6 != null) {
            localTextView6.setText(this.trackInfoDescription);
            localTextView6.setVisibility(0);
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
          if (localView9 != null)
            localView9.setVisibility(8);
          if (localView10 != null)
            localView10.setVisibility(8);
          if (localTextView6 != null)
            localTextView6.setVisibility(8);
        }
      }
    } else if (paramInt == 3) {
      // Starts the track-info load for trackInfoItem. A stream's listener
      // (Audio203481LoadListener) passes the result to showTrackInfo, an asset's or file's
      // (Audio203481TrackInfoListener) fills the tag rows; either replaces this progress dialog
      // with the info dialog.
      final AudioItem localAudioItem = this.trackInfoItem;
      if (localAudioItem != null) {
        if (localAudioItem.type.isLive()) {
          // A live stream whose uri equals lastBadHtml is not queried again. Its dialog opens with
          // empty info instead.
          if (isNewTrackInfo(localAudioItem.uri)) {
            this.trackInfoItem = localAudioItem;
            TrackLoader localStreamInfoTask = new TrackLoader(new Audio203481LoadListener(this, localAudioItem));
            this.trackInfoTask = localStreamInfoTask;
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
              String str1 = localAudioItem.uri;
              String str2 = this.playlist != null ? this.playlist.folder : null;
              // The asset path is folder + "/" + uri when a folder is set. For example,
              // folder "sounds" and uri "a.mp3" give "sounds/a.mp3". Without a folder, the uri is
              // used alone.
              String str3 = (str2 != null) && (!"".equals(str2)) ? str2 + "/" + str1 : str1;
              localAssetTrackInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(str3) });
            } catch (IOException localIOException) {
              // If the asset cannot be opened, the pending-load state is cleared and the progress
              // dialog is taken down.
              localIOException.printStackTrace();
              this.trackInfoTask = null;
              this.trackInfoItem = null;
              // The removal is posted so that it runs after this prepare call has returned.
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
            FileMetadataTask localRemoteTrackInfoTask = new FileMetadataTask(new Audio203481TrackInfoListener(this, localAudioItem));
            this.trackInfoTask = localRemoteTrackInfoTask;
            localRemoteTrackInfoTask.execute(new String[] { localAudioItem.uri });
          }
        }
      } else if (this.handler != null) {
        // With no item to load, the progress dialog is taken down again.
        this.handler.post(new Runnable() {
          @Override
          public final void run() {
            Audio203481.this.removeDialog(3);
          }
        });
      }
    }
  }

  /**
   * Checks the submenu entries that match the stored modes; an unknown repeat mode checks off.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu paramMenu) {
    MenuItem localMenuItem1 = paramMenu.findItem(R.id.shuffle_mode);
    if (localMenuItem1 != null) {
      SubMenu localSubMenu1 = localMenuItem1.getSubMenu();
      if (localSubMenu1 != null) {
        MenuItem localMenuItem2 = localSubMenu1.findItem(getStoredShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (localMenuItem2 != null)
          localMenuItem2.setChecked(true);
      }
    }
    MenuItem localMenuItem3 = paramMenu.findItem(R.id.repeat_mode);
    if (localMenuItem3 != null) {
      SubMenu localSubMenu2 = localMenuItem3.getSubMenu();
      if (localSubMenu2 != null) {
        int i;
        switch (getStoredRepeatMode()) {
        case OFF:
          i = R.id.repeat_mode_off;
          break;
        case ONE_TRACK:
          i = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          i = R.id.repeat_mode_all;
          break;
        default:
          i = R.id.repeat_mode_off;
          break;
        }
        MenuItem localMenuItem4 = localSubMenu2.findItem(i);
        if (localMenuItem4 != null)
          localMenuItem4.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(paramMenu);
  }

  /**
   * Codes 1 to 3 come from setSoundWithPermission, and a result of 0 is PERMISSION_GRANTED. An
   * empty result array counts as denied. The pending pair is cleared for every code, including
   * unrelated ones.
   */
  @Override
  public void onRequestPermissionsResult(int paramInt, String[] paramArrayOfString, int[] paramArrayOfInt) {
    switch (paramInt) {
    case 1:
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0))
        applySound(this.pendingItemIndex, 1);
      break;
    case 2:
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0))
        applySound(this.pendingItemIndex, 2);
      break;
    case 3:
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0))
        applySound(this.pendingItemIndex, 4);
      break;
    default:
      super.onRequestPermissionsResult(paramInt, paramArrayOfString, paramArrayOfInt);
      break;
    }
    this.pendingRequestCode = -1;
    this.pendingItemIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only for expandable playlists: status EXPANDED expands again, and SAVED reloads with the
    // one-day value. Other statuses do nothing.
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
  protected void onRestoreInstanceState(Bundle paramBundle) {
    super.onRestoreInstanceState(paramBundle);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public void onSaveInstanceState(Bundle paramBundle) {
    super.onSaveInstanceState(paramBundle);
    // GettingTrackInfo is written only while a load is pending. The scroll offset is written only
    // while the info dialog shows, and onCreate defaults it to 0.
    if (this.trackInfoItem != null)
      paramBundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
    paramBundle.putString("LastBad7Html", this.lastBadHtml);
    paramBundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
      View localView = this.trackInfoView.findViewById(R.id.scrollview);
      if (localView != null) {
        this.trackInfoScrollY = localView.getScrollY();
        paramBundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    paramBundle.putString("TrackInfoTitle", this.trackInfoTitle);
    paramBundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
    paramBundle.putString("TrackInfoArtist", this.trackInfoArtist);
    paramBundle.putString("TrackInfoYear", this.trackInfoYear);
    paramBundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    paramBundle.putString("TrackInfoDescription", this.trackInfoDescription);
    paramBundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    paramBundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
    paramBundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    paramBundle.putString("StatusText", this.statusText);
    paramBundle.putInt("PendingRequestCode", this.pendingRequestCode);
    paramBundle.putInt("PendingItemIndex", this.pendingItemIndex);
  }

  @Override
  protected void onStart() {
    super.onStart();
    this.sourceMode = PodcastPreferences.getDefaultPlayMode(this);
    // Binding is skipped while a bind started by playTrackAt is still pending. Flag 1 is
    // BIND_AUTO_CREATE.
    if ((!this.serviceBound) && (!this.serviceBinding)) {
      this.serviceBinding = true;
      Intent localIntent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.audio.action.START", null, this, AudioService.class);
      localIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.PLAYER_TYPE", 0);
      bindService(localIntent, this.playerConnection, 1);
    }
    // Each receiver is registered only while its field is null. onStop unregisters it and nulls
    // the field, which keeps registration and unregistration paired.
    if (this.audioServiceReceiver == null) {
      IntentFilter localIntentFilter1 = new IntentFilter("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.STATE_CHANGED");
      localIntentFilter1.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.NOW_PLAYING_TEXT_CHANGED");
      localIntentFilter1.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.POSITION_CHANGED");
      localIntentFilter1.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.TRACK_CHANGED");
      localIntentFilter1.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.ERROR");
      localIntentFilter1.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null)
        registerReceiver(this.audioServiceReceiver, localIntentFilter1);
    }
    if (this.setRingtoneReceiver == null) {
      IntentFilter localIntentFilter2 = new IntentFilter("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.RINGTONE_SET");
      localIntentFilter2.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.ERROR");
      localIntentFilter2.addCategory("android.intent.category.DEFAULT");
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null)
        registerReceiver(this.setRingtoneReceiver, localIntentFilter2);
    }
    if (this.playlistManagerReceiver == null) {
      IntentFilter localIntentFilter3 = new IntentFilter("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203481.PlaylistManager.broadcast.PLAYLIST_LOADED");
      localIntentFilter3.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      localIntentFilter3.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203481.PlaylistManager.broadcast.PLAYLIST_SAVED");
      localIntentFilter3.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203481.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      localIntentFilter3.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203481.PlaylistManager.broadcast.ERROR");
      localIntentFilter3.addCategory("android.intent.category.DEFAULT");
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null)
        registerReceiver(this.playlistManagerReceiver, localIntentFilter3);
    }
    // Runs now when already bound; otherwise onServiceConnected sets up the seek bar.
    setupSeekBar();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // The playlist is saved unless the manager is busy.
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
    // The cached views are dropped so they are looked up again after a restart.
    this.trackTitleView = null;
    this.seekBar = null;
    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int paramInt1, int paramInt2) {
    // A first argument of -1 means no color. The second argument goes to applyTheme, where -1
    // means the theme color.
    if (paramInt1 != -1) {
      this.toolbarColor = paramInt1;
      LinearLayout localLinearLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (localLinearLayout != null)
        localLinearLayout.setBackgroundColor(this.toolbarColor);
    }
    applyTheme(paramInt2);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  private Playlist playlist;
  private AudioService service;
  private boolean serviceBound = false;
  private AudioCacheService cacheService;
  private boolean cacheBound;

  /**
   * Connection to the player service. If the service already holds a non-empty playlist with this
   * playlist's identity, the activity adopts the service's object, so both work on one instance.
   * Otherwise the activity pushes its own playlist to the service.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName paramAnonymousComponentName, IBinder paramAnonymousIBinder) {
      Audio203481.this.service = (AudioService)((ServiceBinder)paramAnonymousIBinder).serviceReference.get();
      Audio203481.this.serviceBound = true;
      Audio203481.this.setupSeekBar();
      // The current-time text blinks while playback of this playlist is paused.
      if ((Audio203481.this.service.getState() == AudioService.PlaybackState.Paused) && (Audio203481.this.isPlayingPlaylist()))
        Audio203481.this.startBlinking();
      if ((Audio203481.this.playlist != null) && (Audio203481.this.service != null)) {
        Playlist localPlaylist1 = Audio203481.this.service.getPlaylist();
        if ((localPlaylist1 != null) && (localPlaylist1.size() != 0)) {
          if (Audio203481.this.playlist.isSameAs(localPlaylist1)) {
            Audio203481.this.playlist = localPlaylist1;
            Audio203481.this.service.startIndex = 0;
            Audio203481.this.service.setAutoPlay(false);

            AudioListAdapter localAudioListAdapter3 = (AudioListAdapter)Audio203481.this.recyclerView.getAdapter();
            if (localAudioListAdapter3 != null) {
              localAudioListAdapter3.setPlaylist(localPlaylist1);
            }
          }
        } else {
          Audio203481.this.service.setPlaylist(Audio203481.this.playlist);
          Audio203481.this.service.startIndex = 0;
          Audio203481.this.service.setAutoPlay(false);
        }
        // Track 0 autoplays once per fresh start. Both this callback and setupRecyclerView check
        // firstStart, and whichever runs first clears it.
        if (Audio203481.this.firstStart) {
          boolean bool = (localPlaylist1 != null) && (Audio203481.this.playlist.isSameAs(localPlaylist1));
          if ((Audio203481.this.service.isStopped()) || ((Audio203481.this.service.isPaused()) && (!bool)))
            Audio203481.this.playTrackAt(0);
          Audio203481.this.firstStart = false;
        }
      }
      Audio203481.this.updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName paramAnonymousComponentName) {
      Audio203481.this.serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName paramAnonymousComponentName, IBinder paramAnonymousIBinder) {
      Audio203481.this.cacheService = (AudioCacheService)((ServiceBinder)paramAnonymousIBinder).serviceReference.get();
      Audio203481.this.cacheBound = true;
      // Each activity switches the cache service to its own cache file.
      Audio203481.this.cacheService.switchCache("Audio203481_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName paramAnonymousComponentName) {
      Audio203481.this.cacheBound = false;
      Audio203481.this.cacheStatusListener = null;
    }
  };

  private BlinkController blinkController = new BlinkController(new Runnable() {
    @Override
    public final void run() {
      if (Audio203481.this.currentTimeView != null) {
        // Alternates between VISIBLE and INVISIBLE (4). INVISIBLE keeps the text's space in the
        // layout.
        if (Audio203481.this.blinkVisible)
          Audio203481.this.currentTimeView.setVisibility(0);
        else
          Audio203481.this.currentTimeView.setVisibility(4);
        Audio203481.this.blinkVisible = !Audio203481.this.blinkVisible;
      }
    }
  });
  /**
   * Reschedules itself every 1000 ms only while playing. setupSeekBar restarts it.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (Audio203481.this.service != null) {
        if (Audio203481.this.seekBar != null) {
          int i = Audio203481.this.service.getPosition();
          if (i != -1) {
            Audio203481.this.seekBar.setProgress(i);
            Audio203481.this.setCurrentTimeText(TimeFormatter.format(i));
          } else {
            Audio203481.this.seekBar.setProgress(i);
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
    public void onReceive(Context paramContext, Intent paramIntent) {
      String str = paramIntent.getAction();
      if (!"com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.RINGTONE_SET".equals(str)) {
        boolean bool = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.ERROR".equals(str);
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent) {
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent) {
      int i = 1;
      String str1 = paramIntent.getAction();
      if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203481.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(str1)) {
        // The flag i stays 1 only when the service has no playlist or already holds this one. It
        // is computed before this.playlist is replaced below, so it compares against the old
        // playlist.
        if ((Audio203481.this.service == null)
            || ((Audio203481.this.service.getPlaylist() != null) && (!Audio203481.this.service.getPlaylist().isSameAs(Audio203481.this.playlist)))) {
          i = 0;
        }
        Playlist.RepeatMode localRepeatMode = Audio203481.this.getStoredRepeatMode();
        Playlist.ShuffleMode localShuffleMode = Audio203481.this.getStoredShuffleMode();
        // The loaded playlist arrives through a static field of the manager, not through the
        // intent.
        Playlist localPlaylist = Audio203481_PlaylistManager.getCurrentPlaylist();
        if (localPlaylist != null) {
          Audio203481.this.playlist = localPlaylist;
          // Repeat and shuffle modes come from preferences, not from the loaded data, so the
          // user's last choice is kept.
          Audio203481.this.playlist.repeatMode = localRepeatMode;
          Audio203481.this.playlist.shuffleMode = localShuffleMode;
          Audio203481.this.syncServicePlaylist(Audio203481.this.playlist);
          Audio203481.this.setupRecyclerView();
          Audio203481.this.updateModeIndicators();
          // A freshly loaded playlist is written back at once under the same file name.
          Audio203481.this.sendSaveRequest();
          if (i != 0) {
            // i is 1 here only when service was non-null, so this dereference cannot reach a null
            // service.
            Audio203481.this.service.setPlaylist(Audio203481.this.playlist);
            Audio203481.this.service.startIndex = 0;
          }
          Audio203481.this.setupSeekBar();
          if ((Audio203481.this.service != null) && (Audio203481.this.isPlayingPlaylist()) && (Audio203481.this.service.getState() == AudioService.PlaybackState.Paused))
            Audio203481.this.startBlinking();
        }
      } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(str1)) {
        // Nothing saved could be loaded, so the playlist is built from the resource arrays. The
        // outcome comes back as PLAYLIST_EXPANDED or ERROR.
        Audio203481.this.expandPlaylist();
      } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203481.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(str1)) {
        if ((Audio203481.this.service == null)
            || ((Audio203481.this.service.getPlaylist() != null) && (!Audio203481.this.service.getPlaylist().isSameAs(Audio203481.this.playlist)))) {
          i = 0;
        }
        Playlist.RepeatMode localRepeatMode = Audio203481.this.getStoredRepeatMode();
        Playlist.ShuffleMode localShuffleMode = Audio203481.this.getStoredShuffleMode();
        Playlist localPlaylist = Audio203481_PlaylistManager.getCurrentPlaylist();
        if (localPlaylist != null) {
          Audio203481.this.playlist = localPlaylist;
          Audio203481.this.playlist.repeatMode = localRepeatMode;
          Audio203481.this.playlist.shuffleMode = localShuffleMode;
          Audio203481.this.syncServicePlaylist(Audio203481.this.playlist);
          Audio203481.this.setupRecyclerView();
          Audio203481.this.updateModeIndicators();
          if (i != 0) {
            Audio203481.this.service.setPlaylist(Audio203481.this.playlist);
            Audio203481.this.service.startIndex = 0;
          }
        }
        // The refresh animation stops even when the manager delivered no playlist.
        Audio203481.this.stopRefreshAnimation();
      } else if ((!"com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203481.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(str1))
          && ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203481.PlaylistManager.broadcast.ERROR".equals(str1))) {
        String str2 = paramIntent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.STATUS");
        if (str2 != null) {
          // Only ERROR_EXPANDING has an effect here; every other status is ignored.
          switch (PlaylistStatus.valueOf(str2)) {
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
    public void onReceive(Context paramContext, Intent paramIntent) {
      String str = paramIntent.getAction();
      // Every broadcast is ignored unless the service is playing this activity's playlist.
      // Playback started from another screen therefore never changes these controls.
      if (Audio203481.this.isPlayingPlaylist()) {
        if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.STATE_CHANGED".equals(str)) {
          String str3 = paramIntent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.STATE");
          paramIntent.getIntExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.PLAYER_TYPE", 0);
          switch (AudioService.PlaybackState.valueOf(str3)) {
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
            Audio203481.this.resetProgress();
            Audio203481.this.updatePlayPauseButtons(false);
            Audio203481.this.stopBlinking();
            // On stop the title is cleared, unless it already shows the no-track string.
            if ((Audio203481.this.statusText != null) && (!Audio203481.this.statusText.equals(Audio203481.this.getString(R.string.no_track))))
              Audio203481.this.setTrackTitle("");
            break;
          case Playing:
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
          // The list is redrawn after every state broadcast, including states that none of the
          // cases above handle.
          RecyclerView.Adapter localAdapter = Audio203481.this.recyclerView.getAdapter();
          if (localAdapter != null)
            localAdapter.notifyDataSetChanged();
        } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.POSITION_CHANGED".equals(str)) {
          if (Audio203481.this.seekBar != null) {
            int i = paramIntent.getIntExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.SEEK_POSITION", 0);
            Audio203481.this.seekBar.setProgress(i);
            Audio203481.this.setCurrentTimeText(TimeFormatter.format(i));
          }
        } else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(str)) {
          String str2 = paramIntent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.NOW_PLAYING_TEXT");

          if ((str2 != null) && (str2.length() != 0)) {
            // While the service is stopped, new now-playing text is blanked. It is kept only when
            // the title already reads as the no-track string, which matches what the Stopped
            // branch leaves behind.
            if ((Audio203481.this.service != null) && (Audio203481.this.service.getState() == AudioService.PlaybackState.Stopped)
                && (Audio203481.this.statusText != null)
                && (!Audio203481.this.statusText.equals(Audio203481.this.getString(R.string.no_track)))) {
              str2 = "";
            }
          } else {
            // A missing or empty now-playing text is shown as the no-track string.
            str2 = Audio203481.this.getString(R.string.no_track);
          }
          Audio203481.this.setTrackTitle(str2);
        } else if ((!"com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.TRACK_CHANGED".equals(str))
            && ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.ERROR".equals(str))) {
          String str1 = paramIntent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.ERROR_MESSAGE");
          if (str1 != null)
            Audio203481.this.setTrackTitle(str1);
        }
      }
    }
  }

  /**
   * Background pass that brings the cache entries in line with the playlist and the player. It
   * returns Boolean true only when an entry changed, and only then does onPostExecute redraw the
   * list. The activity field must be set before execute, because it is dereferenced here without a
   * check.
   */
  final class CacheUpdateTask extends AsyncTask
  {
    Audio203481 activity;

    @Override
    protected final Object doInBackground(Object[] paramArrayOfObject)
    {
      boolean changed;
      if ((this.activity.playlist != null) && (this.activity.cacheService != null)) {
        // Both policy flags are read once per pass, so a policy change made during a pass applies
        // from the next pass on.
        boolean bool3 = CachePolicy.isCachingEnabled();
        boolean bool2 = CachePolicy.isAutoDownloadEnabled();
        if (this.activity.service != null) {
          boolean bool1 = this.activity.playlist.isSameAs(this.activity.service.getPlaylist());
          // When the service is playing another playlist, an empty item stands in for the current
          // one, so no entry here matches it.
          AudioItem localAudioItem1 = bool1 ? this.activity.service.getCurrentItem() : AudioItem.empty();
          int k = this.activity.playlist.size();
          changed = false;
          // Cancellation is checked once per item, so cancel(true) ends the pass between two
          // items.
          for (int m = 0; (m < k) && (!isCancelled()); m++) {
            AudioItem localAudioItem2 = this.activity.playlist.getItem(m);
            if (localAudioItem2 != null) {
              String str = localAudioItem2.uri;
              boolean bool4 = localAudioItem2.isSameTrack(localAudioItem1);
              if (this.activity.cacheService.isAvailable(str)) {
                CacheItem localCacheItem = this.activity.cacheService.getItem(str);
                // drop cache entries whose file is gone or that caching no longer allows
                if ((localCacheItem.complete) && (!(bool3 && this.activity.isCachedFilePresent(str)))) {
                  this.activity.cacheService.setComplete(str, false);
                  changed = true;
                }
                CacheItem.CacheState localCacheState = localCacheItem.state;
                // Queued entries start downloading only when downloads are allowed right now. Live
                // streams and non-downloadable items stay queued.
                if ((bool2) && (localCacheState == CacheItem.CacheState.QUEUED)) {
                  if ((localAudioItem2.isDownloadable()) && (!localAudioItem2.type.isLive()))
                    this.activity.cacheService.download(localAudioItem2.uri, false, false);
                } else if (((localCacheState == CacheItem.CacheState.PLAYING) || (localCacheState == CacheItem.CacheState.STREAMING)) && ((!bool1) || (!bool4))) {
                  // An entry still marked PLAYING or STREAMING for a track that is no longer
                  // current is reset to STOPPED.
                  this.activity.cacheService.setStatus(str, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track's entry follows the player: STREAMING or PLAYING while playing,
              // PAUSED while paused. In any other state it is left as it is.
              if ((bool1) && (bool4)) {
                if (this.activity.service.isPlaying()) {
                  if (this.activity.service.isStreaming()) {
                    this.activity.cacheService.setStatus(str, CacheItem.CacheState.STREAMING);
                    changed = true;
                  } else {
                    this.activity.cacheService.setStatus(str, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                } else if (this.activity.service.isPaused()) {
                  this.activity.cacheService.setStatus(str, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without a player service only file presence is reconciled, and play states are left
          // untouched.
          int k = this.activity.playlist.size();
          changed = false;
          for (int m = 0; (m < k) && (!isCancelled()); m++) {
            AudioItem localAudioItem = this.activity.playlist.getItem(m);
            if (localAudioItem != null) {
              String str = localAudioItem.uri;
              if ((this.activity.cacheService.isAvailable(str)) && (this.activity.cacheService.getItem(str).complete)
                  && (!(bool3 && this.activity.isCachedFilePresent(str)))) {
                this.activity.cacheService.setComplete(str, false);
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
      // A cancelled pass never touches the list.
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
