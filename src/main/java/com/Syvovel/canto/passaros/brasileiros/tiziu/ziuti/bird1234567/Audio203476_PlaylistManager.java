/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported by broadcast, and the current phase is recorded as a PlaylistStatus
 * both in a field and in SharedPreferences, where other components read it through the static
 * readStatus helpers. A successful load or expand stores its result in the static currentPlaylist.
 * Expand starts from that playlist and save writes it out, so a load normally comes before expand
 * and save. Cancel requests are caught in onStartCommand on the main thread and reach the running
 * job through volatile fields shared with the worker.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that asynchronously handles loading, saving, and expanding a
 * playlist in a background thread.
 */
public class Audio203476_PlaylistManager extends IntentService {

	/**
	 * Actions accepted in the start intent: CANCEL is acted on in onStartCommand, and the others
	 * are acted on in onHandleIntent.
	 */
	public static final String ACTION_LOAD =
			"com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203476.PlaylistManager.action.LOAD";

	public static final String ACTION_EXPAND =
			"com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203476.PlaylistManager.action.EXPAND";
	
	public static final String ACTION_SAVE =
			"com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203476.PlaylistManager.action.SAVE";

	public static final String ACTION_CANCEL =
			"com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203476.PlaylistManager.action.CANCEL";

	/**
	 * Extra keys used both in request intents and in outgoing broadcasts; the four RES_ID extras
	 * carry the string-array resource ids that expand reads.
	 */
	public static final String EXTRA_FILENAME =
			"com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME";

	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_PLAYLIST_ID =
			"com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.PLAYLIST_ID";

	public static final String EXTRA_FILES_RES_ID =
			"com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID =
			"com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_STATUS =
			"com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.STATUS";
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Outcome broadcasts, all sent with CATEGORY_DEFAULT; ERROR carries the status name in
	 * EXTRA_STATUS and, when known, the filename or playlist id.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203476.PlaylistManager.broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203476.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203476.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203476.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_ERROR =
			"com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203476.PlaylistManager.broadcast.ERROR";

	/**
	 * SharedPreferences file and key where setStatus persists the status name for readStatus.
	 */
	private static final String PREFS_NAME =
			"com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203476.PlaylistManager";

	private static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * These fields are written on the worker thread and read or changed on the main thread in
	 * onStartCommand and onDestroy, hence volatile; loader is replaced on each load and each save.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	/**
	 * Shared by every instance and by callers in the package; receivers of the LOADED and EXPANDED
	 * broadcasts fetch the playlist here, since those broadcasts carry only a filename or an id.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		
		// While saving, the loader is left alone so a save still under way is not told to cancel;
		// otherwise a running or pending load is switched to CANCEL mode.
		if(status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
			}
		}
		if (builder != null && (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker is still busy with an earlier request.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/** An IntentService must always have a constructor that calls the super constructor */
	public Audio203476_PlaylistManager() {
		super("Audio203476_PlaylistManager");
	}

	/** Handles load, expand and save requests. */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000); // 1 day in milliseconds
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && ! "".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is read from the flag and from whichever loader and builder the
					// service currently holds, including a builder left from an earlier expand; it
					// overrides any playlist that was read.
					if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlist != null) {
							if (playlist != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before sending so receivers can read the playlist through
								// getCurrentPlaylist.
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcast);
							}
						}
						else {
							// The playlist is null when the file was stale, not found or failed to
							// load; the status set in loadPlaylist tells receivers which.
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the playlist that a previous load or expand left in
				// currentPlaylist; without one it fails with ERROR_EXPANDING.
				final Playlist origPlaylist = currentPlaylist;
				String origPlaylistId = null;
				if (origPlaylist != null) {
					origPlaylistId = origPlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Auto-save needs both the flag and a non-empty filename; a null filename
					// still reads the flag, and savePlaylist then rejects it with ERROR_SAVING.
					final boolean autoSave = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylistId);
						return;
					}
					else if (origPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							// The new builder keeps the original id and folder and below copies
							// its load, shuffle and repeat modes and class name, then receives the
							// four resource arrays through addTracks.
							builder = new Playlist.PlaylistBuilder(this, origPlaylist.id, origPlaylist.folder);
							if (builder != null) {
								// A cancel that arrived after the check above is passed on to the
								// builder just created.
								if (cancelled) {
									builder.cancel();
								}
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								builder.loadMode = origPlaylist.loadMode;
								builder.shuffleMode = origPlaylist.shuffleMode;
								builder.repeatMode = origPlaylist.repeatMode;
								builder.className = origPlaylist.className;
								playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancelled builder wins over any playlist it returned.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylistId);
					}
					else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (playlist != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								sendBroadcast(broadcast);
							}
							// Save runs only after the EXPANDED broadcast, so status moves on to
							// SAVING and then SAVED or ERROR_SAVING.
							if (autoSave) {
								savePlaylist(playlist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, origPlaylistId);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds; a null playlist ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns the stored playlist only when it loads and is fresh, returns null otherwise, and
	 * leaves the outcome in status. Age is measured from the file's timestamp: with maxAgeMillis
	 * 86400000 and a timestamp 90000000 ms ago, the age exceeds the limit, so status becomes STALE
	 * and nothing is read. A timestamp in the future also counts as stale, and a maxAgeMillis of 0
	 * or less turns the age check off. A cancelled load sets no status here, which leaves LOADING
	 * for the caller's cancellation check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long nowInMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long ageInMillis = nowInMillis - loader.timestamp;
					if (maxAgeMillis > 0 && (ageInMillis < 0 || ageInMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Broadcasts SAVED on success; a null playlist, a null or empty filename, or an IOException
	 * all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the shared loader, so a cancel request now reaches this save's loader
			// instead of the one from the last load.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name so receivers can tell which phase failed; the filename and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; stored values are the enum names written
	 * by setStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_KEY_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * These helpers query the persisted status, so they reflect the last phase recorded even after
	 * the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Lets other code replace the playlist that expand and save will use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
