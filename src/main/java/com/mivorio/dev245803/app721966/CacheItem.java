package com.mivorio.dev245803.app721966;

import android.content.Context;

/**
 * One entry of a CacheStore: the item's state, whether its file is downloaded, the saved play
 * position and the local file path.
 */
public class CacheItem {

    /**
     * State of a cached item. The names travel in STATUS_CHANGE broadcasts and in saved cache
     * files, so they must not be renamed.
     */
    public enum CacheState {
        NONE(R.string.cache_state_none),
        READY(R.string.cache_state_ready),
        QUEUED(R.string.cache_state_queued),
        DOWNLOADING(R.string.cache_state_downloading),
        DOWNLOADED(R.string.cache_state_downloaded),
        STREAMING(R.string.cache_state_streaming),
        PLAYING(R.string.cache_state_playing),
        PAUSED(R.string.cache_state_paused),
        STOPPED(R.string.cache_state_stopped),
        CANCELLED(R.string.cache_state_cancelled),
        ERROR(R.string.cache_state_error);

        private final int labelId;

        CacheState(int labelId) {
            this.labelId = labelId;
        }

        /**
         * Text shown for this state on the episode screen.
         */
        public String getLabel(Context context) {
            return context.getString(labelId);
        }
    }

    public CacheState state = CacheState.NONE;
    /**
     * True once the file is downloaded, false again after it is deleted.
     */
    public boolean downloaded;
    /** Saved play position in milliseconds; -1 until one is saved. */
    int position = -1;
    String path = "";

    /**
     * A fresh item that is in no store.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
