package net.landevan.wizardpager.wizard.ui;

import net.landevan.wizardpager.wizard.page.Page;

/**
 * Callback interface implemented by the parent fragment that hands the
 * wizard page fragments the {@link Page}s they display.
 */
public interface PageFragmentCallbacks {

    /**
     * Retrieves the Page object (as defined in the wizard model) that is
     * represented by the callee fragment.
     *
     * @param key The key to look up.
     * @return Returns the page to populate the template's content.
     */
    Page getPage(String key);
}
