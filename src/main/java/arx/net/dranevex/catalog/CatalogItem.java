/*
 * Gson model for one catalog entry; each field binds to the hyphen-prefixed JSON key in its
 * SerializedName annotation.
 */
package arx.net.dranevex.catalog;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CatalogItem implements Serializable {

	@SerializedName("-itemID")
	public String itemId;

	@SerializedName("-itemName")
	public String itemName;

	@SerializedName("-thumbUrl")
	public String thumbUrl;

	@SerializedName("-itemUrl")
	public String itemUrl;

}
