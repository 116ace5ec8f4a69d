package re.notifica.model;

/**
 * The outcome of a notification action, handed to the caller of the action.
 */
public class NotificarePendingResult {

	/**
	 * The constructor sets all three once, and none has a setter. ActionTest checks they are the
	 * very objects handed in.
	 */
	private NotificareNotification notification;
	private int requestCode;
	private NotificareAction action;

	public NotificarePendingResult(NotificareNotification notification, int requestCode, NotificareAction action) {
		this.notification = notification;
		this.requestCode = requestCode;
		this.action = action;
	}

	public NotificareNotification getNotification() {
		return this.notification;
	}

	public int getRequestCode() {
		return this.requestCode;
	}

	public NotificareAction getAction() {
		return this.action;
	}
}
