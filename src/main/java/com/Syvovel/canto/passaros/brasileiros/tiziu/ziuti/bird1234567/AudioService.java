package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of the Playlist it shares with the screens through a MediaPlayer: asset tracks
 * from assets/<folder>/<file>, remote files and live streams from their URL. The screens bind it
 * and start it with the actions its getters return; it keeps the playlist's current index, moves
 * on at the end of a track by the repeat mode and broadcasts every change.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

	public enum PlaybackState {
		Stopped,
		Preparing,
		Playing,
		Paused
	}

	private static final String ACTION_PLAY = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.audio.action.STOP";
	private static final String ACTION_NEXT = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.audio.action.NEXT";
	private static final String ACTION_PREVIOUS = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.audio.action.PREVIOUS";
	private static final String EXTRA_TRACK_INDEX = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.PLAYER_TYPE";
	private static final String EXTRA_STATE = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.STATE";
	private static final String EXTRA_CURRENT_ITEM = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.CURRENT_ITEM";
	private static final String EXTRA_SEEK_POSITION = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.extra.ERROR_MESSAGE";
	private static final String BROADCAST_STATE_CHANGED = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.STATE_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.broadcast.ERROR";

	/**
	 * The index a play request starts at when it names no track and the playlist has no current
	 * one; the screens set 0, the first track.
	 */
	public int startIndex;

	/**
	 * Whether next and previous start playing while the player is stopped; if not, they only move
	 * the current index, as a screen does for a list that is not playing.
	 */
	private boolean autoPlay;
	private Playlist playlist;
	private MediaPlayer player;
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	private int playerType;

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
			play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
		} else if (ACTION_PAUSE.equals(action)) {
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action) || ACTION_PREVIOUS.equals(action)) {
			skip(ACTION_NEXT.equals(action));
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		release();
		super.onDestroy();
	}

	/**
	 * A paused track resumes; a track that is already playing or preparing goes on.
	 */
	private void play(int index) {
		if (playlist == null) {
			return;
		}
		if (!playlist.isValidIndex(index)) {
			index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : startIndex;
		}
		AudioItem item = playlist.getItem(index);
		if (item != null) {
			playlist.setCurrentIndex(index);
			if (item != currentItem) {
				open(item);
			} else if (state == PlaybackState.Paused) {
				player.start();
				setState(PlaybackState.Playing);
			}
		}
	}

	private void skip(boolean next) {
		if (playlist == null) {
			return;
		}
		int index = playlist.getCurrentIndex();
		if (next) {
			playlist.advance(Playlist.AdvanceMode.MANUAL);
		} else {
			playlist.previous();
		}
		if (playlist.getCurrentIndex() != index) {
			if (state != PlaybackState.Stopped || autoPlay) {
				open(playlist.getCurrentItem());
			} else {
				sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
			}
		}
	}

	private void open(AudioItem item) {
		release();
		currentItem = item;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		try {
			if (item.isAsset()) {
				AssetFileDescriptor descriptor = getAssets().openFd(playlist.folder + "/" + item.uri);
				try {
					player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				} finally {
					descriptor.close();
				}
			} else {
				player.setDataSource(item.uri);
			}
			sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
			sendBroadcast(newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
			setState(PlaybackState.Preparing);
			player.prepareAsync();
		} catch (IOException e) {
			e.printStackTrace();
			fail();
		}
	}

	private void stop() {
		release();
		currentItem = null;
		setState(PlaybackState.Stopped);
		stopSelf();
	}

	private void fail() {
		String message = getString(R.string.unable_to_play, getNowPlayingText());
		stop();
		sendBroadcast(newBroadcast(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState state) {
		this.state = state;
		if (playlist != null) {
			playlist.playbackState = state;
		}
		sendBroadcast(newBroadcast(BROADCAST_STATE_CHANGED)
				.putExtra(EXTRA_STATE, state.name())
				.putExtra(EXTRA_PLAYER_TYPE, playerType)
				.putExtra(EXTRA_CURRENT_ITEM, currentItem));
	}

	private Intent newBroadcast(String action) {
		return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		setState(PlaybackState.Playing);
	}

	/**
	 * At the end of a track: the same track again under ONE_TRACK, the next one otherwise, and a
	 * stop after the last one when the repeat mode is OFF.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist != null) {
			int index = playlist.getCurrentIndex();
			playlist.advance(Playlist.AdvanceMode.AUTOMATIC);
			if (playlist.getCurrentItem() != null && (playlist.repeatMode != Playlist.RepeatMode.OFF || playlist.getCurrentIndex() != index)) {
				open(playlist.getCurrentItem());
				return;
			}
		}
		stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		sendBroadcast(newBroadcast(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getPosition()));
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	/**
	 * The track in the player, or null when stopped.
	 */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/**
	 * Playing or preparing a track from its URL rather than from the app's assets.
	 */
	public boolean isStreaming() {
		return currentItem != null && !currentItem.isAsset();
	}

	/**
	 * A prepared track is in the player, so its position and duration are known.
	 */
	public boolean hasTrack() {
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	/**
	 * The current track's title, or its uri when it has none; empty when stopped.
	 */
	public String getNowPlayingText() {
		if (currentItem == null) {
			return "";
		}
		return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
	}

	/**
	 * In milliseconds, -1 when unknown.
	 */
	public int getPosition() {
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	/**
	 * In milliseconds, -1 when unknown.
	 */
	public int getDuration() {
		return hasTrack() ? player.getDuration() : -1;
	}

	public void seekTo(int position) {
		if (hasTrack()) {
			player.seekTo(position);
		}
	}
}
