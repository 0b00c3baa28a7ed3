/*
 * Describes one launchable app entry: its label, package, icon, category, display order and hidden
 * and locked flags. The constructors take the flags as ints, and only the value 1 turns a flag on.
 * setLaunchComponent builds the launcher Intent and overwrites the package name from its
 * component. equals and hashCode both read launchIntent, so setLaunchComponent must run before an
 * item is compared or placed in a hash-based collection.
 */
package net.dranevex;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;

public class AppItem{

    private String label;
    private String packageName;
    private Drawable icon;
    private Intent launchIntent;
    private int category;
    private boolean hidden = false;
    private boolean locked = false;
    /**
     * Stays 0 for items built with the five-argument constructor.
     */
    public int order = 0;

 
    public AppItem(String label, String packageName, int hidden, int lock, int category) {
    	this.packageName = packageName;
        this.label = label;
        this.category = category;
        
        // Only exactly 1 sets the flag; 0, 2 or -1 leave it false. The lock argument follows the
        // same rule.
        if(hidden == 1){
        	 this.hidden = true;
        }
       
        
        if(lock == 1){
       	 this.locked = true;
        }
    }
    
    
    public AppItem(String label, String packageName, int hidden, int lock, int category, int order) {
    	this.packageName = packageName;
        this.label = label;
        this.category = category;
        
        if(hidden == 1){
        	 this.hidden = true;
        }
       
        
        if(lock == 1){
       	 this.locked = true;
        }
        
        this.order = order;
    }
    /**
     * supplies the {@link Intent} used to launch this item along with the
     * package name associated with the item
     *
     * @param componentName  the launch component for this item
     * @param launchFlags    launch flags
     */
    public final void setLaunchComponent(ComponentName componentName, int launchFlags) {
        launchIntent = new Intent(Intent.ACTION_MAIN);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        launchIntent.setComponent(componentName);
        launchIntent.setFlags(launchFlags);
        // Replaces the package name given to the constructor with the component's package.
        this.packageName = componentName.getPackageName();
    }
 
    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        // Two items are equal when both their label and their launch class name match; package,
        // category, order and flags are ignored.
        if((o instanceof AppItem) == false) return false;
        AppItem that = (AppItem) o;
        return this.label.equals(that.label) &&
                this.launchIntent.getComponent().getClassName().
                        equals(that.launchIntent.getComponent().getClassName());
    }        
    @Override
    public int hashCode() {
        // Combines the same two fields as equals as 31 * labelHash + classNameHash, so equal items
        // always hash alike; a null label contributes 0.
        int result = label != null ? label.hashCode() : 0;
        // Throws NullPointerException if setLaunchComponent has not been called, because
        // launchIntent is still null.
        String className = launchIntent.getComponent().getClassName();
        result = 31 * result + (className != null ? className.hashCode() : 0);
        return result;
    }
 
    public String getLabel() {
        return label;
    }
 
    public void setIcon(Drawable icon) {
        this.icon = icon;
    }
 
    public String getPackageName() {
        return packageName;
    }
 
    public Drawable getIcon() {
        return icon;
    }
 
    public void setCategory(int category) {
        this.category = category;
    }
 
    public int getCategory() {
        return category;
    }


	public boolean isHidden() {
		return hidden;
	}


	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}


	public boolean isLocked() {
		return locked;
	}


	public void setLocked(boolean locked) {
		this.locked = locked;
	}
		
	

}
