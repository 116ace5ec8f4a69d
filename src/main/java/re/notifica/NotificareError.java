package re.notifica;

/**
 * An error of the library or of the API, with the HTTP status code when the API gave one.
 */
public class NotificareError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Stays 0 unless the two-argument constructor set it, so errors without an HTTP status read as
     * 0.
     */
    private int code;

    public NotificareError(String message) {
        super(message);
    }

    public NotificareError(String message, int code) {
        super(message);
        this.code = code;
    }

    /**
     * @param stringResource A string resource, resolved through the application context
     */
    public NotificareError(int stringResource) {
        // Needs launch to have run, since it reads the application context.
        super(Notificare.shared().getApplicationContext().getString(stringResource));
    }

    public int getCode() {
        return this.code;
    }
}
