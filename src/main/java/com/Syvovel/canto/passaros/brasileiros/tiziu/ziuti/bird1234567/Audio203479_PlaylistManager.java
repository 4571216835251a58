/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, picked by the intent's action, and reports each outcome by broadcast with the filename,
 * playlist id or status as extras. Every state change goes through setStatus, which sets the
 * status field and commits it to private shared preferences, so other components read it through
 * the static getStatus helpers. The working playlist lives in a static field that expand and save
 * read, so they only have something to act on after a successful load, an expand or
 * setCurrentPlaylist. A CANCEL intent is acted on in onStartCommand, which sets a flag and cancels
 * the live loader or builder, and the queued handler then checks that flag.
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

public class Audio203479_PlaylistManager extends IntentService
{
	/**
	 * The trailing dot lets action, broadcast and preference names be built by plain
	 * concatenation, e.g. the load action is PACKAGE_NAME +
	 * "Audio203479.PlaylistManager.action.LOAD".
	 */
	private static final String PACKAGE_NAME = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.";
	private static final String CLASS_NAME = "Audio203479.PlaylistManager";
	
	private static final String PLAYLIST_MANAGER_ACTION_PREFIX = PACKAGE_NAME + CLASS_NAME + ".action.";
	
	private static final String PLAYLIST_MANAGER_ACTION_LOAD = PLAYLIST_MANAGER_ACTION_PREFIX + "LOAD";
	private static final String PLAYLIST_MANAGER_ACTION_SAVE = PLAYLIST_MANAGER_ACTION_PREFIX + "SAVE";
	private static final String PLAYLIST_MANAGER_ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_PREFIX + "EXPAND";
	private static final String PLAYLIST_MANAGER_ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_PREFIX + "CANCEL";
	
	private static final String PLAYLIST_MANAGER_BROADCAST_PREFIX = PACKAGE_NAME + CLASS_NAME + ".broadcast.";
	
	private static final String PLAYLIST_MANAGER_BROADCAST_ERROR = PLAYLIST_MANAGER_BROADCAST_PREFIX + "ERROR";
	private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	
	/**
	 * Extras use a different prefix from actions and broadcasts, PACKAGE_NAME plus
	 * "PlaylistManager.extra.", without CLASS_NAME, so senders and receivers must use exactly
	 * these strings.
	 */
	private static final String PLAYLIST_MANAGER_EXTRA_PREFIX = PACKAGE_NAME + "PlaylistManager.extra.";
	
	private static final String PLAYLIST_MANAGER_EXTRA_STATUS = PLAYLIST_MANAGER_EXTRA_PREFIX + "STATUS";
	private static final String PLAYLIST_MANAGER_EXTRA_FILENAME = PLAYLIST_MANAGER_EXTRA_PREFIX + "FILENAME";
	private static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = PLAYLIST_MANAGER_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "FILES_RES_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "TITLES_RES_ID";
	
	/**
	 * The preferences file shared by setStatus, which writes it, and getStatus, which reads it;
	 * the status is stored as the enum's name() under the key STATUS.
	 */
	private static final String PLAYLIST_MANAGER_PREFERENCES = PACKAGE_NAME + CLASS_NAME;
	private static final String PLAYLIST_MANAGER_STATUS_PREFERENCE_NAME = "STATUS";
	
	/**
	 * These fields are written by onHandleIntent on the worker thread and read by onStartCommand
	 * and onDestroy on the main thread, so they are volatile for visibility across threads.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives a single intent and service instance within the process; it
	 * is replaced after a successful load or expand.
	 */
	private static Playlist currentPlaylist;
	
	public Audio203479_PlaylistManager()
	{
		super("Audio203479_PlaylistManager");
	}
	
	/**
	 * Null until a load or expand succeeds or setCurrentPlaylist is called.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns null unless a fresh playlist was read. The status tells why: STALE, NOT_FOUND or
	 * ERROR_LOADING, also when the loader fails without an exception. If the loader reports
	 * cancelled, the status stays whatever the caller last set.
	 */
	private Playlist loadPlaylist(String filename, long age)
	{
		Playlist rslt = null;

		// Kept in the field rather than a local so onStartCommand and onDestroy can set its
		// cancelMode while load runs.
		playlistFile = new Playlist.PlaylistLoader();
		
		if (playlistFile != null)
		{
			try
			{
				// The clock is read before load, so elapsed is the file's age as of the start of
				// loading.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
				{
					long elapsed = (now - playlistFile.timestamp);
					
					// An age of 0 or less turns the check off; a negative elapsed, with the
					// timestamp ahead of now, counts as stale. With age 86400000, a file saved
					// 3600000 ms earlier is read as FRESH, one saved 90000000 ms earlier is STALE
					// and is not read.
					if ((age <= 0) || ((elapsed >= 0) && (elapsed <= age)))
					{
						rslt = playlistFile.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (!playlistFile.isCancelled())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return rslt;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored string that names no enum
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw)
	{
		PlaylistStatus rslt = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs =
			cw.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);

		if (prefs != null)
		{
			if (prefs.contains(PLAYLIST_MANAGER_STATUS_PREFERENCE_NAME))
			{
				rslt = PlaylistStatus.valueOf(prefs.getString(
					PLAYLIST_MANAGER_STATUS_PREFERENCE_NAME, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return rslt;
	}
	
	static boolean isExpanding(ContextWrapper cw)
	{
		return (getStatus(cw) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING makes both this and isSavingOrExpanding true, since an expand may end in a save.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = getStatus(cw);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = getStatus(cw);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Wraps the playlist in a loader and saves it; success sets SAVED and broadcasts
	 * PLAYLIST_SAVED with the filename. A null playlist, a null or empty filename, or an
	 * IOException ends in ERROR_SAVING plus an error broadcast, which leaves out the filename when
	 * it is null.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean savedOK = false;
		
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			// SAVING is committed before the loader exists so onDestroy, which skips cancelling
			// the loader during SAVING, lets this save finish.
			setStatus(PlaylistStatus.SAVING);

			playlistFile = new Playlist.PlaylistLoader(playlist);

			if (playlistFile == null)
			{
				return;
			}
			else
			{
				try
				{
					playlistFile.save(this, filename);
					
					// SAVED is committed before the broadcast, so a receiver calling getStatus
					// already sees it.
					setStatus(PlaylistStatus.SAVED);
					savedOK = true;
					
					// Broadcast intent to signal playlist was saved
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		if (!savedOK)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so the new status is stored before any broadcast that follows
	 * it.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs =
			getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString(PLAYLIST_MANAGER_STATUS_PREFERENCE_NAME, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status extra comes from the current field, so callers set the failure status first;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
		
		if (filename != null)
		{
			broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null)
		{
			broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);
		}
		
		sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		// A pending or running loader is told to cancel unless a save is in progress; a pending or
		// running builder is cancelled in every case.
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null))
		{
			if (playlistFile.isPending() || playlistFile.isRunning())
			{
				playlistFile.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
			}
		}
		
		if ((playlistExpander != null) &&
			(playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action))
			{
				// LOADING is committed before the filename check, so isLoadingOrExpanding is true
				// as soon as the request is taken up.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
				// The default maximum age is 86400000 ms, one day; a value of 0 or less sent in
				// the intent disables the staleness check.
				final long maxAge = intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 
					86400000L);

				if ((filename != null) && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// Cancellation is taken from three sources: the flag set by onStartCommand,
					// the loader, and any builder this instance already holds.
					if (cancelled ||
						((playlistFile != null) && playlistFile.isCancelled()) ||
						((playlistExpander != null) && playlistExpander.isCancelled()))
					{
						// The loading process was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								// Broadcast intent to signal playlist was loaded
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is stored before the broadcast so a receiver
								// calling getCurrentPlaylist gets it; the status stays FRESH as
								// set by loadPlaylist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							// Broadcast intent to signal no playlist was loaded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Lets receivers tell apart STALE, NOT_FOUND and ERROR_LOADING.
							broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
				}
				else
				{
					// A null or empty filename fails here without creating a loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expands the static current playlist; with none set the request ends in
				// ERROR_EXPANDING and an error broadcast with neither id nor filename.
				Playlist playlist = currentPlaylist;
				
				if (playlist != null)
				{
					String playlistId = playlist.id;
					final int filesArrayId = 
						intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
					final int titlesArrayId = 
						intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
					final int descriptionsArrayId =
						intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesArrayId =
						intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
					// Saving after expanding needs the flag and a filename other than ""; a null
					// filename passes this test and then makes savePlaylist report ERROR_SAVING.
					final boolean savePlaylistAfterExpanding =
						(!"".equals(filename) &&
							intent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist expandedPlaylist;
					
					if (cancelled)
					{
						// The expanding process was cancelled before it started
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expandedPlaylist = null;
					}
					else if (playlist != null)
					{
						Resources res = getResources();
						
						if (res != null)
						{
							// The expander copies the current playlist's id, folder and settings,
							// then appends tracks from the four resource arrays.
							playlistExpander = new Playlist.PlaylistBuilder(this, playlist.id, playlist.folder);
							
							if (playlistExpander != null)
							{
								// A cancel that came after the check above finds no playlistExpander.
								if (cancelled)
								{
									playlistExpander.cancel();
								}
								String[] files = res.getStringArray(filesArrayId);
								String[] titles = res.getStringArray(titlesArrayId);
								String[] descriptions = res.getStringArray(descriptionsArrayId);
								String[] trackTypes = res.getStringArray(trackTypesArrayId);
								Playlist.PlaylistBuilder expander = playlistExpander;
								expander.loadMode = playlist.loadMode;
								expander.shuffleMode = playlist.shuffleMode;
								expander.repeatMode = playlist.repeatMode;
								expander.className = playlist.className;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
							else
							{
								expandedPlaylist = null;
							}
						}
						else
						{
							expandedPlaylist = null;
						}
					}
					else
					{
						expandedPlaylist = null;
					}
					
					// This test must come first: a cancel seen before the build already set
					// CANCELLED_EXPANDING and broadcast an error, so no second error is sent.
					if (status == PlaylistStatus.CANCELLED_EXPANDING)
					{
						// Cancellation before starting has already been reported
					}
					else if ((playlistExpander != null) && playlistExpander.isCancelled())
					{
						// The expanding process was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if (expandedPlaylist != null)
						{
							// EXPANDED is set and broadcast before the optional save, so receivers
							// get PLAYLIST_EXPANDED, then PLAYLIST_SAVED or an error, and the
							// status ends as SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);
							
							if (expandedPlaylist != null)
							{
								// Broadcast intent to signal playlist was expanded
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								sendBroadcast(broadcastIntent);
							}
							
							if (savePlaylistAfterExpanding)
							{
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					// No playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action))
			{
				// SAVING is set here and again inside savePlaylist; with no current playlist or an
				// empty filename the status moves straight on to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread before the intent is queued, so a cancel reaches a load or
		// expand already in progress; the CANCEL intent is still passed to super and does nothing
		// in onHandleIntent.
		if ((intent != null) && PLAYLIST_MANAGER_ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			
			if (playlistFile != null)
			{
				playlistFile.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
			}
			
			if (playlistExpander != null)
			{
				playlistExpander.cancel();
			}
			
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
