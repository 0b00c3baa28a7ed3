/*
 * Downloads a child's settings through the same encrypted Ion request as the lock query and stores
 * them on the device. doInBackground blocks on the response and turns each 0/1 flag into a
 * boolean, with an absent key counting as false. It fills defaults for the theme, location time,
 * birth year and gender and writes the theme into the static Home.selectedTheme. It then calls
 * saveSettings, which commits the values to the app's SecurePreferences. The task returns nothing;
 * its only effects are the stored preferences and the static theme.
 */
package arx.net.dranevex.utils;

import android.content.Context;
import android.os.AsyncTask;

import net.dranevex.Home;
import net.dranevex.MainApplication;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.securepreferences.SecurePreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public class ChildSettingsTask extends AsyncTask<Void, Void, Void> {

	int userId;
	int childId;
	Context context;

	/**
	 * These fields carry the parsed response to saveSettings. Calling saveSettings before a parse
	 * stores Java defaults: false, 0 and a null gender.
	 */
	boolean safeBrowser;
	private boolean safeVideos;
	private boolean whitelist;
	private boolean locationAccess;
	private boolean activeHours;
	private int	locationAccessTime;
	private int dateOfBirth;
	private String gender;


	public	ChildSettingsTask(int userId, int childId, Context context) {
		this.userId = userId;
		this.childId = childId;
		this.context = context.getApplicationContext();
	}

	@Override
	protected void onPreExecute() {
		Logger.logDebug("GetChildSettings", "GetChildSettings in onPreExecute..");
		super.onPreExecute();		
	}

	@Override
	protected Void doInBackground(Void... params) {
		Logger.logDebug("GetChildSettings","GetChildSettings in progress..");
		JsonObject json;
		try {
			Map<String,String> postParams = new HashMap<String, String>();    		
			postParams.put("userid", String.valueOf(this.userId));
			postParams.put("childid",String.valueOf(this.childId)); 
			postParams.put("app_version", String.valueOf(getAppVersion()));
			postParams.put("device_type",String.valueOf(1));
			postParams.put("action", "get_child_settings");
			Gson gson =  new GsonBuilder().create();
			String postString = gson.toJson(postParams, Map.class);
			Logger.logDebug("GetChildSettings",postString);
			json =   Ion.with(this.context)
					.load( net.dranevex.AppConfig.serviceUrl("https://api.example/action_manager.asp") )
					.setBodyParameter("json", CipherUtil.encrypt(postString))
					 .asJsonObject().setCallback(new FutureCallback<JsonObject>() {

						@Override
						public void onCompleted(Exception error, JsonObject results) {
							Logger.logDebug("Ion","Done with saving Log");
							if (error!= null)
								error.printStackTrace();

						}
					}).get();
			// If get() yields null, this dereference throws, and the outer catch returns before
			// anything is parsed or saved.
			Logger.logDebug(json.toString());
			// A bad field, such as a non-numeric flag, stops parsing here and skips saveSettings.
			// The method still goes on to the final log and returns null.
			try{
				safeBrowser = json.has("safebrowser") && json.get("safebrowser").getAsInt() == 1;
				safeVideos = json.has("safevideos")  && json.get("safevideos").getAsInt() == 1;
				whitelist = json.has("whitelist")  && json.get("whitelist").getAsInt() == 1;
				locationAccess = json.has("location_access")  && json.get("location_access").getAsInt() == 1;
				// The activeHours flag is filled from the inactive_hours key.
				activeHours = json.has("inactive_hours")  && json.get("inactive_hours").getAsInt() == 1;

				int selectedTheme = 0 ;
				if ( json.has("application_theme_code") ) {
					selectedTheme = json.get("application_theme_code").getAsInt();
				}

				locationAccessTime = json.has("location_access_time_code") ? json.get("location_access_time_code").getAsInt() : 0;

				// The birth year defaults to 2004 when the key is absent.
				dateOfBirth = (json.has("date_of_birth") ? json.get("date_of_birth").getAsInt() : 2004);
				// A gender of "1" maps to BOY; any other value or a missing key maps to GIRL. For
				// example, "2" gives GIRL.
				gender = (json.has("gender") ? ("1".equals(json.get("gender").getAsString()) ? "BOY" : "GIRL") : "GIRL" );


				Logger.logDebug("DEBUG4", ""+dateOfBirth);
				Logger.logDebug("DEBUG5", gender);
				// This must run before saveSettings, which reads the theme from
				// Home.selectedTheme, not from a field.
				Home.selectedTheme = selectedTheme;

				saveSettings();
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			return null;
		} catch (ExecutionException e) {
			e.printStackTrace();
			return null;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
		Logger.logWarning("GetChildSettings",json.toString());
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {        	        
		Logger.logDebug("GetChildSettings", "GetChildSettings in onPostExecute..");        

		super.onPostExecute(result);   	    	

	}

	/**
	 * commit writes synchronously. Any exception is printed and drops the whole batch of values.
	 */
	public void saveSettings() {
		try {

			SecurePreferences.Editor editor = MainApplication.getInstance().getPreferences().edit();

			editor.putBoolean("isSelectedSafeBrowser", safeBrowser);
			editor.putBoolean("isSelectedSafeVideos", safeVideos);
			editor.putBoolean("isSelectedWhiteList", whitelist);
			editor.putBoolean("isSelectedActiveHours", activeHours);
			editor.putBoolean("isSelectedLocation", locationAccess);
			editor.putInt("selectedTheme", Home.selectedTheme);
			editor.putInt("selectedTime", locationAccessTime);
			editor.putInt("savedDOB", dateOfBirth );
			editor.putString("savedgender", gender );

			editor.commit();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private int getAppVersion() {
		return ((MainApplication)this.context.getApplicationContext()).getVersionCode();
	}

}
