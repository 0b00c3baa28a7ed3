package arx.net.dranevex.safebrowser;

/**
 * A saved page of the safe browser: its address and its title.
 */
public class Bookmark {

	private String url;
	private String title;

	public Bookmark(String url, String title, int iconResId) {
		this.url = url;
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public String getTitle() {
		return title;
	}
}
