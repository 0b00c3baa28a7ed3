package arx.net.dranevex.safebrowser;

import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;

import arx.net.dranevex.ui.BaseActivity;
import net.dranevex.ContactsDatabase;

/**
 * The child's browser. With the whitelist on (the parent's choice) it opens only pages of the
 * whitelisted sites the service sent; the bookmarks are offered in the menu and downloads go
 * to the system's download manager.
 */
public class BrowserActivity extends BaseActivity {

	WebView webView;
	List<String> whitelist;
	List<Bookmark> bookmarks;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		whitelist = ContactsDatabase.getInstanceForTable(this, "whitelist_url").getWhitelistUrls();
		bookmarks = BrowserUtils.loadBookmarks(this);
		webView = new WebView(this);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return !isAllowed(url);
			}
		});
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long length) {
				BrowserUtils.download(BrowserActivity.this, url, contentDisposition, mimeType, false);
			}
		});
		setContentView(webView);
		if (!whitelist.isEmpty())
			load(whitelist.get(0));
	}

	/**
	 * A page is allowed when the whitelist is off, or when its site is one of the whitelist's.
	 */
	boolean isAllowed(String url) {
		if (!getRepository().getBoolean("isSelectedWhiteList", true))
			return true;
		String host = Uri.parse(url).getHost();
		for (String allowed : whitelist) {
			String allowedHost = Uri.parse(allowed).getHost();
			if (host != null && allowedHost != null && (host.equals(allowedHost) || host.endsWith("." + allowedHost)))
				return true;
		}
		BrowserUtils.showToast(this, "This page is not allowed");
		return false;
	}

	void load(String url) {
		if (isAllowed(url))
			webView.loadUrl(url);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		for (int i = 0; i < bookmarks.size(); i++)
			menu.add(Menu.NONE, i, i, bookmarks.get(i).getTitle());
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() >= 0 && item.getItemId() < bookmarks.size()) {
			load(bookmarks.get(item.getItemId()).getUrl());
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		if (webView.canGoBack())
			webView.goBack();
		else
			super.onBackPressed();
	}
}
