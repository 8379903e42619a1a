// Stand-in for Firebase Cloud Messaging (not served here): the registration token.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/** Hands out this install's registration token, made once per process, as a completed Task. */
public class FirebaseMessaging {

    private static FirebaseMessaging instance;
    /**
     * New random UUID per process; FCM's token persists between launches.
     */
    private final String token = UUID.randomUUID().toString();

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
