/*
 * Stand-in for the billing helper's inventory (see IabHelper): the purchases an account owns,
 * by product id.
 */
package arx.net.dranevex.error;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

	final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}
}
