package net.dranevex;

import java.lang.reflect.Field;

/** Clears the app's static database handles, which outlive one Robolectric test. */
public class TestSupport {

    public static void resetDatabases() throws Exception {
        Field instance = ContactsDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ContactsDatabase.database = null;
        Field helper = ActivityDatabaseHelper.class.getDeclaredField("instance");
        helper.setAccessible(true);
        helper.set(null, null);
        Field source = LogDataSource.class.getDeclaredField("instance");
        source.setAccessible(true);
        source.set(null, null);
    }
}
