/*
 * Tests the login form of Home against the service from startService. Setup grants the phone-state
 * permission and a ready SIM with a serial before Home starts. logIn fills the form, clicks sign
 * in and waits for an outcome. One test checks what a right pin stores in SecurePreferences, and
 * the other checks the message that each failing input ends in.
 */
package net.dranevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import arx.net.cosmotesmile.R;
import arx.net.dranevex.utils.Crypto;
import com.securepreferences.SecurePreferences;
import net.landevan.wizardpager.WizardSetupFragment;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends TestSupport {

    private Home home;

    @Before
    public void startServiceAndHome() throws Exception {
        startService();
        // Done before HomeTest.start, since the first test expects Home.simSerial to hold this
        // serial already.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(phone).setSimSerialNumber("8930100000000000012");
        home = HomeTest.start();
    }


    private EditText field(int id) {
        return (EditText) home.findViewById(id);
    }

    private void logIn(String pin) throws Exception {
        field(R.id.email).setText("parent");
        field(R.id.password).setText(pin);
        home.findViewById(R.id.sign_in_button).performClick();
        // Any of three outcomes ends the wait: login_status is gone from the layout, it is no
        // longer visible, or a dialog is showing, such as the inactive-account one.
        idleUntil(() -> home.findViewById(R.id.login_status) == null
                || home.findViewById(R.id.login_status).getVisibility() != android.view.View.VISIBLE
                || ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void rightPinSavesTheAccountAndGoesOnToTheChildSetup() throws Exception {
        assertEquals("8930100000000000012", Home.simSerial);
        // another parent's child is forgotten when a different user logs in
        MainApplication.getInstance().getPreferences().edit().putString("user", "someone else")
                .putString("savedchild", "Old").putString("savedchildid", "3").commit();
        // Home is started again so it begins with the other user's saved child; after this login
        // savedchild must read as empty.
        home = HomeTest.start();
        logIn("4321");
        assertEquals("", MainApplication.getInstance().getPreferences().getString("savedchild", "x"));
        SecurePreferences prefs = MainApplication.getInstance().getPreferences();
        assertEquals("logged", prefs.getString("savedstate", "no"));
        assertEquals(12, prefs.getInt("userid", -1));
        assertEquals("parent", prefs.getString("user", ""));
        // The pin is stored encrypted, so the check encrypts the same pin with Crypto's key and
        // compares the texts.
        assertEquals(Crypto.encrypt("4321", Crypto.getKey()), prefs.getString("pass", ""));
        assertTrue(prefs.getString("uuid", "").length() > 0);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.home_content) instanceof WizardSetupFragment);
    }

    @Test
    public void eachFailureEndsInItsMessage() throws Exception {
        // An empty pin fails on the form itself. The pins 0000 and 5555 get different answers, and
        // each ends in its own error on the password field.
        logIn("");
        assertEquals(home.getString(R.string.error_field_required), field(R.id.password).getError().toString());

        logIn("0000");
        assertEquals(home.getString(R.string.error_invalid_email_cosmote), field(R.id.password).getError().toString());

        logIn("5555");
        assertEquals(home.getString(R.string.error_incorrect_password), field(R.id.password).getError().toString());

        ConnectivityManager network = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo connected = network.getActiveNetworkInfo();
        // With no active network the click fails at once with a toast, so no wait is needed. The
        // saved NetworkInfo is put back before the last case.
        shadowOf(network).setActiveNetworkInfo(null);
        field(R.id.password).setText("4321");
        home.findViewById(R.id.sign_in_button).performClick();
        assertEquals(home.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());

        shadowOf(network).setActiveNetworkInfo(connected);
        logIn("6666");
        // Pin 6666 must end in the account_not_active dialog with savedstate still "no", and its
        // positive button finishes Home.
        android.support.v7.app.AlertDialog inactive = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.account_not_active),
                ((android.widget.TextView) inactive.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals("no", MainApplication.getInstance().getPreferences().getString("savedstate", "no"));
        inactive.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(home.isFinishing());
    }
}
