/*
 * Dismisses progress dialog 3 and tells the user, with a long toast, that track info could not be
 * obtained.
 */
package com.mivorio.dev245803.app721966;

import android.widget.Toast;

final class Podcast29884_TrackInfoError implements Runnable {
	final Podcast29884 podcast;

	Podcast29884_TrackInfoError(final Podcast29884 podcast29884) {
		this.podcast = podcast29884;
	}

	@Override
	public final void run() {
		this.podcast.removeDialog(3);
		Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
