/*
 * Downloads one URL per queued request into a file and reports each stage through broadcasts.
 * onStartCommand runs on the main thread and handles cancel requests right away. onHandleIntent
 * runs on the IntentService worker thread: it reads the request extras, calls downloadFile, then
 * broadcasts either cancelled or downloaded. The volatile fields fromUri, cancelled and listener
 * are shared between these two threads, and cancellation reaches the running transfer through the
 * ProgressTracker's own flag. downloadFile holds a Wi-Fi lock while NetworkUtils opens the
 * connection and streams it to disk.
 */
package com.mivorio.dev245803.app721966;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Each outgoing broadcast uses one of these actions plus CATEGORY_DEFAULT, so receivers must
     * filter on both.
     */
    private static final String BROADCAST_DOWNLOADING = "com.mivorio.dev245803.app721966.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = "com.mivorio.dev245803.app721966.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_PROGRESS = "com.mivorio.dev245803.app721966.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_CANCELLED = "com.mivorio.dev245803.app721966.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev245803.app721966.FileDownloader.broadcast.ERROR";
    private static final String CANCEL_ACTION_NAME = "com.mivorio.dev245803.app721966.FileDownloader.action.CANCEL";

    /**
     * EXTRA_FROM_URI and EXTRA_TO_PATH are read from incoming requests and also written into
     * outgoing broadcasts; the other keys serve only one direction.
     */
    private static final String EXTRA_FROM_URI = "com.mivorio.dev245803.app721966.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev245803.app721966.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev245803.app721966.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev245803.app721966.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev245803.app721966.extra.OVERWRITE";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev245803.app721966.extra.AUTOPLAY";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev245803.app721966.extra.ERROR_MESSAGE";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev245803.app721966.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev245803.app721966.extra.TOTAL_BYTES";

    /**
     * URI of the request now being handled, written on the worker thread and read by
     * onStartCommand to match cancel requests against it.
     */
    private volatile String fromUri;
    /**
     * Set by a matching cancel or by onDestroy; onHandleIntent checks it after downloadFile
     * returns to choose the cancelled broadcast over the downloaded one.
     */
    private volatile boolean cancelled;
    /**
     * Replaced for every download; its cancelled flag is what stops NetworkUtils, through the
     * return value of onProgress.
     */
    volatile ProgressTracker listener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the resolved target file, or null when either argument is null or an IOException
     * occurs. If toPath is a directory, the file name is guessed from the URL; for example, a
     * directory "/music" and a URI ending in "song.mp3" give "/music/song.mp3". If no name can be
     * guessed, it throws IllegalArgumentException. When overwrite is false and the file already
     * exists, that file is returned without any network access.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite) {

        if (fromUri != null && toPath != null) {

            WifiManager.WifiLock wifiLock = null;

            File file = new File(toPath);
            if (file.isDirectory()) {
                String guessedFileName = URLUtil.guessFileName(fromUri, null, null);
                if (guessedFileName != null) {
                    file = new File(file, guessedFileName);
                } else {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }

            // An existing file with overwrite false skips the whole transfer but is still
            // returned, so the caller reports it as downloaded.
            if (overwrite || !file.exists()) {

                WifiManager wifimanager = (WifiManager) getSystemService(WIFI_SERVICE);
                // A full-mode lock keeps the Wi-Fi radio active during the transfer.
                // setReferenceCounted(false) means a single release frees it.
                wifiLock = wifimanager.createWifiLock(WifiManager.WIFI_MODE_FULL, "AppBuilder-FileDownloader");

                try {
                    if (wifiLock != null) {
                        wifiLock.setReferenceCounted(false);
                        try {
                            // If the lock cannot be acquired, the failure is only logged and the
                            // download goes ahead without it.
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            // Fail gracefully
                            e.printStackTrace();
                        }
                    }

                    // Reassigned so that the DOWNLOADING broadcast carries the final file path,
                    // not the directory that was passed in.
                    toPath = file.getAbsolutePath();

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_DOWNLOADING);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FROM_URI, fromUri);
                    intent.putExtra(EXTRA_TO_PATH, toPath);
                    sendBroadcast(intent);

                    // A new tracker starts with a zero total and is not cancelled. It is published
                    // to the field before the transfer so that a cancel or onDestroy can flag it.
                    listener = new ProgressTracker(fromUri);
                    if (fromUri == null) {
                        throw new IllegalArgumentException("spec cannot be null");
                    }
                    HttpURLConnection conn = NetworkUtils.openConnection(fromUri, acceptHeader, null, 30000, 60000);
                    if (conn != null) {
                        // A null list disables the content-type check. A rejected type disconnects
                        // and throws FileNotFoundException, which is an IOException, so it takes
                        // the error-broadcast path below.
                        if (unacceptableMimeTypes == null || !NetworkUtils.isUnacceptableContentType(conn, unacceptableMimeTypes)) {
                            NetworkUtils.downloadToFile(conn, file, listener);
                        } else {
                            conn.disconnect();
                            throw new FileNotFoundException("Unacceptable content-type.");
                        }
                    }
                } catch (IOException e) {
                    // Sends an error broadcast with the exception message and returns null.
                    // onHandleIntent then sends nothing more unless the cancelled flag is set.
                    e.printStackTrace();
                    sendErrorBroadcast(fromUri, e.getMessage());
                    return null;
                } finally {
                    // Runs on every exit, including exceptions. The isHeld check covers the case
                    // where acquire failed.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            }
            return file;
        }
        return null;
    }

    /**
     * The cancelled broadcast carries only the URI, not a file path.
     */
    private void sendCancelledBroadcast(String fromUri) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    private void sendErrorBroadcast(String fromUri, String error) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, error);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the current tracker, so a running transfer stops at its next
        // onProgress call.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Cancel requests were already handled in onStartCommand.
        if (intent != null && CANCEL_ACTION_NAME.equals(intent.getAction())) {
            return;
        }

        // Stored in the field before the download starts, so cancel requests arriving meanwhile
        // can match it.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri != null && toPath != null) {

            File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);

            // Cancellation is checked first, so a cancelled request reports cancelled even when
            // downloadFile returned a file.
            if (cancelled) {
                sendCancelledBroadcast(fromUri);
            } else if (file != null) {
                // The autoplay flag is passed through unchanged to the DOWNLOADED broadcast.
                boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                Intent downloadedIntent = new Intent();
                downloadedIntent.setAction(BROADCAST_DOWNLOADED);
                downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadedIntent.putExtra(EXTRA_FROM_URI, fromUri);
                downloadedIntent.putExtra(EXTRA_TO_PATH, file.getAbsolutePath());
                downloadedIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                sendBroadcast(downloadedIntent);
            }
        } else {
            // A request without a URI or a path gets an error broadcast, where fromUri may be
            // null.
            sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action;
        String fromUri;

        if (intent != null && (action = intent.getAction()) != null) {
            if (action.equals(CANCEL_ACTION_NAME)) {
                fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri))) {
                    cancelled = true;
                    if (listener != null) {
                        listener.cancelled = true;
                    }
                    // The broadcast uses the service's current URI rather than the request's URI.
                    // stopSelf leads to onDestroy, which sets the same flags again.
                    sendCancelledBroadcast(this.fromUri);
                    stopSelf();
                }
            }
        }

        // Every intent, cancels included, is passed to super and queued for onHandleIntent, which
        // is why cancels are filtered there.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Callback that NetworkUtils.downloadToFile calls during one transfer.
     */
    private final class ProgressTracker implements NetworkUtils.ProgressCallback {
        private String fromUri;
        volatile boolean cancelled;
        /**
         * Running sum of the values passed to addTotalBytes, sent as the TOTAL_BYTES extra; for
         * example, addTotalBytes(500) then addTotalBytes(300) gives 800.
         */
        private long downloadedBytes;

        ProgressTracker(String fromUri) {
            this.fromUri = fromUri;
        }

        // Reports progress unless cancelled; the return value tells the download to stop
        @Override
        public final boolean onProgress(long downloaded) {
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_PROGRESS_BYTES, downloaded);
                // PROGRESS_BYTES carries the onProgress argument, while TOTAL_BYTES carries the
                // sum accumulated so far by addTotalBytes.
                intent.putExtra(EXTRA_TOTAL_BYTES, downloadedBytes);
                FileDownloader.this.sendBroadcast(intent);
            }
            return cancelled;
        }

        @Override
        public final void addTotalBytes(long downloadedBack) {
            // This sum is never reset, but each download gets a new tracker.
            downloadedBytes += downloadedBack;
        }
    }
}
