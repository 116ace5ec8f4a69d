/*
 * Robolectric tests of the SMS and Telephone actions against the test server. On success an action
 * starts a chooser with the target's intent, returns true, and logs one reply holding the
 * notification id, the device id, the label and the target. An empty target or no app for the
 * intent returns false with a specific message and logs no reply. A reply that the server refuses
 * turns a started action into an error.
 */
package re.notifica.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import re.notifica.NotificareTestCase;
import re.notifica.R;
import re.notifica.model.NotificareAction;
import re.notifica.model.NotificareNotification;
import re.notifica.model.NotificarePendingResult;

public class ActionTest extends NotificareTestCase {

    private final Application application = RuntimeEnvironment.getApplication();

    /**
     * The id notification-1 is checked again in the logged reply.
     */
    private static NotificareNotification notification() throws JSONException {
        return new NotificareNotification(new JSONObject().put("_id", "notification-1"));
    }

    /**
     * Every action here has the label "Contact us", which the reply must carry.
     */
    private static NotificareAction action(String type, String target) throws JSONException {
        return new NotificareAction(new JSONObject().put("type", type).put("label", "Contact us").put("target", target));
    }

    /**
     * assertSame checks that the result carries the very notification and action passed in.
     */
    private void assertReplied(String target, NotificareNotification notification, NotificareAction action,
            Result<NotificarePendingResult> result) throws JSONException {
        assertSame(notification, result.await().value.getNotification());
        assertSame(action, result.value.getAction());
        // Each test that reaches this point runs a single action, so the first reply is its reply.
        JSONObject reply = server.replies.get(0);
        assertEquals("notification-1", reply.getString("notification"));
        assertEquals("device-1", reply.getString("deviceID"));
        assertEquals("Contact us", reply.getString("label"));
        assertEquals(target, reply.getJSONObject("data").getString("target"));
    }

    @Test
    public void smsOpensTheChooserAndLogsTheReply() throws Exception {
        // Registered so that the reply carries device-1.
        registerDevice("device-1");
        // A real activity, so its shadow records the intent that it starts.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NotificareNotification notification = notification();
        NotificareAction action = action(NotificareAction.ACTION_TYPE_SMS, "912345678");
        Result<NotificarePendingResult> result = new Result<NotificarePendingResult>();

        assertTrue(new SMS(activity, notification, action).handleAction(result));

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The bare target 912345678 gains the sms: prefix inside the chooser's EXTRA_INTENT.
        assertEquals("sms:912345678", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getDataString());
        assertReplied("912345678", notification, action, result);
    }

    @Test
    public void telephoneWithoutActivityStartsANewTaskAndLogsTheReply() throws Exception {
        registerDevice("device-1");
        NotificareNotification notification = notification();
        NotificareAction action = action(NotificareAction.ACTION_TYPE_TELEPHONE, "tel:912345678");
        Result<NotificarePendingResult> result = new Result<NotificarePendingResult>();

        // With no activity, the chooser is started from the application, which Android allows only
        // with FLAG_ACTIVITY_NEW_TASK.
        assertTrue(new Telephone(null, notification, action).handleAction(result));

        Intent chooser = shadowOf(application).getNextStartedActivity();
        assertTrue((chooser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // A target that already has the tel: scheme is used as it stands, with no second prefix.
        assertEquals("tel:912345678", view.getDataString());
        assertReplied("tel:912345678", notification, action, result);
    }

    @Test
    public void emptyTargetFailsWithoutAReply() throws Exception {
        registerDevice("device-1");
        Result<NotificarePendingResult> sms = new Result<NotificarePendingResult>();
        Result<NotificarePendingResult> telephone = new Result<NotificarePendingResult>();

        // The errors are read without await, so an empty target must fail during handleAction
        // itself.
        assertFalse(new SMS(null, notification(), action(NotificareAction.ACTION_TYPE_SMS, "")).handleAction(sms));
        assertFalse(new Telephone(null, notification(), action(NotificareAction.ACTION_TYPE_TELEPHONE, "")).handleAction(telephone));

        assertEquals(application.getString(R.string.notificare_action_failed), sms.error.getMessage());
        assertEquals(application.getString(R.string.notificare_action_failed), telephone.error.getMessage());
        assertTrue(server.replies.isEmpty());
    }

    @Test
    public void noAppForTheIntentGivesItsMessage() throws Exception {
        registerDevice("device-1");
        // With checkActivities on, Robolectric throws ActivityNotFoundException when no activity
        // matches the intent.
        shadowOf(application).checkActivities(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Result<NotificarePendingResult> sms = new Result<NotificarePendingResult>();
        Result<NotificarePendingResult> telephone = new Result<NotificarePendingResult>();

        assertFalse(new SMS(activity, notification(), action(NotificareAction.ACTION_TYPE_SMS, "912345678")).handleAction(sms));
        assertFalse(new Telephone(activity, notification(), action(NotificareAction.ACTION_TYPE_TELEPHONE, "tel:912345678")).handleAction(telephone));

        // Each action has its own message for a missing app.
        assertEquals(application.getString(R.string.notificare_action_error_no_sms_clients), sms.error.getMessage());
        assertEquals(application.getString(R.string.notificare_action_error_no_dialer), telephone.error.getMessage());
        assertTrue(server.replies.isEmpty());
    }

    @Test
    public void refusedReplyFailsTheAction() throws Exception {
        Result<NotificarePendingResult> result = new Result<NotificarePendingResult>();

        // No device is registered with this test's server; handleAction still returns true because
        // the intent started, and the failure comes later through the callback.
        assertTrue(new SMS(null, notification(), action(NotificareAction.ACTION_TYPE_SMS, "912345678")).handleAction(result));

        // await is needed here because the failure follows the reply's answer on the main looper.
        assertEquals(application.getString(R.string.notificare_action_failed), result.await().error.getMessage());
        assertTrue(server.replies.isEmpty());
    }
}
