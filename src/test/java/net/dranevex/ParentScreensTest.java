package net.dranevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ParentScreensTest extends TestSupport {

    /** The phone's address book, with two numbers and no photos. */
    public static class AddressBook extends ContentProvider {
        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(projection);
            if (uri.getPath().endsWith(ContactsContract.Contacts.Photo.CONTENT_DIRECTORY))
                return rows;
            rows.addRow(new Object[]{"Grandma", "6900000003"});
            rows.addRow(new Object[]{"Teacher", "6900000004"});
            return rows;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void pickedContactLandsInTheContactsTable() {
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        ContactsDatabase db = ContactsDatabase.getInstanceForTable(RuntimeEnvironment.getApplication(), "contacts");
        db.insertContact(new Contact("Grandma", "6900000003", 1, 1));
        ContActivity picker = Robolectric.buildActivity(ContActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ContActivity.class)).setup().get();
        ListView list = picker.list;
        assertTrue(list.isItemChecked(0));
        list.setItemChecked(1, true);
        LinearLayout screen = (LinearLayout) list.getParent();
        screen.getChildAt(1).performClick();

        assertTrue(picker.isFinishing());
        assertEquals(2, db.getContacts().size());
        assertTrue("Grandma stays the emergency contact", db.getContacts().get(0).isEmergency());
        assertEquals(3, ((MainApplication) picker.getApplication()).getContacts().size());
    }

    @Test
    public void editedHourEntryLandsInTheList() {
        ActiveHoursManagerActivity hours = Robolectric.buildActivity(ActiveHoursManagerActivity.class).setup().get();
        ViewGroup content = (ViewGroup) hours.findViewById(android.R.id.content);
        Button add = (Button) ((LinearLayout) content.getChildAt(0)).getChildAt(1);
        add.performClick();
        Intent editor = shadowOf(hours).getNextStartedActivity();
        assertEquals(ActiveHoursProperties.class.getName(), editor.getComponent().getClassName());
        assertEquals("-1", editor.getStringExtra("id"));

        shadowOf(hours).receiveResult(editor, Activity.RESULT_OK, new Intent().putExtra("id", "-1").putExtra("name", "School")
                .putExtra("time_from", "08:00").putExtra("time_to", "14:00").putExtra("days", "yyyyynn").putExtra("enabled", 1));
        assertEquals(1, MainApplication.getInactiveHours().size());
        String id = MainApplication.getInactiveHours().get(0).getName();
        assertEquals("School  08:00 - 14:00", hours.adapter.getItem(0));

        shadowOf(hours).receiveResult(editor, Activity.RESULT_OK, new Intent().putExtra("id", id).putExtra("name", "School")
                .putExtra("time_from", "09:00").putExtra("time_to", "13:00").putExtra("days", "yyyyynn").putExtra("enabled", 1));
        assertEquals(1, hours.adapter.getCount());
        assertEquals("09:00", MainApplication.getActiveHours(Integer.parseInt(id)).getDate());
    }

    @Test
    public void dataSettingsOpensTheSystemsNetworkSettings() {
        DataSettingsActivity screen = Robolectric.buildActivity(DataSettingsActivity.class).setup().get();
        assertEquals(Settings.ACTION_DATA_ROAMING_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
        assertTrue(screen.isFinishing());
    }
}
