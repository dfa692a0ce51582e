/*
 * Saves the AudioCacheMap passed in the AUDIO_CACHE extra to the private file named by FILENAME
 * using writeTo, then broadcasts SAVED or ERROR with the file name. The map arrives unparcelled
 * through AudioCacheMap.CREATOR. A missing name or map sends ERROR without opening any file.
 */
package com.mivorio.dev245803.app721966;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap it is given to a private app file and answers with a SAVED or ERROR
 * broadcast that carries the file name.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST_SAVED = "com.mivorio.dev245803.app721966.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev245803.app721966.AudioCacheSaver.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.mivorio.dev245803.app721966.extra.FILENAME";
    private static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev245803.app721966.extra.AUDIO_CACHE";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        String action = BROADCAST_ERROR;
        if (fileName != null && fileName.length() > 0 && cache != null) {
            try {
                // MODE_PRIVATE replaces any earlier file, so a write that fails part way can leave
                // a short file, which the loader then reports as ERROR.
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
                try {
                    cache.writeTo(out);
                } finally {
                    out.close();
                }
                // Set only after close returns, so a failure while flushing the buffered stream in
                // close still reports ERROR.
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(reply);
    }
}
