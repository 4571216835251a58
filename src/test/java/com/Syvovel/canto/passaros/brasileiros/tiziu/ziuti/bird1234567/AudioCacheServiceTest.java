/*
 * Runs Robolectric tests that drive AudioCacheService through onStartCommand with the intents the
 * screens send. Work that the service hands to another service, such as FileDownloader or the save
 * and load jobs, is run by runStartedService from the next started-service intent. Results are
 * checked in two ways: the broadcasts gathered by the receiver registered in setUp and found by
 * await, and the service's own state read through getItem, getStatus, getPath and isCached. A
 * local HttpServer serves SOUND for the download cases.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioCacheService driven by the intents the screens send; the services it starts are run as
 * the system would run them, and its broadcasts are caught by a receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String PREFIX = "com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.";
    /**
     * The thirteen bytes served as the sound; downloads must store them byte for byte.
     */
    private static final byte[] SOUND = {'I', 'D', '3', 4, 0, 0, 0, 0, 0, 0, 1, 2, 3};

    private final List<Intent> received = new ArrayList<>();
    private Application app;
    private AudioCacheService service;
    private HttpServer server;

    @Before
    public void setUp() {
        // Marks shared storage as mounted for the service and the tests that write cache files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // One filter covers all six broadcast actions, so every test can wait on any of them.
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + action);
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        // create() runs onCreate; later requests go straight to onStartCommand.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void stopServer() {
        // Tests that only use cachedFile never start a server.
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void downloadStoresTheFileInTheCache() throws Exception {
        // The %20 in the name checks that an encoded URL still maps to one cache file.
        String url = serve("audio/mpeg") + "/dawn%20song.mp3";
        // The AUTOPLAY extra must come back unchanged on the DOWNLOADED broadcast.
        service.onStartCommand(request("DOWNLOAD", url).putExtra(PREFIX + "extra.AUTOPLAY", true), 0, 1);
        // The DOWNLOAD request only starts another service; running it performs the fetch.
        runStartedService();
        Intent downloaded = await("DOWNLOADED");

        String path = service.getPath(url);
        assertEquals(path, downloaded.getStringExtra(PREFIX + "extra.TO_PATH"));
        assertTrue(downloaded.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
        // The cache directory must hold exactly the one downloaded file.
        assertArrayEquals(new String[] {new File(path).getName()}, new File(service.getDirectory()).list());
        assertArrayEquals(SOUND, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.getItem(url).complete);
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(url).state);
    }

    @Test
    public void downloadOfACachedFileReportsItInCacheUntilTheFileIsGone() throws Exception {
        // Port 1 is never served here, so this case passes only if no fetch is attempted.
        String url = "http://127.0.0.1:1/tiziu.mp3";
        File file = cachedFile(url);
        service.onStartCommand(request("DOWNLOAD", url), 0, 1);
        Intent inCache = await("ALREADY_IN_CACHE");
        assertEquals(file.getPath(), inCache.getStringExtra(PREFIX + "extra.TO_PATH"));
        assertEquals(CacheItem.CacheState.READY, service.getStatus(url));
        // A cached URL starts no service at all.
        assertNull(shadowOf(app).getNextStartedService());

        // Still marked complete, but the file is gone: it is downloaded again.
        assertTrue(file.delete());
        service.onStartCommand(request("DOWNLOAD", url), 0, 1);
        // With the file gone, the request queues a FileDownloader run instead of reporting a cache
        // hit.
        assertEquals(FileDownloader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(CacheItem.CacheState.QUEUED, service.getStatus(url));
    }

    @Test
    public void htmlAnswerIsRefused() throws Exception {
        String url = serve("text/html; charset=UTF-8") + "/song.mp3";
        service.onStartCommand(request("DOWNLOAD", url), 0, 1);
        runStartedService();
        Intent error = await("ERROR");

        // The refusal message names the content type, and the FILE extra names the URL.
        assertTrue(error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(url, error.getStringExtra(PREFIX + "extra.FILE"));
        assertEquals(CacheItem.CacheState.ERROR, service.getStatus(url));
        assertFalse(service.isCached(url));
        // No partial file may be left behind after a refused answer.
        assertEquals(0, new File(service.getDirectory()).list().length);
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String url = "http://127.0.0.1:1/tiziu.mp3";
        File file = cachedFile(url);
        service.onStartCommand(request("DELETE", url), 0, 1);
        Intent deleted = await("DELETED");

        assertEquals(file.getPath(), deleted.getStringExtra(PREFIX + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
        // Deleting the file sets the status back to READY rather than ERROR.
        assertEquals(CacheItem.CacheState.READY, service.getStatus(url));
    }

    @Test
    public void savedIndexLoadsBack() throws Exception {
        String done = "http://127.0.0.1:1/done.mp3";
        String queued = "http://127.0.0.1:1/queued.mp3";
        // One entry is recorded as complete with a path; the other is only queued, so both kinds
        // go through the save.
        service.setItem(done, 7, CacheItem.CacheState.DOWNLOADED);
        service.setPath(done, service.getTempPath(done));
        service.setComplete(done, true);
        service.setStatus(queued, CacheItem.CacheState.QUEUED);
        service.onStartCommand(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE")
                .putExtra(PREFIX + "extra.FILENAME", "Audio203432_cache.dat"), 0, 2);
        runStartedService();
        await("SAVED");

        // A fresh service instance, so anything it reports can only come from the loaded file.
        AudioCacheService loaded = Robolectric.buildService(AudioCacheService.class).create().get();
        loaded.onStartCommand(new Intent(PREFIX + "AudioCache.action.LOAD_CACHE")
                .putExtra(PREFIX + "extra.FILENAME", "Audio203432_cache.dat"), 0, 1);
        runStartedService();
        await("LOADED");

        // Each field must match what the saving service held, for both the complete entry and the
        // queued one.
        for (String url : new String[] {done, queued}) {
            assertEquals(service.getItem(url).state, loaded.getItem(url).state);
            assertEquals(service.getItem(url).complete, loaded.getItem(url).complete);
            assertEquals(service.getItem(url).size, loaded.getItem(url).size);
            assertEquals(service.getPath(url), loaded.getPath(url));
        }
        assertTrue(loaded.isCached(done));
        // A URL never recorded must not be reported as available after loading.
        assertFalse(loaded.isAvailable("http://127.0.0.1:1/other.mp3"));
    }

    // Serves SOUND with the given content type for every path
    private String serve(final String contentType) throws Exception {
        // Port 0 lets the system choose a free port, which the returned URL carries.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", contentType);
            // A fixed length equal to SOUND's size, so the client gets a Content-Length.
            exchange.sendResponseHeaders(200, SOUND.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SOUND);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    // A file in the cache, recorded as the complete download of url
    private File cachedFile(String url) throws Exception {
        // mkdirs must return true, so the cache directory must not exist yet; this helper can
        // therefore run only once per test.
        File file = new File(service.getTempPath(url));
        assertTrue(file.getParentFile().mkdirs());
        // An empty file is enough; only its presence and path matter.
        new FileOutputStream(file).close();
        service.setPath(url, file.getPath());
        service.setComplete(url, true);
        return file;
    }

    private Intent request(String action, String url) {
        return new Intent(PREFIX + "AudioCache.action." + action).putExtra(PREFIX + "extra.FROM_URI", url);
    }

    @SuppressWarnings("unchecked")
    private void runStartedService() throws Exception {
        Intent intent = shadowOf(app).getNextStartedService();
        // The class comes from the started intent's component name, so any service the code starts
        // can be run this way.
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        // Builds the service with that intent and delivers it through startCommand.
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    private Intent await(String action) throws InterruptedException {
        // At most 1000 rounds of 10 ms, about ten seconds; each round idles the main looper so
        // that pending broadcasts reach the receiver.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                // received is never cleared, so the first matching broadcast is returned every
                // time.
                if (intent.getAction().equals(PREFIX + "AudioCache.broadcast." + action)) {
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        // fail throws, so the return below it is never reached.
        fail("No " + action + " broadcast");
        return null;
    }
}
