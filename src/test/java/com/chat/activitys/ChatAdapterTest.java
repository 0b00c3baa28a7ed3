/*
 * Checks that ChatAdapter keeps messages in the order added and places each on the side its first
 * constructor argument picks.
 */
package com.chat.activitys;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
import arx.net.cosmotesmile.R;
import net.dranevex.TestSupport;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatAdapterTest extends TestSupport {

    @Test
    public void messagesStayInTheOrderAddedAndSideBySender() {
        Application app = RuntimeEnvironment.getApplication();
        ChatAdapter adapter = new ChatAdapter(app, R.layout.listitem_discuss);
        // true puts a message on the start side, false on the end side.
        adapter.addMessage(new ChatMessage(true, "Where are you?", "10:00", "6900000001", "none", false));
        adapter.addMessage(new ChatMessage(false, "At school", "10:01", "6900000001", "none", false));
        assertEquals(2, adapter.getCount());
        FrameLayout parent = new FrameLayout(app);
        LinearLayout first = (LinearLayout) adapter.getView(0, null, parent);
        LinearLayout second = (LinearLayout) adapter.getView(1, null, parent);
        // The text view shows the message and its time joined by a newline.
        assertEquals("Where are you?\n10:00", ((TextView) first.findViewById(R.id.message_text)).getText().toString());
        // Gravity.START is 0x00800003 and END is 0x00800005, so masking with one returns it only
        // when all its bits are set. END masked with START gives 0x00800001 and would fail this
        // check.
        assertEquals(Gravity.START, first.getGravity() & Gravity.START);
        assertEquals(Gravity.END, second.getGravity() & Gravity.END);
    }
}
