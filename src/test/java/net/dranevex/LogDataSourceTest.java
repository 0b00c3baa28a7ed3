package net.dranevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogDataSourceTest extends TestSupport {

    @Test
    public void savedEventsAndLocationsReadBackUntilReset() {
        LogDataSource log = LogDataSource.getInstance(RuntimeEnvironment.getApplication());
        log.insertActivity("Picture taken", "12", "2026-12-18", 1000L);
        log.insertLocation("37.9", "23.7", "10:00", "2026-12-18", 20, 80);
        ChildProfile event = log.getAllActivities().get(0);
        assertEquals("Picture taken", event.getName());
        assertEquals(12, event.getType());
        assertEquals(1000L, event.getTimestamp());
        AccountInfo place = log.getAllLocations().get(0);
        assertEquals("37.9", place.getName());
        assertEquals(80, place.getChildId());
        log.reset();
        assertTrue(log.getAllActivities().isEmpty());
        assertTrue(log.getAllLocations().isEmpty());
    }
}
