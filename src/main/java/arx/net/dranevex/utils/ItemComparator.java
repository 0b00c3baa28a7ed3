/*
 * Orders AppItem values by their order field, then by label.
 */
package arx.net.dranevex.utils;

import net.dranevex.AppItem;

import java.util.Comparator;

public class ItemComparator implements Comparator {

	@Override
	public int compare(Object o1, Object o2) {
		AppItem u1 = (AppItem) o1;
		AppItem u2 = (AppItem) o2;

		return compareItems(u1, u2);
	}

	public int compareItems(AppItem u1, AppItem u2) {			
		// Orders are compared as text, so an order of 10 sorts before 9 because "1" precedes "9".
		// Equal orders fall back to a case-sensitive label comparison.
		int result = ("" + u1.order).compareTo("" + u2.order);
		if (result == 0) {
			result = u1.getLabel().compareTo(u2.getLabel());			
		}
		
		return result;	
	}
}
