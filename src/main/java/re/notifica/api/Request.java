/*
 * Wraps one HTTP call to the API. The constructor stores the URL, method, secure flag, JSON body
 * and callback. call() runs execute() on a background RequestAsyncTask, with the callback getting
 * onStart before the call and onCompleted with the Response after it. execute() opens the
 * connection, sets the headers, writes a body for POST or PUT, and reads either the normal or the
 * error stream into the Response. Failures it catches are stored on the Response as a
 * NotificareError rather than thrown. Subclasses change the body and Content-Type through
 * buildPayload and buildContentTypeHeader, or replace execute() entirely.
 */
package re.notifica.api;

import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

import re.notifica.Notificare;
import re.notifica.NotificareError;

public class Request {
    private static final String TAG = "Notificare API Request";

    protected URL url;
    protected String method;
    /**
     * When true, execute() adds a Basic Authorization header built from the application key and
     * secret.
     */
    protected Boolean secure;
    protected JSONObject content;
    protected Callback callback;

    /**
     * Set by call() and cleared in onPostExecute, so it is non-null only while a request is in
     * flight.
     */
    protected RequestAsyncTask requestAsyncTask;

    public Request(URL url, String method, Boolean secure, JSONObject content, Callback callback) {
        this.url = url;
        this.method = method;
        this.secure = secure;
        this.content = content;
        this.callback = callback;

        // Disable connection reuse if necessary
        disableConnectionReuseIfNecessary();
    }

    /**
     * Before Froyo this sets the process-wide http.keepAlive property, which affects every
     * HttpURLConnection in the app and not just this request; it runs again on each construction.
     */
    private void disableConnectionReuseIfNecessary() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
    }

    protected String getUserAgent() {
        Notificare notificare = Notificare.shared();

        // The result has the form name/appVersion Notificare/sdkVersion Android/release, built
        // from the shared Notificare instance and the OS release string.
        return notificare.getApplicationName() + "/"
                + notificare.getAppVersionName() + " Notificare/"
                + notificare.getSDKVersionName() + " Android/"
                + Build.VERSION.RELEASE;
    }

    protected String buildAuthorizationHeader() {
        Properties properties = Notificare.shared().getProperties();

        String apikey = "";
        // Production credentials are used only when the property is exactly "true"; any other
        // value selects the development key and secret.
        if (properties.getProperty("production").equals("true")) {
            // Encodes "key:secret" as Base64 with NO_WRAP, because a wrapped value would put line
            // breaks inside the header.
            apikey = Base64.encodeToString((properties.getProperty("productionApplicationKey") +
                    ":" + properties.getProperty("productionApplicationSecret")).getBytes(),
                    Base64.NO_WRAP);
        } else {
            apikey = Base64.encodeToString((properties.getProperty("developmentApplicationKey") +
                    ":" + properties.getProperty("developmentApplicationSecret")).getBytes(),
                    Base64.NO_WRAP);
        }

        return "Basic " + apikey;
    }

    protected String buildContentTypeHeader() {
        return "application/json";
    }

    /**
     * Returns null when there is no JSON content, and execute() then sends no body;
     * String.getBytes() uses the platform default charset.
     */
    protected byte[] buildPayload() {
        if (content != null) {
            String jsonString = content.toString();
            Log.d(TAG, jsonString);
            return jsonString.getBytes();
        } else {
            return null;
        }
    }

    protected HttpURLConnection openConnection()
            throws NoSuchAlgorithmException, KeyManagementException, IOException {
        if (url.getProtocol().equals("https")) {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, null, null);

            // For https URLs the connection is cast to HttpsURLConnection; other protocols get a
            // plain HttpURLConnection.
            return (HttpsURLConnection) url.openConnection();
        } else {
            return (HttpURLConnection) url.openConnection();
        }
    }

    /**
     * Runs on the background thread from RequestAsyncTask and returns a Response in every caught
     * case, with the error set instead of an exception.
     */
    protected Response execute() {
        // Prepare the response object
        Response response = new Response();

        HttpURLConnection connection = null;

        try {
            // Open the connection
            connection = openConnection();

            // Set a reasonably connection timeout
            connection.setConnectTimeout(10 * 1000);

            // Set default headers
            connection.setRequestProperty("Connection", "close");
            connection.setRequestProperty("User-Agent", getUserAgent());
            connection.setRequestProperty("Content-Type", buildContentTypeHeader());
            // Only the language code is sent, for example "en" for an English US locale, not the
            // full "en-US" tag.
            connection.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());

            // Set request method
            connection.setRequestMethod(this.method);

            // Set authorization header
            if (this.secure) {
                connection.setRequestProperty("Authorization", buildAuthorizationHeader());
            }

            // Set the payload (if needed)
            if ("POST".equals(this.method) || "PUT".equals(this.method)) {
                // A body is written only for POST and PUT, and only when the payload is non-empty.
                byte[] payload = buildPayload();
                if (payload != null && payload.length > 0) {
                    connection.setDoOutput(true);
                    // Fixed-length streaming sets Content-Length from the payload size and must be
                    // called before getOutputStream().
                    connection.setFixedLengthStreamingMode(payload.length);
                    connection.getOutputStream().write(payload);
                }
            }

            // getInputStream() throws IOException for HTTP error statuses, so the catch below
            // reads getErrorStream() instead.
            try {
                // Parse response code
                response.setResponseCode(connection.getResponseCode());

                // Parse response data
                InputStream inputStream = connection.getInputStream();
                if (inputStream != null) {
                    response.parseInputStream(inputStream);
                }
            } catch (IOException e) {
                try {
                    InputStream inputStream = connection.getErrorStream();
                    if (inputStream != null) {
                        // The error body's "error" field and the status code become the
                        // NotificareError; if the field is missing, the JSONException reaches the
                        // outer catch as "Invalid JSON response".
                        response.parseInputStream(inputStream);
                        // Parse the response error
                        response.setError(new NotificareError(response.getResponseData().getString("error"), response.getResponseCode()));
                    } else {
                        // No error stream to read/parse
                        response.setError(new NotificareError("Network error"));
                    }
                } catch (NotificareError ne) {
                    // Set the error
                    response.setError(ne);
                }
            }
        } catch (JSONException e) {
            // Set the error
            response.setError(new NotificareError("Invalid JSON response"));
        } catch (IOException e) {
            // Set the error
            response.setError(new NotificareError("Network error"));
            e.printStackTrace();
        } catch (KeyManagementException e) {
            response.setError(new NotificareError("Something wrong with SSL keys"));
        } catch (NoSuchAlgorithmException e) {
            response.setError(new NotificareError("Something wrong with SSL algorithm"));
        } finally {
            // Close the connection
            if (connection != null) {
                // Runs on every path, including failures, so the connection is always released.
                connection.disconnect();
            }
        }

        // Return the response
        return response;
    }

    /**
     * Returns immediately. AsyncTask runs onPreExecute and onPostExecute on the main thread, so
     * both callbacks run there. Each call creates a new task and replaces any earlier reference.
     */
    public void call() {
        requestAsyncTask = new RequestAsyncTask() {
            @Override
            public void onPreExecute() {
                if (callback != null) {
                    callback.onStart();
                }
            }

            @Override
            public void onPostExecute(Response result) {
                if (callback != null) {
                    callback.onCompleted(result);
                }
                requestAsyncTask = null;
            }
        };
        requestAsyncTask.execute(this);
    }

}
