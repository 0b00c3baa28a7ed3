/*
 * Dialog fragment base class that reaches application-wide prefs and the version code through its
 * host activity's application context.
 */
package arx.net.dranevex.ui;

import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import net.dranevex.MainApplication;
import arx.net.dranevex.utils.UserPrefs;

public class BaseDialogFragment extends DialogFragment {


    public UserPrefs getSettings() {
        // Requires the fragment to be attached; getActivity() is null otherwise, so this call
        // would throw NullPointerException.
        return ((MainApplication)getActivity().getApplicationContext()).getStorage();
    }

    public int getVersionCode() {
        return ((MainApplication)getActivity().getApplicationContext()).getVersionCode();
    }

    public void bindLabel(TextView label, String text) {
        // Intentionally empty.
    }
}
