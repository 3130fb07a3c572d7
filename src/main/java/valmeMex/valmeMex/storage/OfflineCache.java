package valmeMex.valmeMex.storage;

import android.content.Context;

import valmeMex.valmeMex.data.CachingCompletionInfo;
import valmeMex.valmeMex.data.CachingProgressInfo;

public class OfflineCache {

    private static OfflineCache instance;

    private CacheCompletedListener cacheCompletedListener;

    private CacheProgressListener cacheProgressListener;

    public static synchronized OfflineCache getInstance(Context context) {
        if (instance == null) {
            instance = new OfflineCache();
        }
        return instance;
    }

    public void setCachedFilesForAppTemplate(Context context, String templateName, String authCookie, String[] urls, Runnable onComplete) {
    }

    public void clearCache(Context context) {
    }

    public void setCacheCompletedListener(CacheCompletedListener listener) {
        cacheCompletedListener = listener;
    }

    public void clearCacheCompletedListener() {
        cacheCompletedListener = null;
    }

    public void setCacheProgressListener(CacheProgressListener listener) {
        cacheProgressListener = listener;
    }

    public void clearCacheProgressListener() {
        cacheProgressListener = null;
    }

    public interface CacheCompletedListener {
        void onCachingComplete(CachingCompletionInfo cachingCompletionInfo);
    }

    public interface CacheProgressListener {
        void onProgress(CachingProgressInfo cachingProgressInfo);
    }
}
