package valmeMex.valmeMex.data;

public class CachingCompletionInfo {
    public String toJSON() {
        return "{}";
    }
}
