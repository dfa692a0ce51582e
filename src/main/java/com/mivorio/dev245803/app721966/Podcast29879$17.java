package com.mivorio.dev245803.app721966;

/**
 * Shows the track info dialog with only the item's title and description; artist, album, year and
 * shoutcast are cleared.
 */
final class Podcast29879$17
  implements Runnable
{
  final Podcast29879 this$0;
  final AudioItem val$item;

  Podcast29879$17(Podcast29879 podcast, AudioItem item)
  {
    this.this$0 = podcast;
    this.val$item = item;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.stopGettingStreamMetadata();
    this.this$0.registerForStreamInfo();
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.setupTrackInfoForSharing();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
