/*
 * Fills the Podcast29879 track info fields once metadata extraction for one item ends, then
 * removes dialog 3 and shows dialog 2. Title and description always come from the item, artist,
 * album and year come from the TrackInfo, and trackInfoShoutcast is always blanked.
 */
package com.mivorio.dev245803.app721966;

final class Podcast29879_TrackInfoListener
  implements MetadataListener
{
  final Podcast29879 podcast;
  final AudioItem item;

  Podcast29879_TrackInfoListener(Podcast29879 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onMetadataExtracted(TrackInfo trackInfo)
  {
    this.podcast.removeDialog(3);
    this.podcast.stopGettingStreamMetadata();
    this.podcast.trackInfoTitle = this.item.title;
    // A null TrackInfo sets the three fields to empty strings, so earlier values never carry over.
    if (trackInfo != null)
    {
      this.podcast.trackInfoArtist = trackInfo.artist;
      this.podcast.trackInfoAlbum = trackInfo.album;
      this.podcast.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.podcast.trackInfoArtist = "";
      this.podcast.trackInfoAlbum = "";
      this.podcast.trackInfoYear = "";
    }
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.item.description;
    this.podcast.setupTrackInfoForSharing();
    this.podcast.showingTrackInfo = true;
    this.podcast.registerForStreamInfo();
    this.podcast.showDialog(2);
  }
}
