/*
 * Exercises Playlist through its builder, its navigation and its JSON loader under Robolectric.
 * Most tests build a playlist with addTracks, whose four arrays run in parallel as uri, title,
 * description and type, then drive advance, previous and setCurrentIndex and assert the resulting
 * index. The loader tests save to and load from the app's files directory. The expansion tests
 * start a loopback HttpServer whose feeds turn each "feed" track into that feed's items. The
 * server and the latch that holds its slow endpoint belong to each test and are released in
 * tearDown.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * Folder key given to the builders; the asset tracks of the expansion test resolve under it.
	 */
	private static final String FOLDER = "Audio203432/playlist_678891_341420_203432";
	/**
	 * An RSS feed with two items: the first enclosure is an absolute http url and the second a
	 * bare file name, which the expansion test expects to become an asset track.
	 */
	private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Channel</title>"
			+ "<item><title>Served 1</title><description>D1</description><enclosure url=\"http://127.0.0.1/a.wav\"/></item>"
			+ "<item><title>Served 2</title><description>D2</description><enclosure url=\"second.wav\"/></item>"
			+ "</channel></rss>";

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Holds the /slow.xml handler. It is counted down only in tearDown, so a fetch of that
	 * endpoint blocks until the test ends or ten seconds pass.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;

	@After
	public void tearDown() {
		// Releases any handler still waiting in /slow.xml before the server is stopped.
		release.countDown();
		if (server != null) {
			server.stop(0);
		}
	}

	private Playlist build(Playlist.ShuffleMode shuffleMode, Playlist.RepeatMode repeatMode, String... types) {
		String[] files = new String[types.length];
		String[] titles = new String[types.length];
		for (int i = 0; i < types.length; i++) {
			files[i] = "http://127.0.0.1/" + i;
			titles[i] = "Track " + i;
		}
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context, "list", FOLDER);
		builder.shuffleMode = shuffleMode;
		builder.repeatMode = repeatMode;
		return builder.addTracks(files, titles, titles, types).build();
	}

	private String serve() throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/feed.xml", exchange -> {
			byte[] body = FEED.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		// Sends no response: it waits on release and then closes the exchange, so a client stays
		// blocked while the latch is up.
		server.createContext("/slow.xml", exchange -> {
			try {
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@Test
	public void screenBuildsPlaylistFromItsArraysInOrder() {
		// Built with only a context and then given its key, which the playlist exposes as its
		// folder. Before any advance the current index is -1. A "live" track is live but not
		// downloadable, while a "remote" http track is downloadable.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		builder.key = FOLDER;
		Playlist playlist = builder.addTracks(new String[]{"first.wav", "http://127.0.0.1/remote.wav", "http://127.0.0.1/live"},
				new String[]{"One", "Two", "Three"}, new String[]{"D1", "D2", "D3"}, new String[]{"asset", "remote", "live"}).build();

		assertEquals(3, playlist.size());
		assertEquals(FOLDER, playlist.folder);
		assertEquals(-1, playlist.getCurrentIndex());
		assertEquals("first.wav", playlist.getItem(0).uri);
		assertTrue(playlist.getItem(0).isAsset());
		assertEquals("Two", playlist.getItem(1).title);
		assertTrue(playlist.getItem(1).isDownloadable());
		assertEquals("D3", playlist.getItem(2).description);
		assertTrue(playlist.getItem(2).type.isLive());
		assertFalse(playlist.getItem(2).isDownloadable());
		assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
	}

	@Test
	public void sequentialNextAndPreviousFollowRepeatMode() {
		Playlist off = build(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF, "remote", "remote", "remote");
		// From index -1 the first manual advance lands on 0. With OFF, advancing past the last
		// track and going back from the first both leave the index unchanged.
		off.advance(Playlist.AdvanceMode.MANUAL);
		assertEquals(0, off.getCurrentIndex());
		off.setCurrentIndex(2);
		off.advance(Playlist.AdvanceMode.MANUAL);
		assertEquals("OFF keeps the last track", 2, off.getCurrentIndex());
		off.setCurrentIndex(0);
		off.previous();
		assertEquals("OFF keeps the first track", 0, off.getCurrentIndex());

		Playlist all = build(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS, "remote", "remote", "remote");
		all.setCurrentIndex(2);
		// ALL_TRACKS wraps both ways: 2 advances to 0, and 0 goes back to 2.
		all.advance(Playlist.AdvanceMode.AUTOMATIC);
		assertEquals(0, all.getCurrentIndex());
		all.previous();
		assertEquals(2, all.getCurrentIndex());

		Playlist one = build(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK, "remote", "remote", "remote");
		one.setCurrentIndex(1);
		// ONE_TRACK applies only to AUTOMATIC advances, which stay on 1; a MANUAL advance moves on
		// to 2.
		one.advance(Playlist.AdvanceMode.AUTOMATIC);
		assertEquals("a track that ends repeats", 1, one.getCurrentIndex());
		one.advance(Playlist.AdvanceMode.MANUAL);
		assertEquals("the user's next moves on", 2, one.getCurrentIndex());
	}

	@Test
	public void shuffledNextVisitsEveryTrackOnceThenStopsAndPreviousRetraces() {
		// Six manual advances must visit six distinct indexes, so each track plays once per
		// shuffle pass.
		Playlist playlist = build(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF, "remote", "remote", "remote", "remote", "remote", "remote");
		int[] visited = new int[playlist.size()];
		Set<Integer> seen = new HashSet<>();
		for (int i = 0; i < playlist.size(); i++) {
			playlist.advance(Playlist.AdvanceMode.MANUAL);
			visited[i] = playlist.getCurrentIndex();
			seen.add(visited[i]);
		}
		assertEquals(playlist.size(), seen.size());
		// With OFF, an automatic advance after the whole pass stays on the last visited track.
		playlist.advance(Playlist.AdvanceMode.AUTOMATIC);
		assertEquals(visited[visited.length - 1], playlist.getCurrentIndex());
		// Each previous steps back through the visit order, ending on visited[0].
		for (int i = visited.length - 2; i >= 0; i--) {
			playlist.previous();
			assertEquals(visited[i], playlist.getCurrentIndex());
		}
	}

	@Test
	public void loaderWritesAndReadsBackThePlaylistWithItsFileTime() throws Exception {
		// Mixed types and a non-default shuffle mode, repeat mode, index and className, so the
		// round trip checks each saved field.
		Playlist playlist = build(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS, "remote", "live", "asset");
		playlist.setCurrentIndex(1);
		playlist.className = "Screen";
		new Playlist.PlaylistLoader(playlist).save(context, "Audio_playlist.json");

		// A fresh loader. load reads the file and sets timestamp, expected here to be the file's
		// time, within a minute of now; read then builds the playlist from what was loaded.
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		long now = System.currentTimeMillis();
		loader.load(context, "Audio_playlist.json");
		assertFalse(loader.isCancelled() || loader.hasFailed());
		assertTrue(Math.abs(now - loader.timestamp) < 60000);
		Playlist read = loader.read(context);

		assertTrue(read.isSameAs(playlist));
		assertEquals(FOLDER, read.folder);
		assertEquals(1, read.getCurrentIndex());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
		assertEquals("Screen", read.className);
		assertTrue(read.getItem(1).type.isLive());
		// Three paired manual advances must land on the same indexes, which holds only if the
		// saved playlist kept its shuffle order.
		for (int i = 0; i < 3; i++) {
			playlist.advance(Playlist.AdvanceMode.MANUAL);
			read.advance(Playlist.AdvanceMode.MANUAL);
			assertEquals("the shuffle order is kept", playlist.getCurrentIndex(), read.getCurrentIndex());
		}

		File file = context.getFileStreamPath("Audio_playlist.json");
		// Backdates the file by two days (2 * 86400000 ms), so a new load must report a timestamp
		// more than one day old.
		assertTrue(file.setLastModified(now - 2 * 86400000L));
		loader = new Playlist.PlaylistLoader();
		loader.load(context, "Audio_playlist.json");
		assertTrue("older than a day: stale", now - loader.timestamp > 86400000L);
	}

	@Test
	public void loaderReportsMissingCorruptAndCancelledFiles() throws Exception {
		// A missing file makes load throw FileNotFoundException.
		try {
			new Playlist.PlaylistLoader().load(context, "missing.json");
			fail();
		} catch (FileNotFoundException expected) {
		}

		// Writes text that is not a playlist, so load cannot parse it and marks the loader failed.
		OutputStream out = new FileOutputStream(context.getFileStreamPath("corrupt.json"));
		out.write("not a playlist".getBytes("UTF-8"));
		out.close();
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "corrupt.json");
		assertTrue(loader.hasFailed());

		loader = new Playlist.PlaylistLoader();
		// With cancelMode CANCEL, the same unreadable file marks the loader cancelled instead of
		// failed.
		loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
		loader.load(context, "corrupt.json");
		assertTrue(loader.isCancelled());
		assertFalse(loader.hasFailed());
	}

	@Test
	public void expansionAddsTheItemsOfServedAndPackagedFeeds() throws Exception {
		String base = serve();
		// The app's Audio203432 type and file arrays must count as expandable.
		assertTrue(Playlist.isExpandable(context, R.array.Audio203432_track_types, R.array.Audio203432_track_files));

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context, "id", FOLDER);
		// The four tracks expand to four items. The asset stays, the served feed gives its two
		// items, the missing feed gives none, and the packaged feed.xml gives one. Feed items take
		// their title and description from the feed. The http enclosure is downloadable, and the
		// bare second.wav becomes an asset.
		Playlist playlist = builder.addTracks(
				new String[]{"first.wav", base + "/feed.xml", base + "/missing.xml", "feed.xml"},
				new String[]{"One", "Served", "Missing", "Packaged"},
				new String[]{"", "", "", ""},
				new String[]{"asset", "feed", "feed", "feed"}).build();

		assertEquals(4, playlist.size());
		assertEquals("first.wav", playlist.getUri(0));
		assertEquals("Served 1", playlist.getItem(1).title);
		assertEquals("D1", playlist.getItem(1).description);
		assertTrue(playlist.getItem(1).isDownloadable());
		assertEquals("second.wav", playlist.getUri(2));
		assertTrue(playlist.getItem(2).isAsset());
		assertEquals("Tiziu song 3", playlist.getItem(3).title);
		assertEquals("third.wav", playlist.getUri(3));
		// Once build returns, the builder is neither running nor pending, so expansion completes
		// inside build.
		assertFalse(builder.isRunning() || builder.isPending());
	}

	@Test
	public void expansionCancelledFromAnotherThreadStopsFetching() throws Exception {
		String base = serve();
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context, "id", FOLDER);
		// Waits until build has started, then 200 ms more so the request to /slow.xml is in
		// flight, before cancelling.
		Thread canceller = new Thread(() -> {
			while (!builder.isRunning()) {
				Thread.yield();
			}
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				return;
			}
			builder.cancel();
		});
		canceller.start();
		long start = System.currentTimeMillis();
		// build blocks on /slow.xml until the cancel; the assertions expect that even the asset
		// after the feed is left out.
		Playlist playlist = builder.addTracks(new String[]{base + "/slow.xml", "first.wav"}, new String[]{"Slow", "One"},
				new String[]{"", ""}, new String[]{"feed", "asset"}).build();
		canceller.join();

		assertTrue(builder.isCancelled());
		// Finishing within 5 s shows that cancel ends the fetch rather than waiting out the
		// handler's 10 s wait.
		assertTrue(System.currentTimeMillis() - start < 5000);
		assertEquals(0, playlist.size());
	}
}
