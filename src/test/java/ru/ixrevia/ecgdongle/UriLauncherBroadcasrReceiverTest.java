/*
 * Shows two GlobalNotifications, only one of which has a link, then fires the single action of the
 * linked one. The test checks that this starts an ACTION_VIEW of the link in a new task and
 * cancels only that notification.
 */
package ru.ixrevia.ecgdongle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import ru.ixrevia.ecgdongle.model.Message2;
import ru.ixrevia.ecgdongle.notification2.GlobalNotification;

/** J20: the "Open" action of a message notification opens its link and removes that notification. */
@RunWith(RobolectricTestRunner.class)
public class UriLauncherBroadcasrReceiverTest {

    @Test
    public void openActionLaunchesLinkAndCancelsItsNotification() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        ShadowNotificationManager notifications =
                shadowOf((NotificationManager) context.getSystemService(Application.NOTIFICATION_SERVICE));
        // With a link, so its notification gets an Open action; the message below has none.
        Message2 news = new Message2(new JSONObject()
                .put("id", "7").put("title", "News").put("body", "text").put("priority", 1)
                .put("link", "http://localhost/news"));
        Message2 other = new Message2(new JSONObject()
                .put("id", "8").put("title", "Other").put("body", "text").put("priority", 1));
        new GlobalNotification(context, news).show();
        new GlobalNotification(context, other).show();
        // Tag and id come from the message id: id 7 gives tag msg7 and id 1007, and id 8 gives
        // msg8 and 1008.
        Notification shown = notifications.getNotification("msg7", 1007);
        assertEquals(1, shown.actions.length);

        shown.actions[0].actionIntent.send();
        // The action runs through a broadcast, so the main looper must run for the receiver to
        // act.
        shadowOf(Looper.getMainLooper()).idle();

        Intent view = shadowOf(context).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://localhost/news", view.getDataString());
        // The mask only checks that NEW_TASK is set, which starting an activity from outside one
        // needs; other flags may be present.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertNull(notifications.getNotification("msg7", 1007));
        // The other message's notification must survive, so the cancel targets only the tapped tag
        // and id.
        assertNotNull(notifications.getNotification("msg8", 1008));
    }
}
