/*
 * A wizard page for location settings whose description comes from setDescription, and whose
 * review shows an on/off answer and an update interval read from its data bundle.
 */
package net.landevan.wizardpager.wizard.page;

import android.support.v4.app.Fragment;

import java.util.ArrayList;

/**
 * A page with the location settings.
 */
public class LocationPage extends Page {
	protected String locationDescription = "";

	protected String hint = null;

	public LocationPage(PageListener callbacks, String title) {
		super(callbacks, title);
	}

	@Override
	public Fragment createFragment() {
		return net.landevan.wizardpager.wizard.ui.LocationPageFragment
				.newInstance(getKey());
	}

	@Override
    public void addReviewItems(ArrayList<ReviewItem> dest) {
		// getBoolean returns false for a missing "_" key, so a page with no saved data reviews as
		// "No"; a missing "location_spinner" likewise reads as 0.
		dest.add(new ReviewItem(getTitle(), data.getBoolean("_") ? "Yes" : "No", getKey()));
		dest.add(new ReviewItem( "Locatin Update Interval", data.getInt("location_spinner"), getKey()));
    }

	public LocationPage setHint(String hint) {
		this.hint = hint;
		return this;
	}

	public LocationPage setDescription(String description) {
		this.locationDescription = description;
		return this;
	}

	@Override
	public String getDescription() {
		return locationDescription;
	}

}
