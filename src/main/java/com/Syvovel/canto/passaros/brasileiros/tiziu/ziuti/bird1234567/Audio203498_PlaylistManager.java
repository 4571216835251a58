/*
 * An IntentService that loads, expands and saves a playlist on its worker thread. It reports each
 * outcome by broadcast and mirrors progress in a status kept in private shared preferences, which
 * other components read through getStatus and its helpers. LOAD reads a file through a
 * PlaylistLoader and keeps the result in the static current playlist only when it is fresh. EXPAND
 * builds a new playlist from four resource string arrays plus the current playlist's settings, and
 * can then save it; SAVE writes the current playlist. A CANCEL intent is acted on in
 * onStartCommand, on the main thread, so it can reach a load or expand already running on the
 * worker thread.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio203498_PlaylistManager extends IntentService {
	
	private static final String SHARED_PREFERENCES_NAME = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203498.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	private static final String ACTION_LOAD = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203498.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203498.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203498.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203498.PlaylistManager.action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_SAVED = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203498.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203498.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203498.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203498.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203498.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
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
	 * Default freshness limit for LOAD when the intent has no max-age extra: 86400000 ms is 24
	 * hours.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLISECS_DEFAULT = 86400000L;
	
	/**
	 * Written on the worker thread and read from onDestroy and broadcastError; volatile so the
	 * main thread sees the latest value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, so once a CANCEL arrives it affects every later intent handled by
	 * this same service instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Replaced by each load and save, so onStartCommand and onDestroy can only reach the most
	 * recent loader.
	 */
	private volatile Playlist.PlaylistLoader storage;
	/**
	 * Replaced by each expand; an old, cancelled builder left here also makes a later LOAD report
	 * CANCELLED_LOADING.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * Static so the playlist outlives this service instance and is shared with other components
	 * through the accessors below.
	 */
	private static Playlist currentPlaylist;
	
	public Audio203498_PlaylistManager() {
		super("Audio203498_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns null unless the file loads and is fresh. The reason is left in status. If the loader
	 * reports failure without throwing, status becomes ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
    	// A fresh loader per call, so a cancel targets this load and not an earlier one.
    	storage = new Playlist.PlaylistLoader();
    	if ((storage != null)) {
    		// Taken before loading, so the age is measured from when the load began.
    		long timeNow = System.currentTimeMillis();
    		try {
    			storage.load(this, filename);
    			if (!storage.isCancelled() && !storage.hasFailed()) {
    				long age = timeNow-storage.timestamp;
    				// A maxAge of zero or less turns the freshness check off. A negative age,
    				// meaning the stored time is later than now, counts as stale. Example: maxAge
    				// 86400000 and age 90000000 gives STALE, and the method returns null.
    				if ((maxAge<=0) || ((age>=0) && (age<=maxAge))) {
    					playlist = storage.read(this);
    					setStatus(PlaylistStatus.FRESH);
    				} else {
    					setStatus(PlaylistStatus.STALE);
    				}
    			} else if (!storage.isCancelled()) {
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
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips the save and falls through to
		// ERROR_SAVING and an error broadcast.
		if ((playlist != null) &&  (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader wraps the playlist to be written and is kept in storage. Because status
			// is SAVING, onDestroy will not cancel it.
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage == null) {
				return;
			}
			try {
				storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
				// Returning here means the error path below runs only on invalid input or an
				// IOException.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit() writes synchronously, so components polling getStatus see the new value once
		// this returns.
		SharedPreferences pref = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Returns UNKNOWN until a status has been stored. valueOf throws if the stored string is not
	 * an enum constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if (pref != null) {
			if (pref.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, since an expand can end in a
	 * save.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is not cancelled, so a write in progress finishes. The builder
		// is cancelled in any state.
		if ((status != PlaylistStatus.SAVING) && 
			(storage != null) &&
			(storage.isRunning() || storage.isPending())
		) {
			storage.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
		}
		if (
			(expander != null) &&
			(expander.isRunning() || expander.isPending())
		) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * IntentService calls this on one worker thread, one queued intent at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {

				// Set before the filename check, so an empty filename still goes LOADING and then
				// ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE_MILLISECS_DEFAULT);
				
				if ((filename != null) && !"".equals(filename)) {
					Playlist loaded = loadPlaylist(filename, maxAge);
				
					// Checked after the load returns, because a cancel reaches the loader or
					// builder from the main thread while the load runs.
					if (
						cancelled || 
						((storage!=null) && storage.isCancelled()) || 
						((expander!=null) && expander.isCancelled())
					) {
		    			setStatus(PlaylistStatus.CANCELLED_LOADING);
		    			broadcastError(filename, null);
		        	} else {
				
						Intent broadcastIntent;
						
						if (loaded != null) {
	
							broadcastIntent = new Intent();
		    				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Only a fresh load replaces the shared playlist. Stale, missing or
							// failed loads leave it unchanged.
							currentPlaylist = loaded;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
	
						} else {
							
		    				broadcastIntent = new Intent();
		    				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// status tells why: STALE, NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
	
						}
		        	}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			
			} else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works on whatever playlist an earlier LOAD or setCurrentPlaylist left.
				// With none, it goes to ERROR_EXPANDING.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					
					String playlistId = playlist.id;
							
					// Each id defaults to 0 when the extra is absent. All four must name string
					// arrays for getStringArray below.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check. The save then rejects it and reports
					// ERROR_SAVING after EXPANDED has been broadcast.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expandedPlaylist = null;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(this, playlist.id, playlist.folder);
							if (expander != null) {
								// A cancel that came after the check above finds no expander.
								if (cancelled) {
									expander.cancel();
								}
								
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descrs = resources.getStringArray(descrsResId);
								String[] types = resources.getStringArray(typesResId);
								// Copies the source playlist's modes and class name, so the
								// expanded playlist keeps its playback settings.
								expander.loadMode = playlist.loadMode;
								expander.shuffleMode = playlist.shuffleMode;
								expander.repeatMode = playlist.repeatMode;
								expander.className = playlist.className;
								// Builds the new playlist from the four arrays, passed in the
								// order files, titles, descriptions, types.
								expandedPlaylist = expander.addTracks(files, titles, descrs, types).build();
								
							}
						}
					}
					// This status is set only in the early-cancel branch, which has already
					// broadcast its error; that keeps the error from being sent twice.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported above.
					} else if ((expander!=null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
		    				broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the optional save, so a later SAVE writes the
							// expanded playlist.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// NO CURRENT PLAYLIST
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				
				// savePlaylist sets SAVING again, or ERROR_SAVING when there is no current
				// playlist or no filename.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
	 * is busy. The loader is stopped through its cancelMode field, and the builder through
	 * cancel(). The CANCEL intent is still queued by super and does nothing when handled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent!=null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (storage != null) {
					storage.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stops the service so it does not carry on with any other intents still queued.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
