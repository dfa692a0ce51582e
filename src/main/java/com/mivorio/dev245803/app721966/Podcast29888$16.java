package com.mivorio.dev245803.app721966;

final class Podcast29888$16 implements MetadataListener {
    final Podcast29888 this$0;
    final AudioItem item;
    
    Podcast29888$16(Podcast29888 podcast29888, AudioItem audioitem)
    {
        this$0 = podcast29888;
        item = audioitem;
    }

	@Override
	public final void onMetadataExtracted(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.stopGettingStreamMetadata();
        this$0.trackInfoTitle = item.title;
        // With null track info the dialog still opens, but artist, album and year are blanked so
        // values from an earlier track are not shown.
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.setupTrackInfoForSharing();
        this$0.showingTrackInfo = true;
        this$0.registerForStreamInfo();
        this$0.showDialog(2);
    }
}
