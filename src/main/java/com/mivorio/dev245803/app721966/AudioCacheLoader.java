/*
 * Reads the audio cache map saved under the FILENAME extra on the IntentService worker thread, one
 * intent at a time. It broadcasts LOADED with the map, or ERROR, and always echoes the file name.
 * A missing file yields an empty map, so a first run still loads. A null or empty name, a read
 * failure or a bad state name yields ERROR.
 */
package com.mivorio.dev245803.app721966;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an AudioCacheMap from a private app file and answers with a LOADED broadcast carrying the
 * file name and the map, or ERROR. A file that does not exist yet (first run) loads an empty map.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST_LOADED = "com.mivorio.dev245803.app721966.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev245803.app721966.AudioCacheLoader.broadcast.ERROR";
    /**
     * These extra keys are the same strings AudioCacheSaver uses, so one file name and map pass
     * between both services.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev245803.app721966.extra.FILENAME";
    private static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev245803.app721966.extra.AUDIO_CACHE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = null;
        if (fileName != null && fileName.length() > 0) {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)));
                try {
                    cache = AudioCacheMap.readFrom(in);
                } finally {
                    // Closing in finally releases the file even when readFrom throws part way
                    // through.
                    in.close();
                }
            } catch (FileNotFoundException e) {
                cache = new AudioCacheMap();
            } catch (IOException | IllegalArgumentException e) {
                // cache stays null here, so a truncated file (EOFException) or an unknown state
                // name ends in the ERROR broadcast.
                e.printStackTrace();
            }
        }
        Intent reply = new Intent(cache != null ? BROADCAST_LOADED : BROADCAST_ERROR);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, fileName);
        if (cache != null) {
            reply.putExtra(EXTRA_AUDIO_CACHE, cache);
        }
        sendBroadcast(reply);
    }
}
