/*
 * Fills the Podcast29882 trackInfo fields from one item and its extracted TrackInfo, then shows
 * dialog 2. Dialog 3 is removed and the metadata fetch stopped first; title and description come
 * from the item, shoutcast is cleared, and the flag is set before registerForStreamInfo.
 */
package com.mivorio.dev245803.app721966;

final class Podcast29882_TrackInfoListener implements MetadataListener {
    final Podcast29882 podcast;
    final AudioItem item;
    
     Podcast29882_TrackInfoListener(Podcast29882 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.item = audioItem;
    }
    
    @Override
    public final void onMetadataExtracted(TrackInfo trackInfo) {
        podcast.removeDialog(3);
        podcast.stopGettingStreamMetadata();
        podcast.trackInfoTitle = item.title;
        // A null TrackInfo leaves artist, album and year as empty strings.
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
