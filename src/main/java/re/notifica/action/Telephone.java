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
public class Telephone extends NotificationAction {

    protected static final String TAG = Telephone.class.getSimpleName();

    /**
     * @param activity
     * @param notification
     * @param action
     * @category Constructor Methods
     */
    public Telephone(Activity activity, NotificareNotification notification, NotificareAction action) {
        // The activity may be null; handleAction then starts the chooser from the application
        // context with NEW_TASK.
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
            // Only a null or empty target is rejected here; any other string is parsed as a URI as
            // it stands.
            callback.onError(new NotificareError(R.string.notificare_action_failed));
            return false;
        }

        // Parse the URI
        Uri uri = Uri.parse(getAction().getTarget());

        // Setup the intent
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        // Only ActivityNotFoundException is handled here; a target URI that no app can view ends
        // in the no-dialer error.
        try {
            // Issue the intent according to the context
            if (getActivity() == null) {
                // Use the intent chooser to allow the user to pick the proper app
                intent = Intent.createChooser(intent, null);

                // Make sure that the task stack is properly handled
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // Start the intent with the application context
                Notificare.shared().getApplicationContext().startActivity(intent);
            } else {
                // Start the intent with the preset activity context
                getActivity().startActivity(Intent.createChooser(intent, getActivity().getResources().getText(R.string.notificare_action_title_intent_telephone)));
            }

            // Prepare the reply data
            HashMap<String, Object> data = new HashMap<String, Object>();
            // The reply stores the unparsed target string, not the parsed URI.
            data.put("target", getAction().getTarget());

            // The reply is created only after the intent was started, and the caller's onSuccess
            // waits for the server to accept the reply.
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
                    // Even when the dialer opened, a failed reply is reported as a failed action
                    // while this method has already returned true.
                    callback.onError(new NotificareError(R.string.notificare_action_failed));
                }

            });

            // This return value only says the chooser launched; the final result is delivered
            // through the callback.
            return true;
        } catch (ActivityNotFoundException e) {
            callback.onError(new NotificareError(R.string.notificare_action_error_no_dialer));
            return false;
        }
    }
}
