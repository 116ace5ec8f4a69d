/*
 * Drives UserRequest for /user/me against the in-process server, using tokens saved in the
 * library's credential store under the name Notificare. The cases are a valid token, an expired
 * token that must be refreshed through /oauth/token and saved back, an empty store, and a token
 * the server doesn't know. Each case checks the error message and status, and some also check how
 * many HTTP requests reached the server.
 */
package re.notifica.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.http.BasicAuthentication;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;

import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;

import re.notifica.Notificare;
import re.notifica.NotificareTestCase;
import re.notifica.model.NotificareUser;

public class UserRequestTest extends NotificareTestCase {

    /**
     * A credential as an app builds one to store; it can hold a refresh token.
     */
    private Credential credential() {
        // The server's token route answers 401 unless this Basic header matches the key and secret
        // the server was started with.
        return new Credential.Builder(BearerToken.authorizationHeaderAccessMethod()).setTransport(new NetHttpTransport())
                .setJsonFactory(new JacksonFactory()).setTokenServerEncodedUrl(server.getUrl() + "/oauth/token")
                .setClientAuthentication(new BasicAuthentication("test-key", "test-secret")).build();
    }

    /**
     * setExpiresInSeconds counts from the current time, so a negative value stores a credential
     * that is already expired.
     */
    private void store(String accessToken, String refreshToken, long expiresInSeconds) throws Exception {
        Notificare.shared().getCredentialStore().store("Notificare",
                credential().setAccessToken(accessToken).setRefreshToken(refreshToken).setExpiresInSeconds(expiresInSeconds));
    }

    private Response getUser() throws Exception {
        Answer answer = new Answer();
        new UserRequest(new URL(server.getUrl() + "/user/me"), "GET", true, null, answer).call();
        return answer.await();
    }

    @Test
    public void storedCredentialGetsTheUsersDetails() throws Exception {
        JSONObject tokens = server.signIn("Ana");
        store(tokens.getString("access_token"), tokens.getString("refresh_token"), 3600);

        Response response = getUser();

        assertNull(response.getError());
        assertEquals("Ana", new NotificareUser(response.getResponseData()).getUserName());
    }

    @Test
    public void expiredTokenIsRefreshedAndStored() throws Exception {
        JSONObject tokens = server.signIn("Ana");
        store(tokens.getString("access_token"), tokens.getString("refresh_token"), -10);

        Response response = getUser();

        assertEquals("Ana", new NotificareUser(response.getResponseData()).getUserName());
        // Exactly two requests means one refresh at /oauth/token and one /user/me, so the expired
        // token was never sent for the user. signIn runs in-process and isn't counted.
        assertEquals(2, server.requests.get());
        Credential stored = credential();
        assertTrue(Notificare.shared().getCredentialStore().load("Notificare", stored));
        assertNotEquals(tokens.getString("access_token"), stored.getAccessToken());
        // The saved expiry now comes from the refresh answer's expires_in of 3600 seconds, so it
        // is well above 3000 where the old one was negative.
        assertTrue(stored.getExpiresInSeconds() > 3000);
    }

    @Test
    public void nothingStoredIsNotLoggedIn() throws Exception {
        Response response = getUser();

        assertEquals("User not logged in", response.getError().getMessage());
        assertEquals(401, response.getError().getCode());
        // No request reached the server, so the 401 is produced locally when nothing is stored.
        assertEquals(0, server.requests.get());
    }

    @Test
    public void unknownTokenGivesTheServersErrorAndStatus() throws Exception {
        // The server maps no user to this token, so user() answers 401 Invalid access token, and
        // the test expects that message and status in the Response.
        store("unknown", null, 3600);

        Response response = getUser();

        assertEquals("Invalid access token", response.getError().getMessage());
        assertEquals(401, response.getError().getCode());
    }
}
