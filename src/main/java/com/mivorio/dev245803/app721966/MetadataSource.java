package com.mivorio.dev245803.app721966;

/**
 * Implemented by the track-info tasks: MetadataLoader, RemoteTrackInfoFetcher and LiveStreamInfoTask.
 */
public interface MetadataSource extends AudioInfoTask {
}
