package com.mivorio.dev245803.app721966;

/**
 * A running track-info lookup. After cancel it delivers nothing to its listener.
 */
public interface TrackInfoTask {

    boolean cancel(boolean mayInterruptIfRunning);
}
