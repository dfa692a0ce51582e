/*
 * Once metadata extraction for one item finishes, this closes dialog 3, stops the stream metadata
 * fetch, fills the podcast's track info fields and opens dialog 2.
 */
package com.mivorio.dev245803.app721966;

final class Podcast29886_TrackInfoListener implements MetadataListener {
	final Podcast29886 podcast;
	final AudioItem item;

	Podcast29886_TrackInfoListener(Podcast29886 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onMetadataExtracted(TrackInfo trackInfo) {
		podcast.removeDialog(3);
		podcast.stopGettingStreamMetadata();
		// Cope if no tags
		podcast.trackInfoTitle = item.title;
		// A null TrackInfo leaves artist, album and year as empty strings rather than null, while
		// title and description still come from the item.
		if (trackInfo != null) {
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.setupTrackInfoForSharing();
		// showingTrackInfo is set and stream info registered before dialog 2 is requested.
		podcast.showingTrackInfo = true;
		podcast.registerForStreamInfo();
		podcast.showDialog(2);
		
	}

}
