/*
 * Forwards a live stream info load for one item to the podcast: on success, showTrackInfo gets the
 * item and the MediaInfo.
 */
package com.mivorio.dev245803.app721966;

final class Podcast29887_StreamInfoCallback implements LiveStreamInfoTask.LoadCallback {
    final Podcast29887 podcast;
    final AudioItem item;
    
    Podcast29887_StreamInfoCallback(final Podcast29887 podcast, final AudioItem item) {
        super();
        this.podcast = podcast;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(final MediaInfo mediaInfo) {
        this.podcast.showTrackInfo(this.item, mediaInfo);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int code) {
        // Error codes -1 and -3 store the returned HTML in the podcast's lastBadHtml; any other
        // code is ignored, and the earlier value stays.
        switch (code) {
            case -3:
            case -1: {
                this.podcast.lastBadHtml = lastBadHtml;
                break;
            }
            default:
                break;
        }
    }
}
