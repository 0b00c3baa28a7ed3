/*
 * Activity base class giving subclasses shortcuts to application-wide state: prefs and version
 * code through the application context, and the SecurePreferences store through MainApplication's
 * static instance.
 */
package arx.net.dranevex.ui;

import android.support.v7.app.AppCompatActivity;

import net.dranevex.MainApplication;
import arx.net.dranevex.utils.UserPrefs;

import com.securepreferences.SecurePreferences;

public class BaseActivity extends AppCompatActivity {

    public UserPrefs getSettings() {
        return ((MainApplication)getApplicationContext()).getStorage();
    }

    /**
     * Writes the application-wide initialized flag that ItemListFragment.isEnabled reads back.
     */
    public void setEnabled(boolean initialized) {
        ((MainApplication)getApplicationContext()).setInitialized(initialized);
    }


    public int getVersionCode() {
        return ((MainApplication)getApplicationContext()).getVersionCode();
    }

    public SecurePreferences getRepository() {
        return MainApplication.getInstance().getPreferences();
    }
}
