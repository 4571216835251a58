/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome by broadcast. A cancel request is handled in onStartCommand on the
 * calling thread, so it can flag the running loader or builder while the worker is busy. Each step
 * records a PlaylistStatus through setStatus, which stores it in shared preferences so static
 * helpers such as isLoading can read it from any context. The static currentPlaylist links the
 * steps: a successful load or expansion replaces it, expansion reads it as its input, and a save
 * writes it out.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio203575_PlaylistManager extends IntentService {

	private static final String ACTION_LOAD = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203575.PlaylistManager.action.LOAD";
	private static final String ACTION_CANCEL = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203575.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203575.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203575.PlaylistManager.action.SAVE";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203575.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203575.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203575.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203575.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203575.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String STATUS_PREF_NAME = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203575.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	/**
	 * Mirrors the last value given to setStatus; broadcastError reads it, so callers must set the
	 * status before reporting an error.
	 */
	private volatile PlaylistStatus	status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
	 * writes and reads these fields on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Static, so every instance shares it and it outlives a destroyed service in the same process;
	 * getCurrentPlaylist and setCurrentPlaylist give other classes access to it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set by a cancel request; the load and expand branches check it before and after their work.
	 */
	private volatile boolean cancelled;

	public Audio203575_PlaylistManager() {
		super("Audio203575_PlaylistManager");
	}


	@Override
	 public int onStartCommand(Intent intent, int flags, int startId) {
	     if (intent != null) {
	         // Cancel is acted on here and not in onHandleIntent, because the worker thread runs
	         // queued intents one after another and would reach it only after the current job
	         // ends.
	         if (ACTION_CANCEL.equals(intent.getAction())) {
	        	 cancelled = true;
	        	 if (playlistLoader != null)
	        	 {
	        		 playlistLoader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
	        	 }
	        	 if (playlistExpander != null)
	        	 {
	        		 playlistExpander.cancel();
	        	 }
	        	 // stopSelf leads to onDestroy, which also cancels any loader or builder still
	        	 // pending or running.
	        	 stopSelf();
	         }
	     }
	     // The intent is still passed on, so it is queued and later reaches onHandleIntent, where
	     // ACTION_CANCEL does nothing.
	     return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * Returns the current loaded playlist. 
	 */
	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}

	
	/** 
	 * Load the given playlist file
	 * @param filename local path to Playlist file
	 * @param maxAgeMillis the maximum allowable age (in mSecs) of 
	 * the Playlist.
	 * Specify a value of <= 0 to disregard this parameter.
	 * @return the loaded Playlist, or null if it could not be loaded or is stale
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// The time is taken before loading, so age is measured from when the request
				// began; for example, a file stamped 3,600,000 ms earlier, checked against the
				// default 86,400,000 ms, is FRESH.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// If open leaves the loader cancelled, status is not changed here and null is
				// returned. If open failed, status becomes ERROR_LOADING and null is returned.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					long age = now - playlistLoader.timestamp;
					// A timestamp later than now gives a negative age and counts as STALE, unless
					// maxAgeMillis is zero or less and the check is skipped.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
					{
						// The playlist is read only when it is fresh; a stale file yields null,
						// and the caller then broadcasts PLAYLIST_NOT_LOADED with STALE.
						playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistLoader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe)
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	
	/**
	 * Returns the PlaylistStatus of the PlaylistManager
	 * @param context context to use
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Reads the value setStatus persisted, so it works from any context even when no manager
		// instance is running; with no stored key the result stays UNKNOWN.
		SharedPreferences preferences = context.getSharedPreferences(STATUS_PREF_NAME, MODE_PRIVATE);
		if (preferences != null)
		{
			if (preferences.contains(KEY_STATUS))
			{
				String _status = preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored text is not the name of a
				// PlaylistStatus constant.
				status = PlaylistStatus.valueOf(_status);
			}
		}
		return status;
	}
	
	static boolean isLoading(ContextWrapper context)
	{
		boolean loading = false;
		
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving, so either check reports busy
		// during an expansion.
		if (status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING)
		{
			loading = true;
		}
		
		return loading;
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		boolean saving = false;
		
		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING)
		{
			saving = true;
		}
		
		return saving;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		boolean expanding = false;
		
		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.EXPANDING)
		{
			expanding = true;
		}
		
		return expanding;
	}

	/**
	 * Sets the current playlist that will be manipulated by the PlaylistManager
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves the Playlist to the local file system.
	 * @param playlist
	 * @param filename local path where the file is saved. 
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean succeeded = false;
		// A null playlist, or a null or empty filename, skips saving and falls through to the
		// ERROR_SAVING report below.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);
					// succeeded is set only after save returns without an IOException, so any
					// failure reaches the error branch.
					succeeded = true;
					setStatus(PlaylistStatus.SAVED);
					
					Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(savedIntent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		if (!succeeded)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			// The status is set first because broadcastError puts the current status into
			// EXTRA_STATUS.
			broadcastError(filename, null);
		}
	}

	/**
	 * 
	 * @param status the new status of the PlaylistManager
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(STATUS_PREF_NAME, MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor edit = preferences.edit();
			if (edit != null)
			{
				edit.putString(KEY_STATUS, this.status.name());
				// commit writes synchronously, so getStatus sees the new value as soon as this
				// method returns.
				edit.commit();
			}
		}
	}

	/**
	 * Broadcast an error message.
	 * @param filename the filename associated with the error (optional)
	 * @param playlistId the PlaylistId associated with the error (optional)
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell which step failed from this name, for example CANCELLED_LOADING versus
		// ERROR_LOADING for the same filename.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(errorIntent);
	}


	/**
	 * After the expansions are complete, the expanded playlist is broadcast to all 
	 * registered Clients. 
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before any work starts, so isLoading returns true for the
				// whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without this extra, a file older than 86,400,000 ms (24 hours) is treated as
				// stale.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename))	
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Any cancel flag takes priority over a loaded result, so a playlist read just
					// before a cancel is dropped and currentPlaylist is left unchanged.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
						              (playlistExpander != null && playlistExpander.isCancelled()))	
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent onLoadIntent = new Intent();
							onLoadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							onLoadIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast, so a receiver
							// calling getCurrentPlaylist gets the new playlist.
							currentPlaylist = playlist;
							onLoadIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(onLoadIntent);
						}
					}
					else
					{
						Intent onLoadFailIntent = new Intent();
						onLoadFailIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						onLoadFailIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This carries the status left by loadPlaylist: STALE, NOT_FOUND or
						// ERROR_LOADING.
						onLoadFailIntent.putExtra(EXTRA_STATUS, status.name());
						onLoadFailIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(onLoadFailIntent);
					}
				}
				else
				{
					// A missing or empty filename fails here without touching the file system.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} 
			else if (ACTION_EXPAND.equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever the last load, expansion or setCurrentPlaylist left
				// in currentPlaylist.
				final Playlist originalPlaylist = currentPlaylist;
				String originalPlaylistID = null;
				Playlist outputPlaylist = null;
				if (originalPlaylist != null)
				{
					// The id is kept in a local so the error reports after the branch below can
					// still name the source playlist.
					originalPlaylistID = originalPlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean save = false;
					// An empty filename leaves save false; a null one still reads the flag, and
					// savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename))
					{
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
					}
					else if (originalPlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							 // The builder takes the source id and folder, and the lines below
							 // copy its load, shuffle and repeat modes and className, so the
							 // expanded playlist keeps the source's identity and settings.
							 playlistExpander = new Playlist.PlaylistBuilder(this, originalPlaylist.id,
																				 	  originalPlaylist.folder);
							 if (playlistExpander != null)
							 {
								// A cancel that came after the check above finds no playlistExpander.
								if (cancelled)
								{
									playlistExpander.cancel();
								}
								// Each resource id names a string array, and addTracks receives
								// the four arrays together.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.loadMode = originalPlaylist.loadMode;
								playlistExpander.shuffleMode = originalPlaylist.shuffleMode;
								playlistExpander.repeatMode = originalPlaylist.repeatMode;
								playlistExpander.className = originalPlaylist.className;
								outputPlaylist = playlistExpander.addTracks(files,  titles,  descriptions,  trackTypes).build();
							 }
						}
					}
					// A cancel that reached the builder during addTracks or build is reported as
					// CANCELLED_EXPANDING, even if build returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled())	
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistID);
					}
					else if (outputPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (outputPlaylist != null)
						{
							Intent onExpandedIntent = new Intent();
							onExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							onExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// As with loading, currentPlaylist changes before the broadcast
							// carries the new id.
							currentPlaylist = outputPlaylist;
							onExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, outputPlaylist.id);
							sendBroadcast(onExpandedIntent);
						}
						// Saving runs after the EXPANDED broadcast, so the status then moves on to
						// SAVING and ends at SAVED or ERROR_SAVING.
						if (save)
						{
							savePlaylist(outputPlaylist, filename);
						}
					}
					// A cancel seen before expanding has already been reported above.
					else if (!cancelled)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistID);
					}
				}
				else
				{
					// There is no playlist to expand, so the error carries neither a filename nor
					// an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist stores SAVING again; a null currentPlaylist or filename ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// do nothing here
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader kept busy by a save is not cancelled, so a write in progress can finish; a load
		// in progress is marked CANCEL.
		if (this.status != PlaylistStatus.SAVING)
		{
			if (playlistLoader != null)
			{
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
				}
			}
		}
		// The builder is cancelled in any status as long as it is still pending or running.
		if (playlistExpander != null && 
			(playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
}
