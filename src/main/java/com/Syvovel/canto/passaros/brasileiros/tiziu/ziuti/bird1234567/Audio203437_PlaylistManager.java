/*
 * Runs playlist jobs on the IntentService worker thread: LOAD reads a playlist file, EXPAND adds
 * tracks from string-array resources to the current playlist, and SAVE writes it back to a file.
 * Each result is reported by a broadcast. The current playlist lives in a static field: LOAD sets
 * it, EXPAND reads and replaces it, and SAVE writes it. Every status change goes through
 * setStatus, which also stores it in private shared preferences, so the static readStatus and
 * is... queries can check progress without an instance. CANCEL is caught in onStartCommand on the
 * main thread, which can reach a job already running on the worker thread.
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

public class Audio203437_PlaylistManager
	extends IntentService
{
	/**
	 * Set during EXPAND on the worker thread and cancelled from onStartCommand or onDestroy on the
	 * main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a CANCEL command and never cleared by this class, so every later LOAD or EXPAND
	 * this instance handles reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each load and each save, so it always refers to the latest one, which is the one
	 * cancel requests reach.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * In-memory copy of the last status this instance wrote; broadcastError and the
	 * PLAYLIST_NOT_LOADED broadcast read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives this service instance and is shared with any code calling
	 * the two accessors.
	 */
	private static Playlist currentPlaylist;
	
	public Audio203437_PlaylistManager()
	{
		super("Audio203437_PlaylistManager");
	}

	static Playlist getCurrentPlaylist()
	{
		return Audio203437_PlaylistManager.currentPlaylist;
	}
	
	/**
	 * Returns null unless the file exists and is fresh. A failed load sets ERROR_LOADING; after a
	 * cancelled one the caller reports CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null)
		{
			try
			{
				// The time is taken before the load, so the age counts from when this call began.
				// Example: with the default one-day limit of 86400000 ms and a file stamped 1000
				// ms earlier, age is 1000 and the playlist is fresh.
				long currentTime = System.currentTimeMillis();
				this.loader.load(this, fileName);
				if (!this.loader.isCancelled() && !this.loader.hasFailed())
				{
					long age = currentTime - this.loader.timestamp;
					// A limit of zero or less disables the age check. A timestamp later than
					// currentTime gives a negative age, which counts as stale.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
					{
						playlist = this.loader.read(this);
						this.setStatus(PlaylistStatus.FRESH);
					}
					// Playlist is found but considered stale.
					else 
					{
						this.setStatus(PlaylistStatus.STALE);
					}
				}
				else if (this.loader.hasFailed())
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				this.setStatus(PlaylistStatus.NOT_FOUND);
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
	 * Reads the value setStatus persists, in the same preferences file, and returns UNKNOWN when
	 * no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences
		(
			"com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203437.PlaylistManager", 
			Context.MODE_PRIVATE
		);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				String statusName = prefs.getString
				(
					"STATUS", 
					PlaylistStatus.UNKNOWN.name()
				);
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Audio203437_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * Rejects a null playlist or a missing or empty name with ERROR_SAVING. Otherwise it saves
	 * through a loader wrapping the playlist and ends with SAVED plus PLAYLIST_SAVED, or with
	 * ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if (playlist == null || fileName == null || "".equals(fileName))
		{
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(fileName, null);
			return;
		}
		this.setStatus(PlaylistStatus.SAVING);
		// Storing the saving loader in the field, while status is SAVING, is what lets onDestroy
		// leave this save uncancelled.
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (this.loader == null)
		{
			return;
		}
		try
		{
			this.loader.save(this, fileName);
			this.setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203437.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME", fileName);
			this.sendBroadcast(broadcast);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(fileName, null);
		}	
	}
	
	/**
	 * The preferences name must match readStatus. commit writes synchronously, so the stored
	 * status is already current when the broadcast that follows is received.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences
		(
			"com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203437.PlaylistManager", 
			Context.MODE_PRIVATE
		);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra comes from the field, so callers set the status before calling. File name
	 * and playlist id are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent broadcast;
		broadcast = new Intent();
		broadcast.setAction
		(
			"com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203437.PlaylistManager.broadcast.ERROR"
		);
		broadcast.addCategory
		(
			Intent.CATEGORY_DEFAULT
		);
		broadcast.putExtra
		(
			"com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.STATUS",
			this.status.name()
		);
		if (fileName != null)
		{
			broadcast.putExtra
			(
				"com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME",
				fileName
			);
		}
		if (playlistId != null)
		{
			broadcast.putExtra
			(
				"com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.PLAYLIST_ID", 
				playlistId
			);
		}
		this.sendBroadcast(broadcast);	
	}
	
	/**
	 * Reflects the last persisted status, so it stays false after expansion ends, because EXPANDED
	 * or an error status replaces EXPANDING.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		boolean isExpanding = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.EXPANDING)
		{
			isExpanding = true;
		}
		return isExpanding;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		boolean isLoadingOrExpanding = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
		{
			isLoadingOrExpanding = true;
		}
		return isLoadingOrExpanding;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		boolean isSavingOrExpanding = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
		{
			isSavingOrExpanding = true;
		}
		return  isSavingOrExpanding;
	}	
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		// A loader running a save is not flagged to cancel, so a save in progress can finish.
		if (status != PlaylistStatus.SAVING)
		{
			if (this.loader != null)
			{
				if (this.loader.isRunning() || this.loader.isPending())
				{
					this.loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
				}
			}
		}	
		if (this.expander != null)
		{
			if (this.expander.isPending()|| this.expander.isRunning())
			{
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203437.PlaylistManager.action.LOAD".equals(action))
			{
				this.setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				String fileName = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME");
				// When the extra is absent, the age limit defaults to 86400000 ms, which is 24
				// hours.
				long maxAgeMillis = intent.getLongExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (fileName != null && !"".equals(fileName))
				{
					playlist = this.loadPlaylist(fileName, maxAgeMillis);
					// Cancellation is checked before the result, so a playlist read just before a
					// cancel is discarded and never becomes current.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
					{
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(fileName, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203437.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is set before the broadcast, so a receiver can
							// fetch it at once. Status stays FRESH, as loadPlaylist left it.
							Audio203437_PlaylistManager.setCurrentPlaylist(playlist);
							broadcast.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME", fileName);
							this.sendBroadcast(broadcast);
						}
					}
					else
					{
						Intent broadcast = new Intent();
						broadcast.setAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203437.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status carried here is whatever loadPlaylist left: STALE, NOT_FOUND
						// or ERROR_LOADING.
						broadcast.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.STATUS", this.status.name());
						broadcast.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(broadcast);
					}
				}
				else
				{
					// Reached when the file name extra is missing or empty; no load is tried.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(fileName, null);
				}
			}
			else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203437.PlaylistManager.action.EXPAND".equals(action))
			{
				this.setStatus(PlaylistStatus.EXPANDING);
				// Expansion works only on a playlist that an earlier LOAD or EXPAND stored.
				Playlist currentPlaylist = Audio203437_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					String playlistId = currentPlaylist.id;
					int filesResId = intent.getIntExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// A null name passes this check, and savePlaylist then reports ERROR_SAVING.
					// An empty name means no save is ever attempted.
					if (!"".equals(fileName))
					{
						saveAfterExpanding = intent.getBooleanExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					Playlist expandedPlaylist = null;
					// A cancel that arrived before this point is reported once here, and the later
					// check sees CANCELLED_EXPANDING and stays silent.
					if (this.cancelled)
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					}
					else
					{
						String[] files = null, titles = null, descriptions = null, types = null;
						if (currentPlaylist != null)
						{
							Resources resources = this.getResources();
							if (resources != null)
							{
								// The expanded playlist keeps the current id, folder, load, shuffle
								// and repeat modes and class name.
								this.expander = new Playlist.PlaylistBuilder(this, currentPlaylist.id, currentPlaylist.folder);
								if (this.expander != null)
								{
									files = resources.getStringArray(filesResId);
									titles = resources.getStringArray(titlesResId);
									descriptions = resources.getStringArray(descriptionsResId);
									types = resources.getStringArray(trackTypesResId);
									this.expander.loadMode = currentPlaylist.loadMode;
									this.expander.shuffleMode = currentPlaylist.shuffleMode;
									this.expander.repeatMode = currentPlaylist.repeatMode;
									this.expander.className = currentPlaylist.className;
									// The four resource arrays are passed in matching order:
									// files, titles, descriptions, types.
									expandedPlaylist = this.expander.addTracks(files, titles, descriptions, types).build();
								}
							}
						}
					}
					// An early cancellation has already been reported and is not reported again.
					if (this.cancelled || (this.expander != null && this.expander.isCancelled()))
					{
						if (this.status != PlaylistStatus.CANCELLED_EXPANDING)
						{
							this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							this.broadcastError(null, playlistId);
						}
					}
					else if (expandedPlaylist != null)
					{
						this.setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203437.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before
							// PLAYLIST_EXPANDED is sent, with the playlist's id as an extra.
							Audio203437_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
							broadcast.putExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							this.sendBroadcast(broadcast);
						}
						if (saveAfterExpanding)
						{
							// Saving is chained in the same intent, so status moves on from
							// EXPANDED to SAVED or ERROR_SAVING.
							this.savePlaylist(expandedPlaylist, fileName);
						}
					}
					else
					{
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				}
				else
				{
					// With no current playlist there is no id, so the error broadcast carries
					// neither a file name nor an id.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203437.PlaylistManager.action.SAVE".equals(action))
			{
				// Marked SAVING at once. savePlaylist then sets SAVING again, or ERROR_SAVING when
				// the playlist or name is missing.
				this.setStatus(PlaylistStatus.SAVING);
				String fileName = null;
				fileName = intent.getStringExtra("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.PlaylistManager.extra.FILENAME");
				this.savePlaylist(Audio203437_PlaylistManager.getCurrentPlaylist(), fileName);
			}
			// Cancellation is handled in onStartCommand.
			else if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203437.PlaylistManager.action.CANCEL".equals(action))
			{
			}
		}
	}

	/**
	 * This runs on the main thread as each command arrives, while onHandleIntent may still be busy
	 * with an earlier intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Keep track of commands which cancel the load process.
		if (intent != null)
		{
			String action = intent.getAction();
			if ("com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.Audio203437.PlaylistManager.action.CANCEL".equals(action))
			{
				this.cancelled = true;
				if (this.loader != null)
				{
					// The loader is flagged rather than stopped, so a running load has to notice
					// the flag. loadPlaylist then sees isCancelled.
					this.loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
				}
				if (expander != null)
				{
					this.expander.cancel();
				}
				// Asks the service to stop, which leads to onDestroy and its own cancel checks.
				this.stopSelf();
			}
		}
		// The CANCEL intent is still passed to super and queued, and onHandleIntent ignores it
		// when it comes up.
		return super.onStartCommand(intent, flags, startId);
	}
}
