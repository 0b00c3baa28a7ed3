/*
 * Fetches a child's settings from the action manager service and hands only the lock value to an
 * OnIndexChangedListener. doInBackground serializes the request map with Gson, encrypts it through
 * CipherUtil and posts it as the json body parameter with Ion. It blocks on get(), so the response
 * is in settings before the method returns. onPostExecute then passes the lock integer to the
 * listener on the UI thread. It passes null on any request failure or when the field is absent.
 */
package arx.net.dranevex.utils;

import android.content.Context;
import android.os.AsyncTask;

import net.dranevex.MainApplication;
import arx.net.dranevex.ui.OnIndexChangedListener;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public class ChildSettingsAdvancedTask extends AsyncTask<Void, Integer, Integer> {

    String userId;
    String childId;
    Context context;

    private JsonObject settings = new JsonObject();
    private OnIndexChangedListener callback;

    public ChildSettingsAdvancedTask (String userId, String childId, Context context, OnIndexChangedListener callback) {
        this.userId = userId;
        this.childId = childId;
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        Logger.logDebug("GetChildSettingsAd", "GetChildSettingsAdvanced in onPreExecute..");
        super.onPreExecute();
    }

    @Override
    protected Integer doInBackground(Void... params) {
        Logger.logDebug("GetChildSettingsAd", "GetChildSettingsAdvanced in progress..");
        try {
            Map<String, String> postParams = new HashMap<String, String>();
            postParams.put("userid", userId);
            postParams.put("childid", childId);
            postParams.put("app_version", String.valueOf(getAppVersion()));
            postParams.put("device_type", String.valueOf(1));
            postParams.put("action", "get_child_settings");
            Gson gson = new GsonBuilder().create();
            String postString = gson.toJson(postParams, Map.class);
            Logger.logDebug("GetChildSettingsAd", postString);
            // The callback only logs. The value comes from get(), which blocks this background
            // thread until the request ends and throws ExecutionException if it failed.
            settings = Ion.with(this.context)
                    .load(net.dranevex.AppConfig.serviceUrl("https://api.example/action_manager.asp"))
                    .setBodyParameter("json", CipherUtil.encrypt(postString))
                    .asJsonObject().setCallback(new FutureCallback<JsonObject>() {

                        @Override
                        public void onCompleted(Exception error, JsonObject results) {
                            Logger.logDebug("Ion", "Done getting settings");
                            if (error != null)
                                error.printStackTrace();

                        }
                    }).get();
        } catch (InterruptedException e) {
            e.printStackTrace();
            return null;
        } catch (ExecutionException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        Logger.logWarning("GetChildSettingsAd", settings.toString());

        // For example, a response of {"lock":1} yields 1, and a response without lock yields null.
        if (settings.has("lock")) {
            return settings.get("lock").getAsInt();
        }
        else return null;
    }

    @Override
    protected void onPostExecute(Integer result) {
        Logger.logDebug("GetChildSettingsAd", "GetChildSettingsAdvanced in onPostExecute..");
        super.onPostExecute(result);
        try {
            // Exceptions thrown by the listener are caught and printed, so they do not escape
            // onPostExecute on the UI thread.
            callback.onIndexChanged(result);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private int getAppVersion() {
        return ((MainApplication)this.context.getApplicationContext()).getVersionCode();
    }
}
