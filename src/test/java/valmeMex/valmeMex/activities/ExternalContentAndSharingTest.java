/*
 * Drives MainActivity's JeeneeAndroid bridge the way page script would, then checks what leaves
 * the app: started intents, toasts, evaluated scripts, shortcuts and the activities those intents
 * open. Each test starts from a freshly set-up MainActivity. Bridge methods are found by
 * reflection and invoked, and the main looper is then drained so posted work has run before any
 * assertion. Outside parts are simulated with Robolectric shadows: installed browser packages, a
 * resolver that refuses unknown activities, and a local HTTP server for the PDF download.
 */
package valmeMex.valmeMex.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.content.pm.*;
import android.os.Looper;
import android.webkit.*;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import valmeMex.valmeMex.R;
import valmeMex.valmeMex.helpers.AssetHelper;

/** External links, PDF, sharing, sign-in and shortcut jobs, through MainActivity's JeeneeAndroid bridge as the page calls them. */
@RunWith(RobolectricTestRunner.class)
public class ExternalContentAndSharingTest {
    /**
     * URL is the ordinary https page used wherever a plain external link is needed; GUID is the
     * app id carried through the shortcut intents and URLs.
     */
    static final String URL = "https://example.com/p", GUID = "4f1c-9e0a";
    MainActivity main;
    WebView web;

    @Before
    public void launch() {
        // Runs MainActivity through create, start and resume, so the WebView and its bridge exist
        // before every test.
        main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        web = main.findViewById(R.id.appsheet_webview);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * With checkActivities on, Robolectric throws ActivityNotFoundException for any intent no
     * registered activity resolves, which lets a test reach the app's no-app handling.
     */
    static void noApps() {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    /**
     * Matches on name only, so every declared method with that name is invoked with these
     * arguments. The idle afterwards runs whatever the bridge posted to the main thread.
     */
    void call(String name, Object... args) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("JeeneeAndroid");
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                m.invoke(bridge, args);
            }
        }
        idle();
    }

    /**
     * Polls up to 250 times at 20 ms, about 5 s, for work done off the main thread, idling between
     * polls so callbacks posted back can land. It returns silently on timeout and leaves the check
     * to the caller's assertion.
     */
    static void await(java.util.function.BooleanSupplier done) throws Exception {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    /**
     * Each call consumes one recorded startActivity intent, so calls must follow the order in
     * which the app started them.
     */
    Intent next() {
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void externalLink() throws Exception {
        call("externalLink", "intent://x#Intent;scheme=s;component=a/.A;end");
        assertNull(next().getComponent());
        // The page is marked loaded before the theme is asked for; the callback is then fed the
        // JSON string "Dark", so the next external link opens with the dark address bar theme.
        call("onJavaScriptLoaded");
        main.getAppTheme();
        idle();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"Dark\"");
        call("externalLink", URL);
        ActivityController<ExternalContentActivity> c = Robolectric.buildActivity(ExternalContentActivity.class, next()).setup();
        Activity ext = c.get();
        assertEquals(R.style.AppTheme_AddressBar_Dark, (int) shadowOf(ext).callGetThemeResId());
        WebView view = ext.findViewById(R.id.external_content_webview);
        ShadowWebView s = shadowOf(view);
        assertEquals(URL, s.getLastLoadedUrl());
        // Simulating the page start sets the subtitle to the host alone, "example.com" for URL.
        s.getWebViewClient().onPageStarted(view, URL, null);
        assertEquals("example.com", ((TextView) ext.findViewById(R.id.address_bar_subtitle_TV)).getText().toString());
        // Open externally hands the same URL to a VIEW intent.
        ext.findViewById(R.id.address_bar_open_externally_button).performClick();
        assertEquals(URL, next().getDataString());
        // After the pause and resume that follow handing the link out, the activity is finishing.
        c.pause().resume();
        assertTrue(ext.isFinishing());
    }

    @Test
    public void pdf() throws Exception {
        // One-slot array so the server's handler lambda can record the Cookie header it received.
        String[] cookie = new String[1];
        byte[] pdf = ("%PDF-1.4 1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj 2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj"
                + " 3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 9 9]>>endobj trailer<</Root 1 0 R>>").getBytes();
        // Port 0 lets the system pick a free port, read back below through getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /a.pdf is mapped, so the request for /b.pdf gets the server's 404 and the first
        // viewer fails.
        server.createContext("/a.pdf", x -> {
            cookie[0] = x.getRequestHeaders().getFirst("Cookie");
            x.sendResponseHeaders(200, pdf.length);
            x.getResponseBody().write(pdf);
            x.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // Opened straight on a missing file, the viewer must finish itself and toast the
            // failure.
            Activity failed = Robolectric.buildActivity(PdfViewerActivity.class,
                    new Intent().putExtra("pdf_url", base + "/b.pdf")).setup().get();
            await(failed::isFinishing);
            assertEquals("Could not open the PDF", toast());
            // The cookie set through the bridge must arrive with the viewer's PDF request, as the
            // handler records it.
            call("setAuthCookie", "auth=1");
            // A link ending in .pdf leads to an intent that PdfViewerActivity is built from,
            // instead of the external content view.
            call("externalLink", base + "/a.pdf");
            Activity viewer = Robolectric.buildActivity(PdfViewerActivity.class, next()).setup().get();
            // Robolectric has no PdfRenderer (pdfium), so only the fetch with the cookie shows here
            await(viewer::isFinishing);
            assertEquals("auth=1", cookie[0]);
        } finally {
            // Stopping with delay 0 closes the server at once, even after a failed assertion.
            server.stop(0);
        }
    }

    @Test
    public void shareMapAndBrowser() throws Exception {
        // The started intent is a chooser; its EXTRA_INTENT is the send intent holding the text
        // and subject.
        call("shareText", "text", "subject");
        Intent share = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("subject", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The geo URI is sent explicitly to the maps package.
        call("openMap", "geo:0,0?q=park");
        assertEquals("com.google.android.apps.maps", next().getComponent().getPackageName());
        // With resolution checked and no browser registered, openInNativeBrowser must report by
        // toast instead of failing.
        noApps();
        call("openInNativeBrowser", URL);
        assertEquals("No app can handle url: " + URL, toast());
    }

    @Test
    public void mailSmsAndTelLinks() {
        // mailto, sms and tel links return true, so the WebView does not load them itself; an
        // https URL returns false and loads as usual.
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Query values are URL-decoded: subject and body move to extras, %20 becomes a space, and
        // the address goes into the EXTRA_EMAIL array.
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:a@b.com?subject=Hi&body=A%20B"));
        Intent mail = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("a@b.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("A B", mail.getStringExtra(Intent.EXTRA_TEXT));
        // For sms the query is dropped from the data URI and the body goes to the "sms_body"
        // extra.
        assertTrue(client.shouldOverrideUrlLoading(web, "sms:123?body=Hi%20there"));
        Intent sms = next();
        assertEquals("sms:123", sms.getDataString());
        assertEquals("Hi there", sms.getStringExtra("sms_body"));
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:555"));
        assertEquals("tel:555", next().getDataString());
        assertFalse(client.shouldOverrideUrlLoading(web, URL));
    }

    @Test
    public void signIn() throws Exception {
        // The provider query parameter picks the browser: "google" leads to the chrome package,
        // "microsoft" to com.microsoft.emmx.
        String login = "https://a.com/?provider=";
        // With no browser installed, sign-in opens MissingBrowserActivity.
        call("GoogleSignIn", login + "google");
        assertEquals(MissingBrowserActivity.class.getName(), next().getComponent().getClassName());
        // Each package gets one activity answering VIEW of http and https with the browsable and
        // default categories, so both count as installed browsers.
        ShadowPackageManager pm = shadowOf(main.getPackageManager());
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        for (String pkg : new String[]{"com.android.chrome", "com.microsoft.emmx"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.signatures = new Signature[]{new Signature("00")};
            pm.installPackage(info);
            ComponentName browser = new ComponentName(pkg, "B");
            pm.addActivityIfNotPresent(browser);
            pm.addIntentFilterForActivity(browser, filter);
        }
        call("GoogleSignIn", login + "microsoft");
        assertEquals("com.microsoft.emmx", next().getPackage());
        // After the microsoft sign-in, the onLogin.js asset is the last script run in the main
        // WebView.
        assertEquals(AssetHelper.getAsset(main, "onLogin.js"), shadowOf(web).getLastEvaluatedJavascript());
        call("GoogleSignIn", login + "google");
        Intent signIn = next();
        assertEquals("com.android.chrome", signIn.getPackage());
        assertEquals(login + "google", signIn.getDataString());

        // Even with resolution checked, the install button ends with a VIEW of the https store
        // page for the chrome package.
        call("triggerChromeInstall");
        Activity missing = Robolectric.buildActivity(MissingBrowserActivity.class, next()).setup().get();
        noApps();
        missing.findViewById(R.id.install_chrome_button).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.android.chrome", next().getDataString());
    }

    @Test
    public void shortcuts() throws Exception {
        // The pinned shortcut's intent, sent back through onNewIntent, must log shortcutAppStart
        // with GUID and reload with from=GUID.
        call("createShortcut", GUID);
        assertEquals("Shortcut added to your home screen", toast());
        ShortcutManager shortcuts = main.getSystemService(ShortcutManager.class);
        Intent opened = shortcuts.getPinnedShortcuts().get(0).getIntent();
        call("onJavaScriptLoaded");
        main.onNewIntent(opened);
        idle();
        assertEquals("JeeneeBrowserAPI.log.shortcutAppStart(\"" + GUID + "\")", shadowOf(web).getLastEvaluatedJavascript());
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("&from=" + GUID + "&"));
        // Switching the current app publishes a dynamic shortcut whose data equals the pinned one
        // with GUID replaced by "other".
        call("setCurrentAppGuid", "other", false);
        assertEquals(opened.getDataString().replace(GUID, "other"),
                shortcuts.getDynamicShortcuts().get(0).getIntent().getDataString());
    }
}
