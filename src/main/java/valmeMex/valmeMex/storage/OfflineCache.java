/*
 * Downloads an app template's urls one after another on the calling thread into files/cache/<uuid
 * of template>/<uuid of url>, each with a sibling .type file. It later serves them back as
 * WebResourceResponses. After every url, whether it succeeded or failed, progress goes to the
 * progress listener. Then the completion listener and finally onComplete run once. The listeners
 * are fields of one lazily created instance, so setting one replaces the previous listener for
 * every caller.
 */
package valmeMex.valmeMex.storage;

import android.content.Context;
import android.webkit.WebResourceResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import valmeMex.valmeMex.data.CachingCompletionInfo;
import valmeMex.valmeMex.data.CachingProgressInfo;
import valmeMex.valmeMex.helpers.Logger;

/**
 * Files fetched for an app template and kept in the app's files/cache folder, one folder per template:
 * each url's body is stored with a sibling ".type" file holding its mime type and encoding.
 */
public class OfflineCache {

    private static final String CACHE_FOLDER = "cache";

    private static final String TYPE_SUFFIX = ".type";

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
        // done counts every url tried and failed counts those that threw. With 5 urls and 1
        // failure, the last progress is (5, 5, 1) and completion gets (5, 1).
        int done = 0;
        int failed = 0;
        for (String url : urls) {
            try {
                cacheUrl(context, templateName, authCookie, url);
            } catch (Exception e) {
                failed++;
                Logger.logDebugException("failed to cache " + url, e);
            }
            done++;
            // Each listener is copied to a local first, so clearing it between the null check and
            // the call cannot make the call hit null.
            CacheProgressListener progressListener = cacheProgressListener;
            if (progressListener != null) {
                progressListener.onProgress(new CachingProgressInfo(done, urls.length, failed));
            }
        }
        CacheCompletedListener completedListener = cacheCompletedListener;
        if (completedListener != null) {
            completedListener.onCachingComplete(new CachingCompletionInfo(urls.length, failed));
        }
        if (onComplete != null) {
            onComplete.run();
        }
    }

    private void cacheUrl(Context context, String templateName, String authCookie, String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (authCookie != null) {
                connection.setRequestProperty("Cookie", authCookie);
            }
            // Any status other than 200 throws, so the url counts as failed and any copy cached
            // earlier stays as it was.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            byte[] body;
            try (InputStream in = connection.getInputStream()) {
                body = IOUtils.toByteArray(in);
            }
            String type = connection.getContentType() != null ? connection.getContentType() : "application/octet-stream";
            String encoding = "";
            // Takes the charset parameter from the content type. For example, "text/html;
            // charset=UTF-8" stores type text/html and encoding UTF-8. With no charset, the
            // encoding stays empty.
            for (String param : type.split(";")) {
                if (param.trim().toLowerCase().startsWith("charset=")) {
                    encoding = param.trim().substring("charset=".length());
                }
            }
            File file = getFile(context, templateName, url);
            // The type file holds two lines: the mime type without parameters, then the possibly
            // empty encoding. getCachedResponse serves a url only when both files exist.
            FileUtils.writeByteArrayToFile(file, body);
            FileUtils.writeStringToFile(new File(file.getPath() + TYPE_SUFFIX),
                    type.split(";")[0].trim() + "\n" + encoding, StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * @return the cached response for the url in the app template's cache, or null when it is not cached.
     */
    public WebResourceResponse getCachedResponse(Context context, String templateName, String url) {
        File file = getFile(context, templateName, url);
        File typeFile = new File(file.getPath() + TYPE_SUFFIX);
        if (!file.isFile() || !typeFile.isFile()) {
            return null;
        }
        try {
            // Limit -1 keeps a trailing empty field, so an empty encoding line still yields
            // type[1] as "". That empty value becomes a null encoding below.
            String[] type = FileUtils.readFileToString(typeFile, StandardCharsets.UTF_8).split("\n", -1);
            // The file stream is handed to the response open, for its reader to consume.
            return new WebResourceResponse(type[0], type[1].isEmpty() ? null : type[1], new FileInputStream(file));
        } catch (IOException e) {
            Logger.logDebugException("failed to read cached " + url, e);
            return null;
        }
    }

    private static File getFile(Context context, String templateName, String url) {
        // Name-based UUIDs turn any template name or url into a fixed, path-safe file name.
        // String.valueOf maps a null template name to the folder for "null".
        File templateFolder = new File(new File(context.getFilesDir(), CACHE_FOLDER),
                UUID.nameUUIDFromBytes(String.valueOf(templateName).getBytes(StandardCharsets.UTF_8)).toString());
        return new File(templateFolder, UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString());
    }

    public void clearCache(Context context) {
        try {
            // Deletes every template's cached files at once.
            FileUtils.deleteDirectory(new File(context.getFilesDir(), CACHE_FOLDER));
        } catch (IOException e) {
            Logger.logDebugException("failed to clear the offline cache", e);
        }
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
