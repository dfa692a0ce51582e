/*
 * Feeds AudioFocusHelper each focus change in turn and checks, through a recording listener, which
 * callback each one reaches.
 */
package com.mivorio.dev245803.app721966;

import static org.junit.Assert.assertEquals;

import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioFocusHelperTest {

    @Test
    public void passesLossDuckAndGainToItsListener() {
        final List<String> calls = new ArrayList<String>();
        AudioFocusHelper helper = new AudioFocusHelper(RuntimeEnvironment.getApplication(), new FocusListener() {
            @Override
            public void onFocusGained() {
                calls.add("gained");
            }

            @Override
            public void onFocusLost(boolean duck) {
                calls.add(duck ? "duck" : "lost");
            }
        });
        helper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        helper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        helper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        helper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        helper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        // Both full and transient loss arrive as lost, duckable loss as duck, and the transient
        // gain adds nothing, so only the plain gain is recorded as gained.
        assertEquals("[lost, lost, duck, gained]", calls.toString());
    }
}
