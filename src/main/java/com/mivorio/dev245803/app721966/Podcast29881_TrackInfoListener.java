/*
 * Fills Podcast29881's info fields when metadata extraction for one item ends: title and
 * description from the item, artist, album and year from the TrackInfo or empty when it is null,
 * shoutcast always empty. It then marks track info as showing and shows dialog 2.
 */
package com.mivorio.dev245803.app721966;

final class Podcast29881_TrackInfoListener implements MetadataListener
{
	final private Podcast29881 outer;
	
	final private AudioItem item;

	Podcast29881_TrackInfoListener( Podcast29881 podcast29881, AudioItem item )
	{
		outer = podcast29881;
		this.item = item;
	}

	@Override
	public final void onMetadataExtracted( TrackInfo info )
	{
		outer.removeDialog( 3 );
		outer.stopGettingStreamMetadata();
		outer.infoTitle = item.title;
		if ( info != null )
		{
			outer.infoArtist = info.artist;
			outer.infoAlbum = info.album;
			outer.infoYear = info.year;
		}
		else
		{
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
		}
		outer.infoShoutcast = "";
		outer.infoDescription = item.description;
		outer.setupTrackInfoForSharing();
		outer.showingTrackInfo = true;
		outer.registerForStreamInfo();
		outer.showDialog( 2 );
	}
}
