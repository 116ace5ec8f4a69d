/*
 * Receives the outcome of a library call, either its result or its error.
 */
package re.notifica;

public interface NotificareCallback<T> {

    void onSuccess(T result);

    void onError(NotificareError error);
}
