package net.dranevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.GridView;
import arx.net.cosmotesmile.R;
import arx.net.dranevex.login.LoginFragment;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChildSetupTest extends TestSupport {

    private Home home;

    @Before
    public void startServiceAndHome() throws Exception {
        startService();
        HomeTest.saveLoginAndChild();
        home = HomeTest.start();
    }


    private Map<String, String> lastRequest() {
        return service.received.get(service.received.size() - 1);
    }

    @Test
    public void themePickedFromTheMenuIsAppliedSavedAndSynced() throws Exception {
        home.closeMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, home.findViewById(R.id.theme_menu).getVisibility());
        GridView themes = (GridView) home.findViewById(R.id.gridView1);
        themes.performItemClick(null, 4, 4);
        idleUntil(() -> !service.received.isEmpty());
        assertEquals(4, Home.selectedTheme);
        assertEquals(4, MainApplication.getInstance().getIapHelper().getInt("selectedTheme", 0));
        assertEquals(View.GONE, home.findViewById(R.id.theme_menu).getVisibility());
        assertEquals("/sync_settings.asp", lastRequest().get("path"));
        assertEquals("4", lastRequest().get("application_theme_code"));
        assertEquals(4, service.child(7).getAsJsonObject("settings").get("application_theme_code").getAsInt());
    }

    @Test
    public void settingsApplyTheChildsRemoteSettingsAndLogoutReturnsToTheLogin() throws Exception {
        home.loadConfiguration("test");
        shadowOf(Looper.getMainLooper()).idle();
        idleUntil(() -> !service.received.isEmpty());
        assertEquals("get_child_settings", lastRequest().get("action"));
        assertEquals("7", lastRequest().get("childid"));
        idleUntil(() -> Home.selectedTheme == 2);
        assertTrue(((SwitchCompat) home.findViewById(R.id.switch_safe_browser)).isChecked());

        home.findViewById(R.id.logoutBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.home_content) instanceof LoginFragment);
        assertEquals("", home.getSettings().getSavedChild());
    }

    @Test
    public void wizardNamePageCreatesTheChildAndTheContactsPageWarnsWhenNoneIsPicked() throws Exception {
        MainApplication.getInstance().getIapHelper().edit().putString("savedchild", "").putString("savedchildid", "-1").commit();
        home.onStartupDone();
        shadowOf(Looper.getMainLooper()).idle();
        ((android.widget.EditText) home.findViewById(R.id.your_name)).setText("Eleni");
        shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(R.id.next_button).performClick();
        idleUntil(() -> home.getSettings().getChildId() > 0);
        assertEquals("Eleni", service.child(home.getSettings().getChildId()).get("name").getAsString());

        home.findViewById(R.id.next_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog warning = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.easy_warn_no_contacts),
                ((android.widget.TextView) warning.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void childReadyStartsWithThePromptsAndOpensSettingsAndEasySetup() {
        home.findViewById(R.id.button).performClick();
        assertEquals(arx.net.dranevex.msgactivity.AccessibilityMessageActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        home.findViewById(R.id.buttonSettings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.home_content) instanceof ChildSettingsFragment);

        home.onStartupDone();
        shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(R.id.button3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.home_content) instanceof net.landevan.wizardpager.WizardSetupFragment);
    }

    @Test
    public void childNameCreatesTheChildOnTheService() throws Exception {
        MainApplication.getInstance().getIapHelper().edit().putString("savedchild", "").putString("savedchildid", "-1").commit();
        home.sendChildRequest(true, "Nikos");
        idleUntil(() -> home.getSettings().getChildId() > 0);
        assertEquals("Nikos", home.getSettings().getSavedChild());
        assertEquals("Nikos", service.child(home.getSettings().getChildId()).get("name").getAsString());
    }
}
