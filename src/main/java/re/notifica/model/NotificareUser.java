package re.notifica.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Object respresenting the Notificare API user representation.
 */
public class NotificareUser implements Parcelable {

	private static String USER_ID_KEY      = "user_id";
	private static String USER_NAME_KEY    = "user_name";
	private static String ACCESS_TOKEN_KEY = "access_token";

	private String userId;
	private String userName;
	private String accessToken;

	/**
	 * Constant required by Android framework to work with NotificareUser parcelable.
	 */
	public static Parcelable.Creator<NotificareUser> CREATOR = new Parcelable.Creator<NotificareUser>() {

		@Override
		public NotificareUser[] newArray(int size) {
			return new NotificareUser[size];
		}

		@Override
		public NotificareUser createFromParcel(Parcel in) {
			return new NotificareUser(in);
		}
		
	};

	/**
	 * Object's constructor using a JSONObject.
	 * @param json The JSONObject with the data required.
	 * @throws JSONException If required values are missing.
	 */
	public NotificareUser(JSONObject json) throws JSONException {
		// userID and userName are required. accessToken is optional and stays null when absent,
		// because of the explicit null fallback.
		this.userId = json.getString("userID");
		this.userName = json.getString("userName");
		this.accessToken = json.optString("accessToken", null);
	}

	/**
	 * Object's constructor using a Parcel. Android framework uses
	 * Parcelables to transport data between activities and other contexts.
	 * @param in The Parcel object to extract the information.
	 */
	public NotificareUser(Parcel in) {
		// This reads the single Bundle written by writeToParcel. The Bundle keys are snake_case,
		// unlike the camelCase JSON names.
		Bundle bundle = in.readBundle(NotificareUser.class.getClassLoader());

		this.userId = bundle.getString(USER_ID_KEY);
		this.userName = bundle.getString(USER_NAME_KEY);
		this.accessToken = bundle.getString(ACCESS_TOKEN_KEY);
	}

	/**
	 * Gets the ID for the user.
	 * @return The String with the user id.
	 */
	public String getUserId() {
		return this.userId;
	}

	/**
	 * Gets the user name.
	 * @return The String with the user name.
	 */
	public String getUserName() {
		return this.userName;
	}

	/**
	 * Gets the user access token, returns null if not present.
	 * @return The String with the user access token or null.
	 */
	public String getAccessToken() {
		return this.accessToken;
	}

	/**
	 * Gets the user values as a JSONObject.
	 * @return A JSONObject object containing the current values.
	 * @throws JSONException If an unexpected error occur while constructing the object.
	 */
	public JSONObject toJSONObject() throws JSONException {

		JSONObject data = new JSONObject();

		data.put("userID", this.getUserId());
		data.put("userName", this.getUserName());
		// A null token removes the "accessToken" key, and the JSON constructor's optString then
		// reads it back as null.
		data.put("accessToken", this.getAccessToken());
		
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

		bundle.putString(USER_ID_KEY, this.getUserId());
		bundle.putString(USER_NAME_KEY, this.getUserName());
		// A null token is stored as an explicit null value, and getString reads it back as null.
		bundle.putString(ACCESS_TOKEN_KEY, this.getAccessToken());
		
		dest.writeBundle(bundle);
	}
}
