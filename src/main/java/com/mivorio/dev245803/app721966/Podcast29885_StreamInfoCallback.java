/*
 * Returns one item's live stream info result to Podcast29885. A loaded MediaInfo goes to
 * showTrackInfoDialog together with the item this callback was built for, and onError may record
 * the content string in lastBadHtml.
 */
package com.mivorio.dev245803.app721966;

final class Podcast29885_StreamInfoCallback
        implements LiveStreamInfoTask.LoadCallback
{
    final Podcast29885 owner;
    final AudioItem item;

    Podcast29885_StreamInfoCallback(Podcast29885 podcast, AudioItem audioItem)
    {
        owner = podcast;
        item = audioItem;
    }

    @Override
    public final void onLoaded(MediaInfo mediaInfo)
    {
        owner.showTrackInfoDialog(item, mediaInfo);
    }

    @Override
    public final void onError(final String content, final int code)
    {
        switch (code)
        {
            // Only codes -3 and -1 store the content in lastBadHtml; all other codes are ignored.
            case -3:
            case -1:
                owner.lastBadHtml = content;
                break;
            default:
                break;
        }
    }
}
