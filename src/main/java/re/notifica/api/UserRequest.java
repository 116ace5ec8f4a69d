/*
 * Performs a request on behalf of a logged-in user with an OAuth2 bearer token through the Google
 * HTTP client, replacing Request's HttpURLConnection path. execute() builds a Credential that
 * refreshes against the API's /oauth/token endpoint using application Basic auth and saves
 * refreshed tokens to the credential store. It loads the stored token under "Notificare", sends
 * the JSON content with the usual headers, and fills a Response with the status, body and any
 * error. call() is inherited, so all of this runs on the background AsyncTask.
 */
package re.notifica.api;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Properties;

import org.json.JSONException;

import re.notifica.Notificare;
import re.notifica.NotificareError;
import re.notifica.oauth2.OAuth2RequestInitializer;
import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.CredentialStoreRefreshListener;
import com.google.api.client.http.BasicAuthentication;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpExecuteInterceptor;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.http.json.JsonHttpContent;
import com.google.api.client.json.jackson2.JacksonFactory;

public class UserRequest extends Request {
    /**
     * Stays null when no content is given; the request is then built without a body.
     */
    protected JsonHttpContent jsonContent;

    /**
     * The content object is serialized by Jackson; null is passed to the parent, so Request's JSON
     * payload path is not used.
     */
    public UserRequest(URL url, String method, Boolean secure, Object content, Callback callback) {
        super(url, method, secure, null, callback);

        if (content != null) {
            jsonContent = new JsonHttpContent(new JacksonFactory(), content);
        }
    }

    /**
     * Uses the same production or development switch as Request, but as an interceptor that
     * authenticates the client when the token endpoint is called to refresh.
     */
    protected HttpExecuteInterceptor buildClientAuthentication() {
        Properties properties = Notificare.shared().getProperties();

        if (properties.getProperty("production").equals("true")) {
            return new BasicAuthentication(properties.getProperty("productionApplicationKey"),
                    properties.getProperty("productionApplicationSecret"));
        } else {
            return new BasicAuthentication(properties.getProperty("developmentApplicationKey"),
                    properties.getProperty("developmentApplicationSecret"));
        }
    }

    @Override
    protected Response execute() {
        Response response = new Response();

        // The refresh listener stores refreshed tokens under "Notificare", the same key used by
        // load() below, so a refreshed token is found on the next request.
        Credential credential = new Credential.Builder(BearerToken.authorizationHeaderAccessMethod())
                .setJsonFactory(new JacksonFactory())
                .setClientAuthentication(buildClientAuthentication())
                .setTransport(new NetHttpTransport())
                .setTokenServerUrl(new GenericUrl(Notificare.shared().getApiBaseUrl() + "/oauth/token"))
                .addRefreshListener(new CredentialStoreRefreshListener("Notificare", Notificare.shared().getCredentialStore()))
                .setRequestInitializer(new OAuth2RequestInitializer())
                .build();

        try {
            // load() returns false when no credential is stored under the key, which leads to the
            // 401 branch.
            if (Notificare.shared().getCredentialStore().load("Notificare", credential)) {
                HttpRequestFactory requestFactory = new NetHttpTransport().createRequestFactory(credential);
                HttpRequest request = requestFactory.buildRequest(this.method, new GenericUrl(this.url), jsonContent);

                // Non-2xx statuses return a response instead of throwing, so the status code and
                // error body can be parsed below.
                request.setThrowExceptionOnExecuteError(false);
                // Keeps the User-Agent exactly as getUserAgent() builds it, without the library's
                // own suffix.
                request.setSuppressUserAgentSuffix(true);

                // The bearer Authorization header comes from the credential, which the request
                // factory installs to act when the request executes, so replacing the headers here
                // does not remove it.
                HttpHeaders headers = new HttpHeaders();
                headers.setContentType(buildContentTypeHeader());
                headers.setUserAgent(getUserAgent());
                headers.set("Accept-Language", Locale.getDefault().getLanguage());

                request.setHeaders(headers);

                HttpResponse httpResponse = request.execute();

                try {
                    // Parse response code
                    response.setResponseCode(httpResponse.getStatusCode());

                    // Parse response data
                    InputStream inputStream = httpResponse.getContent();
                    // With no content stream only the status code is recorded, and no error is set
                    // even for a non-success status.
                    if (inputStream != null) {
                        response.parseInputStream(inputStream);

                        if (!httpResponse.isSuccessStatusCode()) {
                            // The error text is the body's "error" field; if the field is absent,
                            // the JSONException below turns it into "Invalid JSON response".
                            response.setError(new NotificareError(response.getResponseData().getString("error"), httpResponse.getStatusCode()));
                        }
                    }
                } catch (IOException e) {
                    // Set the error
                    response.setError(new NotificareError("Network error"));
                } catch (JSONException e) {
                    // Set the error
                    response.setError(new NotificareError("Invalid JSON response"));
                } catch (NotificareError ne) {
                    // Set the error
                    response.setError(ne);
                }
            } else {
                // Uses code 401 so callers can tell a missing login from other failures.
                response.setError(new NotificareError("User not logged in", HttpURLConnection.HTTP_UNAUTHORIZED));
            }
        } catch (IOException e) {
            // Covers I/O failures from loading the credential or executing the request, keeping
            // the exception's message.
            response.setError(new NotificareError(e.getMessage()));
        }

        return response;
    }
}
