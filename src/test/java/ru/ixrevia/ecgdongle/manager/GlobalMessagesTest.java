/*
 * Starts the launcher activity with two messages queued on the ApiServerRule server. Through
 * Robolectric's notification shadow it checks that the app makes one information request and posts
 * one notification per message, each tagged "msg" plus the message id. It then cancels them all,
 * fetches again, and checks that nothing is posted a second time. The shadow manager is taken once
 * in setUp, and the test polls with MainLooper.waitFor instead of asserting right after launch.
 */
package ru.ixrevia.ecgdongle.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

import ru.ixrevia.apistub.ApiServerRule;
import ru.ixrevia.apistub.ApiServerStandIn;
import ru.ixrevia.ecgdongle.MainActivityEcgStick;
import ru.ixrevia.ecgdongle.StoreInstalledApplication;
import ru.ixrevia.ecgdongle.dialog.DialogActivityWithContent;
import ru.ixrevia.ecgdongle.MainLooper;

/** J13: the `information` request at the app's start and its messages shown as notifications. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StoreInstalledApplication.class)
public class GlobalMessagesTest {
    @Rule
    public final ApiServerRule api = new ApiServerRule();
    private ApiServerStandIn server;
    private Context context;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        server = api.server();
        context = RuntimeEnvironment.getApplication();
        // The shadow records every posted notification, so size() and getNotification(tag, id)
        // read what the app showed.
        notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void messagesFromTheServerAreShownOnceAtStart() throws Exception {
        // Arguments run id, title, text, a number, then a link; the first message passes null for
        // the link.
        server.addMessage("7", "Service news", "The analysis is faster now", 1, null);
        server.addMessage("survey", "Survey", "Tell us what you think", 2, "https://127.0.0.1/survey");

        // The real launch intent from the package manager starts the app as the home screen would.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Robolectric.buildActivity(MainActivityEcgStick.class, launch).setup();
        MainLooper.waitFor(() -> notifications.size() == 2);
        // Exactly one information call proves the start path fetches once, even though the
        // activity runs its whole setup.
        assertEquals(1, server.calls().stream().filter("information"::equals).count());

        // A message without a link: notification 1000 + id, no action; tapping opens its dialog.
        Notification plain = notifications.getNotification("msg7", 1007);
        assertNotNull(plain);
        assertEquals("Service news", plain.extras.getString(Notification.EXTRA_TITLE));
        // actions is null when a notification has none, so null is counted as zero.
        assertEquals(0, plain.actions == null ? 0 : plain.actions.length);
        // contentIntent is a PendingIntent; the shadow's saved intent shows which activity a tap
        // would open.
        Intent dialog = shadowOf(plain.contentIntent).getSavedIntent();
        assertEquals(DialogActivityWithContent.class.getName(), dialog.getComponent().getClassName());

        // A message with a link gets an "Open" action that hands the link to the URI launcher.
        Notification linked = notifications.getNotification("msgsurvey", 1000 + Math.abs("survey".hashCode()));
        // A non-numeric id such as "survey" gets 1000 plus the absolute value of its hashCode as
        // notification id, so the lookup needs both the tag and that number.
        assertNotNull(linked);
        assertEquals(1, linked.actions.length);
        assertEquals("https://127.0.0.1/survey",
                shadowOf(linked.actions[0].actionIntent).getSavedIntent().getData().toString());

        // Fetching again shows nothing new: each tag is shown once.
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // fetchMessages is called directly, without restarting the activity, to test the
        // shown-once rule on its own.
        GlobalMessages.getInstance(context).fetchMessages();
        // This only proves the second request reached the server.
        MainLooper.waitFor(() -> server.calls().stream().filter("information"::equals).count() == 2);
        // The pause and idle let any handling of the reply post to the main looper before the
        // empty result is checked; without them the check could pass too early.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> after = notifications.getAllNotifications();
        assertTrue(after.isEmpty());
    }

}
