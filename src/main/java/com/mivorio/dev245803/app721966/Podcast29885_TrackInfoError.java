/*
 * Holds one owner screen and, when run, reports a failed track info lookup on it.
 */
package com.mivorio.dev245803.app721966;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast.
 */
final class Podcast29885_TrackInfoError
        implements Runnable
{
    final Podcast29885 owner;

    Podcast29885_TrackInfoError(Podcast29885 podcast)
    {
        owner = podcast;
    }

    @Override
    public final void run()
    {
        // Removed first so the progress dialog does not stay open under the toast.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
