/*
 * Runnable that removes dialog 3 on Podcast29883 and shows a long unable_to_get_track_info toast
 * with the screen as Context.
 */
package com.mivorio.dev245803.app721966;

import android.widget.Toast;

final class Podcast29883_TrackInfoError
	implements Runnable
{
	final Podcast29883 podcast;
	
	Podcast29883_TrackInfoError(Podcast29883 screen)
	{
		super();
		podcast = screen;
	}

	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
