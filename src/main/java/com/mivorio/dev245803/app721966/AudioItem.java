package com.mivorio.dev245803.app721966;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. uri is an asset file name (under the playlist's folder) or an http(s)
 * address, and is also the key of the track's cached copy. duration is in seconds, 0 when unknown.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of a track, named by the strings of a podcast's track types array. A FEED track is the
     * address of an RSS feed that expanding turns into REMOTE episodes.
     */
    public enum TrackType {
        ASSET, REMOTE, LIVE_STREAM, FEED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem();

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.date = in.readString();
            item.duration = in.readInt();
            String type = in.readString();
            item.type = type != null ? TrackType.valueOf(type) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String date;
    public int duration;
    public TrackType type;

    /**
     * The "no item" sentinel: its empty uri matches no track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.matches(b);
    }

    public boolean matches(AudioItem other) {
        return other != null && uri != null && uri.length() > 0 && uri.equals(other.uri);
    }

    /**
     * True for tracks at an http(s) address, which can be streamed and, unless live, downloaded.
     */
    public boolean isDownloadable() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isLocal() {
        return !isDownloadable();
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isLiveStream() {
        return type != null && type.isLiveStream();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(date);
        out.writeInt(duration);
        out.writeString(type != null ? type.name() : null);
    }
}
