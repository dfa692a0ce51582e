package com.mivorio.dev245803.app721966;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.junit.Test;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Arrays;
import java.util.Collection;

/** The list screens of podcasts with a feed track: Refresh expands the feed again; a failed expand is shown. */
public class FeedListScreenTest extends PodcastScreens {

    @ParameterizedRobolectricTestRunner.Parameters(name = "Podcast{0}")
    public static Collection<Object[]> podcasts() {
        return Arrays.asList(new Object[][] {{"29884"}, {"29886"}, {"29888"}});
    }

    public FeedListScreenTest(String id) {
        super(id);
    }

    private int expands() {
        int count = 0;
        for (Intent intent : started) {
            count += (P + "Podcast" + id + ".PlaylistManager.action.EXPAND").equals(intent.getAction()) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void refreshExpandsTheFeedAgainWithTheSpinnerAndShowsAnExpandError() throws Exception {
        Activity list = openList();
        int expands = expands();
        MenuItem refresh = shadowOf(list).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(list.onOptionsItemSelected(refresh));
        assertNotNull(refresh.getActionView());
        run();
        assertEquals(expands + 1, expands());
        assertNull(refresh.getActionView());
        assertEquals(titles().size(), ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter().getItemCount());

        feed = null;
        assertTrue(list.onOptionsItemSelected(refresh));
        run();
        assertNull(refresh.getActionView());
        assertEquals(list.getString(R.string.error_expanding_playlist), text(list, R.id.track_title));
    }
}
