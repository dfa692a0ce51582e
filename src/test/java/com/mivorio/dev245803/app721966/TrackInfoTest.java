/*
 * Runs LiveStreamInfoTask, MetadataLoader and RemoteTrackInfoFetcher with their background work
 * inline and logs each callback as one string in calls, so each test compares the full sequence of
 * results. Shoutcast statistics pages come from throwaway local HttpServers answering only
 * /7.html, all stopped after each test. Episode tags come from ShadowMediaMetadataRetriever
 * entries keyed by DataSource, so no real media is decoded.
 */
package com.mivorio.dev245803.app721966;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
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
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * One entry per callback, in the order the main looper delivered them.
     */
    private final List<String> calls = new ArrayList<String>();
    private final List<HttpServer> servers = new ArrayList<HttpServer>();

    private final LiveStreamInfoTask.LoadCallback callback = new LiveStreamInfoTask.LoadCallback() {
        @Override
        public void onLoaded(MediaInfo i) {
            // Empty results are recognised by identity with MediaInfo.empty(); other results log
            // the fields in a fixed order ending with the name.
            calls.add(i == MediaInfo.empty() ? "empty" : i.currentListeners + " " + i.status + " " + i.peakListeners
                    + " " + i.maxListeners + " " + i.uniqueListeners + " " + i.bitrate + " " + i.getName());
        }

        @Override
        public void onError(String url, int code) {
            calls.add(code + " " + url);
        }
    };

    private final MetadataListener listener = new MetadataListener() {
        @Override
        public void onMetadataExtracted(TrackInfo t) {
            // Empty tags are recognised by identity with TrackInfo.empty(); otherwise title,
            // artist, album and year are joined by "|".
            calls.add(t == TrackInfo.empty() ? "empty" : t.getName() + "|" + t.artist + "|" + t.album + "|" + t.year);
        }
    };

    @Before
    public void runTasksInline() {
        // doInBackground runs during execute, but results still reach the callbacks only when the
        // main looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable r) {
                r.run();
            }
        });
    }

    @After
    public void stopServers() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    /** Serves status and body at /7.html; returns a stream URL on that server. */
    private String stream(final int status, final String body) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] bytes = body.getBytes("UTF-8");
                exchange.sendResponseHeaders(status, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
        servers.add(server);
        // The stream path is /;stream.mp3, yet only /7.html is served, so statistics arrive only
        // if the task asks the same host for /7.html.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    private void live(String url) {
        new LiveStreamInfoTask(callback).execute(url);
        // Idling delivers the result posted by the inline background work.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void readsShoutcastStatistics() throws IOException {
        live(stream(200, "<html><body>12,1,40,100,9,128,Band - Song, live</body></html>"));
        // Shoutcast 1.x servers send a head part before the body.
        live(stream(200, "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>3,0,5,32,2,64,Old</body></html>"));
        // Fields arrive as current, status, peak, max, unique listeners and bitrate; the name
        // keeps any commas after the sixth field, as in "Band - Song, live".
        assertEquals("[12 1 40 100 9 128 Band - Song, live, 3 0 5 32 2 64 Old]", calls.toString());
    }

    @Test
    public void reportsBadPagesHttpAndNetworkErrorsWithTheStreamUrl() throws IOException {
        String notShoutcast = stream(200, "<html><body>Not a server</body></html>");
        String httpError = stream(404, "gone");
        String refused = stream(200, "");
        // The third server is stopped before use, so its URL gets a refused connection.
        servers.get(2).stop(0);
        live(notShoutcast);
        live(httpError);
        live(refused);
        live("no url");
        // Each error callback is followed by an empty onLoaded: -1 for a page without statistics,
        // -3 for an HTTP error, -2 for a failed connection or a malformed URL.
        assertEquals("[-1 " + notShoutcast + ", empty, -3 " + httpError + ", empty, -2 " + refused + ", empty, "
                + "-2 no url, empty]", calls.toString());
    }

    @Test
    public void readsBundledEpisodeTagsThroughMetadataLoader() throws IOException {
        File file = File.createTempFile("episode", ".mp3");
        // An empty file is enough, because the shadow answers from metadata registered for the
        // descriptor, not from the file's bytes.
        new FileOutputStream(file).close();
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 0);
        // Same descriptor, offset 0 and length 0 as afd, so this key matches the source
        // MetadataLoader opens.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 0, 0);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Ep 1");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Host");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Show");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2014");
        new MetadataLoader(listener).execute(afd);
        shadowOf(getMainLooper()).idle();
        assertEquals("[Ep 1|Host|Show|2014]", calls.toString());
    }

    @Test
    public void readsRemoteEpisodeTagsAndFallsBackToEmpty() {
        // The URL only keys the shadow's metadata; no connection is made to it.
        String url = "http://127.0.0.1:1/ep2.mp3";
        DataSource source = DataSource.toDataSource(url, Collections.<String, String>emptyMap());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Ep 2");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Guest");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Host");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/bad.mp3"),
                new IllegalArgumentException("unreadable"));
        new RemoteTrackInfoFetcher(listener).execute(url);
        new RemoteTrackInfoFetcher(listener).execute("/sdcard/bad.mp3");
        shadowOf(getMainLooper()).idle();
        // The artist comes from ARTIST, not ALBUMARTIST; album and year are unset and log as
        // empty; the unreadable path gives the empty result.
        assertEquals("[Ep 2|Guest||, empty]", calls.toString());
    }

    @Test
    public void cancelledTasksDeliverNothing() throws IOException {
        LiveStreamInfoTask live = new LiveStreamInfoTask(callback);
        live.execute(stream(200, "<html><body>1,1,1,1,1,1,x</body></html>"));
        RemoteTrackInfoFetcher remote = new RemoteTrackInfoFetcher(listener);
        remote.execute("http://127.0.0.1:1/ep.mp3");
        // The background work has already run inline, but the result is not yet delivered, so
        // AsyncTask calls onCancelled instead and neither listener sees anything.
        live.cancel(true);
        remote.cancel(true);
        shadowOf(getMainLooper()).idle();
        assertEquals("[]", calls.toString());
    }
}
