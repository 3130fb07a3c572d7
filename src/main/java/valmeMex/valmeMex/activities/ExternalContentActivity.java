/*
 * Shows a single web page in an in-app WebView under an address bar, and hands links that the
 * WebView cannot load to other apps. The caller supplies the starting URL and a theme flag as
 * intent extras; onCreate applies the theme, wires the views, configures the WebView clients and
 * only then loads the URL. The web client fills the subtitle with the host when each page starts,
 * and the chrome client fills the title once the page reports one. The open-externally button
 * passes the current URL to another app, and isDone lets onResume close this screen when the user
 * returns.
 */
package valmeMex.valmeMex.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import valmeMex.valmeMex.R;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.helpers.Toaster;
import valmeMex.valmeMex.util.Util;

public class ExternalContentActivity extends WebViewActivity {
    /**
     * Extra holding the URL to load on start; handleUrl passes it to the WebView as given.
     */
    public static final String URL_EXTRA_KEY = "url";
    /**
     * Boolean extra that picks the dark address-bar theme; when it is absent, the light theme is
     * used.
     */
    public static final String DARK_THEME_KEY = "dark_theme";
    private WebView webView;
    private ImageView backButton;
    private ImageView externalBrowserButton;
    private TextView titleTV;
    private TextView subTitleTV;
    /**
     * Set only after the current page is handed to another app, so onResume closes this screen
     * when the user comes back.
     */
    private boolean isDone = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The theme has to be set before setContentView, or the inflated views will not use it.
        boolean darkTheme = intent.getBooleanExtra(DARK_THEME_KEY, false);
        if (darkTheme) {
            setTheme(R.style.AppTheme_AddressBar_Dark);
        } else {
            setTheme(R.style.AppTheme_AddressBar);
        }
        setContentView(R.layout.activity_external_content);
        // Runs before setupWebView, because setupWebView and getWebView both read the webView
        // field that this call assigns.
        initView();
        setupWebView();
        // Loaded after setupWebView so that the custom clients already see the first page start
        // and its title.
        handleUrl(intent.getStringExtra(URL_EXTRA_KEY));
    }

    private void initView() {
        webView = findViewById(R.id.external_content_webview);
        titleTV = findViewById(R.id.address_bar_title_TV);
        subTitleTV = findViewById(R.id.address_bar_subtitle_TV);
        backButton = findViewById(R.id.address_bar_back_button);
        externalBrowserButton = findViewById(R.id.address_bar_open_externally_button);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        externalBrowserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // Uses the URL the WebView is showing now, which can differ from the starting
                // extra after the user navigates.
                String url = webView.getUrl();
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(browserIntent);
                    isDone = true;
                } catch (ActivityNotFoundException e) {
                    // isDone stays false here, so the user stays on this page.
                    Toaster.displayToast("No app can handle url: " + url);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (isDone) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Steps back through the WebView's own history first and leaves the activity only when no
        // earlier page exists.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    private void handleUrl(final String url) {
        Logger.logDebug("navigating external content webview to url: " + url);
        webView.loadUrl(url);
    }

    @Override
    protected WebView getWebView() {
        return webView;
    }

    @Override
    protected void setupWebView() {
        super.setupWebView();
        webView.setWebViewClient(new WebViewClient() {
                                     @Override
                                     public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
                                         super.onPageStarted(view, url, favicon);

                                         // Falls back to the full url when it can't be parsed
                                         String hostname = url;
                                         try {
                                             URL parsedUrl = new URL(url);
                                             hostname = parsedUrl.getHost();
                                         } catch (MalformedURLException e) {
                                             e.printStackTrace();
                                         }
                                         subTitleTV.setText(hostname);

                                         // Cleared so the previous page's title is not shown until
                                         // onReceivedTitle supplies the new one.
                                         titleTV.setText(null);
                                     }

                                     @Override
                                     public boolean shouldOverrideUrlLoading(final WebView view, final String url) {

                                         // Only http and https URLs go to the WebView; any other
                                         // scheme is parsed as an Intent and given to another app.
                                         if (!URLUtil.isNetworkUrl(url)) {
                                             Intent intent = null;
                                             try {
                                                 intent = Intent.parseUri(url, 0);
                                                 // The parsed intent is passed through
                                                 // Util.sanitizeIntent before it is launched.
                                                 Util.sanitizeIntent(intent);

                                                 try {
                                                     startActivity(intent);
                                                     // Returning true stops the WebView from trying to
                                                     // load the scheme itself.
                                                     return true;
                                                 } catch (ActivityNotFoundException e) {
                                                     // When no app can handle it, a browser_fallback_url
                                                     // extra is loaded in place of the intent, but only
                                                     // if it is itself an http or https URL.
                                                     if (intent.hasExtra("browser_fallback_url")) {
                                                         Bundle bundle = intent.getExtras();
                                                         String fallbackUrl = bundle.getString("browser_fallback_url");
                                                         if (URLUtil.isNetworkUrl(fallbackUrl)) {
                                                             webView.loadUrl(fallbackUrl);
                                                             return true;
                                                         }
                                                     }
                                                 }

                                             } catch (URISyntaxException e) {
                                                 e.printStackTrace();
                                             }
                                         }

                                         // Reached for network URLs, unparsable URIs and unhandled
                                         // intents without a usable fallback, so the WebView loads
                                         // the URL normally.
                                         return false;
                                     }
                                 });
        webView.setWebChromeClient(new WebViewActivityWebChromeClient() {
            @Override
            public void onReceivedTitle(final WebView view, final String title) {
                super.onReceivedTitle(view, title);
                titleTV.setText(title);
            }
        });
    }

    @Override
    protected Object getJavascriptInterface() {
        return null;
    }

    @Override
    protected String getJavascriptInterfaceName() {
        return null;
    }
}
