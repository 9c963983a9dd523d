// Stand-in for Firebase Cloud Messaging's client: the push server can't be reached here,
// so subscribing only keeps the topic in this process.
package com.google.firebase.messaging;

import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private final Set<String> topics = new LinkedHashSet<>();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public void subscribeToTopic(String topic) {
        topics.add(topic);
    }

    /**
     * Firebase's public FirebaseMessaging offers no method for listing subscribed topics.
     */
    public Set<String> getSubscribedTopics() {
        return topics;
    }
}
