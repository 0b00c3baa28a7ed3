/*
 * Robolectric tests of the SMS screen that read what was sent from the SmsManager shadow. The
 * `open` helper registers an empty message store under the "sms" authority, then starts SMS for
 * one contact, marked as the emergency contact or not. `send` types text and presses the send
 * button. The tests cover normal sending, refusal during inactive hours except to the emergency
 * contact, multipart sending, and re-enabling the button after a failed send.
 */
package net.dranevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.SmsManager;
import android.widget.EditText;
import arx.net.cosmotesmile.R;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SmsTest extends TestSupport {

    /** The phone's message store, empty. */
    public static class MessageStore extends ParentScreensTest.AddressBook {
        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            return new android.database.MatrixCursor(projection);
        }
    }

    private static SMS open(boolean emergency) {
        // Registered before the activity starts, so its queries on the "sms" authority reach this
        // provider.
        Robolectric.setupContentProvider(MessageStore.class, "sms");
        return Robolectric.buildActivity(SMS.class, new Intent(RuntimeEnvironment.getApplication(), SMS.class)
                .putExtra("arx.net.PHONE", "6900000001").putExtra("arx.net.NAME", "Mum").putExtra("is_emergency", emergency)).setup().get();
    }

    private static void send(SMS sms, String text) {
        ((EditText) sms.findViewById(R.id.txtMessage)).setText(text);
        sms.findViewById(R.id.btnSendSMS).performClick();
    }

    @Test
    public void textIsSentAndRefusedInInactiveHoursExceptToTheEmergencyContact() {
        SMS sms = open(false);
        send(sms, "Hello");
        assertEquals("6900000001", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("Hello", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());

        ArrayList<MessageRecord> hours = new ArrayList<>();
        // One inactive-hours record from 00:00 to 23:59, so sending is refused whenever the test
        // runs.
        hours.add(new MessageRecord("1", "All day", "00:00", "23:59", "yyyyyyy", 1));
        MainApplication.setInactiveHours(hours);
        AppConfig.inactiveHoursEnabled = true;
        // Clearing the last send lets the null check prove that nothing was sent.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        send(sms, "Late");
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        assertEquals(sms.getString(R.string.apps_not_allowed_emergency_sms), ShadowToast.getTextOfLatestToast());

        // The emergency contact may still receive texts during inactive hours.
        SMS emergency = open(true);
        send(emergency, "Help");
        assertEquals("Help", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
    }

    @Test
    public void aLongTextGoesInPartsAndASendThatFailsCanBeTriedAgain() {
        SMS sms = open(false);
        StringBuilder text = new StringBuilder();
        // Each append adds 20 characters, so the loop stops at exactly 200, which is longer than
        // one message and forces a multipart send.
        while (text.length() < 200)
            text.append("We are at the park. ");
        send(sms, text.toString());
        // Joined back together, the parts must give the whole text, with nothing lost or repeated.
        assertEquals(text.toString(), String.join("", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts()));
        // The button stays disabled while the send is pending.
        assertFalse(sms.findViewById(R.id.btnSendSMS).isEnabled());
        // An `SMS_SENT` broadcast with a generic-failure result stands for the radio reporting a
        // failed send; once it is handled, the button is enabled again.
        sms.sendOrderedBroadcast(new Intent("SMS_SENT"), null, null, null, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null, null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(sms.findViewById(R.id.btnSendSMS).isEnabled());
    }
}
