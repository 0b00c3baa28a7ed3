/*
 * Owns the root page list and serves as the listener its pages report to, forwarding each change
 * notice to every registered listener in order. saveState and restoreState map page keys to data
 * bundles, so a round trip depends on keys staying the same.
 */
package net.landevan.wizardpager.wizard.page;

import android.content.Context;
import android.os.Bundle;

import arx.net.dranevex.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * A superclass for wizard models.
 */
public abstract class AbstractWizardModel implements PageListener {
    private List<PageListener> listeners = new ArrayList<PageListener>();
    private PageList rootPageList;
    protected Context context;

    protected abstract PageList createRootPageList();

    public AbstractWizardModel(Context context) {
        // The context is set before createRootPageList because subclasses call getContext() while
        // building their pages.
        this.context = context;
        rootPageList = createRootPageList();
    }

    public Context getContext() {
        return context;
    }

    @Override
    public void onPageChanged(Page page) {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onPageChanged(page);
        }
    }

    public Page findPage(String key) {
        return rootPageList.findPage(key);
    }

    public void restoreState(Bundle objectStates) {
    	for (String objectKey : objectStates.keySet()) {
    		  Logger.logDebug("Loading key: " + objectKey + " with value " + objectStates.get(objectKey));
    		  // setData replaces the page's bundle and calls notifyPageChanged, so every restored
    		  // key also fires onPageChanged to the listeners.
    		  findPage(objectKey).setData(objectStates.getBundle(objectKey));
    		}
    }

    public void addListener(PageListener listener) {
        listeners.add(listener);
    }

    public Bundle saveState() {
    	Bundle objectStates = new Bundle();
    	for (Page object : getFlatPages()) {
    		  // Keys must be unique: two pages sharing a key share one entry, and the later page's
    		  // bundle overwrites the earlier one.
    		  objectStates.putBundle(object.getKey(),object.getData());
    		}
        return objectStates;
    }

    public List<Page> getFlatPages() {
        ArrayList<Page> flatPages = new ArrayList<Page>();
        // Delegates to PageList.collectPages, so the order follows the root list.
        rootPageList.collectPages(flatPages);
        return flatPages;
    }

    public void removeListener(PageListener listener) {
        listeners.remove(listener);
    }
}
