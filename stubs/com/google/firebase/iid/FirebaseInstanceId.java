/*
 * Stand-in for com.google.firebase:firebase-iid (class FirebaseInstanceId), which no registry
 * serves. Only the members the app calls. As in the library, the instance id is made on the
 * device (random, first nibble 0x7, 11 base64url characters). There is no registration server to
 * issue the push token, so the token is minted here as well: the id, a colon and 96 random bytes
 * in base64url, made once per process and handed out to every later call.
 */
package com.google.firebase.iid;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

public class FirebaseInstanceId {

    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private final SecureRandom random = new SecureRandom();
    private String id;
    private String token;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        final String current = getOrCreateToken();
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getToken() {
                return current;
            }
        });
    }

    private synchronized String getOrCreateToken() {
        if (token == null) {
            final byte[] idBytes = new byte[8];
            random.nextBytes(idBytes);
            idBytes[0] = (byte) (0x70 | (idBytes[0] & 0x0f));
            id = Base64.encodeToString(idBytes, FLAGS).substring(0, 11);
            final byte[] tokenBytes = new byte[96];
            random.nextBytes(tokenBytes);
            token = id + ":" + Base64.encodeToString(tokenBytes, FLAGS);
        }
        return token;
    }
}
