package re.notifica.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Object representing a device action.
 */
public class NotificareAction implements Parcelable {

	/**
	 * The Bundle keys here are used only by the Parcel constructor and writeToParcel, and they
	 * differ from the JSON field names, so the two sets must be kept separate.
	 */
	private static String TYPE_KEY         = "type";
	private static String LABEL_KEY        = "label";
	private static String TARGET_KEY       = "target";
	private static String KEYBOARD_KEY     = "keyboard";
	private static String CAMERA_KEY       = "camera";

	private String type;
	private String label;
	private String target;
	private Boolean keyboard;
	private Boolean camera;

	/**
	 * Constant defining an action of type Callback.
	 */
	public static String ACTION_TYPE_CALLBACK = "re.notifica.action.Callback";

	/**
	 * Constant defining an action of type Telephone.
	 */
	public static String ACTION_TYPE_TELEPHONE = "re.notifica.action.Telephone";

	/**
	 * Constant defining an action of type SMS.
	 */
	public static String ACTION_TYPE_SMS = "re.notifica.action.SMS";

	/**
	 * Constant defining an action of type Mail.
	 */
	public static String ACTION_TYPE_MAIL = "re.notifica.action.Mail";

	/**
	 * Constant defining an action of type Browser.
	 */
	public static String ACTION_TYPE_BROWSER = "re.notifica.action.Browser";

	/**
	 * Constant defining an action of type App.
	 */
	public static String ACTION_TYPE_APP = "re.notifica.action.App";

	/**
	 * Constant defining an action of type Custom.
	 */
	public static String ACTION_TYPE_CUSTOM = "re.notifica.action.Custom";

	/**
	 * Constant required by Android framework to work with NotificareAction
	 * parcelable.
	 */
	public static Parcelable.Creator<NotificareAction> CREATOR = new Parcelable.Creator<NotificareAction>() {

		@Override
		public NotificareAction[] newArray(int size) {
			return new NotificareAction[size];
		}

		@Override
		public NotificareAction createFromParcel(Parcel in) {
			return new NotificareAction(in);
		}

	};

	/**
	 * Object's constructor using a JSONObject.
	 * 
	 * @param json
	 *            The JSONObject with the data required.
	 * @throws JSONException
	 *             If required values are missing.
	 */
	public NotificareAction(JSONObject json) throws JSONException {
		// The type, label and target fields are required, and getString throws JSONException when
		// any of them is absent. JSON null is not rejected, because getString turns it into the
		// text "null".
		this.type = json.getString("type");
		this.label = json.getString("label");
		this.target = json.getString("target");
		// optBoolean returns false when the key is missing or cannot be read as a boolean, so
		// keyboard is never null after JSON parsing.
		this.keyboard = json.optBoolean("keyboard");
		this.camera = json.optBoolean("camera", false);
	}

	/**
	 * Object's constructor using a Parcel. Android framework uses Parcelables
	 * to transport data between activities and other contexts.
	 * 
	 * @param in
	 *            The Parcel object to extract the information.
	 */
	public NotificareAction(Parcel in) {
		// The field order does not matter because the Bundle is keyed. It does matter that this
		// reads exactly one Bundle, matching the single writeBundle call in writeToParcel.
		Bundle bundle = in.readBundle(NotificareAction.class.getClassLoader());

		this.type = bundle.getString(TYPE_KEY);
		this.label = bundle.getString(LABEL_KEY);
		this.target = bundle.getString(TARGET_KEY);
		// getBoolean defaults to false for a missing key, so a round trip through a Parcel never
		// gives null here.
		this.keyboard = bundle.getBoolean(KEYBOARD_KEY);
		this.camera = bundle.getBoolean(CAMERA_KEY);
	}

	/**
	 * Gets the action type, like any of the defined {@link #ACTION_TYPE_CALLBACK}.
	 * 
	 * @return The string containing the type value.
	 */
	public String getType() {
		return this.type;
	}

	/**
	 * Gets the action label.
	 * 
	 * @return The string containing the label value.
	 */
	public String getLabel() {
		return this.label;
	}

	/**
	 * Gets the action target.
	 * 
	 * @return The string containing the target value.
	 */
	public String getTarget() {
		return this.target;
	}

	/**
	 * Indicates if the action needs text input from the user.
	 * 
	 * @return The Boolean object containing the info.
	 */
	public Boolean getKeyboard() {
		return this.keyboard;
	}

	/**
	 * Indicates if the action needs to open the camera.
	 * 
	 * @return The Boolean object containing the info.
	 */
	public Boolean getCamera() {
		return this.camera;
	}

	/**
	 * Gets the action values as a JSONObject.
	 * 
	 * @return A JSONObject object containing the current values.
	 * @throws JSONException
	 *             If an unexpected error occur while constructing the object.
	 */
	public JSONObject toJSONObject() throws JSONException {
		JSONObject data = new JSONObject();

		data.put("type", this.getType());
		data.put("label", this.getLabel());
		data.put("target", this.getTarget());
		// Putting a null value removes the key, so a null field leaves the key out of the JSON
		// entirely.
		data.put("keyboard", this.getKeyboard());
		data.put("camera", this.getCamera());

		return data;
	}

	/* Parcelable methods */

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		Bundle bundle = new Bundle();

		bundle.putString(TYPE_KEY, this.getType());
		bundle.putString(LABEL_KEY, this.getLabel());
		bundle.putString(TARGET_KEY, this.getTarget());
		// putBoolean takes a primitive, so a null Boolean here would throw NullPointerException on
		// unboxing. Both constructors always set a non-null value.
		bundle.putBoolean(KEYBOARD_KEY, this.getKeyboard());
		bundle.putBoolean(CAMERA_KEY, this.getCamera());

		dest.writeBundle(bundle);
	}
}
