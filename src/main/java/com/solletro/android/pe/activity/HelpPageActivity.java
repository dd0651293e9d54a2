/*
 * Shows the page given by the URL extra in a WebView, keeping followed links inside it and using
 * Back to step through its history.
 */
package com.solletro.android.pe.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solletro.android.pe.R;

public class HelpPageActivity extends Activity implements View.OnKeyListener {
    private WebView mWeb;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.webview);

        // The layout's button row is hidden for this screen.
        findViewById(R.id.button_row).setVisibility(View.GONE);
		mWeb = (WebView) findViewById(R.id.browser);
		mWeb.setWebViewClient(new MyWebViewClient());
		mWeb.setOnKeyListener(this);
		
		String url = getIntent().getStringExtra("URL");
		mWeb.loadUrl(url);
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back steps through the WebView history. When there is no history, the key is left
		// unhandled so normal Back handling applies.
		if (keyCode == KeyEvent.KEYCODE_BACK && mWeb.canGoBack()) {
			mWeb.goBack();
			handled = true;
		}
		return handled;
	}
	
	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading the link in the same view and returning true keeps navigation inside this
			// WebView instead of handing it to another app.
			view.loadUrl(url);
			return true;
		}

	}
}
