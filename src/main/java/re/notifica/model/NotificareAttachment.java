package re.notifica.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Object respresenting a notification attachment.
 */
public class NotificareAttachment implements Parcelable {

	private static String MIME_TYPE_KEY = "type";
	private static String URI_KEY = "uri";

	private String mimeType;
	private String uri;

	/**
	 * Constant required by Android framework to work with NotificareAttachment parcelable.
	 */
	public static Parcelable.Creator<NotificareAttachment> CREATOR = new Parcelable.Creator<NotificareAttachment>() {

		@Override
		public NotificareAttachment[] newArray(int size) {
			return new NotificareAttachment[size];
		}

		@Override
		public NotificareAttachment createFromParcel(Parcel in) {
			return new NotificareAttachment(in);
		}
		
	};

	/**
	 * Object's constructor using a JSONObject.
	 * @param json The JSONObject with the data required.
	 * @throws JSONException If required values are missing.
	 */
	public NotificareAttachment(JSONObject json) throws JSONException {
		// Both fields are required, and getString throws if either one is missing.
		this.mimeType = json.getString("mimeType");
		this.uri = json.getString("uri");
	}
	
	/**
	 * Object's constructor using a Parcel. Android framework uses
	 * Parcelables to transport data between activities and other contexts.
	 * @param in The Parcel object to extract the information.
	 */
	public NotificareAttachment(Parcel in) {
		// The Bundle key for mimeType is "type", while the JSON uses "mimeType". Each key must
		// stay paired with its own format.
		Bundle bundle = in.readBundle(NotificareAttachment.class.getClassLoader());

		this.mimeType = bundle.getString(MIME_TYPE_KEY);
		this.uri = bundle.getString(URI_KEY);
	}

	/**
	 * Gets the attachment MIME type.
	 * @return String containing the mime type.
	 */
	public String getMimeType() {
		return this.mimeType;
	}

	/**
	 * Gets the attachment remote URI.
	 * @return String containing the URI.
	 */
	public String getUri() {
		return this.uri;
	}

	/**
	 * Gets the attachment values as a JSONObject.
	 * @return A JSONObject object containing the current values.
	 * @throws JSONException If an unexpected error occur while constructing the object.
	 */
	public JSONObject toJSONObject() throws JSONException {

		JSONObject data = new JSONObject();

		// A null field removes its key from the JSON.
		data.put("mimeType", this.getMimeType());
		data.put("uri", this.getUri());
		
		return data;
	}

	/* Parcelable methods */
	
	/**
	 * @hide
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * @hide
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		Bundle bundle = new Bundle();

		bundle.putString(MIME_TYPE_KEY, this.getMimeType());
		bundle.putString(URI_KEY, this.getUri());
		
		dest.writeBundle(bundle);
	}
}
