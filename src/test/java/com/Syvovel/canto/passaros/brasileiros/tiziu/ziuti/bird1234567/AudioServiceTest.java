/*
 * Drives the audio service directly under Robolectric and checks its playback rules through the
 * state broadcasts it sends. setUp gives the shadow media player each remote sound's length. It
 * also records every STATE_CHANGED and ERROR broadcast in events, as "state title" or "ERROR
 * message", and takes the service object from the binder returned for the START intent. Each test
 * builds a two-track playlist and hands it to the service. It then sends actions through send,
 * which runs the main looper so queued work finishes, and advances the looper clock to reach a
 * track's end.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	/**
	 * Prefix for the service's action, extra and broadcast names; setUp and send build each name
	 * by appending to it.
	 */
	private static final String PKG = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567";
	/**
	 * Asset folder the WAV files are read from, and the key each test playlist gets.
	 */
	private static final String FOLDER = "Audio203432/playlist_678891_341420_203432";
	/**
	 * setUp registers each sound's info under this base plus its file name, which is the URI a
	 * remote track carries.
	 */
	private static final String URL = "http://127.0.0.1/";

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Broadcasts in arrival order; tests compare its toString, such as "[Preparing first.wav,
	 * Playing first.wav]", so one extra or reordered broadcast fails them.
	 */
	private final List<String> events = new ArrayList<>();
	private ServiceController<AudioService> controller;
	private AudioService service;

	@Before
	public void setUp() throws Exception {
		// The player is told each sound's length, read from its WAV header as a device would.
		for (String file : new String[]{"first.wav", "second.wav"}) {
			// The tests expect 1000 ms for first.wav and 1500 ms for second.wav; the trailing 0 is
			// the shadow player's preparation delay.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL + file), new ShadowMediaPlayer.MediaInfo(wavMillis(FOLDER + "/" + file), 0));
		}

		IntentFilter filter = new IntentFilter(PKG + ".broadcast.STATE_CHANGED");
		filter.addAction(PKG + ".broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				String state = intent.getStringExtra(PKG + ".extra.STATE");
				AudioItem item = intent.getParcelableExtra(PKG + ".extra.CURRENT_ITEM");
				// A broadcast with no state extra is taken as the ERROR action; a state with no
				// current item, such as Stopped, is recorded without a title.
				events.add(state != null ? state + (item != null ? " " + item.title : "")
						: "ERROR " + intent.getStringExtra(PKG + ".extra.ERROR_MESSAGE"));
			}
		}, filter);

		// Bound as a screen binds it, through the START intent.
		Intent start = new Intent(PKG + ".audio.action.START", null, context, AudioService.class);
		controller = Robolectric.buildService(AudioService.class, start).create();
		// Tests hold the service object itself, so they can set fields like startIndex and call
		// its setters without sending intents.
		service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(start)).serviceReference.get();
	}

	/**
	 * Reads the length from a canonical 44-byte WAV header: the byte rate is little-endian at
	 * bytes 28 to 31 and the data size at 40 to 43, and milliseconds = dataSize * 1000 / byteRate.
	 * For example, 132300 bytes at 88200 bytes per second gives 1500. The long multiply keeps data
	 * sizes above about 2.1 million bytes from overflowing int.
	 */
	private int wavMillis(String path) throws Exception {
		byte[] header = new byte[44];
		InputStream in = context.getAssets().open(path);
		in.read(header);
		in.close();
		int byteRate = (header[28] & 0xff) | (header[29] & 0xff) << 8 | (header[30] & 0xff) << 16 | (header[31] & 0xff) << 24;
		int dataSize = (header[40] & 0xff) | (header[41] & 0xff) << 8 | (header[42] & 0xff) << 16 | (header[43] & 0xff) << 24;
		return (int) (dataSize * 1000L / byteRate);
	}

	private Playlist playlist(Playlist.RepeatMode repeatMode, String type, String... files) {
		String[] uris = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			// "asset" tracks keep the bare file name and every other type gets URL in front, so a
			// remote track's URI matches the info registered in setUp.
			uris[i] = type.equals("asset") ? files[i] : URL + files[i];
		}
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		builder.key = FOLDER;
		builder.repeatMode = repeatMode;
		// File names serve as titles and descriptions, which is why broadcasts carry "first.wav"
		// as the title.
		return builder.addTracks(uris, files, files, new String[]{type, type}).build();
	}

	private void send(String action, int index) {
		Intent intent = new Intent(action, null, context, AudioService.class);
		intent.putExtra(PKG + ".extra.TRACK_INDEX", index);
		// The intent arrives as a start command; idling then runs what the service posted to the
		// main looper, so state and broadcasts are settled when send returns.
		controller.withIntent(intent).startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void playsATrackOfThePlaylistAndMovesToTheNextAtItsEnd() {
		Playlist playlist = playlist(Playlist.RepeatMode.OFF, "remote", "first.wav", "second.wav");
		service.setPlaylist(playlist);
		service.startIndex = 0;
		service.setAutoPlay(false);

		send(service.getPlayAction(), 0);
		// The duration comes from the media info setUp registered for first.wav.
		assertEquals(1000, service.getDuration());
		assertEquals(0, playlist.getCurrentIndex());
		assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);

		// Advancing the clock by first.wav's 1000 ms lets the shadow player complete it, and with
		// repeat OFF the service moves to index 1 and starts second.wav.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals(1500, service.getDuration());
		assertSame(playlist.getItem(1), service.getCurrentItem());
		assertEquals("[Preparing first.wav, Playing first.wav, Preparing second.wav, Playing second.wav]", events.toString());
	}

	@Test
	public void trackEndFollowsRepeatMode() {
		Playlist playlist = playlist(Playlist.RepeatMode.ONE_TRACK, "remote", "first.wav", "second.wav");
		service.setPlaylist(playlist);
		send(service.getPlayAction(), 1);
		// 1500 ms is second.wav's length, so exactly one track end occurs; ONE_TRACK restarts the
		// same track, giving a second Preparing and Playing pair.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals("ONE_TRACK plays it again", "[Preparing second.wav, Playing second.wav, Preparing second.wav, Playing second.wav]", events.toString());

		events.clear();
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		// The replayed second.wav now ends under OFF; as the last track it stops playback, so the
		// position reads -1 and there is no current item.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals("OFF stops after the last track", "[Stopped]", events.toString());
		assertEquals(-1, service.getPosition());
		assertNull(service.getCurrentItem());
	}

	@Test
	public void pausedTrackResumesAndPlayWithoutIndexStartsAtStartIndex() {
		Playlist playlist = playlist(Playlist.RepeatMode.OFF, "remote", "first.wav", "second.wav");
		service.setPlaylist(playlist);
		service.startIndex = 1;
		// -1 passes no index, so play starts at startIndex 1.
		send(service.getPlayAction(), -1);
		send(service.getPauseAction(), -1);
		// Play while paused resumes: no Preparing broadcast comes between Paused and Playing.
		send(service.getPlayAction(), 1);
		assertEquals("[Preparing second.wav, Playing second.wav, Paused second.wav, Playing second.wav]", events.toString());
	}

	@Test
	public void nextWhileStoppedOnlyMovesTheIndexUnlessAutoPlay() {
		Playlist playlist = playlist(Playlist.RepeatMode.OFF, "remote", "first.wav", "second.wav");
		service.setPlaylist(playlist);
		service.setAutoPlay(false);
		// With auto play off, Next while stopped sends no broadcast and leaves the current index
		// at 0.
		send(service.getNextAction(), -1);
		assertEquals(0, playlist.getCurrentIndex());
		assertEquals("[]", events.toString());

		service.setAutoPlay(true);
		// With auto play on, the same Next prepares and plays second.wav.
		send(service.getNextAction(), -1);
		assertEquals("[Preparing second.wav, Playing second.wav]", events.toString());
	}

	@Test
	public void trackThatCannotBeOpenedSendsErrorAndStops() {
		// The asset type makes the service open absent.wav from the packaged assets, where no such
		// file exists.
		Playlist playlist = playlist(Playlist.RepeatMode.OFF, "asset", "absent.wav", "second.wav");
		service.setPlaylist(playlist);
		send(service.getPlayAction(), 0);
		// Stopped is broadcast before the error message.
		assertEquals("[Stopped, ERROR Unable to play absent.wav]", events.toString());
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
	}
}
