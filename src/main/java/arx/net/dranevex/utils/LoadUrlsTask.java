/*
 * Refreshes the browser whitelist from read_urls.asp. The url field of each returned entry
 * replaces the static MainApplication.whitelistUrls list. After emptying the whitelist_url table,
 * that list is written into it. An empty response keeps the current list and rewrites the table
 * from it. A failed request or unparsable array returns "failed" without touching the table.
 */
package arx.net.dranevex.utils;

import android.content.Context;
import android.os.AsyncTask;

import net.dranevex.ContactsDatabase;
import net.dranevex.MainApplication;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadUrlsTask extends AsyncTask<String, Integer, String> {

	int userId;
	int childId;
	Context context;
	String result;
	long startTime , endTime;

	public	LoadUrlsTask(int userId, int childId, Context context) {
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
				postParams.put("device_type", String.valueOf(1));
				postParams.put("version_type", "1");

				json = ActionManagerClient.jsonRequest(this.context, "read_urls.asp", postParams);

				if (json != null) {
					// The results value is a string that holds a JSON array, parsed below.
					result = json.get("results").getAsString();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				return "failed";
			}

			if (!"".equals(result)) {
				// Filled aside, so a malformed entry leaves the shared whitelist as it was.
				ArrayList<String> urls = new ArrayList<String>();
				try {
					JSONArray urlArray = new JSONArray(result);
					for (int i = 0; i < urlArray.length(); i++) {
						JSONObject r = urlArray.getJSONObject(i);
						urls.add( r.getString("url"));
					}
					MainApplication.whitelistUrls = urls;

				} catch (JSONException e) {
					e.printStackTrace();
					return "failed";
				}

			}
			// Gives the table loop a non-null list, for example when the first response is empty.
			if (MainApplication.whitelistUrls == null)
				MainApplication.whitelistUrls = new ArrayList<String>();
		}
		try {
			ContactsDatabase db = ContactsDatabase.getInstanceForTable(context, "whitelist_url");
			// The table is emptied first. An exception partway leaves only the URLs inserted
			// before it.
			db.deleteWhitelist();
			
			for (int i=0; i < MainApplication.whitelistUrls.size(); i++) {
				db.insertWhitelistUrl(MainApplication.whitelistUrls.get(i));
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}   

	@Override
	protected void onPostExecute( String result) {
		super.onPostExecute(result);
		endTime = System.currentTimeMillis();
	}

	private int getAppVersion() {
		return ((MainApplication)this.context.getApplicationContext()).getVersionCode();
	}
}
