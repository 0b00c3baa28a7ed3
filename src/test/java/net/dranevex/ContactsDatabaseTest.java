/*
 * Tests that each table of ContactsDatabase reads back what was inserted into it: active hours,
 * contacts and applications. getInstanceForTable gives each test a handle bound to one table name.
 * Inserts use the model constructors, and the tests read back through the table's getters and its
 * checked-applications query.
 */
package net.dranevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactsDatabaseTest extends TestSupport {

    /**
     * Each handle is tied to the table it names, and every test uses only the table it opens.
     */
    private ContactsDatabase db(String table) {
        return ContactsDatabase.getInstanceForTable(RuntimeEnvironment.getApplication(), table);
    }

    @Test
    public void activeHoursKeepNameTimesDaysAndSwitch() {
        ContactsDatabase hours = db("active_hours");
        // Every field, including the day string, must come back exactly as it was inserted; the
        // final 1 reads back as enabled.
        hours.insertActiveHour(new MessageRecord("3", "school", "08:00", "14:00", "yyyyynn", 1));
        MessageRecord read = hours.getActiveHours().get(0);
        assertEquals("3", read.getId());
        assertEquals("school", read.getName());
        assertEquals("08:00", read.getTimeFrom());
        assertEquals("14:00", read.getTimeTo());
        assertEquals("yyyyynn", read.getDays());
        assertTrue(read.isEnabled());
        hours.deleteActiveHours();
        assertTrue(hours.getActiveHours().isEmpty());
    }

    @Test
    public void aDisabledContactIsReadBackDisabled() {
        ContactsDatabase contacts = db("contacts");
        // The trailing zeros must come back disabled from both getContacts and getAllContacts.
        contacts.insertContact(new Contact("Coach", "6900000005", 0, 0));
        assertFalse(contacts.getContacts().get(0).isEnabled());
        assertFalse(contacts.getAllContacts(RuntimeEnvironment.getApplication()).get(0).isEnabled());
    }

    @Test
    public void onlyCheckedApplicationsAreAllowed() {
        ContactsDatabase apps = db("applications");
        // The two apps differ in their third and fourth arguments (1 and 1 against 0 and 0). Only
        // Maps comes back from getCheckedApplications, and it comes back locked.
        apps.insertApplication(new AppItem("Maps", "com.maps", 1, 1, 4));
        apps.insertApplication(new AppItem("Shop", "com.shop", 0, 0, 5));
        assertEquals(2, apps.getApplications().size());
        List<AppItem> allowed = apps.getCheckedApplications();
        assertEquals(1, allowed.size());
        assertEquals("com.maps", allowed.get(0).getPackageName());
        assertTrue(allowed.get(0).isLocked());
        apps.deleteApplications();
        // getApplications is only iterated here, so emptiness is checked through its iterator.
        assertFalse(apps.getApplications().iterator().hasNext());
    }
}
