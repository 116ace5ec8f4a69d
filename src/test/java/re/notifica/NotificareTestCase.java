/*
 * Base for Robolectric tests. Before each test it starts a new PushApiServer with the config's key
 * pair, launches the singleton and points apiBaseUrl at that server, and after each test it stops
 * the server. await polls a condition while running the main looper, where API callbacks arrive.
 * Result and Answer record outcomes in volatile fields that the polling loop reads.
 */
package re.notifica;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import re.notifica.api.Callback;
import re.notifica.api.Response;
import re.notifica.stubs.PushApiServer;

/**
 * An app that launched the library against the stand-in API server (the key pair of the test
 * app's config in src/test/assets).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class NotificareTestCase {

    protected PushApiServer server;

    @Before
    public void launch() throws IOException {
        server = new PushApiServer("test-key", "test-secret");
        Notificare.shared().launch(RuntimeEnvironment.getApplication());
        // Must follow launch, which replaces the properties.
        Notificare.shared().getProperties().setProperty(Notificare.API_BASE_URL_KEY, server.getUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Runs the main looper, where answers arrive, until the condition holds.
     */
    public static void await(BooleanSupplier condition) {
        // Ten seconds, in milliseconds, from the first check.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Runs the tasks queued on the main looper, which is where Callback methods are
            // delivered.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // Sleeps 10 ms between polls, so other threads have time to make progress.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * A callback that keeps what it was given.
     */
    public static class Result<T> implements NotificareCallback<T> {
        public volatile T value;
        public volatile NotificareError error;
        volatile boolean done;

        @Override
        public void onSuccess(T result) {
            value = result;
            // done is written after value, so a reader that sees done through the volatile field
            // also sees value.
            done = true;
        }

        @Override
        public void onError(NotificareError error) {
            this.error = error;
            done = true;
        }

        public Result<T> await() {
            NotificareTestCase.await(() -> done);
            return this;
        }
    }

    /**
     * An API callback that keeps the response.
     */
    public static class Answer implements Callback {
        volatile Response response;

        @Override
        public void onStart() {
        }

        @Override
        public void onCompleted(Response response) {
            this.response = response;
        }

        public Response await() {
            // A non-null response is the only sign of completion, because onStart records nothing.
            NotificareTestCase.await(() -> response != null);
            return response;
        }
    }

    protected void registerDevice(String deviceId) {
        Result<String> registered = new Result<String>();
        Notificare.shared().registerDevice(deviceId, registered);
        // A non-null value means the registration succeeded rather than failed.
        assertTrue(registered.await().value != null);
    }
}
