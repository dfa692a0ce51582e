/*
 * Hands one item's live stream info back to Podcast29882: a loaded MediaInfo goes to showTrackInfo
 * with the item, while an error stores its html in lastBadHtml only for codes -3 and -1 and is
 * otherwise dropped.
 */
package com.mivorio.dev245803.app721966;

final class Podcast29882_StreamInfoCallback implements LiveStreamInfoTask.LoadCallback {
    final Podcast29882 podcast;
    final AudioItem item;
    
     Podcast29882_StreamInfoCallback(Podcast29882 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.item = audioItem;
    }
    
    @Override
    public final void onLoaded(MediaInfo mediaInfo) {
        podcast.showTrackInfo(item, mediaInfo);
    }
    
    @Override
    public final void onError(String html, int errorType) {
        switch (errorType) {
          case -3:
          case -1:
              podcast.lastBadHtml = html;
              break;
          default:
              break;
        }
    }
}
