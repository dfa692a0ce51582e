package com.mivorio.dev245803.app721966;

final class Podcast29888$17 implements Runnable {
    final Podcast29888 this$0;
    final AudioItem item;
    
    Podcast29888$17(Podcast29888 podcast29888, AudioItem audioitem)
    {
        this$0 = podcast29888;
        item = audioitem;
    }

    /**
     * Fallback with title and description from the item only; the other track fields are blanked
     * before dialog 2 opens.
     */
    @Override
	public final void run()
    {
        this$0.removeDialog(3);
        this$0.stopGettingStreamMetadata();
        this$0.registerForStreamInfo();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.setupTrackInfoForSharing();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
