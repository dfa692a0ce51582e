package com.mivorio.dev245803.app721966;

final class Podcast29880$16
  implements MetadataListener
{
  final Podcast29880 this$0;
  final AudioItem val$item;

  Podcast29880$16(Podcast29880 podcast, AudioItem item)
  {
    this.this$0 = podcast;
    this.val$item = item;
  }

  @Override
  public final void onMetadataExtracted(TrackInfo paramTrackInfo)
  {
    this.this$0.removeDialog(3);
    this.this$0.stopGettingStreamMetadata();
    this.this$0.trackTitle = this.val$item.title;
    // Without track info, artist, album and year are set to empty strings, so no values from an
    // earlier track remain. Title and description always come from the item.
    if (paramTrackInfo != null)
    {
      this.this$0.trackArtist = paramTrackInfo.artist;
      this.this$0.trackAlbum = paramTrackInfo.album;
      this.this$0.trackYear = paramTrackInfo.year;
    }
    else
    {
      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
      this.this$0.trackYear = "";
    }
    this.this$0.trackShoutcast = "";
    this.this$0.trackDescription = this.val$item.description;
    this.this$0.setupTrackInfoForSharing();
    this.this$0.showingTrackInfo = true;
    this.this$0.registerForStreamInfo();
    this.this$0.showDialog(2);
  }
}
