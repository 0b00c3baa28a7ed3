package arx.net.dranevex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import net.dranevex.TestSupport;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CipherUtilTest extends TestSupport {

    @Test
    public void encryptedRequestReadsBackThroughTheSameKey() {
        String json = "{\"userid\":\"7\",\"childid\":\"3\",\"name\":\"Μαρία\"}";
        String sent = CipherUtil.encrypt(json);
        assertNotEquals(json, sent);
        assertEquals(json, CipherUtil.decrypt(sent));
    }

    @Test
    public void unreadableAnswerDecryptsToEmptyText() {
        assertEquals("", CipherUtil.decrypt("not base64 of a cipher text"));
    }

    @Test
    public void storedPasswordIsTheSameForTheSameTextOnly() {
        String stored = Crypto.encrypt("SECRET1", Crypto.getKey());
        assertEquals(stored, Crypto.encrypt("SECRET1", Crypto.getKey()));
        assertNotEquals(stored, Crypto.encrypt("SECRET2", Crypto.getKey()));
        assertNotEquals("SECRET1", stored);
    }
}
