/*
 * Each test of a subclass runs once per podcast id, with its own local HttpServer that every HTTP
 * request of the app reaches through a replaced default ProxySelector. It also gets
 * AudioCacheService and AudioService instances whose binders are registered for bindService. The
 * app's started services are not run by Robolectric: run() takes each start off the queue and
 * calls onStartCommand, or onHandleIntent by reflection, on the test thread. Tests steer the
 * server through the shared fields stats, feed and hold, and read statsRequests. setUp must have
 * run before any helper, and tearDown restores the proxy selector and stops the server.
 */
package com.mivorio.dev245803.app721966;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs a podcast's screens from the home screen with its own data, its services bound and started as
 * the system would, and its remote episodes served by a local HTTP server (audio, Shoutcast /7.html, feeds).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public abstract class PodcastScreens {
    /**
     * Prefix from which class names, actions and extra keys are built by concatenation.
     */
    static final String P = "com.mivorio.dev245803.app721966.";
    /**
     * Length in bytes of every audio body; a held response sends 20000 bytes, waits, then sends
     * the other 20000.
     */
    static final int SIZE = 40000;

    /** The podcasts whose screens are built; each later podcast adds its row. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "Podcast{0}")
    public static Collection<Object[]> podcasts() {
        // Each id selects the classes Podcast<id>..., the resource arrays Podcast<id>_track_* and
        // the playlist manager that forgetPlaylist clears.
        return Arrays.asList(new Object[][] {{"29879"}, {"29880"}, {"29881"}, {"29882"}, {"29883"}, {"29884"}, {"29885"}, {"29886"}, {"29887"}, {"29888"}});
    }

    final String id;
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every intent run() has taken off the started-service queue, in order, including the ones it
     * skips; startedService searches this list.
     */
    final List<Intent> started = new ArrayList<Intent>();
    /**
     * Served for any path ending in /7.html; setting it to null makes those requests answer 404.
     */
    volatile String stats = "<html><body>12,1,40,100,9,128,Live song</body></html>";
    /**
     * Served for any path ending in .xml; null makes those requests answer 404.
     */
    volatile String feed = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Feed</title><item><title>Feed episode</title>"
            + "<enclosure url=\"http://media.example.com/feed-episode.mp3\" type=\"audio/mpeg\"/></item></channel></rss>";
    /**
     * Number of /7.html requests so far, incremented on the server's handler threads.
     */
    volatile int statsRequests;
    /**
     * While non-null, audio responses stop after their first half until it is counted down, and
     * run() leaves FileDownloader starts alone.
     */
    volatile CountDownLatch hold;
    /**
     * Counted down once by the first held response after flushing its first half; later awaits
     * return at once.
     */
    final CountDownLatch halfSent = new CountDownLatch(1);
    HttpServer server;
    /**
     * The selector that was in place before setUp, put back by tearDown.
     */
    ProxySelector proxies;
    ActivityController<? extends Activity> listScreen;
    AudioService audio;
    AudioCacheService cache;

    PodcastScreens(String id) {
        this.id = id;
    }

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTask background work runs on the calling thread, so results only wait for the main
        // looper to be idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every media source reports a 61000 ms duration with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(61000, 0));
        // Maps any file-descriptor data source to the one key "asset", so descriptor-backed
        // players get the same media info as the provider above.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Clears the manager's static playlist so state left by an earlier test does not carry
        // over.
        forgetPlaylist();
        // Port 0 lets the system choose a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // Paths ending in /7.html or .xml are text pages; any other path gets SIZE zero bytes
            // as audio/mpeg.
            boolean page = path.endsWith("/7.html") || path.endsWith(".xml");
            statsRequests += path.endsWith("/7.html") ? 1 : 0;
            String text = path.endsWith(".xml") ? feed : stats;
            // No body is sent for the 404: a length of -1 tells HttpServer there is none.
            if (page && text == null) {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            byte[] body = page ? text.getBytes("UTF-8") : new byte[SIZE];
            ex.getResponseHeaders().set("Content-Type", page ? "text/html" : "audio/mpeg");
            ex.sendResponseHeaders(200, body.length);
            OutputStream out = ex.getResponseBody();
            // Only audio bodies can be held; if hold is null, half covers the whole body and the
            // second write sends nothing.
            CountDownLatch wait = page ? null : hold;
            int half = wait == null ? body.length : body.length / 2;
            out.write(body, 0, half);
            if (wait != null) {
                out.flush();
                halfSent.countDown();
                try {
                    wait.await();
                } catch (InterruptedException e) {
                    // An interrupt while held becomes an IOException, which aborts this exchange.
                    throw new IOException(e);
                }
            }
            out.write(body, half, body.length - half);
            out.close();
        });
        // A cached pool lets a handler blocked on hold coexist with later requests, such as
        // statistics polls, on other threads.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // The feeds the podcasts' arrays name (http) come from the test server, as from a proxy.
        proxies = routeAllThrough(server);
        // The same service instances serve binds through bind() and starts through run().
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        bind(cache, new Intent(app, AudioCacheService.class), new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class));
        audio = Robolectric.buildService(AudioService.class).create().get();
        bind(audio, new Intent(P + "audio.action.START", null, app, AudioService.class), new Intent(P + "audio.action.PLAY", null, app, AudioService.class));
    }

    /** Sends every HTTP request of the app to the test server, as to a proxy; returns the selector it replaces. */
    static ProxySelector routeAllThrough(HttpServer server) {
        // With an HTTP proxy the request line carries the full URL, and getPath still yields the
        // original path, so the routing above works for any host.
        final Proxy proxy = new Proxy(Proxy.Type.HTTP, server.getAddress());
        ProxySelector previous = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Every URI, whatever its host or scheme, goes to the test server.
                return Collections.singletonList(proxy);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        // Returning the old selector lets tearDown restore it; leaving ours installed would send
        // later requests in this JVM to a stopped server.
        return previous;
    }

    /** Empties the static playlist slot of the podcast's manager, as a new process would find it. */
    void forgetPlaylist() throws Exception {
        // Any static method of Podcast<id>_PlaylistManager whose only parameter is a Playlist is
        // called with null; if there are several, each is.
        for (Method set : Class.forName(P + "Podcast" + id + "_PlaylistManager").getDeclaredMethods()) {
            if (Modifier.isStatic(set.getModifiers()) && Arrays.equals(set.getParameterTypes(), new Class<?>[] {Playlist.class})) {
                set.setAccessible(true); // the manager's own setter of its current playlist, whatever its name
                set.invoke(null, (Playlist) null);
            }
        }
    }

    @After
    public void tearDown() {
        // Releases a handler thread still blocked on a held response.
        if (hold != null) {
            hold.countDown();
        }
        ProxySelector.setDefault(proxies);
        server.stop(0);
    }

    private void bind(Service service, Intent... intents) {
        for (Intent intent : intents) {
            // Robolectric hands back this binder and component to a bindService call made with an
            // equal intent.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        }
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    Class<? extends Activity> screen(String suffix) throws ClassNotFoundException {
        return Class.forName(P + "Podcast" + id + suffix).asSubclass(Activity.class);
    }

    String[] array(String name) {
        // Looks the array up by name, for example id 29879 and "titles" give
        // Podcast29879_track_titles.
        return app.getResources().getStringArray(app.getResources().getIdentifier("Podcast" + id + "_track_" + name, "array", app.getPackageName()));
    }

    /** The episodes the list shows: the tracks of the arrays, a feed expanded into its episode. */
    List<String> titles() {
        List<String> titles = new ArrayList<String>(Arrays.asList(array("titles")));
        // Titles and types are matched by index, so a FEED row shows the single item title the
        // test feed holds instead of its own title.
        for (int i = 0; i < titles.size(); i++) {
            titles.set(i, "FEED".equals(array("types")[i]) ? "Feed episode" : titles.get(i));
        }
        return titles;
    }

    void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the services the app started, as the system would, until none is left; a held download is left to the test. */
    void run() throws Exception {
        // Runs posted work first so service starts it makes are already queued.
        idle(0);
        // Idles after each service so starts it triggered are queued before the next poll; the
        // loop ends when the queue is empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle(0)) {
            started.add(intent);
            String name = intent.getComponent().getClassName();
            if (intent.getAction() == null && name.equals(AudioCacheService.class.getName())) {
                // The bind intent carries no action and is still recorded in started.
                continue; // Robolectric records bindService intents too; AudioService binds this one
            } else if (name.equals(AudioService.class.getName())) {
                // The bound instances get each start directly, always with startId 1.
                audio.onStartCommand(intent, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.onStartCommand(intent, 0, 1);
            } else if (!name.equals(SetRingtoneService.class.getName()) && !(hold != null && name.equals(FileDownloader.class.getName()))) {
                // Any other service is built afresh and its onHandleIntent, which must be declared
                // on that exact class, is called synchronously.
                Service service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
                Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            }
        }
    }

    /** The last service start with that action or component name, run or not. */
    Intent startedService(String name) throws Exception {
        run();
        Intent last = null;
        for (Intent intent : started) {
            // A later match replaces an earlier one, so the most recent start whose action or
            // class name equals name wins; null if none does.
            last = name.equals(intent.getAction()) || name.equals(intent.getComponent().getClassName()) ? intent : last;
        }
        return last;
    }

    /** The last activity the screen started, or null. */
    static Intent startedActivity(Activity activity) {
        Intent last = null;
        // Drains the queue, so a second call sees only activities started since the first.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            last = intent;
        }
        return last;
    }

    /** Runs the download the app queued while the server holds it half sent. */
    ServiceController<FileDownloader> startHeldDownload() throws Exception {
        // Needs hold to be set beforehand, or run() would already have run the downloader without
        // pausing it.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, startedService(FileDownloader.class.getName()));
        downloader.create().startCommand(0, 1);
        // Blocks, with no timeout, until the server has flushed the first half, so the download is
        // mid-transfer when the test goes on.
        halfSent.await();
        return downloader;
    }

    /** Hands the cancel the app sent to the held download and lets the download end. */
    void cancelHeldDownload(ServiceController<FileDownloader> downloader) throws Exception {
        final AtomicInteger cancelled = new AtomicInteger();
        // Counts CANCELLED broadcasts of the default category from now on.
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.CANCELLED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                cancelled.incrementAndGet();
            }
        }, filter);
        // Delivers the cancel to the same downloader instance as a second start, startId 2.
        downloader.withIntent(startedService(P + "FileDownloader.action.CANCEL")).startCommand(0, 2);
        downloader.destroy(); // the downloader stopped itself; the system destroys it
        // Unblocks the server thread; clearing hold also makes later audio whole and lets run()
        // run FileDownloader again.
        hold.countDown();
        hold = null;
        // one CANCELLED from the request, one from the download it stopped
        await(() -> cancelled.get() == 2);
    }

    void await(Callable<Boolean> done) throws Exception {
        // Polls up to 500 times, 10 ms apart (about 5 seconds), idling the main looper each time
        // so broadcasts get delivered, then asserts the condition.
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            idle(0);
        }
        assertTrue(done.call());
    }

    /** Opens the podcast from the home screen; its remote episodes then point at the test server. */
    Activity openList() throws Exception {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        ListView podcasts = (ListView) home.findViewById(R.id.podcast_list);
        // The row position is the index of the podcast's class name in activity_000_classes, and
        // -1 if it is not there.
        int position = Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes)).indexOf(P + "Podcast" + id);
        podcasts.performItemClick(null, position, position);
        Intent intent = shadowOf(home).getNextStartedActivity();
        // Built from the intent the home screen started so the list gets its extras, and kept in
        // listScreen for tests to drive its lifecycle.
        listScreen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        Activity list = listScreen.setup().get();
        run();
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            adapter.getItem(i).uri = adapter.getItem(i).uri.replaceFirst("^https?://[^/]+", url(""));
        }
        return list;
    }

    /** Taps an episode of the list and opens the screen that starts. */
    Activity openEpisode(Activity list, int position) throws Exception {
        row(list, position).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        // The started intent is expected to name the class Podcast<id>_Episode.
        Activity episode = Robolectric.buildActivity(screen("_Episode"), intent).setup().get();
        run();
        return episode;
    }

    View row(Activity list, int position) {
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        // Scrolling and idling make the row's view holder exist; without it the lookup below
        // returns null.
        recycler.scrollToPosition(position);
        idle(0);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    String uri(Activity list, int position) {
        return ((PlaylistAdapter) ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter()).getItem(position).uri;
    }

    /** Long-presses an episode; the titles of its context menu. */
    List<String> menu(Activity list, int position) {
        row(list, position).performLongClick();
        idle(0);
        // Entries are read from the dialog's adapter, not from child views, so entries not laid
        // out are counted too.
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            titles.add(entries.getAdapter().getItem(i).toString());
        }
        return titles;
    }

    /** Long-presses an episode and picks that context menu entry. */
    void choose(Activity list, int position, String title) throws Exception {
        int index = menu(list, position).indexOf(title);
        // The message names the entry that was missing from the menu.
        assertTrue(title, index >= 0);
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        entries.performItemClick(entries.getChildAt(index), index, index);
        run();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        // Hidden or gone views give null, so tests can tell a hidden field from an empty one.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    /** Picks that options menu item if the screen shows it. */
    boolean option(Activity activity, int id) {
        MenuItem item = shadowOf(activity).getOptionsMenu().findItem(id);
        // A missing or hidden item gives false without being selected; otherwise the screen's
        // onOptionsItemSelected result is returned.
        boolean handled = item != null && item.isVisible() && activity.onOptionsItemSelected(item);
        idle(0);
        return handled;
    }
}
