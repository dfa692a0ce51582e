package com.mivorio.dev245803.app721966;

/**
 * Statistics of a live stream as its Shoutcast server reports them on <code>/7.html</code>.
 * {@link #empty()} is the shared "no data" instance and is compared by identity.
 */
public class MediaInfo {

    private static final MediaInfo EMPTY = new MediaInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 0 = the stream is offline. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;

    private final String name;

    MediaInfo(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String name) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.name = name != null ? name : "";
    }

    public static MediaInfo empty() {
        return EMPTY;
    }

    /** The stream's current song title (a track's title), never null. */
    public String getName() {
        return name;
    }
}
