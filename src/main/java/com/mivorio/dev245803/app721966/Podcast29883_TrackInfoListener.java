/*
 * Copies one item's metadata result into Podcast29883's trackInfo fields and shows dialog 2. Title
 * and description come from the item; artist, album and year come from the TrackInfo, or are empty
 * strings when it is null; shoutcast is always cleared.
 */
package com.mivorio.dev245803.app721966;

final class Podcast29883_TrackInfoListener implements MetadataListener
{
	final Podcast29883 podcast;
	final AudioItem item;
	
	Podcast29883_TrackInfoListener(Podcast29883 podcast, AudioItem item)
	{
		super();
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onMetadataExtracted(TrackInfo trackInfo)
	{
		podcast.removeDialog(3);
		podcast.stopGettingStreamMetadata();
		podcast.trackInfoTitle = item.title;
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
		podcast.showingTrackInfo = true;
		podcast.registerForStreamInfo();
		podcast.showDialog(2);
	}
}
