/*
 * Runnable that shows dialog 2 on Podcast29882 for an item without extracted metadata. The
 * trackInfo title and description come from the item, artist, album, year and shoutcast are set
 * empty, and registerForStreamInfo runs before the fields are filled.
 */
package com.mivorio.dev245803.app721966;

final class Podcast29882_ItemTrackInfo implements Runnable {
    final Podcast29882 podcast;
    final AudioItem item;
    
     Podcast29882_ItemTrackInfo(Podcast29882 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.item = audioItem;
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
