/*
 * Runnable that fills the podcast's shared track-info fields from one AudioItem alone, taking its
 * title and description and blanking artist, album, year and shoutcast, then removes dialog 3 and
 * shows dialog 2.
 */
package com.mivorio.dev245803.app721966;

final class Podcast29886_ItemTrackInfo implements Runnable {
	final Podcast29886 podcast;
	final AudioItem item;

	Podcast29886_ItemTrackInfo(Podcast29886 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.stopGettingStreamMetadata();
		podcast.registerForStreamInfo();
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.setupTrackInfoForSharing();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}

}
