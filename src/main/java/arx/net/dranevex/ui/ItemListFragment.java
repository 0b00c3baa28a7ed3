/*
 * Fragment base class that reads and writes application-wide state held by MainApplication: the
 * initialized flag, prefs, version code and the AppItem list. Every accessor here goes through
 * getActivity(), so each call needs the fragment attached to an activity.
 */
package arx.net.dranevex.ui;

import android.support.v4.app.Fragment;
import android.widget.TextView;

import net.dranevex.AppItem;
import net.dranevex.MainApplication;
import arx.net.dranevex.utils.UserPrefs;

import java.util.ArrayList;
import java.util.List;

public class ItemListFragment extends Fragment {

    public UserPrefs getSettings() {
        return ((MainApplication)getActivity().getApplicationContext()).getStorage();
    }

    public int getTypeFirst() {
            return 1;
    }

    public int getTypeSecond() {
            return 2;
    }

    /**
     * Reads the flag that setEnabled here and in BaseActivity writes.
     */
    public boolean isEnabled() {
        return ((MainApplication)getActivity().getApplicationContext()).isInitialized();
    }

    public void setEnabled(boolean initialized) {
        ((MainApplication)getActivity().getApplicationContext()).setInitialized(initialized);
    }


    public int getVersionCode() {
        return ((MainApplication)getActivity().getApplicationContext()).getVersionCode();
    }

    public void bindLabel(TextView label, String text) {
        // Intentionally empty.
    }

    public List<AppItem> getItems() {
        // Both this and setItems delegate to MainApplication, so the list is held there and shared
        // across fragments rather than stored in this one.
        return ((MainApplication)getActivity().getApplicationContext()).getApplications();
    }

    public void setItems(ArrayList<AppItem> items) {
        ((MainApplication)getActivity().getApplicationContext()).setApplications(items);
    }
}
