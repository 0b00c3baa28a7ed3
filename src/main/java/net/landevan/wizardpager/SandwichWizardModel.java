/*
 * Builds the wizard's page list: a required name page, two text pages whose buttons launch the
 * contacts and apps screens, a location page and a theme page, with button colors taken from the
 * theme's home icon values. The base class calls createRootPageList from its constructor, so the
 * list exists as soon as the model is constructed.
 */
package net.landevan.wizardpager;

import android.content.Context;
import android.content.Intent;

import arx.net.cosmotesmile.R;
import net.dranevex.AppsActivity;
import net.dranevex.ContActivity;
import arx.net.dranevex.utils.Logger;
import arx.net.dranevex.utils.ThemeConfig;
import net.landevan.wizardpager.wizard.page.AbstractWizardModel;
import net.landevan.wizardpager.wizard.page.LocationPage;
import net.landevan.wizardpager.wizard.page.NamePage;
import net.landevan.wizardpager.wizard.page.PageList;
import net.landevan.wizardpager.wizard.page.TextPage;

public class SandwichWizardModel extends AbstractWizardModel {
	public SandwichWizardModel(Context context) {
		super(context);
        Logger.logDebug("SandwichWizardModel", context.getClass().toString());
	}

	/**
	 * Runs inside the super constructor, before this class's constructor body, so it must not rely
	 * on fields of this class; getContext() works because the base class assigns the context
	 * before calling it.
	 */
	@Override
	protected PageList createRootPageList() {

		// Contacts page: redirect
		final Intent contacts = new Intent(getContext(), ContActivity.class);
		// These flags keep the launched activity out of the back stack once the user leaves it and
		// out of the recent-apps list.
		contacts.addFlags(
				Intent.FLAG_ACTIVITY_NO_HISTORY |
				Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		
		// Get theme colors.
		int [] iconz = ThemeConfig.getHomeIcons();
		// The colors are read by position, so getHomeIcons must return at least six values or this
		// throws ArrayIndexOutOfBoundsException.
		int contColor = iconz[0];
		int appsColor = iconz[1];
		int themeColor = iconz[2];
		int contTextColor = iconz[3];
		int appsTextColor = iconz[4];
		int themeTextColor = iconz[5];

		// App list: redirect
		final Intent apps = new Intent(getContext(), AppsActivity.class);
		apps.addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

		PageList pages = new PageList();
		// Only this page is required; the positions set are 0, 2, 3, 4 and 5, with no page at 1.
		pages.add(new NamePage(this, "Child Name").setPosition(0).setRequired(true));
		// setText returns TextPage but the inherited setters return Page, so TextPage-only setters
		// must come first in the chain.
		pages.add(new TextPage(this, getContext().getString(R.string.contacts))
				.setText(getContext().getString(R.string.select_contacts_desc))
				.setTip(getContext().getString(R.string.contacts_no_selected))
				.setActionLabel(getContext().getString(R.string.contacts))
                .setTextColor(contTextColor)
				.setBackgroundColor(contColor)
				.setIconResId(R.drawable.button)
				.setLaunchIntent(contacts)
				.setPosition(2)
				.setRequired(false));
				
		pages.add(new TextPage(this, getContext().getString(R.string.applications))
				.setText(getContext().getString(R.string.appsTipBtn))
				.setTip(getContext().getString(R.string.applications_no_selected))
				.setActionLabel(getContext().getString(R.string.applications_select))
                .setTextColor(appsTextColor)
				.setBackgroundColor(appsColor)
				.setIconResId(R.drawable.button)
				.setLaunchIntent(apps)
				.setPosition(3)
				.setRequired(false));
				
		// Same ordering rule: setDescription and setHint return LocationPage, while setPosition
		// returns Page.
		pages.add(new LocationPage(this, getContext().getString(R.string.location))
				.setDescription("Enable or disable Location Service")
				.setHint(getContext().getString(R.string.location))
				.setPosition(4)
				.setRequired(false));

		// No launch intent is set here, so getLaunchIntent returns null for the theme page.
		pages.add(new TextPage(this, getContext().getString(R.string.theme))
				.setText(getContext().getString(R.string.theme_easy_tip))
				.setTip(getContext().getString(R.string.default_theme))
				.setActionLabel(getContext().getString(R.string.themeTip_clean))
                .setTextColor(themeTextColor)
				.setBackgroundColor(themeColor)
				.setIconResId(R.drawable.button)
				.setPosition(5)
				.setRequired(false));
		return pages;
	}
}
