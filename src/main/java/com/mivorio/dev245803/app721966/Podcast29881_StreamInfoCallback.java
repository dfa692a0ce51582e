/*
 * Reports one item's live stream info to Podcast29881: a loaded MediaInfo goes to
 * onTrackInfoLoaded with that item, and only error codes -3 and -1 keep the html in lastBadHtml.
 */
package com.mivorio.dev245803.app721966;

final class Podcast29881_StreamInfoCallback implements LiveStreamInfoTask.LoadCallback
{
	final private Podcast29881 outer;
	
	final private AudioItem item;

	Podcast29881_StreamInfoCallback( Podcast29881 podcast29881, AudioItem item )
	{
		outer = podcast29881;
		this.item = item;
	}

	@Override
	public final void onLoaded( MediaInfo info )
	{
		outer.onTrackInfoLoaded( item, info );
	}

	@Override
	public final void onError( String html, int status )
	{
		switch (status)
		{
			case -3:
			case -1:
				outer.lastBadHtml = html;
			break;
			default:
			break;
		}
	}
}
