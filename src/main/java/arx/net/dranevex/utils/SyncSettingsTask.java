/*
 * Pushes a child's settings to the service and mirrors them into local preferences when the reply
 * shows no rejection. The constructor turns each on/off flag into 1 or 0, doInBackground runs
 * requestSettingsSync, which builds and encrypts the request, blocks on Ion and inspects the
 * reply, and onPostExecute passes the outcome string to showResult. showResult answers "-1" with a
 * toast and "fail" with a blocking dialog, and for any outcome but "-1" notifies the callback if
 * one is set.
 */
package arx.net.dranevex.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import arx.net.cosmotesmile.R;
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

/**
 * Sends child settings to sync_settings.asp and, once the server accepts them, writes them to
 * local preferences. The result string is "fail" for server code 7, "-1" for status "saving
 * failed" or a request that failed, and null otherwise.
 */
public class SyncSettingsTask extends AsyncTask<String, Void, String> {

	/**
	 * The five flags below hold 1 or 0 so they are sent as "1" or "0" and later turned back into
	 * booleans by comparing with 1.
	 */
	int inactiveHours;
	int safeBrowser;
	int safeVideos;
	int whitelist;
	int locationAccess;
	int locationAccessTimeCode;
	int themeCode;
	String gender;
	String dateOfBirth;
	String recordId;
	String childId;
	/**
	 * Cleared to an empty string in onPreExecute; the outcome that reaches showResult is the value
	 * returned by doInBackground.
	 */
	String result;
	Context appContext;
	Context context;

	private Callback callback;
	
	/**
	 * Each boolean becomes 1 or 0, e.g. safeBrowser true is stored as 1, sent as "1" and saved
	 * locally as true.
	 */
	public SyncSettingsTask(boolean inactiveHours, boolean safeBrowser, boolean safeVideos, boolean whitelist, boolean locationAccess, int locationAccessTimeCode, int themeCode, String gender, String dateOfBirth, String childId, String recordId, Context context) {

		this.inactiveHours = inactiveHours ? 1 : 0;	
		this.safeBrowser = safeBrowser ? 1 : 0;
		this.safeVideos = safeVideos ? 1 : 0;		
		this.whitelist = whitelist ? 1 : 0;		
		this.locationAccess = locationAccess ? 1 : 0;
		this.locationAccessTimeCode = locationAccessTimeCode;
		this.themeCode = themeCode;
		this.gender = gender;
		this.dateOfBirth = dateOfBirth;
		this.childId = childId;
		this.recordId = recordId;
		// The request runs on the application context; the caller's context shows the result.
		this.appContext = context.getApplicationContext();
		this.context = context;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		result = "";
	}
	
	@Override
	protected String doInBackground(String... params) {
		return requestSettingsSync(params);
	}
	
	@Override
	protected void onPostExecute(String result) {
		showResult(result);
	}		
	
	protected String requestSettingsSync(String... params) {

		try {
			// All values are strings: childid, app_version, device_type and the record id come
			// first, then the settings themselves.
			Map<String, String> m = new HashMap<String, String>();

			m.put("childid", childId);
			m.put("app_version", String.valueOf(getAppVersion()));
			m.put("device_type", String.valueOf(1));
			
			m.put("id", recordId);			
			m.put("inactive_hours", String.valueOf(inactiveHours));
			m.put("safebrowser", String.valueOf(safeBrowser));
			m.put("safevideos", String.valueOf(safeVideos));
			m.put("whitelist", String.valueOf(whitelist));
			m.put("location_access", String.valueOf(locationAccess));
			m.put("location_access_time_code", String.valueOf(locationAccessTimeCode));
			m.put("application_theme_code", String.valueOf(themeCode));
			m.put("gender", gender);
			m.put("date_of_birth", dateOfBirth);
			
			Gson gs = new GsonBuilder().create();
			String json_request = gs.toJson(m, Map.class);
            Logger.logWarning("Sync Settings", "json_request:" + json_request);

            final String encrypted = CipherUtil.encrypt(json_request);
			JsonObject response = Ion.with(appContext)
					.load(net.dranevex.AppConfig.serviceUrl("https://kids-service.example/sync_settings.asp"))
					.setBodyParameter("json", encrypted)
					.asJsonObject().setCallback(new FutureCallback<JsonObject>() {

						@Override
						public void onCompleted(Exception e, JsonObject result) {
							Logger.logDebug("Ion", "Done with saving Settings");
							if (e != null) {
								e.printStackTrace();
							}
						}
					}).get();
			// The code check comes first, so a reply such as {"code":7,"status":"saving failed"}
			// yields "fail", not "-1". A code that is not an integer makes getAsInt throw; that is
			// printed and the status check still runs.
			if (response.has("code")) {
				try {
					int code = response.get("code").getAsInt();
					if( code == 7 )
						return "fail";
				} catch( Exception e ) {
					e.printStackTrace();
				}
			}
			// Only the exact status "saving failed" rejects; a reply with neither field, or with
			// other values, counts as accepted.
			if( response.has("status") ) {
				try {
					String responseMessage = response.get("status").getAsString();
					if( "saving failed".equals(responseMessage))
						return "-1";
				} catch( Exception ex ) {
					ex.printStackTrace();
				}
			}
			Logger.logDebug("sync_settings", response.toString());
			// Local preferences are written only once the server has accepted the settings.
			saveLocalSettings();
			// null means "no error" to showResult.
			return null;
        } catch (InterruptedException e) {
            // Any exception, including one from encryption or from get(), ends in "-1" and nothing
            // is saved locally.
            e.printStackTrace();
            return "-1";
        } catch (ExecutionException e) {
            e.printStackTrace();
            return "-1";
        } catch (Exception e) {
            e.printStackTrace();
            return "-1";
        }
	}

	/**
	 * A "-1" result only shows a toast and skips the callback; "fail" shows the dialog and then
	 * runs the callback, and null runs the callback alone.
	 */
	protected void showResult( String result ) {
		if( result != null && "-1".equals(result)) {
			Toast.makeText(appContext, "Cannot save child settings", Toast.LENGTH_LONG).show();
		} else {
			if( result != null && "fail".equals(result)) {
				Logger.logVerbose("error", appContext.getString(R.string.child_error));
				// The dialog is built on the caller's context. The Exit button broadcasts a "LOCK"
				// intent with action "EXIT".
				new AlertDialog.Builder(context)
				.setTitle(R.string.app_name)
				.setCancelable(false)
				.setMessage(R.string.child_error)
				.setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent lockIntent = new Intent("LOCK");
						lockIntent.putExtra( "action", "EXIT");
						lockIntent.putExtra( "from", "onPostExecute SyncSettings");
						appContext.sendBroadcast(lockIntent);
						dialog.dismiss();
					}
				})
				.setIcon(PhoneUtils.getAlertIconResource(appContext))
				.show();
			}
			if(callback != null) {
				callback.onComplete();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Writes the values to the application's secure preferences with commit(), which stores them
	 * synchronously; here it runs on the background thread inside requestSettingsSync. An
	 * exception before commit() is printed and leaves the stored values unchanged.
	 */
	public void saveLocalSettings() {

        try {
            SecurePreferences.Editor prEditor = MainApplication.getInstance().getPreferences().edit();
            prEditor.putBoolean("isSelectedSafeBrowser", safeBrowser == 1);
            prEditor.putBoolean("isSelectedSafeVideos", safeVideos == 1);
            prEditor.putBoolean("isSelectedWhiteList", whitelist == 1);
            prEditor.putBoolean("isSelectedLocation", locationAccess == 1);
           
            prEditor.putInt("selectedTheme", themeCode);
            prEditor.putInt("selectedTime", locationAccessTimeCode);
            try {
                // The date of birth is kept only if it parses as an integer of 2004 or more, e.g.
                // "2010" is saved while "1999" or "2010-05-01" is not, leaving any earlier
                // savedDOB untouched.
                int dobInt = Integer.valueOf(dateOfBirth);
                if (dobInt >= 2004) {
                    prEditor.putString("savedDOB", dateOfBirth);
                }
            } catch (Exception ex) {
                // Just don't save the DOB.
            }
            prEditor.putString("savedgender", gender) ;
            prEditor.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
	}

	/**
	 * Reads the version code from the MainApplication instance; if the application is not a
	 * MainApplication the cast throws, which requestSettingsSync turns into "-1".
	 */
	private int getAppVersion() {
		final MainApplication app = (MainApplication) appContext.getApplicationContext();
		return app.getVersionCode();
	}
	
}
