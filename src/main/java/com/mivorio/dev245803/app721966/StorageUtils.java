package com.mivorio.dev245803.app721966;

import android.os.Environment;

/**
 * Checks on the external storage that holds downloaded episodes.
 */
public final class StorageUtils {

    private StorageUtils() {}

    /**
     * True when external storage is mounted for reading and writing.
     */
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True when queued downloads may be restarted without the user asking: they need writable
     * storage, as AudioCacheService.download does.
     */
    public static boolean isAutoDownloadEnabled() {
        return isExternalStorageAvailable();
    }
}
