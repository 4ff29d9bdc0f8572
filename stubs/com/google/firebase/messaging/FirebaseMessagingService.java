/*
 * Stand-in for com.google.firebase:firebase-messaging (class FirebaseMessagingService), which no
 * registry serves. Only the members the app calls, plus the service entry points that make them
 * run. As in the library, each delivered intent is handled off the main thread:
 * "com.google.firebase.MESSAGING_EVENT" (or the legacy c2dm RECEIVE) with a data message becomes a
 * RemoteMessage for onMessageReceived, "com.google.firebase.messaging.NEW_TOKEN" hands its
 * "token" extra to onNewToken. The service stops itself when no intent is left to handle.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseMessagingService extends Service {

    private static final String TAG = "FirebaseMessaging";
    private static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        final Thread thread = new Thread(runnable, "Firebase-Messaging-Intent-Handle");
        thread.setDaemon(true);
        return thread;
    });
    private final Object lock = new Object();
    private int runningTasks;
    private int lastStartId;

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final int onStartCommand(final Intent intent, int flags, int startId) {
        synchronized (lock) {
            lastStartId = startId;
            runningTasks++;
        }
        if (intent == null) {
            finishTask();
            return START_NOT_STICKY;
        }
        executor.execute(() -> {
            try {
                handleIntent(intent);
            } finally {
                finishTask();
            }
        });
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    private void handleIntent(Intent intent) {
        final String action = intent.getAction();
        if (ACTION_NEW_TOKEN.equals(action)) {
            onNewToken(intent.getStringExtra("token"));
        } else if (ACTION_MESSAGING_EVENT.equals(action) || ACTION_RECEIVE.equals(action)) {
            String messageType = intent.getStringExtra("message_type");
            if (messageType == null) {
                messageType = "gcm";
            }
            if ("gcm".equals(messageType)) {
                final Bundle extras = intent.getExtras();
                onMessageReceived(new RemoteMessage(extras != null ? extras : new Bundle()));
            } else {
                Log.w(TAG, "Received message of type " + messageType + " (not handled)");
            }
        } else {
            Log.d(TAG, "Unknown intent action: " + action);
        }
    }

    private void finishTask() {
        synchronized (lock) {
            runningTasks--;
            if (runningTasks == 0) {
                stopSelfResult(lastStartId);
            }
        }
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }
}
