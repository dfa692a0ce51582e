package com.mivorio.dev245803.app721966;

/**
 * Status of a playlist manager's last load, expand or save. The names are stored in shared
 * preferences and sent in broadcasts, so they must not change.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
