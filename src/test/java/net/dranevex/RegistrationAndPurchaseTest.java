package net.dranevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import arx.net.cosmotesmile.R;
import arx.net.dranevex.error.PaidStore;
import arx.net.dranevex.login.RegistrationFragment;
import net.landevan.wizardpager.WizardSetupFragment;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegistrationAndPurchaseTest extends TestSupport {


    @Before
    public void standIn() throws Exception {
        startService();
    }

    @After
    public void resetPurchase() {
        AppConfig.adsEnabled = false;
        Home.premium = false;
        PaidStore.clear();
    }

    private static void type(Home home, int id, String text) {
        ((EditText) home.findViewById(id)).setText(text);
    }

    private static String error(Home home, int id) {
        CharSequence error = ((EditText) home.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    @Test
    public void registrationCreatesTheAccountAndGoesOnAsAfterLogin() throws Exception {
        AppConfig.adsEnabled = true;
        final Home home = HomeTest.start();
        home.findViewById(R.id.regBtn).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.home_content) instanceof RegistrationFragment);

        type(home, R.id.name_registration, "Anna");
        type(home, R.id.lastname_registration, "Papa");
        type(home, R.id.email_registration, "parent@example.com");
        type(home, R.id.password_registration, "longenough");
        type(home, R.id.password_registration_conf, "different1");
        home.findViewById(R.id.register_button).performClick();
        assertEquals(home.getString(R.string.error_invalid_password_confirmation), error(home, R.id.password_registration_conf));

        type(home, R.id.password_registration_conf, "longenough");
        home.findViewById(R.id.register_button).performClick();
        idleUntil(() -> error(home, R.id.email_registration) != null);
        assertEquals("This e-mail is already registered", error(home, R.id.email_registration));

        type(home, R.id.email_registration, "new@example.com");
        home.findViewById(R.id.register_button).performClick();
        idleUntil(() -> home.getSupportFragmentManager().findFragmentById(R.id.home_content) instanceof WizardSetupFragment);
        assertEquals("logged", MainApplication.getInstance().getIapHelper().getString("savedstate", "no"));
    }

    @Test
    public void purchaseIsRefusedByTheStoreAndNothingGrantsPremium() throws Exception {
        HomeTest.start();
        final PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        purchase.findViewById(R.id.subscribe_playstore_button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue("nothing is sent to the service", service.received.isEmpty());
        assertFalse(Home.premium);
        assertFalse(((MainApplication) purchase.getApplication()).isInitialized());
        assertFalse(purchase.isFinishing());
    }

    @Test
    public void paidSubscriptionIsSyncedAndStartsPremium() throws Exception {
        PaidStore.own("wearefamilykids_subscription");
        MainApplication.getInstance().getIapHelper().edit().putString("userid", "12").commit();
        HomeTest.start();
        final PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        purchase.findViewById(R.id.subscribe_playstore_button).performClick();
        idleUntil(() -> Home.premium);
        assertTrue(purchase.isFinishing());
        assertEquals("token-1", service.received.get(service.received.size() - 1).get("token"));
        assertEquals("save_playstore_token", service.received.get(service.received.size() - 1).get("action"));
    }
}
