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
import android.media.MediaMetadataRetriever;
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
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

/** The jobs of a playlist screen, through each screen the launcher lists, opened as a user opens it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistScreenTest {

	/** The screens of R.array.playlist_screens, read from its resource file. */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() throws Exception {
		List<Object[]> screens = new ArrayList<>();
		NodeList arrays = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File("src/main/res/values/arrays.xml")).getElementsByTagName("string-array");
		for (int i = 0; i < arrays.getLength(); i++) {
			Element array = (Element) arrays.item(i);
			if (array.getAttribute("name").equals("playlist_screens")) {
				NodeList items = array.getElementsByTagName("item");
				for (int j = 0; j < items.getLength(); j++) {
					String name = items.item(j).getTextContent().trim();
					screens.add(new Object[] {name.substring(name.lastIndexOf('.') + 1)});
				}
			}
		}
		return screens;
	}

	/*
	 * Where a screen's own code differs. TAG_ROWS: the artist, album and year rows an asset's info
	 * dialog shows from the asset's tags (null: the row is hidden); screens not named blank all three.
	 * A lookup for an item that cannot be opened ends silently, unless the screen's code shows a
	 * toast (FAILED_LOOKUP_TOAST, from the item) or the info dialog with the item's title and
	 * description (FAILED_LOOKUP_SHOWS_TITLE).
	 */
	private static final Map<String, String[]> TAG_ROWS = new HashMap<>();
	private static final Map<String, BiFunction<Context, AudioItem, String>> FAILED_LOOKUP_TOAST = new HashMap<>();
	private static final Set<String> FAILED_LOOKUP_SHOWS_TITLE = new HashSet<>();

	static {
		TAG_ROWS.put("Audio203437", new String[] {"Sporophila", "Cantos", null});
		FAILED_LOOKUP_SHOWS_TITLE.add("Audio203437");
		TAG_ROWS.put("Audio203439", new String[] {"Sporophila", "Cantos", null});
		FAILED_LOOKUP_SHOWS_TITLE.add("Audio203439");
		TAG_ROWS.put("Audio203443", new String[] {"Sporophila", "Cantos", "2019"});
		FAILED_LOOKUP_SHOWS_TITLE.add("Audio203443");
		TAG_ROWS.put("Audio203454", new String[] {"Sporophila", "Cantos", "2019"});
		FAILED_LOOKUP_SHOWS_TITLE.add("Audio203454");
		TAG_ROWS.put("Audio203476", new String[] {"Sporophila", "Cantos", "2019"});
		FAILED_LOOKUP_SHOWS_TITLE.add("Audio203476");
		TAG_ROWS.put("Audio203479", new String[] {"Sporophila", "Cantos", "2019"});
		FAILED_LOOKUP_SHOWS_TITLE.add("Audio203479");
		TAG_ROWS.put("Audio203481", new String[] {"Sporophila", "Cantos", "2019"});
		TAG_ROWS.put("Audio203485", new String[] {"Sporophila", "Cantos", "2019"});
		FAILED_LOOKUP_SHOWS_TITLE.add("Audio203485");
		TAG_ROWS.put("Audio203498", new String[] {"Sporophila", "Cantos", "2019"});
		FAILED_LOOKUP_TOAST.put("Audio203498", (context, item) -> context.getString(R.string.could_not_open_local_file, item.title));
		TAG_ROWS.put("Audio203502", new String[] {"Sporophila", "Cantos", "2019"});
		FAILED_LOOKUP_SHOWS_TITLE.add("Audio203502");
		TAG_ROWS.put("Audio203503", new String[] {"Sporophila", "Cantos", null});
		FAILED_LOOKUP_SHOWS_TITLE.add("Audio203503");
		TAG_ROWS.put("Audio203505", new String[] {"Sporophila", "Cantos", "2019"});
		FAILED_LOOKUP_SHOWS_TITLE.add("Audio203505");
		TAG_ROWS.put("Audio203507", new String[] {"Sporophila", "Cantos", "2019"});
		TAG_ROWS.put("Audio203508", new String[] {"Sporophila", "Cantos", "2019"});
		FAILED_LOOKUP_SHOWS_TITLE.add("Audio203508");
		TAG_ROWS.put("Audio203510", new String[] {"Sporophila", "Cantos", "2019"});
		FAILED_LOOKUP_SHOWS_TITLE.add("Audio203510");
		TAG_ROWS.put("Audio203522", new String[] {"Sporophila", "Cantos", "2019"});
		FAILED_LOOKUP_SHOWS_TITLE.add("Audio203522");
		TAG_ROWS.put("Audio203528", new String[] {"Sporophila", "Cantos", "2019"});
		FAILED_LOOKUP_SHOWS_TITLE.add("Audio203528");
		TAG_ROWS.put("Audio203533", new String[] {"Sporophila", "Cantos", "2019"});
		FAILED_LOOKUP_SHOWS_TITLE.add("Audio203533");
		TAG_ROWS.put("Audio203544", new String[] {"Sporophila", "Cantos", "2019"});
		TAG_ROWS.put("Audio203571", new String[] {"Sporophila", "Cantos", "2019"});
		FAILED_LOOKUP_TOAST.put("Audio203571", (context, item) -> context.getString(R.string.could_not_get_track_info, item.uri));
		TAG_ROWS.put("Audio203575", new String[] {"Sporophila", "Cantos", null});
		FAILED_LOOKUP_SHOWS_TITLE.add("Audio203575");
		TAG_ROWS.put("Audio203579", new String[] {"Sporophila", "Cantos", "2019"});
		FAILED_LOOKUP_TOAST.put("Audio203579", (context, item) -> context.getString(R.string.error_could_not_get_selected_item));
	}

	private final String name;
	private Class<? extends Activity> type;
	private String folder;
	private String[] files;
	private String[] titles;
	private String[] descriptions;
	private String[] types;

	public PlaylistScreenTest(String name) {
		this.name = name;
	}

	private HttpServer server;
	private ServiceHost host;
	private ActivityController<? extends Activity> controller;
	private Activity screen;
	private AudioService player;

	/**
	 * Serves the playlists' remote entries at localhost:8080, as their arrays name them, and gives
	 * each screen's first sound tags.
	 */
	@Before
	public void setUp() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		type = Class.forName(Launcher.class.getPackage().getName() + "." + name).asSubclass(Activity.class);
		folder = name + "/playlist_678891_341420_" + name.substring(5) + "/";
		files = array("track_files");
		titles = array("track_titles");
		descriptions = array("track_descriptions");
		types = array("track_types");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
		serve("/remote.wav", "audio/wav", asset(folder + files[1]));
		serve("/7.html", "text/html", "<html><body>12,1,30,100,25,128,Tiziu at dawn</body></html>".getBytes("UTF-8"));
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
		host = new ServiceHost();
		player = host.service(AudioService.class);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private String[] array(String suffix) {
		Context app = RuntimeEnvironment.getApplication();
		return app.getResources().getStringArray(app.getResources().getIdentifier(name + "_" + suffix, "array", app.getPackageName()));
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

	/** The title a feed entry's item has: the packaged feed's, or the served one's. */
	private String feedItemTitle(int index) throws Exception {
		if (files[index].startsWith("http")) {
			return "Remote podcast song";
		}
		Matcher item = Pattern.compile("<item>\\s*<title>(.*?)</title>").matcher(new String(asset(folder + files[index]), "UTF-8"));
		assertTrue(item.find());
		return item.group(1);
	}

	/** Opens the screen from the launcher's list and lets its services run. */
	private void open() throws Exception {
		Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
		ListView list = launcher.findViewById(R.id.list);
		int position = Arrays.asList(launcher.getResources().getStringArray(R.array.playlist_screens)).indexOf(type.getName());
		assertEquals(launcher.getString(launcher.getResources().getIdentifier(name + "_activity_title", "string", launcher.getPackageName())),
				list.getAdapter().getItem(position));
		list.performItemClick(null, position, position);
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		controller = Robolectric.buildActivity(type, intent).setup();
		screen = controller.get();
		host.run();
	}

	/** The status the screen's own playlist manager reports, under the name that manager gives its getter. */
	private PlaylistStatus managerStatus() throws Exception {
		for (Method method : Class.forName(type.getName() + "_PlaylistManager").getDeclaredMethods()) {
			if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == PlaylistStatus.class) {
				method.setAccessible(true);
				return (PlaylistStatus) method.invoke(null, screen);
			}
		}
		throw new AssertionError("no status getter");
	}

	private int indexOfType(String trackType) {
		return Arrays.asList(types).indexOf(trackType);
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

	/** Waits for an info dialog other than the one given. */
	private Dialog infoDialog(Dialog previous) throws Exception {
		waitFor(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
		return ShadowDialog.getLatestDialog();
	}

	private String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private String text(Dialog dialog, int id) {
		return text(dialog.getWindow().getDecorView(), id);
	}

	@Test
	public void openingFromTheLauncherLoadsExpandsSavesListsAndPlaysTheFirstTrack() throws Exception {
		open();

		RecyclerView recycler = screen.findViewById(R.id.recycler);
		assertEquals(files.length, recycler.getAdapter().getItemCount());
		for (int i = 0; i < files.length; i++) {
			assertEquals(types[i].equals("feed") ? feedItemTitle(i) : titles[i], text(row(i), R.id.row_title));
		}
		assertEquals(PlaylistStatus.SAVED, managerStatus());
		assertTrue(screen.getFileStreamPath(name + "_playlist.json").exists());
		assertEquals(AudioService.PlaybackState.Playing, player.getState());
		assertEquals(0, player.getPlaylist().getCurrentIndex());
		assertEquals(titles[0], text(screen.getWindow().getDecorView(), R.id.track_title));
	}

	@Test
	public void rowsAndControlsDriveThePlayerAndTheBarFollowsIt() throws Exception {
		open();
		row(1).performClick();
		host.run();
		assertEquals(1, player.getPlaylist().getCurrentIndex());
		assertEquals(titles[1], text(screen.getWindow().getDecorView(), R.id.track_title));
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
		controller = Robolectric.buildActivity(type, new Intent(screen, type)).setup();
		screen = controller.get();
		host.run();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getPlaylist().shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
	}

	@Test
	public void trackInfoShowsAnAssetsTitleTagsAndDescriptionAndALiveStreamsStatusPage() throws Exception {
		open();
		contextMenu(0, 6);
		Dialog info = infoDialog(null);
		assertEquals(titles[0], text(info, R.id.title_text));
		String[] tags = TAG_ROWS.containsKey(name) ? TAG_ROWS.get(name) : new String[3];
		int[][] rows = {{R.id.artist_text, R.id.artist_heading}, {R.id.album_text, R.id.album_heading}, {R.id.year_text, R.id.year_heading}};
		for (int i = 0; i < rows.length; i++) {
			assertEquals(tags[i] == null ? View.GONE : View.VISIBLE, info.findViewById(rows[i][0]).getVisibility());
			assertEquals(tags[i] == null ? View.GONE : View.VISIBLE, info.findViewById(rows[i][1]).getVisibility());
			if (tags[i] != null) {
				assertEquals(tags[i], text(info, rows[i][0]));
			}
		}
		assertEquals(descriptions[0], text(info, R.id.description_text));
		info.dismiss();
		screen.removeDialog(2);

		int live = indexOfType("live");
		contextMenu(live, 6);
		Dialog stream = infoDialog(info);
		assertEquals(titles[live] + "\n\nTiziu at dawn", text(stream, R.id.title_text));
		assertEquals("Server is online\nListeners: 12 of 25\nPeak listeners: 30\nMaximum listeners: 100\nBitrate: 128 kbps",
				text(stream, R.id.shoutcast_text));
	}

	@Test
	public void shareFromTheMenuAndFromARowSendsTheListeningText() throws Exception {
		open();
		menu(R.id.share);
		Intent shared = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertEquals("Listening to " + titles[0], shared.getStringExtra(Intent.EXTRA_TEXT));

		int live = indexOfType("live");
		contextMenu(live, 4);
		shared = shadowOf(screen).getNextStartedActivity();
		assertEquals("Listening to " + titles[live] + " " + files[live], shared.getStringExtra(Intent.EXTRA_TEXT));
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
		assertEquals(PlaylistStatus.SAVED, managerStatus());
		assertEquals(files.length, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());

		menu(R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

		menu(android.R.id.home);
		assertEquals(Launcher.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void anItemThatCannotBeOpenedEndsTheTrackInfoLookupAndTheScreenGoesOn() throws Exception {
		open();
		AudioItem item = player.getPlaylist().getItem(1);
		item.uri = "missing.wav";
		int toasts = ShadowToast.shownToastCount();
		contextMenu(1, 6);
		Dialog shown = null;
		if (FAILED_LOOKUP_SHOWS_TITLE.contains(name)) {
			shown = infoDialog(null);
			assertEquals(titles[1], text(shown, R.id.title_text));
			assertEquals(descriptions[1], text(shown, R.id.description_text));
			shown.dismiss();
			screen.removeDialog(2);
		} else {
			// no info dialog follows, and only the screen's own toast, if any
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				assertTrue(dialog instanceof android.app.ProgressDialog);
			}
			if (FAILED_LOOKUP_TOAST.containsKey(name)) {
				assertEquals(FAILED_LOOKUP_TOAST.get(name).apply(screen, item), ShadowToast.getTextOfLatestToast());
			} else {
				assertEquals(toasts, ShadowToast.shownToastCount());
			}
		}

		// the lookup has ended: the next one runs
		contextMenu(0, 6);
		assertEquals(titles[0], text(infoDialog(shown), R.id.title_text));

		row(0).performClick();
		host.run();
		assertEquals(AudioService.PlaybackState.Playing, player.getState());
	}
}
