/*
 * Fills the podcast screen's track-info fields from one item's title and description, clearing
 * artist, album, year and shoutcast, then prepares sharing and shows dialog 2.
 */
package com.mivorio.dev245803.app721966;

final class Podcast29879_ItemTrackInfo
  implements Runnable
{
  final Podcast29879 podcast;
  final AudioItem item;

  Podcast29879_ItemTrackInfo(Podcast29879 podcast, AudioItem item)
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
    // These fields are set before setupTrackInfoForSharing and showDialog(2) are called, so both
    // calls run with this item's values in place.
    this.podcast.trackInfoTitle = this.item.title;
    this.podcast.trackInfoArtist = "";
    this.podcast.trackInfoAlbum = "";
    this.podcast.trackInfoYear = "";
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.item.description;
    this.podcast.setupTrackInfoForSharing();
    this.podcast.showingTrackInfo = true;
    this.podcast.showDialog(2);
  }
}
