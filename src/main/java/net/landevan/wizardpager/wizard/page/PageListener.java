package net.landevan.wizardpager.wizard.page;

/**
 * A simple event listener to receive notifications that a page has changed.
 */
public interface PageListener {
    /**
     * Called after a page's data has been replaced or changed in place.
     */
    void onPageChanged(Page page);
}
