/*
 * Keeps the library's shared state and sends every device call to the API. launch must run first:
 * it stores the application context, reloads the config from assets, creates the event logger and
 * a credential store on the library's preferences file, and turns location updates back on if a
 * stored flag says so. registerDevice keeps the device id once the API accepts it, and the tag,
 * reply, location and event calls then build their paths and bodies from that id. Every call goes
 * through request, which joins the configured base URL and a path and turns the Response into a
 * NotificareCallback outcome. succeeded and logged adapt that outcome for callers that want only a
 * Boolean or nothing.
 */
package re.notifica;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

import re.notifica.api.Callback;
import re.notifica.api.Request;
import re.notifica.api.Response;
import re.notifica.oauth2.NotificareCredentialStore;
import com.google.api.client.auth.oauth2.CredentialStore;

/**
 * The library's singleton. An app calls {@link #launch(Context)} from its Application, then
 * registers its device; every call to the API names that device.
 */
public class Notificare {
    private static final String TAG = Notificare.class.getSimpleName();

    private static final String SDK_VERSION = "1.0.0";

    /**
     * The app's config, a properties file in its assets.
     */
    private static final String CONFIG_FILE = "notificareconfig.properties";

    /**
     * The config key of the API's base URL, which defaults to {@link #DEFAULT_API_BASE_URL}.
     */
    public static final String API_BASE_URL_KEY = "apiBaseUrl";
    public static final String DEFAULT_API_BASE_URL = "https://push.notifica.re";

    private static final String PREFERENCES_FILE = "re.notifica.preferences";
    private static final String LOCATION_UPDATES_KEY = "locationUpdates";
    /**
     * One minute in milliseconds (60 * 1000 = 60000); with LOCATION_MIN_DISTANCE of 100 meters,
     * these are the minimum time and distance between fixes asked of the GPS provider.
     */
    private static final long LOCATION_MIN_TIME = 60 * 1000;
    private static final float LOCATION_MIN_DISTANCE = 100;

    /**
     * Created lazily by shared() and never replaced, so launch and every later call act on the
     * same object.
     */
    private static Notificare instance;

    private Context context;
    /**
     * Empty until launch, so getApiBaseUrl falls back to DEFAULT_API_BASE_URL; launch swaps in a
     * new object, so keys set before launch are lost.
     */
    private Properties properties = new Properties();
    /**
     * Null until a registerDevice call succeeds; the tag, reply, location and event calls put it
     * into their paths or bodies.
     */
    private String deviceId;
    private int userPreferencesResource;
    private NotificareEventLogger eventLogger;
    private CredentialStore credentialStore;

    /**
     * Kept in a field so that disableLocationUpdates removes the very listener that
     * enableLocationUpdates registered.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Each fix becomes a PUT to /device/<id>/location with latitude, longitude and
            // accuracy; nobody waits on it, so the outcome only goes to the log.
            request("PUT", "/device/" + deviceId + "/location", json("latitude", location.getLatitude(),
                    "longitude", location.getLongitude(), "accuracy", location.getAccuracy()), logged("location"));
        }
    };

    /**
     * synchronized so that two threads calling at once can't each create an instance.
     */
    public static synchronized Notificare shared() {
        if (instance == null) {
            instance = new Notificare();
        }
        return instance;
    }

    /**
     * Keeps the application context and loads the app's config from its assets.
     */
    public void launch(Context context) {
        // The application context rather than the caller's, so the singleton holds no activity
        // after that activity closes.
        this.context = context.getApplicationContext();
        // A fresh object on every launch, so keys such as apiBaseUrl must be set after launch to
        // take effect.
        this.properties = new Properties();
        try {
            InputStream inputStream = context.getAssets().open(CONFIG_FILE);
            properties.load(inputStream);
            inputStream.close();
        } catch (IOException e) {
            // A missing or unreadable config is only logged; with no keys, the base URL stays the
            // default.
            Log.e(TAG, "Could not read " + CONFIG_FILE, e);
        }
        this.eventLogger = new NotificareEventLogger();
        // Credentials share the preferences file that also holds the location flag.
        this.credentialStore = new NotificareCredentialStore(getPreferences());
        // The flag persists across runs, so a launch with it on registers the listener again.
        if (isLocationUpdatesEnabled()) {
            enableLocationUpdates();
        }
    }

    public Context getApplicationContext() {
        return this.context;
    }

    public Properties getProperties() {
        return this.properties;
    }

    public String getApiBaseUrl() {
        // The config's apiBaseUrl wins; without that key, every request goes to
        // DEFAULT_API_BASE_URL.
        return properties.getProperty(API_BASE_URL_KEY, DEFAULT_API_BASE_URL);
    }

    public String getApplicationName() {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public String getAppVersionName() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns null instead of failing when the package manager can't find this app's own
            // package.
            return null;
        }
    }

    public String getSDKVersionName() {
        return SDK_VERSION;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public int getUserPreferencesResource() {
        return this.userPreferencesResource;
    }

    /**
     * @param userPreferencesResource The app's own preferences XML for the preferences screen, or 0
     */
    public void setUserPreferencesResource(int userPreferencesResource) {
        this.userPreferencesResource = userPreferencesResource;
    }

    public NotificareEventLogger getEventLogger() {
        return this.eventLogger;
    }

    public CredentialStore getCredentialStore() {
        return this.credentialStore;
    }

    /**
     * Registers this device with the API and keeps its id; the callback gets the id.
     */
    public void registerDevice(final String deviceId, final NotificareCallback<String> callback) {
        // POSTs {"deviceID": <id>} to /device; the id is kept only on success, so a failed call
        // leaves any earlier id in place.
        request("POST", "/device", json("deviceID", deviceId), new NotificareCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                Notificare.this.deviceId = deviceId;
                callback.onSuccess(deviceId);
            }

            @Override
            public void onError(NotificareError error) {
                callback.onError(error);
            }
        });
    }

    /**
     * Logs this device's reply to a notification.
     */
    public void createReply(String notificationId, String label, Map<String, Object> data, NotificareCallback<Boolean> callback) {
        // The data map becomes a nested JSON object under "data"; the callback gets only true, not
        // the API's answer.
        request("POST", "/reply", json("notification", notificationId, "deviceID", deviceId, "label", label, "data", data), succeeded(callback));
    }

    public void addDeviceTags(List<String> tags, NotificareCallback<Boolean> callback) {
        request("PUT", "/device/" + deviceId + "/addtags", json("tags", tags), succeeded(callback));
    }

    public void removeDeviceTag(String tag, NotificareCallback<Boolean> callback) {
        request("PUT", "/device/" + deviceId + "/removetag", json("tag", tag), succeeded(callback));
    }

    public boolean isLocationUpdatesEnabled() {
        return getPreferences().getBoolean(LOCATION_UPDATES_KEY, false);
    }

    /**
     * Sends this device's location to the API with each fix, until disabled; the choice persists.
     */
    public void enableLocationUpdates() {
        // commit writes the flag synchronously, so it is stored before the listener is registered.
        getPreferences().edit().putBoolean(LOCATION_UPDATES_KEY, true).commit();
        // Fixes come only from the GPS provider and are delivered on the main looper.
        getLocationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_MIN_TIME,
                LOCATION_MIN_DISTANCE, locationListener, Looper.getMainLooper());
    }

    public void disableLocationUpdates() {
        getPreferences().edit().putBoolean(LOCATION_UPDATES_KEY, false).commit();
        getLocationManager().removeUpdates(locationListener);
    }

    /**
     * Needs the context set by launch; before launch the context is null and this call throws
     * NullPointerException.
     */
    private SharedPreferences getPreferences() {
        return context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
    }

    private LocationManager getLocationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Calls the API at the given path with the app's authorization; the callback gets the answer's
     * JSON or its error.
     */
    void request(String method, String path, JSONObject content, final NotificareCallback<JSONObject> callback) {
        try {
            // The base URL is read for each request, so a change to apiBaseUrl after launch
            // redirects the next call.
            new Request(new URL(getApiBaseUrl() + path), method, true, content, new Callback() {
                @Override
                public void onStart() {
                }

                @Override
                public void onCompleted(Response response) {
                    // An error takes precedence over any data in the same response.
                    if (response.getError() != null) {
                        callback.onError(response.getError());
                    } else {
                        callback.onSuccess(response.getResponseData());
                    }
                }
            }).call();
        } catch (MalformedURLException e) {
            // A base URL with no scheme makes the URL constructor throw; the caller then gets
            // onError instead of an exception.
            callback.onError(new NotificareError(e.getMessage()));
        }
    }

    /**
     * A JSON object of the given keys and values, such as json("tag", "news").
     */
    static JSONObject json(Object... keysAndValues) {
        // Arguments alternate key, value: json("tag", "news", "n", 1) gives {"tag":"news","n":1}.
        // Keys must be Strings, an odd count throws ArrayIndexOutOfBoundsException, and a repeated
        // key keeps its last value.
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return new JSONObject(map);
    }

    /**
     * Drops the answer's JSON and reports plain success as true, passing errors through unchanged.
     */
    private static NotificareCallback<JSONObject> succeeded(final NotificareCallback<Boolean> callback) {
        return new NotificareCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                callback.onSuccess(true);
            }

            @Override
            public void onError(NotificareError error) {
                callback.onError(error);
            }
        };
    }

    /**
     * For calls that nobody waits on: the outcome goes to the log.
     */
    static NotificareCallback<JSONObject> logged(final String what) {
        return new NotificareCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                Log.d(TAG, what + " logged");
            }

            @Override
            public void onError(NotificareError error) {
                Log.e(TAG, "Error logging " + what, error);
            }
        };
    }
}
