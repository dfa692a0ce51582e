package com.mivorio.dev245803.app721966;

/**
 * A track-info lookup (the task type Podcast29881 stores); see {@link TrackInfoTask}.
 */
public interface AudioInfoTask extends TrackInfoTask {
}
