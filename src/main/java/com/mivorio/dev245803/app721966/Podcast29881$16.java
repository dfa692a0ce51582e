package com.mivorio.dev245803.app721966;

final class Podcast29881$16 implements MetadataListener
{
	final private Podcast29881 outer;
	
	final private AudioItem item;

	Podcast29881$16( Podcast29881 podcast29881, AudioItem item )
	{
		outer = podcast29881;
		this.item = item;
	}

	/**
	 * Track fields are reset before filling. With null info, artist, album and year become empty;
	 * title and description always come from the item.
	 */
	@Override
	public final void onTrackInfoLoaded( TrackInfo info )
	{
		outer.removeDialog( 3 );
		outer.resetTrackInfo();
		outer.trackTitle = item.title;
		if ( info != null )
		{
			outer.trackArtist = info.artist;
			outer.trackAlbum = info.album;
			outer.trackYear = info.year;
		}
		else
		{
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		outer.updateTrackInfoView();
		outer.showingTrackInfo = true;
		outer.showTrackInfoView();
		outer.showDialog( 2 );
	}
}
