/*
 * Checks Playlist and AudioItem on podcast 29879's arrays. It covers building the expected tracks
 * and types, lookups and a parcel round trip, and how the current index moves under each repeat
 * and shuffle mode.
 */
package com.mivorio.dev245803.app721966;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private Playlist podcast29879() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.id = "Podcast29879/podcast_playlist_721966_245803_29879";
        builder.activityClassName = "com.mivorio.dev245803.app721966.Podcast29879_Episode";
        return builder.addTracks(context, R.array.Podcast29879_track_files, R.array.Podcast29879_track_titles,
                R.array.Podcast29879_track_descriptions, R.array.Podcast29879_track_types).build();
    }

    @Test
    public void buildsAPlaylistFromThePodcastArrays() throws Exception {
        // Only the 29880 arrays describe a track that can be expanded.
        assertFalse(Playlist.isExpandable(context, R.array.Podcast29879_track_types, R.array.Podcast29879_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Podcast29880_track_types, R.array.Podcast29880_track_files));
        Playlist playlist = podcast29879();
        assertEquals(4, playlist.size());
        assertEquals("Podcast29879_Episode", playlist.classNameFragment);
        AudioItem asset = playlist.getItem(0);
        assertTrue(asset.isAsset() && asset.isLocal() && !asset.isDownloadable());
        // The asset track opens from the assets under the playlist's folder plus its uri, and its
        // first byte is read to show the file is there.
        try (InputStream in = context.getAssets().open(playlist.folder + "/" + asset.uri)) {
            assertEquals('R', in.read());
        }
        AudioItem remote = playlist.getItem(1);
        assertTrue(remote.isDownloadable() && !remote.isLiveStream() && !remote.isAsset());
        assertTrue(playlist.getItem(3).isLiveStream() && playlist.getItem(3).type.isLiveStream());
        assertEquals(1, playlist.indexOf(remote.uri));
        assertFalse(AudioItem.empty().matches(remote));

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(remote, 0);
        // The read must start at position 0, where the write began.
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertTrue(AudioItem.isSameTrack(copy, remote));
        assertEquals(remote.title + remote.type, copy.title + copy.type);
        // Two builds from the same arrays count as the same playlist without being equal.
        assertTrue(podcast29879().isSamePlaylist(playlist) && !podcast29879().isEqualTo(playlist));
    }

    @Test
    public void movesThroughTheTracksUnderEachRepeatAndShuffleMode() {
        Playlist playlist = podcast29879();
        assertEquals(-1, playlist.getCurrentIndex());
        StringBuilder visited = new StringBuilder();
        // From -1 with repeat off, five manual advances visit 0, 1, 2 and 3 and then stay at 3;
        // previous from 0 stays at 0, giving 012330.
        for (int i = 0; i < 5; i++) {
            playlist.advance(Playlist.AdvanceTrigger.MANUAL);
            visited.append(playlist.getCurrentIndex());
        }
        playlist.setCurrentIndex(0);
        playlist.previous();
        visited.append(playlist.getCurrentIndex());
        assertEquals("012330", visited.toString());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With all tracks repeating, previous from 0 wraps to the last index, 3, and advancing
        // from 3 wraps to 0.
        playlist.previous();
        assertTrue(playlist.isCurrentIndex(3));
        playlist.advance(Playlist.AdvanceTrigger.MANUAL);
        assertEquals(playlist.getItem(0), playlist.getCurrentItem());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(2);
        // Under single-track repeat, an advance and then a previous from 2 end back at 2.
        playlist.advance(Playlist.AdvanceTrigger.MANUAL);
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Set<Integer> seen = new HashSet<Integer>();
        // In shuffle, no manual advance keeps the same index, each lands on a valid one, and 50
        // steps reach all four tracks.
        for (int i = 0; i < 50; i++) {
            int before = playlist.getCurrentIndex();
            playlist.advance(Playlist.AdvanceTrigger.MANUAL);
            assertNotEquals(before, playlist.getCurrentIndex());
            assertTrue(playlist.isValidIndex(playlist.getCurrentIndex()));
            seen.add(playlist.getCurrentIndex());
        }
        assertEquals(4, seen.size());
        // setCurrentIndex accepts an index past the end, and the current item is then null.
        playlist.setCurrentIndex(9);
        assertEquals(null, playlist.getCurrentItem());
    }
}
