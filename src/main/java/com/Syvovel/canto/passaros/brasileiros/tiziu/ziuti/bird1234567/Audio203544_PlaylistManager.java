/*
 * Loads, expands and saves playlists on the IntentService worker thread, one intent at a time, and
 * reports each step as a PlaylistStatus and as broadcasts. The status is kept in memory for
 * broadcasts and also written to SharedPreferences, so the static getStatus helpers can read it
 * from other components. The playlist from a successful LOAD or EXPAND goes into a static field,
 * and that field is what EXPAND and SAVE work on, so they need a playlist already loaded or set. A
 * CANCEL intent is caught in onStartCommand on the main thread, which sets a volatile flag and
 * cancels the current loader or expander that onHandleIntent checks afterwards.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Playlist.PlaylistBuilder;
import com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Playlist.PlaylistLoader;
import com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Playlist.PlaylistLoader.LoaderCancelMode;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio203544_PlaylistManager extends IntentService {

	private static final String PLAYLIST_MANAGER_NAME = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203544.PlaylistManager";
	/**
	 * Each broadcast action is this prefix plus a suffix: PLAYLIST_LOADED, PLAYLIST_NOT_LOADED,
	 * PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR.
	 */
	private static final String PLAYLIST_MANAGER_BASE_BROADCAST_NAME_MEDIUM = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203544.PlaylistManager.broadcast.";
	public static final String ACTION_CANCEL = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203544.PlaylistManager.action.CANCEL";
	public static final String ACTION_LOAD = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203544.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203544.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203544.PlaylistManager.action.EXPAND";
	
	public static final String EXTRA_FILENAME = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RESOURCE_ID = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RESOURCE_ID = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RESOURCE_ID = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Static, so the playlist outlives each service instance for as long as the process lives.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * it is only ever set to true, so it stays set for the rest of this instance.
	 */
	private volatile boolean cancelRequested;
	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError sends its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in a field, not a local, so onStartCommand and onDestroy can cancel the work in
	 * progress from the main thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;
	
	public Audio203544_PlaylistManager() {
		super("Audio203544_PlaylistManager");
	}


	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A value of zero or less turns off the age check in loadPlaylist.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);	// defaults to 24 hours
				
				if (filename != null && !"".equals(filename)) {
					
					// On null, loadPlaylist has already set FRESH, STALE, NOT_FOUND or
					// ERROR_LOADING, and that status is what the NOT_LOADED
					// broadcast carries.
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// A cancel that arrives while loading discards even a playlist that was read
					// successfully. The expander checked here is one left over from an earlier
					// EXPAND in this instance.
					if (!cancelRequested 
							&& (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							setCurrentPlaylist(playlist);
							broadcastPlaylistLoaded(playlist, filename);
						} else {
							broadcastPlaylistNotLoaded(status.name(), filename);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion builds on the playlist from an earlier load; without one it goes
				// straight to ERROR_EXPANDING below.
				final Playlist aPlaylist = getCurrentPlaylist();	
				Playlist expandedPlaylist = null;
				
				if (aPlaylist != null) {
					
					final String aPlaylistId = aPlaylist.id;
					
					// Resource ids corresponding to arrays of strings:
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
					
					// Name of the file in which the expanded playlist should be saved after being created:
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					boolean doSaveExpandedPlaylist = false;
					boolean cancelledBeforeExpanding = false;
					// A missing filename also passes this test, so SAVE_AFTER_EXPANDING is still
					// read; savePlaylist then ends in ERROR_SAVING for the null name.
					if (!"".equals(filename)) {
							// The filename is not empty, so saving depends on the SAVE_AFTER_EXPANDING extra:
							doSaveExpandedPlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
						}

					if (cancelRequested ) {
							cancelledBeforeExpanding = true;
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, aPlaylistId);
					} else if (aPlaylist != null) {
						
						final Resources resources = getResources();
						
						if (resources != null) {
							
							// The builder takes the current playlist's id and folder, and the
							// modes and class name are copied below, so the expanded playlist
							// keeps those settings.
							expander = new PlaylistBuilder(this, aPlaylist.id, aPlaylist.folder);
							
							if (expander != null) {
								// A cancel that came after the check above finds no expander.
								if (cancelRequested) {
									expander.cancel();
								}
							
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								expander.loadMode = aPlaylist.loadMode;

								expander.shuffleMode = aPlaylist.shuffleMode;
								
								expander.repeatMode = aPlaylist.repeatMode;
								expander.className = aPlaylist.className;
								
								// The four arrays are passed in this order; if the expander was
								// cancelled, the result is discarded by the isCancelled check
								// below.
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					if (cancelledBeforeExpanding) {
						// Already reported as CANCELLED_EXPANDING above.
					} else if (expander != null && expander.isCancelled()) {
						
						// Cancellation is checked before the result, so a playlist built by a
						// cancelled expander is never made current.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, aPlaylist.id);
						
					} else if (expandedPlaylist != null) {
						
						setStatus(PlaylistStatus.EXPANDED);
						
						// The playlist is made current before the broadcast, so a receiver that
						// calls getCurrentPlaylist sees the expanded one.
						setCurrentPlaylist(expandedPlaylist);
						broadcastPlaylistExpanded(expandedPlaylist);
						
						if (doSaveExpandedPlaylist) {
							// Saving runs after the EXPANDED broadcast. It moves the status on to
							// SAVED or ERROR_SAVING and sends its own broadcast.
							savePlaylist(expandedPlaylist, filename);
						}
						
					} else {
						
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, aPlaylist.id);
					}															
				} else {
					
					// With no current playlist, the error broadcast carries neither a filename nor
					// a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				
				setStatus(PlaylistStatus.SAVING);

				// A missing playlist or filename ends in ERROR_SAVING through savePlaylist.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
				
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}	

	
	
	/**
	 * Returns a playlist only when the load neither failed nor was cancelled and the cached copy
	 * is fresh; otherwise it returns null, and the status tells the caller why.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		Playlist playlist = null;
		
		loader = new PlaylistLoader();
		
		if (loader != null) {
	
			try {
				
				// The time is taken before loading, so the age is measured from when the request
				// began.
				final long then = System.currentTimeMillis(); 
				
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.hasFailed()) {

					// Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before then,
					// the difference 90000000 exceeds the limit, so the status becomes STALE and
					// null is returned. A timestamp later than then gives a negative difference
					// and also counts as stale.
					if (maxAgeMillis > 0 && (then - loader.timestamp < 0 || then - loader.timestamp > maxAgeMillis)) {
			
						// the cached playlist is not fresh enough

						setStatus(PlaylistStatus.STALE);
						
					} else {
			
						playlist = loader.read(this);
						
						setStatus(PlaylistStatus.FRESH);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// before the next one to yield NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}


	/**
	 * A successful save returns early after the SAVED broadcast. Every other path, including a
	 * null playlist or an empty or null filename, falls through to ERROR_SAVING and an error
	 * broadcast with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			
			setStatus(PlaylistStatus.SAVING);
			
			// Replacing the loader field lets onDestroy see the saving loader; it leaves that
			// loader running while the status is SAVING.
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}

			// savePlaylist is called from onHandleIntent() so we run on a worker thread
			
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

			cancelRequested = true;
			
			if (loader != null) {
				
				// The loader is cancelled by setting its cancelMode rather than by calling a
				// method.
				loader.cancelMode = LoaderCancelMode.CANCEL; 
			}

			if (expander != null) {
				
				expander.cancel();
			}
			
			// Stopping the service leads to onDestroy, which cancels any loader or expander still
			// pending or running.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	
	@Override
	public void onDestroy() {
		
		// A loader is not cancelled while the status is SAVING, so a save in progress is allowed
		// to finish.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			
			loader.cancelMode = LoaderCancelMode.CANCEL;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			
			expander.cancel();
		}
		
		super.onDestroy();
	}

	
	/**
	 * Reads the status that setStatus wrote, so any component with a ContextWrapper can query it;
	 * if no status was ever written, UNKNOWN is returned.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctxtWrapper) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences managerPrefs = ctxtWrapper.getSharedPreferences(PLAYLIST_MANAGER_NAME, Context.MODE_PRIVATE);
		
		if (managerPrefs != null && managerPrefs.contains("STATUS")) {
			
			status = PlaylistStatus.valueOf(managerPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	
	static boolean isExpanding(ContextWrapper ctxtWrapper) {

		return getStatus(ctxtWrapper) == PlaylistStatus.EXPANDING;
	}

	
	static boolean isLoading(ContextWrapper ctxtWrapper) {

		PlaylistStatus status = getStatus(ctxtWrapper); 

		// EXPANDING counts as loading as well.
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	
	static boolean isSaving(ContextWrapper ctxtWrapper) {

		PlaylistStatus status = getStatus(ctxtWrapper); 

		// EXPANDING counts as saving as well.
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	
	static Playlist getCurrentPlaylist() {
		
		return currentPlaylist;
	}
	
	
	static void setCurrentPlaylist(Playlist aPlaylist) {
		
		currentPlaylist = aPlaylist;
	}
	
	
	/**
	 * commit() writes synchronously, so getStatus sees the new value before the broadcast that
	 * usually follows.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		
		this.status = newStatus;
		
		final SharedPreferences managerPrefs = getSharedPreferences(PLAYLIST_MANAGER_NAME, Context.MODE_PRIVATE);
		
		if (managerPrefs != null) {
			
			final SharedPreferences.Editor editor = managerPrefs.edit();
			
			if (editor != null) {
				
				editor.putString("STATUS", newStatus.name());
				
				editor.commit();
			}
		}
	}


    private void broadcastPlaylistLoaded(Playlist aPlaylist, String filename) {

        if (aPlaylist != null) {

            // Broadcasts an intent saying the Playlist has been loaded.
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_MANAGER_BASE_BROADCAST_NAME_MEDIUM + "PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Only the filename is sent; receivers get the playlist itself through
            // getCurrentPlaylist.
            intent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(intent);
        }
    }


	private void broadcastPlaylistNotLoaded(String status, String filename) {

		// Broadcasts an intent saying the Playlist has not been loaded.
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_MANAGER_BASE_BROADCAST_NAME_MEDIUM + "PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}

	
	private void broadcastPlaylistExpanded(Playlist aPlaylist) {

		if (aPlaylist != null) {

			// Broadcasts an intent saying the Playlist has been expanded.
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_MANAGER_BASE_BROADCAST_NAME_MEDIUM + "PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_PLAYLIST_ID, aPlaylist.id);
			sendBroadcast(intent);
		}
	}

	
	private void broadcastPlaylistSaved(String filename) {
		
		// Broadcasts an intent saying the Playlist has been saved.
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_MANAGER_BASE_BROADCAST_NAME_MEDIUM + "PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}


	private void broadcastError(String filename, String aPlaylistId) {

		// Broadcasts an intent reporting the current error or cancellation status.
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_MANAGER_BASE_BROADCAST_NAME_MEDIUM + "ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read when the broadcast is built, so callers set the error or cancel
		// status before calling this method.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (aPlaylistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, aPlaylistId);
		}
		sendBroadcast(intent);
	}
}
