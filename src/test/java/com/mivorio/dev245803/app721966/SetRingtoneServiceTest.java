/*
 * Runs SetRingtoneService synchronously on one-track playlists and checks the last broadcast it
 * sends. For a bundled asset and for an episode served by a local HttpServer, the broadcast is
 * RINGTONE_SET, its file URI has become the default sound of the requested type, and MediaStore
 * holds a row flagged for that type in the expected folder with the expected byte count. For a
 * missing asset, the broadcast is ERROR with a message naming the track title.
 */
package com.mivorio.dev245803.app721966;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String P = "com.mivorio.dev245803.app721966.";
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent set(String uri, String type, String folder, int ringtoneType) {
        // Builds a one-track playlist with the title "Tone", an empty third field and the given
        // type, and takes its only item.
        AudioItem item = new Playlist.PlaylistBuilder("Podcast29879/test", "Test").addTracks(new String[] {uri},
                new String[] {"Tone"}, new String[] {""}, new String[] {type}).build().getItem(0);
        Intent intent = new Intent(app, SetRingtoneService.class).putExtra(P + "SetRingtoneService.AUDIO_ITEM", item)
                .putExtra(P + "SetRingtoneService.AUDIO_FOLDER", folder).putExtra(P + "SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        // handleIntent runs the service on the test thread, so its broadcast has been sent by the
        // next line.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Broadcasts pile up over a test, so only the most recent one belongs to this call.
        return sent.get(sent.size() - 1);
    }

    @Test
    public void setsAssetAndRemoteEpisodesAsDefaultSounds() throws Exception {
        Intent result = set("sample.wav", "ASSET", "Podcast29879", RingtoneManager.TYPE_ALARM);
        assertEquals(P + "SetRingtoneService.RINGTONE_SET", result.getAction());
        // 4044 is the byte count the bundled sample.wav is expected to have once copied.
        assertStored(result, RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM, "Alarms", 4044);

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.mp3", exchange -> {
            // The remote body is the 5 bytes of "tone!", so a size of 5 shows the downloaded file,
            // not an asset, was stored.
            exchange.sendResponseHeaders(200, 5);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("tone!".getBytes("UTF-8"));
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/tone.mp3";
            result = set(url, "REMOTE", "Podcast29879", RingtoneManager.TYPE_RINGTONE);
        } finally {
            // Stopping in finally is safe for the check below, since the service finished its
            // download inside set.
            server.stop(0);
        }
        assertEquals(P + "SetRingtoneService.RINGTONE_SET", result.getAction());
        assertStored(result, RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE, "Ringtones", 5);
    }

    private void assertStored(Intent result, int type, String column, String directory, int size) throws Exception {
        Uri uri = Uri.parse(result.getStringExtra(P + "extra.FILE"));
        assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(app, type));
        try (Cursor c = app.getContentResolver().query(uri, new String[] {column, MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null);
                InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertTrue(c.moveToFirst());
            // The type's flag column must be 1, and RELATIVE_PATH must be the folder for that
            // type.
            assertEquals(1, c.getInt(0));
            assertEquals(directory, c.getString(1));
            // A buffer one byte larger than expected lets a longer file show up as a count above
            // size.
            assertEquals(size, in.read(new byte[size + 1]));
        }
    }

    @Test
    public void reportsAMissingEpisode() {
        Intent result = set("none.wav", "ASSET", "Podcast29879", RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(P + "SetRingtoneService.ERROR", result.getAction());
        assertEquals(app.getString(R.string.ringtone_error, "Tone"), result.getStringExtra(P + "extra.ERROR_MESSAGE"));
    }
}
