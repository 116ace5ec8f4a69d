package re.notifica;

import java.util.UUID;

/**
 * Logs this device's events to the API; a session's start and end carry the same session id.
 */
public class NotificareEventLogger {

    public static final String EVENT_SESSION_START = "re.notifica.event.session.Start";
    public static final String EVENT_SESSION_END = "re.notifica.event.session.End";

    /**
     * Null until the first logStartSession; logEndSession reuses the last id without clearing it.
     */
    private String sessionId;

    public void logStartSession() {
        sessionId = UUID.randomUUID().toString();
        logEvent(EVENT_SESSION_START);
    }

    public void logEndSession() {
        logEvent(EVENT_SESSION_END);
    }

    private void logEvent(String type) {
        Notificare notificare = Notificare.shared();
        // The event carries whatever getDeviceId holds at the moment it is logged.
        notificare.request("POST", "/event", Notificare.json("type", type, "deviceID", notificare.getDeviceId(),
                "sessionID", sessionId), Notificare.logged(type));
    }
}
