/*
 * Shared setup and helpers for the parameterized playlist screen tests, plus jobs every screen
 * runs. setUp derives the screen class, its asset folder and its string arrays from the name. It
 * serves a WAV, a status page and a feed from a local HTTP server, tags the first asset for the
 * metadata reader, and binds the player through ServiceHost. Helpers open the screen from the
 * launcher, click views and menus, lay out rows, open context menu groups and wait for dialogs.
 * Each UI helper ends with host.run so the services handle what the step sent.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Opens a playlist screen from the launcher, with its data served and tagged, and drives it as a user does;
 * runs the jobs every screen and its manager share.
 */
abstract class PlaylistScreenTestBase {

	/**
	 * The screen's simple class name; setUp derives the fields below from it.
	 */
	final String name;
	Class<? extends Activity> type;
	String folder;
	String[] files;
	String[] titles;
	String[] descriptions;
	String[] types;

	PlaylistScreenTestBase(String name) {
		this.name = name;
	}

	HttpServer server;
	ServiceHost host;
	ActivityController<? extends Activity> controller;
	Activity screen;
	AudioService player;

	/**
	 * Serves the playlists' remote entries at localhost:8080, as their arrays name them, and gives
	 * each screen's first sound tags.
	 */
	@Before
	public void setUp() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The screen class sits in the launcher's package, so "Audio203437" resolves to that
		// package plus ".Audio203437".
		type = Class.forName(Launcher.class.getPackage().getName() + "." + name).asSubclass(Activity.class);
		// substring(5) drops the first five characters, so "Audio203437" gives
		// "Audio203437/playlist_678891_341420_203437/", whose trailing slash file names are
		// appended to.
		folder = name + "/playlist_678891_341420_" + name.substring(5) + "/";
		files = array("track_files");
		titles = array("track_titles");
		descriptions = array("track_descriptions");
		types = array("track_types");
		// The port is fixed, so one server runs at a time; tearDown frees it for the next
		// parameter.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
		// The served remote sound is a copy of the screen's second asset.
		serve("/remote.wav", "audio/wav", asset(folder + files[1]));
		// The comma-separated figures are the ones assertStreamStatus expects: 12 listeners of 25,
		// peak 30, maximum 100, 128 kbps and the current song.
		serve("/7.html", "text/html", "<html><body>12,1,30,100,25,128,Tiziu at dawn</body></html>".getBytes("UTF-8"));
		// The feed's single item links its enclosure to remote.wav above, and its title is the one
		// feedItemTitle returns for http entries.
		serve("/feed.xml", "application/rss+xml", ("<rss version=\"2.0\"><channel><title>Remote</title><item><title>Remote podcast song</title>"
				+ "<description>From the server.</description><enclosure url=\"http://localhost:8080/remote.wav\" type=\"audio/wav\"/></item></channel></rss>").getBytes("UTF-8"));
		server.start();
		// an asset reaches the tag reader as a file descriptor at its offset in the package
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		String first = "asset@" + app.getAssets().openFd(folder + files[0]).getStartOffset();
		ShadowMediaMetadataRetriever.addMetadata(first, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sporophila");
		ShadowMediaMetadataRetriever.addMetadata(first, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Cantos");
		ShadowMediaMetadataRetriever.addMetadata(first, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
		ShadowMediaMetadataRetriever.addMetadata(first, MediaMetadataRetriever.METADATA_KEY_GENRE, "Nature");
		// host and player last the whole test, across screen restarts.
		host = new ServiceHost();
		player = host.service(AudioService.class);
	}

	@After
	public void tearDown() {
		// Stopping with no delay releases port 8080 before the next run binds it.
		server.stop(0);
	}

	String[] array(String suffix) {
		Context app = RuntimeEnvironment.getApplication();
		// The array is named after the screen, such as "Audio203437_track_files"; an unknown name
		// gives identifier 0, and getStringArray then throws Resources.NotFoundException.
		return app.getResources().getStringArray(app.getResources().getIdentifier(name + "_" + suffix, "array", app.getPackageName()));
	}

	void serve(String path, String type, byte[] body) {
		server.createContext(path, exchange -> {
			exchange.getResponseHeaders().set("Content-Type", type);
			// The length is sent first, and closing the body stream ends the exchange.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
	}

	byte[] asset(String path) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(path)) {
			byte[] buffer = new byte[4096];
			// read returns -1 at end of stream, which ends the loop.
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
		}
		return out.toByteArray();
	}

	/** The title a feed entry's item has: the packaged feed's, or the served one's. */
	String feedItemTitle(int index) throws Exception {
		// Entries whose file is a URL point at the served feed, whose item title is fixed in
		// setUp.
		if (files[index].startsWith("http")) {
			return "Remote podcast song";
		}
		// The non-greedy group stops at the first </title> after the first <item>, so the
		// channel's own title is passed over.
		Matcher item = Pattern.compile("<item>\\s*<title>(.*?)</title>").matcher(new String(asset(folder + files[index]), "UTF-8"));
		assertTrue(item.find());
		return item.group(1);
	}

	/** Opens the screen from the launcher's list and lets its services run. */
	void open() throws Exception {
		Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
		ListView list = launcher.findViewById(R.id.list);
		// The launcher lists screens in playlist_screens order by fully qualified class name, so
		// the row position is that name's index there.
		int position = Arrays.asList(launcher.getResources().getStringArray(R.array.playlist_screens)).indexOf(type.getName());
		assertEquals(launcher.getString(launcher.getResources().getIdentifier(name + "_activity_title", "string", launcher.getPackageName())),
				list.getAdapter().getItem(position));
		list.performItemClick(null, position, position);
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		// The screen is built from the intent the launcher started, so it gets exactly what a tap
		// on that row sends.
		controller = Robolectric.buildActivity(type, intent).setup();
		screen = controller.get();
		host.run();
	}

	/** The status the screen's own playlist manager reports, under the name that manager gives its getter. */
	PlaylistStatus managerStatus() throws Exception {
		// Each screen has its own manager class named after it; the first static method returning
		// PlaylistStatus is taken as the getter and called with the screen as its only argument.
		for (Method method : Class.forName(type.getName() + "_PlaylistManager").getDeclaredMethods()) {
			if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == PlaylistStatus.class) {
				method.setAccessible(true);
				return (PlaylistStatus) method.invoke(null, screen);
			}
		}
		// Reached when the manager declares no such static method.
		throw new AssertionError("no status getter");
	}

	int indexOfType(String trackType) {
		return Arrays.asList(types).indexOf(trackType);
	}

	void click(int id) throws Exception {
		screen.findViewById(id).performClick();
		host.run();
	}

	void menu(int id) throws Exception {
		shadowOf(screen).clickMenuItem(id);
		host.run();
	}

	View row(int index) {
		RecyclerView recycler = screen.findViewById(R.id.recycler);
		// Measuring and laying out at 1080 by 3000 pixels creates view holders for the rows that
		// fit; the index must be among them, or no holder is found.
		recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 1080, 3000);
		return recycler.findViewHolderForAdapterPosition(index).itemView;
	}

	/** Long-presses a row and picks the context menu entry of that group. */
	void contextMenu(int index, int group) throws Exception {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(index).createContextMenu(menu);
		MenuItem chosen = null;
		// When several entries share the group, the last one wins.
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				chosen = menu.getItem(i);
			}
		}
		assertNotNull("context menu group " + group, chosen);
		// Hands the choice to the screen's context item handler, as a long press followed by a tap
		// on the entry would.
		screen.onContextItemSelected(chosen);
		host.run();
	}

	static void waitFor(BooleanSupplier condition) throws Exception {
		// Sleeps real time between idles, so work finishing off the main looper, such as a request
		// to the local server, can post back. It gives up after 500 tries, about five seconds of
		// sleep, and the final assertion then reports the failure.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Waits for an info dialog other than the one given. */
	Dialog infoDialog(Dialog previous) throws Exception {
		// Compared by identity; passing null accepts the first AlertDialog that appears.
		waitFor(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
		return ShadowDialog.getLatestDialog();
	}

	String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	String text(Dialog dialog, int id) {
		return text(dialog.getWindow().getDecorView(), id);
	}

	@Test
	public void aSavedFileThatHoldsNoPlaylistIsReportedAsALoadErrorAndExpandedAgain() throws Exception {
		open();
		// The first screen is destroyed and its services settle before the saved file is
		// overwritten.
		controller.pause().stop().destroy();
		host.run();
		List<String> reasons = new ArrayList<>();
		// The action carries the screen's name, while the status extra uses the package-wide
		// PlaylistManager prefix.
		IntentFilter notLoaded = new IntentFilter(Launcher.class.getPackage().getName() + "." + name + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
		screen.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				reasons.add(intent.getStringExtra(Launcher.class.getPackage().getName() + ".PlaylistManager.extra.STATUS"));
			}
		}, notLoaded);
		// Overwrites the file the manager saves the playlist to, in the app's private files, with
		// text that does not parse.
		try (OutputStream out = screen.openFileOutput(name + "_playlist.json", Context.MODE_PRIVATE)) {
			out.write("not a playlist".getBytes("UTF-8"));
		}

		open();
		// Exactly one not-loaded broadcast, reporting ERROR_LOADING, and then the list is expanded
		// and saved again as on a first open.
		assertEquals("[ERROR_LOADING]", reasons.toString());
		assertListedAndSaved();
	}

	@Test
	public void leavingAfterThePlayerWentAwayUnbindsItAndComingBackBindsItAgain() throws Exception {
		open();
		ShadowApplication app = shadowOf(screen.getApplication());
		// Copied first, as the shadow's list of bound connections may change once they unbind.
		List<ServiceConnection> bound = new ArrayList<>(app.getBoundServiceConnections());
		for (ServiceConnection connection : bound) {
			// Tells each connection the player went away before the screen leaves.
			connection.onServiceDisconnected(new ComponentName(screen, AudioService.class));
		}
		controller.pause().stop();
		// Stopping must still unbind every one of those connections.
		assertTrue(app.getUnboundServiceConnections().containsAll(bound));

		// Restarting must bind the same connection objects again.
		controller.restart().resume();
		host.run();
		assertTrue(app.getBoundServiceConnections().containsAll(bound));
	}

	@Test
	public void theScreensReceiversTakeNoBroadcastsFromOtherApps() throws Exception {
		open();
		List<ShadowApplication.Wrapper> receivers = shadowOf(screen.getApplication()).getRegisteredReceivers();
		// At least two receivers must be registered, so the loop cannot pass on an empty list.
		assertTrue(receivers.size() >= 2);
		for (ShadowApplication.Wrapper receiver : receivers) {
			// The receiver's toString labels a failing assertion.
			assertEquals(receiver.broadcastReceiver.toString(), Context.RECEIVER_NOT_EXPORTED, receiver.flags & Context.RECEIVER_NOT_EXPORTED);
		}
	}

	/** The rows show the playlist's tracks, a feed as its item, and the manager has saved it. */
	void assertListedAndSaved() throws Exception {
		RecyclerView recycler = screen.findViewById(R.id.recycler);
		assertEquals(files.length, recycler.getAdapter().getItemCount());
		for (int i = 0; i < files.length; i++) {
			// A feed row shows its feed item's title, not the array's title.
			assertEquals(types[i].equals("feed") ? feedItemTitle(i) : titles[i], text(row(i), R.id.row_title));
		}
		assertEquals(PlaylistStatus.SAVED, managerStatus());
		// The manager saves to the app's private file named after the screen.
		assertTrue(screen.getFileStreamPath(name + "_playlist.json").exists());
	}

	/** A tap on the second row plays it, and the bar's buttons pause, play, go on and go back. */
	void playTheSecondRowAndDriveTheControls() throws Exception {
		row(1).performClick();
		host.run();
		assertEquals(AudioService.PlaybackState.Playing, player.getState());
		assertEquals(1, player.getPlaylist().getCurrentIndex());
		assertEquals(titles[1], text(screen.getWindow().getDecorView(), R.id.track_title));
		// Only the playing row shows its marker; row 0's stays INVISIBLE, keeping its space in the
		// layout.
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_playing).getVisibility());
		assertEquals(View.INVISIBLE, row(0).findViewById(R.id.row_playing).getVisibility());

		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, player.getState());
		// Pausing swaps the bar to show the play button.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, player.getState());
		click(R.id.next);
		// Next and prev need at least three tracks in the playlist.
		assertEquals(2, player.getPlaylist().getCurrentIndex());
		click(R.id.prev);
		assertEquals(1, player.getPlaylist().getCurrentIndex());
	}

	/** The live stream's info: its song after its title, and the status page's figures. */
	void assertStreamStatus(Dialog stream, int live) {
		// The song from the status page follows the title after a blank line.
		assertEquals(titles[live] + "\n\nTiziu at dawn", text(stream, R.id.title_text));
		assertEquals("Server is online\nListeners: 12 of 25\nPeak listeners: 30\nMaximum listeners: 100\nBitrate: 128 kbps",
				text(stream, R.id.shoutcast_text));
	}
}
