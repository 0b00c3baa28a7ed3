package arx.net.dranevex.catalog;

import com.google.b.a.c;

import java.io.Serializable;

/**
 * Fields map to JSON keys that start with a dash; changing a key name breaks parsing.
 */
public class CatalogItem implements Serializable {

	@c(a = "-itemID")
	public String itemId;

	@c(a = "-itemName")
	public String itemName;

	@c(a = "-thumbUrl")
	public String thumbUrl;

	@c(a = "-itemUrl")
	public String itemUrl;

}
