/*
 * Receives focus changes; duck is true only for a transient can-duck loss.
 */
package com.mivorio.dev245803.app721966;

public interface FocusListener {
	void onFocusGained();
	void onFocusLost(boolean duck);
	
}
