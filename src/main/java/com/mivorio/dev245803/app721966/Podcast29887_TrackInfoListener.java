/*
 * Once metadata is extracted for one item, this fills the podcast's track info fields and swaps
 * dialog 3 for dialog 2, stopping the stream metadata fetch and registering for stream info on the
 * way.
 */
package com.mivorio.dev245803.app721966;

final class Podcast29887_TrackInfoListener implements MetadataListener {
    final Podcast29887 podcast;
    final AudioItem item;
    
    Podcast29887_TrackInfoListener(final Podcast29887 podcast, final AudioItem item) {
        super();
        this.podcast = podcast;
        this.item = item;
    }
    
    @Override
    public final void onMetadataExtracted(final TrackInfo trackInfo) {
        this.podcast.removeDialog(3);
        this.podcast.stopGettingStreamMetadata();
        this.podcast.trackInfoTitle = this.item.title;
        // With no TrackInfo the tag fields become empty strings, not null; title and description
        // are taken from the item either way.
        if (trackInfo != null) {
            this.podcast.trackInfoArtist = trackInfo.artist;
            this.podcast.trackInfoAlbum = trackInfo.album;
            this.podcast.trackInfoYear = trackInfo.year;
        }
        else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        // Shoutcast text is cleared on every call, whichever branch ran.
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        this.podcast.setupTrackInfoForSharing();
        this.podcast.showingTrackInfo = true;
        this.podcast.registerForStreamInfo();
        this.podcast.showDialog(2);
    }
}
