package re.notifica.api;

/**
 * Both methods run on the UI thread, before and after the request.
 */
public interface Callback {

    void onStart();

    /**
     * Gets both outcomes; Notificare checks getError before getResponseData.
     */
    void onCompleted(Response response);
}
