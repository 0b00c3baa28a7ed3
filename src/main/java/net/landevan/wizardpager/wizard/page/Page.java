package net.landevan.wizardpager.wizard.page;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.ArrayList;

/**
 * A page in a wizard.
 */
public abstract class Page {
    protected PageListener callbacks;
    protected String title;
    protected String description = ""; /* Description displayed upon the fragment. */
    protected boolean required = false;
    protected String parentKey;
    protected Bundle data = new Bundle();
	protected String tip = ""; /* Tip of wizard page to help the user. */
	protected String actionLabel = ""; /* Label of the button to execute the
	 * intent. */
	protected Intent launchIntent; /* The intent to be lunched by the button. */
	protected int position = 0; /* The position of the page in the wizard. */
	protected int backgroundColor = 0; /* The background color of the button. */
	protected int textColor = 0; /* The text color of the button. */
	protected int iconResId = 0; /* The icon of the button. */

    protected Page(PageListener callbacks, String title) {
        this.callbacks = callbacks;
        this.title = title;
    }

    public Bundle getData(){
    	return data;
    }
    
    public String getTitle() {
        return title;
    }

    public boolean isRequired() {
        return required;
    }

    /**
     * Compares against getKey, so a page with a parent matches only the full "parent:title" form.
     */
    public Page findPage(String title) {
        if (getKey().equals(title)) {
            return this;
        } else {
            return null;
        }
    }

    public void collectPages(ArrayList<Page> list) {
        list.add(this);
    }

    public abstract Fragment createFragment();

    public String getKey() {
        // For example, parentKey "Setup" and title "Contacts" give "Setup:Contacts". Without a
        // parent the key is just the title.
        return (parentKey != null) ? parentKey + ":" + title : title;
    }

    public abstract void addReviewItems(ArrayList<ReviewItem> dest);

    /**
     * Pages count as complete unless a subclass overrides this.
     */
    public boolean isCompleted() {
        return true;
    }

    /**
     * Replaces the data bundle outright and then notifies the listeners. callbacks must be
     * non-null here.
     */
    public void setData(Bundle b){
    	data=b;
    	this.notifyPageChanged();
    }
    
    public void notifyPageChanged() {
        // Throws if the page was built with null callbacks.
        callbacks.onPageChanged(this);
    }

    public Page setRequired(boolean newRequired) {
        required = newRequired;
        return this;
    }


	public String getDescription() {
		return description;
	}

	public Page setTip(String tip) {
		this.tip = tip;
		return this;
	}

	public String getTip() {
		return tip;
	}

	public Page setActionLabel(String actionLabel) {
		this.actionLabel = actionLabel;
		return this;
	}

	public String getActionLabel() {
		return actionLabel;
	}

	public Page setBackgroundColor(int color) {
		this.backgroundColor = color;
		return this;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public Page setTextColor(int color) {
		this.textColor = color;
		return this;
	}

	public int getTextColor() {
		return textColor;
	}

	public Page setLaunchIntent(Intent intent) {
		this.launchIntent = intent;
		return this;
	}

	public Intent getLaunchIntent() {
		return launchIntent;
	}

	public Page setIconResId(int iconResId) {
		this.iconResId = iconResId;
		return this;
	}

	public Page setPosition(int position) {
		this.position = position;
		return this;
	}

	public int getPosition() {
		return position;
	}

	public int getIconResId() {
		return iconResId;
	}
}
