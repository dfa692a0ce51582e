/*
 * Returns one item's live stream info to Podcast29883: onLoaded calls showTrackInfo, and onError
 * records the html in lastErrorHtml for codes -3 and -1 only.
 */
package com.mivorio.dev245803.app721966;

final class Podcast29883_StreamInfoCallback implements LiveStreamInfoTask.LoadCallback
{
	final Podcast29883 podcast;
	final AudioItem item;
	
	Podcast29883_StreamInfoCallback(Podcast29883 podcast, AudioItem item)
	{
		super();
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onLoaded(MediaInfo mediaInfo)
	{
		podcast.showTrackInfo(item, mediaInfo);
	}

	@Override
	public final void onError(String errorHtml, int errorCategory)
	{
		// Other codes match no case and are ignored.
		switch (errorCategory) {
			case -3:
			case -1:
				podcast.lastErrorHtml = errorHtml;
				break;
		}
	}
}
