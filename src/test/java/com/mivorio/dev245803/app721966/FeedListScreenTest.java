package com.mivorio.dev245803.app721966;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.junit.Test;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Arrays;
import java.util.Collection;

/** The list screens of podcasts with a feed track show a failed expand in the status line. */
public class FeedListScreenTest extends PodcastScreens {

    @ParameterizedRobolectricTestRunner.Parameters(name = "Podcast{0}")
    public static Collection<Object[]> podcasts() {
        return Arrays.asList(new Object[][] {{"29884"}});
    }

    public FeedListScreenTest(String id) {
        super(id);
    }

    @Test
    public void showsAnExpandError() throws Exception {
        Activity list = openList();
        feed = null;
        MenuItem refresh = shadowOf(list).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(list.onOptionsItemSelected(refresh));
        run();
        assertNull(refresh.getActionView());
        assertEquals(list.getString(R.string.error_expanding_playlist), text(list, R.id.track_title));
        assertEquals(titles().size(), ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }
}
