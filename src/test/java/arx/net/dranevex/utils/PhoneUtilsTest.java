package arx.net.dranevex.utils;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import net.dranevex.ParentScreensTest;
import net.dranevex.TestSupport;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhoneUtilsTest extends TestSupport {

    /** The address book knows one number, 6900000001, as contact 42. */
    public static class AddressBook extends ParentScreensTest.AddressBook {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(projection);
            if (uri.getLastPathSegment().equals("6900000001"))
                rows.addRow(new Object[]{"Mum", 42L});
            return rows;
        }
    }

    @Test
    public void contactIdIsTheAddressBooksOrZeroForAStrangerAndNumbersLoseTheirLeadingZero() {
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        assertEquals(42L, PhoneUtils.getContactIdFromNumber("6900000001", RuntimeEnvironment.getApplication()));
        assertEquals(0L, PhoneUtils.getContactIdFromNumber("6900000009", RuntimeEnvironment.getApplication()));
        assertEquals("2101234567", PhoneUtils.stripLeadingZero("02101234567"));
        assertEquals("2101234567", PhoneUtils.stripLeadingZero("2101234567"));
    }
}
