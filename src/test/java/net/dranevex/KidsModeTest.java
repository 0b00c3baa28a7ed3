/*
 * Drives the Home activity through kids mode under Robolectric. The @Before method starts the
 * service, saves a logged-in parent and child, installs one package the parent did not allow,
 * locks Home and takes off the helper activity it starts. Each test moves the ViewPager with page,
 * which also runs the main looper so the page's fragment has a view. It then clicks views and
 * checks pager positions, started or stopped activities and services, toasts, dialogs, and the
 * records that reach ContactsDatabase, LogDataSource and MainApplication. Asynchronous loads are
 * awaited with idleUntil conditions before assertions.
 */
package net.dranevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import arx.net.cosmotesmile.R;
import arx.net.dranevex.safebrowser.BrowserActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class KidsModeTest extends TestSupport {

    /**
     * Created by HomeTest.start in enterKidsMode and used by every test; pager is its ViewPager,
     * whose current item the tests move and check.
     */
    private Home home;
    private ViewPager pager;

    @Before
    public void enterKidsMode() throws Exception {
        startService();
        HomeTest.saveLoginAndChild();
        // on the phone too: the app the parent did not allow (service-data.json)
        android.content.pm.PackageInfo games = new android.content.pm.PackageInfo();
        games.packageName = "com.example.games";
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).installPackage(games);
        home = HomeTest.start();
        // Enters kids mode on pager page 1, the home page the first test clicks from.
        HomeTest.lock(home, true, 1);
        pager = (ViewPager) home.findViewById(R.id.pager);
        // the helper opens on the first entry into kids mode, until it is closed once
        assertEquals(arx.net.dranevex.helper.HelperActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }


    /** The view of the pager's page of that type, after moving the pager there. */
    private View page(int position, Class<?> type) {
        // Running the main looper after moving lets the pager create the page's fragment and its
        // view before the search below.
        pager.setCurrentItem(position);
        shadowOf(Looper.getMainLooper()).idle();
        // Only a fragment of the asked type that already has a view counts. A null result means no
        // such page was built, and a caller clicking on it fails with a NullPointerException.
        for (android.support.v4.app.Fragment f : home.getSupportFragmentManager().getFragments())
            if (type.isInstance(f) && f.getView() != null)
                return f.getView();
        return null;
    }

    @Test
    public void homePageIconsMoveThePagerAndTheExitIconAsksThePassword() {
        // Each icon moves the pager: apps to 2, camera to 3, calls to 0. page(1, ...) is called
        // again before each click to bring the pager back to the home page and get its current
        // view.
        View homePage = page(1, HomeActivityFragment.class);
        homePage.findViewById(R.id.imgApps).performClick();
        assertEquals(2, pager.getCurrentItem());
        homePage = page(1, HomeActivityFragment.class);
        homePage.findViewById(R.id.imgCamera).performClick();
        assertEquals(3, pager.getCurrentItem());
        homePage = page(1, HomeActivityFragment.class);
        homePage.findViewById(R.id.imgCalls).performClick();
        assertEquals(0, pager.getCurrentItem());

        homePage = page(1, HomeActivityFragment.class);
        homePage.findViewById(R.id.notifications).performClick();
        assertTrue(home.notificationsVisible);
        // The looper is run after the click so the dialog it opens is shown before getLatestDialog
        // reads it.
        homePage.findViewById(R.id.imageView2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        assertNotNull(home.findViewById(R.id.timeIndicator));
        // The pattern needs exactly two digits, a colon and two digits, so a time shown as 9:05
        // would fail.
        assertTrue(((TextView) home.findViewById(R.id.timeIndicator)).getText().toString().matches("\\d\\d:\\d\\d"));
    }

    @Test
    public void appsGridShowsTheServicesAppsAndLaunchesOneOutsideInactiveHours() throws Exception {
        final View appsPage = page(2, HomeAppsFragment.class);
        final GridView grid = (GridView) appsPage.findViewById(R.id.GridView01);
        // the service's apps the parent allowed (not Games), and the Wi-Fi manager
        idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
        // the service's lists reach the tables the app reads
        idleUntil(() -> ContactsDatabase.getInstanceForTable(home, "whitelist_url").getWhitelistUrls().size() == 2
                && MainApplication.getHoursDatabase().getActiveHours().size() == 2
                && ContactsDatabase.getInstanceForTable(home, "applications").getApplications().size() == 2);
        // The browser's position is found by package name rather than assumed, so the test does
        // not depend on the grid's order; -1 remains if it is missing, and the assert then fails.
        int browser = -1;
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if ("arx.net.safebrowser".equals(((AppItem) grid.getAdapter().getItem(i)).getPackageName()))
                browser = i;
        assertTrue(browser >= 0);
        // With the limit switched on and the item marked locked, the click must still launch
        // BrowserActivity and switch the count limit on. The count limit is switched off again
        // before the later clicks.
        AppSettings.setLimitEnabled(true, "test");
        ((AppItem) grid.getAdapter().getItem(browser)).setLocked(true);
        grid.performItemClick(null, browser, 0);
        assertEquals(BrowserActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue("a time-limited app starts the count limit", AppSettings.isCountLimitEnabled());
        AppSettings.setCountLimitEnabled(false, "test");

        // a remote refresh asks the service for the hours again
        final int asked = service.received.size();
        LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent("updateApplication").putExtra("message", "updateHOURS"));
        finishBackgroundWork();
        boolean hoursAsked = false;
        for (java.util.Map<String, String> request : service.received.subList(asked, service.received.size()))
            hoursAsked |= "/read_hours.asp".equals(request.get("path"));
        assertTrue(hoursAsked);

        java.util.ArrayList<MessageRecord> hours = new java.util.ArrayList<>();
        hours.add(new MessageRecord("1", "All day", "00:00", "23:59", "yyyyyyy", 1));
        MainApplication.setInactiveHours(hours);
        // One enabled window from 00:00 to 23:59 on all seven days, with the inactive-hours switch
        // on, must turn the same click into the not-allowed toast and start no activity.
        AppConfig.inactiveHoursEnabled = true;
        grid.performItemClick(null, browser, 0);
        assertEquals(home.getString(R.string.apps_not_allowed), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(home).getNextStartedActivity());

        // a refresh that cannot reach the service shows the apps held, each once
        AppConfig.serverUrl = NO_SERVICE;
        LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent("updateApplication").putExtra("message", "updateApplication"));
        finishBackgroundWork();
        assertEquals(3, grid.getAdapter().getCount());
    }

    @Test
    public void anotherSimLocksThePhoneAndTheServiceUnlocksItWhenTheSimIsBackEachTime() throws Exception {
        // The stored serial is the one the phone is compared with. A different serial must show
        // lock_message, and the stored one must hide it again.
        MainApplication.getInstance().getPreferences().edit().putString("simInfo", "8930100000000000012").commit();
        android.telephony.TelephonyManager phone = (android.telephony.TelephonyManager) home.getSystemService(android.content.Context.TELEPHONY_SERVICE);
        // The SIM stays ready throughout; only the serial changes between broadcasts.
        shadowOf(phone).setSimState(android.telephony.TelephonyManager.SIM_STATE_READY);
        arx.net.dranevex.utils.SimChangedReceiver receiver = new arx.net.dranevex.utils.SimChangedReceiver();
        // swapped out and back twice: the same receiver asks the service each time
        for (int round = 0; round < 2; round++) {
            shadowOf(phone).setSimSerialNumber("8930100000000000099");
            receiver.onReceive(home, new Intent("android.intent.action.SIM_STATE_CHANGED"));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, home.findViewById(R.id.lock_message).getVisibility());

            shadowOf(phone).setSimSerialNumber("8930100000000000012");
            receiver.onReceive(home, new Intent("android.intent.action.SIM_STATE_CHANGED"));
            // Polled rather than idled once, unlike the swap out, because the unlock waits for the
            // service's answer.
            idleUntil(() -> home.findViewById(R.id.lock_message).getVisibility() == View.GONE);
            assertFalse(Home.stolen);
            assertEquals(View.VISIBLE, pager.getVisibility());
        }
        // Over both rounds at least one recorded request must carry the action get_child_settings.
        boolean asked = false;
        for (java.util.Map<String, String> request : service.received)
            asked |= "get_child_settings".equals(request.get("action"));
        assertTrue(asked);
    }

    private String nextService(boolean started) {
        // Each call takes one intent off the started or stopped queue, so calls must follow the
        // order the services started and stopped; null means the queue is empty.
        Intent service = started ? shadowOf(home).getNextStartedService() : shadowOf(home).getNextStoppedService();
        return service == null ? null : service.getComponent().getClassName();
    }

    @Test
    public void exitAndDeactivateLeaveKidsModeAndStopItsServiceAndTheCameraPageThrowsNothing() throws Exception {
        // Exceptions thrown on any thread without a handler are collected instead of ending the
        // run and checked at the end. CopyOnWriteArrayList is used because the handler may run on
        // other threads while the test thread reads the list, and finally restores the previous
        // handler.
        final java.util.List<Throwable> uncaught = new java.util.concurrent.CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            assertEquals(KidsService.class.getName(), nextService(true));
            // Opening page 3 and returning to 1 runs the camera page before kids mode is left.
            page(3, ThemeTabFragment.class);
            page(1, HomeActivityFragment.class);
            HomeTest.lock(home, true, 1);
            // EXIT must hide the pager and feed KidsService to the stopped-service queue that
            // nextService(false) reads.
            home.sendBroadcast(new Intent("LOCK").putExtra("action", "EXIT"));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.GONE, pager.getVisibility());
            assertEquals(KidsService.class.getName(), nextService(false));

            // Kids mode is entered again so DEACTIVATE starts from a locked Home. Afterwards Home
            // must be unlocked, the pager hidden and the account-disabled toast shown.
            HomeTest.lock(home, true, 1);
            home.sendBroadcast(new Intent("DEACTIVATE"));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.GONE, pager.getVisibility());
            assertFalse(home.isLocked());
            assertEquals(home.getString(R.string.account_disabled_generic), ShadowToast.getTextOfLatestToast());
            finishBackgroundWork();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // Compared with an empty list so that a failure prints every collected exception.
        assertEquals(java.util.Collections.emptyList(), uncaught);
    }

    @Test
    public void savedLogEventsAndPhotosReachTheirTables() {
        int logged = LogDataSource.getInstance(home).getAllActivities().size();
        LocalBroadcastManager events = LocalBroadcastManager.getInstance(home);
        // Two SAVE_LOG events on two actions, with the text under "log" in one and "string" in the
        // other, must each add one row, the second becoming the last row. UPLOAD_IMG marks only
        // its own path as uploaded.
        events.sendBroadcast(new Intent("custom-event-name").putExtra("message", "SAVE_LOG").putExtra("log", "SMS sent").putExtra("type", 4));
        events.sendBroadcast(new Intent("LocalEvent").putExtra("message", "SAVE_LOG").putExtra("string", "Picture taken").putExtra("type", 12));
        events.sendBroadcast(new Intent("LocalEvent").putExtra("message", "UPLOAD_IMG").putExtra("path", "P4K_1.jpg"));
        // LocalBroadcastManager delivers through the main looper's handler, so the looper is run
        // before counting.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(logged + 2, LogDataSource.getInstance(home).getAllActivities().size());
        assertEquals("Picture taken", LogDataSource.getInstance(home).getAllActivities().get(logged + 1).getText());
        assertTrue(ContactsDatabase.getInstance(home).isPhotoUploaded("P4K_1.jpg"));
        assertFalse(ContactsDatabase.getInstance(home).isPhotoUploaded("P4K_2.jpg"));
    }

    @Test
    @org.robolectric.annotation.Config(shadows = ShadowPreviewSurface.class)
    public void cameraSwitchesTakesSavesAndMarksAPhotoThatTheGalleryThenLists() throws Exception {
        // Mounted external storage and two cameras, registered under their facing constant as id:
        // back as 0 and front as 1, the ids the asserts below expect.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        for (int facing : new int[]{android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK, android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
            info.facing = facing;
            org.robolectric.shadows.ShadowCamera.addCameraInfo(facing, info);
        }
        View tabs = page(3, ThemeTabFragment.class);
        tabs.findViewById(R.id.grid_view_tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Waits until the camera tab has its preview view and a dialog has been shown and closed
        // again.
        idleUntil(() -> tabs.findViewById(R.id.preview) != null && !ShadowDialog.getShownDialogs().isEmpty()
                && !ShadowDialog.getLatestDialog().isShowing());
        ShadowPreviewSurface preview = org.robolectric.shadow.api.Shadow.extract(tabs.findViewById(R.id.preview));
        preview.sized(480, 640);
        // Robolectric's cameras offer pictures of 800 pixels at most: too small for the app's rule for the back
        // camera, enough for the front one. So only the switch to the front camera lets the photo be taken.
        assertEquals(0, org.robolectric.shadows.ShadowCamera.getLastOpenedCameraId());
        tabs.findViewById(R.id.camera_switch).performClick();
        idleUntil(() -> org.robolectric.shadows.ShadowCamera.getLastOpenedCameraId() == 1 && !ShadowDialog.getLatestDialog().isShowing());
        preview.sized(480, 640);
        // a photo with no folder to go to is not saved, and the camera is ready again
        File folder = new File(android.os.Environment.getExternalStorageDirectory() + "/" + home.getString(R.string.app_name) + "/"
                + home.getSettings().getContactsPackage());
        // A plain file is created at the folder's path, so the photo has no folder to go to and
        // the toast must show. The file is deleted afterwards so the next photo can create the
        // folder.
        folder.delete();
        folder.getParentFile().mkdirs();
        assertTrue(folder.createNewFile());
        tabs.findViewById(R.id.button3).performClick();
        assertTrue(ShadowToast.showedToast(home.getString(R.string.download_no_sdcard_dlg_title)));
        folder.delete();
        // Robolectric's camera hands the photo over before takePicture returns, which then marks
        // the camera busy; a device hands it over later. The preview's surface readies it again.
        preview.sized(480, 640);
        tabs.findViewById(R.id.button3).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.image) != null);
        android.support.v7.app.AlertDialog saved = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        File[] photos = folder.listFiles();
        // Exactly one non-empty file named with P4K_ must exist. Confirming the dialog then marks
        // that name as uploaded.
        assertEquals(1, photos.length);
        assertTrue(photos[0].getName().startsWith("P4K_") && photos[0].length() > 0);
        saved.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ContactsDatabase.getInstance(home).isPhotoUploaded(photos[0].getName()));

        // leaving the app frees the camera for other apps; coming back opens the first one again
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        idleUntil(() -> org.robolectric.shadows.ShadowCamera.getLastOpenedCameraId() == 0 && !ShadowDialog.getLatestDialog().isShowing());

        // two older photos, of two days, and a file that is no photo
        for (String name : new String[]{"P4K_31-12-2024_10-00-00.jpg", "P4K_01-01-2026_09-00-00.jpg", "notes.txt"})
            new File(photos[0].getParentFile(), name).createNewFile();
        // The list tab must show the three photos but not notes.txt. The new photo comes first,
        // and the other two follow newest first by the time in their names.
        tabs.findViewById(R.id.list_view_tab).performClick();
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        GridView gallery = (GridView) ((android.view.ViewGroup) tabs.findViewById(R.id.fragment_content)).getChildAt(0);
        assertEquals(3, gallery.getAdapter().getCount());
        assertTrue(((String) gallery.getAdapter().getItem(1)).endsWith("P4K_01-01-2026_09-00-00.jpg"));
        assertTrue(((String) gallery.getAdapter().getItem(2)).endsWith("P4K_31-12-2024_10-00-00.jpg"));
        // Clicking the first item opens ImageViewerActivity with that photo's path in the extra.
        gallery.performItemClick(null, 0, 0);
        Intent viewer = shadowOf(home).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(photos[0].getPath(), viewer.getStringExtra("imagevieweractivityfilepath"));
    }
}
