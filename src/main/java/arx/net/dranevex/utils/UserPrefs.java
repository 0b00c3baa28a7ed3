/*
 * Reads and writes the signed-in user's ids and profile values in the app's SecurePreferences.
 * Integer ids read as -1 and strings as an empty string when their key is absent. The fields are
 * initialized from MainApplication.getInstance(), so the application must exist before
 * construction; the context argument is not used. Both setters commit through the one shared
 * editor.
 */
package arx.net.dranevex.utils;

import android.content.Context;
import com.securepreferences.SecurePreferences;

import net.dranevex.MainApplication;

public class UserPrefs {

	private SecurePreferences prefs = MainApplication.getInstance().getPreferences();
	
	SecurePreferences.Editor editor =  prefs.edit(); 
	

	public UserPrefs(Context context) {
		
	}

	public int getUserId() {
		return prefs.getInt( "userid", -1);
	}
	
	public int getChildId() {
		return prefs.getInt( "savedchildid",-1);
	}

	public String getUserIdentifier() {
		return prefs.getString( "user_identifier", "");
	}

	public String getUuid() {
		return prefs.getString( "uuid", "");
	}
	
	public String getEmail()
	{
		// Reads the same user_identifier key as getUserIdentifier.
		return prefs.getString( "user_identifier", "");
	}
	
	public String getPassword()
	{
		return prefs.getString( "pass", "");
	}
	
	public void setUserIdentifier(String userId ) {
		editor.putString( "user_identifier", userId);
		editor.commit();
	}

	public String getSavedChild() {
		return prefs.getString("savedchild", "");
	}

	public String getLockedState() {
		return prefs.getString("locked", "no");
	}
	
	public boolean isStateSaved() {
		return "yes".equals( prefs.getString("savedstate", "no"));
	}

	public String getSavedDateOfBirth() {
		// Reads the birth year as a String and defaults to "2004".
		return prefs.getString("savedDOB", "2004" );
	}

	public String getSavedGender() {
		return prefs.getString("savedgender", "BOY" );
	}

	/**
	 * The folders on the service and on the phone are named after the ids of the parent and the
	 * child, so each child's contact pictures and photos stay apart.
	 */
	public String getUserFolder() {
		return String.valueOf(getUserId());
	}

	public String getChildFolder() {
		return String.valueOf(getChildId());
	}

	/**
	 * For example, child id 7 gives "child7", and an unset id gives "child-1".
	 */
	public String getContactsPackage() {
		return "child" + getChildId();
	}

	public int getDeviceId() {
		return prefs.getInt( "saveddeviceid", -1);
	}
	
	public void setDeviceId( int deviceId ) {
		Logger.logDebug("setDeviceID to " + deviceId);
		editor.putInt("saveddeviceid", deviceId);
		editor.commit();
	}

}
