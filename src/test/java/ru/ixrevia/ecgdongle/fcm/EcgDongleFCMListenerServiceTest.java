/*
 * Tests how push data becomes notifications. A Firebase-style intent is sent to
 * EcgDongleFCMListenerService, and createHandler maps message data to AppNotification subclasses
 * or to null. processMessage posts and replaces notifications by request id and stores a
 * promocode. A push delivered to the launcher activity opens DialogActivityWithContent. The
 * helpers data and handlerFor build messages from key-value pairs.
 */
package ru.ixrevia.ecgdongle.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashMap;
import java.util.Map;

import ru.ixrevia.ecgdongle.MainActivityEcgStick;
import ru.ixrevia.ecgdongle.dialog.DialogActivityWithContent;
import ru.ixrevia.ecgdongle.notification2.AppNotification;
import ru.ixrevia.ecgdongle.notification2.ProcessingNotification;
import ru.ixrevia.ecgdongle.notification2.RecommendationNotification;
import ru.ixrevia.ecgdongle.notification2.ResearchAnalyzedNotification;
import ru.ixrevia.ecgdongle.notification2.ResearchRejectedNotification;
import ru.ixrevia.ecgdongle.notification2.SubscriptionExpiresNotification;
import ru.ixrevia.petnet.R;

/** J12: push messages become notifications, and a tap on one opens its dialog. */
@RunWith(RobolectricTestRunner.class)
public class EcgDongleFCMListenerServiceTest {

    /**
     * Set up afresh for each test instance, so every test sees only the notifications it posted
     * itself.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));

    @Test
    public void deliveredMessageShowsNotificationWhoseTapOpensDialog() throws Exception {
        // The extras play the part of the message data: type, requestId, timestamp and ratingCode
        // feed the handler, and the title and dialog link are checked below.
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("from", "1234567890")
                .putExtra("google.message_id", "0:1")
                .putExtra("type", "ResearchDone")
                .putExtra("requestId", "R42")
                .putExtra("timestamp", "1700000000")
                .putExtra("ratingCode", "7");
        // The notification shows up asynchronously after startCommand, so the loop below polls for
        // up to 10 seconds.
        Robolectric.buildService(EcgDongleFCMListenerService.class, push).create().startCommand(0, 1);

        long end = System.currentTimeMillis() + 10000;
        while (notifications.size() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(1, notifications.size());
        // The analyzed notification is found by its request id as the tag and id 4; the processing
        // notifications in a later test use id 5.
        Notification notification = notifications.getNotification("R42", 4);
        assertEquals(context.getString(R.string.researchAnalyzedTitle),
                notification.extras.getString(Notification.EXTRA_TITLE));

        // the tap: the content intent travels through a parcel, as it does between processes
        Intent saved = shadowOf(notification.contentIntent).getSavedIntent();
        // Writing the saved intent into a parcel and reading it back from position 0 shows its
        // extras survive serialization, as they would when the tap comes from another process.
        Parcel parcel = Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent tapped = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Custom parcelable extras have to be read back with the app's class loader, or
        // unparcelling them fails.
        tapped.setExtrasClassLoader(getClass().getClassLoader());

        DialogActivityWithContent dialog =
                Robolectric.buildActivity(DialogActivityWithContent.class, tapped).setup().get();
        assertEquals(context.getString(R.string.researchAnalyzedTitle), dialog.getTitle().toString());
        Button open = dialog.findViewById(R.id.positiveButton);
        assertEquals(View.VISIBLE, open.getVisibility());
        // The positive button should open a view link that carries requestId R42 as id and
        // ratingCode 7 as code, then finish the dialog.
        open.performClick();
        Intent view = shadowOf(dialog).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("R42", view.getData().getQueryParameter("id"));
        assertEquals("7", view.getData().getQueryParameter("code"));
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void messageTypesMapToTheirNotifications() {
        // Both processing and Processing (below) map to the same notification, and here an empty
        // timestamp is accepted.
        assertEquals(ProcessingNotification.class, handlerFor("type", "processing", "requestId", "R1", "timestamp", ""));
        assertEquals(ResearchAnalyzedNotification.class, handlerFor("type", "ResearchDone", "requestId", "R1", "timestamp", "5"));
        // No type at all, but promocode and reason present, still gives the rejected notification.
        assertEquals(ResearchRejectedNotification.class,
                handlerFor("requestId", "R1", "timestamp", "5", "promocode", "", "reason", "noise"));
        assertEquals(SubscriptionExpiresNotification.class, handlerFor("type", "SubscribeTrialExpire", "url", "http://localhost/"));
        assertEquals(RecommendationNotification.class, handlerFor("type", "Message", "title", "t", "message", "m"));
        // no notification: AutoCheckDone, a type in other case, a missing or bad timestamp, no type
        assertNull(handlerFor("type", "AutoCheckDone", "requestId", "R1"));
        // Lower-case researchdone maps to nothing, so ResearchDone is matched exactly.
        assertNull(handlerFor("type", "researchdone", "requestId", "R1", "timestamp", "5"));
        assertNull(handlerFor("type", "ResearchDone", "requestId", "R1"));
        // A non-numeric timestamp drops the message, while the empty one above did not.
        assertNull(handlerFor("type", "Processing", "requestId", "R1", "timestamp", "soon"));
        assertNull(handlerFor("title", "t"));
    }

    @Test
    public void analyzedMessageSavesPromocodeAndReplacesProcessingNotification() {
        // processMessage is called directly here, on the test thread, so the notifications are
        // checked without polling.
        EcgDongleFCMListenerService service = Robolectric.setupService(EcgDongleFCMListenerService.class);
        service.processMessage("1", data("type", "Processing", "requestId", "R7", "timestamp", "1"));
        service.processMessage("1", data("type", "Processing", "requestId", "R8", "timestamp", "1"));
        // Different request ids are different tags, so both processing notifications stay.
        assertEquals(2, notifications.size());

        service.processMessage("1", data("type", "ResearchDone", "requestId", "R7", "timestamp", "2",
                "promocode", "1111-2222-3333-4444"));

        // The result for R7 cancels R7's processing notification (id 5), posts its analyzed one
        // (id 4), leaves R8 alone and saves the promocode in the default preferences under
        // ecg_pr_promo.
        assertNull(notifications.getNotification("R7", 5));
        assertTrue(notifications.getNotification("R8", 5) != null);
        assertTrue(notifications.getNotification("R7", 4) != null);
        assertEquals("1111-2222-3333-4444",
                PreferenceManager.getDefaultSharedPreferences(context).getString("ecg_pr_promo", null));
    }

    @Test
    public void pushIntentToMainActivityOpensMessageAndFinishes() {
        // Push extras on the launcher intent: the activity should pass the message on instead of
        // starting normally.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                .putExtra("google.message_id", "0:2")
                .putExtra("from", "1234567890")
                .putExtra("type", "Message")
                .putExtra("title", "Hello")
                .putExtra("message", "Line\\nnext");
        // as on a device, an activity finishing in onCreate goes no further
        Activity main = Robolectric.buildActivity(MainActivityEcgStick.class, launch).create().get();
        // Runs work posted during onCreate, such as starting the dialog, before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());

        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DialogActivityWithContent.class.getName(), opened.getComponent().getClassName());
        DialogActivityWithContent dialog =
                Robolectric.buildActivity(DialogActivityWithContent.class, opened).setup().get();
        assertEquals("Hello", dialog.getTitle().toString());
        // The extra holds a backslash followed by n, and the dialog shows it as a real line break.
        assertEquals("Line\nnext", ((TextView) dialog.findViewById(R.id.message)).getText().toString());

        // with a url the tap opens it directly
        AppNotification withUrl = EcgDongleFCMListenerService.createHandler(
                FcmMessage.parse("1", data("type", "Message", "title", "t", "url", "http://localhost/news")), context);
        PendingIntent pending = withUrl.createContentIntent();
        // With a url, the content intent is the view intent of that url itself, not the dialog.
        assertEquals("http://localhost/news", shadowOf(pending).getSavedIntent().getDataString());
    }

    private Class<?> handlerFor(String... keysAndValues) {
        AppNotification handler = EcgDongleFCMListenerService.createHandler(FcmMessage.parse("1", data(keysAndValues)), context);
        // Null when createHandler makes no notification; otherwise the handler's class, which the
        // tests compare.
        return handler == null ? null : handler.getClass();
    }

    private static Map<String, String> data(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        // Reads the arguments as key and value pairs; a repeated key keeps its last value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return data;
    }
}
