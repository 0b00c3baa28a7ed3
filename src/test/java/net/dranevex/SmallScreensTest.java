/*
 * Robolectric smoke tests for small screens: tab navigation, the message and helper screens, the
 * accessibility and device-admin prompts, and start-up of FakeHome, AppService and TabFragment.
 * Each test builds its component through Robolectric and checks what it shows, what it starts,
 * what it stores or whether it finishes. The last test asserts nothing and passes as long as
 * nothing throws.
 */
package net.dranevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;
import arx.net.cosmotesmile.R;
import arx.net.dranevex.helper.HelperActivity;
import arx.net.dranevex.msgactivity.GenericMessageActivity;
import arx.net.dranevex.ui.AppService;
import arx.net.dranevex.utils.FakeHome;
import net.landevan.android.fragment.TabFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmallScreensTest extends TestSupport {

    @Test
    public void tabNavigationShowsItsTwoTabsAndTheSelectedOne() {
        TabNavigation tabs = Robolectric.buildActivity(TabNavigation.class).setup().get();
        assertEquals(2, tabs.getSupportActionBar().getTabCount());
        // Selecting the second tab must update the label, whose text begins with "Selected: ".
        tabs.getSupportActionBar().selectTab(tabs.getSupportActionBar().getTabAt(1));
        assertTrue(((TextView) tabs.findViewById(R.id.selectedLabel)).getText().toString().startsWith("Selected: "));
    }

    @Test
    public void messageAndHelperScreensShowAndClose() {
        // The text to show comes from the `message` extra of the starting intent.
        GenericMessageActivity message = Robolectric.buildActivity(GenericMessageActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GenericMessageActivity.class).putExtra("message", "Hello")).setup().get();
        assertEquals("Hello", ((TextView) message.findViewById(R.id.generic_message_layout_text)).getText().toString());
        message.findViewById(R.id.generic_message_layout_button).performClick();
        assertTrue(message.isFinishing());

        HelperActivity helper = Robolectric.buildActivity(HelperActivity.class).setup().get();
        helper.findViewById(R.id.next_button).performClick();
        assertTrue(helper.isFinishing());
        // Leaving the helper stores `show_helper` as false in the app's preferences.
        assertEquals(false, MainApplication.getInstance().getPreferences().getBoolean("show_helper", true));
    }

    @Test
    public void accessibilityAndDeviceAdminPrompts() {
        android.app.Activity parent = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // No accessibility service is enabled yet, so the prompt is shown and
        // AccessibilityMessageActivity is started.
        assertTrue(arx.net.dranevex.utils.PhoneUtils.showAccessibilityPromptIfOff(parent));
        Intent prompt = shadowOf(parent).getNextStartedActivity();
        assertEquals(arx.net.dranevex.msgactivity.AccessibilityMessageActivity.class.getName(), prompt.getComponent().getClassName());
        org.robolectric.android.controller.ActivityController<arx.net.dranevex.msgactivity.AccessibilityMessageActivity> guide =
                Robolectric.buildActivity(arx.net.dranevex.msgactivity.AccessibilityMessageActivity.class, prompt).setup();
        // The guide stays open while the service is off.
        assertFalse(guide.get().isFinishing());
        // the service the manifest declares, switched on in the system settings
        android.content.pm.ServiceInfo declared = parent.getPackageManager().resolveService(new Intent(
                android.accessibilityservice.AccessibilityService.SERVICE_INTERFACE).setPackage(parent.getPackageName()), 0).serviceInfo;
        // The service the manifest declares must require the bind permission the system checks for
        // accessibility services.
        assertEquals(android.Manifest.permission.BIND_ACCESSIBILITY_SERVICE, declared.permission);
        // Enabling a service in system settings means listing its flattened component name in this
        // secure setting.
        android.provider.Settings.Secure.putString(parent.getContentResolver(), android.provider.Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new android.content.ComponentName(declared.packageName, declared.name).flattenToString());
        // Pausing and resuming the guide makes it check again; now that the service is on, it
        // closes itself.
        guide.pause().resume();
        assertTrue(guide.get().isFinishing());
        assertFalse(arx.net.dranevex.utils.PhoneUtils.showAccessibilityPromptIfOff(parent));

        // On creation the helper asks for device-admin rights for KidsService's receiver, then
        // finishes.
        arx.net.dranevex.utils.AdminSettingsHelper admin = Robolectric.buildActivity(arx.net.dranevex.utils.AdminSettingsHelper.class).setup().get();
        Intent ask = shadowOf(admin).getNextStartedActivity();
        assertEquals(android.app.admin.DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
        assertEquals(KidsService.DeviceAdminSampleReceiver.class.getName(),
                ((android.content.ComponentName) ask.getParcelableExtra(android.app.admin.DevicePolicyManager.EXTRA_DEVICE_ADMIN)).getClassName());
        assertTrue(admin.isFinishing());
    }

    @Test
    public void smallScreensStartWithoutError() {
        Robolectric.buildActivity(FakeHome.class).setup();
        // Start flags 0 and start id 1; the service is created, started and destroyed in one pass.
        Robolectric.buildService(AppService.class).create().startCommand(0, 1).destroy();
        android.support.v4.app.FragmentActivity host = Robolectric.buildActivity(android.support.v4.app.FragmentActivity.class).setup().get();
        // `commitNow` runs the fragment's lifecycle synchronously, so any error in it fails this
        // test.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new TabFragment()).commitNow();
    }
}
