/*
 * Calls the protected onHandleIntent of each podcast's playlist manager with LOAD, EXPAND, SAVE
 * and CANCEL intents. After each call it reads the broadcasts sent and the STATUS string the
 * manager keeps in its shared preferences. A local HttpServer started before each test answers
 * every feed fetch with the current reply text. The slow flag and the two latches let one test
 * hold a fetch open while it cancels. The tests take every manager from 29879 to 29888 through
 * load, expand and save, and check feed parsing, bad feeds, cancelling, and how fresh, stale,
 * absent and broken files are told apart.
 */
package com.mivorio.dev245803.app721966;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Drives the playlist managers with the intents a podcast screen sends. A local HttpServer acts as
 * the HTTP proxy, so the feeds named in the podcasts' track arrays are served from 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String P = "com.mivorio.dev245803.app721966.";
    /**
     * Two feed items: the first carries its own description, enclosure type, publication date and
     * duration; the second has only an enclosure and an item-level author.
     */
    private static final String ITEMS = "<item><title>One</title><description>First</description>"
            + "<enclosure url=\"http://media.example.com/1.mp3\" type=\"audio/mpeg\"/>"
            + "<pubDate>Tue, 02 Jan 2024 10:00:00 +0000</pubDate><itunes:duration>1:02:03</itunes:duration></item>"
            + "<item><title>Two</title><enclosure url=\"http://media.example.com/2.mp3\"/><itunes:author>Bob</itunes:author></item>";
    /**
     * Feed wrapper whose %s takes the items; in the expand test the first item gets the channel
     * author as its artist and the channel title as its album.
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:itunes="
            + "\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Test Cast</title>"
            + "<itunes:author>Ann</itunes:author><link>http://example.com/</link>%s</channel></rss>";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Opened by the first request, so the cancel test knows the feed fetch has begun before it
     * sends CANCEL.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Lets a slow request finish; stop() opens it so a held handler does not outlast the test.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Volatile because the server's pool threads read these fields while test threads change them;
     * a null reply makes the server answer 404.
     */
    private volatile String reply = String.format(FEED, ITEMS);
    private volatile boolean slow;
    private HttpServer server;
    private ProxySelector systemProxies;

    @Before
    public void serveFeeds() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requested.countDown();
            try {
                if (slow) {
                    release.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = reply == null ? new byte[0] : reply.getBytes("UTF-8");
            // A length of -1 tells HttpServer that no body follows, which covers both the 404 and
            // an empty reply; 0 would instead announce a chunked body.
            exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // A cached pool lets a request held by the slow flag run beside other requests instead of
        // blocking a single dispatcher thread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        systemProxies = PodcastScreens.routeAllThrough(server);
    }

    @After
    public void stop() {
        ProxySelector.setDefault(systemProxies);
        release.countDown();
        server.stop(0);
    }

    /** Runs one intent; returns the broadcasts it sent (last name part) and the stored status. */
    private String run(IntentService manager, int podcast, String action, Object... extras) throws Exception {
        Intent intent = new Intent(P + "Podcast" + podcast + ".PlaylistManager.action." + action);
        // Extras come as key, value pairs; a null value falls through to the String branch, and
        // any type other than the four handled fails the cast.
        for (int i = 0; i < extras.length; i += 2) {
            String key = P + "PlaylistManager.extra." + extras[i];
            Object value = extras[i + 1];
            if (value instanceof Integer) {
                intent.putExtra(key, (Integer) value);
            } else if (value instanceof Long) {
                intent.putExtra(key, (Long) value);
            } else if (value instanceof Boolean) {
                intent.putExtra(key, (Boolean) value);
            } else {
                intent.putExtra(key, (String) value);
            }
        }
        int before = shadowOf(app).getBroadcastIntents().size();
        // Reflection reaches the protected method and runs it on the calling thread, so the
        // handling has finished when invoke returns.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(manager, intent);
        StringBuilder sent = new StringBuilder();
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        for (Intent broadcast : broadcasts.subList(before, broadcasts.size())) {
            // The greedy pattern drops everything up to the last dot, leaving names such as
            // PLAYLIST_SAVED, each followed by a space that separates it from the status.
            sent.append(broadcast.getAction().replaceAll(".*\\.", "")).append(' ');
        }
        return sent + app.getSharedPreferences(P + "Podcast" + podcast + ".PlaylistManager", 0).getString("STATUS", "");
    }

    private Object[] expandExtras(int podcast, String fileName) {
        String[] kinds = { "files", "titles", "descriptions", "types" };
        // SAVE_AFTER_EXPANDING is true exactly when a file name is given; the zero resource ids
        // are overwritten by the loop below.
        Object[] extras = { "FILES_RES_ID", 0, "TITLES_RES_ID", 0, "DESCRIPTIONS_RES_ID", 0, "TRACK_TYPES_RES_ID", 0,
                "FILENAME", fileName, "SAVE_AFTER_EXPANDING", fileName != null };
        for (int i = 0; i < 4; i++) {
            extras[2 * i + 1] = app.getResources().getIdentifier("Podcast" + podcast + "_track_" + kinds[i], "array", app.getPackageName());
        }
        return extras;
    }

    /**
     * Built without addTracks, with only the id and activity class name set; saved files and
     * loaded playlists are checked against these values.
     */
    private static Playlist template(int podcast) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.id = "Podcast" + podcast + "/podcast_playlist_721966_245803_" + podcast;
        builder.activityClassName = P + "Podcast" + podcast + "_Episode";
        return builder.build();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void everyManagerLoadsExpandsAndSaves() throws Exception {
        // Each podcast's manager class is found by name and created as a service, and its playlist
        // file is seeded from the template before LOAD.
        for (int n = 29879; n <= 29888; n++) {
            IntentService manager = Robolectric.buildService(
                    (Class<IntentService>) Class.forName(P + "Podcast" + n + "_PlaylistManager")).create().get();
            String file = "Podcast" + n + "_playlist.json";
            new Playlist.PlaylistFile(template(n)).save(app, file);
            assertEquals("PLAYLIST_LOADED FRESH", run(manager, n, "LOAD", "FILENAME", file));
            // With a file name, EXPAND also saves, so two broadcast names come before the SAVED
            // status.
            assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED SAVED", run(manager, n, "EXPAND", expandExtras(n, file)));
            assertEquals("PLAYLIST_SAVED SAVED", run(manager, n, "SAVE", "FILENAME", file));
            Playlist.PlaylistFile saved = new Playlist.PlaylistFile();
            saved.load(app, file);
            Playlist playlist = saved.getPlaylist(app);
            assertEquals(template(n).id, playlist.id);
            // Podcasts with an even number have a feed track, expanded into its two episodes.
            assertEquals(n % 2 == 0 ? "Two" : "Live radio", playlist.getItem(playlist.size() - 1).title);
            assertEquals(n % 2 == 0 ? 6 : 4, playlist.size());
        }
    }

    @Test
    public void expandsTheFeedIntoEpisodesAndReportsBadFeeds() throws Exception {
        Podcast29880_PlaylistManager manager = Robolectric.buildService(Podcast29880_PlaylistManager.class).create().get();
        // The manager's playlist is static, so the test sets it directly and clears it again near
        // the end.
        Podcast29880_PlaylistManager.setPlaylist(template(29880));
        // Without a file name nothing is saved, so PLAYLIST_EXPANDED is the only broadcast and the
        // status is EXPANDED.
        assertEquals("PLAYLIST_EXPANDED EXPANDED", run(manager, 29880, "EXPAND", expandExtras(29880, null)));
        Playlist playlist = Podcast29880_PlaylistManager.getPlaylist();
        assertEquals("Podcast29880/podcast_playlist_721966_245803_29880", playlist.id);
        assertEquals("Test Cast", playlist.name);
        AudioItem one = playlist.getItem(4);
        // The duration 1:02:03 becomes 1*3600 + 2*60 + 3 = 3723, and the first item, having no
        // author of its own, takes the channel author as artist and the channel title as album.
        assertEquals("One|First|http://media.example.com/1.mp3|Ann|Test Cast|3723", one.title + "|" + one.description
                + "|" + one.uri + "|" + one.artist + "|" + one.album + "|" + one.duration);
        assertEquals(1704189600000L, DateParser.parse(one.date).getTime());
        assertEquals("Bob", playlist.getItem(5).artist);
        assertEquals(AudioItem.TrackType.ASSET, playlist.getItem(0).type);

        // Four failing replies: null makes the server answer 404, then an unclosed title element,
        // text that is not XML, and a well-formed feed with no items.
        String[] bad = { null, "<rss><channel><title>x</channel>", "plain text", String.format(FEED, "") };
        for (String feed : bad) {
            reply = feed;
            assertEquals("ERROR ERROR_EXPANDING", run(manager, 29880, "EXPAND", expandExtras(29880, null)));
        }
        assertEquals(playlist, Podcast29880_PlaylistManager.getPlaylist());
        Podcast29880_PlaylistManager.setPlaylist(null);
        assertEquals("ERROR ERROR_EXPANDING", run(manager, 29880, "EXPAND", expandExtras(29880, null)));
    }

    @Test
    public void cancelStopsAnExpandUnderWay() throws Exception {
        final Podcast29880_PlaylistManager manager = Robolectric.buildService(Podcast29880_PlaylistManager.class).create().get();
        Podcast29880_PlaylistManager.setPlaylist(template(29880));
        slow = true;
        final String[] result = new String[1];
        // The EXPAND runs on its own thread because onHandleIntent blocks while the slow server
        // holds the fetch, leaving this thread free to send CANCEL.
        Thread worker = new Thread(() -> {
            try {
                result[0] = run(manager, 29880, "EXPAND", expandExtras(29880, null));
            } catch (Exception e) {
                result[0] = e.toString();
            }
        });
        worker.start();
        requested.await(10, TimeUnit.SECONDS);
        // CANCEL goes through onStartCommand while the worker is still blocked in the fetch.
        manager.onStartCommand(new Intent(P + "Podcast29880.PlaylistManager.action.CANCEL"), 0, 1);
        worker.join(10000);
        assertEquals("ERROR CANCELLED_EXPANDING", result[0]);
        // The cancel also affects the next intent this manager handles: a LOAD afterwards reports
        // CANCELLED_LOADING.
        assertEquals("ERROR CANCELLED_LOADING", run(manager, 29880, "LOAD", "FILENAME", "Podcast29880_playlist.json"));
    }

    @Test
    public void loadTellsFreshStaleMissingAndBrokenFilesApart() throws Exception {
        Podcast29880_PlaylistManager manager = Robolectric.buildService(Podcast29880_PlaylistManager.class).create().get();
        String file = "Podcast29880_playlist.json";
        // Without a FILENAME extra, LOAD and SAVE report errors, while a name with no file behind
        // it reports NOT_FOUND.
        assertEquals("ERROR ERROR_LOADING", run(manager, 29880, "LOAD"));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", run(manager, 29880, "LOAD", "FILENAME", file));
        assertEquals("ERROR ERROR_SAVING", run(manager, 29880, "SAVE"));

        Playlist playlist = template(29880);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.playbackState = AudioService.PlaybackState.Playing;
        Podcast29880_PlaylistManager.setPlaylist(playlist);
        assertEquals("PLAYLIST_SAVED SAVED", run(manager, 29880, "SAVE", "FILENAME", file));
        Podcast29880_PlaylistManager.setPlaylist(null);
        assertEquals("PLAYLIST_LOADED FRESH", run(manager, 29880, "LOAD", "FILENAME", file));
        Playlist loaded = Podcast29880_PlaylistManager.getPlaylist();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        // Saved while it played, it loads as not playing: nothing plays after a restart.
        assertEquals(AudioService.PlaybackState.Stopped, loaded.playbackState);
        assertEquals("Podcast29880_Episode", loaded.classNameFragment);

        Playlist.PlaylistFile old = new Playlist.PlaylistFile(playlist);
        old.save(app, file);
        String json = new String(java.nio.file.Files.readAllBytes(app.getFileStreamPath(file).toPath()), "UTF-8");
        // The saved JSON's timestamp is moved back by 90000000 ms, that is 25 hours, through plain
        // text replacement, so the file must hold "timestamp": directly followed by the value.
        write(file, json.replace("\"timestamp\":" + old.timestamp, "\"timestamp\":" + (old.timestamp - 90000000L)));
        assertEquals("PLAYLIST_NOT_LOADED STALE", run(manager, 29880, "LOAD", "FILENAME", file));
        // The same file loads as FRESH when MAX_AGE_MILLISECS is 0, which is passed as a Long so
        // run() takes its Long branch.
        assertEquals("PLAYLIST_LOADED FRESH", run(manager, 29880, "LOAD", "FILENAME", file, "MAX_AGE_MILLISECS", 0L));
        // Cut-off JSON gives ERROR_LOADING rather than NOT_FOUND, because the file exists but
        // cannot be read as a playlist.
        write(file, "{\"items\":");
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", run(manager, 29880, "LOAD", "FILENAME", file));
    }

    private void write(String file, String text) throws IOException {
        try (OutputStream out = app.openFileOutput(file, 0)) {
            out.write(text.getBytes("UTF-8"));
        }
    }
}
