/*
 * Copies the result of metadata extraction for one item into the Podcast29880 track fields, after
 * removing dialog 3 and stopping the metadata fetch, and then shows dialog 2. trackTitle and
 * trackDescription come from the item; artist, album and year come from the TrackInfo.
 */
package com.mivorio.dev245803.app721966;

final class Podcast29880_TrackInfoListener
  implements MetadataListener
{
  final Podcast29880 podcast;
  final AudioItem item;

  Podcast29880_TrackInfoListener(Podcast29880 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onMetadataExtracted(TrackInfo trackInfo)
  {
    this.podcast.removeDialog(3);
    this.podcast.stopGettingStreamMetadata();
    this.podcast.trackTitle = this.item.title;
    // With no TrackInfo the three fields become empty strings.
    if (trackInfo != null)
    {
      this.podcast.trackArtist = trackInfo.artist;
      this.podcast.trackAlbum = trackInfo.album;
      this.podcast.trackYear = trackInfo.year;
    }
    else
    {
      this.podcast.trackArtist = "";
      this.podcast.trackAlbum = "";
      this.podcast.trackYear = "";
    }
    this.podcast.trackShoutcast = "";
    this.podcast.trackDescription = this.item.description;
    this.podcast.setupTrackInfoForSharing();
    this.podcast.showingTrackInfo = true;
    this.podcast.registerForStreamInfo();
    this.podcast.showDialog(2);
  }
}
