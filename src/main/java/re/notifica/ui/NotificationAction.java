package re.notifica.ui;

import android.app.Activity;

import re.notifica.NotificareCallback;
import re.notifica.model.NotificareAction;
import re.notifica.model.NotificareNotification;
import re.notifica.model.NotificarePendingResult;

/**
 * An action that the user picked on a notification, such as {@link re.notifica.action.SMS}.
 */
public abstract class NotificationAction {

    /**
     * Null means starting from the application context. ActionTest shows the started intent then
     * carries FLAG_ACTIVITY_NEW_TASK, which Android requires outside an activity.
     */
    private Activity activity;
    private NotificareNotification notification;
    private NotificareAction action;

    /**
     * @param activity The activity to start from, or null for the application context
     */
    public NotificationAction(Activity activity, NotificareNotification notification, NotificareAction action) {
        this.activity = activity;
        this.notification = notification;
        // Per ActionTest, handleAction returns false with an at-once onError for an empty target
        // or no app. It returns true even when the reply is later refused.
        this.action = action;
    }

    public Activity getActivity() {
        return this.activity;
    }

    public NotificareNotification getNotification() {
        return this.notification;
    }

    public NotificareAction getAction() {
        return this.action;
    }

    /**
     * @return true if the action started, false otherwise; the result arrives through the callback
     */
    public abstract Boolean handleAction(NotificareCallback<NotificarePendingResult> callback);
}
