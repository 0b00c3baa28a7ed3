/*
 * Runs WifiMainActivity under Robolectric with a shadow WifiManager whose scan results and saved
 * networks the tests set. The first test checks that a scan fills the list, that a secured network
 * asks for a password before it is saved, and that the switch turns Wi-Fi off. The second checks
 * that receivers still work after a pause and resume and that a connection is reported. It also
 * checks that a failed authentication on a saved network leaves every saved network in place.
 * Broadcasts are delivered by idling the main looper before each assertion.
 */
package com.example.p4kwifimanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.widget.EditText;
import android.widget.ListView;
import arx.net.cosmotesmile.R;
import java.util.Arrays;
import net.dranevex.TestSupport;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WifiMainActivityTest extends TestSupport {

    @Test
    public void scanListsNetworksAndConnectingNeedsAPassword() {
        WifiMainActivity wifi = Robolectric.buildActivity(WifiMainActivity.class).setup().get();
        WifiManager manager = (WifiManager) wifi.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // One WPA2-secured network and one open network, both at 2412 MHz.
        shadowOf(manager).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Home", "00:00:00:00:00:01", "[WPA2-PSK-CCMP]", -50, 2412),
                ShadowScanResult.newInstance("Cafe", "00:00:00:00:00:02", "[ESS]", -70, 2412)));
        // Results reach the activity only through the scan broadcast, and idling the main looper
        // delivers it.
        wifi.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) wifi.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());

        // The list order is not assumed, so Home's row index is looked up from its ssid text.
        int home = "Home".equals(((android.widget.TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.ssid)).getText().toString()) ? 0 : 1;
        list.performItemClick(list.getAdapter().getView(home, null, list), home, home);
        Dialog password = ShadowDialog.getLatestDialog();
        // Pressing OK with an empty field only shows the invalid-password toast.
        password.findViewById(R.id.dialogBtn_ok).performClick();
        assertEquals(wifi.getString(R.string.please_enter_valid_pwd), ShadowToast.getTextOfLatestToast());
        ((EditText) password.findViewById(R.id.passwordInput)).setText("secret12");
        password.findViewById(R.id.dialogBtn_ok).performClick();
        boolean saved = false;
        // Configured SSIDs are stored with surrounding quotes, so Home is matched in its quoted
        // form.
        for (WifiConfiguration network : manager.getConfiguredNetworks())
            saved |= "\"Home\"".equals(network.SSID);
        assertTrue(saved);

        ((SwitchCompat) wifi.findViewById(R.id.wifiswitch)).setChecked(false);
        assertFalse(manager.isWifiEnabled());
    }

    @Test
    public void afterAPauseConnectionsAreStillHeardAndASavedNetworkThatFailsRemovesNoOther() {
        org.robolectric.android.controller.ActivityController<WifiMainActivity> started = Robolectric.buildActivity(WifiMainActivity.class).setup();
        WifiMainActivity wifi = started.get();
        // Pausing and resuming before the broadcast shows the receivers are still heard
        // afterwards.
        started.pause().resume();
        wifi.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                        android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(wifi.getString(R.string.connected_to_wireless), ShadowToast.getTextOfLatestToast());

        WifiManager manager = (WifiManager) wifi.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Two saved networks, Other and Office; only Office appears in the scan.
        for (String ssid : new String[]{"\"Other\"", "\"Office\""}) {
            WifiConfiguration saved = new WifiConfiguration();
            saved.SSID = ssid;
            manager.addNetwork(saved);
        }
        shadowOf(manager).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Office", "00:00:00:00:00:03", "[WPA2-PSK-CCMP]", -50, 2412)));
        wifi.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) wifi.findViewById(R.id.list);
        // Taps the saved Office network, then presses the positive button of the dialog it opens.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // An authentication error with the supplicant disconnected makes the connection fail.
        wifi.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) android.net.wifi.SupplicantState.DISCONNECTED)
                .putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(wifi.getString(R.string.could_not_connect), ShadowToast.getTextOfLatestToast());
        // Both saved networks remain, Other included.
        assertEquals(2, manager.getConfiguredNetworks().size());
    }
}
