package valmeMex.valmeMex.data;

import com.google.gson.Gson;

/**
 * Progress of caching an app template's files: how many urls were handled, out of how many, and how many failed.
 */
public class CachingProgressInfo {

    private final int done;

    private final int total;

    private final int failed;

    public CachingProgressInfo(int done, int total, int failed) {
        this.done = done;
        this.total = total;
        this.failed = failed;
    }

    public String toJSON() {
        return new Gson().toJson(this);
    }
}
