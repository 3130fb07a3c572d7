/*
 * Tests the bridge's offline cache against a local HTTP server that serves "body{}" as UTF-8 CSS
 * at /a.css, returns 404 elsewhere and records the Cookie header it receives. setUp first calls
 * onJavaScriptLoaded, then sets the auth cookie and makes "Shop" the current template. cacheFiles
 * downloads the URLs for a template and reports progress through evaluated scripts. The web view
 * client's shouldInterceptRequest then serves cached bodies only for the current template and
 * returns null otherwise, leaving the request to the network.
 */
package valmeMex.valmeMex.storage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import valmeMex.valmeMex.R;
import valmeMex.valmeMex.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class OfflineCacheTest {
    private HttpServer server;
    private String host, cookie;
    private WebView webView;
    private ShadowWebView shadow;
    private Object bridge;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; host is built from the actual port below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            // Keeps the Cookie of the latest request, so a test can check the auth cookie was sent
            // with downloads.
            cookie = x.getRequestHeaders().getFirst("Cookie");
            boolean ok = x.getRequestURI().getPath().equals("/a.css");
            x.getResponseHeaders().set("Content-Type", "text/css; charset=utf-8");
            // 6 is the length of "body{}"; -1 tells HttpServer no body follows the 404.
            x.sendResponseHeaders(ok ? 200 : 404, ok ? 6 : -1);
            if (ok) x.getResponseBody().write("body{}".getBytes());
            x.close();
        });
        server.start();
        host = "http://127.0.0.1:" + server.getAddress().getPort();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.appsheet_webview);
        shadow = shadowOf(webView);
        bridge = shadow.getJavascriptInterface("JeeneeAndroid");
        call("onJavaScriptLoaded");
        call("setAuthCookie", "auth=1");
        call("setCurrentTemplate", "Shop");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Invokes every declared method with this name, whatever its argument count, and discards
     * results.
     */
    private void call(String name, Object... args) throws Exception {
        for (Method m : bridge.getClass().getDeclaredMethods())
            if (m.getName().equals(name)) { m.setAccessible(true); m.invoke(bridge, args); }
    }

    /** Caches the urls for "Shop" through the bridge; returns the scripts evaluated until its callback ran. */
    private List<String> cache(String urls) throws Exception {
        call("cacheFiles", urls, "Shop", "done()");
        List<String> scripts = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs main-looper tasks one at a time and records the last evaluated script after each,
        // so progress scripts overwritten later are still seen. It sleeps while idle because
        // downloads finish off the main thread, and stops at done() or after 10 s. A task that
        // evaluates nothing records the previous script again.
        for (long end = System.currentTimeMillis() + 10000; !scripts.contains("done()") && System.currentTimeMillis() < end; ) {
            if (looper.isIdle()) Thread.sleep(5);
            else { looper.runOneTask(); scripts.add(shadow.getLastEvaluatedJavascript()); }
        }
        return scripts;
    }

    private WebResourceResponse serve(String url) {
        // Every method of this proxy returns the parsed Uri, so getUrl is the only request method
        // the client can use.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (p, m, a) -> Uri.parse(url));
        return shadow.getWebViewClient().shouldInterceptRequest(webView, request);
    }

    @Test
    public void cacheFilesStoresWithCookieCountsFailuresAndReports() throws Exception {
        // One URL succeeds and one gets 404, so progress reads done 2, total 2, failed 1.
        List<String> scripts = cache("[\"" + host + "/a.css\",\"" + host + "/gone\"]");
        assertEquals("auth=1", cookie);
        assertTrue(scripts.toString(), scripts.contains(
                "try{JeeneeBrowserAPI.offlineProgressChanged({\"done\":2,\"total\":2,\"failed\":1})}catch(e){}"));
        assertTrue(scripts.stream().anyMatch(s -> s.contains("'nativeCacheComplete', { detail: '{\"total\":2,\"failed\":1}'")));
        // done() is last because the loop stops as soon as it appears.
        assertEquals("done()", scripts.get(scripts.size() - 1));
        WebResourceResponse stored = OfflineCache.getInstance(null).getCachedResponse(webView.getContext(), "Shop", host + "/a.css");
        // The header "text/css; charset=utf-8" is stored split into MIME type and encoding.
        assertEquals("text/css", stored.getMimeType());
        assertEquals("utf-8", stored.getEncoding());
        assertEquals("body{}", IOUtils.toString(stored.getData(), "UTF-8"));
    }

    @Test
    public void cachedUrlOfTheCurrentAppIsServedOthersGoToTheNetwork() throws Exception {
        cache("[\"" + host + "/a.css\"]");
        assertEquals("body{}", IOUtils.toString(serve(host + "/a.css").getData(), "UTF-8"));
        assertNull(serve(host + "/b.css"));
        call("setCurrentTemplate", "Other");
        // Cached entries belong to "Shop", so another current template falls through to the
        // network.
        assertNull(serve(host + "/a.css"));
    }

    @Test
    public void clearCacheEmptiesIt() throws Exception {
        cache("[\"" + host + "/a.css\"]");
        call("clearCache");
        assertNull(serve(host + "/a.css"));
    }
}
