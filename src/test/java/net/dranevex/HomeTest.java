/*
 * Tests Home's main states: first start, a saved login, the kids-mode pager and status bar,
 * recreating the activity, reboot handling and the exit password. It also holds the helpers other
 * test classes call: saveLoginAndChild, start, lock, typeExitPassword and findEditText. Each state
 * change is followed by running the main looper, so the checks see the views that change produced.
 * Kids mode is entered through a LOCK broadcast and left through the exit dialog.
 */
package net.dranevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import arx.net.cosmotesmile.R;
import arx.net.dranevex.login.LoginFragment;
import arx.net.dranevex.utils.Crypto;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends TestSupport {

    /**
     * Runs every task queued on the main looper.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A parent logged in with the password "SECRET1" and a child named Maria. */
    static void saveLoginAndChild() {
        // The password is stored encrypted with Crypto's key; the child id 7 is the child the
        // service tests read.
        MainApplication.getInstance().getPreferences().edit().putString("savedstate", "logged")
                .putString("pass", Crypto.encrypt("SECRET1", Crypto.getKey()))
                .putString("savedchild", "Maria").putString("savedchildid", "7").putInt("userid", 12).commit();
    }

    /**
     * setup() creates, starts and resumes the activity, and the idle then runs the work it posted.
     */
    static Home start() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        idle();
        return home;
    }

    /** Kids mode with the home page's endless animations off, as the parent can choose. */
    static void lock(Home home, boolean calls, int page) {
        // Turned off before the broadcast, so the pages it builds start without the animations.
        Home.animationsOn = false;
        // The page count depends on isCallsEnabled, and page sets the pager's current item.
        home.sendBroadcast(new Intent("LOCK").putExtra("action", "INIT.PAGER").putExtra("isCallsEnabled", calls)
                .putExtra("isAppsEnabled", true).putExtra("isCameraEnabled", true).putExtra("page", page));
        idle();
    }

    @Test
    public void firstStartShowsTheLogin() {
        Home home = start();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.home_content) instanceof LoginFragment);
        assertNotNull(home.findViewById(R.id.sign_in_button));
    }

    @Test
    public void savedLoginAndChildGoOnToTheChildScreen() {
        saveLoginAndChild();
        Home home = start();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.home_content) instanceof ChildReadyFragment);
    }

    @Test
    public void lockShowsThePagerAtTheAskedPageWithAndWithoutCalls() {
        saveLoginAndChild();
        Home home = start();
        lock(home, true, 1);
        ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
        assertEquals(View.VISIBLE, pager.getVisibility());
        // With calls on the pager has 4 pages; the second lock below, with calls off, leaves 3.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals("yes", MainApplication.getInstance().getPreferences().getString("locked", "no"));

        lock(home, false, 0);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void recreatedHomeInKidsModeIsInKidsModeAgain() {
        saveLoginAndChild();
        // isSelectedApps is set to true so that the recreated home page shows the apps icon.
        MainApplication.getInstance().getPreferences().edit().putBoolean("show_helper", false).putBoolean("isSelectedApps", true).commit();
        org.robolectric.android.controller.ActivityController<Home> started = Robolectric.buildActivity(Home.class).setup();
        lock(started.get(), true, 1);
        // recreate() destroys the locked activity and builds a new one.
        Home turned = started.recreate().get();
        idle();
        assertEquals(View.VISIBLE, turned.findViewById(R.id.pager).getVisibility());
        // the home page the system brings back reads the parent's settings
        assertEquals(View.VISIBLE, turned.findViewById(R.id.pager).findViewById(R.id.imgApps).getVisibility());
        assertEquals(4, ((ViewPager) turned.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals(View.VISIBLE, turned.findViewById(R.id.status_bar).getVisibility());
        assertEquals(View.GONE, turned.findViewById(R.id.home_content).getVisibility());
    }

    @Test
    public void statusBarFollowsTheBatteryLevelAndCharging() {
        saveLoginAndChild();
        Home home = start();
        lock(home, true, 1);
        ImageView battery = (ImageView) home.findViewById(R.id.batteryIndicator);
        // 15 of 100 while charging shows "15%" and the charging icon at the lowest level.
        home.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 15)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        idle();
        assertEquals("15%", ((TextView) home.findViewById(R.id.status_bar_battery)).getText().toString());
        assertEquals(R.drawable.battery0c_cosmote, shadowOf(battery.getDrawable()).getCreatedFromResId());
        // 160 of 200 shows "80%", because the percentage is level divided by scale; the
        // discharging icon at that level is battery3.
        home.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 160)
                .putExtra(BatteryManager.EXTRA_SCALE, 200).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        idle();
        assertEquals("80%", ((TextView) home.findViewById(R.id.status_bar_battery)).getText().toString());
        assertEquals(R.drawable.battery3_cosmote, shadowOf(battery.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void bootMovesThePagerToPageZeroThenOne() {
        saveLoginAndChild();
        Home home = start();
        lock(home, true, 3);
        // Records every page selection made after the lock, in order.
        final java.util.List<Integer> pages = new java.util.ArrayList<>();
        ((ViewPager) home.findViewById(R.id.pager)).addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                pages.add(position);
            }
        });
        home.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(home.getPackageName()));
        // Six seconds of idle lets the delayed moves after boot run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // After boot the pager is moved to page 0 and then to page 1, and nothing else.
        assertEquals(java.util.Arrays.asList(0, 1), pages);
        assertTrue(Home.afterReboot);
    }

    /**
     * Opens the exit dialog, types into its first text field and presses OK, then idles so the
     * result is visible to the caller.
     */
    static void typeExitPassword(Home home, String password) {
        home.showExitDialog("arx.net.action.exit");
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText field = findEditText(dialog.getWindow().getDecorView());
        field.setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Depth-first search in child order: returns the first EditText found, or null if the tree has
     * none.
     */
    static EditText findEditText(View view) {
        if (view instanceof EditText)
            return (EditText) view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void exitNeedsTheParentsPassword() {
        saveLoginAndChild();
        Home home = start();
        lock(home, true, 1);
        // Neither an empty password nor a wrong one unlocks.
        typeExitPassword(home, "");
        typeExitPassword(home, "wrong");
        assertTrue(home.isLocked());
        assertEquals(View.VISIBLE, home.findViewById(R.id.pager).getVisibility());

        // The test expects "secret1" to unlock a password saved as "SECRET1", so case is not
        // compared.
        typeExitPassword(home, "secret1");
        assertFalse(home.isLocked());
        assertEquals(View.GONE, home.findViewById(R.id.pager).getVisibility());
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.home_content) instanceof ChildReadyFragment);
    }
}
