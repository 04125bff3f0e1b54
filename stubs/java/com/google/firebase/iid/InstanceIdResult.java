/*
 * Stand-in for Firebase Instance ID's InstanceIdResult (push messaging): the push token that
 * FirebaseInstanceId minted for this install. Only the member that the app calls.
 */
package com.google.firebase.iid;

public interface InstanceIdResult {

    String getToken();

}
