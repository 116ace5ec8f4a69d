/*
 * Shows a settings screen that combines an optional app-supplied preferences resource with the
 * library's own, and turns each toggle into calls on the Notificare singleton. Before the library
 * screen is inflated, the location-updates flag is seeded from the singleton's current state.
 * While resumed, the activity logs a session and listens for preference changes; pausing ends
 * both. The location key switches location updates on or off, and any other key with the
 * "pref_key_" prefix is treated as a device tag, added when true and removed when false.
 */
package re.notifica.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;

import java.util.ArrayList;

import re.notifica.Notificare;
import re.notifica.NotificareCallback;
import re.notifica.NotificareError;
import re.notifica.R;

public class UserPreferencesActivity extends PreferenceActivity 
	implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	private static final String TAG = UserPreferencesActivity.class.getSimpleName();

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A resource id of 0 means the app supplied no preferences, so that inflation is skipped.
		if (Notificare.shared().getUserPreferencesResource()!=0)
			addPreferencesFromResource(Notificare.shared().getUserPreferencesResource());

		
		SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		// Written before inflating the library screen so the preference shows the singleton's
		// actual state rather than an older stored value.
		editor.putBoolean("pref_key_location_updates", Notificare.shared().isLocationUpdatesEnabled());
		editor.commit();
		
		addPreferencesFromResource(R.xml.notificare_preferences);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Notificare.shared().getEventLogger().logStartSession();
		// Registered here and unregistered in onPause, so changes are handled only while the
		// screen is in the foreground.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Notificare.shared().getEventLogger().logEndSession();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		Log.d(TAG, "preferences changed for "+key);
		if (key.equals("pref_key_location_updates")) {
			if (sharedPreferences.getBoolean(key, false)) {
				Notificare.shared().enableLocationUpdates();
			} else {
				Notificare.shared().disableLocationUpdates();
			}
		} else if (key.startsWith("pref_key_")) {
			// Example: key "pref_key_news" gives tag "news"; the location key matched above, so it
			// never becomes a tag.
			final String tag = key.substring("pref_key_".length());
			if(sharedPreferences.getBoolean(key, false)) {
				ArrayList<String> tags = new ArrayList<String>(1);
				tags.add(tag);
				// Outcomes are only logged, and the stored preference is not reverted on error.
				Notificare.shared().addDeviceTags(tags, new NotificareCallback<Boolean>() {

					@Override
					public void onSuccess(Boolean result) {
						Log.d(TAG, "tag "+tag+" added");
					}

					@Override
					public void onError(NotificareError notificareError) {
						Log.e(TAG, "error adding tag: "+notificareError.getMessage(), notificareError);
					}
					
				});
			} else {
				Notificare.shared().removeDeviceTag(tag, new NotificareCallback<Boolean>() {

					@Override
					public void onSuccess(Boolean result) {
						Log.d(TAG, "tag "+tag+" removed");
					}

					@Override
					public void onError(NotificareError notificareError) {
						Log.e(TAG, "error removing tag: "+notificareError.getMessage(), notificareError);
					}
					
				});
			}
		}
	}

}
