package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

/** The jobs of a playlist screen, through Audio203432 as the launcher opens it. */
@RunWith(RobolectricTestRunner.class)
public class Audio203432Test {

	private static final String FOLDER = "Audio203432/playlist_678891_341420_203432/";

	private HttpServer server;
	private ServiceHost host;
	private ActivityController<Audio203432> controller;
	private Audio203432 screen;
	private AudioService player;

	/** Serves the playlist's remote entries at localhost:8080, as its arrays name them. */
	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
		serve("/remote.wav", "audio/wav", asset(FOLDER + "second.wav"));
		serve("/7.html", "text/html", "<html><body>12,1,30,100,25,128,Tiziu at dawn</body></html>".getBytes("UTF-8"));
		serve("/feed.xml", "application/rss+xml", ("<rss version=\"2.0\"><channel><title>Remote</title><item><title>Remote podcast song</title>"
				+ "<description>From the server.</description><enclosure url=\"http://localhost:8080/remote.wav\" type=\"audio/wav\"/></item></channel></rss>").getBytes("UTF-8"));
		server.start();
		host = new ServiceHost();
		player = host.service(AudioService.class);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private void serve(String path, String type, byte[] body) {
		server.createContext(path, exchange -> {
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
	}

	private byte[] asset(String path) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(path)) {
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
		}
		return out.toByteArray();
	}

	/** Opens the screen from the launcher's list and lets its services run. */
	private void open() throws Exception {
		Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
		ListView list = launcher.findViewById(R.id.list);
		assertEquals("Tiziu songs", list.getAdapter().getItem(0));
		list.performItemClick(null, 0, 0);
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		controller = Robolectric.buildActivity(Audio203432.class, intent).setup();
		screen = controller.get();
		host.run();
	}

	private void click(int id) throws Exception {
		screen.findViewById(id).performClick();
		host.run();
	}

	private void menu(int id) throws Exception {
		shadowOf(screen).clickMenuItem(id);
		host.run();
	}

	private View row(int index) {
		RecyclerView recycler = screen.findViewById(R.id.recycler);
		recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 1080, 3000);
		return recycler.findViewHolderForAdapterPosition(index).itemView;
	}

	/** Long-presses a row and picks the context menu entry of that group. */
	private void contextMenu(int index, int group) throws Exception {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(index).createContextMenu(menu);
		MenuItem chosen = null;
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				chosen = menu.getItem(i);
			}
		}
		assertNotNull("context menu group " + group, chosen);
		screen.onContextItemSelected(chosen);
		host.run();
	}

	private static void waitFor(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	private String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	public void openingFromTheLauncherLoadsExpandsSavesListsAndPlaysTheFirstTrack() throws Exception {
		open();

		RecyclerView recycler = screen.findViewById(R.id.recycler);
		assertEquals(6, recycler.getAdapter().getItemCount());
		assertEquals("Tiziu song 3", text(row(2), R.id.row_title));
		assertEquals("Remote podcast song", text(row(5), R.id.row_title));
		assertEquals(PlaylistStatus.SAVED, Audio203432_PlaylistManager.getStatus(screen));
		assertTrue(screen.getFileStreamPath("Audio203432_playlist.json").exists());
		assertEquals(AudioService.PlaybackState.Playing, player.getState());
		assertEquals(0, player.getPlaylist().getCurrentIndex());
		assertEquals("Tiziu song 1", text(screen.getWindow().getDecorView(), R.id.track_title));
	}

	@Test
	public void rowsAndControlsDriveThePlayerAndTheBarFollowsIt() throws Exception {
		open();
		row(1).performClick();
		host.run();
		assertEquals(1, player.getPlaylist().getCurrentIndex());
		assertEquals("Tiziu song 2", text(screen.getWindow().getDecorView(), R.id.track_title));
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_playing).getVisibility());
		assertEquals(View.INVISIBLE, row(0).findViewById(R.id.row_playing).getVisibility());

		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, player.getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, player.getState());
		click(R.id.next);
		assertEquals(2, player.getPlaylist().getCurrentIndex());
		click(R.id.prev);
		assertEquals(1, player.getPlaylist().getCurrentIndex());

		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
		host.run();
		assertEquals(1, player.getPosition() / 1000);
		assertEquals("0:01", text(screen.getWindow().getDecorView(), R.id.time_current));
		assertEquals("0:02", text(screen.getWindow().getDecorView(), R.id.time_total));

		menu(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, player.getState());
	}

	@Test
	public void shuffleAndRepeatModesAreToggledAndKeptAcrossARestart() throws Exception {
		open();
		click(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getPlaylist().shuffleMode);
		menu(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getPlaylist().shuffleMode);
		menu(R.id.shuffle_mode_on);

		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.OFF, player.getRepeatMode());
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());

		controller.pause().stop().destroy();
		host.run();
		controller = Robolectric.buildActivity(Audio203432.class, new Intent(screen, Audio203432.class)).setup();
		screen = controller.get();
		host.run();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getPlaylist().shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
	}

	@Test
	public void trackInfoShowsAnAssetsTitleAndDescriptionAndALiveStreamsStatusPage() throws Exception {
		open();
		contextMenu(0, 6);
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals("Tiziu song 1", text(info.getWindow().getDecorView(), R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
		assertEquals("A short placeholder tone.", text(info.getWindow().getDecorView(), R.id.description_text));
		info.dismiss();
		screen.removeDialog(2);

		contextMenu(4, 6);
		waitFor(() -> ShadowDialog.getLatestDialog() != info && ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
		Dialog live = ShadowDialog.getLatestDialog();
		assertEquals("Tiziu live\n\nTiziu at dawn", text(live.getWindow().getDecorView(), R.id.title_text));
		assertEquals("Server is online\nListeners: 12 of 25\nPeak listeners: 30\nMaximum listeners: 100\nBitrate: 128 kbps",
				text(live.getWindow().getDecorView(), R.id.shoutcast_text));
	}

	@Test
	public void shareFromTheMenuAndFromARowSendsTheListeningText() throws Exception {
		open();
		menu(R.id.share);
		Intent shared = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertEquals("Listening to Tiziu song 1", shared.getStringExtra(Intent.EXTRA_TEXT));

		contextMenu(3, 4);
		shared = shadowOf(screen).getNextStartedActivity();
		assertEquals("Listening to Remote tiziu song http://localhost:8080/remote.wav", shared.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** Settings.System.canWrite follows the app's WRITE_SETTINGS app op. */
	private void writeSettings(int mode) {
		shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE))
				.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), mode);
	}

	@Test
	public void alarmSoundIsSetThroughTheSettingsAndStoragePermissionSteps() throws Exception {
		Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		open();
		writeSettings(AppOpsManager.MODE_ERRORED);
		contextMenu(1, 3);

		// the write-settings step: the confirm dialog leads to the system screen
		android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run();
		ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		while (started.requestCode != 50) {
			started = shadowOf(screen).getNextStartedActivityForResult();
		}
		Intent settings = started.intent;
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);

		// the storage step: the permission is asked for and granted
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
		host.run();

		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void refreshExpandsAgainGoToCurrentTrackToastsAndUpReturnsToTheLauncher() throws Exception {
		open();
		menu(R.id.refresh);
		assertEquals(PlaylistStatus.SAVED, Audio203432_PlaylistManager.getStatus(screen));
		assertEquals(6, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());

		menu(R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

		menu(android.R.id.home);
		assertEquals(Launcher.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void anItemThatCannotBeOpenedEndsTheTrackInfoLookupAndTheScreenGoesOn() throws Exception {
		open();
		player.getPlaylist().getItem(1).uri = "missing.wav";
		contextMenu(1, 6);
		// the lookup ends without a result: no task runs and no info dialog follows
		assertNull(screen.trackInfoLoader);
		assertNull(screen.trackInfoItem);
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertTrue(dialog instanceof android.app.ProgressDialog);
		}

		row(0).performClick();
		host.run();
		assertEquals(AudioService.PlaybackState.Playing, player.getState());
	}
}
