package net.dranevex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Before;
import standin.ServiceStandIn;

/**
 * Base of the Robolectric tests. The app keeps its database handles and caches in statics, which
 * outlive one test in Robolectric's sandbox; they are cleared after each test so that the next
 * test's MainApplication opens its own databases.
 */
public abstract class TestSupport {

    /** Where the app's requests go when a test starts no service stand-in: refused at once. */
    static final String NO_SERVICE = "http://127.0.0.1:9";

    @Before
    public void noServiceYet() {
        AppConfig.serverUrl = NO_SERVICE;
    }

    /** The service stand-in of the test, when it starts one. */
    protected ServiceStandIn service;

    /** Starts the service stand-in and points the app at it; it stops after the test. */
    protected void startService() throws java.io.IOException {
        service = new ServiceStandIn();
        AppConfig.serverUrl = service.url();
    }

    @After
    public void resetAppState() throws Exception {
        try {
            finishBackgroundWork();
        } finally {
            if (service != null)
                service.stop();
        }
        AppConfig.serverUrl = NO_SERVICE;
        clear(ContactsDatabase.class, "instance");
        ContactsDatabase.database = null;
        clear(ActivityDatabaseHelper.class, "instance");
        clear(LogDataSource.class, "instance");
        clear(android.support.v4.content.LocalBroadcastManager.class, "mInstance");
        MainApplication.clearInactiveHours();
        Home.animationsOn = true;
        Home.stolen = false;
        AppConfig.inactiveHoursEnabled = false;
        AppConfig.safeBrowserEnabled = true;
        AppConfig.safeVideosEnabled = true;
        org.robolectric.shadows.ShadowCamera.clearCameraInfo();
    }

    /**
     * Runs the main looper until the condition holds: the app's requests run on background
     * threads and hand their results to the main thread.
     */
    public static void idleUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Waits for the app's own result of what it sent: its AsyncTasks run one after another on
     * AsyncTask's serial executor, whose current task is null once the last one has ended; their
     * results reach the main thread, which may start further tasks.
     */
    public static void finishBackgroundWork() throws Exception {
        Field active = android.os.AsyncTask.SERIAL_EXECUTOR.getClass().getDeclaredField("mActive");
        active.setAccessible(true);
        do {
            idleUntil(() -> active.get(android.os.AsyncTask.SERIAL_EXECUTOR) == null);
            shadowOf(Looper.getMainLooper()).idle();
        } while (active.get(android.os.AsyncTask.SERIAL_EXECUTOR) != null);
    }

    private static void clear(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }
}
