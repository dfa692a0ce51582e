package com.mivorio.dev245803.app721966;

/**
 * Placeholder so the model branch compiles; replaced by the playback branch's AudioService.
 */
public class AudioService
{
  public enum PlaybackState
  {
    Playing, Paused, Preparing, Stopped
  }
}
