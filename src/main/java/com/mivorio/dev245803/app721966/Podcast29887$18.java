package com.mivorio.dev245803.app721966;

import android.widget.Toast;

final class Podcast29887$18 implements Runnable {
    final Podcast29887 podcast;
    
    Podcast29887$18(final Podcast29887 podcast) {
        super();
        this.podcast = podcast;
    }
    
    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        // Dialog 3 is removed first. A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, 1).show();
    }
}
