/*
 * Passes the outcome of a live stream info load for one item back to the podcast; a loaded
 * MediaInfo reaches showTrackInfo along with the item.
 */
package com.mivorio.dev245803.app721966;

final class Podcast29888_StreamInfoCallback implements LiveStreamInfoTask.LoadCallback {
   
    final AudioItem item;
    final Podcast29888 podcast;
    
    Podcast29888_StreamInfoCallback(Podcast29888 podcast29888, AudioItem audioitem)
    {
        podcast = podcast29888;
        item = audioitem;
    }

	@Override
	public final void onLoaded(MediaInfo result)
    {
        podcast.showTrackInfo(item, result);
    }

	@Override
	public final void onError(String html, int errorCode)
    {
        // Only -1 and -3 save the HTML to lastBadHtml; other codes return with no change.
        switch(errorCode)
        {
        case -1: 
        case -3: 
            podcast.lastBadHtml = html;
            break;
        default:
            break;
        }
		
    }
    
}
