/*
 * Runnable that shows dialog 2 on Podcast29881 from the item alone: infoTitle and infoDescription
 * are copied from it and the other info fields are set empty, after dialog 3 is removed and the
 * metadata fetch is stopped.
 */
package com.mivorio.dev245803.app721966;

final class Podcast29881_ItemTrackInfo implements Runnable
{
	final private Podcast29881 outer;
	
	final private AudioItem item;

	Podcast29881_ItemTrackInfo( Podcast29881 podcast29881, AudioItem item )
	{
		outer = podcast29881;
		this.item = item;
	}

	@Override
	public final void run()
	{
		outer.removeDialog( 3 );
		outer.stopGettingStreamMetadata();
		outer.registerForStreamInfo();
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoShoutcast = "";
		outer.infoDescription = item.description;
		outer.setupTrackInfoForSharing();
		outer.showingTrackInfo = true;
		outer.showDialog( 2 );
	}
}
