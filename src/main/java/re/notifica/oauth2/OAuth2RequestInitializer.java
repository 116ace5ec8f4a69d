package re.notifica.oauth2;

import java.util.Locale;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

import re.notifica.api.Request;

/**
 * Gives the OAuth2 token requests the client headers of the library's own requests. It extends
 * Request only to take the User-Agent that Request builds.
 */
public class OAuth2RequestInitializer extends Request implements HttpRequestInitializer {

    public OAuth2RequestInitializer() {
        // These nulls are not read here; initialize uses only getUserAgent.
        super(null, null, false, null, null);
    }

    @Override
    public void initialize(HttpRequest request) {
        // Stops the client library appending its own suffix, so the header equals Request's.
        request.setSuppressUserAgentSuffix(true);
        request.getHeaders().setUserAgent(getUserAgent());
        // Language code only, e.g. "pt" for a pt_PT locale.
        request.getHeaders().set("Accept-Language", Locale.getDefault().getLanguage());
    }
}
