package net.dranevex;

import android.telephony.SmsManager;
import java.util.ArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * The phone's splitting of a long text message: Robolectric's SmsManager has no telephony service
 * to ask, so divideMessage would throw. Plain text fits 160 characters in one message and goes in
 * parts of 153 beyond that, as a GSM phone sends it.
 */
@Implements(SmsManager.class)
public class ShadowSmsParts extends ShadowSmsManager {

    @Implementation
    protected ArrayList<String> divideMessage(String text) {
        ArrayList<String> parts = new ArrayList<>();
        int size = text.length() <= 160 ? 160 : 153;
        for (int i = 0; i < text.length(); i += size)
            parts.add(text.substring(i, Math.min(text.length(), i + size)));
        return parts;
    }
}
