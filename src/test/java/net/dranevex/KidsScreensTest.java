/*
 * Opens BrowserActivity with one whitelisted site stored in ContactsDatabase. It checks that the
 * browser loads that site first and, through its WebViewClient, which further URLs it lets
 * through.
 */
package net.dranevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import arx.net.dranevex.safebrowser.BrowserActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KidsScreensTest extends TestSupport {

    @Test
    public void browserLoadsWhitelistedSitesOnly() {
        ContactsDatabase.getInstanceForTable(RuntimeEnvironment.getApplication(), "whitelist_url").insertWhitelistUrl("https://kids.example.org");
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class)
                .putExtra("childid", 7).putExtra("uuid", "u").putExtra("id", 12)).setup().get();
        // The WebView is taken as the content view's first child.
        WebView web = (WebView) ((android.view.ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://kids.example.org", shadowOf(web).getLastLoadedUrl());
        // shouldOverrideUrlLoading returning false lets the WebView load the page. A path on a
        // subdomain of the whitelisted site must be allowed, and an unrelated host refused with
        // true.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://games.kids.example.org/play"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://other.example.com/"));
    }
}
