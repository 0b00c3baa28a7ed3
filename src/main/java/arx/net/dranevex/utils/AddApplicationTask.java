/*
 * Reports one installed app to the action manager service along with its icon. The constructor
 * looks up the app's label on the calling thread. doInBackground renders the icon to a PNG,
 * Base64-encodes it, and posts it with the parent and child ids from UserPrefs, the email, the
 * uuid and a TRUE/FALSE selected flag. The service's success field is kept in result. onFinished,
 * if set, runs on the UI thread after the post, whether or not it succeeded.
 */
package arx.net.dranevex.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import net.dranevex.MainApplication;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public class AddApplicationTask extends AsyncTask<String, Integer, String> {
	
	Context context;
	String packageName, appLabel;
	boolean selected;
	Runnable onFinished;
	UserPrefs prefs;
	String result;
	
	public AddApplicationTask(Context context, String packageName, boolean selected ) {
		loadAppInfo( context, packageName);
		this.selected = selected;
	}
	
	/**
	 * Keeps the application context and casts it to MainApplication, so the app's Application
	 * class must be MainApplication. A package that is not found does not fail here; it just gets
	 * the label "(unknown)".
	 */
	private	void loadAppInfo(Context context, String packageName) {
		this.context = context.getApplicationContext();
		prefs = ((MainApplication)context.getApplicationContext()).getStorage();
		PackageManager pm =  this.context.getPackageManager();
		ApplicationInfo ai;
		try {
			ai = pm.getApplicationInfo( packageName, 0);
		} catch (final PackageManager.NameNotFoundException e) {
			ai = null;
		}
		final String applicationName = (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");
		this.appLabel = applicationName;
		this.packageName = packageName;
		
		
	}

	@Override
	protected String doInBackground( String... params) {
		try {
			// A package that has gone since construction makes this throw NameNotFoundException,
			// which the outer catch prints, so nothing is sent.
			Drawable iconDrawable = this.context.getPackageManager().getApplicationIcon( packageName);
			Bitmap bitmap =PhoneUtils.drawableToBitmap(iconDrawable);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			byte[] imageBytes = stream.toByteArray();
	        // Base64.DEFAULT breaks the output into lines, so the data value contains newlines.
	        String encodedImage = android.util.Base64.encodeToString(imageBytes, android.util.Base64.DEFAULT);
	        Map<String, String> params1 = new HashMap<String, String>();
	           
			params1.put("action", "add_single_application");
			params1.put("userid", String.valueOf(prefs.getUserId()));
			params1.put("childid", String.valueOf(prefs.getChildId()));
			params1.put("app_version", String.valueOf(getAppVersion()));
			params1.put("device_type", String.valueOf(1));
			params1.put("email", prefs.getEmail());
			if ( selected)
				 params1.put("selected", "TRUE");
			 else
				 params1.put("selected", "FALSE");
			 
			params1.put("child", prefs.getUuid() + "");
	        params1.put("name", packageName);
	        params1.put("title", appLabel);
	        params1.put("data", encodedImage);
	            
			JsonObject json = ActionManagerClient.jsonRequest(this.context, "action_manager.asp", params1);

			// result stays null when the request gives no object or the object has no success key.
			if (json != null) {
				if ( json.has("success")) {
					result = json.get("success").getAsString();
					Logger.logInfo("results:" + result);

				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		// onPostExecute always receives null; the service's answer is only in the result field.
		return null;
	}
	
	@Override
	protected void onPostExecute(String result) {	
		if ( onFinished != null ) {
			onFinished.run();
		}
		super.onPostExecute(result);   
	}

	private int getAppVersion() {
		return ((MainApplication)this.context.getApplicationContext()).getVersionCode();
	}	
}
