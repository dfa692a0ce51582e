package com.mivorio.dev245803.app721966;

/**
 * Receives an episode's tags from MetadataLoader or RemoteTrackInfoFetcher, on the UI thread.
 */
public interface MetadataListener {

    /** @param info the tags, never null ({@link TrackInfo#empty()} when none could be read) */
    void onMetadataExtracted(TrackInfo info);
}
