/*
 * Tests the track-info tasks under Robolectric: a loopback HTTP server serves a status page, or
 * tags are registered with the shadow media retriever, before a task is executed. The test
 * listeners append what they receive to the shared calls list. finish then waits for the task's
 * background work and drains the main looper, where the listener callbacks run. Each test with a
 * server stops it afterwards.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The track-info tasks, started as the screens start them, with listeners that record what they
 * are called with.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

	/**
	 * Shared by every listener: a success adds one info object, and an error adds the url and then
	 * the code.
	 */
	private final List<Object> calls = new ArrayList<>();
	/**
	 * Stays null in tests that never call serve.
	 */
	private HttpServer server;

	@After
	public void stopServer() {
		// Only tests that called serve have a server to stop.
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void statusPageArrivesAsTrackInfo2() throws Exception {
		String url = serve("<html><body>12,1,40,100,9,128,Tiziu, dawn song</body></html>", null);
		// The page sits at the server's root, whatever the stream's path.
		TrackInfo2 info = (TrackInfo2) finish(new TrackLoader(loadListener()).execute(url + "stream")).get(0);
		// All six counters and the title, commas included, are expected from the page's seven
		// comma-separated fields.
		assertEquals(Arrays.asList(12, 1, 40, 100, 9, 128, "Tiziu, dawn song"), Arrays.<Object>asList(info.currentListeners,
				info.online, info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate, info.getSongTitle()));
	}

	@Test
	public void failuresReportTheUrlAndCodeThenNoInfo() throws Exception {
		// Port 0 lets the system pick a free port; closing the socket right after leaves that port
		// with no listener, so the connection is refused.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		String closed = "http://127.0.0.1:" + socket.getLocalPort() + "/";
		socket.close();
		// With nothing listening, the loader is expected to report the url with code -1 and never
		// call onLoaded.
		assertEquals(Arrays.asList(closed, -1, null), finish(new TrackLoader(loadListener()).execute(closed)));
		// Cleared so the second check starts from an empty record.
		calls.clear();
		String malformed = serve("<html><body>Not found</body></html>", null);
		// A page without the comma fields is expected to yield code -3.
		assertEquals(Arrays.asList(malformed, -3, null), finish(new TrackLoader(loadListener()).execute(malformed)));
	}

	@Test
	public void assetTagsArriveAsTrackInfo() throws Exception {
		File sound = File.createTempFile("track", ".mp3");
		sound.deleteOnExit();
		// An empty file is enough, since the shadow retriever looks up tags by data source, not by
		// content.
		new FileOutputStream(sound).close();
		AssetFileDescriptor afd = new AssetFileDescriptor(
				ParcelFileDescriptor.open(sound, ParcelFileDescriptor.MODE_READ_ONLY), 0, sound.length());
		// Built from the same descriptor, offset and length the task receives, so the registered
		// tags match what the task asks for.
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sporophila");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Cantos");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Nature");
		TrackInfo info = (TrackInfo) finish(new AssetTrackInfoTask(infoListener()).execute(afd)).get(0);
		// Title stays null because no title tag was registered.
		assertEquals(Arrays.asList(null, "Sporophila", "Cantos", "2019", "Nature"),
				Arrays.asList(info.title, info.artist, info.album, info.year, info.genre));
	}

	@Test
	public void fileTagsReachAStreamListenerAsTrackInfo2() throws Exception {
		// Screens like Audio203432 hand the file task their stream listener.
		String url = "http://127.0.0.1/tiziu.mp3";
		// Tags for a URL source are keyed by the URL string itself.
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tiziu");
		TrackInfo2 info = (TrackInfo2) finish(new FileMetadataTask(loadListener()).execute(url)).get(0);
		assertEquals("Tiziu", info.getSongTitle());
	}

	@Test
	public void aTaskCancelledWhileLoadingCallsNothing() throws Exception {
		// Two latches form a handshake: the handler signals that the request has arrived, then
		// blocks until it is released.
		final CountDownLatch requested = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		String url = serve("<html><body>1,1,1,1,1,64,Song</body></html>", new Runnable() {
			@Override
			public void run() {
				requested.countDown();
				try {
					release.await();
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
		});
		ExecutorService executor = Executors.newSingleThreadExecutor();
		// Runs the background work on a real thread, so the test can wait for it to end.
		ShadowPausedAsyncTask.overrideExecutor(executor);
		TrackLoader loader = new TrackLoader(loadListener());
		loader.execute(url);
		assertTrue(requested.await(10, TimeUnit.SECONDS));
		// The cancel happens while the handler still holds the response, so the background work
		// cannot finish first.
		loader.cancel(true);
		release.countDown();
		executor.shutdown();
		// Waiting for termination guarantees the background work is over before the main looper is
		// drained.
		assertTrue(executor.awaitTermination(10, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(), calls);
	}

	private TrackLoader.LoadListener loadListener() {
		return new TrackLoader.LoadListener() {
			@Override
			public void onLoaded(TrackInfo2 info) {
				calls.add(info);
			}

			@Override
			public void onError(String url, int code) {
				calls.add(url);
				calls.add(code);
			}
		};
	}

	private TrackInfoListener infoListener() {
		return new TrackInfoListener() {
			@Override
			public void onTrackInfo(TrackInfo info) {
				calls.add(info);
			}
		};
	}

	/** Waits for the task's work, then runs the main thread's part, where the listener is called. */
	private List<Object> finish(AsyncTask<?, ?, ?> task) throws Exception {
		// Fails with a timeout after ten seconds; an exception thrown in the background comes back
		// wrapped in an ExecutionException.
		task.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		return calls;
	}

	/** Serves page at /7.html on loopback, after running before, and returns the server's root url. */
	private String serve(final String page, final Runnable before) throws IOException {
		// Port 0 picks a free port; a backlog of 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				if (before != null) {
					// Runs before any headers are sent, so the client waits on it.
					before.run();
				}
				byte[] body = page.getBytes("UTF-8");
				// The length is counted in UTF-8 bytes, not characters, so that multibyte text is
				// framed correctly.
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}
}
