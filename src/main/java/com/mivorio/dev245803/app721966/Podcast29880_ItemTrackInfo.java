/*
 * Runnable that opens dialog 2 on Podcast29880 for an item using only its own title and
 * description, blanking artist, album, year and shoutcast. It calls registerForStreamInfo before
 * filling the fields, earlier than the metadata listener does.
 */
package com.mivorio.dev245803.app721966;

final class Podcast29880_ItemTrackInfo
  implements Runnable
{
  final Podcast29880 podcast;
  final AudioItem item;

  Podcast29880_ItemTrackInfo(Podcast29880 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.podcast.removeDialog(3);
    this.podcast.stopGettingStreamMetadata();
    this.podcast.registerForStreamInfo();
    this.podcast.trackTitle = this.item.title;
    this.podcast.trackArtist = "";
    this.podcast.trackAlbum = "";
    this.podcast.trackYear = "";
    this.podcast.trackShoutcast = "";
    this.podcast.trackDescription = this.item.description;
    this.podcast.setupTrackInfoForSharing();
    this.podcast.showingTrackInfo = true;
    this.podcast.showDialog(2);
  }
}
