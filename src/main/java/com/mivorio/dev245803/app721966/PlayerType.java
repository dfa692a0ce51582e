package com.mivorio.dev245803.app721966;

/**
 * How an episode is played: streamed, or downloaded to the cache first and then played. The
 * names are the values of the default play mode preference.
 */
public enum PlayerType {
    STREAM, DOWNLOAD_AND_PLAY
}
