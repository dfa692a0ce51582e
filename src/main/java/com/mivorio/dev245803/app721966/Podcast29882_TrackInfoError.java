/*
 * Runnable that removes dialog 3 on Podcast29882 and shows a long toast from the
 * unable_to_get_track_info string, using the screen as the Context.
 */
package com.mivorio.dev245803.app721966;

import android.widget.Toast;

final class Podcast29882_TrackInfoError implements Runnable {
    final Podcast29882 podcast;
    
    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
     Podcast29882_TrackInfoError(Podcast29882 podcast) {
         this.podcast = podcast;
    }
}
