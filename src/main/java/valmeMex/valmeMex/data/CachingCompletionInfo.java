package valmeMex.valmeMex.data;

import com.google.gson.Gson;

/**
 * Outcome of caching an app template's files: how many urls there were and how many failed.
 */
public class CachingCompletionInfo {

    private final int total;

    private final int failed;

    public CachingCompletionInfo(int total, int failed) {
        this.total = total;
        this.failed = failed;
    }

    public String toJSON() {
        return new Gson().toJson(this);
    }
}
