/*
 * Fills the owner's track info fields from the item alone, then replaces progress dialog 3 with
 * info dialog 2.
 */
package com.mivorio.dev245803.app721966;

/**
 * Shows the item's title and description without tag data, leaving artist, album, year and
 * shoutcast empty.
 */
final class Podcast29885_ItemTrackInfo
        implements Runnable
{
    final Podcast29885 owner;
    final AudioItem item;

    Podcast29885_ItemTrackInfo(Podcast29885 podcast, AudioItem audioItem)
    {
        owner = podcast;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.stopGettingStreamMetadata();
        // Called before the fields are filled, unlike the metadata listener, which calls it after
        // showingTrackInfo is set.
        owner.registerForStreamInfo();
        owner.trackInfoTitle       = item.title;
        owner.trackInfoArtist      = "";
        owner.trackInfoAlbum       = "";
        owner.trackInfoYear        = "";
        owner.trackInfoShoutcast   = "";
        owner.trackInfoDescription = item.description;
        owner.setupTrackInfoForSharing();
        // Set before showDialog so dialog 2 is prepared with the flag true.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
