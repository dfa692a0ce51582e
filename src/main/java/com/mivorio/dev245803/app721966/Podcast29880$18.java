package com.mivorio.dev245803.app721966;

import android.widget.Toast;

final class Podcast29880$18
  implements Runnable
{
  final Podcast29880 this$0;

  Podcast29880$18(Podcast29880 podcast)
  {
    this.this$0 = podcast;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // Removes dialog 3, then shows a long toast (1 is Toast.LENGTH_LONG).
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
