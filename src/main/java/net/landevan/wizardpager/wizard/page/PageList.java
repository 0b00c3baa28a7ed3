/*
 * Holds the wizard's pages and answers key lookups and flattening by passing each call to its
 * pages in order.
 */
package net.landevan.wizardpager.wizard.page;

import java.util.ArrayList;

/**
 * An {@link ArrayList} of {@link Page} objects with helpful lookup methods.
 */
public class PageList extends ArrayList<Page> {
    public Page findPage(String title) {
        Page foundPage = null;
        for (Page page : this) {
            // Page.findPage compares against the page key, not the bare title; the first match
            // wins, and null means no page has that key.
            Page subPage = page.findPage(title);
            if (subPage != null) {
                foundPage = subPage;
                break;
            }
        }
        return foundPage;
    }

    public void collectPages(ArrayList<Page> list) {
        for (Page page : this) {
            page.collectPages(list);
        }
    }
    
}
