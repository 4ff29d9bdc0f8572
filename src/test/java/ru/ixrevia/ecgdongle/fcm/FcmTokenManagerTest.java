package ru.ixrevia.ecgdongle.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import ru.ixrevia.apistub.ApiServerStandIn;
import ru.ixrevia.common.database.ResearchDatabase;
import ru.ixrevia.common.model.Payment;
import ru.ixrevia.ecgdongle.MainActivityEcgStick;
import ru.ixrevia.ecgdongle.MainLooper;

/** J12: the push token is fetched at the app's start and synced with the server. */
@RunWith(RobolectricTestRunner.class)
public class FcmTokenManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Same preferences file the manager writes, opened here so the test can inspect the oldToken
     * key.
     */
    private final SharedPreferences stored = context.getSharedPreferences("token", Context.MODE_PRIVATE);
    private ApiServerStandIn server;
    private String apiUrl;

    @Before
    public void setUp() throws Exception {
        // Kept so tearDown can put back the URL the build supplied.
        apiUrl = System.getProperty("ecgdongle.api.url");
        server = new ApiServerStandIn();
        // a fresh process has not checked its token yet
        Field lastCheckTime = FcmTokenManager.class.getDeclaredField("lastCheckTime");
        lastCheckTime.setAccessible(true);
        lastCheckTime.setLong(FcmTokenManager.getInstance(), 0L);
    }

    @After
    public void tearDown() {
        server.close();
        // Restores only when setUp found a value; otherwise the property keeps what the test set.
        if (apiUrl != null) {
            System.setProperty("ecgdongle.api.url", apiUrl);
        }
    }

    @Test
    public void appStartFetchesTokenAndSendsIt() {
        System.setProperty("ecgdongle.api.url", server.baseUrl());
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Robolectric.buildActivity(MainActivityEcgStick.class, launch).setup();

        MainLooper.waitFor(() -> FcmTokenManager.getTokenStatus(context) == TokenStatus.SentToServer);
        assertTrue(server.calls().contains("push_token"));
        // The manager must hold exactly the token the Firebase instance ID reports, not a copy
        // made earlier.
        assertEquals(FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken(),
                FcmTokenManager.getInstance().getToken(context));
    }

    @Test
    public void tokenStatusFollowsChangesAndSends() {
        // the server is not reached here: every token stays unsent until markSent
        System.setProperty("ecgdongle.api.url", "http://127.0.0.1:9/");
        FcmTokenManager manager = FcmTokenManager.getInstance();
        assertNull(manager.getToken(context));
        // Storing null leaves nothing to send, so the status stays None.
        manager.storeToken(null, context);
        assertEquals(TokenStatus.None, FcmTokenManager.getTokenStatus(context));

        manager.storeToken("a", context);
        assertEquals(TokenStatus.NotSentToServer, FcmTokenManager.getTokenStatus(context));
        // "a" then "b" with nothing sent yet stays NotSentToServer, not Updated, and the latest
        // value replaces the earlier one.
        manager.storeToken("b", context);
        assertEquals(TokenStatus.NotSentToServer, FcmTokenManager.getTokenStatus(context));
        assertEquals("b", manager.getToken(context));
        manager.markSent(context);
        assertEquals(TokenStatus.SentToServer, FcmTokenManager.getTokenStatus(context));

        // Storing the token that was already sent changes nothing.
        manager.storeToken("b", context);
        assertEquals(TokenStatus.SentToServer, FcmTokenManager.getTokenStatus(context));
        manager.storeToken("c", context);
        // After "b" was sent, "c" then "d" give UpdatedNotSentToServer, and oldToken still holds
        // "b", the last one sent, not "c".
        manager.storeToken("d", context);
        assertEquals(TokenStatus.UpdatedNotSentToServer, FcmTokenManager.getTokenStatus(context));
        assertEquals("d", manager.getToken(context));
        assertEquals("b", stored.getString("oldToken", null));
        manager.markSent(context);
        assertEquals(TokenStatus.SentToServer, FcmTokenManager.getTokenStatus(context));
        // markSent also clears oldToken.
        assertNull(stored.getString("oldToken", null));
    }

    @Test
    public void tokenOfUserWithStoredResearchIsSentAsChanged() {
        System.setProperty("ecgdongle.api.url", server.baseUrl());
        Payment sent = new Payment();
        sent.setRequestId("R1");
        sent.setCurrency("RUB");
        sent.setStatus(Payment.PaymentStatus.values()[0]);
        // A saved payment record makes the manager report the token as changed instead of new.
        ResearchDatabase.saveFile(context, sent);

        FcmTokenManager.getInstance().storeToken("t1", context);

        MainLooper.waitFor(() -> FcmTokenManager.getTokenStatus(context) == TokenStatus.SentToServer);
        assertTrue(server.calls().contains("push_token_changed"));
        assertTrue(!server.calls().contains("push_token"));
    }

}
