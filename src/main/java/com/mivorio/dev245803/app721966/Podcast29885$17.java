package com.mivorio.dev245803.app721966;

/**
 * Shows the item's title and description without tag data, leaving artist, album, year and
 * shoutcast empty.
 */
final class Podcast29885$17
        implements Runnable
{
    final Podcast29885 owner;
    final AudioItem item;

    Podcast29885$17(Podcast29885 podcast, AudioItem audioItem)
    {
        owner = podcast;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Podcast29885.access$4600(owner);
        Podcast29885.access$4800(owner);
        owner.trackInfoTitle       = item.title;
        owner.trackInfoArtist      = "";
        owner.trackInfoAlbum       = "";
        owner.trackInfoYear        = "";
        owner.trackInfoShoutcast   = "";
        owner.trackInfoDescription = item.description;
        Podcast29885.access$4400(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
