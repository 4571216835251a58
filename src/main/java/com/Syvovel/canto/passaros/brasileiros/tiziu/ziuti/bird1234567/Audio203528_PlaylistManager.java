/*
 * Runs playlist work one request at a time on the IntentService worker thread: LOAD reads a
 * playlist file and checks its age, EXPAND rebuilds the current playlist from string-array
 * resources, and SAVE writes the current playlist to a file. Each step records a PlaylistStatus
 * both in a field and in shared preferences, so the static is… helpers can read progress from any
 * context. Results go out as broadcasts with the filename or playlist id. A CANCEL intent is acted
 * on at once in onStartCommand, which marks the live loader or expander and stops the service.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio203528_PlaylistManager extends IntentService {
    
	/**
	 * Replaced by every load and save. onStartCommand and onDestroy read it on the main thread
	 * while onHandleIntent writes it on the worker thread, hence volatile.
	 */
	private volatile PlaylistLoader loader;
	/**
	 * Set only by EXPAND once a current playlist exists, so a cancel arriving before that finds no
	 * expander.
	 */
	private volatile PlaylistBuilder expander;
	private volatile boolean cancelRequested;
	/**
	 * In-memory copy of the last status written by setStatus; broadcastError and onDestroy read
	 * this copy rather than preferences.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Static, so it outlives this service instance and is shared with package code through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Audio203528_PlaylistManager() {
		super("Audio203528_PlaylistManager");
	    status = PlaylistStatus.UNKNOWN;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader was cancelled
	 * or has failed. A failed load sets ERROR_LOADING; a cancelled one is reported by the caller.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		 // Stays null unless the file is found, loaded cleanly and not stale.
		 Playlist pl = null;
		 // Create the playlist loader
		 loader = new PlaylistLoader();

		 if (loader != null) {
			 try {
				 // Current time, used to work out the file's age
				 long now  = System.currentTimeMillis();
				 
				 loader.load(this, filename);
				 
				 if (!loader.isCancelled() && !loader.hasFailed()) {
					 // Age is measured from the loader's timestamp. With the default maxAge of
					 // 86400000 ms (24 hours), a file stamped 25 hours ago gives fileAge 90000000,
					 // which is over the limit.
					 long fileAge = now - loader.timestamp;

					 // A maxAge of zero or less turns the age check off. A timestamp later than
					 // now gives a negative age and is also treated as stale.
					 if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
						 // Playlist is stale
						 setStatus(PlaylistStatus.STALE);
					 } else {
						 // The status is set to FRESH only after read returns; if read throws
						 // IOException, ERROR_LOADING is set instead.
						 pl = loader.read(this);
						 setStatus(PlaylistStatus.FRESH);
					 }
				 } else {
					 setStatus(PlaylistStatus.ERROR_LOADING);
				 }
			 } catch (FileNotFoundException fnfe) {
				 setStatus(PlaylistStatus.NOT_FOUND);
			 } catch (IOException ioe) {
				 ioe.printStackTrace();
				 setStatus(PlaylistStatus.ERROR_LOADING);
			 }
		 }

		 return pl;
	 }

	 /**
	  * Reads the status from preferences rather than the field, so callers outside this service
	  * see what the last setStatus committed; UNKNOWN if nothing was ever stored.
	  */
	 static PlaylistStatus getStatus(ContextWrapper ctx) {
		 PlaylistStatus status = PlaylistStatus.UNKNOWN;

		 SharedPreferences prefs = ctx.getSharedPreferences("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203528.PlaylistManager", Context.MODE_PRIVATE);
		 if (prefs != null && prefs.contains("STATUS")) {
			 status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		 }

		 return status;
	 }
	 
	 static void setCurrentPlaylist(Playlist plist) {
		 currentPlaylist = plist;
	 }
     
	 private void savePlaylist(Playlist pl, String filename) {
		 // Starts as true and is cleared only after a successful save, so a null playlist, a null
		 // or empty filename, or an IOException all end in ERROR_SAVING.
		 boolean haveError = true;

		 if (pl != null && filename != null && !"".equals(filename)) {
			 setStatus(PlaylistStatus.SAVING);

			 loader = new PlaylistLoader(pl);
			 if (loader == null) {
				 return;
			 }
			 try {
				 loader.save(this, filename);
				 setStatus(PlaylistStatus.SAVED);
				 haveError = false;

				 Intent intent = new Intent();
				 intent.setAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203528.PlaylistManager.broadcast.PLAYLIST_SAVED");
				 intent.addCategory(Intent.CATEGORY_DEFAULT);
				 intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME", filename);
				 sendBroadcast(intent);

			 } catch (IOException ioe) {
				 ioe.printStackTrace();
			 }
		 }

		 if (haveError) {
			 setStatus(PlaylistStatus.ERROR_SAVING);
			 // The filename goes into the error broadcast as given, and may be null.
			 broadcastError(filename, null);
		 }
	 }
	 
	 /**
	 * Write the current playlist status to shared preferences.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first, so a broadcastError right after this call reports the new
		// status.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203528.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edits = prefs.edit();
			if (edits != null) {
				edits.putString("STATUS", status.name());
				// commit writes synchronously, so a getStatus call on another thread sees the
				// value as soon as this returns.
				edits.commit();
			}
		}
	}

	/**
	 * Broadcast the current playlist status as an error.
	 *
	 * @param filename the filename of the playlist
	 * @param playlistID the ID of the playlist
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203528.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so callers set the error status before calling this.
		intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.STATUS", status.name());

		if (filename != null) {
			intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistID != null) {
			intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return (getStatus(ctx) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * LOADING and SAVING are set before the work starts, so these checks are true for the whole
	 * run of an action.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		/*
		 * Cancel the loader unless it is saving.
		 */
		if ((status != PlaylistStatus.SAVING) && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.cancelMode = PlaylistLoader.LoaderCancelMode.CANCEL;
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
			
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203528.PlaylistManager.action.LOAD".equals(action)) {
				final Playlist pl;

				// Set before the filename is checked, so even a request with no filename passes
				// through LOADING before ending in ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME");
				// The age limit defaults to 24 hours when the extra is absent.
				final long maxAge = intent.getLongExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					pl = null;
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

				} else {
					/*
					 * Load from given file
					 */
					pl = loadPlaylist(filename, maxAge);

					/*
					 * Check for cancellation
					 */
					if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (pl != null) {
						if (pl != null) {
							// Notify UI we've loaded a new playlist.
							Intent pintent = new Intent();
							pintent.setAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203528.PlaylistManager.broadcast.PLAYLIST_LOADED");
							pintent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so a receiver calling getCurrentPlaylist
							// gets the new playlist.
							currentPlaylist = pl;
							pintent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(pintent);
						}
					} else {
						// Notify UI we failed to load a playlist.
						Intent pintent = new Intent();
						pintent.setAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203528.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						pintent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						pintent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.STATUS", status.name());
						pintent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(pintent);
					}
				}
			} else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203528.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works on a snapshot, so a setCurrentPlaylist call during the expansion does not
				// change which playlist is expanded.
				final Playlist current = currentPlaylist;
				String playlistId = null;
				if (current != null) {
					playlistId = current.id;
					// Each resource id defaults to 0 when its extra is missing.
					final int filesResID = intent.getIntExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResID = intent.getIntExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descsResID = intent.getIntExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesResID = intent.getIntExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME");
					// Only an empty filename turns saving off here; a missing one leaves it on,
					// and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					final Playlist pl;
					if (cancelRequested) {
						/*
						 * Cancelled even before we could start work
						 */
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// This branch leaves expander unset, so the check below does not fire and
						// the !cancelRequested guard keeps a second error from going out.
						broadcastError(null, current.id);

						pl = null;

					} else {
						/*
						 * Expanding from resources
						 */
						if (current != null) {
							Resources res = getResources();
							if (res != null) {
								/*
								 * Create PlaylistBuilder for the current playlist
								 */
								expander = new PlaylistBuilder(this, current.id, current.folder);
								if (expander != null) {
									// A cancel that came after the check above finds no expander.
									if (cancelRequested) {
										expander.cancel();
									}
									/*
									 * Retrieve the track arrays
									 */
									final String[] files = res.getStringArray(filesResID);
									final String[] titles = res.getStringArray(titlesResID);
									final String[] descs = res.getStringArray(descsResID);
									final String[] types = res.getStringArray(typesResID);
									/*
									 * Copy the playlist metadata
									 */
									PlaylistBuilder builder = expander;
									// The builder takes the mode and class settings from the
									// current playlist, while the tracks come from the four
									// resource arrays.
									builder.loadMode = current.loadMode;
									builder.shuffleMode = current.shuffleMode;
									builder.repeatMode = current.repeatMode;
									builder.className = current.className;
									pl = builder.addTracks(files, titles, descs, types).build();

								} else {
									pl = null;
								}
							} else {
								pl = null;
							}
						} else {
							pl = null;
						}
					}

					// Tested before the result, so a cancelled expansion is reported even if build
					// returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (pl != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (pl != null) {
							// Notify UI we've expanded the playlist.
							Intent pintent = new Intent();
							pintent.setAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203528.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							pintent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast
							// and before any save.
							currentPlaylist = pl;
							pintent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.PLAYLIST_ID", pl.id);
							sendBroadcast(pintent);
						}
						/* 
						 * Save the expanded playlist to file if the save
						 * after expanding extra was true
						 */
						if (saveAfterExpanding) {
							// Saving moves the status on from EXPANDED to SAVING, then to SAVED or
							// ERROR_SAVING.
							savePlaylist(pl, filename);
						}
					} else if (!cancelRequested) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// EXPAND needs a current playlist; with none, the error carries no filename or
					// id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203528.PlaylistManager.action.SAVE".equals(action)) {
				// Setting SAVING before the save starts keeps onDestroy from marking the loader as
				// cancelled.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);

			} else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203528.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203528.PlaylistManager.action.CANCEL".equals(action)) {
				// onStartCommand runs on the main thread as soon as the intent arrives, while
				// queued intents wait for the worker, so this flag reaches work already in
				// progress.
				cancelRequested = true;
				if (loader != null) {
					loader.cancelMode = PlaylistLoader.LoaderCancelMode.CANCEL;
				}
				
				if (expander != null) {
					expander.cancel();
				}

				/*
				 * Explictly stop
				 */
				stopSelf();
			}
		}
		// The CANCEL intent is still queued here and later reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
