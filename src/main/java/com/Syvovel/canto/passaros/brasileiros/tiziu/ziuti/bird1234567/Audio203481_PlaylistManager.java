package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The {@code PlaylistManager} is an {@link IntentService} that loads, saves 
 * and expands playlists.
 * 
 * @see Playlist
 * @see Playlist.PlaylistLoader
 * @see Playlist.PlaylistBuilder
 */
public class Audio203481_PlaylistManager extends IntentService {

	// Shared preference key and name to save playlist status.
	private static final String PREF_KEY_STATUS = "STATUS";
	/**
	 * Status is kept in shared preferences, so the static getters can read it from any context,
	 * even when no instance of the service is running.
	 */
	private static final String PREF_NAME = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203481.PlaylistManager";

	// Actions handled by the service.
	private static final String ACTION_LOAD = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203481.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203481.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203481.PlaylistManager.action.SAVE";
	/**
	 * CANCEL is acted on in onStartCommand, not in the queue, so it can take effect while another
	 * intent is still being handled.
	 */
	private static final String ACTION_CANCEL = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203481.PlaylistManager.action.CANCEL";

	// Broadcasts sent by the service.
	private static final String BROADCAST_PLAYLIST_LOADED = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203481.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203481.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203481.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203481.PlaylistManager.broadcast.ERROR";

	// Intent extras.
	private static final String EXTRA_FILENAME = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/** 
	 * Holds the most recently loaded playlist.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelRequested;
	
	/**
	 * Default constructor.
	 */
	public Audio203481_PlaylistManager() {
		// The name passed here is used for the worker thread.
		super("Audio203481_PlaylistManager");
	}

	/**
	 * Get the current playlist.
	 * 
	 * @return the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Instantiates a {@link Playlist.PlaylistLoader} object and loads a playlist from the specified file.
	 * 
	 * @param fileName the name of the file from which the playlist should be loaded, excluding path.
	 * @param maxAgeMillis files older than this will be considered stale and not used. Set to zero or less to disregard expiry.
	 * @return the playlist or {@code null} if the playlist could not be loaded or it is stale.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {

		Playlist result = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// The time is taken before reading, so the time spent reading does not count
				// toward the playlist's age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, fileName);
				// A cancelled read leaves the status unchanged and returns null. A failed one sets
				// ERROR_LOADING.
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					long age = now - playlistStore.timestamp;
					// Zero or less disables expiry. A timestamp in the future gives a negative
					// age, which counts as stale. For example, with a 24 h limit (86,400,000 ms),
					// a file written 25 h ago (90,000,000 ms) is stale.
					if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
						result = playlistStore.read(this); 
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (!playlistStore.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// This catch must stay before the IOException catch, because FileNotFoundException
				// is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Static method to retrieve the status of the most recent attempt to load or save a playlist.
	 * 
	 * @param context context.
	 * @return status.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Create shared preferences in private mode, accessible 
		// only from within this application.
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

		// Retrieve stored status.
		if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
			// If the stored name matches no PlaylistStatus constant, valueOf throws
			// IllegalArgumentException.
			result = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	/**
	 * Static method to allow another object such as an {@code Activity} to set the current playlist
	 * @param playlist the new current playlist.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Saves a playlist to a file.
	 * 
	 * @param playlist the playlist to be saved.
	 * @param fileName the name of the file to save the playlist to.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		// A null or empty name writes nothing and reports ERROR_SAVING.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		// SAVING is set before writing, so that onDestroy leaves this write running.
		setStatus(PlaylistStatus.SAVING);

		playlistStore = new Playlist.PlaylistLoader(playlist);
		if (playlistStore == null) {
			return;
		}
		try {
			playlistStore.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);

			// Report success 		
			Intent successIntent = new Intent();
			successIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			successIntent.addCategory(Intent.CATEGORY_DEFAULT);
			successIntent.putExtra(EXTRA_FILENAME, fileName);
			sendBroadcast(successIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Persists playlist status to shared preferences.
	 * 
	 * @param newStatus playlist status.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		// The field is set first because broadcastError reads it. commit() writes synchronously,
		// so a getStatus call right after this one sees the new value.
		this.status = newStatus;

		SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends an error message
	 * 
	 * @param fileName the name of the playlist file, or {@code null}.
	 * @param oldPlaylistId the id of the playlist, or {@code null}.
	 */
	private void broadcastError(final String fileName, final String oldPlaylistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This is the value from the latest setStatus call in this instance.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			errorIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (oldPlaylistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, oldPlaylistId);
		}
		this.sendBroadcast(errorIntent);
	}
	
	/** 
	 * @param context
	 * @return {@code true} if there is currently an instance of the service expanding a playlist.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		// This reads the persisted status, not the state of a running instance.
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Indicates whether the {@code PlaylistManager} is loading a playlist.
	 * <p>This is true if there is either a load or expand operation in progress.</p>
	 * 
	 * @return {@code true} if the {@code PlaylistManager} is currently loading a playlist.
	 */
	static boolean isLoading(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here, and also as saving in isSaving.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Indicates whether the {@code PlaylistManager} is saving a playlist.
	 * <p>This is true if there is either a save or expand/save operation in progress.</p>
	 * 
	 * @return {@code true} if the {@code PlaylistManager} is currently saving a playlist.
	 */
	static boolean isSaving(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Called before <code>onStartCommand</code> or <code>onHandleIntent</code>.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Cancels any loading or expanding. Saving cannot be cancelled.
	 */
	@Override
	public void onDestroy() {
		// A save in progress is allowed to finish. Only reads, writes not under SAVING, and
		// expansion are cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null) {
				if (playlistStore.isRunning() || playlistStore.isPending()) {
					playlistStore.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;	
				}
			}
		}

		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}
	

	/**
	 * Processes the load, expand and save intents that have been received and forwarded by
	 * <code>onStartCommand.</code>
	 * 
	 * @param intent contains the filename and id of the playlist
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		Playlist playlist = null;
		String playlistId;
		String fileName;
		boolean saveAfterExpanding;
		long maxAgeMillisecs;

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// Load the playlist that is stored in the file specified when
				// the service was started. 
				setStatus(PlaylistStatus.LOADING);
				fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one
				// day.
				maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else {
					
					playlist = loadPlaylist(fileName, maxAgeMillisecs);

					// A cancellation takes precedence over both success and failure and is
					// reported as CANCELLED_LOADING.
					if (cancelRequested || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							// Report success				
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced only after a successful load.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							sendBroadcast(broadcastIntent);
						}
					}
					else {
						// Report failure				
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always starts from the current playlist. If there is none,
				// ERROR_EXPANDING is reported with no id.
				final Playlist sourcePlaylist = getCurrentPlaylist();
				if (sourcePlaylist != null) {

					playlistId = sourcePlaylist.id;

					// An id missing from the intent defaults to 0. For that id, getStringArray
					// throws Resources.NotFoundException.
					final int trackFilesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int trackTitlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int trackDescriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					fileName = intent.getStringExtra(EXTRA_FILENAME);

					// A null file name passes this test. savePlaylist then rejects it with
					// ERROR_SAVING.
					saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					Resources res = null;
					playlist = null;

					// A cancel that arrives before expansion starts skips building altogether.
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
					}
					else if (sourcePlaylist != null) {
						res = this.getResources();
						if (res != null) {
							// The builder is kept in a field so that onStartCommand and onDestroy
							// can cancel it.
							playlistExpander = new Playlist.PlaylistBuilder(this, sourcePlaylist.id, sourcePlaylist.folder);
							if (playlistExpander != null) {
								// A cancel that came after the check above finds no playlistExpander.
								if (cancelRequested) {
									playlistExpander.cancel();
								}
								Playlist.PlaylistBuilder builder = playlistExpander;

								final String[] audioFiles = res.getStringArray(trackFilesResourceId);
								final String[] audioTitles = res.getStringArray(trackTitlesResourceId);
								final String[] audioDescriptions = res.getStringArray(trackDescriptionsResourceId);
								final String[] trackTypes = res.getStringArray(trackTypesResourceId);

								// The metadata comes from the source playlist, while the tracks
								// come only from the resource arrays.
								builder.loadMode = sourcePlaylist.loadMode;
								builder.shuffleMode = sourcePlaylist.shuffleMode;
								builder.repeatMode = sourcePlaylist.repeatMode;
								builder.className = sourcePlaylist.className;

								// Add the tracks described by the resource arrays
								// and build the expanded playlist.
								playlist = builder.addTracks(
										audioFiles, 
										audioTitles,
										audioDescriptions,
										trackTypes).build();
							}
						}
					}

					// Report success or failure
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// A cancel before starting has already been reported.
					}
					else if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							// Report success				
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist becomes current before any save, so a later
							// ACTION_SAVE writes it as well.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcastIntent);
						}
						// Saving happens after the EXPANDED broadcast. The status then moves on to
						// SAVING, and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, fileName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Save the current playlist to the file specified when
				// the service was started. 
				setStatus(PlaylistStatus.SAVING);
				// Whatever playlist is current gets saved. If it is null, ERROR_SAVING is
				// reported.
				playlist = getCurrentPlaylist();
				fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Called after <code>onCreate</code> and routes any Intent objects through the
	 * <code>onHandleIntent</code> method.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Intents are handled one at a time, so a queued CANCEL would only run after the job
			// it is meant to stop. It is therefore handled here, straight away.
			if (ACTION_CANCEL.equals(action)) {
				this.cancelRequested = true;
				if (status != PlaylistStatus.SAVING && playlistStore != null) {
					playlistStore.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;	
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// onDestroy cancels again when the service stops.
				stopSelf();
			}
		}
		
		// CANCEL is still queued, but it does nothing in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
