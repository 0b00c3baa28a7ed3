/*
 * A wizard page shown through IntentPageFragment whose description is the text set by setText; it
 * adds no review items.
 */
package net.landevan.wizardpager.wizard.page;

import android.support.v4.app.Fragment;

import java.util.ArrayList;

/**
 * A page asking for an text screen.
 */
public class TextPage extends Page {
	protected String text = ""; // The page description.

	protected String hint = null;

	public TextPage(PageListener callbacks, String title) {
		super(callbacks, title);
	}

	@Override
	public Fragment createFragment() {
		return net.landevan.wizardpager.wizard.ui.IntentPageFragment
				.newInstance(getKey());
	}

	@Override
	public void addReviewItems(ArrayList<ReviewItem> dest) {
	}

	public TextPage setText(String text) {
		this.text = text;
		return this;
	}

	@Override
	public String getDescription() {
		return text;
	}

}
