/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picking the work by intent action, and reports each outcome by a broadcast. Progress is kept
 * twice: in the volatile status field and, through updateStatus, under the "STATUS" key of a
 * private SharedPreferences file, so the static readStatus, isLoading, isSaving and isExpanding
 * helpers can check it from any ContextWrapper. A successful load or expand publishes its playlist
 * in the static currentPlaylist, which the expand and save actions then read, so they need an
 * earlier load or a setCurrentPlaylist call. A cancel request is acted on in onStartCommand on the
 * caller's thread: it sets the cancelled flag, tells the active loader or expander to stop and
 * calls stopSelf. The worker checks those flags after its work to choose a cancelled status.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio203507_PlaylistManager extends IntentService {
	
	/**
	 * Name of the preferences file; updateStatus writes only the "STATUS" key here and readStatus
	 * reads it back.
	 */
	private static final String SETTINGS_PREFS_NAME = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203507.PlaylistManager";
	
	/**
	 * Request actions for onHandleIntent; the CANCEL action is handled in onStartCommand, and its
	 * turn in onHandleIntent does nothing.
	 */
	private static final String INTENT_ACTION_LOAD_PLAYLIST = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203507.PlaylistManager.action.LOAD";
	private static final String INTENT_ACTION_EXPAND_PLAYLIST = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203507.PlaylistManager.action.EXPAND";
	private static final String INTENT_ACTION_SAVE_PLAYLIST = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203507.PlaylistManager.action.SAVE";
	private static final String INTENT_ACTION_CANCEL_PLAYLIST_RETRIEVAL = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203507.PlaylistManager.action.CANCEL";
	
	/**
	 * Reply broadcasts; each one is sent with the DEFAULT category, and ERROR and
	 * PLAYLIST_NOT_LOADED carry the status name in the STATUS extra.
	 */
	private static final String INTENT_ACTION_PLAYLIST_SAVED = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203507.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String INTENT_ACTION_ERROR = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203507.PlaylistManager.broadcast.ERROR";
	private static final String INTENT_ACTION_PLAYLIST_LOADED = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203507.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String INTENT_ACTION_PLAYLIST_NOT_LOADED = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203507.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String INTENT_ACTION_PLAYLIST_EXPANDED = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203507.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	private static final String INTENT_EXTRA_FILENAME = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME";
	private static final String INTENT_EXTRA_STATUS = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.STATUS";
	private static final String INTENT_EXTRA_PLAYLIST_ID = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * A long in milliseconds; zero or a negative value turns off the age check in loadPlaylist.
	 */
	private static final String INTENT_EXTRA_MAX_AGE = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Ids of string array resources read during expansion; a missing extra reads as 0.
	 */
	private static final String INTENT_EXTRA_FILES_RES_ID = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILES_RES_ID";
	private static final String INTENT_EXTRA_TITLES_RES_ID = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TITLES_RES_ID";
	private static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Only has an effect when the expand request also carries a file name that is not empty.
	 */
	private static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// one day
	private static final long DEFAULT_MAX_AGE = 86400000L;
	
	/**
	 * Static, so it outlives each service instance; it is replaced only by a successful load or
	 * expand, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while the worker
	 * replaces it; a save also stores its loader here.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistBuilder expander = null;
	/**
	 * In-memory copy of the last status written; the STATUS extra of outgoing broadcasts is read
	 * from this field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by onStartCommand, where a cancel request arrives.
	 */
	private volatile boolean cancelled = false;
	
	public Audio203507_PlaylistManager() {
		super("Audio203507_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {return currentPlaylist;}
	
	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. A failure sets
	 * ERROR_LOADING; on cancel no status is written here, so the caller's LOADING remains.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeInMilliSecs) {
		Playlist list = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// The clock is read before loading, so the time spent loading does not count
				// toward the file's age.
				long nowMilliSecs = System.currentTimeMillis();
				loader.load(this, fileName);
				if(!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with the default max age of 86400000, a file stamped 90000000 ms
					// ago is STALE, and a stamp 5000 ms in the future gives an age of -5000, also
					// STALE.
					long ageInMilliSecs = nowMilliSecs - loader.timestamp;
					// a positive max age rejects files that are too old or dated in the future
					if(maxAgeInMilliSecs > 0 && (ageInMilliSecs < 0 || ageInMilliSecs > maxAgeInMilliSecs)) {
						updateStatus(PlaylistStatus.STALE);
					} else {
						// The playlist contents are read only after the age check passes, so a
						// STALE result returns null.
						list = loader.read(this);
						updateStatus(PlaylistStatus.FRESH);
					}
				} else if(!loader.isCancelled()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				// A missing file is told apart from other IO errors by its own status.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return list;
	}
	
	/**
	 * A null or empty file name or a null list fails at once with ERROR_SAVING; otherwise the
	 * outcome is a PLAYLIST_SAVED broadcast or an ERROR broadcast.
	 */
	private void savePlaylist(final Playlist list, final String fileName) {
		if(list == null || fileName == null || "".equals(fileName)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		updateStatus(PlaylistStatus.SAVING);
		// Stored in the loader field so cancel and destroy can see it; onDestroy leaves it alone
		// while the status is SAVING.
		loader = new Playlist.PlaylistLoader(list);
		if(loader == null) {
			return;
		}
		try {
			loader.save(this, fileName);
			// SAVED is written before the broadcast, so a receiver that calls readStatus sees the
			// finished state.
			updateStatus(PlaylistStatus.SAVED);
			Intent savedIntent = new Intent();
			savedIntent.setAction(INTENT_ACTION_PLAYLIST_SAVED);
			savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			savedIntent.putExtra(INTENT_EXTRA_FILENAME, fileName);
			sendBroadcast(savedIntent);
		} catch (final IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	private void updateStatus(final PlaylistStatus status) {
		// The field is set first, so broadcastError in the same thread reports this status.
		this.status = status;
		SharedPreferences settings = getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a readStatus from another component right after
				// this call sees the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra comes from the status field, so callers set the failure status with
	 * updateStatus before calling this.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(INTENT_ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
		if(fileName != null) {
			errorIntent.putExtra(INTENT_EXTRA_FILENAME, fileName);
		}
		if(playlistId != null) {
			errorIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(errorIntent);
	}
	
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
		// With no stored key the result is UNKNOWN; a stored name that is not a PlaylistStatus
		// constant makes valueOf throw IllegalArgumentException.
		if(settings != null && settings.contains("STATUS")) status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	static void setCurrentPlaylist(Playlist list) {currentPlaylist = list;}
	
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts here and in isSaving, so both report true during an expansion.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A pending or running load is marked for cancel, but not while the status is SAVING, when
		// the loader field holds the save.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(INTENT_ACTION_LOAD_PLAYLIST.equals(action)) {
				// LOADING is written before the file name is checked, so isLoading is true for the
				// whole attempt.
				updateStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				final long maxAgeInMilliSecs = intent.getLongExtra(INTENT_EXTRA_MAX_AGE, DEFAULT_MAX_AGE);
				if(fileName == null || "".equals(fileName)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					final Playlist playlist = loadPlaylist(fileName, maxAgeInMilliSecs);
					// Any of the three cancel flags wins over the result, so a playlist that
					// finished loading is dropped if a cancel arrived meanwhile.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if(playlist == null) {
						// The status extra says why nothing was loaded: STALE, NOT_FOUND or
						// ERROR_LOADING.
						Intent errorIntent = new Intent();
						errorIntent.setAction(INTENT_ACTION_PLAYLIST_NOT_LOADED);
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
						errorIntent.putExtra(INTENT_EXTRA_FILENAME, fileName);
						sendBroadcast(errorIntent);
					} else {
						if(playlist != null) {
							Intent doneIntent = new Intent();
							doneIntent.setAction(INTENT_ACTION_PLAYLIST_LOADED);
							doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is published before the broadcast, so receivers can
							// fetch it with getCurrentPlaylist.
							currentPlaylist = playlist;
							doneIntent.putExtra(INTENT_EXTRA_FILENAME, fileName);
							sendBroadcast(doneIntent);
						}
					}
				}
			} else if(INTENT_ACTION_EXPAND_PLAYLIST.equals(action)) {
				// Expansion works on the current playlist; with none loaded it fails at once with
				// ERROR_EXPANDING.
				updateStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if(playlist == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = playlist.id;
					final int filesResId = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(INTENT_EXTRA_FILENAME);
					// A null file name passes the empty check; savePlaylist then rejects it with
					// ERROR_SAVING after the expansion has been published.
					final boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist expanded = null;
					if(cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						Resources resources = getResources();
						if(resources != null) {
							// The builder starts from the current playlist's id and folder, and
							// the lines below copy its modes and class name.
							expander = new Playlist.PlaylistBuilder(this, playlist.id, playlist.folder);
							if(expander != null) {
								// A cancel that came after the check above finds no expander.
								if(cancelled) {
									expander.cancel();
								}
								// Each id must name a string array resource; getStringArray throws
								// Resources.NotFoundException for an id such as the default 0.
								final String[] nFiles = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.loadMode = playlist.loadMode;
								expander.shuffleMode = playlist.shuffleMode;
								expander.repeatMode = playlist.repeatMode;
								expander.className = playlist.className;
								expanded = expander.addTracks(nFiles, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancelled expander is reported as CANCELLED_EXPANDING even if build
					// returned a playlist.
					if(expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if(expanded == null) {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						updateStatus(PlaylistStatus.EXPANDED);
						if(expanded != null) {
							Intent intentExpanded = new Intent();
							intentExpanded.setAction(INTENT_ACTION_PLAYLIST_EXPANDED);
							intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							// Published before the broadcast, as after a load.
							currentPlaylist = expanded;
							intentExpanded.putExtra(INTENT_EXTRA_PLAYLIST_ID, expanded.id);
							sendBroadcast(intentExpanded);
						}
						// The save runs after the EXPANDED broadcast, so the status goes on from
						// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
						if(saveAfterExpanding) {
							savePlaylist(expanded, fileName);
						}
					}
				}
			} else if(INTENT_ACTION_SAVE_PLAYLIST.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds; when it is null, savePlaylist gives
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			} else if(INTENT_ACTION_CANCEL_PLAYLIST_RETRIEVAL.equals(action)) {
				// Nothing to do here
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a load or
		// expand that the worker is still running; super then queues the intent as usual.
		if(intent != null && INTENT_ACTION_CANCEL_PLAYLIST_RETRIEVAL.equals(intent.getAction())) {
			cancelled = true;
			if(loader != null) {
				loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
