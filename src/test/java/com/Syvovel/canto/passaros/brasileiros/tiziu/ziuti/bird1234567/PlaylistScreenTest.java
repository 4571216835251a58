/*
 * Runs the shared playlist screen jobs once for each screen in the launcher's resource array,
 * passing the screen's simple class name to the base class. Each test opens the screen through the
 * launcher, then drives menus, rows, context menu groups and the bar, running the services after
 * each step. It checks the player, toasts, dialogs and started intents. Static tables record where
 * screens differ: which tag rows the info dialog shows and how a failed track info lookup ends. A
 * screen missing from a table gets hidden rows or a silent end.
 */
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
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import javax.xml.parsers.DocumentBuilderFactory;

/** The jobs of a playlist screen, through each screen the launcher lists, opened as a user opens it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistScreenTest extends PlaylistScreenTestBase {

	/**
	 * The screens of R.array.playlist_screens, read from its resource file, but Audio203436, which
	 * offers only some of these jobs (Audio203436Test).
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() throws Exception {
		List<Object[]> screens = new ArrayList<>();
		// The path is relative to the working directory, so the tests must run from the module
		// folder that holds src.
		NodeList arrays = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File("src/main/res/values/arrays.xml")).getElementsByTagName("string-array");
		for (int i = 0; i < arrays.getLength(); i++) {
			Element array = (Element) arrays.item(i);
			// Other string-arrays in the file are passed over; only playlist_screens names the
			// screens.
			if (array.getAttribute("name").equals("playlist_screens")) {
				NodeList items = array.getElementsByTagName("item");
				for (int j = 0; j < items.getLength(); j++) {
					String name = items.item(j).getTextContent().trim();
					// Entries are fully qualified class names, so matching the suffix excludes
					// that screen whatever its package.
					if (!name.endsWith(".Audio203436")) {
						// Keeps the part after the last dot, so "a.b.Audio203437" gives
						// "Audio203437", which also labels the run.
						screens.add(new Object[] {name.substring(name.lastIndexOf('.') + 1)});
					}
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
		// Row 0 carries artist, album and year tags from the base setUp; a null year here means
		// that screen hides the year row although the tag is set.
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
		// Audio203481, Audio203507 and Audio203544 are in neither failed-lookup table, so for them
		// the lookup must end with no info dialog and no new toast.
		TAG_ROWS.put("Audio203485", new String[] {"Sporophila", "Cantos", "2019"});
		FAILED_LOOKUP_SHOWS_TITLE.add("Audio203485");
		TAG_ROWS.put("Audio203498", new String[] {"Sporophila", "Cantos", "2019"});
		// The expected toast is built at test time from the screen and the failed item, because
		// this message embeds the item's title; Audio203571's embeds its uri and Audio203579's
		// embeds nothing.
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

	/**
	 * Receives the screen's simple class name from the parameterized runner.
	 */
	public PlaylistScreenTest(String name) {
		super(name);
	}

	@Test
	public void openingFromTheLauncherLoadsExpandsSavesListsAndPlaysTheFirstTrack() throws Exception {
		open();
		assertListedAndSaved();
		// Opening alone starts playback: the first track plays without any tap.
		assertEquals(AudioService.PlaybackState.Playing, player.getState());
		assertEquals(0, player.getPlaylist().getCurrentIndex());
		assertEquals(titles[0], text(screen.getWindow().getDecorView(), R.id.track_title));
	}

	@Test
	public void rowsAndControlsDriveThePlayerAndTheBarFollowsIt() throws Exception {
		open();
		playTheSecondRowAndDriveTheControls();

		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		// A fromUser change to progress 1000 seeks; the position is compared in whole seconds, so
		// a few milliseconds of drift still give 1.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
		host.run();
		assertEquals(1, player.getPosition() / 1000);
		// Both labels use minutes:seconds, so 1000 ms reads "0:01".
		assertEquals("0:01", text(screen.getWindow().getDecorView(), R.id.time_current));
		assertEquals("0:02", text(screen.getWindow().getDecorView(), R.id.time_total));

		menu(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, player.getState());
	}

	@Test
	public void shuffleAndRepeatModesAreToggledAndKeptAcrossARestart() throws Exception {
		open();
		// The shuffle indicator turns shuffle on and toasts; the menu entries then set the mode
		// directly.
		click(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getPlaylist().shuffleMode);
		menu(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getPlaylist().shuffleMode);
		menu(R.id.shuffle_mode_on);

		// Each click on the repeat indicator advances the mode and toasts it: current song, then
		// all songs, then off, so three clicks end at OFF.
		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.OFF, player.getRepeatMode());
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());

		// The screen is destroyed and rebuilt from a plain intent naming its class while the
		// player stays in host; shuffle and repeat must come back as SHUFFLE and ALL_TRACKS.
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
		// Context menu group 6 opens the track info dialog; row 0 is the sound the base setUp
		// tagged.
		contextMenu(0, 6);
		Dialog info = infoDialog(null);
		assertEquals(titles[0], text(info, R.id.title_text));
		// A screen missing from TAG_ROWS expects three nulls, so all three rows are hidden.
		String[] tags = TAG_ROWS.containsKey(name) ? TAG_ROWS.get(name) : new String[3];
		int[][] rows = {{R.id.artist_text, R.id.artist_heading}, {R.id.album_text, R.id.album_heading}, {R.id.year_text, R.id.year_heading}};
		for (int i = 0; i < rows.length; i++) {
			// A hidden row hides its heading too; both must be GONE or both VISIBLE.
			assertEquals(tags[i] == null ? View.GONE : View.VISIBLE, info.findViewById(rows[i][0]).getVisibility());
			assertEquals(tags[i] == null ? View.GONE : View.VISIBLE, info.findViewById(rows[i][1]).getVisibility());
			if (tags[i] != null) {
				assertEquals(tags[i], text(info, rows[i][0]));
			}
		}
		assertEquals(descriptions[0], text(info, R.id.description_text));
		info.dismiss();
		// Removing managed dialog 2 makes the screen build a new info dialog next time, which
		// infoDialog(info) needs, as it waits for a dialog other than this one.
		screen.removeDialog(2);

		int live = indexOfType("live");
		contextMenu(live, 6);
		// The expected text comes from the status page the base setUp serves.
		assertStreamStatus(infoDialog(info), live);
	}

	@Test
	public void shareFromTheMenuAndFromARowSendsTheListeningText() throws Exception {
		open();
		// The menu's share sends the current track, which is row 0 after opening.
		menu(R.id.share);
		Intent shared = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertEquals("Listening to " + titles[0], shared.getStringExtra(Intent.EXTRA_TEXT));

		int live = indexOfType("live");
		contextMenu(live, 4);
		shared = shadowOf(screen).getNextStartedActivity();
		// A row's share, group 4, adds the entry's file after its title.
		assertEquals("Listening to " + titles[live] + " " + files[live], shared.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** Settings.System.canWrite follows the app's WRITE_SETTINGS app op. */
	private void writeSettings(int mode) {
		shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE))
				.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), mode);
	}

	@Test
	public void alarmSoundIsSetThroughTheSettingsAndStoragePermissionSteps() throws Exception {
		// Registers a MediaStore provider and mounts external storage for the ringtone write; the
		// write-settings app op starts errored, so canWrite is false and the settings step comes
		// first.
		Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		open();
		writeSettings(AppOpsManager.MODE_ERRORED);
		// Context menu group 3 on row 1 starts setting the alarm sound.
		contextMenu(1, 3);

		// the write-settings step: the confirm dialog leads to the system screen
		android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run();
		ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		// Other activities may already have been started for a result, so entries are skipped
		// until request code 50, the settings request.
		while (started.requestCode != 50) {
			started = shadowOf(screen).getNextStartedActivityForResult();
		}
		Intent settings = started.intent;
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
		// Allowing the app op before the result arrives makes the screen's canWrite check pass
		// when it handles RESULT_OK.
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);

		// the storage step: the permission is asked for and granted
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Request code 3 with grant result 0, which is PackageManager.PERMISSION_GRANTED,
		// completes the storage step.
		screen.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
		host.run();

		// Only the alarm default is set; the notification default stays unset.
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void refreshExpandsAgainGoToCurrentTrackToastsAndUpReturnsToTheLauncher() throws Exception {
		open();
		menu(R.id.refresh);
		// A refresh expands the playlist again and saves it, with the same row count.
		assertEquals(PlaylistStatus.SAVED, managerStatus());
		assertEquals(files.length, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());

		menu(R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

		menu(android.R.id.home);
		// Up starts the launcher and finishes this screen.
		assertEquals(Launcher.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void anItemThatCannotBeOpenedEndsTheTrackInfoLookupAndTheScreenGoesOn() throws Exception {
		open();
		AudioItem item = player.getPlaylist().getItem(1);
		// Pointing row 1's item at a missing file makes its lookup fail; the toast count taken
		// next shows whether a toast follows.
		item.uri = "missing.wav";
		int toasts = ShadowToast.shownToastCount();
		contextMenu(1, 6);
		Dialog shown = null;
		// Screens in FAILED_LOOKUP_SHOWS_TITLE still show the info dialog, filled with the item's
		// title and description.
		if (FAILED_LOOKUP_SHOWS_TITLE.contains(name)) {
			shown = infoDialog(null);
			assertEquals(titles[1], text(shown, R.id.title_text));
			assertEquals(descriptions[1], text(shown, R.id.description_text));
			shown.dismiss();
			screen.removeDialog(2);
		} else {
			// no info dialog follows, and only the screen's own toast, if any
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				// Shown dialogs cover the whole test, so any info dialog shown for the failed item
				// fails this check.
				assertTrue(dialog instanceof android.app.ProgressDialog);
			}
			if (FAILED_LOOKUP_TOAST.containsKey(name)) {
				// Screens with a failed-lookup toast must show exactly the message built from the
				// item.
				assertEquals(FAILED_LOOKUP_TOAST.get(name).apply(screen, item), ShadowToast.getTextOfLatestToast());
			} else {
				assertEquals(toasts, ShadowToast.shownToastCount());
			}
		}

		// the lookup has ended: the next one runs
		contextMenu(0, 6);
		// shown is null on the paths without a dialog, and then infoDialog accepts the first info
		// dialog to appear.
		assertEquals(titles[0], text(infoDialog(shown), R.id.title_text));

		// A tapped row still plays, so the failure left the screen usable.
		row(0).performClick();
		host.run();
		assertEquals(AudioService.PlaybackState.Playing, player.getState());
	}
}
