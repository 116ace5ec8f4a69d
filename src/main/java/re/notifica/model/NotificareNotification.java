package re.notifica.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Object representing a notification as the Notificare API sends it.
 */
public class NotificareNotification {

	/**
	 * Read from the API's "_id" key. There is no setter, so it stays fixed for the object's life.
	 */
	private String notificationId;

	/**
	 * Object's constructor using a JSONObject.
	 * @param json The JSONObject with the data required.
	 * @throws JSONException If required values are missing.
	 */
	public NotificareNotification(JSONObject json) throws JSONException {
		this.notificationId = json.getString("_id");
	}

	/**
	 * Gets the ID of the notification on Notificare.
	 * @return The String with the notification ID.
	 */
	public String getNotificationId() {
		return this.notificationId;
	}
}
