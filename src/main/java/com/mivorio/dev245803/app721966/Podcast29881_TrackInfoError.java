/*
 * Runnable that removes dialog 3 on Podcast29881, which also serves as the toast's Context, and
 * shows a long unable_to_get_track_info toast.
 */
package com.mivorio.dev245803.app721966;

import android.widget.Toast;

final class Podcast29881_TrackInfoError implements Runnable
{
	final private Podcast29881 outer;

	Podcast29881_TrackInfoError( Podcast29881 podcast29881 )
	{
		outer = podcast29881;
	}

	@Override
	public final void run()
	{
		outer.removeDialog( 3 );
		Toast.makeText( outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
