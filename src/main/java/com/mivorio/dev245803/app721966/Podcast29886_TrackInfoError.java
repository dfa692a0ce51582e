/*
 * Runnable for a failed track-info lookup: it removes dialog 3 on the podcast, then shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev245803.app721966;

import android.widget.Toast;

final class Podcast29886_TrackInfoError implements Runnable {
	final Podcast29886 podcast;

	Podcast29886_TrackInfoError(Podcast29886 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}

}
