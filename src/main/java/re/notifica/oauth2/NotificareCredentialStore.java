/*
 * Maps a user's OAuth2 credential to three preference keys, each the user id plus a suffix, so
 * user "Notificare" uses Notificare.accessToken, Notificare.refreshToken and
 * Notificare.expirationTimeMilliseconds. load fills a Credential from those keys, store writes
 * them in one commit, and delete removes all three.
 */
package re.notifica.oauth2;

import android.content.SharedPreferences;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.CredentialStore;

/**
 * Keeps each user's OAuth2 credential (access token, refresh token, expiry) in the app's
 * SharedPreferences, so that it outlives the process.
 */
public class NotificareCredentialStore implements CredentialStore {

    private static final String ACCESS_TOKEN_KEY = ".accessToken";
    private static final String REFRESH_TOKEN_KEY = ".refreshToken";
    private static final String EXPIRATION_KEY = ".expirationTimeMilliseconds";

    private SharedPreferences preferences;

    public NotificareCredentialStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * @return false when nothing is stored for the user
     */
    @Override
    public boolean load(String userId, Credential credential) {
        // load reports nothing stored only when neither token is present; an expiry alone also
        // counts as nothing stored.
        if (!preferences.contains(userId + ACCESS_TOKEN_KEY) && !preferences.contains(userId + REFRESH_TOKEN_KEY)) {
            return false;
        }
        credential.setAccessToken(preferences.getString(userId + ACCESS_TOKEN_KEY, null));
        credential.setRefreshToken(preferences.getString(userId + REFRESH_TOKEN_KEY, null));
        // A missing expiry is set as null, not 0, matching store, which removes the key when the
        // expiry is null.
        credential.setExpirationTimeMilliseconds(preferences.contains(userId + EXPIRATION_KEY)
                ? preferences.getLong(userId + EXPIRATION_KEY, 0) : null);
        return true;
    }

    /**
     * A null value removes its key.
     */
    @Override
    public void store(String userId, Credential credential) {
        SharedPreferences.Editor editor = preferences.edit()
                .putString(userId + ACCESS_TOKEN_KEY, credential.getAccessToken())
                .putString(userId + REFRESH_TOKEN_KEY, credential.getRefreshToken());
        if (credential.getExpirationTimeMilliseconds() != null) {
            editor.putLong(userId + EXPIRATION_KEY, credential.getExpirationTimeMilliseconds());
        } else {
            editor.remove(userId + EXPIRATION_KEY);
        }
        editor.commit();
    }

    @Override
    public void delete(String userId, Credential credential) {
        // All three keys go in a single commit, whatever the given credential holds.
        preferences.edit().remove(userId + ACCESS_TOKEN_KEY).remove(userId + REFRESH_TOKEN_KEY)
                .remove(userId + EXPIRATION_KEY).commit();
    }
}
