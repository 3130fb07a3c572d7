package valmeMex.valmeMex.storage;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class NotificationSubscriptionPersistenceLayer {

    public NotificationSubscriptionPersistenceLayer(Context context) {
    }

    public void subscribeForNotifications(String appGuid) {
    }

    public SubscriptionDelta updateSubscriptionsInDatabase(String galleryNameOrApp, List<String> appGuids) {
        return new SubscriptionDelta(new ArrayList<>(), new ArrayList<>());
    }

    public static class SubscriptionDelta {
        private final List<String> toSubscribeTo;
        private final List<String> toUnsubscribeFrom;

        public SubscriptionDelta(List<String> toSubscribeTo, List<String> toUnsubscribeFrom) {
            this.toSubscribeTo = toSubscribeTo;
            this.toUnsubscribeFrom = toUnsubscribeFrom;
        }

        public List<String> getToSubscribeTo() {
            return toSubscribeTo;
        }

        public List<String> getToUnsubscribeFrom() {
            return toUnsubscribeFrom;
        }
    }
}
