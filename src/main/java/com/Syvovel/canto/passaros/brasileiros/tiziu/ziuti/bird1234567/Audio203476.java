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

public class Audio203476 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener,
	AudioListAdapter.OnItemContextMenuListener {

	private static boolean autoPlayEnabled = true;

	// Activity helper
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// Support for custom toolbar color
	private int toolbarColor;

	// String resource id of the app's label
	int appNameId = -1;

	// Permission handling
	private int pendingPermissionRequest = -1;
	/**
	 * Together with pendingPermissionRequest this holds the playlist index while permission
	 * dialogs or the system write-settings screen are open; -1 means nothing is pending. Both are
	 * reset to -1 when a dialog is declined or cancelled, after a permission result, and after
	 * setAsSound has run, and both are kept in the saved instance state so a recreation in between
	 * does not lose them.
	 */
	private int pendingPermissionIndex = -1;

	// Player type
	private PlayerType playerType = PlayerType.STREAM;

	// Item whose track info is being loaded
	AudioItem pendingItem;

	// Current playlist
	private Playlist playlist;

	// Services
	private AudioService audioService;
	/**
	 * Set only by cacheServiceConnection. While it is null, the cache, cache-and-play and delete
	 * menu actions fall back to starting AudioCacheService with an intent, cancel and
	 * start-from-beginning act only partly, and CacheUpdateTask does no work.
	 */
	private AudioCacheService cacheService;
	private AudioCacheStore cacheHelper;
	/**
	 * serviceBound turns true in onServiceConnected, while serviceBindRequested marks a
	 * bindService call that may still be waiting for its connection. onStart binds only when both
	 * are false, so a start never binds twice, and onStop unbinds when either is set and clears
	 * both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean cacheServiceBound;
	/**
	 * Each receiver field is non-null only between its registration in onStart and its
	 * unregistration in onStop; the null checks in onStart keep a receiver from being registered
	 * twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	// Context menu actions on/off
	private boolean ringtoneEnabled = true;
	/**
	 * These flags decide both whether the matching context menu entries are added and whether
	 * onContextItemSelected acts on them, so turning one off hides the entry and ignores a stale
	 * selection.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;

	// Share action on/off
	private boolean shareMenuShown = true;

	// Blink state of the current time view while paused
	private boolean blinkVisible = false;

	// UI handler for posting to UI thread
	private final Handler uiHandler = new Handler();

	// Runnable and helpers for updating seek bar
	private SeekBar seekBar;
	/**
	 * Updates the seek bar and current time from the service, then posts itself again after 1000
	 * ms while the service reports playing, so the chain ends by itself when playback stops and
	 * updateSeekBar must start it again. It reads the seekBar field on each run, so nulling that
	 * field in onStop ends a running chain.
	 */
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					// A position of -1 from the service means there is no position, so the time
					// text shows 0:00 instead of a formatted value.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					// Re-posting happens only while playing; a paused track keeps its last shown
					// position until a new state broadcast arrives.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekBarUpdater, 1000L);
					}
				}
			}
		}
	};

	// Player views
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Scroll offset of the track info dialog's scroll view. onSaveInstanceState stores it while
	 * the dialog shows, onCreate restores it, showTrackInfoAsync resets it to 0, and
	 * onPrepareDialog applies it to the view through a post.
	 */
	int trackInfoScrollY;
	/**
	 * These text fields are written by fillTrackInfo, saved and restored across recreation, and
	 * read by onPrepareDialog for dialog 2; a null or empty field hides its heading, rule and text
	 * there.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while dialog 2 is meant to be shown: set in showTrackInfoAsync and cleared by the
	 * dialog's OK and cancel listeners. It is saved, and a true value on recreation makes onCreate
	 * load the playlist with age 0.
	 */
	boolean showingTrackInfo;
	/**
	 * The metadata loader started for dialog 3. It is cancelled in onDestroy and when the progress
	 * dialog is cancelled, and cleared by showTrackInfoAsync once a result is shown.
	 */
	TrackInfoLoader infoLoaderTask;
	private View trackInfoView;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Last text passed to setTrackTitle. It is saved and restored with the instance state, and the
	 * Stopped and text-change broadcasts compare it with the no_track string to decide whether a
	 * stop clears the title.
	 */
	private String statusText;

	//-----------------------------------------------------------------------------------------------------------------
	// List item click listener
	//-----------------------------------------------------------------------------------------------------------------

	@Override
	public final void onItemClick(int index) {
		// A negative index from the adapter is ignored; any other index is played through
		// playTrackAt, which also moves the playlist's current index.
		if (index >= 0) {
			playTrackAt(index);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	//-----------------------------------------------------------------------------------------------------------------
	// Context Menu
	//-----------------------------------------------------------------------------------------------------------------

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		// A menu is built only for a valid index. The track info entry is added only when the item
		// itself is non-null, while the sound and share entries are added for every valid index,
		// with the generic title used as header when the item is missing.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				// Each entry carries the action in its group id and the playlist index as its item
				// id; onContextItemSelected decodes both, so these group numbers must match the
				// cases there.
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Set as Ringtone
			if (ringtoneEnabled && isPhoneDevice()) {
				// The ringtone entry is offered only on a device that reports a phone type;
				// setAsSound repeats that check with its own toast.
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}

			// Set as Notification Sound
			if (notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}

			// Set as Alarm Sound
			if (alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			// Share
			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled;
		// The menu item id carries the playlist index, set by menu.add(group, index, ...), and the
		// group id selects the action. This switch must stay in step with the group ids used in
		// onCreateItemContextMenu.
		int index = item.getItemId();
		String subject = null;

		// An item id of -1 cannot be a playlist index, so such items go straight to the
		// superclass.
		if (index != -1) {
			switch (item.getGroupId()) {

				// Ringtone
				case 1:
					// Groups 1, 2 and 3 share one path. When settings can be written, the storage
					// permission check runs at once; otherwise the user is first sent to the
					// system write-settings screen and onActivityResult continues with the storage
					// check. The group id travels on as the request code and later selects the
					// RingtoneManager type.
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							checkStoragePermissionThenSet(1, index);
						} else {
							checkWriteSettingsPermissionThenSet(1, index);
						}
					}
					break;

				// Notification Sound
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							checkStoragePermissionThenSet(2, index);
						} else {
							checkWriteSettingsPermissionThenSet(2, index);
						}
					}
					break;

				// Alarm Sound
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							checkStoragePermissionThenSet(3, index);
						} else {
							checkWriteSettingsPermissionThenSet(3, index);
						}
					}
					break;

				// Share
				case 4:
					// The share text comes from describeItem; when that is empty, listening_to
					// with the app name is used. A missing item or playlist shows a toast and
					// sends nothing.
					if (shareEnabled) {
						Intent intent;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								subject = describeItem(audioItem);
								if (subject.length() == 0) {
									subject = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
								}
								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, subject);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								intent = null;
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							intent = null;
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;

				// Track Info
				case 6:
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioItem.type.isLive();
							// The item is stored for dialog 3, whose onPrepareDialog starts the
							// matching metadata loader; the loader's result ends in
							// showTrackInfoAsync, which replaces dialog 3 with dialog 2.
							pendingItem = audioItem;
							showDialog(3);
						}
					}
					break;

				// Cache and Play
				case 11:
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(index);
						// Only downloadable, non-live items are cached. Group 11 differs from
						// group 12 only in passing true as the last download argument and as the
						// AUTOPLAY extra of the fallback intent; without a bound cache service the
						// intent starts AudioCacheService with the uri instead.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true);
							} else {
								Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;

				// Cache
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, false);
							} else {
								Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;

				// Cancel Cache
				case 13:
					// Cancelling needs a bound cache service; unlike the other cache actions there
					// is no intent fallback, so nothing happens while cacheService is null.
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;

				// Start Playing
				case 14:
					// Groups 14 and 15 both play the chosen index through playTrackAt.
					playTrackAt(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				// Resume Playing
				case 15:
					playTrackAt(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				// Pause
				case 16:
					// Pause and stop act only when the service holds this same playlist and the
					// chosen index is its current track; any other selection is ignored but still
					// reported as handled.
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;

				// Stop
				case 17:
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;

				// Start from Beginning
				case 18:
					// Resets a track to its start. If it is the service's current track in this
					// list, the player seeks to 0 and, with a cache service, the cached size is
					// set to 0; for any other track only the cached size is reset. With neither
					// case possible, for example another track and no cache service, changed stays
					// false and the list is not redrawn.
					if (audioService != null && playlist != null) {
						boolean changed;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setSize(playlist.getUri(index), 0);
							}
							changed = true;
						} else if (cacheService != null) {
							cacheService.setSize(playlist.getUri(index), 0);
							changed = true;
						} else {
							changed = false;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				// Delete
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							// As for caching, a bound cache service deletes the file directly;
							// otherwise a DELETE intent with the uri starts AudioCacheService.
							if (cacheService != null) {
								cacheService.deleteCachedFile(audioItem.uri);
							} else {
								Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;

				default:
					// Unknown group ids return the superclass result directly and never reach the
					// handled flag below.
					return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Sends the item, the playlist folder and the RingtoneManager type to SetRingtoneService,
	 * which does the actual work. The checks run in order: external storage mounted, playlist
	 * present, valid index with an item, not a live stream, and not a ringtone on a device without
	 * phone type. Each failing check shows its own toast and starts nothing.
	 */
	private void setAsSound(final int index, final int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for the error toasts. Any type other than
	 * ringtone, notification or alarm throws IllegalArgumentException, so callers must pass one of
	 * those three.
	 */
	private String getSoundTypeName(final int type) {
		String message;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				message = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				message = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				message = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return message;
	}

	/**
	 * The request and index are recorded first so they survive the trip to the settings screen. OK
	 * opens the system write-settings screen for this package with request code 50, which
	 * onActivityResult handles; the negative button, which shares this listener, and a cancel both
	 * clear the two fields.
	 */
	private void checkWriteSettingsPermissionThenSet(int requestCode, final int index) {
		pendingPermissionRequest = requestCode;
		pendingPermissionIndex = index;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						settingsIntent.setData(Uri.parse("package:com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567"));
						startActivityForResult(settingsIntent, 50);
					}
					break;
					default:
						pendingPermissionRequest = -1;
						pendingPermissionIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPermissionIndex = -1;
			}
		};

		showConfirmDialog(message, listener, cancelListener);
	}

	/**
	 * Settings.System.canWrite exists only from API 23 (Android 6.0); on earlier versions the
	 * settings are treated as writable and the flow goes straight to the storage check.
	 */
	private boolean canWriteSettings() {
		final boolean result;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * A missing TelephonyManager counts as a phone, so only a device that reports PHONE_TYPE_NONE
	 * is treated as having no phone support.
	 */
	@SuppressWarnings("ConstantConditions")
	private boolean isPhoneDevice() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Always returns "audio_event": the fixed word is lower-cased and the suffix appended on each
	 * call.
	 */
	private static String getEventName() {
		String eventName = "Audio".toLowerCase() + "_event";
		return eventName;
	}

	//-----------------------------------------------------------------------------------------------------------------
	// Support for custom window color
	//-----------------------------------------------------------------------------------------------------------------

	@Override
	protected boolean getHandleCustomWindowColor() {

		return false;
	}

	//-----------------------------------------------------------------------------------------------------------------
	// Activity overrides
	//-----------------------------------------------------------------------------------------------------------------

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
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
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio203476_activity_title);
	}

	@Override
	protected void onUserLeaveHint() {
		// empty override
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int iconColor) {
		// A toolbar color of -1 means no sampled color, so the controls keep their background. The
		// icon color is passed on in both cases, and in applyThemeColors -1 again selects the
		// toolbar theme's text color.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(iconColor);
	}

	//-----------------------------------------------------------------------------------------------------------------
	// Activity Lifecycle
	//-----------------------------------------------------------------------------------------------------------------

	// Option menu support
	private boolean retainingInstance;
	/**
	 * refreshNeeded is true for expandable playlists; onCreateOptionsMenu keeps the refresh item
	 * only then, and refreshMenuItem holds that item so the progress animation can be attached to
	 * it.
	 */
	private boolean refreshNeeded;
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;

	//-----------------------------------------------------------------------------------------------------------------
	// Playlist
	//-----------------------------------------------------------------------------------------------------------------

	private boolean playlistExpandable;
	/**
	 * It is true only when there is no saved state, and refreshList or onServiceConnected clears
	 * it after the first check, whichever runs with both a playlist and a service.
	 */
	private boolean firstLoad;		// play track 1 of list as soon as existing list is loaded

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final boolean trackInfoPending;
		setToolbarTitle(R.string.Audio203476_activity_title);

		// Set up player controls, loaded via ViewStub
		final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		// The player controls come from a ViewStub; when inflation gives no view the stub is
		// hidden, and the lookups below then find no buttons and skip their listeners.
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID makes the inflated root keep the id it has in its own layout.
			musicControlsStub.setInflatedId(View.NO_ID);
			if (musicControlsStub.inflate() == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		// The button fields may already hold views; otherwise they are looked up here. Every
		// control routes its click to onClick, which tells them apart by view id.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Set up recycler view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// appNameId starts at -1 and is resolved once, for the share fallback text built with
		// listening_to.
		if (appNameId == -1) {
			appNameId = AppInfo.getAppNameId(this);
		}

		// Retrieve instance state, if any
		if (savedInstanceState != null) {
			// Restores the state written by onSaveInstanceState, so the keys here must match that
			// method. trackInfoPending becomes true when a metadata load or the info dialog was
			// active, which forces a fresh playlist load with age 0 below.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBad7Html = savedInstanceState.getString("LastBad7Html");

			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoPending = pendingItem != null || showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// A restored status text is shown at once, before the service connects and replaces
			// it.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			pendingPermissionRequest = savedInstanceState.getInt("PendingPermissionRequest", -1);
			pendingPermissionIndex = savedInstanceState.getInt("PendingPermissionResult", -1);
		} else {
			trackInfoPending = false;
		}

		firstLoad = (savedInstanceState == null);

		// We check if service is playing the right track in onServiceConnected callback
		if (!Audio203476_PlaylistManager.isLoadingOrExpanding(this)) {
			// No load or expansion is running, so the list's source is chosen here: an expandable
			// track list is loaded by the manager from its saved JSON file, while any other list
			// is built in place from the array resources and shown at once.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio203476_track_types, R.array.Audio203476_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// 86400000 ms is one day (24 × 3600 × 1000); when track info was pending or
				// showing, 0 is passed instead.
				long maxAge = (trackInfoPending || showingTrackInfo) ? 0 : 86400000L;
				startPlaylistLoad(maxAge);
			} else {
				// A non-expandable list is built synchronously from the four parallel arrays, with
				// the same key as expandPlaylist and the shuffle and repeat modes saved in
				// preferences.
				Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
				expander.key = "Audio203476/playlist_678891_341420_203476";
				Playlist.PlaylistBuilder resourceExpander = expander.addTracks(this, R.array.Audio203476_track_files,
					R.array.Audio203476_track_titles, R.array.Audio203476_track_descriptions,
					R.array.Audio203476_track_types);
				resourceExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				resourceExpander.shuffleMode = loadShuffleMode();
				resourceExpander.repeatMode = loadRepeatMode();
				resourceExpander.className = getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			}
		} else {
			// A load or expansion is already running, so only the flags are set and, during
			// expansion, the spinner is started; the result arrives through
			// PlaylistManagerReceiver. With saved state, the restored flags are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio203476_track_types, R.array.Audio203476_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Audio203476_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Set stream type
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load ad
		AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Check orientation
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation(); // 0, 1, 2 or 3
		}

		// -1 makes applyThemeColors take the colors from the toolbar theme until a sampled color
		// arrives in onToolbarSwatchReady.
		applyThemeColors(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With sharing shown, the share item is pinned to the action bar with its icon; otherwise
		// it is removed from the menu.
		if (shareMenuShown) {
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

		// The refresh item exists only for expandable playlists. A spinner requested before the
		// menu existed is started now, which also clears startProgressWhenReady.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		boolean result = super.onCreateOptionsMenu(inflater, menu, false);

		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The check marks are read from the saved preferences on each preparation, not from the
		// playlist, so they follow changes made with the shuffle and repeat buttons.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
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
				int checkedId;
				switch (loadRepeatMode()) {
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			// Prefers the service's now-playing text, unless it is empty or equals no_track, and
			// appends the uri of a remote current item after a space; without a loaded track it
			// describes the playlist's current item. For example, now-playing text "Song" on a
			// remote item with uri U gives listening_to("Song") + " " + U. An empty result falls
			// back to the app name.
			case R.id.share: {
				String subject = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						subject = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (subject.length() > 0) {
							subject += " ";
						}
						subject += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// describeItem already wraps its text in listening_to, so it is not wrapped
					// again here.
					subject = describeItem(playlist.getCurrentItem());
				}
				if (subject.length() == 0) {
					subject = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, subject);
				startActivity(intent);
				handled = true;
			}
			break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position and playback state are saved before the manager rebuilds the
				// playlist.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// handled stays false for the shuffle items, so the item is also passed on to the
			// superclass after the mode is set.
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				// The repeat items need a loaded playlist; without one nothing changes and the
				// item goes on to the superclass.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else {
					handled = false;
				}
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
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// The intent carries the START action and player type 0, and BIND_AUTO_CREATE creates the
		// service if needed. serviceBindRequested stays true until onStop, so a second start
		// before the connection arrives does not bind again.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent audioServiceIntent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.audio.action.START", null, this, AudioService.class);
			audioServiceIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.PLAYER_TYPE", 0);
			bindService(audioServiceIntent, playerServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver listens for its source's broadcast actions in the default category; all
		// three are unregistered in onStop.
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203476.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203476.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203476.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203476.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203476.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}

		// This may run before the service is connected; then it only disables the seek bar, and
		// onServiceConnected calls it again.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved through the manager on each stop, unless a save or
		// expansion is already running.
		if (playlistExpandable && !Audio203476_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToService();
		}

		// The cache update task is cancelled here; its loops check isCancelled on every item and
		// onPostExecute skips the redraw once cancelled.
		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}

		// Unbinding also covers a bind that has not connected yet. audioService keeps its
		// reference until onDestroy.
		if (serviceBound || serviceBindRequested) {
			unbindService(playerServiceConnection);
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
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Nulling these views makes the next setTrackTitle look the title view up again and makes
		// a still-posted seekBarUpdater stop at its null check.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
		// onServiceConnected starts the blink again if the service is still paused.
		stopBlinking();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancels any running metadata loader and drops the pending item and the service
		// reference.
		if (infoLoaderTask != null) {
			infoLoaderTask.cancel(true);
			infoLoaderTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The keys written here are the ones onCreate reads. The scroll offset is taken from the
		// live dialog view only while the info dialog shows; otherwise it is left out and onCreate
		// restores 0.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBad7Html);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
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
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
		outState.putInt("PendingPermissionRequest", pendingPermissionRequest);
		outState.putInt("PendingPermissionResult", pendingPermissionIndex);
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

		// Each pause stores the list's scroll position and the playlist's state and current index.
		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On return from a stop, an expandable playlist is expanded again if the manager last
		// reported EXPANDED, or loaded with a one-day maximum age if it reported SAVED; any other
		// status leaves the list as it is.
		if (playlistExpandable) {
			AdManager.resume();

			PlaylistStatus state = Audio203476_PlaylistManager.readStatus(this);
			if (state == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (state == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Request codes 1, 2 and 3 are the context menu group ids passed through
		// checkStoragePermissionThenSet; a grant calls setAsSound with the stored index. A denial
		// or an empty result sets nothing. The pending fields are cleared in every case, including
		// codes passed on to the superclass.
		switch (requestCode) {

			// 1 = ringtone
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;

			// 2 = notification
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;

			// 3 = alarm
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
				}
			}
			break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returned from the write settings screen
		// 1 == ringtone, 2 == notification, 3 == alarm
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// The ringtone, notification or alarm choice and the playlist index survive the
				// trip to the system write-settings screen in these two fields, which
				// onSaveInstanceState keeps across a recreation. Request codes 1, 2 and 3 map to
				// ringtone, notification and alarm. Both fields must still be set, or the storage
				// step is skipped. The permission is read again with canWriteSettings rather than
				// taken from resultCode.
				if (pendingPermissionRequest != -1 && pendingPermissionIndex != -1) {
					checkStoragePermissionThenSet(pendingPermissionRequest, pendingPermissionIndex);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	//-----------------------------------------------------------------------------------------------------------------
	// Player service support
	//-----------------------------------------------------------------------------------------------------------------

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands this activity's playlist to the service and starts it at the list's
			// current index, or at 0 without a playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// Prev and next go through the service only while it holds this playlist.
				// Otherwise only the local list's current index moves and the list redraws,
				// without starting playback.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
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
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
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
				// Shuffle toggles between the two modes stored in preferences. Repeat cycles OFF →
				// ONE_TRACK → ALL_TRACKS → OFF, each step with its own toast.
				if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				switch (loadRepeatMode()) {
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
	 * Sets the playlist's current index, then reads the item through the adapter, so the adapter
	 * must show the same list. With a service, the playlist is handed over and a play intent with
	 * the index starts it. trackTitleView is nulled so the next title update looks the view up
	 * again. If the service is not bound yet, the same intent is used to bind, and
	 * onServiceConnected then updates the seek bar; otherwise the seek bar is updated at once.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.TRACK_INDEX", index);
			startService(intent);

			trackTitleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private CacheUpdateTask cacheUpdateTask;

	/**
	 * Runs off the UI thread over every playlist item and repairs the records of the bound cache
	 * service: a complete flag is cleared unless caching is enabled and the file exists, queued
	 * downloads restart when auto-download is on, and stale PLAYING or STREAMING marks go back to
	 * STOPPED. The service's current track in this list is then marked STREAMING, PLAYING or
	 * PAUSED. The activity field must be set before execute, and onPostExecute redraws the list
	 * when any record changed.
	 */
	final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean> {
		Audio203476 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean anyChanged = false;
			AudioCacheService cacheService = activity.cacheService;
			if (activity.playlist != null && cacheService != null) {
				boolean clean = CachePolicy.isCachingEnabled();
				boolean queue = CachePolicy.isAutoDownloadEnabled();
				String uri;
				AudioItem currentItem;
				boolean playingThisList;
				if (activity.audioService != null) {
					playingThisList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() is compared instead
					// of the service's current item.
					currentItem = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							uri = item.uri;
							final boolean isCurrentItem = item.isSameTrack(currentItem);
							if (cacheService.isAvailable(uri)) {
								CacheItem cacheItem = cacheService.getItem(uri);
								// A record marked complete is kept only when caching is enabled
								// and the cached file exists on disk; any other complete record is
								// marked incomplete.
								if (cacheItem.complete) {
									if (clean && activity.isCached(uri)) {
										// normal state, do nothing
									} else {
										cacheService.setComplete(uri, false);
										anyChanged = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								// A queued download restarts only for downloadable, non-live
								// items, and this does not count as a change for the redraw.
								if (queue && state == CacheItem.CacheState.QUEUED) {
									// restart queued downloads
									if (item.isDownloadable() && !item.type.isLive()) {
										cacheService.download(item.uri, false, false);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// Only the service's current track in this list may keep a
									// playing or streaming mark; every other item is reset.
									if (!playingThisList || !isCurrentItem) {
										// Reset state to STOPPED
										cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										anyChanged = true;
									}
								}
							}
							// This runs even when the cache service has no record for the uri, and
							// it sets the status from the service's live state.
							if (playingThisList && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										anyChanged = true;
									} else {
										cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										anyChanged = true;
									}
								} else if (activity.audioService.isPaused()) {
									cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									anyChanged = true;
								}
							}
						}
					}
				} else {
					// without an audio service only the completion flags are checked
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							uri = item.uri;
							if (cacheService.isAvailable(uri)) {
								CacheItem cacheItem = cacheService.getItem(uri);
								if (cacheItem.complete) {
									if (clean && activity.isCached(uri)) {
										// normal state, do nothing
									} else {
										cacheService.setComplete(uri, false);
										anyChanged = true;
									}
								}
							}
						}
					}
				}
			}
			return new Boolean(anyChanged);
		}

		@Override
		protected final void onPostExecute(Boolean anyChanged) {
			// A cancelled task or a run with no change leaves the list as it is.
			if (!isCancelled() && anyChanged) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * True only when a cache service is bound, the uri is non-empty and a file exists at the cache
	 * path the service gives for it.
	 */
	private boolean isCached(String uri) {
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
	}

	/**
	 * Looks the seek bar up again on each call. While the service plays this playlist and has a
	 * track, the maximum becomes the duration, position and total time are shown (0:00 for -1),
	 * and seekBarUpdater starts while playing. A new change listener replaces any earlier one, and
	 * the play and pause buttons are synced. Otherwise the bar is disabled.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				// The title is taken from the service only when trackTitleView is null, which
				// happens after playTrackAt or onStop have cleared it.
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekBarUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// do nothing
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// do nothing
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only while the service holds this playlist;
						// the updater's own setProgress calls arrive with fromUser false and are
						// ignored. The time text follows the drag in both cases.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * The time views are looked up once and kept; a missing view is skipped silently.
	 */
	private void setCurrentTimeText(String string) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(string);
		}
	}

	private void setTotalTimeText(String string) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(string);
		}
	}

	/**
	 * The pause button shows only while playing this playlist; otherwise the play button shows, so
	 * at most one of the two is visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean show = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, updates the icon, and stores the
	 * enum name under REPEAT_MODE in the shared preferences that loadRepeatMode reads. commit
	 * writes synchronously, so the next read sees the new mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences pref = getSharedPreferences("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioActivity", Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Turning shuffle on shuffles the local playlist. The service's playlist gets the mode too,
	 * but is shuffled only when it is not equal to the local one, so an equal list is not shuffled
	 * a second time. The enum name is stored under PLAYLIST_MODE.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null ? !servicePlaylist.equals(playlist) : true) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences pref = getSharedPreferences("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioActivity", Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Reads the enum name stored by setRepeatMode, defaulting to OFF. valueOf throws
	 * IllegalArgumentException for a stored name that is not a RepeatMode constant. Since valueOf
	 * never returns null, the playlist and service values below are used only when no preferences
	 * object is returned.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences pref = getSharedPreferences("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioActivity", Context.MODE_PRIVATE);
		if (pref != null) {
			mode = Playlist.RepeatMode.valueOf(pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					mode = audioService.getRepeatMode();
				} else {
					mode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return mode;
	}

	/**
	 * Same scheme as loadRepeatMode, with PLAYLIST_MODE and SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences pref = getSharedPreferences("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioActivity", Context.MODE_PRIVATE);
		if (pref != null) {
			mode = Playlist.ShuffleMode.valueOf(pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					mode = audioService.getShuffleMode();
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}

	/**
	 * SEQUENTIAL and any unknown mode reset the shuffle icon and use the inactive color; SHUFFLE
	 * only tints the current icon with the active color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton modeButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (modeButton != null) {
			switch (mode) {
				case SEQUENTIAL:
					modeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					modeButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					modeButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					modeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					modeButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one icon; OFF and ALL_TRACKS share the repeat icon and differ only
	 * by their tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView modeImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (modeImage != null) {
			switch (mode) {
				case OFF:
					modeImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					modeImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					modeImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					modeImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					modeImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					modeImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					modeImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					modeImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					modeImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(loadShuffleMode());
		updateRepeatIndicator(loadRepeatMode());
	}

	/**
	 * @param target the Playlist to align the audio service with
	 */
	private void syncPlaylist(Playlist target) {
		// Makes target the service's playlist while keeping the playing position. If the service's
		// list equals the activity's playlist field, no index is remapped. If it differs but
		// isSameAs target, target's current index is moved to the playing track. A service list
		// unrelated to target makes the method return without replacing it; a service with no list
		// gets target directly. In every case that continues, target takes over the service's
		// playback state.
		if (audioService != null && target != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSameAs(target)) {
						return;
					}
					// The service list's current index is used when its item matches the playing
					// item; otherwise the playing item is searched in target, first as an item and
					// then by uri. For example, an item found only by uri at position 5 gives 5;
					// an invalid result leaves target's index unchanged.
					int newIndex = servicePlaylist.getCurrentIndex();
					if (newIndex == -1 ||
						!AudioItem.areSameTrack(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							newIndex = target.indexOf(currentItem);
							if (newIndex == -1) {
								newIndex = target.indexOfUri(currentItem.uri);
							}
						} else {
							newIndex = -1;
						}
					}
					if (target.isValidIndex(newIndex)) {
						target.setCurrentIndex(newIndex);
					}
				}
				target.playbackState = audioService.getState();
			}
			audioService.setPlaylist(target);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Puts a playlist built with the list key and saved modes, with no tracks added, into the
	 * manager's static current playlist, then asks the manager to expand it from the four track
	 * arrays and save it to Audio203476_playlist.json. The result comes back as PLAYLIST_EXPANDED
	 * or as an ERROR broadcast, either of which stops the spinner started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203476.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio203476_PlaylistManager.class);
		Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
		expander.key = "Audio203476/playlist_678891_341420_203476";
		expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.className = getClass().getName();
		Audio203476_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILES_RES_ID", R.array.Audio203476_track_files);
		intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio203476_track_titles);
		intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio203476_track_descriptions);
		intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio203476_track_types);
		intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME", "Audio203476_playlist.json");
		intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Asks the manager to load the saved JSON file no older than age milliseconds. It answers with
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the receiver start
	 * expandPlaylist.
	 */
	private void startPlaylistLoad(long age) {
		Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203476.PlaylistManager.action.LOAD", null, this, Audio203476_PlaylistManager.class);
		intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME", "Audio203476_playlist.json");
		intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
		startService(intent);
	}

	/**
	 * The playlist travels through the manager's static current playlist rather than the intent,
	 * so it is set before startService.
	 */
	private void savePlaylistToService() {
		Intent saveIntent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203476.PlaylistManager.action.SAVE", null, this, Audio203476_PlaylistManager.class);
		saveIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME", "Audio203476_playlist.json");
		Audio203476_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Creates the adapter on the first call, with this activity as its item click and context menu
	 * listener, or swaps the playlist into the existing adapter. It then scrolls to the row stored
	 * by savePlaybackState and, on the first load with a service connected, may start track 0.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio203476));
			} else {
				AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
			if (pref != null) {
				int listIndex = pref.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (firstLoad && playlist != null && audioService != null) {
				boolean playingThisList = playlist.isSameAs(audioService.getPlaylist());
				// Track 0 starts when the service is stopped, or paused on another list; a service
				// that is playing, or paused on this list, is left alone.
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisList)) {
					playTrackAt(0);
				}
				firstLoad = false;
			}
		}
	}

	private void setTrackTitle(String string) {
		// Every title change goes through here, so statusText always holds the shown title for
		// saving and for the no_track comparisons.
		statusText = string;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(string);
		}
	}

	// Prefs and state

	private void savePlaybackState() {
		// Stores in this activity's own preferences the first fully visible row, 0 when
		// findFirstCompletelyVisibleItemPosition gives -1, which refreshList scrolls back to, and
		// the playlist's state name and current index. Nothing is stored before layoutManager
		// exists.
		int listIndex;
		if (layoutManager != null) {
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor editor = pref.edit();
				if (editor != null) {

					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String intentAction = intent.getAction();
			if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
			} else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.ERROR".equals(intentAction)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// For playlist
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// LOADED and EXPANDED both take the manager's current playlist, reapply the saved
			// modes, sync it into the service, redraw and refresh the indicators. LOADED also
			// saves the list back, updates the seek bar and restarts blinking when paused;
			// EXPANDED stops the spinner. NOT_LOADED starts an expansion, and an ERROR_EXPANDING
			// status stops the spinner.
			boolean compatibleWithCurrentPlaylist;

			final String intentAction = intent.getAction();

			// compatibleWithCurrentPlaylist is computed before playlist is replaced, so it
			// compares the service's list with the old one. A service without a list counts as
			// compatible and no service as incompatible, which keeps audioService non-null in the
			// setPlaylist call below.
			if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203476.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
				if (audioService != null) {
					Playlist audioPlaylist = audioService.getPlaylist();
					if (audioPlaylist != null) {
						compatibleWithCurrentPlaylist = audioPlaylist.isSameAs(playlist);
					} else {
						compatibleWithCurrentPlaylist = true;
					}
				} else {
					compatibleWithCurrentPlaylist = false;
				}

				Playlist.RepeatMode repeat = loadRepeatMode();
				Playlist.ShuffleMode shuffle = loadShuffleMode();

				Playlist pendingPlaylist = Audio203476_PlaylistManager.getCurrentPlaylist();
				if (pendingPlaylist != null) {
					playlist = pendingPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					syncPlaylist(playlist);
					refreshList();
					updateModeIndicators();
					savePlaylistToService();

					if (compatibleWithCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkScheduler != null) {
								blinkScheduler.start();
							}
						}
					}
				}
			} else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203476.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
				expandPlaylist();
			} else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203476.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
				if (audioService != null) {
					Playlist audioPlaylist = audioService.getPlaylist();
					if (audioPlaylist != null) {
						compatibleWithCurrentPlaylist = audioPlaylist.isSameAs(playlist);
					} else {
						compatibleWithCurrentPlaylist = true;
					}
				} else {
					compatibleWithCurrentPlaylist = false;
				}

				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				Playlist pendingPlaylist = Audio203476_PlaylistManager.getCurrentPlaylist();
				if (pendingPlaylist != null) {
					playlist = pendingPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylist(playlist);
					refreshList();
					updateModeIndicators();

					if (compatibleWithCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				stopRefreshAnimation();
			} else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203476.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
				// nothing to do
			} else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203476.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
				String statusString = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

	// For Now Playing notification support
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Every broadcast is ignored unless the service plays this playlist. STATE_CHANGED updates
		 * buttons, seek bar, blinking and title for the new state and redraws the list;
		 * POSITION_CHANGED moves the bar; NOW_PLAYING_TEXT_CHANGED sets the title, with no_track
		 * for empty text; ERROR shows the message as the title.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String intentAction = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.STATE_CHANGED".equals(intentAction)) {
				String state = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.STATE");
				intent.getIntExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing (NullPointerException) or is not a
				// PlaybackState name (IllegalArgumentException).
				switch (AudioService.PlaybackState.valueOf(state)) {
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
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						// On a stop, a shown status is cleared to "" unless it is null or already
						// the no_track text.
						if (statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
							// no update
						} else {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// Paused starts the blinking current time; Preparing, Stopped and Playing all
					// stop it and leave the time visible.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkScheduler != null) {
							blinkScheduler.start();
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.POSITION_CHANGED".equals(intentAction)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
				String text = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.NOW_PLAYING_TEXT");
				if (text == null ||
					text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null) {
					// Once stopped, a status message other than "no track" is cleared
					if (audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						} else {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.TRACK_CHANGED".equals(intentAction)) {
			} else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.ERROR".equals(intentAction)) {
				String text = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.ERROR_MESSAGE");
				if (text != null) {
					setTrackTitle(text);
				}
			}
		}
	}

	//-----------------------------------------------------------------------------------------------------------------
	// Player service support
	//-----------------------------------------------------------------------------------------------------------------

	private BlinkController blinkScheduler = new BlinkController(new Runnable() {
		// Each run flips the current time view between visible and invisible and inverts
		// blinkVisible; the timing of the runs comes from BlinkController.
		@Override
		public void run() {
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

	/**
	 * Also forces the time view visible so blinking never leaves it hidden; before the view has
	 * been looked up, this does nothing.
	 */
	private void stopBlinking() {
		if (blinkScheduler != null && currentTimeView != null) {
			blinkScheduler.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * On connect, the service is taken from the binder's serviceReference, marked bound, and the
	 * seek bar and blink are refreshed. A service with no or an empty playlist gets this
	 * activity's list; one that already holds a list that isSameAs this one replaces the local
	 * list, so activity, adapter and service share one object.
	 */
	private ServiceConnection playerServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName serviceName, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updateSeekBar();

			if (audioService.getState() == AudioService.PlaybackState.Paused && isPlayingCurrentPlaylist()) {
				if (blinkScheduler != null) {
					blinkScheduler.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// On a fresh start, track 0 is played once unless the service is already playing,
				// and firstLoad is cleared so that later reconnections do not restart playback.
				if (firstLoad) {
					boolean playingThisList = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !playingThisList)) {
						playTrackAt(0);
					}
					firstLoad = false;
				}
			}

			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName serviceName) {
			// Only the flag is cleared here; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On each connect the cache service is stored and switched to this activity's cache file,
	 * Audio203476_cache.dat.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName serviceName, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			cacheService.switchCache("Audio203476_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheHelper = null;
		}
	};

	//-----------------------------------------------------------------------------------------------------------------
	// Theme Colors
	//-----------------------------------------------------------------------------------------------------------------

	private int activeColor = -536870913;
	/**
	 * Both colors start at the same fixed value and are overwritten by applyThemeColors, which
	 * onCreate calls before any indicator is tinted.
	 */
	private int inactiveColor = -536870913;

	/**
	 * The active color is the given color or, for -1, the toolbar theme's text color, left
	 * unchanged when the theme attribute resolves to 0. The inactive color is derived from it by
	 * ThemeUtils when the theme resolves, and equals it otherwise. Playback buttons, title and
	 * times take the active color; the shuffle and repeat icons start inactive until their
	 * indicators update.
	 */
	private void applyThemeColors(int paletteSelectedLight) {

		// Audio controls colored by the toolbar theme foreground or the sampled color.

		if (paletteSelectedLight == -1) {
			// If palette not available, get foreground color from the toolbar theme
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			activeColor = paletteSelectedLight;
		}
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor =
				ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	//-----------------------------------------------------------------------------------------------------------------
	// Misc helpers
	//-----------------------------------------------------------------------------------------------------------------


	private void startRefreshAnimation() {
		// The refresh menu item may not exist yet when this is called. In that case the request is
		// remembered in startProgressWhenReady, and onCreateOptionsMenu starts the animation once
		// the item is created. The flag is also saved across recreation.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears the progress view and also any pending start request, so a spinner asked for before
	 * the menu existed does not appear later.
	 */
	void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * This builds the share text. For example, title "Song", artist "Artist" and album "Album"
	 * give "Song (Artist, Album)". A stream also gets its uri after a space. With no title, the
	 * uri alone is used, or "" if there is none. A non-empty result passes through the
	 * listening_to string; an empty one is returned as "".
	 */
	private String describeItem(AudioItem item) {
		String text;

		if (item != null) {
			text = item.title;
			if (text != null && text.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				// Artist, album and year are joined with ", " inside one pair of parentheses,
				// skipping empty ones; for example, only year "1999" gives "Song (1999)".
				if (hasArtist || hasAlbum || hasYear) {
					text += " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasAlbum) {
						text += album;
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				}
				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				// Without a title the uri alone is used, even for a local item.
				if (item.uri != null && item.uri.length() > 0) {
					text = item.uri;
				} else {
					text = "";
				}
			}
		} else {
			text = "";
		}

		if (text.length() > 0) {
			text = getString(R.string.listening_to, text);
		}

		return text;
	}

	/**
	 * The shared test that a service broadcast or control concerns this activity's list; it is
	 * false whenever the service or playlist is missing.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null &&
			playlist != null &&
			playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Records request and index first. If WRITE_EXTERNAL_STORAGE is already granted, setAsSound
	 * runs at once with the type for request code 1, 2 or 3 and the pending fields are cleared.
	 * Otherwise the permission is requested, after a rationale dialog when the system says one is
	 * due, and the grant arrives in onRequestPermissionsResult under the same request code.
	 */
	private void checkStoragePermissionThenSet(int requestCode, final int index) {
		pendingPermissionRequest = requestCode;
		pendingPermissionIndex = index;

		if (ContextCompat.checkSelfPermission(Audio203476.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is read from the field when OK is pressed, so
								// it is the code stored when this method ran.
								ActivityCompat.requestPermissions(Audio203476.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
								break;
							default:
								pendingPermissionRequest = -1;
								pendingPermissionIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionIndex = -1;
					}
				};
				showConfirmDialog(message, listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(Audio203476.this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		} else {
			switch (requestCode) {
				case 1:
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionIndex = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; a cancel
	 * without a button goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Reuses one Toast object for every message, so quick mode changes update that toast instead
	 * of creating one per message.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (currentToast == null) {
				currentToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (currentToast != null) {
				currentToast.setText(message);
				currentToast.show();
			}
		}
	}

	private Toast currentToast = null;

	//-----------------------------------------------------------------------------------------------------------------
	// Track Info
	//-----------------------------------------------------------------------------------------------------------------

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 shows track info from a freshly inflated layout kept in trackInfoView for
		// onPrepareDialog and onSaveInstanceState; OK or cancel clears showingTrackInfo. Dialog 3
		// is an indeterminate progress dialog; its cancel stops a running loader, drops the
		// pending item and removes the dialog so it is built anew next time.
		Dialog dialog;
		LayoutInflater factory;
		switch (id) {
			case 2:
				factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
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

			case 3: {

				// Indeterminate progress dialog shown while track info loads
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;

				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoLoaderTask != null) {
							infoLoaderTask.cancel(true);
							infoLoaderTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
			}
			break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// For dialog 2, each optional field switches its heading, rule and text together: all
		// visible with a value, all gone when the value is empty. The scroll offset is applied
		// through a post so it takes effect after layout.
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:

				// Fill in the track info dialog

				if (showingTrackInfo && trackInfoView != null) {
					TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (text != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							text.setText(trackInfoTitle);
						} else {
							text.setText(getString(R.string.track_has_no_title));
						}
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View rule = trackInfoView.findViewById(R.id.artist_line);
					text = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (rule != null) {
							rule.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (rule != null) {
							rule.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					rule = trackInfoView.findViewById(R.id.album_line);
					text = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (rule != null) {
							rule.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (rule != null) {
							rule.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					rule = trackInfoView.findViewById(R.id.year_line);
					text = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (rule != null) {
							rule.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (rule != null) {
							rule.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					rule = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (rule != null) {
							rule.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (rule != null) {
							rule.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					rule = trackInfoView.findViewById(R.id.description_line);
					text = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (rule != null) {
							rule.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (rule != null) {
							rule.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
				}
				break;

			// Picks a loader by item kind. A live stream uses TrackLoader unless its uri equals
			// lastBad7Html, in which case empty metadata is shown at once. An asset is read from
			// its file descriptor under the playlist folder, and any other item goes to
			// FileMetadataTask with its uri. A failed asset open or a missing pending item posts a
			// fallback runnable to the UI thread.
			case 3:

				// Start loading the track info of the pending item

				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLive()) {
						if (isNewHtml(item.uri)) {
							pendingItem = item;
							Audio203476LoadListener listener = new Audio203476LoadListener(this, item);
							TrackLoader task = new TrackLoader(listener);
							infoLoaderTask = task;
							task.execute(new String[]{item.uri});
						} else {
							showTrackInfoAsync(item, TrackInfo2.empty());
						}
					} else {
						pendingItem = item;
						Audio203476TrackInfoListener listener = new Audio203476TrackInfoListener(this, item);
						if (item.isAsset()) {
							AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
							infoLoaderTask = task;
							try {
								String uri = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Example: folder "sounds" and uri "a.mp3" open "sounds/a.mp3"; a
								// null or empty folder opens "a.mp3".
								String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							} catch (IOException e) {
								// On a failed open the loader state is cleared before the fallback
								// is posted, so a later request starts fresh.
								e.printStackTrace();
								infoLoaderTask = null;
								pendingItem = null;
								if (uiHandler != null) {
									uiHandler.post(new Audio203476ShowTrackInfoRunnable(this, item));
								}
							}
						} else {
							FileMetadataTask task = new FileMetadataTask(listener);
							infoLoaderTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				} else {
					if (uiHandler != null) {
						uiHandler.post(new Audio203476TrackInfoErrorRunnable(this));
					}
				}
				break;
		}
	}

	/**
	 * False for a null uri and for a uri equal to lastBad7Html, which is saved and restored across
	 * recreation.
	 */
	private boolean isNewHtml(String url) {
		return url != null &&
			!url.equals(lastBad7Html);
	}

	/**
	 * volatile, so a value written on another thread is seen by the UI thread without further
	 * locking.
	 */
	volatile String lastBad7Html;

	/**
	 * May be called from a loader's thread: loader state is cleared at once, then on the UI thread
	 * the progress dialog is removed, the fields are filled, the scroll is reset to the top and
	 * dialog 2 is shown. removeDialog(3) discards the progress dialog, so the next request builds
	 * a new one.
	 */
	void showTrackInfoAsync(final AudioItem item, final TrackInfo2 metadata) {
		infoLoaderTask = null;
		pendingItem = null;

		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	private void fillTrackInfo(AudioItem item, TrackInfo2 data) {
		// With no metadata, only the item title is shown. Otherwise the stream's song title follows
		// the title after a blank line, and the stream status, listener counts and bitrate each
		// take one line.
		if (data == null || data == TrackInfo2.empty()) {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		} else {
			String separator = System.getProperty("line.separator");

			// For example, item title "Radio" and song title "Tune" give "Radio", two line
			// separators, then "Tune".
			if (data.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + separator + separator + data.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// A nonzero online value selects the online text. Each metadata string takes its
			// numbers as format arguments; current listeners fill two placeholders, current and
			// unique, and the five parts are joined by the line separator.
			trackInfoShoutcast = (data.online != 0 ?
				getString(R.string.metadata_status_online) :
				getString(R.string.metadata_status_offline))
				+ separator +
				getString(R.string.metadata_current_listeners, data.currentListeners,
					data.uniqueListeners)
				+ separator +
				getString(R.string.metadata_peak_listeners, data.peakListeners)
				+ separator +
				getString(R.string.metadata_max_listeners, data.maxListeners)
				+ separator +
				getString(R.string.metadata_bitrate, data.bitrate);
		}
		// Artist, album and year are always emptied, so dialog 2 hides those rows; the description
		// comes from the item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	//-----------------------------------------------------------------------------------------------------------------
	// Orientation
	//-----------------------------------------------------------------------------------------------------------------

	private int lastRotation = -1;
}
