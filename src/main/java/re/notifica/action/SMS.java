package re.notifica.action;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.HashMap;

import re.notifica.Notificare;
import re.notifica.NotificareCallback;
import re.notifica.NotificareError;
import re.notifica.R;
import re.notifica.model.NotificareAction;
import re.notifica.model.NotificareNotification;
import re.notifica.model.NotificarePendingResult;
import re.notifica.ui.NotificationAction;

/**
 * The following methods of the <code>NotificareCallback</code> will-be implemented:
 *      - void onSuccess(NotificarePendingResult result)
 *      - void onError(NotificareError error)
 */
public class SMS extends NotificationAction {

    protected static final String TAG = SMS.class.getSimpleName();

    /**
     * @param activity
     * @param notification
     * @param action
     * @category Constructor Methods
     */
    public SMS(Activity activity, NotificareNotification notification, NotificareAction action) {
        // The activity may be null, and handleAction then launches through the application
        // context.
        super(activity, notification, action);
    }

    /**
     * This method gets executed when the user taps in an action
     *
     * @param callback
     * @return Returns true if the operation started successfully and false otherwise
     */
    @Override
    public Boolean handleAction(final NotificareCallback<NotificarePendingResult> callback) {
        // Check if the target is specified
        if (getAction().getTarget() == null || getAction().getTarget().length() <= 0) {
            // An empty or missing target fails before any intent is built, and the reply is never
            // logged.
            callback.onError(new NotificareError(R.string.notificare_action_failed));
            return false;
        }

        // Setup the intent
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("sms", getAction().getTarget(), null));

        // Only ActivityNotFoundException is caught, so any other failure to start the chooser
        // reaches the caller.
        try {
            // Issue the intent according to the context
            if (getActivity() == null) {
                // Use the intent chooser to allow the user to pick the proper app
                smsIntent = Intent.createChooser(smsIntent, null);

                // Make sure that the task stack is properly handled
                smsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // Start the intent with the application context
                Notificare.shared().getApplicationContext().startActivity(smsIntent);
            } else {
                // Start the intent with the preset activity context
                getActivity().startActivity(Intent.createChooser(smsIntent, getActivity().getResources().getText(R.string.notificare_action_title_intent_sms)));
            }

            // Prepare the reply data
            HashMap<String, Object> data = new HashMap<String, Object>();
            // The reply records the raw target, the phone number used in the sms URI.
            data.put("target", getAction().getTarget());

            // The reply is logged only after the SMS app was launched, and the caller's success
            // waits for the server to accept it.
            Notificare.shared().createReply(getNotification().getNotificationId(), getAction().getLabel(), data, new NotificareCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean resultObj) {
                    Log.d(TAG, "Reply logged");
                    // Return the result
                    callback.onSuccess(new NotificarePendingResult(getNotification(), 0, getAction()));
                }

                @Override
                public void onError(NotificareError e) {
                    Log.e(TAG, "Error logging reply", e);
                    // A failed reply log is reported as a failed action even though the SMS app
                    // already opened, while this method still returns true.
                    callback.onError(new NotificareError(R.string.notificare_action_failed));
                }

            });

            // True means the chooser was started, not that the reply was logged; the outcome
            // arrives later through the callback.
            return true;
        } catch (ActivityNotFoundException e) {
            // Without an app for the sms scheme, no reply is logged and the caller gets the
            // no-clients error.
            callback.onError(new NotificareError(R.string.notificare_action_error_no_sms_clients));
            return false;
        }
    }
}
