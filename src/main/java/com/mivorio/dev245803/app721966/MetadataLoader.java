package com.mivorio.dev245803.app721966;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Loads metadata from an <code>AssetFileDescriptor</code>.
 *
 */
public final class MetadataLoader extends AsyncTask<AssetFileDescriptor, Integer, TrackInfo> implements MetadataSource {
    
	// Listener
	private MetadataListener listener;
	
    /**
     * Loads metadata from an <code>AssetFileDescriptor</code>.
     *
     */
    public MetadataLoader(MetadataListener listener) {
    	this.listener = listener;
    }
    
    /**
     * Load the metadata of a media resource
     * on the calling thread.
     * @param afd AssetFileDescriptor for the media resource
     * @return TrackInfo object populated with metadata, or an empty one
     */
    private static TrackInfo extractMetadata(final AssetFileDescriptor... afd) {
        
        final MediaMetadataRetriever meta  = new MediaMetadataRetriever();
        // Only the first descriptor is read and any further ones are ignored; a null first
        // descriptor yields TrackInfo.empty().
        if(afd[0] != null) {
            try {
                final AssetFileDescriptor fd = afd[0];
                meta.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                
                return new TrackInfo.Builder()
                        .setTitle(meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                        .setArtist(meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null
                                ? meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
                                        : meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                        .setAlbum(meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                        .setYear(meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                        .setDuration(meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                        .setGenre(meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                        .build();
            } catch(IllegalArgumentException iae) {
                // A failing source is logged and falls through to TrackInfo.empty() instead of
                // throwing.
                iae.printStackTrace();
            } catch(RuntimeException re) {
                re.printStackTrace();
            } finally {
                // Runs after the return value is built and on failure, so the retriever is
                // released either way.
                try {
                    meta.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
        return TrackInfo.empty();
    }
    
    // Called on the bg thread
    @Override
    protected final TrackInfo doInBackground(final AssetFileDescriptor[] params) {        
        return extractMetadata(params);
    }

    /* Called on cancel. Remove the ref to the listener. */
    @Override
    protected final void onCancelled() {
        // Clearing the listener keeps the cancelled task from holding it.
        listener = null;
    }

    /* Called on the UI thread. Send the metadata to the listener. */
    @Override
    protected final void onPostExecute(final TrackInfo result) {
        // No result is delivered after cancellation or once the listener is cleared.
        if(!isCancelled() && listener != null) {
        	listener.onMetadataExtracted(result);
        }
    }
}
