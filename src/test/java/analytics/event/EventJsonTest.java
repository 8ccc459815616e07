/*
 * Robolectric checks of the JSON that analytics events write. They cover the shared fields filled
 * from DeviceInfo, labels against properties, an app key given in options, and fields that are
 * written only when a value is given. setUp stores the key, channel and user id that the expected
 * values come from.
 */
package analytics.event;

import static org.junit.Assert.*;

import android.content.Context;
import app.receiver.DeviceInfo;
import app.receiver.EventOptions;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventJsonTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // These three values reappear below under "ky", "ch" and "cui".
        DeviceInfo.set("key1", "store", "u9");
    }

    @Test
    public void customEventBecomesAPayloadWithTheCommonFields() throws Exception {
        CustomEvent event = new CustomEvent(context, 2, "open_map", null);
        event.getPayload().properties = new JSONObject().put("layer", "topo");

        JSONObject json = new JSONObject(event.toJsonString());
        assertEquals("key1", json.getString("ky"));
        // A custom event carries type 4; the session-env event below carries 2 and the error event
        // 3.
        assertEquals(4, json.getInt("et"));
        assertEquals("store", json.getString("ch"));
        assertEquals("u9", json.getString("cui"));
        assertEquals(2, json.getInt("si"));
        assertEquals("open_map", json.getString("ei"));
        assertEquals("topo", json.getJSONObject("kv").getString("layer"));
        // No labels were set, so "ar" is absent.
        assertFalse(json.has("ar"));
        assertEquals(event.getTimestamp(), json.getLong("ts"));
    }

    @Test
    public void labelsTakePrecedenceOverProperties() throws Exception {
        CustomEvent event = new CustomEvent(context, 1, "e", null);
        // Takes the items of an EventPayload built with the labels "a" and "b".
        event.getPayload().items = new EventPayload("e", new String[] {"a", "b"}, null).items;
        event.getPayload().properties = new JSONObject().put("k", 1);
        JSONObject json = new JSONObject(event.toJsonString());
        assertEquals("b", json.getJSONArray("ar").getString(1));
        // With labels present, properties are left out even though both were set.
        assertFalse(json.has("kv"));
        assertFalse(json.has("du"));
    }

    @Test
    public void optionsReplaceTheAppKeyAndSessionEventsLeaveOutVersionAndChannel() throws Exception {
        EventOptions options = new EventOptions();
        options.setAppKey("key2");
        JSONObject config = new JSONObject().put("mode", 1);
        JSONObject json = new JSONObject(new SessionEnvEvent(context, 3, config, options).toJsonString());
        // The "key2" from the options replaces the "key1" set in setUp.
        assertEquals("key2", json.getString("ky"));
        assertEquals(2, json.getInt("et"));
        assertFalse(json.has("ch"));
        assertFalse(json.has("av"));
        assertEquals(1, json.getJSONObject("cfg").getInt("mode"));
    }

    @Test
    public void pageDurationAndErrorCodeAreWrittenOnlyWhenGiven() throws Exception {
        JSONObject page = new JSONObject(new PageViewEvent(context, "home", "map", 1, 0L, null).toJsonString());
        assertEquals("map", page.getString("pi"));
        assertEquals("home", page.getString("rf"));
        // A zero duration is still written; only a null one leaves out "du", as the next line
        // checks.
        assertEquals(0, page.getLong("du"));
        assertFalse(new JSONObject(new PageViewEvent(context, null, "map", 1, null, null).toJsonString()).has("du"));

        JSONObject error = new JSONObject(new ErrorEvent(context, 1, 7, new IllegalStateException("boom"), null).toJsonString());
        assertEquals(3, error.getInt("et"));
        assertEquals(7, error.getInt("ea"));
        assertTrue(error.getString("er").contains("IllegalStateException: boom"));
        // Without a throwable, "ea" is 0 even though 7 was passed, and no "er" is written.
        JSONObject none = new JSONObject(new ErrorEvent(context, 1, 7, null, null).toJsonString());
        assertEquals(0, none.getInt("ea"));
        assertFalse(none.has("er"));
    }
}
