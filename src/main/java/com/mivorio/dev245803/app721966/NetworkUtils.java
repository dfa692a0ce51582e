/*
 * HTTP helpers that a caller uses in order. openConnection follows redirects by hand and hands
 * back an open connection for the caller to own. isUnacceptableContentType can then reject the
 * response by its type. downloadToFile streams the body to a file, reports progress through a
 * ProgressCallback and always closes the streams and disconnects.
 */
package com.mivorio.dev245803.app721966;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * HTTP helpers for FileDownloader and SetRingtoneService.
 */
public final class NetworkUtils {

    /**
     * Once five redirects have been followed, a further 3xx response is returned to the caller as
     * is.
     */
    private static final int MAX_REDIRECTS = 5;
    /**
     * Progress is reported about once per 64 KiB written.
     */
    private static final int PROGRESS_STEP = 64 * 1024;

    /**
     * Receives download progress. onProgress returns true to stop the download.
     */
    public interface ProgressCallback {
        boolean onProgress(long downloaded);

        void addTotalBytes(long bytes);
    }

    private NetworkUtils() {}

    /**
     * Opens an HTTP connection and follows redirects, also between http and https. Throws
     * FileNotFoundException for a response code of 400 or more.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, Map<String, String> headers, int connectTimeout, int readTimeout) throws IOException {
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            // Automatic following is off because HttpURLConnection will not follow a redirect
            // between http and https; the loop follows each one itself.
            conn.setInstanceFollowRedirects(false);
            if (acceptHeader != null) {
                conn.setRequestProperty("Accept", acceptHeader);
            }
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            int code = conn.getResponseCode();
            String location = conn.getHeaderField("Location");
            // A 3xx response without a Location header falls through to the last branch and is
            // returned as is.
            if (code >= 300 && code < 400 && location != null && redirects < MAX_REDIRECTS) {
                url = new URL(new URL(url), location).toString();
                conn.disconnect();
            } else if (code >= 400) {
                conn.disconnect();
                throw new FileNotFoundException("HTTP " + code + " " + url);
            } else {
                return conn;
            }
        }
    }

    /**
     * True when the response's content type starts with one of the given types.
     */
    public static boolean isUnacceptableContentType(HttpURLConnection conn, Collection<String> mimeTypes) {
        // A response without a content type is never rejected.
        String contentType = conn.getContentType();
        if (contentType != null) {
            contentType = contentType.toLowerCase(Locale.US);
            for (String mimeType : mimeTypes) {
                // A prefix match, so "audio/mpeg; charset=x" matches "audio/mpeg".
                if (contentType.startsWith(mimeType.toLowerCase(Locale.US))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Streams the response body into the file. When the callback asks to stop, the partial file
     * is deleted.
     */
    public static void downloadToFile(HttpURLConnection conn, File file, ProgressCallback callback) throws IOException {
        int length = conn.getContentLength();
        // An unknown length (-1) adds nothing to the total.
        if (length > 0) {
            callback.addTotalBytes(length);
        }
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        boolean stopped = false;
        InputStream in = conn.getInputStream();
        OutputStream out;
        try {
            out = new FileOutputStream(file);
        } catch (IOException e) {
            // The try/finally below is not entered yet, so the input is closed and the connection
            // released here before the error is rethrown.
            try {
                in.close();
            } finally {
                conn.disconnect();
            }
            throw e;
        }
        try {
            byte[] buffer = new byte[8192];
            long done = 0;
            // Starting at -1 makes the first chunk report at once.
            long reported = -1;
            int count;
            while (!stopped && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                done += count;
                // With 8192-byte reads, reports fall at 8192 bytes and then at 73728, once at
                // least 65536 more bytes have been written.
                if (reported < 0 || done - reported >= PROGRESS_STEP) {
                    reported = done;
                    stopped = callback.onProgress(done);
                }
            }
            // Reports the final total when the last bytes were not yet reported, so the callback
            // always sees the complete count.
            if (!stopped && done != reported) {
                stopped = callback.onProgress(done);
            }
        } finally {
            out.close();
            in.close();
            conn.disconnect();
        }
        // The partial file is deleted only after its stream has been closed in the finally block.
        if (stopped) {
            file.delete();
        }
    }
}
