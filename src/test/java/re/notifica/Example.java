/*
 * Drives the library the way an app would, under Robolectric and against a local PushApiServer.
 * The test launches the library and points it at that server, registers a device, opens the
 * preferences screen and switches on an app preference and location updates, then simulates a GPS
 * fix. It waits until the server's record of the device has tags and a location. It then runs SMS
 * and Telephone actions, an upload and a signed-in user request, and pauses the screen before
 * waiting for two events. Each step waits through NotificareTestCase.await, which pumps the main
 * looper where answers arrive.
 */
package re.notifica;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.CheckBoxPreference;

import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.Credential;

import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import re.notifica.NotificareTestCase.Answer;
import re.notifica.NotificareTestCase.Result;
import re.notifica.action.SMS;
import re.notifica.action.Telephone;
import re.notifica.api.Upload;
import re.notifica.api.UserRequest;
import re.notifica.model.NotificareAction;
import re.notifica.model.NotificareNotification;
import re.notifica.model.NotificarePendingResult;
import re.notifica.model.NotificareUser;
import re.notifica.stubs.PushApiServer;
import re.notifica.ui.UserPreferencesActivity;

/**
 * The README's example: an app's part, with Robolectric as the Android host and the stand-in API
 * server of stubs/. Run it with: mvn -B -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class Example {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The same key pair as the test app's config, so the server accepts the library's
        // requests.
        PushApiServer server = new PushApiServer("test-key", "test-secret");

        // The app's Application launches the library; its config's apiBaseUrl points at the stand-in.
        Notificare notificare = Notificare.shared();
        notificare.launch(app);
        // Set after launch, because launch replaces the properties object.
        notificare.getProperties().setProperty(Notificare.API_BASE_URL_KEY, server.getUrl());

        Result<String> device = new Result<String>();
        notificare.registerDevice("example-device", device);
        System.out.println("Registered device: " + device.await().value);

        // The preferences screen, with the app's own preference, and the location switch
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // setup() takes the activity through create, start and resume, so its preference screen
        // exists.
        ActivityController<UserPreferencesActivity> shown = Robolectric.buildActivity(UserPreferencesActivity.class).setup();
        UserPreferencesActivity screen = shown.get();
        // An app's own preference, added at runtime with key pref_key_news and checked only after
        // it is on the screen.
        CheckBoxPreference news = new CheckBoxPreference(screen);
        news.setKey("pref_key_news");
        screen.getPreferenceScreen().addPreference(news);
        news.setChecked(true);
        ((CheckBoxPreference) screen.findPreference("pref_key_location_updates")).setChecked(true);
        // A fix at 38.72, -9.14 with the current time; simulateLocation hands it to the registered
        // listener, which PUTs it to /device/example-device/location.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(38.72);
        fix.setLongitude(-9.14);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        PushApiServer.Device stored = server.devices.get("example-device");
        // Polls for up to 10 seconds for both the tags and the location to reach the server.
        NotificareTestCase.await(() -> !stored.tags.isEmpty() && stored.location != null);
        System.out.println("Device tags on the API: " + stored.tags);
        System.out.println("Device location on the API: " + stored.location);

        // SMS and Telephone actions on a notification
        NotificareNotification notification = new NotificareNotification(new JSONObject("{\"_id\":\"example-notification\"}"));
        // With screen as the activity, the chooser is started from it and read from its shadow.
        Result<NotificarePendingResult> sms = new Result<NotificarePendingResult>();
        new SMS(screen, notification, new NotificareAction(new JSONObject(
                "{\"type\":\"re.notifica.action.SMS\",\"label\":\"Text us\",\"target\":\"912345678\"}"))).handleAction(sms);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        System.out.println("SMS chooser for: " + chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getData());
        System.out.println("SMS action result: " + sms.await().value.getAction().toJSONObject());
        Result<NotificarePendingResult> call = new Result<NotificarePendingResult>();
        // A null activity makes the action start from the application context.
        new Telephone(null, notification, new NotificareAction(new JSONObject(
                "{\"type\":\"re.notifica.action.Telephone\",\"label\":\"Call us\",\"target\":\"tel:912345678\"}"))).handleAction(call);
        System.out.println("Telephone action result: " + call.await().value.getAction().toJSONObject());
        System.out.println("Replies on the API: " + server.replies);

        // Sends the five bytes of "Hello" as text/plain; the Answer keeps the server's response.
        Answer upload = new Answer();
        new Upload(new URL(server.getUrl() + "/upload"), "POST", true, "text/plain", "Hello".getBytes(), upload).call();
        System.out.println("Upload answer: " + upload.await().getResponseData());

        // Sign-in is the stand-in's; the app stores the credential and makes a user request.
        JSONObject tokens = server.signIn("Ana");
        // Stored under user id "Notificare"; setExpiresInSeconds turns expires_in into an expiry
        // time from now, and the null refresh token makes store remove that key.
        notificare.getCredentialStore().store("Notificare", new Credential(BearerToken.authorizationHeaderAccessMethod())
                .setAccessToken(tokens.getString("access_token")).setExpiresInSeconds(tokens.getLong("expires_in")));
        Answer user = new Answer();
        new UserRequest(new URL(server.getUrl() + "/user/me"), "GET", true, null, user).call();
        System.out.println("Signed-in user: " + new NotificareUser(user.await().getResponseData()).toJSONObject());

        // Pausing is the last step before the wait for two events on the server.
        shown.pause();
        NotificareTestCase.await(() -> server.events.size() == 2);
        System.out.println("Events on the API: " + server.events);
        // Frees the server's port once the run is over.
        server.stop();
    }
}
