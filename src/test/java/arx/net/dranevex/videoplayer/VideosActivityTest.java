/*
 * Drives VideosActivity under Robolectric from the channel grid through search filtering, a
 * channel's video list and the player, then back up with the action bar's home item. Loading is
 * asynchronous, so each step waits with idleUntil for the field it checks before asserting. The
 * @Before step calls TestSupport's startService first.
 */
package arx.net.dranevex.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;
import android.widget.TextView;
import net.dranevex.TestSupport;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideosActivityTest extends TestSupport {


    @Before
    public void standIn() throws Exception {
        startService();
    }


    @Test
    public void channelOpensItsVideosAndAVideoThePlayer() throws Exception {
        final VideosActivity videos = Robolectric.buildActivity(VideosActivity.class).setup().get();
        idleUntil(() -> videos.channelsFragment.adapter != null);
        GridView channels = (GridView) videos.channelsFragment.listView;
        // The grid adapter counts five entries, while the channel list itself holds two once the
        // filter is cleared below.
        assertEquals(2 + 3, channels.getAdapter().getCount());

        // The filter "spa" keeps only Space, so matching ignores the capital S.
        videos.channelsFragment.adapter.getFilter().filter("spa");
        idleUntil(() -> videos.channelsFragment.videos.size() == 1);
        assertEquals("Space", videos.channelsFragment.videos.get(0).itemName);
        // An empty filter brings both channels back.
        videos.channelsFragment.adapter.getFilter().filter("");
        idleUntil(() -> videos.channelsFragment.videos.size() == 2);

        // Grid position 3 opens the Animals channel, as the title check shows, and its first video
        // is Lions at play.
        channels.performItemClick(null, 3, 0);
        idleUntil(() -> videos.videosFragment != null && videos.videosFragment.adapter != null);
        assertEquals("Animals", videos.getSupportActionBar().getTitle().toString());
        assertEquals("Lions at play", videos.videosFragment.videos.get(0).itemName);

        ((GridView) videos.videosFragment.listView).performItemClick(null, 3, 0);
        idleUntil(() -> videos.playerFragment != null && videos.playerFragment.getView() != null);
        assertEquals("Playing video LionVideo01", ((TextView) videos.playerFragment.getView()).getText().toString());
        // Search stays disabled while the player is shown and is enabled again once Up leaves it.
        assertFalse(videos.searchMenuItem.isEnabled());
        videos.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
        assertTrue("Up leaves the player with search back on", videos.searchMenuItem.isEnabled());
    }
}
