/*
 * Sends one encrypted JSON request in the background and hands the server's JSON reply to a
 * listener on the UI thread. The constructor adds user, child, version and device entries to the
 * caller's map, doInBackground serializes and encrypts that map and blocks until Ion returns, and
 * onPostExecute closes any progress dialog and passes the reply on. The reply travels through the
 * response field, not through the Integer result, which doInBackground returns as null on every
 * path.
 */
package arx.net.dranevex.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;
import android.view.ContextThemeWrapper;

import arx.net.cosmotesmile.R;
import net.dranevex.MainApplication;
import arx.net.dranevex.ui.OnResultListener;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.koushikdutta.ion.builder.LoadBuilder;
import com.securepreferences.SecurePreferences;

import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * Asynchronous task for a JSON request via Ion
 */
public class JsonRequestTask extends AsyncTask<Void, Void, Integer>{

    private Context context;
    private ContextThemeWrapper themedContext;
    private ProgressDialog progressDialog;
    private SecurePreferences prefs;
    private Map<String, String> params;
    private String path;
    /**
     * Starts as an empty object and is replaced only when the request completes without throwing,
     * so on any failure the listener receives this empty object rather than null.
     */
    private JsonObject response = new JsonObject();
    private OnResultListener callback;
    /**
     * At -1 onPreExecute shows no progress dialog.
     */
    private int messageResId = -1;
    /**
     * If the package name cannot be found this stays -1 and is sent as "-1".
     */
    private int appVersion = -1;

    /**
     * The four entries are written into the caller's own map, overwriting any keys of the same
     * names; missing preference values become "-1", so every request carries userid, childid,
     * app_version and device_type.
     */
    public JsonRequestTask(final Context context, Map<String, String> params,
                           String path, final OnResultListener callback) {
        this.context = context;
        this.callback = callback;
        this.params = params;
        this.path = path;
        if (prefs == null) {
            prefs = MainApplication.getInstance().getPreferences();
        }
        final String packageName = context.getPackageName();
        if (appVersion == -1) {
            try {
                appVersion = context.getPackageManager().getPackageInfo(
                        packageName, PackageManager.GET_META_DATA).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(this.getClass().getSimpleName(), "Name not found", e);
            }
        }
        params.put("userid", prefs.getString("userid", "-1"));
        params.put("childid", prefs.getString("savedchildid", "-1"));
        params.put("app_version", String.valueOf(appVersion));
        params.put("device_type", String.valueOf(1));
    }

    @Override
    protected void onPreExecute(){
        // The dialog needs both a message resource and a context; without either the task runs
        // with no visible progress.
        if(messageResId != -1 && context != null){
            themedContext = new ContextThemeWrapper(context, R.style.Theme_Vanilla);
            progressDialog = ProgressDialog.show(
                    themedContext, "", context.getString(messageResId), true);
        }
        super.onPreExecute();
    }

    @Override
    protected Integer doInBackground(Void... params) {
        Logger.logDebug("RequestManager", "RequestManager in progress..");
        try {
            Gson gs = new GsonBuilder().create();
            final String json_request = gs.toJson(this.params, Map.class);
            Logger.logDebug("RequestManager", json_request);

            final String encrypted = CipherUtil.encrypt(json_request);
            final LoadBuilder<Builders.Any.B> ion = Ion.with(context);
            response = ion.load(net.dranevex.AppConfig.serviceUrl("https://kids-service.example/" + path))
                    .setBodyParameter("json", encrypted)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            Logger.logDebug("RequestManager", "Ion Request Completed");
                            if (e != null) {
                                e.printStackTrace();
                            }
                            if (result != null) {
                                Logger.logDebug(result.toString());
                            }
                        }
                    }).get();
        } catch (InterruptedException e) {
            // Each failure returns early and leaves response as the empty object, which
            // onPostExecute still delivers.
            e.printStackTrace();
            return null;
        } catch (ExecutionException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        Logger.logWarning("RequestManager", response.toString());
        return null;
    }

    @Override
    protected void onPostExecute(final Integer result) {
        super.onPostExecute(result);
        // The dialog is dismissed before the listener runs, and only if it was created and is
        // still showing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // An exception from the listener is caught and printed so it does not escape the UI-thread
        // callback.
        try {
            if (callback != null) {
                callback.onResult(response);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
