package com.mivorio.dev245803.app721966;

final class Podcast29879$16
  implements MetadataListener
{
  final Podcast29879 this$0;
  final AudioItem val$item;

  Podcast29879$16(Podcast29879 podcast, AudioItem item)
  {
    this.this$0 = podcast;
    this.val$item = item;
  }

  @Override
  public final void onMetadataExtracted(TrackInfo paramTrackInfo)
  {
    this.this$0.removeDialog(3);
    this.this$0.stopGettingStreamMetadata();
    this.this$0.trackInfoTitle = this.val$item.title;
    // Without track info, artist, album and year are set to empty strings, so no values from an
    // earlier track remain. Title and description always come from the item.
    if (paramTrackInfo != null)
    {
      this.this$0.trackInfoArtist = paramTrackInfo.artist;
      this.this$0.trackInfoAlbum = paramTrackInfo.album;
      this.this$0.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.setupTrackInfoForSharing();
    this.this$0.showingTrackInfo = true;
    this.this$0.registerForStreamInfo();
    this.this$0.showDialog(2);
  }
}
