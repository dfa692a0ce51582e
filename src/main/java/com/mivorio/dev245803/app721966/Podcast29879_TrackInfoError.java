/*
 * Runnable that clears dialog 3 on the Podcast29879 it holds, which also serves as the toast's
 * Context, then reports that track info could not be fetched.
 */
package com.mivorio.dev245803.app721966;

import android.widget.Toast;

final class Podcast29879_TrackInfoError
  implements Runnable
{
  final Podcast29879 podcast;

  Podcast29879_TrackInfoError(Podcast29879 podcast)
  {
    this.podcast = podcast;
  }

  @Override
  public final void run()
  {
    this.podcast.removeDialog(3);
    // Removes dialog 3, then shows a long toast.
    Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
