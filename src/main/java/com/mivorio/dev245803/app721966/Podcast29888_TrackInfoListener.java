/*
 * When metadata for one item is extracted, this closes dialog 3, stops the stream metadata fetch,
 * fills the podcast's track info fields, registers for stream info and opens dialog 2, in that
 * order.
 */
package com.mivorio.dev245803.app721966;

final class Podcast29888_TrackInfoListener implements MetadataListener {
    final Podcast29888 podcast;
    final AudioItem item;
    
    Podcast29888_TrackInfoListener(Podcast29888 podcast29888, AudioItem audioitem)
    {
        podcast = podcast29888;
        item = audioitem;
    }

	@Override
	public final void onMetadataExtracted(TrackInfo trackInfo)
    {
        podcast.removeDialog(3);
        podcast.stopGettingStreamMetadata();
        podcast.trackInfoTitle = item.title;
        // A null TrackInfo yields empty artist, album and year; title and description always come
        // from the item, and shoutcast is always cleared.
        if(trackInfo != null)
        {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else
        {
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
