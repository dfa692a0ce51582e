/*
 * Fills Podcast29884's info fields once metadata extraction for one item finishes, after removing
 * dialog 3 and stopping the fetch, then shows dialog 2. Title and description come from the item,
 * artist, album and year from the TrackInfo, and infoShoutcast is always empty.
 */
package com.mivorio.dev245803.app721966;

final class Podcast29884_TrackInfoListener implements MetadataListener {
	final Podcast29884 podcast;
	final AudioItem item;

	Podcast29884_TrackInfoListener(final Podcast29884 podcast29884, final AudioItem audioItem) {
		this.podcast = podcast29884;
		this.item = audioItem;
	}

	@Override
	public final void onMetadataExtracted(final TrackInfo trackInfo) {
		this.podcast.removeDialog(3);
		this.podcast.stopGettingStreamMetadata();
		this.podcast.infoTitle = this.item.title;
		// A null TrackInfo blanks artist, album and year to empty strings.
		if (trackInfo != null) {
			this.podcast.infoArtist = trackInfo.artist;
			this.podcast.infoAlbum = trackInfo.album;
			this.podcast.infoYear = trackInfo.year;
		} else {
			this.podcast.infoArtist = "";
			this.podcast.infoAlbum = "";
			this.podcast.infoYear = "";
		}
		this.podcast.infoShoutcast = "";
		this.podcast.infoDescription = this.item.description;
		this.podcast.setupTrackInfoForSharing();
		// This flag is set before registerForStreamInfo runs and dialog 2 opens.
		this.podcast.showingTrackInfo = true;
		this.podcast.registerForStreamInfo();
		this.podcast.showDialog(2);
	}
}
