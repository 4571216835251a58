/*
 * Runs playlist jobs on the IntentService worker thread. LOAD reads a saved playlist and checks
 * its age. EXPAND rebuilds the current playlist with tracks from string-array resources and may
 * save it. SAVE writes the current playlist to a file. Each step records a PlaylistStatus both in
 * a field and in private SharedPreferences, so other components can follow progress through the
 * static helpers, and each outcome is reported by a broadcast with the DEFAULT category. The
 * loaded or expanded playlist is kept in a static field shared by the process, and a CANCEL intent
 * is caught on the main thread in onStartCommand.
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

public class Audio203533_PlaylistManager extends IntentService {
	/**
	 * broadcastError and the not-loaded broadcast send the name of this field, so it must hold the
	 * specific outcome before those calls. The fields are volatile because onStartCommand and
	 * onDestroy on the main thread touch them while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistBuilder builder;
	private volatile Playlist.PlaylistLoader loader;
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives each service instance and other classes can read it through
	 * getCurrentPlaylist; in this class only a successful LOAD or EXPAND replaces it.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the persisted value, so callers need no running service. A missing key gives UNKNOWN,
	 * and valueOf throws IllegalArgumentException if the stored text names no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs;
    	prefs = context.getSharedPreferences("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203533.PlaylistManager", Context.MODE_PRIVATE);
    	if (prefs != null) {
    		if (prefs.contains("STATUS")) {
    			String val = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
    			status = PlaylistStatus.valueOf(val);
			}
		}
    	return status;
    }

	/**
	 * commit writes synchronously, so a component calling readStatus right after this returns sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
    	SharedPreferences prefs;
    	SharedPreferences.Editor editor;
    	prefs = getSharedPreferences("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203533.PlaylistManager", Context.MODE_PRIVATE);
    	if (prefs != null) {
    		editor = prefs.edit();
    		if (editor != null) {
    			editor.putString("STATUS", status.name());
    			editor.commit();
    		}
    	}
	}
	

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * On success the status becomes SAVED before PLAYLIST_SAVED is broadcast with the file name. A
	 * null playlist, a null or empty name, or an IOException from the loader ends in ERROR_SAVING
	 * and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null); 
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(Audio203533_PlaylistManager.this, 
							filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203533.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory("android.intent.category.DEFAULT");
					intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);				
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}		
	}
	
	/**
	 * Callers set the error or cancel status first, because the intent carries the current status
	 * name; the file name and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203533.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);		
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}

	static void setCurrentPlaylist(Playlist loadedPlaylist) {
		currentPlaylist = loadedPlaylist;
	}

	/**
	 * Returns the playlist only when the load neither failed nor was cancelled and its age fits.
	 * Otherwise it returns null with status NOT_FOUND, STALE or ERROR_LOADING, or with the status
	 * left at LOADING after a cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long diff;
				// now is taken before loading, so the time spent reading the file does not count
				// toward the playlist's age.
				long now = System.currentTimeMillis();
				loader.load(Audio203533_PlaylistManager.this, 
						filename);
				if (! loader.isCancelled() && ! loader.hasFailed()) {
					diff = (now - loader.timestamp);
					// A max age of zero or less turns the check off, and a timestamp in the future
					// gives a negative diff, which counts as stale. Example: with the default
					// 86,400,000 ms and a file saved two hours earlier, diff is 7,200,000, so the
					// playlist is read and marked FRESH.
					if (maxAgeMillisecs <= 0 || (diff >= 0 && diff <= maxAgeMillisecs)) {
						loadedPlaylist = loader.read(Audio203533_PlaylistManager.this); 
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	public Audio203533_PlaylistManager() {
		super("Audio203533_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// The loader is also used for saving, so during SAVING it is not cancelled and the write
		// runs to the end; a running builder is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;

				}
			}
		}
		if (builder != null) {
			if (builder.isRunning() || builder.isPending()) {
				builder.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203533.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME");
				// The default limit is one day, 24*60*60*1000 = 86,400,000 ms, which fits in an
				// int before it is widened to long.
				final long maxAgeMillisecs = intent.getLongExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// The result is dropped if CANCEL arrived, the loader reports cancelled, or a
					// builder was cancelled.
					if (! cancelled && (loader == null || ! loader.isCancelled()) && 
							(builder == null || ! builder.isCancelled())) {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								Intent bc = new Intent();
								bc.setAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203533.PlaylistManager.broadcast.PLAYLIST_LOADED");
								bc.addCategory("android.intent.category.DEFAULT");
								currentPlaylist = loadedPlaylist;
								bc.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(bc);
							}
						} else {
							// Reached when loadPlaylist returned null without a cancel; the STATUS
							// extra tells receivers whether the file was missing, stale or
							// unreadable.
							Intent bc = new Intent();
							bc.setAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							bc.addCategory("android.intent.category.DEFAULT");
							bc.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.STATUS", status.name());
							bc.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(bc);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}

			} else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203533.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist newPlaylist = null;
				// Expansion starts from the process-wide playlist, so an earlier LOAD or EXPAND
				// must have set it; otherwise the outer else reports ERROR_EXPANDING with no ids.
				Playlist origPlaylist = currentPlaylist;
				String playlistId;
				if (origPlaylist != null) {
					playlistId = origPlaylist.id;
					// The four ids must name real string-array resources, because getStringArray
					// throws Resources.NotFoundException for the default 0.
					final int filesResId = intent.getIntExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descsResId = intent.getIntExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String destinationFilename = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME");
					// A save needs the SAVE_AFTER_EXPANDING flag and a name other than "". A
					// missing (null) name still passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = (! "".equals(destinationFilename) && intent.getBooleanExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					final boolean cancelledBeforeExpanding = cancelled;
					if (cancelledBeforeExpanding) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylist.id);
					} else if (origPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							if ((builder = new Playlist.PlaylistBuilder(this, origPlaylist.id, origPlaylist.folder)) != null) {
								// A cancel that came after the check above finds no builder.
								if (cancelled) {
									builder.cancel();
								}
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// The rebuilt playlist keeps the original's id, folder, load,
								// shuffle and repeat modes and class name; its tracks come from
								// the four arrays.
								builder.loadMode = origPlaylist.loadMode;
								builder.shuffleMode = origPlaylist.shuffleMode;
								builder.repeatMode = origPlaylist.repeatMode;
								builder.className = origPlaylist.className;
								newPlaylist = builder
										.addTracks(files, titles, descriptions, trackTypes)
										.build(); 
							}					
						}
					} 
					if (cancelledBeforeExpanding) {
						// The cancellation has already been reported above.
					} else if (builder != null && builder.isCancelled()) {
						newPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (newPlaylist != null) {
								final Intent bc = new Intent();
								bc.setAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203533.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								bc.addCategory("android.intent.category.DEFAULT");
								// The field is replaced before the broadcast is sent, so a
								// receiver calling getCurrentPlaylist sees the expanded playlist.
								currentPlaylist = newPlaylist;
								bc.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
								sendBroadcast(bc);
							}
							if (saveAfterExpanding) {
								savePlaylist(newPlaylist, destinationFilename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203533.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever playlist LOAD or EXPAND last left in currentPlaylist.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203533.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203533.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
				}
				if (builder != null) {
					builder.cancel();
				}
				// stopSelf ends the service, and onDestroy then repeats the cancel on any builder,
				// and on the loader unless a save is running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
