package com.mivorio.dev245803.app721966;

import com.mivorio.dev245803.app721966.LiveStreamInfoTask.LoadCallback;

final class Podcast29880$15
implements LoadCallback {
	final Podcast29880 this$0;
	final AudioItem val$item;

	Podcast29880$15(Podcast29880 podcast, AudioItem item) {
		this.this$0 = podcast;
		this.val$item = item;
	}

	@Override
	public final void onLoaded(MediaInfo paramMediaInfo) {
		this.this$0.onTrackInfoLoaded(this.val$item, paramMediaInfo);
	}
	
	@Override
	public final void onError(String paramString, int paramInt) {
		switch (paramInt)
		{
		default:
			return;
		// Only codes -3 and -1 store the text in lastBadHtml; every other code returns without
		// changing anything.
		case -3:
		case -1:
		}
		this.this$0.lastBadHtml = paramString;
	}
}
