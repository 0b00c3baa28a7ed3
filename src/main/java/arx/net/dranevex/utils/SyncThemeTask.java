/*
 * Saves a new theme code locally and sends it to the settings endpoint with theme_only set to
 * TRUE. doInBackground runs requestThemeSync, which posts the encrypted request, blocks until Ion
 * answers, stores the theme and then maps the reply to outcome strings: "fail" for code 7, "-1"
 * for "saving failed" or an exception, null otherwise. showResult answers "-1" and "fail" with
 * toasts and notifies the callback, if set, for any outcome but "-1".
 */
package arx.net.dranevex.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import arx.net.cosmotesmile.R;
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

public class SyncThemeTask extends AsyncTask<String, Void, String> {

	int themeCode;
	int childId;
	int id;
	Context appContext;
	/**
	 * Reset to an empty string in onPreExecute; the outcome is the value returned from
	 * doInBackground.
	 */
	String status;

	private Callback callback;

	public SyncThemeTask(int themeCode, int childId, int id, Context context) {

		this.themeCode = themeCode;
		this.id = id;
		this.childId = childId;
		this.appContext = context.getApplicationContext();		
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		status = "";
	}
	
	@Override
	protected String doInBackground(String... params) {
		return requestThemeSync(params);
	}
	
	@Override
	protected void onPostExecute(String result) {
		showResult(result);
	}		
	
	protected String requestThemeSync( String... params ) {

		try {
			Map<String, String> m = new HashMap<String, String>();

			m.put("childid", String.valueOf(childId));
			m.put("id", String.valueOf(id));
			m.put("app_version", String.valueOf(getAppVersion()));
			m.put("device_type", String.valueOf(1));
			
			
			// Only the theme code travels with the TRUE theme_only flag; none of the other
			// settings fields are sent.
			m.put("theme_only", "TRUE");
			m.put("application_theme_code", String.valueOf(themeCode));				
			
			Gson gs = new GsonBuilder().create();
			String json_request = gs.toJson(m, Map.class);
            Logger.logWarning("Request Parameters", json_request);

            final String encrypted = CipherUtil.encrypt(json_request);
			JsonObject response = Ion.with(appContext)
					.load(net.dranevex.AppConfig.serviceUrl("https://kids-service.example/sync_settings.asp"))
					.setBodyParameter("json", encrypted)
					.asJsonObject().setCallback(new FutureCallback<JsonObject>() {

						@Override
						public void onCompleted(Exception e, JsonObject result) {
							Logger.logDebug("Ion", "Done with saving Theme");
							if (e != null) {
								e.printStackTrace();
							}
						}
					}).get();
			// The theme is stored as soon as get() returns, before code and status are checked, so
			// a reply with code 7 or "saving failed" still leaves the new theme saved locally; an
			// exception from the request skips the save.
			saveLocalTheme();
			if( response.has("code")) {
				try {
					int code = response.get("code").getAsInt();
					if( code == 7 )
						return "fail";
				} catch( Exception e ) {
					e.printStackTrace();
				}
			}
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
			return null;
		} catch (InterruptedException e) {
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

	protected void showResult( String result ) {
		if( result != null && "-1".equals(result)) {
			Toast.makeText(appContext, "Cannot save child theme", Toast.LENGTH_LONG).show();
		} else {
			if( result != null && "fail".equals(result)) {
				Logger.logVerbose("error", appContext.getString(R.string.child_error));
				Toast.makeText(appContext, "Child does not exist.", Toast.LENGTH_LONG).show();
			}
			if(callback != null) {
				callback.onComplete();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Updates both the secure preference and the static Home.selectedTheme, so code reading either
	 * sees the new value; an exception is printed and not rethrown.
	 */
	public void saveLocalTheme() {

        try {
            SecurePreferences.Editor prEditor = MainApplication.getInstance().getPreferences().edit();
            prEditor.putInt("selectedTheme", themeCode);
            Home.selectedTheme = themeCode;
            prEditor.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
	}

	/**
	 * Casts the application context to MainApplication for its version code; a failing cast is
	 * caught in requestThemeSync and yields "-1".
	 */
	private int getAppVersion() {
		final MainApplication app = (MainApplication) appContext.getApplicationContext();
		return app.getVersionCode();
	}
}
