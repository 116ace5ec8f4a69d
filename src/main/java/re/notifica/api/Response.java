/*
 * Holds one API answer: its HTTP status code, its body parsed as a JSON object, and any error. The
 * request side fills it through the setters and parseInputStream, and callbacks read it through
 * the getters.
 */
package re.notifica.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

import re.notifica.NotificareError;

public class Response {

    protected int responseCode;
    protected JSONObject responseData;
    protected NotificareError error;

    public int getResponseCode() {
        return this.responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public JSONObject getResponseData() {
        return this.responseData;
    }

    /**
     * Reads the whole stream as a JSON object; a body that is not one, empty included, throws.
     */
    public void parseInputStream(InputStream inputStream) throws IOException, JSONException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads 4096-byte chunks until read returns -1 at the end of the stream.
        for (int read; (read = inputStream.read(buffer)) != -1; ) {
            body.write(buffer, 0, read);
        }
        inputStream.close();
        // The body is decoded as UTF-8 before parsing; if parsing throws, responseData keeps its
        // earlier value.
        this.responseData = new JSONObject(body.toString("UTF-8"));
    }

    public NotificareError getError() {
        return this.error;
    }

    public void setError(NotificareError error) {
        this.error = error;
    }
}
