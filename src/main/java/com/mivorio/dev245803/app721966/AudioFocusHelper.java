/*
 * Asks the system audio service for focus on the music stream and turns its focus-change callbacks
 * into FocusListener calls; the helper registers itself as the callback, so whoever requests focus
 * also gets the changes.
 */
package com.mivorio.dev245803.app721966;

import android.content.Context;
import android.media.AudioManager;

/**
 * Requests audio focus and passes focus changes on to a FocusListener.
 *
 */
public final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
	
	AudioManager audioManager;
	FocusListener listener;
	
	public AudioFocusHelper(Context context, FocusListener listener) {
		this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		this.listener=listener;
	}
	
	/**
	 * audioDuration is passed on as the focus duration hint; the result is true only when the
	 * request is granted.
	 */
	public final boolean requestFocus(int audioDuration) {
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == 
			audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,audioDuration);
	}
	
	@Override
	public final void onAudioFocusChange(int state) {
		// With a null listener, every focus change is ignored.
		if(listener != null) {
	        switch(state) {
	            // Permanent or transient loss without ducking
	            case AudioManager.AUDIOFOCUS_LOSS:
	            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
	                listener.onFocusLost(false);
	                break;
	            // Ducking is allowed here, so the listener gets true.
	            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
	            	listener.onFocusLost(true);
	            	break;
	            case AudioManager.AUDIOFOCUS_GAIN:
	                listener.onFocusGained();
	                break;
	            default:
	                break;
	        }
		}
	    
	}

}
