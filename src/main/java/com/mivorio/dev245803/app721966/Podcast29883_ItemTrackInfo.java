/*
 * Runnable that shows dialog 2 on Podcast29883 using only the item's title and description;
 * artist, album, year and shoutcast are set to empty strings, and registerForStreamInfo is called
 * before any field is set.
 */
package com.mivorio.dev245803.app721966;

final class Podcast29883_ItemTrackInfo
	implements Runnable
{
	final Podcast29883 podcast;
	final AudioItem item;
	
	Podcast29883_ItemTrackInfo(Podcast29883 podcast, AudioItem item)
	{
		super();
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run()
	{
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
