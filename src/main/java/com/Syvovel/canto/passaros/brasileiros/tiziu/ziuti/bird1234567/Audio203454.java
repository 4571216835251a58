/*
 * Runs a screen that lists one built-in audio playlist, plays it through a bound AudioService, and
 * mirrors that service's state in a seek bar, time labels, play/pause buttons and shuffle and
 * repeat indicators. The playlist is either built straight from resource arrays or, when
 * Playlist.isExpandable says so, loaded, expanded and saved by Audio203454_PlaylistManager, whose
 * results come back as broadcasts. onStart binds the player service and registers three broadcast
 * receivers; onStop saves an expandable playlist, unbinds and unregisters them. The per-track
 * context menu offers track info (loaded by background tasks into a dialog), sharing, and setting
 * the track as a ringtone, notification or alarm sound once the write-settings and storage
 * permissions are in place.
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
 * The activity is its own click listener for the player buttons and its own item-click and
 * context-menu listener for the track list; refreshPlaylistList passes `this` into
 * AudioListAdapter for both adapter roles.
 */
@SuppressWarnings("Convert2Lambda")
public class Audio203454 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.OnItemContextMenuListener
{
	// Context menu
	private static final int RINGTONE_CONTEXT_GROUP_ID = 1;
	/**
	 * Each context menu item carries one of these group ids as its action and the playlist
	 * position as its item id; onContextItemSelected switches on the group and reads the position
	 * back from the item id.
	 */
	private static final int NOTIFICATION_CONTEXT_GROUP_ID = 2;
	private static final int ALARM_CONTEXT_GROUP_ID = 3;
	private static final int SHARE_CONTEXT_GROUP_ID = 4;
	private static final int TRACK_INFO_CONTEXT_GROUP_ID = 6;
	private static final int DOWNLOAD_CONTEXT_GROUP_ID = 11;
	private static final int PRE_DOWNLOAD_CONTEXT_GROUP_ID = 12;
	private static final int CANCEL_DOWNLOAD_CONTEXT_GROUP_ID = 13;
	private static final int PLAY_CONTEXT_GROUP_ID = 14;
	private static final int PLAY_CACHE_CONTEXT_GROUP_ID = 15;
	private static final int PAUSE_CONTEXT_GROUP_ID = 16;
	private static final int STOP_CONTEXT_GROUP_ID = 17;
	private static final int REWIND_CONTEXT_GROUP_ID = 18;
	private static final int DELETE_CACHE_CONTEXT_GROUP_ID = 19;

	// Dialogs
	static final int TRACK_INFO_DIALOG_ID = 2;
	/**
	 * Passed to showDialog. GETTING_TRACK_INFO shows a progress dialog whose onPrepareDialog
	 * starts the metadata fetch, and TRACK_INFO shows the result that the fetch stored in the
	 * trackInfo fields.
	 */
	static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

	// Permission requests
	private static final int RINGTONE_PERMISSION = 1;
	/**
	 * These codes double as the values of pendingRequestCode and as the request codes given to
	 * ActivityCompat.requestPermissions. onRequestPermissionsResult and
	 * ensureStorageThenSetRingtone map them to sound types: 1 to TYPE_RINGTONE, 2 to
	 * TYPE_NOTIFICATION, 3 to TYPE_ALARM.
	 */
	private static final int NOTIFICATION_PERMISSION = 2;
	private static final int ALARM_PERMISSION = 3;

	// Intents
	private static final int WRITE_SETTINGS_ACTION_REQUEST_CODE = 50;

	// Flags
	private static boolean sDefaultEnabled = true;

	/* PARENT CHECKER */

	private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

	/* WIDGETS */

	private ImageButton playButton;
	/**
	 * The view fields are looked up lazily with findViewById when first needed. onStop sets
	 * trackTitleView and seekBar back to null so they are found again after the next start.
	 */
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	/* DATA */

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return sParentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/* STATE */

	// State
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	/**
	 * Keys for the instance-state Bundle written in onSaveInstanceState and read in onCreate.
	 * PENDING_RINGTONE_TYPE_KEY is the key under which pendingPosition, the track position, is
	 * saved and restored.
	 */
	private static final String LAST_BAD_TRACK_HTML_KEY = "LastBad7Html";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";
	private static final String PENDING_REQUEST_CODE_KEY = "PendingRequestCode";
	private static final String PENDING_RINGTONE_TYPE_KEY = "PendingRingtoneType";

	// Flags
	private boolean retainingInstance;
	/**
	 * playlistExpandable means the resource playlist goes through the playlist manager service.
	 * needRefreshAction keeps the refresh menu item. startProgressWhenReady remembers a refresh
	 * animation requested before the menu existed. startupPending is true only on a fresh launch,
	 * so the first track can be autoplayed once.
	 */
	private boolean playlistExpandable;
	private boolean needRefreshAction;
	private boolean startProgressWhenReady;
	private boolean startupPending;
	boolean showingTrackInfo;

	// Toolbar
	private int toolbarColor;
	/**
	 * These start at a fixed value and are replaced by applyToolbarTheme at the end of onCreate.
	 * themeColor keeps the start value only when mutedColor is -1 and no toolbar theme attribute
	 * resolves; iconColor then copies it.
	 */
	private int themeColor = -536870913;
	private int iconColor = -536870913;
	private String statusText;

	// App label
	int appNameId = -1;
	/**
	 * appNameId stays -1 until onCreate reads it from AppInfo, and it is used for the fallback
	 * share text. Each menu flag gates both adding its context or options entry and acting on it
	 * when selected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	// Track info
	String trackInfoTitle;
	/**
	 * The trackInfo strings are written by showTrackInfo or by the file metadata listener, read by
	 * onPrepareDialog to fill the dialog, and saved across recreation. A non-null trackInfoItem
	 * means a fetch is pending; it is parcelled into the Bundle so onCreate can resume it.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	AudioItem trackInfoItem;
	int trackInfoScrollY;
	TrackInfoLoader trackInfoTask;

	// Ringtone
	private int pendingRequestCode = -1;
	/**
	 * pendingPosition holds the playlist position of the chosen track; the sound type is picked
	 * from pendingRequestCode. Both return to -1 once the request ends, whether it was granted,
	 * refused or cancelled.
	 */
	private int pendingPosition = -1;

	// Preferences
	private PlayerType playerType = PlayerType.STREAM;

	// Cache synchronization
	private PlaylistCacheSync cacheSyncTask;

	// Bad URL tracking
	volatile String lastBadHtml;

	// Toast
	private Toast toast = null;

	// Service
	private boolean serviceBound = false;
	/**
	 * bindRequested is set before bindService returns, so onStart does not bind twice while
	 * onServiceConnected has not yet run. onStop unbinds if either flag is set and then clears
	 * both.
	 */
	private boolean bindRequested = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private Playlist playlist;
	private boolean cacheServiceBound;
	private AudioCacheStore cacheObserver;

	// Indicators
	private boolean blinkVisible = false;

	// Handler
	private final Handler handler = new Handler();

	// Display rotation
	private int lastRotation = -1;

	// UI
	protected RecyclerView recyclerView;
	/**
	 * layoutManager supplies the first fully visible row to savePlaybackState and scrolls back to
	 * the saved row in refreshPlaylistList.
	 */
	protected LinearLayoutManager layoutManager;

	// Refresh
	private MenuItem refreshMenuItem;

	/* EVENT HANDLERS */

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, for example RecyclerView.NO_POSITION (-1) from a row being removed,
		// are ignored.
		if (position >= 0)
		{
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// The menu is built only for a valid playlist index. The track info entry needs a non-null
		// item; the sound and share entries are added whenever their flags allow.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(TRACK_INFO_CONTEXT_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// A ringtone is offered only on devices hasTelephony accepts; setItemAsSound checks
			// the same thing again before acting.
			if (ringtoneMenuEnabled && hasTelephony())
			{
				menu.add(RINGTONE_CONTEXT_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled)
			{
				menu.add(NOTIFICATION_CONTEXT_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled)
			{
				menu.add(ALARM_CONTEXT_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled)
			{
				menu.add(SHARE_CONTEXT_GROUP_ID, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			switch (view.getId())
			{
				case R.id.play:
					// Hands this playlist to the service and starts it with its play action.
					// TRACK_INDEX is this playlist's current index, or 0 when there is no
					// playlist. The explicit service class makes the intent reach the running
					// service's start handler.
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						Intent intent = new Intent(audioService.getPlayAction(), null, Audio203454.this, audioService.getClass());
						intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.PLAYER_TYPE", 0);
						startService(intent);
						getEventName();
						getActivityTitleForAnalytics();
					}
					break;

				case R.id.prev:
					// When the service is playing this playlist, the service moves to the previous
					// track itself. Otherwise only the local current index moves and the list is
					// redrawn to show the new selection; nothing starts playing.
					if (isPlayingThisPlaylist())
					{
						startService(new Intent(audioService.getPreviousAction(), null, Audio203454.this, audioService.getClass()));
					}
					else if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(Audio203454.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;

				case R.id.next:
					if (isPlayingThisPlaylist())
					{
						startService(new Intent(audioService.getNextAction(), null, Audio203454.this, audioService.getClass()));
					}
					else if (playlist != null)
					{
						// The same rule as for previous: with this playlist not in the service,
						// advance only moves the local selection, using MANUAL mode.
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(Audio203454.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;

				case R.id.pause:
					if (audioService != null)
					{
						startService(new Intent(audioService.getPauseAction(), null, Audio203454.this, audioService.getClass()));
					}
					break;

				case R.id.stop:
					if (audioService != null)
					{
						startService(new Intent(audioService.getStopAction(), null, Audio203454.this, audioService.getClass()));
					}
					break;

				case R.id.indicator_shuffle:
					// Two-state toggle: SEQUENTIAL turns shuffle on, and any other stored mode
					// turns it off. setPlaylistMode saves the choice and shows the toast.
					if (loadPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
					{
						setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else
					{
						setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;

				case R.id.indicator_repeat:
					// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
					// new mode.
					switch (loadRepeatMode())
					{
						case OFF: // No repeat
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK: // Repeat one
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS: // Repeat all
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						default:
							break;
					}
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent;
		String text;
		AudioItem audioItem;

		boolean handled = true;

		// The item id is the playlist position set in onCreateItemContextMenu(). -1 marks an
		// item not built there, and it goes to the superclass.
		int position = item.getItemId();
		if (position != -1)
		{
			switch (item.getGroupId())
			{

				// The ringtone, notification and alarm cases share one flow. If the app may
				// already write system settings, it goes straight to the storage permission step;
				// otherwise it first shows a dialog leading to the system write-settings screen,
				// and onActivityResult continues with the same request code and position.
				case RINGTONE_CONTEXT_GROUP_ID:
					if (ringtoneMenuEnabled)
					{
						if (canWriteSettings())
						{
							// The second argument is the track position, which ends up in
							// pendingPosition.
							ensureStorageThenSetRingtone(RINGTONE_PERMISSION, position);
						}
						else
						{
							requestWriteSettingsThenSetRingtone(RINGTONE_PERMISSION, position);
						}
					}
					break;

				case NOTIFICATION_CONTEXT_GROUP_ID:
					if (notificationMenuEnabled)
					{
						if (canWriteSettings())
						{
							ensureStorageThenSetRingtone(NOTIFICATION_PERMISSION, position);
						}
						else
						{
							requestWriteSettingsThenSetRingtone(NOTIFICATION_PERMISSION, position);
						}
					}
					break;

				case ALARM_CONTEXT_GROUP_ID:
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
						{
							ensureStorageThenSetRingtone(ALARM_PERMISSION, position);
						}
						else
						{
							requestWriteSettingsThenSetRingtone(ALARM_PERMISSION, position);
						}
					}
					break;

				case SHARE_CONTEXT_GROUP_ID:
					if (shareMenuEnabled)
					{
						// intent stays null on every failure path, so startActivity runs only
						// after a share text was built. An empty text from buildNowPlayingText
						// falls back to the app-name text.
						intent = null;
						if (playlist != null)
						{
							audioItem = playlist.getItem(position);
							if (audioItem != null)
							{
								text = buildNowPlayingText(audioItem);
								// An empty text falls back to the listening_to string with the
								// app name.
								String shareText = text.length() == 0
									? getString(R.string.listening_to, AppInfo.getAppName(Audio203454.this, appNameId))
									: text;
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
						{
							startActivity(intent);
						}
					}
					break;

				case TRACK_INFO_CONTEXT_GROUP_ID:
					if (playlist != null)
					{
						// Only records the item and shows the progress dialog; onPrepareDialog for
						// GETTING_TRACK_INFO_DIALOG_ID starts the actual fetch for trackInfoItem.
						audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							audioItem.type.isLive();
							trackInfoItem = audioItem;

							// The track info is fetched while this dialog is shown.
							showDialog(GETTING_TRACK_INFO_DIALOG_ID);
						}
					}
					break;

				case DOWNLOAD_CONTEXT_GROUP_ID:
					if (playlist != null)
					{
						audioItem = playlist.getItem(position);
						// Only non-live, downloadable items are downloaded. With the cache service
						// bound, download is called directly with a third argument of true,
						// matching the AUTOPLAY extra that the intent path sends when the service
						// is not bound.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri, false, true);
							}
							else
							{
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

				case PRE_DOWNLOAD_CONTEXT_GROUP_ID:
					if (playlist != null)
					{
						audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive())
						{
							if (audioCacheService != null)
							{
								// Same as DOWNLOAD but without autoplay: false in the direct call
								// and in the AUTOPLAY extra.
								audioCacheService.download(audioItem.uri, false, false);
							}
							else
							{
								intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;

				case CANCEL_DOWNLOAD_CONTEXT_GROUP_ID:
					// Cancelling needs the bound cache service; there is no intent fallback here
					// as there is for download and delete.
					if (playlist != null && audioCacheService != null)
					{
						audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;

				case DELETE_CACHE_CONTEXT_GROUP_ID:
					if (playlist != null)
					{
						audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							// Deletes the cached copy directly when the cache service is bound;
							// otherwise it sends a DELETE intent to AudioCacheService with the
							// track's uri.
							if (audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(audioItem.uri);
							}
							else
							{
								intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;

				case PLAY_CONTEXT_GROUP_ID:
					playTrackAt(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				case PLAY_CACHE_CONTEXT_GROUP_ID:
					playTrackAt(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				case PAUSE_CONTEXT_GROUP_ID:
					// Pausing acts only when the service holds this playlist and the chosen row is
					// its current track; pausing any other row does nothing.
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()))
					{
						if (playlist.isCurrentIndex(position))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, Audio203454.this, audioService.getClass()));
						}
					}
					break;

				case STOP_CONTEXT_GROUP_ID:
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()))
					{
						if (playlist.isCurrentIndex(position))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, Audio203454.this, audioService.getClass()));
						}
					}
					break;

				case REWIND_CONTEXT_GROUP_ID:
					if (audioService != null && playlist != null)
					{
						boolean changed = false;
						// For the track the service is playing, this seeks to 0 and resets the
						// cached size; for any other row it only resets the cached size, and only
						// when the cache service is bound. The list is redrawn only if one of
						// these ran.
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
							{
								audioCacheService.setSize(playlist.getUri(position), 0);
							}
							changed = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setSize(playlist.getUri(position), 0);
							changed = true;
						}
						if (changed)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				default:
					// Groups not handled here, and items whose id is -1, go to the superclass,
					// whose return value becomes the result.
					handled = super.onContextItemSelected(item);
					break;
			}
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/* OVERRIDES */

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio203454_activity_title);

		// The controls are inflated into the stub at run time. With View.NO_ID the inflated root
		// keeps whatever id its own layout gives it.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton)findViewById(R.id.next);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler; setHasFixedSize and the layout manager are
		// applied before any adapter is attached in refreshPlaylistList.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means no app name id yet; it is read from AppInfo once.
		if (appNameId == -1)
		{
			appNameId = AppInfo.getAppNameId(this);
		}

		boolean needTrackInfo;

		// On recreation the track-info state, status text, refresh flags and pending permission
		// request are restored, so a dialog or permission flow in progress can continue. On a
		// fresh launch none of these are read.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			lastBadHtml = savedInstanceState.getString(LAST_BAD_TRACK_HTML_KEY);
			trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);

			// Track info is needed again if it was being fetched or shown.
			needTrackInfo = trackInfoItem != null || showingTrackInfo;

			// Restore the track info dialog's text.
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
			pendingRequestCode = savedInstanceState.getInt(PENDING_REQUEST_CODE_KEY, -1);
			pendingPosition = savedInstanceState.getInt(PENDING_RINGTONE_TYPE_KEY, -1);
		}
		else
		{
			needTrackInfo = false;
		}

		// Set only on a fresh launch; cleared by whichever of refreshPlaylistList and
		// onServiceConnected first sees both a playlist and a bound service.
		startupPending = (savedInstanceState == null);

		// Manage the playlist
		if (!Audio203454_PlaylistManager.isLoadingOrExpanding(Audio203454.this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio203454_track_types, R.array.Audio203454_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;

				long maxAge = 86400000L; // One day in milliseconds
				// The MAX_AGE_MILLISECS extra is a day normally, and 0 when the track info dialog
				// is shown or its fetch is being resumed.
				loadPlaylistFromService(!showingTrackInfo && !needTrackInfo ? maxAge : 0);
			}
			else
			{
				// The resource playlist doesn't need expanding so use it right now.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The key and className identify this playlist; isSameAs comparisons against the
				// service's playlist rely on them. Shuffle and repeat modes come from saved
				// preferences.
				builder.key = "Audio203454/playlist_678891_341420_203454";
				Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio203454_track_files, R.array.Audio203454_track_titles, R.array.Audio203454_track_descriptions, R.array.Audio203454_track_types);
				resourceBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				resourceBuilder.shuffleMode = loadPlaylistMode();
				resourceBuilder.repeatMode = loadRepeatMode();
				resourceBuilder.className = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistList();
			}
		}
		else
		{
			// On a fresh launch while the manager is busy, the expandable flag is computed here so
			// the refresh menu item appears; after recreation both flags came from the Bundle.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio203454_track_types, R.array.Audio203454_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Playlist is loading or expanding.
			if (Audio203454_PlaylistManager.isExpanding(Audio203454.this))
			{
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.attach(this, adLayout);

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// -1 means no palette colour yet, so the colours come from the toolbar theme;
		// onToolbarSwatchReady calls this again with a muted colour.
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		final Dialog dialog;
		switch (id)
		{
			case GETTING_TRACK_INFO_DIALOG_ID:
				// Cancelling the progress dialog cancels the running fetch and drops
				// trackInfoItem, so a later recreation does not resume it. Nothing happens on
				// cancel if no task has been stored yet.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
						}
					}
				});
				break;

			case TRACK_INFO_DIALOG_ID:
				LayoutInflater inflater = LayoutInflater.from(Audio203454.this);
				// trackInfoView is kept in a field because onPrepareDialog fills its texts and
				// onSaveInstanceState reads its scroll offset. Both buttons and cancel clear
				// showingTrackInfo, which stops the dialog being restored.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(Audio203454.this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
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

		if (trackInfoTask != null)
		{
			// Cancels any metadata fetch still running and drops the service reference; the
			// service is unbound in onStop, not here.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// The list scroll position and playback state are written on every pause, so they survive
		// the process being killed.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG_ID)
		{
			// Each section (artist, album, year, stream info, description) is shown only when its
			// string is non-empty; otherwise its heading, rule and text are hidden. The title
			// falls back to a fixed string when empty.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView trackTitle = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (trackTitle != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						trackTitle.setText(trackInfoTitle);
					}
					else
					{
						trackTitle.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistRule = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistRule != null)
					{
						artistRule.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistRule != null)
					{
						artistRule.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumRule = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumRule != null)
					{
						albumRule.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumRule != null)
					{
						albumRule.setVisibility(View.GONE);
					}
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearRule = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearRule != null)
					{
						yearRule.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearRule != null)
					{
						yearRule.setVisibility(View.GONE);
					}
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastRule = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastRule != null)
					{
						shoutcastRule.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastRule != null)
					{
						shoutcastRule.setVisibility(View.GONE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionRule = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionRule != null)
					{
						descriptionRule.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// The scroll is posted because the description text has just changed and
						// the ScrollView has not laid it out yet; an immediate scrollTo would
						// clamp to the old content height.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionRule != null)
					{
						descriptionRule.setVisibility(View.GONE);
					}
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == GETTING_TRACK_INFO_DIALOG_ID)
		{
			// Live streams have their status page fetched by TrackLoader, assets are read by
			// AssetTrackInfoTask, and other files by FileMetadataTask. Each path ends in
			// showTrackInfo or in the listener's onLoadComplete, both of which remove this dialog.
			final AudioItem audioItem = trackInfoItem;
			if (audioItem != null)
			{
				if (audioItem.type.isLive())
				{
					// Only fetch the stream page if it did not fail before.
					if (isNewErrorHtml(audioItem.uri))
					{
						trackInfoItem = audioItem;
						TrackLoader.LoadListener listener = new TrackLoader.LoadListener()
						{
							@Override
							public void onLoaded(TrackInfo2 trackInfo)
							{
								showTrackInfo(audioItem, trackInfo);
							}

							@Override
							public void onError(String url, int code)
							{
								// Remembering the uri makes isNewErrorHtml return false for it, so
								// the next info request for the same stream skips the network and
								// shows empty info at once.
								lastBadHtml = audioItem.uri;
								showTrackInfo(audioItem, TrackInfo2.empty());
							}
						};
						// trackInfoTask is stored so the progress dialog's cancel and onDestroy
						// can cancel the loader.
						TrackLoader loader = new TrackLoader(listener);
						trackInfoTask = loader;
						loader.execute(new String[]{audioItem.uri});
					}
					else
					{
						showTrackInfo(audioItem, TrackInfo2.empty());
					}
				}
				else
				{
					// It's a file. Get the metadata.
					trackInfoItem = audioItem;
					TrackInfoListener listener = new TrackInfoListener()
					{
						@Override
						public void onTrackInfo(TrackInfo trackInfo)
						{
							// The tasks hand over null when the file cannot be read.
							if (trackInfo != null)
							{
								onLoadComplete(trackInfo.title, trackInfo.album, trackInfo.artist, trackInfo.year);
							}
							else
							{
								onLoadError();
							}
						}

						void onLoadComplete(final String title, final String album, final String artist, final String year)
						{
							// The task and item are cleared before posting, so a later save of
							// instance state does not record a finished fetch as pending.
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
										// An empty or missing tag title falls back to the playlist
										// item's title. The shoutcast text is set to empty so its
										// section stays hidden for files.
										trackInfoTitle = (title != null && title.length() > 0) ? title : audioItem.title;
										trackInfoAlbum = album;
										trackInfoArtist = artist;
										trackInfoYear = year;
										trackInfoShoutcast = "";
										trackInfoDescription = audioItem.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(TRACK_INFO_DIALOG_ID);
									}
								});
							}
						}

						void onLoadError()
						{
							showTrackInfo(audioItem, TrackInfo2.empty());
						}
					};
					if (audioItem.isAsset())
					{
						AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(listener);
						trackInfoTask = assetTrackInfoTask;
						try
						{
							String filename = audioItem.uri;
							String playlistFolder = playlist != null ? playlist.folder : null;
							// Asset paths are joined with the playlist folder when one is set. For
							// example, folder "songs" and uri "a.mp3" open "songs/a.mp3"; a null
							// or empty folder opens "a.mp3" as is.
							String resolvedFilename = (playlistFolder != null && !"".equals(playlistFolder)) ? playlistFolder + "/" + filename : filename;
							assetTrackInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(resolvedFilename)});
						}
						catch (IOException ex)
						{
							// If the asset cannot be opened, the fetch state is cleared and empty
							// info is shown, so the progress dialog still goes away.
							ex.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										showTrackInfo(audioItem, TrackInfo2.empty());
									}
								});
							}
						}
					}
					else
					{
						FileMetadataTask fileMetadataTask = new FileMetadataTask(listener);
						trackInfoTask = fileMetadataTask;
						fileMetadataTask.execute(new String[]{audioItem.uri});
					}
				}
			}
			else
			{
				if (handler != null)
				{
					// With no item to fetch, for example after a cancel, the progress dialog is
					// removed. The removal is posted so it runs after this prepare call returns.
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null)
		{
			SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
			if (shuffleModeSubMenu != null)
			{
				// Shuffle-on is the default check; only SEQUENTIAL checks the off item.
				int resId = R.id.shuffle_mode_on;
				switch (loadPlaylistMode())
				{
					case SEQUENTIAL: // Shuffle off
						resId = R.id.shuffle_mode_off;
						break;

					default: // Shuffle on
						break;
				}
				MenuItem modeMenuItem = shuffleModeSubMenu.findItem(resId);
				if (modeMenuItem != null)
				{
					modeMenuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null)
		{
			SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
			if (repeatModeSubMenu != null)
			{
				// Checks the one submenu item that matches the saved repeat mode. OFF and any
				// unexpected value both check repeat-off.
				int repeatResId = R.id.repeat_mode_off;
				switch (loadRepeatMode())
				{
					case OFF: // No repeat
						repeatResId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK: // Repeat one
						repeatResId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS: // Repeat all
						repeatResId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}
				MenuItem repeatModeMenuItem = repeatModeSubMenu.findItem(repeatResId);
				if (repeatModeMenuItem != null)
				{
					repeatModeMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case RINGTONE_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// pendingPosition is the track position stored by
					// ensureStorageThenSetRingtone(); the request code decides which sound type is
					// set.
					setItemAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case NOTIFICATION_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setItemAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case ALARM_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setItemAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared after every result, granted or not, including codes
		// passed to the superclass.
		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only an expandable playlist is refreshed on restart. An EXPANDED status asks for a new
		// expansion and SAVED asks for a load with a one-day maximum age; other statuses do
		// nothing.
		if (playlistExpandable)
		{
			AdManager.resume();

			long maxAge = 86400000L; // One day in milliseconds
			PlaylistStatus status = Audio203454_PlaylistManager.readStatus(Audio203454.this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylistFromService(maxAge);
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
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the flag again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// trackInfoItem is non-null only while a fetch is pending, so its presence in the Bundle
		// tells onCreate to resume the fetch.
		if (trackInfoItem != null)
		{
			outState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
		}

		outState.putString(LAST_BAD_TRACK_HTML_KEY, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		// The scroll offset is saved only while the info dialog is shown; otherwise the key is
		// absent and onCreate reads the default 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
		outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);

		outState.putString(STATUS_TEXT, statusText);
		outState.putInt(PENDING_REQUEST_CODE_KEY, pendingRequestCode);
		outState.putInt(PENDING_RINGTONE_TYPE_KEY, pendingPosition);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The preferred player type is re-read on every start.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.audio.action.START", null, Audio203454.this, AudioService.class);
			intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.PLAYER_TYPE", 0);
			// The START intent creates the service if needed (BIND_AUTO_CREATE). audioService
			// stays null until playerConnection.onServiceConnected runs.
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			// Each receiver is registered once per start and unregistered and set to null in
			// onStop; the null checks keep a second onStart from registering it twice.
			IntentFilter filter = new IntentFilter("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.STATE_CHANGED");
			filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.POSITION_CHANGED");
			filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.TRACK_CHANGED");
			filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			// Set up a receiver so we can respond when a ringtone is set.
			IntentFilter filter = new IntentFilter("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			// Set up a receiver so we can respond when the playlist changes,
			// or an error occurs.
			IntentFilter filter = new IntentFilter("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203454.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203454.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203454.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203454.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203454.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// If the service is not connected yet this only disables the seek bar; onServiceConnected
		// calls it again.
		refreshPlayerUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The playlist is saved on stop unless the manager is already saving or expanding it, so
		// the two do not overlap.
		if (playlistExpandable && !Audio203454_PlaylistManager.isSavingOrExpanding(Audio203454.this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding also covers a bind that was requested but has not connected yet.
		if (serviceBound || bindRequested)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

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

		// Cleared so these views are looked up again after the next start; progressUpdater stops
		// rescheduling while seekBar is null.
		trackTitleView = null;
		seekBar = null;

		// The blink starts again in onServiceConnected if the service is still paused.
		if (blinker != null)
		{
			blinker.stop();
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int mutedColor)
	{
		// -1 means the palette found no vibrant colour, so the controls keep their background; the
		// muted colour is still applied to the icons and texts.
		if (vibrantColor != -1)
		{
			toolbarColor = vibrantColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(mutedColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/* CONFIGURATION */

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio203454_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	private void loadPlaylistFromService(long maxAgeMillis)
	{
		// Asks the manager to read the saved playlist file, ignoring it if older than
		// maxAgeMillis. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
		// triggers expandPlaylist.
		Intent intent = new Intent("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203454.PlaylistManager.action.LOAD", null, Audio203454.this, Audio203454_PlaylistManager.class);
		intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME", "Audio203454_playlist.json");
		intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == WRITE_SETTINGS_ACTION_REQUEST_CODE)
		{
			// The permission is re-read from Settings rather than taken from resultCode. The
			// pending sound request resumes only if both its code and position were kept.
			if (canWriteSettings())
			{
				// If the permission was granted, run the task.
				if (pendingRequestCode != -1 && pendingPosition != -1)
				{
					ensureStorageThenSetRingtone(pendingRequestCode, pendingPosition);
				}
			}
			else
			{
				// Permission was not granted.
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo)
	{
		// The fetch state is cleared at once; the UI changes are posted to the main-thread handler
		// because loader callbacks may arrive from another thread.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@SuppressWarnings("StringBufferReplaceableByString")
				@Override
				public final void run()
				{
					removeDialog(GETTING_TRACK_INFO_DIALOG_ID);

					// Any result other than the TrackInfo2.empty() object counts as stream
					// information; empty info, from an error or a skipped fetch, shows only the
					// item's title.
					if (trackInfo != null && trackInfo != TrackInfo2.empty())
					{
						String lineSeparator = System.getProperty("line.separator");
						if (trackInfo.getSongTitle().length() > 0)
						{
							// With song title "Now" the title becomes the item title, two line
							// separators, then "Now", so the song appears on its own line below a
							// blank line.
							trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
						}
						else
						{
							trackInfoTitle = audioItem.title;
						}

						StringBuilder stringBuilder = new StringBuilder();

						// The stream section lists online or offline status, current and unique
						// listeners, peak listeners, maximum listeners and bitrate, one per line.
						stringBuilder.append(trackInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
						stringBuilder.append(lineSeparator);
						stringBuilder.append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners));
						stringBuilder.append(lineSeparator);
						stringBuilder.append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners));
						stringBuilder.append(lineSeparator);
						stringBuilder.append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners));
						stringBuilder.append(lineSeparator);
						stringBuilder.append(getString(R.string.metadata_bitrate, trackInfo.bitrate));
						trackInfoShoutcast = stringBuilder.toString();
					}
					else
					{
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					// Stream results have no tag fields, so artist, album and year are emptied to
					// hide their sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);

					isNewErrorHtml(audioItem.uri);
				}
			});
		}
	}

	private boolean isNewErrorHtml(String url)
	{
		// A null url is never new. With lastBadHtml null every non-null url is new; after a
		// failure on url X only X returns false.
		return url != null && !url.equals(lastBadHtml);
	}

	private static String getEventName()
	{
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private static String getTimeFormat(int milliseconds)
	{
		return TimeFormatter.format(milliseconds);
	}

	/**
	 * Background sync between the playlist and the cache service's records; it reads the
	 * activity's fields from the background thread. activity must be set before execute, and
	 * doInBackground returns whether any cache entry changed so onPostExecute can redraw the list.
	 */
	final class PlaylistCacheSync extends AsyncTask<Void, Void, Boolean>
	{
		Audio203454 activity;

		@Override
		protected final Boolean doInBackground(Void... args)
		{
			boolean changed;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// needFolder says whether cached files can be checked on storage at all;
				// autoDownload lets queued entries be started here.
				boolean needFolder = CachePolicy.isStorageAvailable();
				boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
				AudioItem audioItem;

				if (activity.audioService != null)
				{
					// When the service holds a different playlist, AudioItem.empty() is compared
					// instead of the service's current item, and only the cache records are
					// corrected.
					boolean playlistSyncOK = activity.playlist.isSameAs(activity.audioService.getPlaylist());

					AudioItem currentItem = (playlistSyncOK ? activity.audioService.getCurrentItem() : AudioItem.empty());

					String cachePath;

					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							// sync marks the item the service is currently on; it drives the
							// PLAYING, STREAMING or PAUSED status set below.
							boolean sync = audioItem.isSameTrack(currentItem);

							if (activity.audioCacheService.isAvailable(uri))
							{
								// Get the current cache item so we have its status.
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								if (cacheItem.complete)
								{
									boolean fileExists = false;
									// A complete entry is marked incomplete when its file is
									// missing. If storage is unavailable the file is not checked,
									// fileExists stays false, and every complete entry is marked
									// incomplete.
									if (needFolder && activity.audioCacheService != null && uri != null && uri.length() > 0)
									{
										cachePath = activity.audioCacheService.getPath(uri);
										File cacheFile = new File(cachePath);
										fileExists = cacheFile.exists();
									}
									if (!fileExists)
									{
										activity.audioCacheService.setComplete(uri, false);
										changed = true;
									}
								}

								CacheItem.CacheState status = cacheItem.state;
								// Queued entries are downloaded only with autoDownload on and only
								// for non-live, downloadable items. Otherwise any entry still
								// marked PLAYING or STREAMING that is not the service's current
								// track is reset to STOPPED.
								if (autoDownload && status == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isDownloadable() && !audioItem.type.isLive())
									{
										activity.audioCacheService.download(audioItem.uri, false, false);
									}
								}
								else
								{
									if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playlistSyncOK || !sync))
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current track's cache status follows the service: STREAMING or
							// PLAYING while playing, PAUSED while paused; a stopped service leaves
							// the status as it is.
							if (playlistSyncOK && sync)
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
					// Without a player service only the missing-file check runs; no playback
					// status is changed.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String uri = audioItem.uri;

							if (activity.audioCacheService.isAvailable(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								if (cacheItem.complete)
								{
									boolean fileExists = false;
									if (needFolder && activity.audioCacheService != null && uri != null && uri.length() > 0)
									{
										String cachePath = activity.audioCacheService.getPath(uri);
										File cacheFile = new File(cachePath);
										fileExists = cacheFile.exists();
									}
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
			else
			{
				if (activity.playlist != null)
				{
					AudioCacheService service = activity.audioCacheService;
				}
				// With no playlist or no cache service nothing is checked and the list is not
				// redrawn.
				changed = false;
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Boolean changed)
		{
			// Runs on the main thread; the redraw is skipped when cancelled or when nothing
			// changed.
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled()
		{

		}
	}

	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			// One Toast is created once and reused, with its text replaced on each call.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void playTrackAt(int position)
	{
		if (playlist != null)
		{
			// The selection moves even when the service is not connected, but playback starts only
			// with a service and an adapter item at that position.
			playlist.setCurrentIndex(position);
		}

		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null ? (AudioItem)adapter.getItem(position) : null);
		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			// The service gets this playlist, start index 0 and autoplay off before the PLAY
			// intent with TRACK_INDEX is sent.
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, Audio203454.this, audioService.getClass());
			intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.TRACK_INDEX", position);
			startService(intent);

			// Clearing the cached title view makes refreshPlayerUi reload the now-playing text.
			trackTitleView = null;

			// If the service is not bound yet, the same intent binds it and onServiceConnected
			// refreshes the UI; otherwise the UI is refreshed now.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlayerUi();
			}
		}
	}

	private void refreshPlayerUi()
	{
		// The seek bar is active only while the service holds this playlist; otherwise it is
		// disabled and keeps its last values.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					// The seek bar range is the track duration, so progress values are positions
					// in the same unit, fed straight to seekTo.
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					// A position or duration of -1 shows "0:00".
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}
					// Starts the one-second progress loop only while playing; progressUpdater then
					// keeps itself going.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						// Only user drags seek, and only in this playlist's service; the time
						// label updates on every user drag.
						if (fromUser && audioService != null)
						{
							if (isPlayingThisPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(getTimeFormat(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar)
					{
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// -1, when no row is fully visible or the list is empty, is stored as 0 so the later
			// scrollToPosition gets a valid index.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1)
			{
				position = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					// Saved to this activity's own preferences; refreshPlaylistList reads
					// listIndex back to restore the scroll.
					editor.putInt("listIndex", position);
					if (playlist != null)
					{
						// The playback state name and current track are saved only when a playlist
						// exists; commit writes synchronously.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void applyToolbarTheme(int mutedColor)
	{
		TextView textView;
		ImageView imageView;

		// -1 takes the text colour of the toolbar theme; any other value is a palette colour used
		// directly.
		if (mutedColor == -1)
		{
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else
		{
			themeColor = mutedColor;
		}
		iconColor = themeColor;
		// iconColor is the theme's inactive variant of themeColor and is used for the shuffle and
		// repeat indicators in their off state; the other controls use themeColor.
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
		}

		imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(themeColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(themeColor);
		}

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(themeColor);
		}
	}

	private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			// Switching to SHUFFLE reorders the local playlist; switching to SEQUENTIAL only
			// changes the mode.
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			// The service's playlist is shuffled separately only when it is a different object
			// from the local one, so one shared playlist is not shuffled twice.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.equals(playlist)))
			{
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		// Saved under PLAYLIST_MODE in the shared preferences file that loadPlaylistMode reads.
		SharedPreferences preferences = getSharedPreferences("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// Menu selections pass null, so only the button toggle shows a toast.
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// The service and the local playlist both get the mode, then the indicator and REPEAT_MODE
		// preference are updated.
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences preferences = getSharedPreferences("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private Playlist.ShuffleMode loadPlaylistMode()
	{
		Playlist.ShuffleMode mode = null;

		SharedPreferences preferences = getSharedPreferences("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			// A missing preference gives SEQUENTIAL. The fallback to playlist, then service, then
			// SEQUENTIAL below runs only when getSharedPreferences returns null.
			String playlistModeString = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = (Playlist.ShuffleMode.valueOf(playlistModeString));
		}

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else
			{
				if (audioService != null)
				{
					mode = audioService.getShuffleMode();
				}
				else
				{
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}

	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode mode = null;

		SharedPreferences preferences = getSharedPreferences("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			// Same scheme as loadPlaylistMode: a missing value gives OFF, and the fallback chain
			// runs only when the preferences object is null.
			String repeatModeString = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = (Playlist.RepeatMode.valueOf(repeatModeString));
		}

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else
			{
				if (audioService != null)
				{
					mode = audioService.getRepeatMode();
				}
				else
				{
					mode = Playlist.RepeatMode.OFF;
				}
			}
		}

		return mode;
	}

	private void setTrackTitle(String text)
	{
		// statusText is saved in the instance state and compared with the no_track string when
		// playback stops.
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	private void setTotalTimeText(String text)
	{
		// Looks up the total-time label once and caches it.
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	// Toggles the current time's visibility while playback is paused.
	private BlinkController blinker = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			// Each blink tick flips the label between visible and invisible. Callers that stop the
			// blinker set the label visible again, so it is not left hidden.
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Updates the seek bar and current time every second while playing.
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Reschedules itself every 1000 ms while playing; the loop ends once the service stops
			// playing or onStop clears seekBar.
			if (audioService != null && seekBar != null)
			{
				int position = audioService.getPosition();
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTimeText(getTimeFormat(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	private void updatePlayPauseButtons(boolean playing)
	{
		// The pause button shows only when playing and the service holds this playlist; in every
		// other case the play button shows, so one of the two is visible at a time.
		boolean isPlayingThisPlaylist = playing && isPlayingThisPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isPlayingThisPlaylist)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isPlayingThisPlaylist)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@SuppressWarnings("unused")
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts are ignored unless the service is playing this playlist.
			if (Audio203454.this.isPlayingThisPlaylist())
			{
				if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.STATE_CHANGED".equals(action))
				{
					String serviceStateName = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.STATE");
					intent.getIntExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.PLAYER_TYPE", 0);

					// The STATE extra holds an AudioService.PlaybackState name; after the switch
					// the list is redrawn so the rows show the new state.
					switch (AudioService.PlaybackState.valueOf(serviceStateName))
					{
						case Preparing:
							if (audioService != null)
							{
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (blinker != null && currentTimeView != null)
							{
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;

						// On stop the seek bar and time reset, the blink ends, and the title is
						// cleared unless it already shows the no-track text.
						case Stopped:
							if (seekBar == null)
							{
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (blinker != null && currentTimeView != null)
							{
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
							break;

						case Playing:
							refreshPlayerUi();
							updatePlayPauseButtons(true);
							if (blinker != null && currentTimeView != null)
							{
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;

						// Paused shows the play button and blinks the current time until playback
						// resumes or stops.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinker != null)
							{
								blinker.start();
							}
							break;

						default:
							break;
					}

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						// The SEEK_POSITION extra, defaulting to 0, moves the seek bar and the
						// time label together.
						int position = intent.getIntExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(getTimeFormat(position));
					}
				}
				else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String nowPlaying = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.NOW_PLAYING_TEXT");
					// An empty text becomes the no-track text. A non-empty text is blanked when
					// the service has already stopped and the title does not already show
					// no-track.
					if (nowPlaying == null || nowPlaying.length() == 0)
					{
						nowPlaying = getString(R.string.no_track);
					}
					else
					{
						// Clear the text if the service already stopped.
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							nowPlaying = "";
						}
					}
					setTrackTitle(nowPlaying);
				}
				else if (!"com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.TRACK_CHANGED".equals(action)
					&& "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.ERROR".equals(action))
				{
					// TRACK_CHANGED takes no branch; only ERROR reaches here, and its message
					// replaces the title when present.
					String errorText = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.ERROR_MESSAGE");
					if (errorText != null)
					{
						setTrackTitle(errorText);
					}
				}
			}
		}
	}

	private String buildNowPlayingText(AudioItem audioItem)
	{
		String title;

		// Builds "title (artist, album, year)" using only the parts present, adds the uri for
		// remote items, and wraps the result in the listening_to string. For example title "Song",
		// artist "A" and album "B" give "Song (A, B)".
		if (audioItem != null)
		{
			title = audioItem.title;
			if (title != null && title.length() > 0)
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasArtist || hasAlbum || hasYear)
				{
					String text = title + " (";
					if (hasArtist)
					{
						text = text + artist;
						if (hasAlbum)
						{
							text = text + ", " + album;
						}
						if (hasYear)
						{
							text = text + ", " + year;
						}
					}
					else if (hasAlbum)
					{
						text = text + album;
						if (hasYear)
						{
							text = text + ", " + year;
						}
					}
					else if (hasYear)
					{
						text = text + year;
					}
					title = text + ")";
				}

				// Remote items get a space and their uri appended after the title part.
				if (audioItem.isRemote())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					title += audioItem.uri;
				}
			}
			else
			{
				// With no title, the uri alone is used.
				String url = audioItem.uri;
				if (url != null && url.length() > 0)
				{
					title = audioItem.uri;
				}
				else
				{
					title = "";
				}
			}
		}
		else
		{
			title = "";
		}

		// An empty result returns "" so callers can choose their own fallback.
		return title.length() > 0 ? getString(R.string.listening_to, title) : "";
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
			if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203454.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// trackIndexReset is computed before playlist is replaced, so it compares the
				// service's playlist with the old local one.
				boolean trackIndexReset = audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadPlaylistMode();

				// The manager's loaded playlist replaces the local one and takes the saved repeat
				// and shuffle modes, since stored modes come from preferences.
				Playlist loadedPlaylist = Audio203454_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistList();
					updateShuffleIndicator(loadPlaylistMode());
					updateRepeatIndicator(loadRepeatMode());
					// The loaded playlist is saved back through the manager right away.
					savePlaylist();

					// When the service had no playlist or the same one, it is given the new object
					// and start index 0.
					if (trackIndexReset)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshPlayerUi();

					// Resumes the paused-time blink if the service is paused on this playlist.
					if (audioService != null && isPlayingThisPlaylist()
						&& audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
						{
							blinker.start();
						}
					}
				}
			}
			else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203454.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// If no saved playlist could be loaded, it is built from resources by expansion.
				expandPlaylist();
			}
			else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203454.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean trackIndexReset = audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadPlaylistMode();

				Playlist loadedPlaylist = Audio203454_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistList();
					updateShuffleIndicator(loadPlaylistMode());
					updateRepeatIndicator(loadRepeatMode());

					if (trackIndexReset)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The refresh animation stops whether or not a playlist was delivered.
				stopRefreshAnimation();
			}
			else if (!"com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203454.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203454.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only an ERROR_EXPANDING status stops the refresh animation; other error statuses
				// are ignored.
				String playlistStatusName = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.STATUS");
				if (playlistStatusName != null)
				{
					switch (PlaylistStatus.valueOf(playlistStatusName))
					{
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

	// Hands the new playlist to the audio service, keeping the track that is currently playing selected.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// When the service already holds a different playlist object that isSameAs rejects, the
		// service is left untouched.
		if (audioService != null && newPlaylist != null)
		{
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null)
			{
				if (!oldPlaylist.equals(playlist))
				{
					if (!oldPlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					int oldIndex = oldPlaylist.getCurrentIndex();
					// If the old current index no longer matches what the service plays, the
					// playing item is searched in the new playlist, first by item and then by uri.
					// For example, a track at index 3 in the old list and index 5 in the new one
					// selects 5.
					if (oldIndex == -1 || !AudioItem.areSameTrack(oldPlaylist.getItem(oldIndex), audioService.getCurrentItem()))
					{
						AudioItem origAudioItem = audioService.getCurrentItem();
						if (origAudioItem != null)
						{
							oldIndex = newPlaylist.indexOf(origAudioItem);
							if (oldIndex == -1)
							{
								oldIndex = newPlaylist.indexOfUri(origAudioItem.uri);
							}
						}
						else
						{
							oldIndex = -1;
						}
					}
					// An index that is not valid in the new playlist, such as -1 when the track
					// was not found, leaves its current index unchanged.
					if (newPlaylist.isValidIndex(oldIndex))
					{
						newPlaylist.setCurrentIndex(oldIndex);
					}
				}
				// The new playlist takes the service's playback state so rows show the right
				// state.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffle)
	{
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			// SHUFFLE only recolours the indicator with themeColor and keeps its drawable;
			// SEQUENTIAL and any other value restore the plain shuffle icon in iconColor.
			switch (shuffle)
			{
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeat)
	{
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			// ONE_TRACK uses the repeat-one icon; ALL_TRACKS the normal icon; both use themeColor.
			// OFF uses iconColor.
			switch (repeat)
			{
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder holds a reference to the service; audioService is taken from it before
			// any UI refresh.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;

			refreshPlayerUi();

			// Restarts the blink when the service was left paused on this playlist, matching the
			// blinker stop in onStop.
			if (audioService.getState() == AudioService.PlaybackState.Paused && isPlayingThisPlaylist())
			{
				if (blinker != null)
				{
					blinker.start();
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist mediaPlaylist = audioService.getPlaylist();
				// If the service already holds a non-empty playlist for this list, the activity
				// adopts the service's object so both share one current index; otherwise the
				// service is given the local playlist.
				if (mediaPlaylist != null && mediaPlaylist.size() != 0)
				{
					if (playlist.isSameAs(mediaPlaylist))
					{
						playlist = mediaPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						AudioListAdapter audioListAdapter = (AudioListAdapter)recyclerView.getAdapter();
						if (audioListAdapter != null)
						{
							audioListAdapter.setPlaylist(mediaPlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// The first bind after a fresh launch tries autoplay once, under the same rule as
				// refreshPlaylistList().
				if (startupPending)
				{
					boolean playlistSyncOK = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !playlistSyncOK))
					{
						playTrackAt(0);
					}
					startupPending = false;
				}
			}

			updateShuffleIndicator(loadPlaylistMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag is cleared; audioService keeps its last reference until
			// onDestroy.
			serviceBound = false;
		}
	};

	@SuppressWarnings("unused")
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// Once connected, the cache service switches to this screen's own cache file.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheServiceBound = true;

			audioCacheService.switchCache("Audio203454_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			cacheObserver = null;
		}
	};

	private void refreshPlaylistList()
	{
		if (recyclerView != null)
		{
			// The first call creates the adapter; later calls only hand it the current playlist.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter == null)
			{
				recyclerView.setAdapter
					(
						new AudioListAdapter
							(
								Audio203454.this,
								this,
								this,
								playlist,
								R.layout.audio_list_row_audio203454
							)
					);
			}
			else
			{
				AudioListAdapter audioListAdapter = (AudioListAdapter)recyclerView.getAdapter();
				if (audioListAdapter != null)
				{
					audioListAdapter.setPlaylist(playlist);
				}
			}

			// Restores the scroll row saved by savePlaybackState, 0 when none was saved.
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// startupPending is true if there was no instance state to restore.
			if (startupPending && playlist != null && audioService != null)
			{
				// Autoplay needs both a playlist and a bound service, and either can arrive first,
				// so both this method and onServiceConnected check. Track 0 plays when the service
				// is stopped, or paused on another playlist.
				boolean playlistSyncOK = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistSyncOK))
				{
					playTrackAt(0);
				}
				startupPending = false;
			}
		}
	}

	private void savePlaylist()
	{
		Intent intent = new Intent
			(
				"com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203454.PlaylistManager.action.SAVE",
				null,
				Audio203454.this,
				Audio203454_PlaylistManager.class
			);
		intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME", "Audio203454_playlist.json");
		// The playlist is handed over through the manager's static field before the SAVE intent,
		// so the service finds it when it handles the action.
		Audio203454_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	private void expandPlaylist()
	{
		Intent intent = new Intent
			(
				"com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203454.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio203454_PlaylistManager.class
			);

		// An empty playlist with this key and the saved modes is set as the loaded playlist, and
		// the manager fills it from the resource arrays whose ids are passed below.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio203454/playlist_678891_341420_203454";
		builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		builder.shuffleMode = loadPlaylistMode();
		builder.repeatMode = loadRepeatMode();
		builder.className = getClass().getName();
		Audio203454_PlaylistManager.setLoadedPlaylist(builder.build());

		int filesId = R.array.Audio203454_track_files;
		intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILES_RES_ID", filesId);

		int titlesId = R.array.Audio203454_track_titles;
		intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TITLES_RES_ID", titlesId);

		int descriptionsId = R.array.Audio203454_track_descriptions;
		intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsId);

		int typesId = R.array.Audio203454_track_types;
		intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesId);

		intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME", "Audio203454_playlist.json");

		// The manager saves the expanded playlist itself, so the EXPANDED handler does not call
		// savePlaylist.
		intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}

	private void startRefreshAnimation()
	{
		// Before the options menu exists, the request is only remembered; onCreateOptionsMenu
		// replays it once refreshMenuItem is set.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	void stopRefreshAnimation()
	{
		// Clears the pending flag even when no menu item exists, so a later menu creation does not
		// start the animation.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is kept as an always-visible action with its icon only when enabled; otherwise it
		// is removed from the menu.
		if (shareActionEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists, and a refresh animation
		// requested earlier is started on it now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Passes the menu to the superclass overload with its own inflater and false as the third
		// argument.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;

		switch (item.getItemId())
		{
			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, Audio203454.this, audioService.getClass()));
				}
				handled = true;
				break;

			case R.id.goto_current_track:
				Toast.makeText(Audio203454.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.share:
			{
				String shareText = "";

				// Share prefers the track the service has loaded, then this playlist's current
				// item, and finally the app name.
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, title);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote())
					{
						if (shareText.length() > 0)
						{
							shareText += " ";
						}
						shareText += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					shareText = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);
				handled = true;
			}
			break;

			// The shuffle items return false so the superclass also sees the selection; the menu's
			// checked state comes from onPrepareOptionsMenu.
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			// Repeat items are handled only when a playlist exists; otherwise the superclass gets
			// them.
			case R.id.repeat_mode_off:
				handled = false;
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				handled = false;
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				handled = false;
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			// The scroll position is saved before expanding so the rebuilt list can scroll back to
			// it.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			default:
				handled = false;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	private boolean isPlayingThisPlaylist()
	{
		// True only when the service is bound, a local playlist exists, and the service's playlist
		// isSameAs it.
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE rules it
		// out.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean canWriteSettings()
	{
		boolean result;

		// Before API 23 the write-settings permission is granted at install time, so true is
		// returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}
		else
		{
			result = true;
		}

		return result;
	}

	private void ensureStorageThenSetRingtone(final int requestCode, final int position)
	{
		// The request is recorded first so the permission result, the rationale dialog and the
		// settings screen can act on it later. For example alarm on row 4 stores (3, 4), and a
		// later grant calls setItemAsSound(4, TYPE_ALARM).
		pendingRequestCode = requestCode;
		pendingPosition = position;

		// With storage permission already granted, the sound is set at once and the pending
		// request is cleared.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED)
		{
			switch (requestCode)
			{
				case RINGTONE_PERMISSION:
					setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case NOTIFICATION_PERMISSION:
					setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case ALARM_PERMISSION:
					setItemAsSound(position, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			pendingRequestCode = -1;
			pendingPosition = -1;
		}
		else
		{
			// If the user has previously denied the permission,
			// explain why it is needed before requesting it again.
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio203454.this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						// The retry uses pendingRequestCode, so the grant comes back with the
						// original code; negative, any other button and cancel drop the request.
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// Retry the permission request
								ActivityCompat.requestPermissions
									(
										Audio203454.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
										pendingRequestCode
									);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingPosition = -1;
					}
				};

				showPermissionDialog(message, clickListener, cancelListener);
			}
			else
			{
				// Without a rationale the system prompt is shown directly with the request code as
				// given.
				ActivityCompat.requestPermissions
					(
						Audio203454.this,
						new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
						requestCode
					);
			}

			// The result arrives in onRequestPermissionsResult().
		}
	}

	@SuppressWarnings("SameParameterValue")
	private void requestWriteSettingsThenSetRingtone(final int requestCode, final int position)
	{
		// Kept so onActivityResult can continue once the user returns from the settings screen.
		pendingRequestCode = requestCode;
		pendingPosition = position;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						// Open the system settings screen so the user can grant the permission.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens the write-settings page for this app; the result
						// comes back to onActivityResult under code 50.
						intent.setData(Uri.parse("package:com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567"));
						startActivityForResult(intent, WRITE_SETTINGS_ACTION_REQUEST_CODE);

						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingPosition = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		};

		showPermissionDialog(message, clickListener, cancelListener);
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one click listener that tells them apart by `which`; cancelling the
		// dialog runs the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	private void setItemAsSound(int position, int soundType)
	{
		// Checks in order: storage mounted, playlist present, valid position, not a live stream,
		// and telephony for ringtones; each failure shows its own toast.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				final AudioItem audioItem = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
				if (audioItem != null)
				{
					if (audioItem.type.isLive())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					}
					else
					{
						if (soundType != RingtoneManager.TYPE_RINGTONE || hasTelephony())
						{
							// SetRingtoneService gets the item, the playlist folder and the
							// RingtoneManager type; its outcome arrives as a broadcast to
							// SetRingtoneReceiver.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(intent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeName(int soundType)
	{
		String result;

		// Maps the three RingtoneManager types to their display names; any other value throws
		// IllegalArgumentException.
		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return result;
	}

}
