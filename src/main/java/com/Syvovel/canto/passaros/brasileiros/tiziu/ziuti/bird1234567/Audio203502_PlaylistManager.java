package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Playlist.PlaylistBuilder;
import com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one at a time on a worker thread. CANCEL takes effect from
 * onStartCommand, so it can reach work already in progress. Status is stored in shared preferences
 * so other components can read it through getStatus without this instance.
 */
public class Audio203502_PlaylistManager extends IntentService {
	
	/**
	 * Default for resource id extras that were not supplied.
	 */
	public static final int NO_RES_ID = 0;
	
	/** Shared preferences file holding the status of the playlist manager */
	
	private static final String PREFS_NAME = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203502.PlaylistManager";
	
	// Broadcasts:

	private static final String BROADCAST_PREFIX = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203502.PlaylistManager.broadcast";
	
	/** Broadcasted when the playlist manager has loaded a playlist. */
	
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	
	/** Broadcasted when the playlist manager was unable to load a playlist. */
	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	
	/** Broadcasted when the playlist manager has saved a playlist. */
	
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
	
	/** Broadcasted when the playlist manager has finished expanding a playlist. */
	
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
	
	/**
	 * Broadcasted if loading, saving or expanding failed or was cancelled */
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
	
	private static final String EXTRA_PREFIX = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra";
	
	/**
	 * Extra -> String<br />
	 *  Playlist file name */
	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
	
	/**
	 * Extra for status */
	
	public static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
	
	/**
	 * Extra -> String<br />
	 *  Playlist id */
	
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
	
	/**
	 * Extra -> int<br />
	 *  String array resource of track files */
	
	public static final String EXTRA_FILES_RESID = EXTRA_PREFIX + ".FILES_RES_ID";
	
	/**
	 * Extra -> int<br />
	 *  String array resource of track titles */
	
	public static final String EXTRA_TITLES_RESID = EXTRA_PREFIX + ".TITLES_RES_ID";
	
	/**
	 * Extra -> int<br />
	 *  String array resource of descriptions */
	
	public static final String EXTRA_DESCRIPTIONS_RESID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
	
	/**
	 * Extra -> int<br />
	 *  String array resource of track types */
	
	public static final String EXTRA_TRACK_TYPES_RESID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
	
	/**
	 * Extra -> boolean<br />
	 *  After expanding, immediately save playlist to the given filename */
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
	
	/**
	 * Extra -> long<br />
	 * Expected maximum age of an up-to-date file for loading (LOAD action only) */
	
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";

	/** The playlist most recently loaded, built, etc. */
	
	private static Playlist currentPlaylist;

	/** Status of the playlist manager (operating or has finished a task) */
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** Current loader instance */
	
	private volatile PlaylistLoader loader;
	
	/** Current builder instance */
	
	private volatile PlaylistBuilder builder;
	
	/** If cancel is received, set to true */
	
	private volatile boolean cancelled;
	
	// Actions:
	
	private static final String ACTION_PREFIX = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203502.PlaylistManager.action";
	
	/** Action on PlaylistManager, requesting it to expand an unexpanded playlist. */
	public static final String ACTION_EXPAND = ACTION_PREFIX + ".EXPAND";
	/** Action on PlaylistManager, requesting it to load an expanded playlist */
	public static final String ACTION_LOAD = ACTION_PREFIX + ".LOAD";
	/** Action on PlaylistManager, requesting it to serialize and save playlist to file */
	public static final String ACTION_SAVE = ACTION_PREFIX + ".SAVE";
	/** Action on PlaylistManager, requesting it to cancel any work it is doing */
	public static final String ACTION_CANCEL = ACTION_PREFIX + ".CANCEL";

	/**
	 * Returns the last playlist requested by the application */
	
	static Playlist getCurrentPlaylist() {
		// Static, so it outlives this service instance and is shared with every caller in the
		// process.
		return currentPlaylist;
	}

	/**
	 * Returns the status of the playlist manager */
	
	static PlaylistStatus getStatus(ContextWrapper cxt) {
		
		// UNKNOWN until setStatus has stored a value. The stored string is always an enum name()
		// written by setStatus, which valueOf needs.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = 
				cxt.getSharedPreferences(
						PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains("STATUS")) {
				status = PlaylistStatus.valueOf(
						sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * Returns true if the playlist manager is expanding a playlist. */
	
	static boolean isExpanding(ContextWrapper cxt) {
		return (getStatus(cxt) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns true if the playlist manager is fetching a playlist. */
	
	static boolean isLoadingOrExpanding(ContextWrapper cxt) {
		PlaylistStatus status = getStatus(cxt);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns true if the playlist manager is saving or expanding a playlist. */
	
	static boolean isSavingOrExpanding(ContextWrapper cxt) {
		PlaylistStatus status = getStatus(cxt);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Sets the playlist to be used in the application. */
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Loads the given playlist from disk. If the file does not exist or is older than maxAgeMillisecs, an EXPAND intent
	 * should be issued and the status checked.<br />
	 *  Status after return: NOT_FOUND, STALE, FRESH, or ERROR_LOADING. */
	
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist p = null;
		long age;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before opening, so time spent in open does not add to the file's age.
				long now = System.currentTimeMillis();
				loader.load(this, fileName); // will throw IOException if file not found
				// If the loader reports cancelled, null is returned and the status set by the
				// caller stays unchanged. If it reports failed, the status is ERROR_LOADING.
				if (loader.isCancelled() == false && loader.hasFailed() == false) {
					age = (now - loader.timestamp);
					// A maxAgeMillisecs of zero or less turns off the age check. A negative age
					// means the timestamp is ahead of the clock, and that counts as stale. For
					// example, with a 24 hour limit (86,400,000 ms), a file saved 25 hours ago has
					// age 90,000,000 ms and is STALE, so no tracks are read.
					if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						p = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.isCancelled() == false) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}
	
	/**
	 * Save the given playlist by serialization to a file on disk. Status after return: SAVED or ERROR_SAVING. */
	
	private void savePlaylist(Playlist p, String fileName) {
		// A null playlist, or a null or empty file name, writes nothing and ends as ERROR_SAVING.
		if (p != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(p);
			if (loader == null) {
				return;
			} else {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, fileName);
					sendBroadcast(i);
					// Return here so a successful save never also broadcasts an error.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Save the status of the playlist manager. */
	
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first and then persisted with commit, which is synchronous. Broadcasts
		// sent after this see the new status.
		status = newStatus;
		SharedPreferences sp = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcast an error after a cancel, failed save, failed expand, etc.<br />
	 * If the last action of the playlist manager was a save, include <code>fileName</code>
	 *  as intent extra.<br />
	 *  If the last action of the playlist manager was an expand, include <code>playlistId</code>
	 *  as intent extra. */
	
	private void broadcastError(String fileName, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports whatever status was set just before the call, so callers must set the status
		// first.
		i.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			i.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(i);
	}

	// ---------------------------------------------------------------------------------------
	//  Service methods
	// ---------------------------------------------------------------------------------------

	/** Sole constructor */
	
	public Audio203502_PlaylistManager() {
		super(Audio203502_PlaylistManager.class.getSimpleName());
	}
	
	/*(non-Javadoc)
	 * @see android.app.Service#onCreate() */
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/*(non-Javadoc)
	 * @see android.app.Service#onDestroy() */
	
	@Override
	public void onDestroy() {
		// A save in progress is not marked cancelled on destroy. Only load and build work is.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() == true || loader.isPending())) {
				loader.cancelMode = PlaylistLoader.LoaderCancelMode.CANCEL;
			}
		}
		if (builder != null && (builder.isRunning() == true || builder.isPending())) {
			builder.cancel();
		}
		super.onDestroy();
	}
	
	/*(non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent) */
	
	@Override
	protected void onHandleIntent(Intent i) {
		// Handle action ACTION_LOAD, ACTION_EXPAND, or ACTION_SAVE
		if (i != null) {
			int files, titles, descriptions, trackTypes;
			long maxAgeMillisecs;
			String fileName;
			Playlist p = null;
			String saveFileName, playlistId;
			Resources r;
			String action = i.getAction();
			// Action: Load
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				fileName = i.getStringExtra(EXTRA_FILENAME);
				// Default maximum age is 24 hours, or 86,400,000 ms.
				maxAgeMillisecs = i.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60 * 60 * 1000);
				if (fileName != null && !"".equals(fileName)) {
					p = loadPlaylist(fileName, maxAgeMillisecs);
					// Cancellation wins over the result: a cancelled load broadcasts ERROR even if
					// a playlist was read.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (p != null) {
						if (p != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = p;
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							sendBroadcast(broadcastIntent);
						}
					}
					else {
						// The status tells receivers why nothing was loaded, for example NOT_FOUND
						// or STALE, after which an EXPAND may follow.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			// Action: Expand
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// This local shadows the static field. The expanded result is stored back
				// explicitly further down.
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;
					files = i.getIntExtra(EXTRA_FILES_RESID, NO_RES_ID);
					titles = i.getIntExtra(EXTRA_TITLES_RESID, NO_RES_ID);
					descriptions = i.getIntExtra(EXTRA_DESCRIPTIONS_RESID, NO_RES_ID);
					trackTypes = i.getIntExtra(EXTRA_TRACK_TYPES_RESID, NO_RES_ID);
					boolean savePlaylist = false;
					saveFileName = i.getStringExtra(EXTRA_FILENAME);
					// A missing name gives null, which passes this test. savePlaylist then reports
					// ERROR_SAVING.
					if (!"".equals(saveFileName)) {
						savePlaylist = i.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						p = null;
					} else if (currentPlaylist != null &&
							(r = getResources()) != null &&
							(builder = new PlaylistBuilder(this, currentPlaylist.id, currentPlaylist.folder)) != null) {
						// A cancel that came after the check above finds no builder.
						if (cancelled) {
							builder.cancel();
						}
						String[] fileNames = r.getStringArray(files);
						String[] titleValues = r.getStringArray(titles);
						String[] descriptionValues = r.getStringArray(descriptions);
						String[] trackTypeValues = r.getStringArray(trackTypes);
						// Only the tracks come from the resource arrays. The other metadata is
						// copied from the unexpanded playlist.
						builder.loadMode = currentPlaylist.loadMode;
						builder.shuffleMode = currentPlaylist.shuffleMode;
						builder.repeatMode = currentPlaylist.repeatMode;
						builder.className = currentPlaylist.className;
						p = builder
								.addTracks(fileNames, titleValues, descriptionValues,
										      trackTypeValues)
								.build();
					}
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// cancel before starting, already reported above
					} else if (builder != null && builder.isCancelled() == true) {
						// expand was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (p != null) {
						// EXPANDED is broadcast before any save, so receivers see the expand
						// finish first and the save outcome afterwards.
						setStatus(PlaylistStatus.EXPANDED);
						if (p != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio203502_PlaylistManager.currentPlaylist = p;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
							sendBroadcast(broadcastIntent);
						}
						if (savePlaylist) {
							savePlaylist(p, saveFileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error carries no
					// playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			// Action: Save
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and ends with SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				fileName = i.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, fileName);
			}
			// Action: Cancel
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	/*(non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int) */
	
	@Override
	public int onStartCommand(Intent i, int flags, int startId) {
		if (i != null) {
			String action = i.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This runs on the main thread while onHandleIntent may be busy, hence the
				// volatile fields. The flag is only ever set to true, so it stays set for this
				// instance.
				cancelled = true;
				if (loader != null) {
					loader.cancelMode = PlaylistLoader.LoaderCancelMode.CANCEL;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		// The super call still queues the intent, and onHandleIntent ignores CANCEL.
		return super.onStartCommand(i, flags, startId);
	}
	
}
