package valmeMex.valmeMex.web;

import android.webkit.WebChromeClient;

/**
 * Base of the app's web chrome clients.
 */
public class BaseWebChromeClient extends WebChromeClient {
}
