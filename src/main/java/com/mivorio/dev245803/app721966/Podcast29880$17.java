package com.mivorio.dev245803.app721966;

/**
 * Shows the track info dialog with only the item's title and description; artist, album, year and
 * shoutcast are cleared.
 */
final class Podcast29880$17
  implements Runnable
{
  final Podcast29880 this$0;
  final AudioItem val$item;

  Podcast29880$17(Podcast29880 podcast, AudioItem item)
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
    this.this$0.trackTitle = this.val$item.title;
    this.this$0.trackArtist = "";
    this.this$0.trackAlbum = "";
    this.this$0.trackYear = "";
    this.this$0.trackShoutcast = "";
    this.this$0.trackDescription = this.val$item.description;
    this.this$0.setupTrackInfoForSharing();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
