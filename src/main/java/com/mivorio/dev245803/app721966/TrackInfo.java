package com.mivorio.dev245803.app721966;

/**
 * Tags of an episode's audio file. The title is {@link #getName()}; no field is null.
 */
public class TrackInfo extends MediaInfo {

    private static final TrackInfo EMPTY = new Builder().build();

    public final String artist;
    public final String album;
    public final String year;

    private TrackInfo(Builder b) {
        super(0, 0, 0, 0, 0, 0, b.title);
        artist = text(b.artist);
        album = text(b.album);
        year = text(b.year);
    }

    private static String text(String s) {
        return s != null ? s : "";
    }

    public static TrackInfo empty() {
        return EMPTY;
    }

    public static final class Builder {
        private String title;
        private String artist;
        private String album;
        private String year;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setArtist(String artist) {
            this.artist = artist;
            return this;
        }

        public Builder setAlbum(String album) {
            this.album = album;
            return this;
        }

        public Builder setYear(String year) {
            this.year = year;
            return this;
        }

        /**
         * MetadataLoader also reads the duration and genre tags; no screen shows them, so they are
         * dropped.
         */
        public Builder setDuration(String duration) {
            return this;
        }

        public Builder setGenre(String genre) {
            return this;
        }

        public TrackInfo build() {
            return new TrackInfo(this);
        }
    }
}
