/*
 * Robolectric tests of API calls on top of NotificareTestCase, which launches the library against
 * a fresh server for each test. A registration with the config's key pair succeeds and keeps the
 * id, a wrong secret returns the server's message and a 401 code, and a stopped server gives
 * "Network error" with no value.
 */
package re.notifica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URL;

import org.junit.Test;

import re.notifica.api.Request;

/**
 * API requests (re.notifica.api.Request) as the library makes them, through registerDevice.
 */
public class NotificareTest extends NotificareTestCase {

    @Test
    public void registersTheDeviceWithTheConfigsKeyPair() {
        Result<String> result = new Result<String>();
        Notificare.shared().registerDevice("device-1", result);

        assertEquals("device-1", result.await().value);
        assertTrue(server.devices.containsKey("device-1"));
        // The id is kept by the singleton only after the API accepted it.
        assertEquals("device-1", Notificare.shared().getDeviceId());
    }

    /**
     * A GET: the JDK's HttpURLConnection, which Robolectric runs, can't read a 401 answer to a
     * streamed body.
     */
    @Test
    public void wrongKeyPairGivesTheServersErrorAndCode() throws Exception {
        // Changes only this test's config, because the next test's launch reloads the properties
        // from assets.
        Notificare.shared().getProperties().setProperty("developmentApplicationSecret", "wrong");
        Answer answer = new Answer();
        new Request(new URL(server.getUrl() + "/device"), "GET", true, null, answer).call();

        assertEquals("Invalid application key or secret", answer.await().getError().getMessage());
        assertEquals(401, answer.response.getError().getCode());
    }

    @Test
    public void closedPortGivesNetworkError() {
        // Stopped before registering, so the request meets a closed port.
        server.stop();
        Result<String> result = new Result<String>();
        Notificare.shared().registerDevice("device-1", result);

        assertEquals("Network error", result.await().error.getMessage());
        // The error path leaves value unset.
        assertNull(result.value);
    }
}
