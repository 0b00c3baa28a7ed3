/*
 * Tests the kids-mode contacts page from start to finish. It shows the contacts loaded from the
 * service, replaces a missing photo with the service's picture, calls a contact on a tap, and
 * texts them through the SMS activity. When inactive hours cover the current time, it blocks calls
 * except to the emergency number. The test registers an address-book provider, saves a login with
 * child 7 and opens Home in kids mode with calls enabled before it reads the pager's list.
 */
package net.dranevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import arx.net.cosmotesmile.R;
import java.time.Duration;
import java.util.ArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContactsPageTest extends TestSupport {


    @Before
    public void standIn() throws Exception {
        startService();
    }


    @Test
    public void contactsFromTheServiceCallTextAndReachTheEmergencyNumberInInactiveHours() throws Exception {
        // The device address book is served by ParentScreensTest's provider under the contacts
        // authority.
        org.robolectric.Robolectric.setupContentProvider(ParentScreensTest.AddressBook.class, android.provider.ContactsContract.AUTHORITY);
        HomeTest.saveLoginAndChild();
        MainApplication.getInstance().getPreferences().edit().putBoolean("show_helper", false).commit();
        Home home = HomeTest.start();
        // Locking with calls on and page 0 puts the contacts page first in the pager.
        HomeTest.lock(home, true, 0);
        // A short timed idle lets the pager's delayed work run before the list is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        final ListView list = (ListView) ((ViewPager) home.findViewById(R.id.pager)).findViewById(R.id.list);
        // The three rows must be Mum first and an emergency entry third.
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        assertEquals("Mum", ((Contact) list.getAdapter().getItem(0)).getName());
        assertTrue(((Contact) list.getAdapter().getItem(2)).isEmergency());

        View mum = list.getAdapter().getView(0, null, list);
        // the phone has no photo of Mum: the service's picture (48 pixels square) replaces the placeholder
        android.widget.ImageView photo = (android.widget.ImageView) mum.findViewById(R.id.quickContactBadge1);
        // The photo loads later, so the test waits until its bitmap is 48 pixels wide.
        idleUntil(() -> ((android.graphics.drawable.BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 48);
        list.performItemClick(mum, 0, 0);
        // A tap on a contact starts ACTION_CALL to that contact's number.
        Intent call = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:6900000001", call.getDataString());

        mum.findViewById(R.id.sms).performClick();
        Intent text = shadowOf(home).getNextStartedActivity();
        assertEquals(SMS.class.getName(), text.getComponent().getClassName());
        // The number travels to the SMS activity in the arx.net.PHONE extra.
        assertEquals("6900000001", text.getStringExtra("arx.net.PHONE"));

        ArrayList<MessageRecord> hours = new ArrayList<>();
        hours.add(new MessageRecord("1", "All day", "00:00", "23:59", "yyyyyyy", 1));
        // One rule from 00:00 to 23:59 on every day means the whole day is inactive.
        MainApplication.setInactiveHours(hours);
        AppConfig.inactiveHoursEnabled = true;
        list.performItemClick(mum, 0, 0);
        // During inactive hours a tap on a normal contact starts no activity at all.
        assertEquals(null, shadowOf(home).getNextStartedActivity());
        View emergency = list.getAdapter().getView(2, null, list);
        list.performItemClick(emergency, 2, 2);
        // The emergency row still calls, and it dials 112.
        assertEquals("tel:112", shadowOf(home).getNextStartedActivity().getDataString());
    }
}
