package re.notifica.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Object respresenting the Notificare API application info representation.
 */
public class NotificareApplicationInfo implements Parcelable {

	/**
	 * These are the Bundle keys used for Parcel transport. The JSON names read by the JSON
	 * constructor, such as "_id" and "regionConfig", are different.
	 */
	private static String ID_KEY          = "id";
	private static String NAME_KEY        = "name";
	private static String REGION_CONFIG_KEY = "region_config";
	private static String SERVICES_KEY    = "services";
    private static String ACTION_CATEGORIES_KEY = "action_categories";


	/**
	 * Constant for the key defining the OAuth2 service.
	 * @see #hasServiceEnabled(String)
	 */
	public static String SERVICE_KEY_OAUTH2 = "oauth2";

    /**
     * Constant for the key defining the Rich Push service.
     * @see #hasServiceEnabled(String)
     */
	public static String SERVICE_KEY_RICH_PUSH = "richPush";

    /**
     * Constant for the key defining the Location service.
     * @see #hasServiceEnabled(String)
     */
	public static String SERVICE_KEY_LOCATION_SERVICES = "locationServices";

	/**
	 * Constant for the key defining the APNS service.
	 * @see #hasServiceEnabled(String)
	 */
	public static String SERVICE_KEY_APNS = "apns";

    /**
     * Constant for the key defining the GCM service.
     * @see #hasServiceEnabled(String)
     */
	public static String SERVICE_KEY_GCM = "gcm";

    /**
     * Constant for the key defining the Websockets service.
     * @see #hasServiceEnabled(String)
     */
	public static String SERVICE_KEY_WEBSOCKETS = "websockets";

	/**
	 * Constant for the key defining the Passbook service.
	 * @see #hasServiceEnabled(String)
	 */
	public static String SERVICE_KEY_PASSBOOK = "passbook";

	/**
	 * Constant for the key defining the In App Purchase service.
	 * @see #hasServiceEnabled(String)
	 */
	public static String SERVICE_KEY_IN_APP_PURCHASE = "inAppPurchase";

	private String id;
	private String name;
	private JSONObject regionConfig;
	private JSONObject services;
	private Map<String, JSONObject> actionCategories;


	/**
	 * Constant required by Android framework to work with NotificareApplicationInfo
	 * parcelable.
	 */
	public static Parcelable.Creator<NotificareApplicationInfo> CREATOR = new Parcelable.Creator<NotificareApplicationInfo>() {

		@Override
		public NotificareApplicationInfo[] newArray(int size) {
			return new NotificareApplicationInfo[size];
		}

		@Override
		public NotificareApplicationInfo createFromParcel(Parcel in) {
			return new NotificareApplicationInfo(in);
		}
		
	};

	/**
	 * Object's constructor using a JSONObject.
	 * @param json The JSONObject with the data required.
	 * @throws JSONException If required values are missing.
	 */
	public NotificareApplicationInfo(JSONObject json) throws JSONException {
		// Only "_id" is required. The other fields are optional, and a missing regionConfig or
		// services object stays null.
		this.id = json.getString("_id");
		this.name = json.optString("name");
		this.regionConfig = json.optJSONObject("regionConfig");
		this.services = json.optJSONObject("services");

        // Categories are keyed by their "name" field. If two categories share a name, the later
        // one wins, and each entry must have a name or parsing throws.
        this.actionCategories = new HashMap<String, JSONObject>();

        JSONArray actionCategoriesItems = json.optJSONArray("actionCategories");

        if (actionCategoriesItems != null) {

            for (int i = 0; i < actionCategoriesItems.length(); i ++){

                JSONObject actionCategory = actionCategoriesItems.getJSONObject(i);
                this.actionCategories.put(actionCategory.getString("name"), actionCategory);
            }
        }
	}
	
	/**
	 * Object's constructor using a Parcel. Android framework uses
	 * Parcelables to transport data between activities and other contexts.
	 * @param in The Parcel object to extract the information.
	 */
	public NotificareApplicationInfo(Parcel in) {
		// The JSON fields travel as their string form and are parsed back here. If a string is
		// unreadable, that field becomes null instead of failing the whole unparcel.
		Bundle bundle = in.readBundle(NotificareUser.class.getClassLoader());

		this.id = bundle.getString(ID_KEY);
		this.name = bundle.getString(NAME_KEY);

		try {
			String regionConfigString = bundle.getString(REGION_CONFIG_KEY);
			this.regionConfig = regionConfigString != null ? new JSONObject(regionConfigString) : null;
		} catch (JSONException e) {
			this.regionConfig = null;
		}

		try {
			String servicesString = bundle.getString(SERVICES_KEY);
			this.services = servicesString != null ? new JSONObject(servicesString) : null;
		} catch (JSONException e) {
			this.services = null;
		}

        try {

            this.actionCategories = new HashMap<String, JSONObject>();

            Bundle actionCategoriesBundle = bundle.getBundle(ACTION_CATEGORIES_KEY);

            // The categories Bundle is iterated without a null check. When writeToParcel stored
            // null because a name lookup failed, this line throws NullPointerException.
            Iterator<String> iterator = actionCategoriesBundle.keySet().iterator();

            while (iterator.hasNext()){

                String key = iterator.next();
                this.actionCategories.put(key, new JSONObject(actionCategoriesBundle.getString(key)));
            }
        } catch (JSONException e) {

            // On a parse error the map becomes null, not empty, so callers of getActionCategories
            // must handle null.
            this.actionCategories = null;
        }
	}

	/**
	 * Gets the ID for the application instance on Notificare.
	 * @return The String with the application ID.
	 */
	public String getId() {
		return this.id;
	}

	/**
	 * Gets the application name.
	 * @return The String with the application name.
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Gets the region configuration for the application if available.
	 * @return A JSONObject object containing the configuration.
	 */
	public JSONObject getRegionConfig() {
		return this.regionConfig;
	}

	/**
	 * Gets the services working for the current application.
	 * @return A JSONObject object containing the services.
	 */
	public JSONObject getServices() {
		return this.services;
	}

	/**
	 * Checks if the given service present on
	 * {@link #getServices()} is enabled.
	 * @param service One of the SERVICE_KEY constant Strings.
	 * @return true if the service is enabled or false if not or not present.
	 */
	public Boolean hasServiceEnabled(String service) {
		// A service that is absent, or whose value is not a boolean, counts as disabled. The
		// result is false when services is null, so it never returns null.
		return this.services != null && this.services.optBoolean(service);
	}

    /**
     * Gets the action categories configured for the application.
     *
     * @return A Map object containing the available action items.
     */
    public Map<String, JSONObject> getActionCategories() {

        return this.actionCategories;
    }

	/**
	 * Gets the application info values as a JSONObject.
	 * @return A JSONObject object containing the current values.
	 * @throws JSONException If an unexpected error occur while constructing the object.
	 */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject data = new JSONObject();

        data.put("_id", this.getId());
        data.put("name", this.getName());
        data.put("regionConfig", this.getRegionConfig());
        data.put("services", this.getServices());

        JSONArray actionCategoryItems = new JSONArray();

        // The map is rebuilt into an array in HashMap iteration order. The output order therefore
        // need not match the original array.
        for (JSONObject jsonObject : this.getActionCategories().values()) {

            actionCategoryItems.put(jsonObject);
        }

        data.put("actionCategories", actionCategoryItems);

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

		bundle.putString(ID_KEY, this.getId());
		bundle.putString(NAME_KEY, this.getName());
		bundle.putString(REGION_CONFIG_KEY, this.getRegionConfig() != null ? this.getRegionConfig().toString() : null);
		bundle.putString(SERVICES_KEY, this.getServices() != null ? this.getServices().toString() : null);

        Bundle actionCategoriesBundle = new Bundle();

        try {

            for (JSONObject jsonObject : this.getActionCategories().values()) {

                // The Bundle is keyed by each category's "name" field, the same key the JSON
                // constructor uses, so a Parcel round trip keeps the map keys.
                actionCategoriesBundle.putString(jsonObject.getString("name"), jsonObject.toString());
            }

        } catch (JSONException e) {

            // A category without a name drops the whole categories Bundle, not just that one
            // entry.
            actionCategoriesBundle = null;
        }

        bundle.putBundle(ACTION_CATEGORIES_KEY, actionCategoriesBundle);

		dest.writeBundle(bundle);
	}
}
