/*
 * Checks parent-side screens and that what they save is what kids mode later applies. AddressBook
 * is registered under the contacts authority for the contact picker. kidsMode starts Home with the
 * helper turned off and locks it onto a page. returnEntry hands ActiveHoursManagerActivity a
 * result in the form the hours editor returns. Two further tests check the time picker across
 * recreation and the data settings screen.
 */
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
import arx.net.cosmotesmile.R;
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

        /**
         * MatrixCursor takes its columns from the caller's projection, so the two values fill the
         * first two of them, and a projection of any other length makes addRow throw. Photo
         * queries get an empty cursor, so no contact has a photo.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(projection);
            if (uri.getPath().endsWith(ContactsContract.Contacts.Photo.CONTENT_DIRECTORY))
                return rows;
            rows.addRow(new Object[]{"Grandma", "6900000003"});
            rows.addRow(new Object[]{"Teacher", "6900000004"});
            return rows;
        }

        /**
         * Only query is used; the other operations report no type, no inserted row and no changed
         * rows.
         */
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

    /** Kids mode, started online, on the given page. */
    private static Home kidsMode(int page) {
        // show_helper is switched off so entering kids mode does not start the helper activity.
        MainApplication.getInstance().getPreferences().edit().putBoolean("show_helper", false).commit();
        Home home = HomeTest.start();
        HomeTest.lock(home, true, page);
        return home;
    }

    @Test
    public void pickedContactsAreWhatKidsModeShows() throws Exception {
        startService();
        HomeTest.saveLoginAndChild();
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        ContactsDatabase db = ContactsDatabase.getInstanceForTable(RuntimeEnvironment.getApplication(), "contacts");
        // Grandma, saved beforehand, must appear checked at position 0. Checking Teacher and
        // clicking the screen's second child stores both, with Grandma kept first and still the
        // emergency contact. The application list then holds three contacts.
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
        finishBackgroundWork();

        Home home = kidsMode(0);
        // the contacts page asks the service once its view is attached
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        final ListView shown = (ListView) home.findViewById(R.id.pager).findViewById(R.id.list);
        // Kids mode's contacts page must show three entries, with the two picked contacts first in
        // their saved order.
        idleUntil(() -> shown.getAdapter() != null && shown.getAdapter().getCount() == 3);
        assertEquals("Grandma", ((Contact) shown.getAdapter().getItem(0)).getName());
        assertEquals("Teacher", ((Contact) shown.getAdapter().getItem(1)).getName());
    }

    private static void returnEntry(ActiveHoursManagerActivity hours, Intent editor, String id, String name, String from) {
        // Every returned entry runs on the days mask yyyyynn until 14:00 and is enabled. An id of
        // "-1", the id the add button opens the editor with, makes the list add a new entry.
        shadowOf(hours).receiveResult(editor, Activity.RESULT_OK, new Intent().putExtra("id", id).putExtra("name", name)
                .putExtra("time_from", from).putExtra("time_to", "14:00").putExtra("days", "yyyyynn").putExtra("enabled", 1));
    }

    @Test
    public void editedHourEntriesAreWhatKidsModeApplies() throws Exception {
        startService();
        HomeTest.saveLoginAndChild();
        ActiveHoursManagerActivity hours = Robolectric.buildActivity(ActiveHoursManagerActivity.class).setup().get();
        ViewGroup content = (ViewGroup) hours.findViewById(android.R.id.content);
        // The layout is reached by position: in the first LinearLayout the list is child 0 and the
        // add button child 1.
        Button add = (Button) ((LinearLayout) content.getChildAt(0)).getChildAt(1);
        add.performClick();
        Intent editor = shadowOf(hours).getNextStartedActivity();
        assertEquals(ActiveHoursProperties.class.getName(), editor.getComponent().getClassName());
        assertEquals("-1", editor.getStringExtra("id"));

        returnEntry(hours, editor, "-1", "School", "08:00");
        assertEquals(1, MainApplication.getInactiveHours().size());
        String id = MainApplication.getInactiveHours().get(0).getId();
        // The adapter text is the name, two spaces, then the from and to times joined by " - ".
        assertEquals("School  08:00 - 14:00", hours.adapter.getItem(0));

        // the editor, opened as the list opens it, renames the entry and keeps its times
        ((ListView) ((LinearLayout) content.getChildAt(0)).getChildAt(0)).performItemClick(null, 0, 0);
        editor = shadowOf(hours).getNextStartedActivity();
        ActiveHoursProperties properties = Robolectric.buildActivity(ActiveHoursProperties.class, editor).setup().get();
        ((android.widget.EditText) properties.findViewById(R.id.activeHour_name)).setText("School day");
        properties.findViewById(R.id.button1).performClick();
        assertTrue(properties.isFinishing());
        shadowOf(hours).receiveResult(editor, Activity.RESULT_OK, shadowOf(properties).getResultIntent());
        assertEquals(1, hours.adapter.getCount());
        assertEquals("School day  08:00 - 14:00", hours.adapter.getItem(0));
        // A second new entry is returned through the same editor intent, so after the flush kids
        // mode must hold both.
        returnEntry(hours, editor, "-1", "Lunch", "12:00");
        hours.finish();
        finishBackgroundWork();

        // After flushHours, entering kids mode must load both entries back, and the renamed entry
        // keeps the id read before renaming.
        MainApplication.flushHours();
        kidsMode(1);
        finishBackgroundWork();
        assertEquals(2, MainApplication.getInactiveHours().size());
        assertEquals("School day", MainApplication.getActiveHours(Integer.parseInt(id)).getName());
    }

    @Test
    public void aTimePickedAfterTheEditorTurnsIsShownOnItsButton() {
        org.robolectric.android.controller.ActivityController<ActiveHoursProperties> started = Robolectric.buildActivity(ActiveHoursProperties.class,
                new Intent(RuntimeEnvironment.getApplication(), ActiveHoursProperties.class).putExtra("id", "-1")).setup();
        // The from picker is opened before the activity is recreated. The dialog fragment must
        // survive under the tag timePicker, and the time picked there must reach the new
        // activity's button as the zero-padded 09:30.
        started.get().findViewById(R.id.btnFrom).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ActiveHoursProperties turned = started.recreate().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.app.TimePickerDialog picker = (android.app.TimePickerDialog) ((android.support.v4.app.DialogFragment)
                turned.getSupportFragmentManager().findFragmentByTag("timePicker")).getDialog();
        picker.updateTime(9, 30);
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("09:30", ((Button) turned.findViewById(R.id.btnFrom)).getText().toString());
    }

    @Test
    public void dataSettingsOpensTheSystemsNetworkSettings() {
        DataSettingsActivity screen = Robolectric.buildActivity(DataSettingsActivity.class).setup().get();
        // On setup alone the screen starts the data roaming settings action and finishes.
        assertEquals(Settings.ACTION_DATA_ROAMING_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
        assertTrue(screen.isFinishing());
    }
}
