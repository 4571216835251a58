/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome as a broadcast, and writes a PlaylistStatus to shared preferences so other
 * components can query it through the static status helpers. A load reads a file through a
 * PlaylistLoader and keeps it only if its timestamp is within the allowed age. An expand builds a
 * new playlist from four string-array resources with a PlaylistBuilder. Both store their result in
 * the static current playlist, which a save then writes out. CANCEL requests act in onStartCommand
 * on the main thread by flagging and cancelling the live loader or expander, and onHandleIntent
 * checks those flags after each step.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio203439_PlaylistManager extends IntentService {
	
	/**
	 * Extras for this Service.
	 */
	
	protected static final String EXTRA_PLAYLIST_ID = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * The four *_RES_ID extras hold ids of string-array resources and are read with getIntExtra,
	 * so an absent extra reads as 0.
	 */
	protected static final String EXTRA_FILES_RES_ID = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILES_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	protected static final String EXTRA_FILENAME = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME";
	/**
	 * A long in milliseconds: when absent a load allows 24 hours, and zero or a negative value
	 * turns the age check off.
	 */
	protected static final String EXTRA_MAX_AGE_MILLISECS = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.MAX_AGE_MILLISECS";
	protected static final String EXTRA_TITLES_RES_ID = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TITLES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/**
	 * Honoured only when the filename extra is not empty; a null filename still passes that test
	 * and later makes the save fail with ERROR_SAVING.
	 */
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Carries the PlaylistStatus constant name on error and not-loaded broadcasts.
	 */
	protected static final String EXTRA_STATUS = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.STATUS";
	
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Static, so it is shared by every instance and outlives a destroyed service in the same
	 * process; only a successful load or expand sets it here.
	 */
	private static Playlist currentPlaylist;
	protected static final String ACTION_LOAD = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203439.PlaylistManager.action.LOAD";
	protected static final String ACTION_EXPAND = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203439.PlaylistManager.action.EXPAND";
	
	protected static final String ACTION_SAVE = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203439.PlaylistManager.action.SAVE";
	protected static final String ACTION_CANCEL = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203439.PlaylistManager.action.CANCEL";

	private static final String PLAYLIST_BROADCAST = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203439.PlaylistManager.broadcast";
	/**
	 * Each broadcast action is the common prefix plus a suffix, so receivers can filter on the
	 * exact string.
	 */
	public static final String LOADED_MSG = PLAYLIST_BROADCAST + ".PLAYLIST_LOADED";
	public static final String NOT_LOADED_MSG = PLAYLIST_BROADCAST + ".PLAYLIST_NOT_LOADED";
	public static final String SAVED_MSG = PLAYLIST_BROADCAST + ".PLAYLIST_SAVED";
	public static final String EXPANDED_MSG = PLAYLIST_BROADCAST + ".PLAYLIST_EXPANDED";
	public static final String ERROR_MSG = PLAYLIST_BROADCAST + ".ERROR";

	/**
	 * Preferences file and key under which setStatus stores the status name for getStatus to read
	 * back.
	 */
	private static final String PREFER_NAME = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203439.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	
	/**
	 * Mirrors the last status passed to setStatus; cancelled is set by a CANCEL request and never
	 * reset in this instance.
	 */
	private volatile PlaylistStatus status;
	private volatile boolean cancelled;

	public Audio203439_PlaylistManager() {
		super("Audio203439_PlaylistManager");
		// This starting value is kept in memory only and is not written to preferences.
		status = PlaylistStatus.UNKNOWN;
	}
	
    // Method to get the current playlist
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Returns null unless the file loads and is fresh. NOT_FOUND, ERROR_LOADING and STALE set the
     * status, and a failed load without an exception sets ERROR_LOADING too. A cancelled load
     * leaves the status as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist pl = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // get the current time so we can check the timestamp of the saved playlist
            	long currentTime = System.currentTimeMillis();
    			loader.load(this, filename);
    			if (!loader.isCancelled() && !loader.hasFailed()) {
    			    // The age uses the time taken before the load began. Example: maxAge
    			    // 86,400,000 and a file stamped 90,000,000 ms earlier gives STALE; a future
    			    // timestamp gives a negative age and also STALE unless maxAge <= 0.
    			    long age = currentTime - loader.timestamp;
    			    if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
	                    pl = loader.read(this);
	    			    this.setStatus(PlaylistStatus.FRESH);
    			    } else {
    			    	this.setStatus(PlaylistStatus.STALE);
    			    }
    			} else if (loader.hasFailed()) {
    			    this.setStatus(PlaylistStatus.ERROR_LOADING);
    			}
    		} catch (FileNotFoundException e) {
    		    this.setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
    			e.printStackTrace();
    		    this.setStatus(PlaylistStatus.ERROR_LOADING);
    		}
		}
		return pl;
    }

    static void setCurrentPlaylist(Playlist pl) {
    	currentPlaylist = pl; 
    }

    /**
     * A null playlist or a null or empty filename skips the save and falls through to ERROR_SAVING
     * with an error broadcast.
     */
    private void savePlaylist(Playlist pl, String filename) {
    	if ((pl != null) && (filename != null) && (!"".equals(filename))) {
        	this.setStatus(PlaylistStatus.SAVING);
        	// Replacing the loader field makes onStartCommand and onDestroy act on this save
        	// loader, and onDestroy leaves it alone while the status is SAVING.
        	loader = new Playlist.PlaylistLoader(pl);
            if (loader == null) return;
    		try {
    			loader.save(this, filename);
    			this.setStatus(PlaylistStatus.SAVED);
    		    Intent broadcastIntent = new Intent();
    		    broadcastIntent.setAction(SAVED_MSG);
    		    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    		    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    		    // Broadcasts the Intent
    		    this.sendBroadcast(broadcastIntent);
    		    // Returning here keeps a successful save from reaching the error path below.
    		    return;
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
	    // Reached after invalid arguments or an IOException from the save.
	    this.setStatus(PlaylistStatus.ERROR_SAVING);
    	this.broadcastError(filename, null);
    }
    
	/**
	 * commit() writes synchronously, so a getStatus call from another component sees the new value
	 * as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = this.getSharedPreferences(PREFER_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Puts the current status into the broadcast, so callers set the failure status first.
	 */
	private void broadcastError(String filename, String playlistId) {
	    Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction(ERROR_MSG);
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	    if (filename != null) {
		    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    }
	    if (playlistId != null) {
		    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    }
	    // Broadcasts the Intent
	    this.sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the
	 * stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFER_NAME, Context.MODE_PRIVATE);
		if ((preferences != null) && (preferences.contains(STATUS_KEY))) {
			status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Both isLoading and isSaving also return true during EXPANDING.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
	    // A save in progress is left to finish; otherwise a running or pending loader is switched
	    // to CANCEL mode, and a running or pending expander is always cancelled.
	    if (this.status != PlaylistStatus.SAVING) {
	    	if (loader != null) {
	    		if (loader.isRunning() || loader.isPending()) {
	                loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
	    		}
	    	}
	    }
	    if ((expander != null) && (expander.isRunning() || expander.isPending())) {
	    	expander.cancel();
	    }
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
		    if (ACTION_LOAD.equals(action)) {
		        this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Audio203439_PlaylistManager.EXTRA_FILENAME);
				// 24 * 60 * 60 * 1000 = 86,400,000 ms.
				long maxAge = intent.getLongExtra(
						Audio203439_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
						24 * 60 * 60 * 1000); // 24 hours in milliseconds
				// The error broadcast then carries no filename extra when the filename is null.
				if ((filename == null) || "".equals(filename)) {
		        	this.setStatus(PlaylistStatus.ERROR_LOADING);
			    	this.broadcastError(filename, null);
				} else {
	                // Load the playlist from a file
			        Playlist pl = this.loadPlaylist(filename, maxAge);
	                // The expander check also sees a builder left in the field by an earlier
	                // expand in this same instance.
	                if (cancelled
	            			|| ((loader != null) && (loader.isCancelled()))
	                		|| ((expander != null) && (expander.isCancelled()))) {
	    		        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
		    	    	this.broadcastError(filename, null);
	                } else {
	                    // report back the results
	                	if (pl != null) {
	                        if (pl != null) {
	        				    Intent broadcastIntent = new Intent();
	        				    broadcastIntent.setAction(LOADED_MSG);
	        				    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        				    // The current playlist is set before broadcasting so receivers of
	        				    // LOADED_MSG can read it at once.
	        				    Audio203439_PlaylistManager.setCurrentPlaylist(pl);
	        				    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	        				    // Broadcasts the Intent
	        				    this.sendBroadcast(broadcastIntent);
	        				}
	                    } else {
	        				    Intent broadcastIntent = new Intent();
	        				    broadcastIntent.setAction(NOT_LOADED_MSG);
	        				    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        			    // The status here is STALE, NOT_FOUND or ERROR_LOADING.
		        			    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	        				    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	        				    // Broadcasts the Intent
	        				    this.sendBroadcast(broadcastIntent);
	                	}
	                }
	            }
		    } else if (ACTION_EXPAND.equals(action)) {
		        this.setStatus(PlaylistStatus.EXPANDING);
		        Playlist pl = Audio203439_PlaylistManager.getCurrentPlaylist();
		        Playlist newPl = null;
				final boolean saveAfterExpand;
		    	String oldId = null;
		        if (pl != null) {
			    	oldId = pl.id;
                    // Resources.getStringArray throws Resources.NotFoundException for an id that
                    // does not exist, and no extra here is checked before that call.
                    int filesResId = intent.getIntExtra(
                    		Audio203439_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(
                    		Audio203439_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(
                    		Audio203439_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(
                    		Audio203439_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(Audio203439_PlaylistManager.EXTRA_FILENAME);
                    saveAfterExpand = (!"".equals(filename) && intent.getBooleanExtra(Audio203439_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A cancel that arrived before building ends here with CANCELLED_EXPANDING,
                    // and the later branch then skips it.
                    if (cancelled) {
    	    	        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    	    	        this.broadcastError(null, pl.id);
                    } else if (pl != null) {
                    	Resources res = this.getResources();
                    	if (res != null) {
				            // The expander is built with the current playlist's id, folder,
				            // load, shuffle and repeat modes and class name, and takes its tracks from
				            // the four resource arrays.
				            expander = new Playlist.PlaylistBuilder(this, pl.id, pl.folder);
				            if (expander != null) {
					            // A cancel that came after the check above finds no expander.
					            if (cancelled) {
						            expander.cancel();
					            }
					            String[] files = res.getStringArray(filesResId);
					            String[] titles = res.getStringArray(titlesResId);
					            String[] descs = res.getStringArray(descriptionsResId);
					            String[] types = res.getStringArray(trackTypesResId);
					            expander.loadMode = pl.loadMode;
					            expander.shuffleMode = pl.shuffleMode;
					            expander.repeatMode = pl.repeatMode;
					            expander.className = pl.className;
				            	newPl = expander.addTracks(files, titles, descs, types).build();
			    			} 
                    	}
                    }
			    } else {
			        saveAfterExpand = false;
		        }
    	        // Outcomes are checked in order: no current playlist, cancelled before building,
    	        // builder cancelled during build, built playlist, and otherwise a failed build.
    	        if (pl == null) {
    	            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
    	            this.broadcastError(null, null);
    	        } else if (status == PlaylistStatus.CANCELLED_EXPANDING) {
    	            // The cancellation was already reported before expanding.
    	        } else if ((expander != null) && (expander.isCancelled())) {
    	            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
       	            this.broadcastError(null, oldId);
    	        } else if (newPl != null) {
    	            this.setStatus(PlaylistStatus.EXPANDED);
    	            // report back the results
                    if (newPl != null) {
       				    Intent broadcastIntent = new Intent();
       				    broadcastIntent.setAction(EXPANDED_MSG);
       				    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
       				    // The new playlist replaces the current one before the broadcast, which
       				    // names it by its id.
       				    Audio203439_PlaylistManager.setCurrentPlaylist(newPl);
       				    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPl.id);
       				    // Broadcasts the Intent
       				    this.sendBroadcast(broadcastIntent);
       				}
    				// The save runs after the EXPANDED broadcast and moves the status on to SAVED
    				// or ERROR_SAVING.
    				if (saveAfterExpand) {
    					this.savePlaylist(newPl, intent.getStringExtra(Audio203439_PlaylistManager.EXTRA_FILENAME));
    				}
    	        } else {
    	            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
       	            this.broadcastError(null, oldId);
    	        }
		    } else if (ACTION_SAVE.equals(action)) {
		        // Saves whatever playlist is current; with none loaded, savePlaylist reports
		        // ERROR_SAVING.
		        this.setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(Audio203439_PlaylistManager.EXTRA_FILENAME);
	            this.savePlaylist(Audio203439_PlaylistManager.getCurrentPlaylist(), filename);
		    } else if (ACTION_CANCEL.equals(action)) {
		    	// handled in onStartCommand
		    }
        }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
		    // onStartCommand runs on the main thread, so a cancel takes effect while a worker job
		    // is still running; stopSelf then leads to onDestroy, which cancels anything still
		    // active.
		    if (ACTION_CANCEL.equals(action)) {
		    	cancelled = true;
		        if (loader != null) {
					loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
				}
				if (expander != null) {
		            expander.cancel();
		        }
				this.stopSelf();
		    }
		}
		// The superclass queues every intent, CANCEL included, for onHandleIntent, where CANCEL
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
