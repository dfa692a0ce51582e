package com.mivorio.dev245803.app721966;

final class Podcast29884$16 implements MetadataListener {
	final Podcast29884 podcast;
	final AudioItem item;

	Podcast29884$16(final Podcast29884 podcast29884, final AudioItem audioItem) {
		this.podcast = podcast29884;
		this.item = audioItem;
	}

	@Override
	public final void onMetadataLoaded(final TrackInfo trackInfo) {
		// Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
		this.podcast.removeDialog(3);
		Podcast29884.access$4600(this.podcast);
		this.podcast.infoTitle = this.item.title;
		if (trackInfo != null) {
			this.podcast.infoArtist = trackInfo.artist;
			this.podcast.infoAlbum = trackInfo.album;
			this.podcast.infoYear = trackInfo.year;
		} else {
			this.podcast.infoArtist = "";
			this.podcast.infoAlbum = "";
			this.podcast.infoYear = "";
		}
		// The Shoutcast field is always cleared for this item.
		this.podcast.infoShoutcast = "";
		this.podcast.infoDescription = this.item.description;
		Podcast29884.access$4400(this.podcast);
		// This flag is set before access$4800 runs and dialog 2 opens.
		this.podcast.showingTrackInfo = true;
		Podcast29884.access$4800(this.podcast);
		this.podcast.showDialog(2);
	}
}
