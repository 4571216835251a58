/*
 * Runs playlist jobs one at a time on the IntentService worker thread, picked by the intent
 * action. LOAD reads a saved playlist file and checks its age. EXPAND builds a full playlist from
 * string-array resources on top of the current one, and SAVE writes the current playlist to a
 * file. Each step records a status in a field and in private shared preferences, so the static
 * helpers can report it to other components, and each outcome goes out as a broadcast. The static
 * currentPlaylist is the hand-off point: LOAD and EXPAND replace it on success, while EXPAND and
 * SAVE read it, so a LOAD or a setCurrentPlaylist call must come first; CANCEL is handled at once
 * on the main thread through the volatile fields.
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

public class Audio203510_PlaylistManager extends IntentService {

	/**
	 * Static, so it is shared by every caller in the process and outlives any one service
	 * instance; it holds whatever the last successful LOAD or EXPAND, or a setCurrentPlaylist
	 * call, left there.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio203510_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Reads the last status written by setStatus from private preferences, so it works from any
	 * context even while the service is not running. With no stored value the result is UNKNOWN,
	 * and a stored name that is not a PlaylistStatus constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203510.PlaylistManager", Context.MODE_PRIVATE);
		if ((null != prefs) && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as busy in both this check and isSavingOrExpanding, since an EXPAND can
	 * also save when SAVE_AFTER_EXPANDING is set.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
		
	public Audio203510_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio203510_PlaylistManager");
	}
		
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish, and only a running or pending load is told to
		// cancel; the expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if ((null != store) && (store.isRunning() || store.isPending())) {
				store.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
			}
		}
		if ((null != expander) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches
		// a job already running on the worker instead of waiting behind it. The intent is still
		// passed to super, so onHandleIntent later sees CANCEL and does nothing with it.
		if ((null != intent) && "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203510.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// We immediately stop any current loading or expanding.
			cancelled = true;
			if (null != store) {
				store.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
			}
			if (null != expander) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203510.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME");
				// The default max age is 86400000 ms, which is 24 hours; loadPlaylist skips the
				// age check when the value is 0 or less.
				final long maxAgeMilliSecs = intent.getLongExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((null != filename) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// We must re-check for cancellation here in case it has been
					// triggered while we were blocked in loadPlaylist.
					if (!cancelled && ((null == store) || !store.isCancelled())
						&& ((null == expander) || !expander.isCancelled())) {	
						if (null != playlist) {
							if (null != playlist) {
								Intent bcIntent = new Intent();
								bcIntent.setAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203510.PlaylistManager.broadcast.PLAYLIST_LOADED");
								bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only when the load finished, was not
								// cancelled and the file was fresh enough.
								currentPlaylist = playlist;
								bcIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(bcIntent);
							}
						} else {
							Intent bcIntent = new Intent();
							bcIntent.setAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203510.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// status here is whatever loadPlaylist left it as: STALE, NOT_FOUND,
							// or ERROR_LOADING.
							bcIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.STATUS", status.name());
							bcIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(bcIntent);
						}					
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// Return an error.
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					// Return an error.
					broadcastError(filename, null);
				}
			} else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203510.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Taken once from the shared static, so a setCurrentPlaylist call from another
				// thread does not change the playlist partway through expansion.
				final Playlist notExpandedPlaylist = currentPlaylist;
				if (null != notExpandedPlaylist) {
					final String playlistId = notExpandedPlaylist.id;
					// The four arrays are read from these ids and passed to addTracks in the same
					// order: filenames, titles, descriptions, track types.
					final int filesResId = intent.getIntExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// The save flag is read only when the filename is not empty. savePlaylist
					// refuses a null or empty name anyway and reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Return an error.
						broadcastError(null, notExpandedPlaylist.id);
						return;
					} else if (null != notExpandedPlaylist) {
						Resources resources = getResources();
						if (null != resources) {
							String[] filenames = null;
							String[] titles = null;
							String[] descriptions = null;
							String[] trackTypes = null;
							// Kept in a field so CANCEL or onDestroy can cancel it while
							// addTracks and build run on the worker thread.
							expander = new Playlist.PlaylistBuilder(this, notExpandedPlaylist.id, notExpandedPlaylist.folder);
							if (null != expander) {
								// A cancel that came after the check above finds no expander.
								if (cancelled) {
									expander.cancel();
								}
								filenames = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);
								// The modes and class name of the unexpanded playlist are copied
								// onto the builder before build, so only the track lists come from
								// the resources.
								expander.loadMode = notExpandedPlaylist.loadMode;
								expander.shuffleMode = notExpandedPlaylist.shuffleMode;
								expander.repeatMode = notExpandedPlaylist.repeatMode;
								expander.className = notExpandedPlaylist.className;
								playlist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// We check for cancellation here so that we can tell whether the
					// expanding process has terminated due to cancellation or not.
					if ((null != expander) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Return an error.
						broadcastError(null, playlistId);
					} else {
						// A null result that was not cancelled counts as ERROR_EXPANDING.
						if (null != playlist) {
							setStatus(PlaylistStatus.EXPANDED);
							if (null != playlist) {
								Intent bcIntent = new Intent();
								bcIntent.setAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203510.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								// This broadcast carries the playlist id, while PLAYLIST_LOADED
								// carries the filename.
								bcIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								sendBroadcast(bcIntent);
							}
							// Saving runs right away on the same worker thread, so the status goes
							// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);								
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							// Return an error.
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Return an error.
					broadcastError(null, null); 
				}
			} else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203510.PlaylistManager.action.SAVE".equals(action)) {
				// Saves currentPlaylist as it stands at this moment. With no current playlist,
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203510.PlaylistManager.action.CANCEL".equals(action)) {
				// We do nothing; we already processed this in onStartCommand.
			}
		}
	}
	
	/**
	 * Returns null unless the file loads and is fresh enough. Every outcome except cancelled
	 * sets its own status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Kept in the shared field, so onStartCommand and onDestroy can set its cancelMode while
		// load blocks on this thread.
		store = new Playlist.PlaylistLoader();
		if (null != store) {
			try {
				final long startTime = System.currentTimeMillis();
				store.load(this,  filename);
				if (!store.isCancelled() && !store.hasFailed()) {
     				// Age is startTime minus the timestamp the loader read from the file. Example:
     				// with maxAgeMillis 86400000, a file saved 25 hours earlier gives an age of
     				// 90000000, which is STALE; a timestamp later than startTime gives a negative
     				// age, which is also STALE.
     				long age = startTime - store.timestamp;
					// We only load the playlist if it is not too old.
					if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = store.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (store.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}  catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		return playlist;
	}
	
	/**
	 * The field feeds the broadcasts sent by this instance, and the preference copy is what
	 * getStatus reads. commit writes synchronously, so a getStatus call right after this sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		
		SharedPreferences prefs = getSharedPreferences("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203510.PlaylistManager", Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString("STATUS", value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends PLAYLIST_SAVED on success. A null playlist, a null or empty filename, or an
	 * IOException from save all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((null != playlist) && (null != filename) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the shared store field, but onDestroy leaves it alone while the status
			// is SAVING.
			store = new Playlist.PlaylistLoader(playlist);
			if (null == store) {
				return;
			}
			try {
				store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent bcIntent = new Intent();
				bcIntent.setAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203510.PlaylistManager.broadcast.PLAYLIST_SAVED");
				bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
				bcIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(bcIntent);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		// Return an error.
		broadcastError(filename, null); 
	}
	
	/**
	 * The status has to be set before this call, because its name goes into the STATUS extra.
	 * filename and playlistId are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bcIntent = new Intent();
		bcIntent.setAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203510.PlaylistManager.broadcast.ERROR");
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.STATUS", status.name());
		if (null != filename) {
			bcIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME", filename);
		}
		if (null != playlistId) {
			bcIntent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(bcIntent);
	}
	
	//========================
	//      Static Fields 
	//========================
	
	private static Playlist currentPlaylist;
	
	//========================
	//      Fields 
	//========================
	
	private volatile Playlist.PlaylistLoader store;
	/**
	 * These fields are volatile because the worker thread writes them and onStartCommand and
	 * onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by CANCEL and never reset, so on this instance any later LOAD or EXPAND ends as
	 * CANCELLED_LOADING or CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	/**
	 * Starts as UNKNOWN, the same default that getStatus returns.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
}
