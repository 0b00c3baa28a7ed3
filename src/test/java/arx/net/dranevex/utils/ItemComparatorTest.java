/*
 * Sorts a mixed set of AppItems with ItemComparator and checks the label order. Items built with a
 * sixth argument of -3, -4 or -5 come first in that order; items built without it follow
 * alphabetically.
 */
package arx.net.dranevex.utils;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.dranevex.AppItem;
import org.junit.Test;

public class ItemComparatorTest {

    /**
     * Sorts a copy of the items and returns only their labels, so the assertion compares plain
     * strings.
     */
    private static List<String> sortedLabels(AppItem... items) {
        List<AppItem> list = new ArrayList<>(Arrays.asList(items));
        Collections.sort(list, new ItemComparator());
        List<String> labels = new ArrayList<>();
        for (AppItem item : list) {
            labels.add(item.getLabel());
        }
        return labels;
    }

    @Test
    public void safeEntriesComeFirstThenAppsByLabel() {
        // the order the grid shows: safe videos (-3), safe browser (-4), Wi-Fi (-5), then the apps by label
        assertEquals(Arrays.asList("Videos", "Browser", "Wifi", "Atlas", "Zoo"), sortedLabels(
                new AppItem("Zoo", "z", 0, 0, 0),
                new AppItem("Wifi", "w", 0, 0, 0, -5),
                new AppItem("Atlas", "a", 0, 0, 0),
                new AppItem("Browser", "b", 0, 0, 0, -4),
                new AppItem("Videos", "v", 0, 0, 0, -3)));
    }
}
