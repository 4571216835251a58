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
 * An {@link IntentService} subclass for loading, expanding and saving playlists in the
 * background.
 * 
 */
public class Audio203443_PlaylistManager extends IntentService {
	
	/** The currently loaded playlist. */
	private static Playlist currentPlaylist;

	/** The status. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** The PlaylistLoader. */
	private volatile Playlist.PlaylistLoader loader;
	
	/** The PlaylistExpander that is used if a playlist gets expanded. */
	private volatile Playlist.PlaylistBuilder expander;
	
	/** A flag indicating whether the playlist loading or expanding operation has been cancelled. */
	private volatile boolean cancelled;
	
	/**
	 * Instantiates a new playlist manager (with a fixed name).
	 */
	public Audio203443_PlaylistManager() {
        // The name labels the worker thread; queued intents are handled one at a time on it.
        super("Audio203443_PlaylistManager");
    }
	
	/**
	 * Gets the currently loaded playlist.
	 *
	 * @return the currently loaded playlist
	 */
	static Playlist getCurrentPlaylist() {
		// Static, so the playlist outlives each service instance and is shared by every caller in
		// the process.
		return currentPlaylist;
	}
	
	/**
	 * Gets the status of the playlist.
	 *
	 * @param context the context
	 * @return the status
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// The status is read from SharedPreferences, so callers get it without a service instance;
		// UNKNOWN when the key was never written.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This preferences name must match the one in setStatus, or readers never see the written
		// status.
		SharedPreferences sp = context.getSharedPreferences("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203443.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS"))
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	/**
	 * Checks if a playlist is currently expanding.
	 *
	 * @return true, if it is expanding
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Checks if a playlist is currently loading, or expanding.
	 *
	 * @return true, if it is loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Checks if a playlist is currently saving, or expanding.
	 *
	 * @return true, if it is saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Sets the currently loaded playlist.
	 *
	 * @param playlist the new currently loaded playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Loads a playlist syncronously.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// The time is taken before loading, so age is measured from the start of the load.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load leaves the status as it was and returns null. A failed one sets
				// ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// With the default maxAge of 86400000 (24 h), a timestamp 25 h old gives age
					// 90000000 > maxAge, so STALE. A negative age (timestamp in the future) is
					// also stale. A maxAge of zero or less disables the check.
					if (maxAge > 0L && (age < 0L || age > maxAge)) {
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
			}
			catch (FileNotFoundException e) {
				// A missing file is reported only through the status; the caller then sends
				// PLAYLIST_NOT_LOADED.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
			
		return playlist;
	}
	
	/**
	 * Saves a playlist synchronously.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		// Playlist could not be saved for some reason. 
		// Either the playlist is null, the filename is null 
		// or the filename is an empty string.
		boolean error = false;
		
		// A null playlist, a null filename or an empty filename all end as ERROR_SAVING.
		if (playlist != null && filename != null && (!"".equals(filename))) {
		
			// SAVING must be set before the loader exists, so onDestroy leaves this loader
			// running.
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null) {
				try {
					
					loader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					
					// After the playlist has been saved we send a broadcast
					Intent saved = new Intent();
					saved.setAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203443.PlaylistManager.broadcast.PLAYLIST_SAVED");
					saved.addCategory(Intent.CATEGORY_DEFAULT);
					saved.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(saved);
						
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
			}
			else return;
		}
		else error = true;
		
		// The filename may be null here, in which case the error broadcast carries no FILENAME
		// extra.
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Sets the status.
	 *
	 * @param status the new status
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is volatile because onStartCommand and onDestroy read it on the main thread.
		// commit() writes synchronously, which is acceptable on the worker thread.
		this.status = status;
		SharedPreferences sp = getSharedPreferences("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203443.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts an intent with the current status and, if given, the filename or the playlist id.
	 *
	 * @param filename the filename of the playlist (used after a playlist has been loaded or saved)
	 * @param playlistId the playlist id (used after a playlist has been expanded)
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203443.PlaylistManager.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries whatever status is set now, so callers must call setStatus before
		// broadcastError.
		error.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			error.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			error.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(error);
	}

	@Override
	public void onCreate() {
		
		super.onCreate();
	}
	
	
	@Override
	public void onDestroy() {
		
		// Cancel the PlaylistLoader in the event that the playlist is not being saved
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
		
		// Cancel any ongoing expansion
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		// Runs on the worker thread. CANCEL takes effect earlier, in onStartCommand, because an
		// intent reaches this method only after all earlier queued work.
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203443.PlaylistManager.action.LOAD".equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				
				// Extract the parameters from the intent
				final String filename = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms, which is one day.
				final long maxAge = intent.getLongExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				// Load the playlist
				Playlist playlist = null;
				if (filename != null && (!"".equals(filename))) {
					playlist = loadPlaylist(filename, maxAge);
				
					// Report a cancellation of the loading or of an expansion
					if (cancelled || 
						(loader != null && loader.isCancelled()) || 
						(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
						
					else {
						if (playlist != null) {

							if (playlist != null) {
								// After the playlist has been loaded we send a broadcast
								Intent loaded = new Intent();
								loaded.setAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203443.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loaded.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is set before broadcasting so that
								// receivers already find it.
								Audio203443_PlaylistManager.currentPlaylist = playlist;
								loaded.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(loaded);
							}
							
						} else {
							
							Intent notLoaded = new Intent();
					        notLoaded.setAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					        // The status explains the failure: STALE, NOT_FOUND or ERROR_LOADING.
					        notLoaded.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.STATUS", status.name());
					        notLoaded.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME", filename);
					        sendBroadcast(notLoaded);
					        
						}
					}
				}
				else {
					// A null or empty filename is reported as a load error without touching the
					// loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
			} else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203443.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
			
				// Fetch the current playlist
				Playlist source = Audio203443_PlaylistManager.currentPlaylist;
				
    			String playlistId = null;
    			
    			Playlist playlist = null;
    			
    			if (source != null) {
    				
    				playlistId = source.id;

					// Extract the resource ids and the save filename
					final int filesResId = intent.getIntExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId= intent.getIntExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME");
					// An empty filename disables saving. A null filename still passes this check,
					// and savePlaylist then reports ERROR_SAVING.
					final boolean save = (!"".equals(filename)) &&
							intent.getBooleanExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
    			
					// Checks for a cancellation that arrived before expansion starts.
					if (cancelled) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
						
					} else {

			    		// Get the resources from the context
						Resources res = null;
			    		if (source != null && (res = getResources()) != null) {
			    			
			    			// Create the expander
			    			expander = new Playlist.PlaylistBuilder(this, source.id, source.folder);
			    			
			    			if (expander != null) {
			    				// A cancel that came after the check above finds no expander.
			    				if (cancelled) {
			    					expander.cancel();
			    				}
			    				
			    				String[] files = res.getStringArray(filesResId);
			    				String[] titles = res.getStringArray(titlesResId);
			    				String[] descriptions = res.getStringArray(descriptionsResId);
			    				String[] trackTypes = res.getStringArray(trackTypesResId);
			    			
			    				// Expand the playlist contained in the source playlist
			    				// using the given resources
			    				expander.loadMode = source.loadMode;
			    				expander.shuffleMode = source.shuffleMode;
			    				expander.repeatMode = source.repeatMode;
			    				expander.className = source.className;
			    				playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
	
			    			} // end if (expander != null)
			    			
			    		} // end if (source != null && (res = getResources()) != null)
					}
				    	
					// Cancellation is checked before the result, so a cancelled expansion never
					// replaces the current playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					
					else if (playlist != null) {
						
						setStatus(PlaylistStatus.EXPANDED);
						
						// Set the expanded playlist as the loaded playlist
						// and send the broadcast after it has been expanded
						if (playlist != null) {
							Intent expanded = new Intent();
							expanded.setAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203443.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					        expanded.addCategory(Intent.CATEGORY_DEFAULT);
					        // The expanded playlist replaces the current one before the broadcast
					        // goes out.
					        Audio203443_PlaylistManager.currentPlaylist = playlist;
					        expanded.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					        sendBroadcast(expanded);
						}
						
						if (save) {
							// Saving follows the EXPANDED broadcast, so the status then moves on
							// to SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
						
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
    			
    			// No playlist has been loaded
    			} else {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				// Neither id nor filename is known when no playlist is loaded.
    				broadcastError(null, null);
    			}
    			
				
    		// Save the currently loaded playlist to a file
			} else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203443.PlaylistManager.action.SAVE".equals(action)) {
				
				// Set here too, so a status reader sees SAVING even when savePlaylist rejects its
				// input at once.
				setStatus(PlaylistStatus.SAVING);
				
				// Extract the parameters from the intent
				String filename = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME");
	    		
	    		// Save the current playlist to the given filename
				savePlaylist(Audio203443_PlaylistManager.currentPlaylist, filename);							
				
			// Cancellation is handled in onStartCommand
			} else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203443.PlaylistManager.action.CANCEL".equals(action)) {

   		}
    }
}


	/**
	 * Runs on the main thread for every start request, so CANCEL can set the flags while an
	 * earlier intent is still being handled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			final String action = intent.getAction();
			// Handle cancellation
			if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203443.PlaylistManager.action.CANCEL".equals(action)) {
				
				cancelled = true;
				
				// Cancel the PlaylistLoader
				if (loader != null)
					loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
				
				// Cancel the PlaylistExpander
				if (expander != null)
					expander.cancel();
				
				// Stop the service
				stopSelf();
	
			}
		}
		
		// super queues every intent, including CANCEL, for onHandleIntent, which ignores CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
