/*
 * A wizard page that collects a name through NameInputFragment, looked up by this page's key, and
 * counts as completed only once its bundle holds a non-empty "name" string.
 */
package net.landevan.wizardpager.wizard.page;

import android.support.v4.app.Fragment;
import android.text.TextUtils;

import net.landevan.wizardpager.wizard.ui.NameInputFragment;

import java.util.ArrayList;

/**
 * A page asking for a name.
 */
public class NamePage extends Page {
    public NamePage(PageListener callbacks, String title) {
        super(callbacks, title);
    }

    @Override
    public Fragment createFragment() {
        return NameInputFragment.newInstance(getKey());
    }

    @Override
    public void addReviewItems(ArrayList<ReviewItem> dest) {
        dest.add(new ReviewItem("Your name", data.getString("name"), getKey(),-1));
    }

    @Override
    public boolean isCompleted() {
        // isEmpty is true for both null and "", so a missing key or an empty entry keeps the page
        // incomplete.
        return !TextUtils.isEmpty(data.getString("name"));
    }
}
