/*
 * Checks when MainApplication.isInInactiveHours reports a window as running. Each case installs a
 * one-entry list of MessageRecord windows with setInactiveHours and reads the check back. days
 * builds the seven-letter day mask with only today's letter chosen, so the tests hold on any
 * weekday.
 */
package net.dranevex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Calendar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InactiveHoursTest extends TestSupport {

    /** Seven 'y'/'n' days, Monday first, with today's set as given. */
    private static String days(char today) {
        // Calendar counts Sunday as 1 through Saturday as 7. Adding 5 modulo 7 maps Monday (2) to
        // 0 and Sunday (1) to 6, which is the Monday-first position.
        int index = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
        char[] week = "yyyyyyy".toCharArray();
        week[index] = today;
        return new String(week);
    }

    private static void hours(String name, String days, int enabled) {
        ArrayList<MessageRecord> list = new ArrayList<>();
        list.add(new MessageRecord("1", name, "00:00", "23:59", days, enabled));
        MainApplication.setInactiveHours(list);
    }

    @Test
    public void todaysEnabledWindowIsInactiveByItsDaysNotItsName() {
        hours("yes", days('n'), 1);
        assertFalse(MainApplication.isInInactiveHours());
        hours("Sport", days('y'), 1);
        assertTrue(MainApplication.isInInactiveHours());
        hours("Sport", days('y'), 0);
        assertFalse(MainApplication.isInInactiveHours());
    }

    @Test
    public void aWindowIsInactiveFromItsFirstMinute() throws Exception {
        java.text.SimpleDateFormat minute = new java.text.SimpleDateFormat("HH:mm", java.util.Locale.UK);
        // a window starting at 23:59 would end where it starts
        while ("23:59".equals(minute.format(new java.util.Date())))
            Thread.sleep(1000);
        String now;
        boolean inactive;
        // The whole setup is repeated if the minute changed between formatting now and the check,
        // so the asserted result always comes from a check made within the window's very first
        // minute.
        do {
            now = minute.format(new java.util.Date());
            ArrayList<MessageRecord> list = new ArrayList<>();
            list.add(new MessageRecord("1", "Homework", now, "23:59", days('y'), 1));
            MainApplication.setInactiveHours(list);
            inactive = MainApplication.isInInactiveHours();
        } while (!now.equals(minute.format(new java.util.Date())));
        assertTrue(inactive);
    }
}
