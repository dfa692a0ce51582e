/*
 * Relays a live stream info load for one item to the podcast: a loaded MediaInfo goes, with the
 * item, to showTrackInfo.
 */
package com.mivorio.dev245803.app721966;

final class Podcast29886_StreamInfoCallback implements LiveStreamInfoTask.LoadCallback {
	final Podcast29886 podcast;
	final AudioItem item;

	Podcast29886_StreamInfoCallback(Podcast29886 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(MediaInfo info) {
		podcast.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int resultCode) {
		// Only codes -1 and -3 keep the HTML in lastBadHtml; any other code changes nothing.
		switch (resultCode) {
		case -3:
		case -1:
			podcast.lastBadHtml = html;
			break;
		default:
			break;
		}
	}

}
