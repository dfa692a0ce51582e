/*
 * Runnable tied to one Podcast29888 and one AudioItem that writes that item's own title and
 * description into the podcast's shared track-info fields, prepares sharing and shows dialog 2.
 */
package com.mivorio.dev245803.app721966;

final class Podcast29888_ItemTrackInfo implements Runnable {
    final Podcast29888 podcast;
    final AudioItem item;
    
    Podcast29888_ItemTrackInfo(Podcast29888 podcast29888, AudioItem audioitem)
    {
        podcast = podcast29888;
        item = audioitem;
    }

    /**
     * Fallback with title and description from the item only; the other track fields are blanked
     * before dialog 2 opens.
     */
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
        // The flag is set before showDialog(2) is called, so it is already true when dialog 2 is
        // requested.
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
