/*
 * Single-method callback that delivers a Gson JsonObject result to the implementer.
 */
package arx.net.dranevex.ui;

import com.google.gson.JsonObject;

public interface OnResultListener {
    public void onResult(JsonObject result);
}
