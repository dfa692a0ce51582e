/*
 * IntentService that reads an AudioItem, an asset folder and a sound type from the intent and
 * writes a copy of the audio into shared storage. It registers the copy in MediaStore, makes it
 * the system default for that type and broadcasts the outcome. onHandleIntent drives the work and
 * turns any IOException or runtime failure into an error broadcast. setSound picks the storage
 * path by API level, open selects the source stream, and copy moves the bytes and closes both
 * streams.
 */
package com.mivorio.dev245803.app721966;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;

/**
 * Sets an episode as the ringtone, notification or alarm sound: copies it to the public
 * directory of that type (Ringtones, Notifications or Alarms), enters it in MediaStore and makes
 * it the default. Broadcasts
 * RINGTONE_SET on success and ERROR (with ERROR_MESSAGE) on failure.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Every extra and action name is this prefix plus a suffix, so senders and receivers must use
     * the full string, e.g. PREFIX + "SetRingtoneService.ERROR".
     */
    private static final String PREFIX = "com.mivorio.dev245803.app721966.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "SetRingtoneService.AUDIO_FOLDER");
        // Without a type extra, the copy becomes the ringtone.
        int type = intent.getIntExtra(PREFIX + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            Uri uri = setSound(item, folder, type);
            result = new Intent(PREFIX + "SetRingtoneService.RINGTONE_SET");
            result.putExtra(PREFIX + "extra.FILE", uri.toString());
        } catch (IOException | RuntimeException e) {
            result = new Intent(PREFIX + "SetRingtoneService.ERROR");
            result.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.ringtone_error, item == null ? "" : item.title));
        }
        // Every category of an intent must appear in a matching filter, so only receivers whose
        // filters list CATEGORY_DEFAULT get this broadcast.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }

    /**
     * From Android 10 the copy is written through MediaStore into the public directory; before,
     * it is written there as a file and entered with its path.
     */
    private Uri setSound(AudioItem item, String folder, int type) throws IOException {
        // Alarm and notification get their own directories; any other type value, TYPE_RINGTONE
        // included, goes to Ringtones.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        // The file name is the last path segment of the item URI, e.g. "ep12.mp3", and its
        // extension drives the guessed MIME type.
        String name = Uri.parse(item.uri).getLastPathSegment();
        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null && mimeType.startsWith("audio/") ? mimeType : "audio/mpeg");
        // At most one of these three flags is true: one for ringtone, notification or alarm, and
        // none for any other type.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            // IS_PENDING 1 keeps the entry hidden from other apps while the bytes are written; it
            // is cleared only after a complete copy.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("MediaStore refused " + name);
            }
            try (InputStream in = open(item, folder)) {
                copy(in, resolver.openOutputStream(uri));
            } catch (IOException | RuntimeException e) {
                // On a failed copy, the new row is deleted before the exception is rethrown, so no
                // pending entry remains.
                resolver.delete(uri, null, null);
                throw e;
            }
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            // values is cleared first, so this update changes only IS_PENDING, which makes the
            // finished file visible.
            resolver.update(uri, values, null, null);
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // When the directory cannot be created, the method stops before any MediaStore change.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            File file = new File(dir, name);
            Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            // An earlier entry for the same file is replaced.
            resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
            try (InputStream in = open(item, folder)) {
                // FileOutputStream truncates an existing file of the same name, so an older copy
                // is overwritten.
                copy(in, new FileOutputStream(file));
            }
            // Before Android 10, the entry is linked to the file through its absolute path in the
            // DATA column.
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            uri = resolver.insert(table, values);
            if (uri == null) {
                throw new IOException("MediaStore refused " + file);
            }
        }
        // This call needs permission to write system settings; a SecurityException is a runtime
        // failure and ends up in onHandleIntent's error broadcast.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return uri;
    }

    /**
     * An asset is read from assets/folder/uri, a remote item is downloaded, any other item is
     * read from its path.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // A null or empty folder uses the item URI as the asset path; folder "audio" and uri
            // "a.mp3" give "audio/a.mp3".
            return getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
        }
        if (item.isDownloadable()) {
            HttpURLConnection conn = NetworkUtils.openConnection(item.uri, "audio/*", null, 15000, 30000);
            return conn.getInputStream();
        }
        // An item that is neither an asset nor downloadable has its uri read as a local file path.
        return new FileInputStream(item.uri);
    }

    /**
     * Copies in 8192-byte chunks until read returns -1; the nested finally blocks close out first
     * and then in, even if a write or a close fails.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
