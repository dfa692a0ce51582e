/*
 * Runnable that shows dialog 2 on Podcast29884 for an item with no extracted metadata: infoTitle
 * and infoDescription come from the item, the other info fields are set empty, and dialog 3 is
 * removed and the fetch stopped first.
 */
package com.mivorio.dev245803.app721966;

final class Podcast29884_ItemTrackInfo implements Runnable {
	final Podcast29884 podcast;
	final AudioItem item;

	Podcast29884_ItemTrackInfo(final Podcast29884 podcast29884, final AudioItem audioItem) {
		this.podcast = podcast29884;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.podcast.removeDialog(3);
		this.podcast.stopGettingStreamMetadata();
		// registerForStreamInfo runs here before showingTrackInfo is set, the reverse of the metadata path.
		this.podcast.registerForStreamInfo();
		this.podcast.infoTitle = this.item.title;
		this.podcast.infoArtist = "";
		this.podcast.infoAlbum = "";
		this.podcast.infoYear = "";
		this.podcast.infoShoutcast = "";
		this.podcast.infoDescription = this.item.description;
		this.podcast.setupTrackInfoForSharing();
		this.podcast.showingTrackInfo = true;
		this.podcast.showDialog(2);
	}
}
