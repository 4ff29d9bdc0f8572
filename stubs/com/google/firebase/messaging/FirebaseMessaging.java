/*
 * Stand-in for com.google.firebase:firebase-messaging (class FirebaseMessaging), which no registry
 * serves. Only the members the app calls. As in firebase-messaging 20.x, the token is the one of
 * the instance id (see the FirebaseInstanceId stand-in).
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

public class FirebaseMessaging {

    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<String> getToken() {
        // The instance id task is already complete when it is returned.
        final InstanceIdResult result = FirebaseInstanceId.getInstance().getInstanceId().getResult();
        return Tasks.forResult(result.getToken());
    }
}
