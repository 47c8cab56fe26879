// Stand-in for Firebase Messaging (stubs/): not served by the registries here, and no push service is reachable.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Token and topic requests need the push service, so they complete as failed tasks. */
public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final List<String> requestedTopics = new CopyOnWriteArrayList<>();

    private FirebaseMessaging() {}

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /** The topics subscriptions were asked for, as the messaging service would have received them. */
    public List<String> getRequestedTopics() {
        return requestedTopics;
    }

    public Task<Void> subscribeToTopic(String topic) {
        requestedTopics.add(topic);
        return Task.forFailure(new IOException("SERVICE_NOT_AVAILABLE: cannot subscribe to " + topic));
    }

    public Task<String> getToken() {
        return Task.forFailure(new IOException("SERVICE_NOT_AVAILABLE"));
    }
}
