/*
 * Reloads the child's contact list from read_contacts.asp, replacing the contacts table and
 * MainApplication's contacts. Each returned entry becomes a Contact that carries its is_emergency
 * value. After the service's entries, a local emergency contact built from string resources is
 * appended to the in-memory list. Contacts whose number equals that emergency number are kept out
 * of the database, so that entry lives only in the list passed to setContacts. A failed request or
 * unparsable array returns "failed" before the table is touched.
 */
package arx.net.dranevex.utils;

import android.content.Context;
import android.os.AsyncTask;

import arx.net.cosmotesmile.R;
import net.dranevex.Contact;
import net.dranevex.ContactsDatabase;
import net.dranevex.MainApplication;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadChildContactsTask extends AsyncTask<String, Integer, String> {

	int userId;
	int childId;
	Context context;
	String result;
	long startTime , endTime;
	private ArrayList<Contact> contacts;


	public	LoadChildContactsTask(int userId, int childId, Context context) {
		this.childId = childId;
		this.userId = userId;
		this.context = context.getApplicationContext();
		Logger.logDebug("LoadChildContactsAndSave", "cid:" + childId + ", id:" + userId );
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
				postParams.put("is_update", "true");

				json = ActionManagerClient.jsonRequest(this.context, "read_contacts.asp", postParams);

				if (json != null) {
					result = json.get("results").getAsString();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				return "failed";
			}
			// The list is created before the check, so an empty result ends up holding only the
			// emergency contact.
			contacts = new  ArrayList<Contact>();
			if (!"".equals(result)) {
				contacts = new ArrayList<Contact>();
				try {

					JSONArray contactArray = new JSONArray(result);
					for (int i = 0; i < contactArray.length(); i++) {

						JSONObject r = contactArray.getJSONObject(i);
						contacts.add( new Contact(r.getString("name"),
								r.getString("phone"),
								0,
								(r.getInt("is_emergency"))));

					}

				} catch (JSONException e) {
					e.printStackTrace();
					return "failed";
				}

			}
			if ( contacts == null) {
				contacts = new ArrayList<Contact>();
			}
			contacts.add(new Contact(this.context.getString(R.string.emergency), this.context.getString(R.string.emergency_number), 0, 1));
		}
		try {
			ContactsDatabase db = ContactsDatabase.getInstanceForTable(this.context, "contacts");
			db.deleteContacts();

			String emergencyNumber = context.getString(R.string.emergency_number);
			for (int i=0;i<contacts.size();i++) {
				// The match is by phone number. A service contact with the emergency number is
				// also kept out of the table but stays in the list.
				if ( ! contacts.get(i).getPhoneNumber().equals(emergencyNumber) ) {
					db.insertContact( contacts.get(i));
				}
				
			}
			
			// This is inside the try, so if a database step throws, MainApplication keeps its
			// previous contacts.
			saveContacts(contacts);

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
		Logger.logInfo("Loading Took: " + (endTime - startTime));		

	}

	private int getAppVersion() {
		return ((MainApplication)this.context.getApplicationContext()).getVersionCode();
	}

	private void saveContacts(List<Contact> list) {
		((MainApplication) this.context.getApplicationContext() ).setContacts(list);
	}

}
