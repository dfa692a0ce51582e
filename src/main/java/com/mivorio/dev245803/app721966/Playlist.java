package com.mivorio.dev245803.app721966;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A podcast's tracks with the current position and the repeat and shuffle modes. Built by a
 * PlaylistBuilder from the podcast's string arrays (expanding feed tracks into episodes), and
 * saved and loaded as JSON by a PlaylistFile. The id is the identity that survives reloading and
 * expanding.
 */
public class Playlist {

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum SourceType {
        MANUAL
    }

    public enum AdvanceTrigger {
        MANUAL
    }

    public String id;
    public String name;
    public String description;
    public String imageUrl;
    public String author;
    public String link;
    public String language;
    /** Sub-folder of assets that holds the playlist's ASSET tracks. */
    public String folder;
    /** Full class name of the podcast's episode screen, and its simple name. */
    public String ownerClassName;
    public String classNameFragment;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private final Random random = new Random();
    private int currentIndex = -1;

    /**
     * True when one of the tracks is a FEED, so the playlist has to be expanded by the podcast's
     * playlist manager instead of being built from the arrays directly.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayRes);
        String[] files = res.getStringArray(filesArrayRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.FEED.name().equals(types[i]) && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    /**
     * Index of this very item, or -1.
     */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    /**
     * Index of the first item with this uri, or -1.
     */
    public int indexOf(String uri) {
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * -1 when no track is current.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index outside the playlist makes no track current.
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return index >= 0 && index == currentIndex;
    }

    /**
     * Moves to the next track: ONE_TRACK stays on the current one, SHUFFLE picks another at random,
     * otherwise the following one, wrapping to the first under ALL_TRACKS and staying on the last
     * under OFF. With no current track the first (or, shuffling, any) becomes current.
     */
    public void advance(AdvanceTrigger trigger) {
        int size = items.size();
        if ((size == 0) || ((repeatMode == RepeatMode.ONE_TRACK) && (currentIndex >= 0))) {
            return;
        }
        if ((shuffleMode == ShuffleMode.SHUFFLE) && (size > 1)) {
            if (currentIndex < 0) {
                currentIndex = random.nextInt(size);
            } else {
                int next = random.nextInt(size - 1);
                currentIndex = next >= currentIndex ? next + 1 : next;
            }
        } else if (currentIndex + 1 < size) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        }
    }

    /**
     * Moves to the track before: ONE_TRACK stays on the current one, ALL_TRACKS wraps from the first
     * to the last, OFF stays on the first.
     */
    public void previous() {
        int size = items.size();
        if ((size == 0) || ((repeatMode == RepeatMode.ONE_TRACK) && (currentIndex >= 0))) {
            return;
        }
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = size - 1;
        } else {
            currentIndex = 0;
        }
    }

    /**
     * True only for this very playlist object.
     */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /**
     * True for a playlist with the same id, such as this one reloaded or expanded again.
     */
    public boolean isSamePlaylist(Playlist other) {
        return (other != null) && (id != null) && id.equals(other.id);
    }

    /**
     * Builds a playlist from track arrays: file names or addresses, titles, descriptions and track
     * types (AudioItem.TrackType names). Screens build directly from a podcast's array resources;
     * a playlist manager, on its worker thread, builds from an old playlist's id and name and has
     * build() fetch each FEED track's RSS feed and turn its items into episodes.
     */
    public static class PlaylistBuilder {

        private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";

        public String id;
        public String name;
        public String description;
        public String imageUrl;
        public String author;
        public String link;
        public String language;
        /** Full class name of the episode screen that plays the playlist. */
        public String activityClassName;
        public SourceType sourceType = SourceType.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<String[]> tracks = new ArrayList<String[]>();
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder addTracks(Context context, int filesArrayRes, int titlesArrayRes,
                int descriptionsArrayRes, int typesArrayRes) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesArrayRes), res.getStringArray(titlesArrayRes),
                    res.getStringArray(descriptionsArrayRes), res.getStringArray(typesArrayRes));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                tracks.add(new String[] { files[i], at(titles, i), at(descriptions, i), at(types, i) });
            }
            return this;
        }

        /**
         * Returns the playlist, or null when cancelled, when a feed cannot be fetched or read, or
         * when a feed has no episodes.
         */
        public Playlist build() {
            started = true;
            running = true;
            try {
                Playlist playlist = new Playlist();
                playlist.id = id;
                playlist.name = name;
                playlist.description = description;
                playlist.imageUrl = imageUrl;
                playlist.author = author;
                playlist.link = link;
                playlist.language = language;
                playlist.folder = (id != null) && (id.indexOf('/') > 0) ? id.substring(0, id.indexOf('/')) : null;
                playlist.ownerClassName = activityClassName;
                playlist.classNameFragment = activityClassName != null
                        ? activityClassName.substring(activityClassName.lastIndexOf('.') + 1) : null;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                for (String[] track : tracks) {
                    if (cancelled) {
                        return null;
                    }
                    AudioItem.TrackType type = AudioItem.TrackType.valueOf(track[3]);
                    if (type == AudioItem.TrackType.FEED) {
                        if (!fetchFeed(track[0], playlist)) {
                            return null;
                        }
                    } else {
                        AudioItem item = new AudioItem();
                        item.uri = track[0];
                        item.title = track[1];
                        item.description = track[2];
                        item.type = type;
                        playlist.items.add(item);
                    }
                }
                return cancelled ? null : playlist;
            } finally {
                running = false;
            }
        }

        /**
         * Also breaks off a feed download under way.
         */
        public void cancel() {
            cancelled = true;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        private static String at(String[] values, int index) {
            return (values != null) && (index < values.length) ? values[index] : null;
        }

        private boolean fetchFeed(String address, Playlist playlist) {
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(address).openConnection();
                connection = c;
                c.setConnectTimeout(15000);
                c.setReadTimeout(30000);
                if (cancelled || (c.getResponseCode() != HttpURLConnection.HTTP_OK)) {
                    return false;
                }
                InputStream in = c.getInputStream();
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                    parser.setInput(in, null);
                    return readFeed(parser, playlist);
                } finally {
                    in.close();
                }
            } catch (IOException | XmlPullParserException | RuntimeException e) {
                return false;
            } finally {
                connection = null;
                if (c != null) {
                    c.disconnect();
                }
            }
        }

        /**
         * Reads an RSS 2.0 document: the channel's title, description, link, language, author and
         * image fill the playlist's empty fields; each item with an enclosure becomes an episode.
         */
        private boolean readFeed(XmlPullParser parser, Playlist playlist) throws IOException, XmlPullParserException {
            List<AudioItem> episodes = new ArrayList<AudioItem>();
            String channelTitle = null;
            String section = null;
            AudioItem item = null;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (cancelled) {
                    return false;
                }
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String tag = parser.getName();
                int depth = parser.getDepth();
                if ((depth == 1) && !"rss".equals(tag)) {
                    return false;
                }
                String href = parser.getAttributeValue(null, "href");
                if (depth == 3) {
                    section = tag;
                    if ("item".equals(tag)) {
                        item = new AudioItem();
                        item.type = AudioItem.TrackType.REMOTE;
                        episodes.add(item);
                    } else if ("image".equals(tag) && (href != null)) {
                        playlist.imageUrl = fill(playlist.imageUrl, href);
                    } else if ("title".equals(tag)) {
                        channelTitle = parser.nextText();
                        playlist.name = fill(playlist.name, channelTitle);
                    } else if ("description".equals(tag) || "summary".equals(tag)) {
                        playlist.description = fill(playlist.description, parser.nextText());
                    } else if ("link".equals(tag) && "".equals(parser.getNamespace())) {
                        playlist.link = fill(playlist.link, parser.nextText());
                    } else if ("language".equals(tag)) {
                        playlist.language = fill(playlist.language, parser.nextText());
                    } else if ("author".equals(tag)) {
                        playlist.author = fill(playlist.author, parser.nextText());
                    }
                } else if ((depth == 4) && "image".equals(section) && "url".equals(tag)) {
                    playlist.imageUrl = fill(playlist.imageUrl, parser.nextText());
                } else if ((depth == 4) && "item".equals(section)) {
                    if ("enclosure".equals(tag)) {
                        item.uri = parser.getAttributeValue(null, "url");
                    } else if ("title".equals(tag)) {
                        item.title = parser.nextText();
                    } else if ("description".equals(tag)) {
                        item.description = parser.nextText();
                    } else if ("summary".equals(tag) && ITUNES.equals(parser.getNamespace())) {
                        item.description = fill(item.description, parser.nextText());
                    } else if ("pubDate".equals(tag)) {
                        item.date = parser.nextText().trim();
                    } else if ("duration".equals(tag)) {
                        item.duration = seconds(parser.nextText());
                    } else if ("author".equals(tag) || "creator".equals(tag)) {
                        item.artist = fill(item.artist, parser.nextText());
                    }
                }
            }
            int count = 0;
            for (AudioItem episode : episodes) {
                if ((episode.uri != null) && (episode.uri.length() > 0)) {
                    episode.album = channelTitle;
                    episode.artist = fill(episode.artist, playlist.author);
                    playlist.items.add(episode);
                    count++;
                }
            }
            return count > 0;
        }

        private static String fill(String value, String text) {
            return (value != null) && (value.length() > 0) ? value : text;
        }

        /**
         * Reads an itunes:duration, given as seconds, MM:SS or HH:MM:SS; 0 when unreadable.
         */
        private static int seconds(String text) {
            int total = 0;
            try {
                for (String part : text.trim().split(":")) {
                    total = total * 60 + (int) Double.parseDouble(part);
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return total;
        }
    }

    /**
     * Saves a playlist to, or loads one from, a JSON file in app-private storage, together with the
     * time it was saved. state may be set to CANCELLED from another thread; a cancelled load gives
     * no playlist. The playback state is not saved: a loaded playlist is not playing.
     */
    public static class PlaylistFile {

        public enum FileState {
            PENDING, RUNNING, DONE, ERROR, CANCELLED
        }

        public volatile FileState state = FileState.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file, and IOException when it cannot
         * be read as a playlist.
         */
        public void load(Context context, String fileName) throws IOException {
            if (state == FileState.CANCELLED) {
                return;
            }
            state = FileState.RUNNING;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                InputStream in = context.openFileInput(fileName);
                try {
                    byte[] buffer = new byte[8192];
                    for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist p = fromJson(json);
                timestamp = json.getLong("timestamp");
                if (state != FileState.CANCELLED) {
                    playlist = p;
                    state = FileState.DONE;
                }
            } catch (JSONException | RuntimeException e) {
                state = FileState.ERROR;
                throw new IOException("Not a playlist file: " + fileName, e);
            } catch (IOException e) {
                state = FileState.ERROR;
                throw e;
            }
        }

        /**
         * The playlist given to the constructor or loaded; null after a cancelled or failed load.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String fileName) throws IOException {
            state = FileState.RUNNING;
            try {
                long now = System.currentTimeMillis();
                JSONObject json = toJson(playlist).put("timestamp", now);
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                timestamp = now;
                state = FileState.DONE;
            } catch (JSONException e) {
                state = FileState.ERROR;
                throw new IOException(e);
            } catch (IOException e) {
                state = FileState.ERROR;
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public boolean hasError() {
            return state == FileState.ERROR;
        }

        public boolean isPending() {
            return state == FileState.PENDING;
        }

        public boolean isRunning() {
            return state == FileState.RUNNING;
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("artist", item.artist).put("album", item.album)
                        .put("date", item.date).put("duration", item.duration)
                        .put("type", item.type != null ? item.type.name() : null));
            }
            return new JSONObject().put("id", p.id).put("name", p.name).put("description", p.description)
                    .put("imageUrl", p.imageUrl).put("author", p.author).put("link", p.link)
                    .put("language", p.language).put("folder", p.folder).put("ownerClassName", p.ownerClassName)
                    .put("classNameFragment", p.classNameFragment).put("currentIndex", p.currentIndex)
                    .put("repeatMode", p.repeatMode.name()).put("shuffleMode", p.shuffleMode.name())
                    .put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.id = text(json, "id");
            p.name = text(json, "name");
            p.description = text(json, "description");
            p.imageUrl = text(json, "imageUrl");
            p.author = text(json, "author");
            p.link = text(json, "link");
            p.language = text(json, "language");
            p.folder = text(json, "folder");
            p.ownerClassName = text(json, "ownerClassName");
            p.classNameFragment = text(json, "classNameFragment");
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                AudioItem item = new AudioItem();
                item.uri = text(o, "uri");
                item.title = text(o, "title");
                item.description = text(o, "description");
                item.artist = text(o, "artist");
                item.album = text(o, "album");
                item.date = text(o, "date");
                item.duration = o.optInt("duration");
                item.type = o.has("type") ? AudioItem.TrackType.valueOf(o.getString("type")) : null;
                p.items.add(item);
            }
            p.setCurrentIndex(json.optInt("currentIndex", -1));
            return p;
        }

        private static String text(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }
    }
}
