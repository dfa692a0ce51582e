/*
 * Holds one CacheItem per episode uri (path, play position, state, downloaded flag) in an
 * insertion-ordered map guarded by the object's lock. Every put method creates an item on first
 * use through entry, while the getters return defaults (-1, "", NONE, false, the empty item) for
 * unknown keys and never add one. State changes made through putAs and putIntAs reach the listener
 * after the lock is released. The DataOutput file format and the Parcel form use the same field
 * order, and download file names are derived from the uri.
 */
package com.mivorio.dev245803.app721966;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import com.mivorio.dev245803.app721966.CacheItem.CacheState;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The in-memory CacheStore behind AudioCacheService: one CacheItem per episode uri. It travels
 * between the service and its saver and loader as a Parcelable; the listener does not travel.
 * Safe to use from several threads.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Guarded by this. LinkedHashMap keeps insertion order, so writeTo and writeToParcel emit
     * items in the order they were first added, and reading them back keeps that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    /**
     * Volatile so setListener needs no lock and notifying threads see the newest callback.
     */
    private volatile Callback listener;

    public AudioCacheMap() {}

    /**
     * Callers hold the lock, except readFrom and CREATOR, which fill a map no other thread can see
     * yet.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void notifyChanged(String key, CacheState state) {
        // Read once into a local so a setListener(null) between the check and the call cannot
        // cause a NullPointerException. The callback runs outside the lock, so it may call back
        // into the map.
        Callback callback = listener;
        if (callback != null) {
            callback.onItemChanged(key, state);
        }
    }

    /**
     * The folder that downloaded episodes go to.
     */
    @Override
    public String getName() {
        File podcasts = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS);
        return new File(podcasts, "com.mivorio.dev245803.app721966").getPath();
    }

    @Override
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public synchronized void putString(String primaryKey, String value) {
        // A null path is stored as "" because writeUTF throws on null.
        entry(primaryKey).path = value != null ? value : "";
    }

    @Override
    public void putAs(String primary, CacheState action) {
        synchronized (this) {
            entry(primary).state = action;
        }
        notifyChanged(primary, action);
    }

    @Override
    public synchronized void putInt(String primary, int value) {
        entry(primary).position = value;
    }

    @Override
    public void putIntAs(String primary, int value, CacheState action) {
        synchronized (this) {
            CacheItem item = entry(primary);
            item.position = value;
            item.state = action;
        }
        notifyChanged(primary, action);
    }

    @Override
    public synchronized void putBoolean(String primary, boolean value) {
        entry(primary).downloaded = value;
    }

    /**
     * The saved play position in milliseconds, or -1 when none is saved.
     */
    @Override
    public synchronized int getInt(String primary) {
        CacheItem item = items.get(primary);
        return item != null ? item.position : -1;
    }

    @Override
    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    @Override
    public synchronized CacheState getType(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.state : CacheState.NONE;
    }

    /**
     * The local file path, or "" when there is none.
     */
    @Override
    public synchronized String getString(String primaryKey) {
        CacheItem item = items.get(primaryKey);
        return item != null ? item.path : "";
    }

    @Override
    public synchronized String getTitle(String url) {
        return items.containsKey(url) ? URLUtil.guessFileName(url, null, null) : "";
    }

    /**
     * The file a download of the uri is saved to: in the cache folder, named after the uri.
     */
    @Override
    public String getDescription(String match) {
        // The hex hashCode prefix separates uris whose guessed file names agree. A hashCode of -1
        // gives the prefix "ffffffff", since toHexString treats it as unsigned. No map state is
        // read, so no lock is taken.
        String name = Integer.toHexString(match.hashCode()) + "_" + URLUtil.guessFileName(match, null, null);
        return new File(getName(), name).getPath();
    }

    /**
     * True when the uri's file is downloaded, so it plays from the cache.
     */
    @Override
    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    @Override
    public void setListener(Callback listener) {
        this.listener = listener;
    }

    /**
     * Writes all items in the format readFrom reads.
     */
    public synchronized void writeTo(DataOutput out) throws IOException {
        // Count first, then per item: key, state name, position, path, downloaded; readFrom
        // depends on this order. writeUTF fails on strings over 65535 encoded bytes.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeInt(item.position);
            out.writeUTF(item.path);
            out.writeBoolean(item.downloaded);
        }
    }

    /**
     * Reads a map written by writeTo. An unknown state name throws IllegalArgumentException.
     */
    public static AudioCacheMap readFrom(DataInput in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // A count of zero or below gives an empty map. A key written twice keeps only the later
        // values, since entry returns the existing item.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = map.entry(in.readUTF());
            // valueOf throws IllegalArgumentException for a state name this enum lacks, which
            // AudioCacheLoader turns into an ERROR broadcast.
            item.state = CacheState.valueOf(in.readUTF());
            item.position = in.readInt();
            item.path = in.readUTF();
            item.downloaded = in.readBoolean();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        // Same order as createFromParcel reads. The listener is not written, so an unparcelled map
        // starts with none.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.state.name());
            dest.writeInt(item.position);
            dest.writeString(item.path);
            // downloaded goes as an int, 1 or 0, and is read back as true when nonzero.
            dest.writeInt(item.downloaded ? 1 : 0);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            for (int count = source.readInt(); count > 0; count--) {
                CacheItem item = map.entry(source.readString());
                item.state = CacheState.valueOf(source.readString());
                item.position = source.readInt();
                item.path = source.readString();
                item.downloaded = source.readInt() != 0;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
