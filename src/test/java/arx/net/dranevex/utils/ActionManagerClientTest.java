package arx.net.dranevex.utils;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import org.junit.After;
import org.junit.Before;
import net.dranevex.TestSupport;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActionManagerClientTest extends TestSupport {

    private final ExecutorService background = Executors.newSingleThreadExecutor();

    @Before
    public void standIn() throws Exception {
        startService();
    }

    @After
    public void stopBackground() {
        background.shutdownNow();
    }

    /** The app sends from background threads; so does the test. */
    private JsonObject request(final String page, final Map<String, String> params) throws Exception {
        Future<JsonObject> answer = background.submit(new Callable<JsonObject>() {
            public JsonObject call() throws Exception {
                return ActionManagerClient.jsonRequest(RuntimeEnvironment.getApplication(), page, params);
            }
        });
        idleUntil(answer::isDone);
        return answer.get();
    }

    private static Map<String, String> child(String id) {
        Map<String, String> params = new HashMap<>();
        params.put("userid", "12");
        params.put("childid", id);
        params.put("child_id", id);
        return params;
    }

    @Test
    public void selectionUploadedComesBackToTheChildsApps() throws Exception {
        Map<String, String> upload = child("7");
        upload.put("limit", "1");
        upload.put("limit_time", "3");
        upload.put("json", "[{\"name\":\"com.maps\",\"data\":\"iVBOR\",\"selected\":true,\"is_limit\":true,\"title\":\"Maps\",\"id\":4}]");
        assertEquals(200, request("upload_img.asp", upload).get("code").getAsInt());

        JsonObject read = request("read.asp", child("7"));
        JsonArray apps = JsonParser.parseString(read.get("results").getAsString()).getAsJsonArray();
        assertEquals(1, apps.size());
        assertEquals("com.maps", apps.get(0).getAsJsonObject().get("apackage").getAsString());
        assertEquals(1, apps.get(0).getAsJsonObject().get("is_limit").getAsInt());
        assertEquals(3, JsonParser.parseString(read.get("child").getAsString()).getAsJsonObject().get("limit_time").getAsInt());
    }

    @Test
    public void unknownChildAnswersCodeSeven() throws Exception {
        Map<String, String> upload = child("99");
        upload.put("json", "[]");
        assertEquals(7, request("upload_img.asp", upload).get("code").getAsInt());
    }

    @Test
    public void wrongPasswordAnswersResultOne() throws Exception {
        Map<String, String> login = new HashMap<>();
        login.put("email", "OP-7001");
        login.put("password", "0000");
        JsonObject answer = request("mobileservice.asp", login);
        assertEquals("failed", answer.get("status").getAsString());
        assertEquals(1, answer.get("result").getAsInt());
    }
}
