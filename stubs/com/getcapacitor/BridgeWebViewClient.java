// Stand-in for Capacitor's BridgeWebViewClient (see BridgeActivity): a navigation it doesn't take
// loads in the web view, WebViewClient's own answer.
package com.getcapacitor;

import android.webkit.WebViewClient;

public class BridgeWebViewClient extends WebViewClient {
    public BridgeWebViewClient(Bridge bridge) {}
}
