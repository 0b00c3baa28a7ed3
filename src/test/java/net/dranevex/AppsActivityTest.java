/*
 * Tests the screen that lists installed apps for the parent to pick from. Each test opens the
 * screen, waits for its list to fill and presses the findSelected button. Setup saves a parent
 * login with child 7 and adds one launcher app, Maps, to the shadow package manager. The tests
 * check three outcomes of that press: a successful upload that closes the screen, a failed upload
 * that keeps it open, and an unknown child that leaves through a dialog.
 */
package net.dranevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import arx.net.cosmotesmile.R;
import com.google.gson.JsonElement;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppsActivityTest extends TestSupport {


    @Before
    public void standInAndApps() throws Exception {
        startService();
        HomeTest.saveLoginAndChild();
        // The label is set through nonLocalizedLabel, so the entry reads back as Maps without a
        // string resource, and the upload assertion matches on that exact name.
        ResolveInfo maps = new ResolveInfo();
        maps.activityInfo = new ActivityInfo();
        maps.activityInfo.packageName = "com.maps";
        maps.activityInfo.name = "com.maps.Main";
        maps.activityInfo.applicationInfo = new ApplicationInfo();
        maps.activityInfo.applicationInfo.packageName = "com.maps";
        maps.nonLocalizedLabel = "Maps";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), maps);
    }


    private AppsActivity openAndLoad() throws Exception {
        final AppsActivity apps = Robolectric.buildActivity(AppsActivity.class).setup().get();
        // Loading completes after setup() returns, so this polls until the adapter exists and
        // holds at least three rows; clicking earlier would act on an empty list.
        idleUntil(() -> ((ListView) apps.findViewById(R.id.listView1)).getAdapter() != null
                && ((ListView) apps.findViewById(R.id.listView1)).getAdapter().getCount() >= 3);
        return apps;
    }

    @Test
    public void parentsPicksAreUploadedWithTheirIcons() throws Exception {
        final AppsActivity apps = openAndLoad();
        apps.findViewById(R.id.findSelected).performClick();
        // The screen finishes itself after the upload, so once isFinishing is true the upload
        // request is already the last one recorded.
        idleUntil(apps::isFinishing);
        assertEquals("/upload_img.asp", service.received.get(service.received.size() - 1).get("path"));
        boolean maps = false;
        // The loop ORs into the flag over child 7's stored apps, so it passes if any entry is
        // named Maps and has a non-empty icon string, wherever that entry sits.
        for (JsonElement app : service.child(7).getAsJsonArray("apps"))
            maps |= app.getAsJsonObject().get("name").getAsString().equals("Maps")
                    && app.getAsJsonObject().get("icon").getAsString().length() > 0;
        assertTrue(maps);
    }

    @Test
    public void anUploadThatFailsSaysSoAndKeepsTheScreenOpen() throws Exception {
        final AppsActivity apps = openAndLoad();
        // The list has already loaded from the working service; only the upload after this point
        // goes to the unreachable URL.
        AppConfig.serverUrl = NO_SERVICE;
        apps.findViewById(R.id.findSelected).performClick();
        finishBackgroundWork();
        assertEquals(apps.getString(R.string.an_error_ocurred), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        org.junit.Assert.assertFalse(apps.isFinishing());
    }

    @Test
    public void unknownChildLeavesTheScreenThroughTheExitDialog() throws Exception {
        // Child id 99 replaces the 7 saved in setup and is not a child the service holds.
        MainApplication.getInstance().getPreferences().edit().putString("savedchildid", "99").commit();
        final AppsActivity apps = openAndLoad();
        apps.findViewById(R.id.findSelected).performClick();
        final String childError = apps.getString(R.string.child_error);
        // The poll also matches the message text, so a dialog with another message cannot end the
        // wait early.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && childError.equals(((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
        Dialog error = ShadowDialog.getLatestDialog();
        ((AlertDialog) error).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work queued by the button so the finish call and the broadcast happen before
        // the asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(apps.isFinishing());
        // Only the most recent broadcast is checked: its action extra must be EXIT.
        assertEquals("EXIT", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(
                shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size() - 1).getStringExtra("action"));
    }
}
