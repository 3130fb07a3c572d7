package valmeMex.valmeMex.data;

public class CachingProgressInfo {
    public String toJSON() {
        return "{}";
    }
}
