/*
 * Passes one item's live stream info result to Podcast29884: onLoaded calls showTrackInfo with
 * that item, and onError keeps the reason text in lastBadHtml for codes -1 and -3, ignoring every
 * other code.
 */
package com.mivorio.dev245803.app721966;

final class Podcast29884_StreamInfoCallback implements LiveStreamInfoTask.LoadCallback {
	final Podcast29884 podcast;
	final AudioItem item;

	Podcast29884_StreamInfoCallback(final Podcast29884 podcast29884, final AudioItem audioItem) {
		this.podcast = podcast29884;
		this.item = audioItem;
	}

	@Override
	public final void onLoaded(final MediaInfo info) {
		this.podcast.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(final String reason, int code) {
		switch (code) {
		case -1:
		case -3:
			this.podcast.lastBadHtml = reason;
			break;
		default:
			return;
		}
	}
}
