/*
 * Service exposing application-wide state through a cast of its application context to
 * MainApplication; onBind returns null, so clients cannot bind to it.
 */
package arx.net.dranevex.ui;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import net.dranevex.MainApplication;
import arx.net.dranevex.utils.UserPrefs;

public class AppService extends Service {

    private int currentMode = -1;
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public UserPrefs getSettings() {
        // Throws ClassCastException if the app's application class is not MainApplication.
        return ((MainApplication)getApplicationContext()).getStorage();
    }

    public int getVersionCode() {
        return ((MainApplication)getApplicationContext()).getVersionCode();
    }
}
