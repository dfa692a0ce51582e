package com.mivorio.dev245803.app721966;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's statistics from the <code>/7.html</code> page of its Shoutcast server:
 * <code>&lt;html&gt;&lt;body&gt;CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE&lt;/body&gt;&lt;/html&gt;</code>
 * (Shoutcast 1.x servers put a <code>&lt;meta&gt;</code> tag and <code>&lt;/head&gt;</code> before the body).
 */
public final class LiveStreamInfoTask extends AsyncTask<String, Integer, MediaInfo> implements MetadataSource {

    /** Answered by a page that is not a Shoutcast 7.html page. */
    private static final int ERROR_NOT_7HTML = -1;
    /** Any failure other than {@link #ERROR_NOT_7HTML} and {@link #ERROR_HTTP}. */
    private static final int ERROR_OTHER = -2;
    /** Answered with an HTTP error status. */
    private static final int ERROR_HTTP = -3;

    private static final Pattern PAGE = Pattern.compile(
            "(?is)\\s*<html>.*?<body>(-?\\d+),(-?\\d+),(-?\\d+),(-?\\d+),(-?\\d+),(-?\\d+),(.*)</body>\\s*</html>\\s*");

    /**
     * Gets the result on the UI thread. On an error the task calls {@link #onError} and then
     * {@link #onLoaded} with {@link MediaInfo#empty()}.
     */
    public interface LoadCallback {

        void onLoaded(MediaInfo info);

        /**
         * @param url the stream URL the task was given
         * @param code -1 = the answer is not a Shoutcast 7.html page, -3 = an HTTP error status,
         *             -2 = any other failure
         */
        void onError(String url, int code);
    }

    private LoadCallback callback;
    private String url;
    private int error;

    public LiveStreamInfoTask(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected MediaInfo doInBackground(String... params) {
        url = params[0];
        HttpURLConnection connection = null;
        try {
            final URL stream = new URL(url);
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(),
                    "/7.html").openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Shoutcast servers send the stream itself, not the page, to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = ERROR_HTTP;
                return MediaInfo.empty();
            }
            final Matcher page = PAGE.matcher(read(connection.getInputStream()));
            if (!page.matches()) {
                error = ERROR_NOT_7HTML;
                return MediaInfo.empty();
            }
            return new MediaInfo(Integer.parseInt(page.group(1)), Integer.parseInt(page.group(2)),
                    Integer.parseInt(page.group(3)), Integer.parseInt(page.group(4)),
                    Integer.parseInt(page.group(5)), Integer.parseInt(page.group(6)), page.group(7));
        } catch (NumberFormatException e) {
            error = ERROR_NOT_7HTML;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            error = ERROR_OTHER;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return MediaInfo.empty();
    }

    /* A 7.html page is short; read at most 64 KiB so a stream answered instead cannot run on. */
    private static String read(InputStream in) throws IOException {
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int n;
            while (out.size() < 65536 && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("ISO-8859-1");
        } finally {
            in.close();
        }
    }

    /* Called on cancel. Remove the ref to the callback. */
    @Override
    protected void onCancelled() {
        callback = null;
    }

    @Override
    protected void onPostExecute(MediaInfo result) {
        if (!isCancelled() && callback != null) {
            if (error != 0) {
                callback.onError(url, error);
            }
            callback.onLoaded(result);
        }
    }
}
