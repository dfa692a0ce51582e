/*
 * Runnable that holds only the podcast; when run, it removes dialog 3 and shows the
 * unable_to_get_track_info string as a long toast with the podcast as the context.
 */
package com.mivorio.dev245803.app721966;

import android.widget.Toast;

final class Podcast29887_TrackInfoError implements Runnable {
    final Podcast29887 podcast;
    
    Podcast29887_TrackInfoError(final Podcast29887 podcast) {
        super();
        this.podcast = podcast;
    }
    
    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
