package arx.net.dranevex.ui;

import com.google.b.o;

/**
 * Callback that receives a single result object.
 */
public interface OnResultListener {
    public void onResult(o result);
}
