/*
 * Builds parameter maps for the service's action page and sends them. registerUser and
 * savePlayStoreToken each tag their map with an action name. They then pass it, with the page name
 * and a listener, to a JsonRequestTask started with execute(). jsonRequest instead serialises the
 * map with Gson, encrypts it with CipherUtil and posts it through Ion as the "json" body field. It
 * blocks until the JSON reply or a failure arrives.
 */
package arx.net.dranevex.utils;

import android.content.Context;

import arx.net.dranevex.ui.OnResultListener;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public class ActionManagerClient {

	private Context context;
	private final String actionPage = "action_manager.asp";
	private final String registerAction = "register_user";
	private final String savePlayStoreAction = "save_playstore_token";
	private final String itemIdKey = "item_id";
	
		
	public ActionManagerClient(Context context) {
		// Keeping the application context rather than the caller's context avoids holding an
		// Activity alive through queued requests.
		this.context = context.getApplicationContext();
	}

	public void registerUser(OnResultListener delegate, String email, String password, String conf_password,String name,String lastname,int service_id,String lang){
		Map<String, String> params = new HashMap<String, String>();
		params.put("action",registerAction);
		params.put("email", email);
		params.put("password", password);
		params.put("conf_password", conf_password);
		params.put("name", name);
		params.put("lastname", lastname);
		// Numbers are sent as decimal strings, because every value in the map is a String.
		params.put("service_id", String.valueOf(service_id));
		params.put("lang",lang);
		new JsonRequestTask(context,params,actionPage,delegate).execute();
	}
	
	public void savePlayStoreToken(OnResultListener delegate,String token,int purchaseState,long purchaseTime,String productId,String orderId){
		Map<String, String> params = new HashMap<String, String>();
		params.put("action",savePlayStoreAction);
		params.put("token", token);
        params.put("purchase_state", String.valueOf(purchaseState));
        params.put("purchase_time", String.valueOf(purchaseTime));
        params.put("product_id", productId);
        params.put("order_id",orderId);
        // Besides the caller's purchase fields, the app's own package name is sent, read from the
        // stored context.
        params.put("package_name", context.getPackageName());
		new JsonRequestTask(context,params,actionPage,delegate).execute();
			
	}

	
	public static com.google.gson.JsonObject jsonRequest(Context context,final String url, Map<String, String> params) throws InterruptedException, ExecutionException {
		// Serialising as Map.class turns the map into one flat JSON object of string pairs.
		String jsonfied = new com.google.gson.GsonBuilder().create().toJson(params, Map.class);
		Logger.logInfo("synchronizedJsonRequest", url + ":" + jsonfied);
		// The address is built by passing the base URL plus the page to AppConfig.serviceUrl. The
		// trailing get() blocks the calling thread, and a failed request surfaces as
		// ExecutionException.
		return  com.koushikdutta.ion.Ion.with(context)
				.load(net.dranevex.AppConfig.serviceUrl("https://app-service.example/" + url))
				.setBodyParameter("json", CipherUtil.encrypt(jsonfied))
				.asJsonObject()
				.setCallback(new com.koushikdutta.async.future.FutureCallback<com.google.gson.JsonObject>() {

					@Override
					public void onCompleted(Exception e, com.google.gson.JsonObject result) {
						// The callback only logs the outcome; the value returned to the caller
						// comes from get().
						Logger.logDebug("synchronizedJsonRequest", "Completed request on " + url);
						if (e != null) {
							Logger.logVerbose("synchronizedJsonRequest", "onComplete Error", e);
						}
						if (result != null) {
							Logger.logWarning("synchronizedJsonRequest", result.toString());
						}
					}

				}).get();
	}
}
