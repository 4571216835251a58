/*
 * Runs Robolectric tests against the Audio203436 screen. Each test first calls open() and then
 * works the screen through helpers inherited from PlaylistScreenTestBase. It checks the dialogs,
 * toasts and started activities that Robolectric records. Some tests also stop or replace the base
 * class's HTTP server to control the live stream's status page.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/** The jobs Audio203436 offers, opened from the launcher as a user opens it. */
@RunWith(RobolectricTestRunner.class)
public class Audio203436Test extends PlaylistScreenTestBase {

	public Audio203436Test() {
		// The name handed to the base class selects the screen under test; every helper below acts
		// on the resulting screen.
		super("Audio203436");
	}

	@Test
	public void openingFromTheLauncherLoadsExpandsSavesAndListsThePlaylistAndUpReturns() throws Exception {
		open();
		assertListedAndSaved();

		menu(android.R.id.home);
		// Up from the home item must start the Launcher, read from the shadow's next started
		// activity.
		assertEquals(Launcher.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aTappedRowPlaysAndTheControlsDriveThePlayer() throws Exception {
		open();
		playTheSecondRowAndDriveTheControls();
	}

	@Test
	public void trackInfoShowsTheHelpersFieldsForAnAssetAndALiveStream() throws Exception {
		open();
		contextMenu(0, 6);
		Dialog info = infoDialog(null);
		assertEquals(titles[0], text(info, R.id.title_text));
		assertEquals("Sporophila", text(info, R.id.artist_text));
		assertEquals("Cantos", text(info, R.id.album_text));
		// The first asset's tags give no year and it is not a stream, so both rows stay hidden.
		assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		assertEquals(descriptions[0], text(info, R.id.description_text));
		info.dismiss();
		// Removing managed dialog 2 makes the next lookup build a new dialog instead of reusing
		// this one.
		screen.removeDialog(2);

		int live = indexOfType("live");
		contextMenu(live, 6);
		Dialog stream = infoDialog(info);
		assertStreamStatus(stream, live);
		assertEquals(View.GONE, stream.findViewById(R.id.artist_text).getVisibility());
		assertEquals(descriptions[live], text(stream, R.id.description_text));
	}

	@Test
	public void aStreamWhoseStatusPageFailedShowsItsTitleAndIsNotAskedAgain() throws Exception {
		open();
		// With the server stopped the status page cannot be fetched, yet the dialog still opens
		// with the playlist title.
		server.stop(0);
		int live = indexOfType("live");
		contextMenu(live, 6);
		Dialog info = infoDialog(null);
		assertEquals(titles[live], text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		info.dismiss();
		screen.removeDialog(2);

		AtomicInteger asked = new AtomicInteger();
		// A fresh server on the same address counts each status request and answers 500, so any
		// new fetch would be seen.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
		server.createContext("/7.html", exchange -> {
			asked.incrementAndGet();
			exchange.sendResponseHeaders(500, -1);
		});
		server.start();
		contextMenu(live, 6);
		Dialog again = infoDialog(info);
		assertEquals(titles[live], text(again, R.id.title_text));
		assertEquals(View.GONE, again.findViewById(R.id.shoutcast_text).getVisibility());
		// Zero requests shows that a stream whose status lookup failed is not asked again.
		assertEquals(0, asked.get());
	}

	@Test
	public void anItemThatCannotBeOpenedShowsUnableToGetTrackInfo() throws Exception {
		open();
		RecyclerView recycler = screen.findViewById(R.id.recycler);
		((AudioItem) ((AudioListAdapter) recycler.getAdapter()).getItem(1)).uri = "missing.wav";
		contextMenu(1, 6);
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		// Only progress dialogs may have been shown; no info dialog opens for the failed item.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertTrue(dialog instanceof android.app.ProgressDialog);
		}

		// the lookup has ended: the next one runs
		contextMenu(0, 6);
		// A later lookup still works, so the failed one did not leave the screen blocked.
		assertEquals(titles[0], text(infoDialog(null), R.id.title_text));
	}
}
