/*
 * Runnable that keeps only the podcast; when run, it removes dialog 3 and then shows the
 * unable_to_get_track_info string as a long toast, using the podcast as the context.
 */
package com.mivorio.dev245803.app721966;

import android.widget.Toast;

final class Podcast29888_TrackInfoError implements Runnable {
    final Podcast29888 podcast;

    Podcast29888_TrackInfoError(Podcast29888 podcast29888)
    {
        podcast = podcast29888;
    }

    @Override
	public final void run()
    {
        podcast.removeDialog(3);
        // Closes dialog 3 first.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
