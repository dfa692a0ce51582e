/*
 * Builds one podcast's playlist from its resource arrays and marks its second track as downloaded
 * in an AudioCacheMap. It then shows the playlist through PlaylistAdapter in a RecyclerView that
 * is a Robolectric activity's content. The single test reads each row's title, date and status
 * texts, and checks that a tap and a long press reach the two listeners with the row's position.
 */
package com.mivorio.dev245803.app721966;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    @Test
    public void rowsShowTheEpisodesAndPassTapsAndLongPresses() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        final List<String> calls = new ArrayList<String>();
        Playlist playlist = new Playlist.PlaylistBuilder(activity).addTracks(activity, R.array.Podcast29879_track_files,
                R.array.Podcast29879_track_titles, R.array.Podcast29879_track_descriptions,
                R.array.Podcast29879_track_types).build();
        // A date is set on item 1 only, so the date check on row 1 has a known value to look for.
        playlist.getItem(1).date = "2015";
        AudioCacheMap store = new AudioCacheMap();
        store.putAs(playlist.getUri(1), CacheItem.CacheState.DOWNLOADED);
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new PlaylistAdapter(activity, new PlaylistAdapter.EpisodeClickListener() {
            @Override
            public void onEpisodeClick(int position) {
                calls.add("click " + position);
            }
        }, new PlaylistAdapter.EpisodeMenuListener() {
            @Override
            public void onCreateEpisodeMenu(ContextMenu menu, int position) {
                calls.add("menu " + position);
            }
        }, playlist, null, R.layout.podcast_list_row_podcast29879));
        activity.setContentView(recycler);
        ((PlaylistAdapter) recycler.getAdapter()).setCacheStore(store);
        // Idling the main looper runs the pending layout, so the rows exist and are bound before
        // they are counted.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(4, recycler.getChildCount());
        View row = recycler.getChildAt(1);
        assertEquals("Episode 1: Getting started", text(row, R.id.title_text));
        assertTrue(text(row, R.id.date_text).contains("2015"));
        assertEquals("Downloaded", text(row, R.id.status_text));
        // Row 0 has no entry in the cache store, so its status text is empty.
        assertEquals("", text(recycler.getChildAt(0), R.id.status_text));
        row.performClick();
        recycler.getChildAt(2).performLongClick();
        // The listeners append in call order, so the list holds the tap on row 1 before the long
        // press on row 2.
        assertEquals("[click 1, menu 2]", calls.toString());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
