package valmeMex.valmeMex.notifications;

import android.content.Context;

import java.util.List;

public class FirebaseTopicSubscriber {

    private static final FirebaseTopicSubscriber INSTANCE = new FirebaseTopicSubscriber();

    public static FirebaseTopicSubscriber getInstance() {
        return INSTANCE;
    }

    public void subscribeToDefaultTopics(Context context) {
    }

    public void subscribeToTopics(Context context, List<String> topics) {
    }

    public void unsubscribeFromTopics(Context context, List<String> topics) {
    }
}
