/*
 * Tests the child screens of Home: the theme menu, the settings screen, the setup wizard and the
 * child-ready page. Every test starts from a saved parent login with child 7 and a started Home,
 * and it checks results in three places: the views, the shared preferences, and the requests and
 * child records held by the service from startService. Requests are read through lastRequest or by
 * index in service.received, so a test's assertions depend on the order of the calls it makes.
 * allowTheStart grants the accessibility, device-admin, phone and location conditions that kids
 * mode checks before it starts, and shownPage finds the wizard page that is on screen.
 */
package net.dranevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ChildSetupTest extends TestSupport {

    /**
     * Built fresh before each test by HomeTest.start, which already idles the main looper.
     */
    private Home home;

    @Before
    public void startServiceAndHome() throws Exception {
        startService();
        HomeTest.saveLoginAndChild();
        home = HomeTest.start();
    }


    /**
     * Each entry maps request fields such as path, action and childid to their string values, and
     * the newest request is last in the list.
     */
    private Map<String, String> lastRequest() {
        return service.received.get(service.received.size() - 1);
    }

    @Test
    public void themePickedFromTheMenuIsAppliedSavedAndSynced() throws Exception {
        // Closing the side menu is what brings up the theme menu, as the next assertion checks.
        home.closeMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, home.findViewById(R.id.theme_menu).getVisibility());
        GridView themes = (GridView) home.findViewById(R.id.gridView1);
        // Position 4 and id 4 pick the fifth theme, and the same 4 must then show up in the static
        // field, in the preferences, and as the string "4" in the sync request.
        themes.performItemClick(null, 4, 4);
        finishBackgroundWork();
        assertEquals(4, Home.selectedTheme);
        assertEquals(4, MainApplication.getInstance().getPreferences().getInt("selectedTheme", 0));
        assertEquals(View.GONE, home.findViewById(R.id.theme_menu).getVisibility());
        // The theme change is synced on its own, so the sync request is the newest one.
        assertEquals("/sync_settings.asp", lastRequest().get("path"));
        assertEquals("4", lastRequest().get("application_theme_code"));
        assertEquals(4, service.child(7).getAsJsonObject("settings").get("application_theme_code").getAsInt());
    }

    @Test
    public void settingsApplyTheChildsRemoteSettingsAndLogoutReturnsToTheLogin() throws Exception {
        // childid in the request comes from the saved child id "7".
        home.loadConfiguration("test");
        finishBackgroundWork();
        assertEquals("get_child_settings", lastRequest().get("action"));
        assertEquals("7", lastRequest().get("childid"));
        // The test waits for theme 2, which comes from child 7's settings stored on the service,
        // because applying them happens after the response arrives.
        idleUntil(() -> Home.selectedTheme == 2);
        assertTrue(((SwitchCompat) home.findViewById(R.id.switch_safe_browser)).isChecked());

        // Logout must clear the saved child as well as show the login, because the saved child is
        // what sends the next start to the child screen.
        home.findViewById(R.id.logoutBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.home_content) instanceof LoginFragment);
        assertEquals("", home.getSettings().getSavedChild());
    }

    @Test
    public void settingsKeepTheirSwitchesWhenTheServiceCannotBeReached() throws Exception {
        // The URL is changed before loading, so the settings request itself fails.
        AppConfig.serverUrl = NO_SERVICE;
        home.loadConfiguration("test");
        finishBackgroundWork();
        assertTrue(((SwitchCompat) home.findViewById(R.id.switch_safe_browser)).isChecked());
        // The default of true means this also passes when the key was never written; the test
        // checks only that a failed load does not turn the switch off.
        assertTrue(MainApplication.getInstance().getPreferences().getBoolean("isSelectedSafeBrowser", true));
    }

    @Test
    public void settingsOpenedWhileKidsModeIsOnStartItAgain() throws Exception {
        // Kids mode is read from the "locked" preference, so writing "yes" is enough for
        // loadConfiguration to show the kids pager.
        MainApplication.getInstance().getPreferences().edit().putString("locked", "yes").commit();
        home.loadConfiguration("test");
        finishBackgroundWork();
        assertEquals(View.VISIBLE, home.findViewById(R.id.pager).getVisibility());
    }

    @Test
    public void wizardNamePageCreatesTheChildAndTheContactsPageWarnsWhenNoneIsPicked() throws Exception {
        // An empty child name and id -1 send onStartupDone to the wizard's name page instead of
        // the child screen.
        MainApplication.getInstance().getPreferences().edit().putString("savedchild", "").putString("savedchildid", "-1").commit();
        home.onStartupDone();
        shadowOf(Looper.getMainLooper()).idle();
        ((android.widget.EditText) home.findViewById(R.id.your_name)).setText("Eleni");
        shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(R.id.next_button).performClick();
        // Creating the child is asynchronous: the saved child id turns positive only after the
        // service answers add_child.
        idleUntil(() -> home.getSettings().getChildId() > 0);
        assertEquals("Eleni", service.child(home.getSettings().getChildId()).get("name").getAsString());
        // back to the name page and on again with the same name: still the one child
        home.findViewById(R.id.prev_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(R.id.next_button).performClick();
        finishBackgroundWork();
        // Counts every add_child request ever recorded, so going back to the name page and forward
        // again with the same name must not create a second child.
        assertEquals(1, service.received.stream().filter(r -> "add_child".equals(r.get("action"))).count());

        // This next press leaves the contacts page with no contact picked, which opens the warning
        // dialog.
        home.findViewById(R.id.next_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog warning = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.easy_warn_no_contacts),
                ((android.widget.TextView) warning.findViewById(android.R.id.message)).getText().toString());
    }

    /** Accessibility on, device admin on, a stock phone app and location on: the start asks nothing. */
    private void allowTheStart() {
        // The value is package name plus service class, the form Android uses for enabled
        // accessibility services.
        android.provider.Settings.Secure.putString(home.getContentResolver(),
                android.provider.Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, home.getPackageName() + "/net.dranevex.KidsAccessibilityService");
        // Makes the shadow device policy manager report the app's admin receiver as active.
        shadowOf((android.app.admin.DevicePolicyManager) home.getSystemService(android.content.Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new android.content.ComponentName(home, KidsService.DeviceAdminSampleReceiver.class));
        // A call intent to a tel: URI resolves to the package com.android.phone.
        android.content.pm.ResolveInfo phone = new android.content.pm.ResolveInfo();
        phone.activityInfo = new android.content.pm.ActivityInfo();
        phone.activityInfo.packageName = "com.android.phone";
        shadowOf(home.getPackageManager()).addResolveInfoForIntent(
                new android.content.Intent(android.content.Intent.ACTION_CALL, android.net.Uri.parse("tel:")), phone);
        // Turns on both the GPS and network location providers.
        android.location.LocationManager location = (android.location.LocationManager) home.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        shadowOf(location).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true);
    }

    @Test
    public void settingsSwitchesAreSavedAndSyncedWhenKidsModeStarts() throws Exception {
        allowTheStart();
        home.loadConfiguration("test");
        shadowOf(Looper.getMainLooper()).idle();
        // The test waits until child 7's settings, theme 2 included, have been applied, so the
        // switch changes below are not overwritten by the loaded values.
        idleUntil(() -> Home.selectedTheme == 2);
        ((SwitchCompat) home.findViewById(R.id.switch_safe_browser)).setChecked(false);
        ((SwitchCompat) home.findViewById(R.id.switch3)).setChecked(false);
        // Starting kids mode saves the switches and syncs them, and the test then waits for each
        // result on its own.
        home.findViewById(R.id.btnStart).performClick();
        idleUntil(() -> "yes".equals(MainApplication.getInstance().getPreferences().getString("locked", "no")));
        // The service holds safebrowser as a number, and 0 is the value of the switched-off safe
        // browser.
        idleUntil(() -> service.child(7).getAsJsonObject("settings").get("safebrowser").getAsInt() == 0);
        assertFalse(MainApplication.getInstance().getPreferences().getBoolean("isSelectedSafeBrowser", true));
        assertFalse(MainApplication.getInstance().getPreferences().getBoolean("isSelectedCamera", true));
        shadowOf(Looper.getMainLooper()).idle();
        // switch3 controls the camera: turning it off saves isSelectedCamera as false and hides
        // the camera icon on the home page.
        assertEquals(View.INVISIBLE, home.findViewById(R.id.imgCamera).getVisibility());
        // the apps grid adds the safe browser only while this is on
        assertFalse(AppConfig.safeBrowserEnabled);
    }

    @Test
    public void settingsThatDoNotReachTheServiceAreReportedAsNotSaved() throws Exception {
        allowTheStart();
        home.loadConfiguration("test");
        finishBackgroundWork();
        // Settings are loaded first with the working URL; only the sync made by Start fails.
        AppConfig.serverUrl = NO_SERVICE;
        home.findViewById(R.id.btnStart).performClick();
        finishBackgroundWork();
        // This toast text is a fixed literal rather than a string resource.
        assertTrue(org.robolectric.shadows.ShadowToast.showedToast("Cannot save child settings"));
    }

    @Test
    public void startWithAChildTheServiceDoesNotKnowShowsTheErrorWhoseExitLeavesKidsMode() throws Exception {
        allowTheStart();
        // With child 99, which the service does not hold, Start succeeds locally but the sync
        // fails with the child error.
        MainApplication.getInstance().getPreferences().edit().putString("savedchildid", "99").commit();
        home.loadConfiguration("test");
        finishBackgroundWork();
        home.findViewById(R.id.btnStart).performClick();
        finishBackgroundWork();
        android.support.v7.app.AlertDialog error = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.child_error),
                ((android.widget.TextView) error.findViewById(android.R.id.message)).getText().toString());
        // Kids mode is already on while the error dialog is showing; the dialog's button is what
        // leaves it.
        assertEquals("yes", MainApplication.getInstance().getPreferences().getString("locked", "no"));
        error.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The default here is "yes", so this passes only if "no" was actually written.
        assertEquals("no", MainApplication.getInstance().getPreferences().getString("locked", "yes"));
        assertEquals(View.GONE, home.findViewById(R.id.pager).getVisibility());
    }

    /** The wizard's page the user sees: its pager's primary item. */
    private static View shownPage(net.landevan.wizardpager.WizardSetupFragment wizard) {
        // Returns the view of the first child fragment whose user-visible hint is set; the pager
        // sets that hint only on its current page.
        for (android.support.v4.app.Fragment page : wizard.getChildFragmentManager().getFragments())
            if (page.getUserVisibleHint()) return page.getView();
        throw new AssertionError("no page shown");
    }

    @Test
    public void wizardKeepsTheLocationAndThemePicksAndFinishSyncsHelpsAndEntersKidsMode() throws Exception {
        // The other launcher registered next becomes the default home app, so finishing the wizard
        // shows the launcher help before kids mode.
        allowTheStart();
        android.content.pm.ResolveInfo launcher = new android.content.pm.ResolveInfo();
        launcher.activityInfo = new android.content.pm.ActivityInfo();
        launcher.activityInfo.packageName = "com.other.launcher";
        shadowOf(home.getPackageManager()).addResolveInfoForIntent(
                new android.content.Intent(android.content.Intent.ACTION_MAIN).addCategory(android.content.Intent.CATEGORY_HOME), launcher);

        home.startWizard(false, "test");
        shadowOf(Looper.getMainLooper()).idle();
        net.landevan.wizardpager.WizardSetupFragment wizard = (net.landevan.wizardpager.WizardSetupFragment)
                home.getSupportFragmentManager().findFragmentById(R.id.home_content);
        // Pages 0 to 3 are passed with Next; on page 1 the button opens the contacts activity, and
        // on page 3 the switch is turned off, which becomes the saved location_access of 0.
        for (int page = 0; page < 4; page++) {
            if (page == 1) {
                shownPage(wizard).findViewById(R.id.button).performClick();
                assertEquals(ContActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
            }
            if (page == 3)
                ((SwitchCompat) shownPage(wizard).findViewById(R.id.wizard_check_box)).setChecked(false);
            home.findViewById(R.id.next_button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Page 4's button opens the theme grid.
        shownPage(wizard).findViewById(R.id.button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((GridView) home.findViewById(R.id.gridView1)).performItemClick(null, 3, 3);
        // Picking theme 3 must put its name on the wizard page, close the menu and sync code 3 to
        // the service.
        assertEquals(Home.getThemeName(home, 3), ((android.widget.TextView) shownPage(wizard).findViewById(R.id.sub_desc)).getText().toString());
        assertEquals(View.GONE, home.findViewById(R.id.theme_menu).getVisibility());
        idleUntil(() -> Home.selectedTheme == 3);
        assertEquals(3, service.child(7).getAsJsonObject("settings").get("application_theme_code").getAsInt());

        // Two more Next presses finish the wizard.
        home.findViewById(R.id.next_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(R.id.next_button).performClick();
        // another launcher is the default: the help comes first, and its OK enters kids mode
        idleUntil(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.skip) != null);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Kids mode is entered only after OK is pressed on the help dialog.
        idleUntil(() -> "yes".equals(MainApplication.getInstance().getPreferences().getString("locked", "no")));
        // The second recorded request carries the wizard's settings, with location_access "0" from
        // page 3.
        assertEquals("/sync_settings.asp", service.received.get(1).get("path"));
        assertEquals("0", service.received.get(1).get("location_access"));
        idleUntil(() -> !MainApplication.getInstance().getPreferences().getBoolean("isSelectedLocation", true));
        // the wizard's own pager stays in home_content: the home page's icons move the kids' pager
        android.support.v4.view.ViewPager kids = (android.support.v4.view.ViewPager) home.findViewById(R.id.pager);
        assertEquals(View.VISIBLE, kids.getVisibility());
        // Four pages are shown.
        assertEquals(4, kids.getAdapter().getCount());
        kids.findViewById(R.id.imgApps).performClick();
        // The apps icon moves the kids pager to page 2.
        assertEquals(2, kids.getCurrentItem());
    }

    @Test
    public void childReadyStartsWithThePromptsAndOpensSettingsAndEasySetup() {
        // Without allowTheStart, the first button opens the accessibility message activity.
        home.findViewById(R.id.button).performClick();
        assertEquals(arx.net.dranevex.msgactivity.AccessibilityMessageActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        home.findViewById(R.id.buttonSettings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.home_content) instanceof ChildSettingsFragment);

        // Calling onStartupDone again is needed before button3 can open the wizard.
        home.onStartupDone();
        shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(R.id.button3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.home_content) instanceof net.landevan.wizardpager.WizardSetupFragment);
    }

    @Test
    public void childNameDialogRenamesTheChildOnTheService() throws Exception {
        // Tapping the child's name opens a dialog whose text field is found by searching the
        // dialog's view tree.
        home.findViewById(R.id.child_text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        HomeTest.findEditText(dialog.getWindow().getDecorView()).setText("Nikos");
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        finishBackgroundWork();
        // The new name must reach three places: the service record, the saved child and the label
        // on screen.
        assertEquals("Nikos", service.child(7).get("name").getAsString());
        assertEquals("Nikos", home.getSettings().getSavedChild());
        assertEquals("Nikos", ((android.widget.TextView) home.findViewById(R.id.child_text)).getText().toString());
    }
}
