package com.mivorio.dev245803.app721966;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats play times and download sizes for display.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour; "0:00" for none.
     */
    public static String formatMillis(int ms) {
        return formatSeconds(ms / 1000);
    }

    public static String formatSeconds(int seconds) {
        if (seconds <= 0) {
            return "0:00";
        }
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    /**
     * Bytes in the unit of the download progress bar (kilobytes).
     */
    public static int scaleBytes(long bytes) {
        return (int) (bytes / 1024);
    }

    public static String formatBytes(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes));
    }

    public static String formatDownloadProgress(Context context, long done, long total, String format) {
        return String.format(format, Formatter.formatFileSize(context, done), Formatter.formatFileSize(context, total));
    }
}
