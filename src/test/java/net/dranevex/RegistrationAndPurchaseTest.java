package net.dranevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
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
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RegistrationAndPurchaseTest extends TestSupport {


    @Before
    public void standIn() throws Exception {
        startService();
    }

    @After
    public void resetPurchase() {
        AppConfig.registrationEnabled = false;
        Home.premium = false;
        PaidStore.clear();
    }

    private static void type(Home home, int id, String text) {
        ((EditText) home.findViewById(id)).setText(text);
    }

    /**
     * Gives null when the field shows no error, so a test can wait for `error(...) != null` once
     * an answer arrives.
     */
    private static String error(Home home, int id) {
        CharSequence error = ((EditText) home.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    /** Fills the registration form for Anna, with the password "longenough". */
    private static void fill(Home home, String email, String confirmation) {
        home.findViewById(R.id.regBtn).performClick();
        // Idling lets the registration fragment appear before its fields are looked up by id.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        type(home, R.id.name_registration, "Anna");
        type(home, R.id.lastname_registration, "Papa");
        type(home, R.id.email_registration, email);
        type(home, R.id.password_registration, "longenough");
        type(home, R.id.password_registration_conf, confirmation);
    }

    private static void register(Home home, String email) {
        fill(home, email, "longenough");
        home.findViewById(R.id.register_button).performClick();
    }

    /**
     * The fragment in `home_content` is the screen Home currently shows.
     */
    private static Fragment shown(Home home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.home_content);
    }

    @Test
    public void unpaidRegistrationReachesThePurchaseScreenAndAfterARestartTheLogin() throws Exception {
        AppConfig.registrationEnabled = true;
        final Home home = HomeTest.start();
        fill(home, "parent@example.com", "different1");
        home.findViewById(R.id.register_button).performClick();
        // The mismatch is asserted without waiting, so this check runs on the click itself, before
        // any request.
        assertEquals(home.getString(R.string.error_invalid_password_confirmation), error(home, R.id.password_registration_conf));

        type(home, R.id.password_registration_conf, "longenough");
        home.findViewById(R.id.register_button).performClick();
        idleUntil(() -> error(home, R.id.email_registration) != null);
        assertEquals("This e-mail is already registered", error(home, R.id.email_registration));

        type(home, R.id.email_registration, "new@example.com");
        home.findViewById(R.id.register_button).performClick();
        // With a new address, registration succeeds and Home starts the purchase screen instead of
        // logging in.
        idleUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(PurchaseActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals("no", MainApplication.getInstance().getPreferences().getString("savedstate", "no"));
        // A fresh Home acts as a restart: `savedstate` is still "no", so it opens on the login
        // screen.
        assertTrue(shown(HomeTest.start()) instanceof arx.net.dranevex.login.LoginFragment);
    }

    @Test
    public void anAccountRegisteredInactiveGetsTheDeactivationDialogAndIsNotLoggedIn() throws Exception {
        AppConfig.registrationEnabled = true;
        service.newAccountsActive = false;
        final Home home = HomeTest.start();
        register(home, "held@example.com");
        idleUntil(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        // Lets every pending task end, so no late result can log the account in after the
        // assertions.
        finishBackgroundWork();
        assertEquals("no", MainApplication.getInstance().getPreferences().getString("savedstate", "no"));
        assertTrue(shown(home) instanceof RegistrationFragment);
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
    public void paidPurchaseIsSyncedAndTheRegistrationGoesOnToTheChildSetup() throws Exception {
        AppConfig.registrationEnabled = true;
        // The controller is kept so Home can be paused while the purchase screen is in front and
        // resumed afterwards, as on a device.
        ActivityController<Home> started = Robolectric.buildActivity(Home.class).setup();
        final Home home = started.get();
        register(home, "new@example.com");
        idleUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        started.pause();

        PaidStore.own("wearefamilykids_subscription");
        final PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        purchase.findViewById(R.id.subscribe_playstore_button).performClick();
        idleUntil(() -> Home.premium);
        assertTrue(purchase.isFinishing());
        assertEquals("token-1", service.received.get(service.received.size() - 1).get("token"));
        assertEquals("save_playstore_token", service.received.get(service.received.size() - 1).get("action"));

        // Resuming Home lets registration continue to the child setup wizard and record the
        // logged-in state.
        started.resume();
        idleUntil(() -> shown(home) instanceof WizardSetupFragment);
        assertEquals("logged", MainApplication.getInstance().getPreferences().getString("savedstate", "no"));
    }

    @Test
    public void registeredParentLeavesKidsModeWithItsPasswordAndLogsInAgainWithEmailAndPassword() throws Exception {
        AppConfig.registrationEnabled = true;
        // Owning the subscription before registering takes registration straight to the setup
        // wizard, with no purchase screen.
        PaidStore.own("wearefamilykids_subscription");
        Home home = HomeTest.start();
        register(home, "new@example.com");
        idleUntil(() -> shown(home) instanceof WizardSetupFragment);
        HomeTest.lock(home, true, 1);
        // The kids-mode exit password is the one given at registration.
        HomeTest.typeExitPassword(home, "longenough");
        assertFalse(home.isLocked());

        // Resetting `savedstate` makes the next Home open on the login screen rather than as
        // logged in.
        MainApplication.getInstance().getPreferences().edit().putString("savedstate", "no").commit();
        final Home again = HomeTest.start();
        ((EditText) again.findViewById(R.id.email)).setText("new@example.com");
        ((EditText) again.findViewById(R.id.password)).setText("longenough");
        again.findViewById(R.id.sign_in_button).performClick();
        idleUntil(() -> shown(again) instanceof WizardSetupFragment);
        assertEquals("/mobileservice.asp", service.received.get(service.received.size() - 1).get("path"));
    }
}
