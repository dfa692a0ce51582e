/*
 * Copies one item's metadata result into Podcast29885's trackInfo fields and shows dialog 2, after
 * removing dialog 3 and stopping the metadata fetch. Title and description are taken from the
 * item, artist, album and year from the TrackInfo, and trackInfoShoutcast is always empty.
 */
package com.mivorio.dev245803.app721966;

final class Podcast29885_TrackInfoListener
        implements MetadataListener
{
    final Podcast29885 owner;
    final AudioItem item;

    Podcast29885_TrackInfoListener(Podcast29885 podcast, AudioItem audioItem)
    {
        owner = podcast;
        item = audioItem;
    }

    @Override
    public final void onMetadataExtracted(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.stopGettingStreamMetadata();
        owner.trackInfoTitle       = item.title;
        // Without a TrackInfo the three fields are empty strings, not null.
        if (trackInfo != null) {
            owner.trackInfoArtist    = trackInfo.artist;
            owner.trackInfoAlbum     = trackInfo.album;
            owner.trackInfoYear      = trackInfo.year;
        }
        else {
            owner.trackInfoArtist    = "";
            owner.trackInfoAlbum     = "";
            owner.trackInfoYear      = "";
        }
        owner.trackInfoShoutcast   = "";
        owner.trackInfoDescription = item.description;
        owner.setupTrackInfoForSharing();
        owner.showingTrackInfo = true;
        owner.registerForStreamInfo();
        owner.showDialog(2);
    }
}
