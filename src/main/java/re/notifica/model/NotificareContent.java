package re.notifica.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Object respresenting a notification content item.
 */
public class NotificareContent implements Parcelable {

	private static String TYPE_KEY          = "type";
	private static String DATA_KEY          = "data";

	private String type;
	private Object data;

	/**
	 * Constant defining the Text content type.
	 */
	public static String CONTENT_TYPE_TEXT = "re.notifica.content.Text";

	/**
	 * Constant defining the HTML content type.
	 */
	public static String CONTENT_TYPE_HTML = "re.notifica.content.HTML";

	/**
	 * Constant defining the URL content type.
	 */
	public static String CONTENT_TYPE_URL = "re.notifica.content.URL";

	/**
	 * Constant defining the JPEG image content type.
	 */
	public static String CONTENT_TYPE_JPEG = "re.notifica.content.JPEG";
	
	/**
	 * Constant defining the PNG image content type.
	 */
	public static String CONTENT_TYPE_PNG = "re.notifica.content.PNG";
	
	/**
	 * Constant defining the GIF image content type.
	 */
	public static String CONTENT_TYPE_GIF = "re.notifica.content.GIF";
	
	/**
	 * Constant defining the MP4 video content type.
	 */
	public static String CONTENT_TYPE_MP4 = "re.notifica.content.MP4";

	/**
	 * Constant defining the TextField content type.
	 */
	public static String CONTENT_TYPE_TEXT_FIELD = "re.notifica.content.TextField";

    /**
     * Constant defining the TextView content type.
     */
    public static String CONTENT_TYPE_TEXT_VIEW = "re.notifica.content.TextView";

    /**
     * Constant defining the DatePicker content type.
     */
    public static String CONTENT_TYPE_DATE_PICKER = "re.notifica.content.DatePicker";

    /**
     * Constant defining the Picker content type.
     */
    public static String CONTENT_TYPE_PICKER = "re.notifica.content.Picker";

    /**
     * Constant defining the Slider content type.
     */
    public static String CONTENT_TYPE_SLIDER = "re.notifica.content.Slider";

    /**
     * Constant defining the Stepper content type.
     */
    public static String CONTENT_TYPE_STEPPER = "re.notifica.content.Stepper";

    /**
     * Constant defining the Switch content type.
     */
    public static String CONTENT_TYPE_SWITCH = "re.notifica.content.Switch";

    /**
     * Constant defining the Marker content type.
     */
	public static String CONTENT_TYPE_MARKER = "re.notifica.content.Marker";

	/**
	 * Constant required by Android framework to work with NotificareContent parcelable.
	 */
	public static Parcelable.Creator<NotificareContent> CREATOR = new Parcelable.Creator<NotificareContent>() {

		@Override
		public NotificareContent[] newArray(int size) {
			return new NotificareContent[size];
		}

		@Override
		public NotificareContent createFromParcel(Parcel in) {
			return new NotificareContent(in);
		}
		
	};

	/**
	 * Object's constructor using a JSONObject.
	 * @param json The JSONObject with the data required.
	 * @throws JSONException If required values are missing.
	 */
	public NotificareContent(JSONObject json) throws JSONException {
		this.type = json.getString("type");

		// The data value can be an object or a scalar. For example, {"data":{"a":1}} keeps a
		// JSONObject, while {"data":"hi"} keeps the String "hi". A missing key gives "", and a
		// number or array is stored as its text form.
		JSONObject data = json.optJSONObject("data");

		if (data == null) {
			this.data = json.optString("data");
    	} else {
    		this.data = data;
    	}
	}
	
	/**
	 * Object's constructor using a Parcel. Android framework uses
	 * Parcelables to transport data between activities and other contexts.
	 * @param in The Parcel object to extract the information.
	 */
	public NotificareContent(Parcel in) {
		Bundle bundle = in.readBundle(NotificareContent.class.getClassLoader());

		this.type = bundle.getString(TYPE_KEY);

		try {
			// Data was flattened to a string for the Parcel, so this guesses its shape. Any string
			// that parses as a JSON object comes back as a JSONObject, even if it was originally a
			// String, such as "{}" in a text content.
			this.data = new JSONObject(bundle.getString(DATA_KEY));
		} catch (JSONException e) {
			// When the string is not a JSON object, it is kept as a plain String.
			this.data = bundle.getString(DATA_KEY);
		}
	}

	/**
	 * Gets the content type,
	 * like any of the defined {@link #CONTENT_TYPE_TEXT} or {@link #CONTENT_TYPE_HTML}.
	 * @return The string containing the type value.
	 */
	public String getType() {
		return this.type;
	}

	/**
	 * Gets the content data, this could be a String object or a JSONObject depending on the type.
	 * @return A Object object containing the data values.
	 */
	public Object getData() {
		return this.data;
	}

	/**
	 * Gets the content values as a JSONObject.
	 * @return A JSONObject object containing the current values.
	 * @throws JSONException If an unexpected error occur while constructing the object.
	 */
	public JSONObject toJSONObject() throws JSONException {

		JSONObject data = new JSONObject();

		data.put("type", this.getType());
		// The value goes out as whatever is stored, either a nested JSONObject or a String.
		data.put("data", this.getData());
		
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

		bundle.putString(TYPE_KEY, this.getType());
		// data is never null after either constructor, because optString falls back to "" rather
		// than null.
		bundle.putString(DATA_KEY, this.getData().toString());
		
		dest.writeBundle(bundle);
	}
}
