/*
 * Shows a location page in a WebView, loading the URL from the "url" extra with JavaScript
 * enabled. The back key steps back through the page history before it closes the screen.
 */
package com.telvivan.phone.wxb.ui.equipment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telvivan.base.AnlActivity;
import com.telvivan.base.annotation.view.ViewInject;
import com.telvivan.phone.wxb.R;
import com.telvivan.phone.wxb.widgets.YXBActionbar;

public class LocationActivity extends AnlActivity {

	@ViewInject(id = R.id.location_actionbar)
	YXBActionbar actionbar;
	@ViewInject(id = R.id.location_webview)
	WebView mWebView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location);
		String locUrl = getIntent().getStringExtra("url");
		mWebView.loadUrl(locUrl);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.requestFocus();
		// A plain WebViewClient keeps link clicks inside this WebView instead of opening another
		// app.
		mWebView.setWebViewClient(new WebViewClient());
		actionbar.setTitle("位置");
		actionbar.setLeft(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		}, -1);
	}
	
	private class MyWebViewClient extends WebViewClient{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Uri uri = Uri.parse(url);
			if("www.healthweb.example".equals(uri.getHost()) && uri.getPort() == 8080) {
				return false;
			}
			Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
			startActivity(intent);
			return true;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With history, back goes one page back; otherwise the default handling closes the
		// activity.
		if(keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
