/*
 * Shows track info for one item with no tag data: it closes dialog 3, stops the stream metadata
 * fetch, registers for stream info, fills the fields and opens dialog 2.
 */
package com.mivorio.dev245803.app721966;

final class Podcast29887_ItemTrackInfo implements Runnable {
    final Podcast29887 podcast;
    final AudioItem item;
    
    Podcast29887_ItemTrackInfo(final Podcast29887 podcast, final AudioItem item) {
        super();
        this.podcast = podcast;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        this.podcast.stopGettingStreamMetadata();
        this.podcast.registerForStreamInfo();
        this.podcast.trackInfoTitle = this.item.title;
        // The tag fields are blanked so that an earlier item's values are overwritten.
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        this.podcast.setupTrackInfoForSharing();
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
