package valmeMex.valmeMex.notifications;

import java.util.ArrayList;
import java.util.List;

public class FirebaseTopicGenerator {
    public static List<String> getTopicsForAppGuid(String appGuid) {
        return new ArrayList<>();
    }

    public static List<String> convertAppGuidsToTopics(List<String> appGuids) {
        return new ArrayList<>();
    }
}
