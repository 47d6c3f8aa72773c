// Stand-in for Capacitor's BridgeActivity (com.getcapacitor), which no registry reached here
// serves: it makes the bridge, shows the bridge's WebView and loads the server url into it.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

public class BridgeActivity extends Activity {

    protected Bridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bridge = new Bridge(this);
        setContentView(bridge.getWebView());
        String url = bridge.getServerUrl();
        // With no url this stub loads nothing, unlike Capacitor, which serves bundled assets.
        if (url != null) bridge.getWebView().loadUrl(url);
    }
}
