/*
 * Drives AudioCacheService against a local HttpServer that serves a fixed-size body, either in one
 * go or held halfway. setUp mounts storage, starts the server, reaches the service instance
 * through its binder, switches to a test cache file and runs the loader that switch starts.
 * Services the cache starts are not run by the framework: run() executes each queued intent on the
 * test thread and idles the main looper so the broadcasts arrive, while await() polls for work
 * done on other threads. Each test then checks cache states, files on disk and the last broadcast
 * of each action.
 */
package com.mivorio.dev245803.app721966;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.mivorio.dev245803.app721966.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of every action and extra name the cache broadcasts, so tests can write only the
     * short suffix.
     */
    private static final String P = "com.mivorio.dev245803.app721966.";
    /**
     * Body length in bytes; serve() sends it as two halves of 75000 so a download can be caught
     * mid-transfer.
     */
    private static final int SIZE = 150000;
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    /**
     * halfSent opens once any response has written its first half; release holds slow responses
     * until the test or tearDown counts it down.
     */
    private final CountDownLatch halfSent = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        // Downloads are refused unless external storage is mounted, as the last test shows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system choose a free port, which url() reads back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Paths with no context, such as /missing.mp3, get HttpServer's own 404 reply, which one
        // test relies on.
        server.createContext("/ep.mp3", ex -> serve(ex, "audio/mpeg", false));
        server.createContext("/slow.mp3", ex -> serve(ex, "audio/mpeg", true));
        server.createContext("/page", ex -> serve(ex, "text/html", false));
        server.start();
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        // onBind returns a ServiceBinder whose serviceRef holds the created service, so the cast
        // yields the same instance the binder hands out.
        cache = (AudioCacheService) ((ServiceBinder<?>) controller.get().onBind(new Intent())).serviceRef.get();
        // Switching starts a loader service; run() executes it so the LOADED broadcast for this
        // file exists before any test starts.
        cache.switchCacheFile("Test_cache.dat");
        run();
    }

    @After
    public void tearDown() {
        // Opening the latch first lets a slow handler still waiting on it finish its write instead
        // of blocking while the server stops.
        release.countDown();
        server.stop(0);
    }

    /**
     * The declared length is SIZE, so the client sees a complete body only after both halves. An
     * interrupt is rethrown as IOException because that is the only checked exception the handler
     * lambda may throw.
     */
    private void serve(HttpExchange ex, String type, boolean slow) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, SIZE);
        OutputStream out = ex.getResponseBody();
        out.write(new byte[SIZE / 2]);
        out.flush();
        halfSent.countDown();
        try {
            if (slow) {
                release.await();
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        out.write(new byte[SIZE / 2]);
        out.close();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Runs the services AudioCacheService started, as the system would, and delivers their broadcasts. */
    private void run() {
        shadowOf(Looper.getMainLooper()).idle();
        // Each pass takes one started-service intent, runs its onHandleIntent synchronously, then
        // idles the looper, which may queue further services; the loop ends when none is left. Any
        // component other than FileDownloader or AudioCacheSaver is run as AudioCacheLoader.
        for (Intent i; (i = app.getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            String name = i.getComponent().getClassName();
            if (name.equals(FileDownloader.class.getName())) {
                Robolectric.buildService(FileDownloader.class, i).create().get().onHandleIntent(i);
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                Robolectric.buildService(AudioCacheSaver.class, i).create().get().onHandleIntent(i);
            } else {
                Robolectric.buildService(AudioCacheLoader.class, i).create().get().onHandleIntent(i);
            }
        }
    }

    private void await(Callable<Boolean> done) throws Exception {
        // Polls up to 500 times 10 ms apart, about five seconds, idling the looper each time; the
        // final assertion turns a timeout into a failure.
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    /** The last broadcast of that action, or null. */
    private Intent sent(String action) {
        Intent last = null;
        for (Intent i : app.getBroadcastIntents()) {
            // Every match overwrites the previous one, so the latest broadcast of that action
            // wins.
            last = (P + action).equals(i.getAction()) ? i : last;
        }
        return last;
    }

    /**
     * The third download argument comes back as the AUTOPLAY extra. The state is QUEUED until
     * run() executes the downloader, and the last PROGRESS broadcast reports all SIZE bytes of
     * SIZE.
     */
    @Test
    public void downloadsEpisodeIntoCacheFolder() {
        String uri = url("/ep.mp3");
        assertTrue(cache.download(uri, false, true));
        assertEquals(CacheState.QUEUED, cache.getType(uri));
        run();
        File file = new File(cache.getString(uri));
        // The saved file sits directly in the folder that getName() returns.
        assertEquals(new File(cache.getName()), file.getParentFile());
        assertEquals(SIZE, file.length());
        assertEquals(CacheState.DOWNLOADED, cache.getType(uri));
        assertTrue(cache.getItem(uri).downloaded && cache.isDownloaded(uri));
        assertEquals(file.getPath(), sent("AudioCache.broadcast.DOWNLOADING").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(SIZE, sent("FileDownloader.broadcast.PROGRESS").getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(SIZE, sent("FileDownloader.broadcast.PROGRESS").getLongExtra(P + "extra.TOTAL_BYTES", 0));
        assertTrue(sent("AudioCache.broadcast.DOWNLOADED").getBooleanExtra(P + "extra.AUTOPLAY", false));
        assertEquals("DOWNLOADED", sent("AudioCache.broadcast.STATUS_CHANGE").getStringExtra(P + "extra.STATUS"));
    }

    /**
     * An HTML content type ends in ERROR with no file left behind, a path the server lacks ends in
     * an HTTP 404 error, and asking again for a finished download starts no service but broadcasts
     * ALREADY_IN_CACHE and leaves the item READY.
     */
    @Test
    public void refusesHtmlReportsHttpErrorsAndKnowsCachedFiles() {
        cache.download(url("/page"), false, false);
        run();
        assertEquals(CacheState.ERROR, cache.getType(url("/page")));
        assertEquals("Unacceptable content-type.", sent("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals(url("/page"), sent("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FROM_URI"));
        assertFalse(new File(cache.getString(url("/page"))).exists());
        cache.download(url("/missing.mp3"), false, false);
        run();
        assertEquals(CacheState.ERROR, cache.getType(url("/missing.mp3")));
        assertTrue(sent("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").startsWith("HTTP 404"));
        String uri = url("/ep.mp3");
        cache.download(uri, false, false);
        run();
        assertTrue(cache.download(uri, false, true));
        assertNull(app.peekNextStartedService());
        assertEquals(cache.getString(uri), sent("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(CacheState.READY, cache.getType(uri));
    }

    /**
     * Stops a transfer halfway: the held response keeps the download running while the cancel is
     * issued, and the file must be gone afterwards.
     */
    @Test
    public void cancelsRunningDownload() throws Exception {
        final String uri = url("/slow.mp3");
        cache.download(uri, false, false);
        // startCommand rather than run() lets the download work on the service's own worker
        // thread, leaving the test thread free to cancel it mid-transfer.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, app.getNextStartedService());
        downloader.create().startCommand(0, 1);
        // Waits until the first half is written so the download is really in progress before
        // cancelling.
        halfSent.await();
        await(() -> cache.getType(uri) == CacheState.DOWNLOADING);
        cache.cancelDownload(uri);
        // stopSelf() ends the service, so its worker never handles the queued cancel intent
        downloader.destroy();
        downloader.withIntent(app.getNextStartedService()).startCommand(0, 2);
        // Lets the held response send its second half so the cancelled download can wind down.
        release.countDown();
        // the second CANCELLED comes from the stopped download itself
        await(() -> app.getBroadcastIntents().stream().filter(i -> (P + "FileDownloader.broadcast.CANCELLED").equals(i.getAction())).count() == 2);
        assertEquals(CacheState.CANCELLED, cache.getType(uri));
        assertFalse(new File(cache.getString(uri)).exists());
        assertFalse(cache.isDownloaded(uri));
    }

    /**
     * Deleting a finished download broadcasts DELETED with the old path, removes the file and
     * returns the item to READY.
     */
    @Test
    public void deletesDownloadedFile() throws Exception {
        final String uri = url("/ep.mp3");
        cache.download(uri, false, false);
        run();
        String path = cache.getString(uri);
        assertTrue(cache.deleteCachedFile(uri));
        await(() -> sent("AudioCache.broadcast.DELETED") != null);
        assertEquals(path, sent("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertEquals(CacheState.READY, cache.getType(uri));
        assertFalse(cache.isDownloaded(uri));
    }

    /**
     * Switching files saves the current one first, as the SAVED broadcast carrying the old name
     * shows, and clears items held in memory. Switching back reloads the saved position, PAUSED
     * state and downloaded flag.
     */
    @Test
    public void savesCacheFileBeforeSwitchingAndLoadsItBack() {
        assertEquals("Test_cache.dat", sent("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
        String uri = url("/ep.mp3");
        cache.putIntAs(uri, 1234, CacheState.PAUSED);
        cache.putBoolean(uri, true);
        cache.switchCacheFile("Other_cache.dat");
        run();
        assertEquals("Test_cache.dat", sent("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
        assertFalse(cache.hasItem(uri));
        cache.switchCacheFile("Test_cache.dat");
        run();
        assertEquals("Other_cache.dat", sent("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
        assertEquals(CacheState.PAUSED, cache.getType(uri));
        assertEquals(1234, cache.getInt(uri));
        assertTrue(cache.isDownloaded(uri));
    }

    /**
     * An unknown uri reads position -1; putAs changes only the state, broadcasting it, and putInt
     * changes only the position.
     */
    @Test
    public void keepsPlayPosition() {
        String uri = url("/ep.mp3");
        assertEquals(-1, cache.getInt(uri));
        cache.putIntAs(uri, 5000, CacheState.PLAYING);
        cache.putAs(uri, CacheState.PAUSED);
        assertEquals(5000, cache.getInt(uri));
        assertEquals("PAUSED", sent("AudioCache.broadcast.STATUS_CHANGE").getStringExtra(P + "extra.STATUS"));
        cache.putInt(uri, 7000);
        assertEquals(7000, cache.getInt(uri));
        assertEquals(CacheState.PAUSED, cache.getType(uri));
    }

    /**
     * An empty uri is refused by download and delete, and unmounted storage refuses a download
     * without creating an item. Switching to the file already loaded starts nothing, and two
     * identical LOAD_CACHE commands start only one loader.
     */
    @Test
    public void refusesEmptyUriMissingStorageAndRepeatedLoads() {
        assertFalse(cache.download("", false, false));
        assertFalse(cache.deleteCachedFile(""));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(cache.download(url("/ep.mp3"), false, false));
        assertEquals(CacheState.NONE, cache.getType(url("/ep.mp3")));
        cache.switchCacheFile("Test_cache.dat");
        assertNull(app.peekNextStartedService());
        Intent load = new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "Other_cache.dat");
        cache.onStartCommand(load, 0, 1);
        cache.onStartCommand(load, 0, 2);
        assertNotNull(app.getNextStartedService());
        assertNull(app.getNextStartedService());
    }
}
