/*
 * Opens UserPreferencesActivity under Robolectric and checks its effects on the in-process server
 * and the library. The location checkbox mirrors the library's location-update state when the
 * screen opens and switches it on and off. A checkbox keyed pref_key_news adds and removes the
 * device's news tag. A session start and end are logged around the shown period, and a failed tag
 * request is logged while the screen stays open.
 */
package re.notifica.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.preference.CheckBoxPreference;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import re.notifica.Notificare;
import re.notifica.NotificareEventLogger;
import re.notifica.NotificareTestCase;

/**
 * The screen as an app opens it, once it launched the library, registered its device and was
 * granted the location permission.
 */
@SuppressWarnings("deprecation")
public class UserPreferencesActivityTest extends NotificareTestCase {

    @Before
    public void grantLocationAndRegister() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        registerDevice("device-1");
    }

    private static ActivityController<UserPreferencesActivity> open() {
        // setup() takes the activity through create, start, resume and visible, so each call
        // returns a new, fully shown screen.
        return Robolectric.buildActivity(UserPreferencesActivity.class).setup();
    }

    private static CheckBoxPreference preference(UserPreferencesActivity activity, String key) {
        CheckBoxPreference preference = (CheckBoxPreference) activity.findPreference(key);
        // findPreference gives null for a key the screen doesn't define, so the test adds a
        // checkbox with that key to the screen, as the tag tests need.
        if (preference == null) {
            // The app's own preference
            preference = new CheckBoxPreference(activity);
            preference.setKey(key);
            activity.getPreferenceScreen().addPreference(preference);
        }
        return preference;
    }

    private static void simulateLocation(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The shadow LocationManager hands this fix to the listeners registered with it, as if the
        // GPS provider had reported it.
        shadowOf(locationManager).simulateLocation(location);
    }

    @Test
    public void opensShowingWhetherLocationUpdatesAreOn() {
        // Each open() builds a new activity, so the checkbox shows the library state at the moment
        // that activity was created.
        Notificare.shared().enableLocationUpdates();
        assertTrue(preference(open().get(), "pref_key_location_updates").isChecked());

        Notificare.shared().disableLocationUpdates();
        assertFalse(preference(open().get(), "pref_key_location_updates").isChecked());
    }

    @Test
    public void logsASessionWhileShown() throws Exception {
        // pause() ends the shown period. The server must then hold exactly two events, start then
        // end, from device-1 with one shared sessionID.
        open().pause();

        await(() -> server.events.size() == 2);
        JSONObject start = server.events.get(0);
        JSONObject end = server.events.get(1);
        assertEquals(NotificareEventLogger.EVENT_SESSION_START, start.getString("type"));
        assertEquals(NotificareEventLogger.EVENT_SESSION_END, end.getString("type"));
        assertEquals("device-1", start.getString("deviceID"));
        assertEquals(start.getString("sessionID"), end.getString("sessionID"));
    }

    @Test
    public void aTagPreferenceAddsAndRemovesTheTag() {
        CheckBoxPreference news = preference(open().get(), "pref_key_news");

        news.setChecked(true);
        // Tag changes reach the server asynchronously, so the test waits for the device's stored
        // tags instead of checking right after setChecked.
        await(() -> server.devices.get("device-1").tags.contains("news"));
        news.setChecked(false);
        await(() -> server.devices.get("device-1").tags.isEmpty());
    }

    @Test
    public void theLocationSwitchTurnsLocationUpdatesOnAndOff() throws Exception {
        CheckBoxPreference location = preference(open().get(), "pref_key_location_updates");

        location.setChecked(true);
        // Unlike the tags, the enabled flag is expected to change before setChecked returns.
        assertTrue(Notificare.shared().isLocationUpdatesEnabled());
        simulateLocation(38.72, -9.14);
        await(() -> server.devices.get("device-1").location != null);
        // A delta of 0 means the latitude must arrive exactly as simulated.
        assertEquals(38.72, server.devices.get("device-1").location.getDouble("latitude"), 0);

        location.setChecked(false);
        assertFalse(Notificare.shared().isLocationUpdatesEnabled());
        simulateLocation(41.15, -8.61);
        // Requests run in order: once this tag is in, a location sent before it would be too.
        Result<Boolean> tagged = new Result<Boolean>();
        Notificare.shared().addDeviceTags(Collections.singletonList("after"), tagged);
        assertTrue(tagged.await().value);
        // The stored latitude is still 38.72, so the fix at 41.15 simulated after switching off
        // was never sent.
        assertEquals(38.72, server.devices.get("device-1").location.getDouble("latitude"), 0);
    }

    @Test
    public void aTagForAnUnknownDeviceIsLoggedAndTheScreenStays() {
        // With no devices kept, each device route of the server answers 404 Device not found,
        // because device-1 is now unknown.
        server.devices.clear();
        UserPreferencesActivity activity = open().get();

        preference(activity, "pref_key_news").setChecked(true);

        // The expected log line carries the server's own error text after the prefix, so the 404
        // message must reach the activity unchanged.
        await(() -> ShadowLog.getLogsForTag("UserPreferencesActivity").stream()
                .anyMatch(log -> log.msg.equals("error adding tag: Device not found")));
        assertFalse(activity.isFinishing());
    }
}
