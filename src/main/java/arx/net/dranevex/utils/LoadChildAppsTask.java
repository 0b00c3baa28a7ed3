/*
 * Refreshes the child's app list and active-hour rules from the service. doInBackground first
 * requests read_active.asp and keeps only entries whose package is installed on this phone. It
 * then requests read_hours.asp, replaces the hour rules in MainApplication, and reloads them. The
 * resulting app list, possibly empty, then replaces the applications table and MainApplication's
 * list. A failed first request or an unparsable app list returns "failed" before anything is
 * stored. A failed hours request is only printed, and the app list is still saved.
 */
package arx.net.dranevex.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import net.dranevex.AppItem;
import net.dranevex.ContactsDatabase;
import net.dranevex.MainApplication;
import net.dranevex.MessageRecord;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadChildAppsTask extends AsyncTask<String, Integer, String> {

	int userId;
	int childId;
	Context context;
	String result;
	long startTime , endTime;
	private ArrayList<AppItem> apps;


	public	LoadChildAppsTask(int userId, int childId, Context context) {
		this.userId = userId;
		this.childId = childId;
		this.context = context.getApplicationContext();
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		startTime = System.currentTimeMillis();
		result = "";
	}

	@Override
	protected String doInBackground(String... params) {
		JsonObject json = null;
		if (!isCancelled()) {
			try {


				Map<String,String> postParams = new HashMap<String, String>();    		

				postParams.put("userid", String.valueOf(userId));
				postParams.put("childid",String.valueOf(childId)); 
				postParams.put("app_version", String.valueOf(getAppVersion()));
				postParams.put("device_type",String.valueOf(1));

				json = ActionManagerClient.jsonRequest(this.context, "read_active.asp", postParams);

				if (json != null) {
					// The results value is a string that itself holds a JSON array, which is
					// parsed below.
					result = json.get("results").getAsString();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				return "failed";
			}

			if (!"".equals(result)) {
				apps = new ArrayList<AppItem>();
				try {
					JSONArray appArray = new JSONArray(result);
					for (int i = 0; i < appArray.length(); i++) {
						JSONObject r = appArray.getJSONObject(i);
						// Entries for packages not installed here are dropped. For example, five
						// entries with two missing packages yield three AppItems.
						if (isInstalled(r.getString("apackage")))

							apps.add( new AppItem(r.getString("name"),
									r.getString("apackage"),
									r.getInt("selected"),
									r.getInt("is_limit"),
									r.getInt("id")) );
					}

				} catch (JSONException e) {
					e.printStackTrace();
					return "failed";
				}

			}
			try {
				Map<String,String> postParams = new HashMap<String, String>();    		

				postParams.put("userid", String.valueOf(userId));
				postParams.put("childid",String.valueOf(childId)); 
				postParams.put("app_version", String.valueOf(getAppVersion()));
				postParams.put("device_type",String.valueOf(1));
				postParams.put("is_update", "true");

				// Reset so that a failed hours request leaves result empty instead of re-parsing
				// the app list as hours.
				result="";

				json = ActionManagerClient.jsonRequest(this.context, "read_hours.asp", postParams);

				if (json != null) {
					result = json.get("results").getAsString();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			if (!"".equals(result)) {
				Logger.logDebug("result",result);
				try {
					JSONArray hourArray = new JSONArray(result);
					// The old rules are flushed only once the array parses. A bad entry midway
					// leaves the rules added so far and skips reloadInactiveHours.
					MainApplication.flushHours();
					for (int i = 0; i < hourArray.length(); i++) {
						JSONObject r = hourArray.getJSONObject(i);
						MessageRecord rc = new MessageRecord(r.getString("id"), r.getString("name"), r.getString("time_from"),r.getString("time_to"),r.getString("days"),r.getInt( "enabled"));
						Logger.logDebug("added","name:" + rc.getName());
						MainApplication.addActiveHours(rc);
						Logger.logDebug("SAVESQL LoadChildAppsAndS", "id:" + rc.getName());
					}
					MainApplication.reloadInactiveHours();

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// An empty or missing results value still gives an empty list, so the table is cleared
			// and MainApplication gets an empty list.
			if (apps == null)
				apps = new ArrayList<AppItem>();
		}
		try {
			// The table is emptied before inserting. An exception partway leaves it partly filled,
			// but saveApps below still runs.
			ContactsDatabase db = ContactsDatabase.getInstanceForTable(context, "applications");
			db.deleteApplications();

			for (int i=0;i<apps.size();i++)
			{
				db.insertApplication( apps.get(i));
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		saveApps(apps);
		return null;
	}   

	@Override
	protected void onPostExecute( String result) {
		super.onPostExecute(result);
		endTime = System.currentTimeMillis();
		

	}

	/**
	 * Any package the PackageManager knows counts as installed; only NameNotFoundException makes
	 * it false.
	 */
	private boolean isInstalled (String pkgName) {
		boolean found = true;

		PackageManager pm = this.context.getPackageManager();
		try {
			pm.getPackageInfo( pkgName, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			found = false;
		}

		return found;
	}

	private int getAppVersion() {
		return ((MainApplication)this.context.getApplicationContext()).getVersionCode();
	}

	private void saveApps(ArrayList<AppItem> list) {
		((MainApplication) this.context.getApplicationContext() ).setApplications(list);
	}

}
