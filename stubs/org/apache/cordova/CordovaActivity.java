// Stand-in for Apache Cordova 3.x's CordovaActivity, which no registry serves: only what the app calls.
package org.apache.cordova;

import android.app.Activity;
import android.webkit.WebView;

public class CordovaActivity extends Activity {
	public WebView appView;

	public void init() {
		Config.init(this);
		// A plain WebView with only JavaScript enabled, whereas Cordova builds a CordovaWebView
		// with plugins and its own clients.
		appView = new WebView(this);
		appView.getSettings().setJavaScriptEnabled(true);
		setContentView(appView);
	}

	public void loadUrl(String url) {
		appView.loadUrl(url);
	}
}
