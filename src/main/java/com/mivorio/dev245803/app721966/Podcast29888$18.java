package com.mivorio.dev245803.app721966;

import android.widget.Toast;

final class Podcast29888$18 implements Runnable {
    final Podcast29888 this$0;

    Podcast29888$18(Podcast29888 podcast29888)
    {
        this$0 = podcast29888;
    }

    @Override
	public final void run()
    {
        this$0.removeDialog(3);
        // Closes dialog 3 first. 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
