package arx.net.dranevex.safebrowser;

/**
 * A saved page of the safe browser: its address, its title and the icon shown beside it.
 */
public class Bookmark {

	private String url;
	private String title;
	private int iconResId;

	public Bookmark(String url, String title, int iconResId) {
		this.url = url;
		this.title = title;
		this.iconResId = iconResId;
	}
}
