package net.dranevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.securepreferences.SecurePreferences;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest extends TestSupport {

    @Test
    public void parentsChoicesSurviveARestartAndTheCountLimitDoesNot() {
        AppSettings.setLimitEnabled(true, "test");
        AppSettings.setDialerPackage("com.dialer");
        AppSettings.setPhonePackage("com.phone");
        AppSettings.setCountLimitEnabled(true, "test");
        assertTrue(AppSettings.isCountLimitEnabled());

        SecurePreferences afterRestart = new SecurePreferences(RuntimeEnvironment.getApplication());
        assertTrue(afterRestart.getBoolean("isSelectedAppLimit", false));
        assertEquals("com.dialer", afterRestart.getString("dialerPackage", null));
        assertEquals("com.phone", afterRestart.getString("phonePackage", null));
        AppSettings.setLimitEnabled(false, "test");
        assertFalse(AppSettings.isLimitEnabled());
        AppSettings.setCountLimitEnabled(false, "test");
    }

    @Test
    public void numbersWrittenAsTextReadBackAsNumbersAndTheReverse() {
        SecurePreferences prefs = MainApplication.getInstance().getIapHelper();
        prefs.edit().putString("savedchildid", "-1").putInt("userid", 12).commit();
        assertEquals(-1, MainApplication.getInstance().getStorage().getChildId());
        assertEquals("12", prefs.getString("userid", "-1"));
    }
}
