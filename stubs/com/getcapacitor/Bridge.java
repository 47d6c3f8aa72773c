// Stand-in for Capacitor's Bridge (com.getcapacitor), which no registry reached here serves:
// the WebView that shows the web app, and server.url from the app's capacitor.config.json.
package com.getcapacitor;

import android.content.Context;
import android.webkit.WebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class Bridge {

    private final WebView webView;
    private final String serverUrl;

    /**
     * Only the WebView and server url are set up here; Capacitor's Bridge also registers plugins
     * and its own WebViewClient.
     */
    Bridge(Context context) {
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        serverUrl = readServerUrl(context);
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public WebView getWebView() {
        return webView;
    }

    private static String readServerUrl(Context context) {
        try (InputStream in = context.getAssets().open("capacitor.config.json")) {
            JSONObject server = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                .optJSONObject("server");
            return server != null ? server.optString("url", null) : null;
        } catch (Exception e) {
            return null;
        }
    }
}
