/*
 * Maps app guids to messaging topic names. Each guid yields one topic equal to the guid, and
 * convertAppGuidsToTopics joins these in input order, keeping duplicates.
 */
package valmeMex.valmeMex.notifications;

import java.util.ArrayList;
import java.util.List;

/**
 * An app's notifications go to the topic named by its guid.
 */
public class FirebaseTopicGenerator {
    public static List<String> getTopicsForAppGuid(String appGuid) {
        List<String> topics = new ArrayList<>();
        topics.add(appGuid);
        return topics;
    }

    public static List<String> convertAppGuidsToTopics(List<String> appGuids) {
        List<String> topics = new ArrayList<>();
        for (String appGuid : appGuids) {
            topics.addAll(getTopicsForAppGuid(appGuid));
        }
        return topics;
    }
}
