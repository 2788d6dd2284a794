/*
 * Exposed to page JavaScript as "myObject". Bridge calls such as init() arrive off the UI thread,
 * so the load of show2.html is posted through the UI-thread handler.
 */
package com.example.flatuitest;

import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class MyJsMethod {
	
	private WebView webView = null;
	
	private Handler handler = null;
	
	public MyJsMethod(MainActivity htmlActivity,Handler handler) {
		webView = htmlActivity.findViewById(R.id.webview);
		this.handler = handler;
	}
	
	@JavascriptInterface
	public void init(){
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				webView.loadUrl("file:///android_asset/www/show2.html");
			}
		});
	}

	
}
