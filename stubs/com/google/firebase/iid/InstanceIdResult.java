/*
 * Stand-in for com.google.firebase:firebase-iid (interface InstanceIdResult), which no registry
 * serves. Only the member the app calls.
 */
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
