/*
 * Background task that opens a path or URL with MediaMetadataRetriever and builds a TrackInfo from
 * its title, artist, album and year tags. It hands that TrackInfo to the listener on completion
 * unless the task was cancelled.
 */
package com.mivorio.dev245803.app721966;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an episode that is not a bundled asset: a remote URL, or the local file path
 * of a downloaded copy. Reports like MetadataLoader; {@link TrackInfo#empty()} on failure.
 */
public final class RemoteTrackInfoFetcher extends AsyncTask<String, Integer, TrackInfo> implements MetadataSource {

    private MetadataListener listener;

    public RemoteTrackInfoFetcher(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        // Only the first parameter is read; it sits outside the try, so an empty call throws
        // before any retriever work is caught.
        final String uri = params[0];
        final MediaMetadataRetriever meta = new MediaMetadataRetriever();
        try {
            // A leading slash marks a local file path; anything else, such as a remote URL, is
            // passed as a URI with an empty header map.
            if (uri.startsWith("/")) {
                meta.setDataSource(uri);
            } else {
                meta.setDataSource(uri, new HashMap<String, String>());
            }
            // If the artist tag is missing, the album-artist tag is used instead: artist null and
            // album artist "X" gives "X".
            final String artist = meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            return new TrackInfo.Builder()
                    .setTitle(meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                    .setArtist(artist != null ? artist
                            : meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                    .setAlbum(meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                    .setYear(meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                    .build();
        } catch (RuntimeException e) {
            // Any runtime failure while reading, such as an unreadable source, returns
            // TrackInfo.empty() in place of tags.
            e.printStackTrace();
            return TrackInfo.empty();
        } finally {
            try {
                // release runs in finally, so the retriever is freed on both paths; its
                // IOException is only logged and does not replace the result.
                meta.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /* Called on cancel. Remove the ref to the listener. */
    @Override
    protected void onCancelled() {
        listener = null;
    }

    @Override
    protected void onPostExecute(TrackInfo result) {
        // The result is dropped if the task was cancelled or onCancelled has already cleared the
        // listener.
        if (!isCancelled() && listener != null) {
            listener.onMetadataExtracted(result);
        }
    }
}
