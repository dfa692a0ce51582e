/*
 * Sends one item's live stream info result back to Podcast29879: a loaded MediaInfo goes to
 * showTrackInfo, and error codes -3 and -1 store the html in lastBadHtml.
 */
package com.mivorio.dev245803.app721966;

import com.mivorio.dev245803.app721966.LiveStreamInfoTask.LoadCallback;

final class Podcast29879_StreamInfoCallback
implements LoadCallback {
	final Podcast29879 podcast;
	final AudioItem item;

	Podcast29879_StreamInfoCallback(Podcast29879 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onLoaded(MediaInfo mediaInfo) {
		this.podcast.showTrackInfo(this.item, mediaInfo);
	}
	
	@Override
	public final void onError(String html, int code) {
		// Other codes return from the default branch; -3 and -1 fall out of the switch to the
		// store below.
		switch (code)
		{
		default:
			return;
		case -3:
		case -1:
		}
		this.podcast.lastBadHtml = html;
	}
	
}
