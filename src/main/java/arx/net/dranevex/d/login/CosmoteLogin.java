/*
 * Logs a child in through two blocking network steps. The first posts the PIN and the SIM serial
 * and expects a child id. The second sends that id and the PIN as a form to mobileservice.asp.
 * Each step stores its identifier in the shared SecurePreferences. LoginResult gathers the
 * outcome: errorCode and abort cover the first step, while status, resultCode, activeFlag and
 * loggedIn come from the second.
 */
package arx.net.dranevex.d.login;

import android.content.Context;

import net.dranevex.Home;
import net.dranevex.MainApplication;
import arx.net.dranevex.utils.ActionManagerClient;
import arx.net.dranevex.utils.Logger;
import arx.net.dranevex.utils.PhoneUtils;

import com.koushikdutta.async.future.Future;
import com.koushikdutta.ion.Ion;
import com.securepreferences.SecurePreferences;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public class CosmoteLogin {
	/**
	 * A result that is never filled in reads errorCode 0, resultCode -1, activeFlag 1, loggedIn
	 * false and status null.
	 */
	public class LoginResult {
		public int errorCode = 0;
		public String status;
		public boolean loggedIn;
		public int resultCode = -1;
		public int activeFlag = 1;

		public boolean abort = false;
	}

	public LoginResult login(Context context, String... params) {
		LoginResult result = new LoginResult();
		SecurePreferences prefs = MainApplication.getInstance().getPreferences();

		// params[0] must exist. It is trimmed and upper-cased, so " ab12 " is sent as "AB12", and
		// that same form is later sent as the password.
		String pin = params[0].trim().toUpperCase();
		String sim = Home.simSerial;

		String URL = net.dranevex.AppConfig.serviceUrl("https://spdfe.cosmote.gr/Dranevex/checkPIN");

		Future<JsonObject> future = Ion.with(context).load(URL).setBodyParameter("pin", pin).setBodyParameter("sim", sim).asJsonObject();

		Logger.logDebug("checkPin", URL);
		// the PIN is the account password, so it is not written to the log
		Logger.logDebug("checkPin", "pin:****, imsi:" + sim);

		JsonObject json = new JsonObject();

		try {
			// get() blocks the calling thread until a response or a failure arrives. On failure
			// json stays an empty object, so the Results lookup below throws and is caught as
			// well.
			json = future.get();
			PhoneUtils.logLongMessage(json.toString());
		} catch (InterruptedException | ExecutionException e) {
			e.printStackTrace();
			result.errorCode = -99;
		}

		String cosmoteChildId = "";
		try {
			// A false isJsonObject() on "Results" means no matching child and gives -199.
			if (!(json.get("Results").isJsonObject())) {
				Logger.logVerbose("Login error", "No such child");
				result.errorCode = -199;
			} else {
				// An empty childid aborts the login, as no child was matched.
				if (json.get("Results").getAsJsonObject().get("childid").getAsString().length() > 0) {
					cosmoteChildId = json.get("Results").getAsJsonObject().get("childid").getAsString();
					Logger.logDebug("LoginFragment", "Cosmote child_id is " + cosmoteChildId);
				} else
					result.abort = true;
			}
		} catch (Exception e) {
			result.errorCode = -99;
			e.printStackTrace();
		}
		// Any nonzero errorCode becomes an abort, so both -99 and -199 end with loggedIn false and
		// no second request.
		if (result.errorCode != 0)
			result.abort = true;

		if (result.abort) {
			result.loggedIn = false;
		} else {
			Logger.logDebug("LoginFragment", "Saving c_child_id:" + cosmoteChildId);
			// Without a context nothing is saved and the login stops here, before the second
			// request.
			if (context != null) {
				SecurePreferences.Editor editor = prefs.edit();
				editor.putString("saved_c_child_id_cosmote", cosmoteChildId);
				editor.commit();
			} else {
				result.loggedIn = false;
				return result; // finish login for this kid
			}

			// Now send Cosmote child's id and pin to KIDS backend to authorize
			// kids app

			Map<String, String> formData = new HashMap<String, String>();
			formData.put("email", cosmoteChildId);
			formData.put("password", pin);

			try {
				json = ActionManagerClient.jsonRequest(context, "mobileservice.asp", formData);
			} catch (ExecutionException | InterruptedException e) {
				e.printStackTrace();
			}

			try {
				// A null json makes toString throw, and the catch turns that into a failed login.
				Logger.logDebug("json String", json.toString());
			} catch (Exception e) {
				e.printStackTrace();
				result.loggedIn = false;
				return result;
			}

			String status = "";
			result.status = "";

			if (json != null && json.has("status")) {
				status = json.get("status").getAsString();
				result.status = status;
				if ("success".equals(status)) {
					// On success, id and active are copied first; resultCode is overwritten below
					// when c_status is 0 or 2.
					result.resultCode = json.get("id").getAsInt();
					result.activeFlag = json.get("active").getAsInt();
					String categoryId = json.get("c_id").getAsString();
					Logger.logDebug("LoginFragment", "Saving c_id:" + categoryId);

					SecurePreferences.Editor editor = prefs.edit();
					// c_id is saved as user_identifier even when c_status later blocks the login.
					editor.putString("user_identifier", categoryId);
					editor.commit();

					int c_status = json.get("c_status").getAsInt();

					Logger.logDebug("LoginFragment", "c_status:" + c_status);

					// c_status 0 gives resultCode 5 and 2 gives 55; any other value logs the user
					// in.
					if (c_status == 0) {
						result.resultCode = 5;
						result.loggedIn = false;
					} else if (c_status == 2) {
						result.resultCode = 55;
						result.loggedIn = false;
					} else {
						result.loggedIn = true;
					}

				} else {
					// Any other status sets resultCode from the response's result field.
					result.resultCode = json.get("result").getAsInt();
					result.loggedIn = false;
				}
			} else {
				// Without a status, resultCode is 3 unless the error field reads timeout (10) or
				// UnknownHostException (11).
				result.resultCode = 3;
				if ((json.has("error"))) {
					Logger.logDebug("error", "json.getString(error):" + json.get("error").getAsString());
					if ("timeout".equals(json.get("error").getAsString())) {
						result.resultCode = 10;
					} else if ("UnknownHostException".equals(json.get("error").getAsString())) {
						result.resultCode = 11;
						Logger.logDebug("error", "error id:" + result.resultCode);
					}
				}
				result.loggedIn = false;
			}
		}

		return result;
	}
}
