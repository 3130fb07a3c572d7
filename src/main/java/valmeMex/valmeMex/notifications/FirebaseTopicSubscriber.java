/*
 * Subscribes and unsubscribes this install to messaging topics with one asynchronous request per
 * topic. The outcome of each request is only logged, so a failure is neither retried nor reported
 * to the caller.
 */
package valmeMex.valmeMex.notifications;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Collections;
import java.util.List;

import valmeMex.valmeMex.helpers.Logger;

public class FirebaseTopicSubscriber {

    /**
     * Topic every install is subscribed to.
     */
    private static final List<String> DEFAULT_TOPICS = Collections.singletonList("all");

    private static final FirebaseTopicSubscriber INSTANCE = new FirebaseTopicSubscriber();

    public static FirebaseTopicSubscriber getInstance() {
        return INSTANCE;
    }

    public void subscribeToDefaultTopics(Context context) {
        subscribeToTopics(context, DEFAULT_TOPICS);
    }

    /**
     * Returns before any request completes, and an empty list does nothing.
     */
    public void subscribeToTopics(Context context, List<String> topics) {
        for (final String topic : topics) {
            // The loop variable is final and captured per iteration, so each log line names its
            // own topic.
            FirebaseMessaging.getInstance().subscribeToTopic(topic).addOnCompleteListener(
                    task -> Logger.logDebug("subscribe to topic " + topic + " succeeded: " + task.isSuccessful()));
        }
    }

    public void unsubscribeFromTopics(Context context, List<String> topics) {
        for (final String topic : topics) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic).addOnCompleteListener(
                    task -> Logger.logDebug("unsubscribe from topic " + topic + " succeeded: " + task.isSuccessful()));
        }
    }
}
