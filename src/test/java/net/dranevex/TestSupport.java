package net.dranevex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import org.junit.After;

/**
 * Base of the Robolectric tests. The app keeps its database handles and caches in statics, which
 * outlive one test in Robolectric's sandbox; they are cleared after each test so that the next
 * test's MainApplication opens its own databases.
 */
public abstract class TestSupport {

    @After
    public void resetAppState() throws Exception {
        clear(ContactsDatabase.class, "instance");
        ContactsDatabase.database = null;
        clear(ActivityDatabaseHelper.class, "instance");
        clear(LogDataSource.class, "instance");
        MainApplication.clearInactiveHours();
        AppConfig.serverUrl = null;
        Home.animationsOn = true;
        AppConfig.verbose = false;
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

    private static void clear(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }
}
