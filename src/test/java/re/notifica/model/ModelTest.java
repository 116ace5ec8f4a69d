/*
 * Round-trips the API's model classes: each one is parsed from a JSON literal, written to a Parcel
 * under Robolectric, read back through its CREATOR, and turned into JSON again for comparison with
 * the literal. Further tests pin which keys the constructors require, shown by a JSONException,
 * and what optional keys default to when absent. They also pin the object, string and missing
 * forms that NotificareContent data can take.
 */
package re.notifica.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each model from the API's JSON, through a Parcel as Android carries it, and back to JSON.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    private static <T extends Parcelable> T throughParcel(T model, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        model.writeToParcel(parcel, 0);
        // The same Parcel is read after writing, so it must be rewound first; otherwise
        // createFromParcel would start reading past the written data.
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    @Test
    public void action() throws JSONException {
        String json = "{\"type\":\"re.notifica.action.SMS\",\"label\":\"Text us\",\"target\":\"912345678\",\"keyboard\":true,\"camera\":false}";
        NotificareAction action = throughParcel(new NotificareAction(new JSONObject(json)), NotificareAction.CREATOR);
        // Comparing the toString output of two JSONObjects requires toJSONObject to give back
        // every key with the same value and JSON type. For example, keyboard must stay the boolean
        // true and not become a string.
        assertEquals(new JSONObject(json).toString(), action.toJSONObject().toString());
    }

    @Test
    public void applicationInfo() throws JSONException {
        String json = "{\"_id\":\"app-1\",\"name\":\"Shop\",\"regionConfig\":{\"country\":\"PT\"},"
                + "\"services\":{\"oauth2\":true,\"gcm\":false},\"actionCategories\":[{\"name\":\"reply\",\"type\":\"re.notifica.action.Callback\"}]}";
        NotificareApplicationInfo info = throughParcel(new NotificareApplicationInfo(new JSONObject(json)), NotificareApplicationInfo.CREATOR);
        assertEquals(new JSONObject(json).toString(), info.toJSONObject().toString());
        // oauth2 is true, gcm is false and there is no rich-push key at all, so hasServiceEnabled
        // must answer false both for a false flag and for an absent one.
        assertTrue(info.hasServiceEnabled(NotificareApplicationInfo.SERVICE_KEY_OAUTH2));
        assertFalse(info.hasServiceEnabled(NotificareApplicationInfo.SERVICE_KEY_GCM));
        assertFalse(info.hasServiceEnabled(NotificareApplicationInfo.SERVICE_KEY_RICH_PUSH));
        // Categories are looked up by their name and give back that category's JSON, here the
        // reply category's type.
        assertEquals("re.notifica.action.Callback", info.getActionCategories().get("reply").getString("type"));
    }

    @Test
    public void attachment() throws JSONException {
        String json = "{\"mimeType\":\"image/png\",\"uri\":\"https://example.com/a.png\"}";
        NotificareAttachment attachment = throughParcel(new NotificareAttachment(new JSONObject(json)), NotificareAttachment.CREATOR);
        assertEquals(new JSONObject(json).toString(), attachment.toJSONObject().toString());
    }

    @Test
    public void content() throws JSONException {
        String json = "{\"type\":\"re.notifica.content.Marker\",\"data\":{\"latitude\":38.7}}";
        NotificareContent content = throughParcel(new NotificareContent(new JSONObject(json)), NotificareContent.CREATOR);
        assertEquals(new JSONObject(json).toString(), content.toJSONObject().toString());
    }

    @Test
    public void user() throws JSONException {
        String json = "{\"userID\":\"user-1\",\"userName\":\"Ana\",\"accessToken\":\"token\"}";
        NotificareUser user = throughParcel(new NotificareUser(new JSONObject(json)), NotificareUser.CREATOR);
        assertEquals(new JSONObject(json).toString(), user.toJSONObject().toString());
    }

    @Test
    public void missingRequiredKeysThrow() {
        // Each literal lacks a key its constructor needs: target for an action, _id for
        // application info, the keys of an empty category, uri for an attachment, type for
        // content, and userName for a user.
        assertThrows(JSONException.class, () -> new NotificareAction(new JSONObject("{\"type\":\"t\",\"label\":\"l\"}")));
        assertThrows(JSONException.class, () -> new NotificareApplicationInfo(new JSONObject("{\"name\":\"Shop\"}")));
        assertThrows(JSONException.class, () -> new NotificareApplicationInfo(new JSONObject("{\"_id\":\"app-1\",\"actionCategories\":[{}]}")));
        assertThrows(JSONException.class, () -> new NotificareAttachment(new JSONObject("{\"mimeType\":\"image/png\"}")));
        assertThrows(JSONException.class, () -> new NotificareContent(new JSONObject("{\"data\":\"hi\"}")));
        assertThrows(JSONException.class, () -> new NotificareUser(new JSONObject("{\"userID\":\"user-1\"}")));
    }

    @Test
    public void optionalValuesComeBackAsTheCodeSays() throws JSONException {
        NotificareUser user = new NotificareUser(new JSONObject("{\"userID\":\"user-1\",\"userName\":\"Ana\"}"));
        // Without accessToken, the user reads back null after the Parcel and writes no accessToken
        // key into its JSON.
        assertNull(throughParcel(user, NotificareUser.CREATOR).getAccessToken());
        assertFalse(user.toJSONObject().has("accessToken"));

        NotificareAction action = new NotificareAction(new JSONObject("{\"type\":\"t\",\"label\":\"l\",\"target\":\"x\"}"));
        // keyboard and camera are absent here and are expected to default to false.
        assertFalse(action.getKeyboard());
        assertFalse(action.getCamera());

        NotificareApplicationInfo info = throughParcel(new NotificareApplicationInfo(new JSONObject("{\"_id\":\"app-1\"}")), NotificareApplicationInfo.CREATOR);
        // Missing regionConfig and services stay null after the Parcel. hasServiceEnabled still
        // answers false with no services, and missing actionCategories give an empty collection
        // rather than null.
        assertNull(info.getRegionConfig());
        assertNull(info.getServices());
        assertFalse(info.hasServiceEnabled(NotificareApplicationInfo.SERVICE_KEY_OAUTH2));
        assertTrue(info.getActionCategories().isEmpty());
    }

    @Test
    public void contentDataIsAnObjectOrAString() throws JSONException {
        NotificareContent object = new NotificareContent(new JSONObject("{\"type\":\"t\",\"data\":{\"a\":1}}"));
        NotificareContent text = throughParcel(new NotificareContent(new JSONObject("{\"type\":\"t\",\"data\":\"hi\"}")), NotificareContent.CREATOR);
        NotificareContent missing = new NotificareContent(new JSONObject("{\"type\":\"t\"}"));

        assertTrue(object.getData() instanceof JSONObject);
        assertEquals("hi", text.getData());
        // Object data stays a JSONObject and string data survives the Parcel as a string, while
        // absent data comes back as an empty string rather than null.
        assertEquals("", missing.getData());
    }
}
