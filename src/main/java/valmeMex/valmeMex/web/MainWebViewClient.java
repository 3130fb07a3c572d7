/*
 * Hooks the main web view. Mailto, sms and tel links go to ShareManager instead of being loaded,
 * and the back history is cleared after a load the activity asked for. Requests are answered
 * locally when possible: first from the activity's offline cache for the current app, then by
 * treating the url's last path segment as a photo token. When both miss, the request goes to the
 * network.
 */
package valmeMex.valmeMex.web;

import android.net.MailTo;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.net.URLConnection;

import valmeMex.valmeMex.activities.MainActivity;
import valmeMex.valmeMex.helpers.ShareManager;
import valmeMex.valmeMex.storage.OfflineCache;
import valmeMex.valmeMex.storage.PhotoStorage;
import valmeMex.valmeMex.util.Util;

/**
 * Web view client of the main web view.
 */
public class MainWebViewClient extends WebViewClient {

    private final MainActivity activity;

    private final OfflineCache offlineCache;

    private final PhotoStorage photoStorage;

    public MainWebViewClient(MainActivity activity, OfflineCache offlineCache, PhotoStorage photoStorage) {
        this.activity = activity;
        this.offlineCache = offlineCache;
        this.photoStorage = photoStorage;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // The flag is read and reset in one call, so history is cleared after just one finished
        // page per request.
        if (activity.getAndResetShouldClearHistoryAfterLoad()) {
            view.clearHistory();
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (ShareManager.isMailtoUrl(url)) {
            MailTo mailTo = MailTo.parse(url);
            ShareManager.shareWithEmail(activity, mailTo.getTo(), mailTo.getSubject(), mailTo.getBody());
            // Returning true stops the web view from loading the url itself; returning false lets
            // it load as usual.
            return true;
        }
        if (ShareManager.isSmsUrl(url)) {
            ShareManager.shareWithSms(activity, url);
            return true;
        }
        if (ShareManager.isTelUrl(url)) {
            ShareManager.shareWithTelephone(activity, url);
            return true;
        }
        return false;
    }

    /**
     * Answers from the offline cache of the current app or with a locally held photo; anything else goes to the network.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        // The cache is looked up by the current app's long name, so only entries for that app are
        // served.
        WebResourceResponse cached = offlineCache.getCachedResponse(activity, activity.getCurrentAppLongName(), url);
        if (cached != null) {
            return cached;
        }
        String token = request.getUrl().getLastPathSegment();
        String path = token != null ? photoStorage.getFilePathOrUriForToken(activity, token) : null;
        if (path != null) {
            try {
                // The MIME type is guessed from the path's name and may be null, for example for a
                // content uri without an extension; the encoding is left null.
                return new WebResourceResponse(URLConnection.guessContentTypeFromName(path), null, Util.openStream(path));
            } catch (IOException e) {
                // A null response makes the web view fetch the url from the network.
                return null;
            }
        }
        return null;
    }
}
