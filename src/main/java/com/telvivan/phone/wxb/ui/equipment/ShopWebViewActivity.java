/*
 * Opens a shop page in a WebView, taking its URL and action-bar title from the "url" and "title"
 * intent extras. getValue sets a custom user agent, enables JavaScript, turns zoom off, installs
 * both clients and then starts the load. The progress bar follows load progress and is hidden at
 * 100 or on a load error, and on an error a bundled error page replaces the content. The back key
 * steps back through the page history, and the WebView is destroyed with the activity.
 */
package com.telvivan.phone.wxb.ui.equipment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.telvivan.base.AnlActivity;
import com.telvivan.base.annotation.view.ViewInject;
import com.telvivan.phone.wxb.R;
import com.telvivan.phone.wxb.utils.Constant;
import com.telvivan.phone.wxb.widgets.YXBActionbar;

/**
 * 功    能：商城Webview
 */
public class ShopWebViewActivity extends AnlActivity {

	@ViewInject(id = R.id.shop_actionbar)
	YXBActionbar actionbar;
	@ViewInject(id = R.id.shop_webview)
	WebView mWebView;
	@ViewInject(id = R.id.progress_bar)
	ProgressBar mPB;
	private String loadUrl;
	private String titleString;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_webview);
		// getValue reads the extras and also configures the WebView and starts the first load.
		getValue();
		actionbar.setLeft(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		}, -1);
	}

	private void getValue() {
		Intent intent = getIntent();
		loadUrl = intent.getStringExtra("url");
		titleString = intent.getStringExtra("title");
		// Replaces the default WebView user agent with the app's Constant.UserAgent string.
		mWebView.getSettings().setUserAgentString(Constant.UserAgent);
		mWebView.getSettings().setJavaScriptEnabled(true);  
		mWebView.getSettings().setSupportZoom(false);
		mWebView.getSettings().setBuiltInZoomControls(false);
        mWebView.requestFocus();
        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.setWebChromeClient(new MyWebChromeClient());
        actionbar.setTitle(titleString);
        // The load comes last so the clients registered above receive the callbacks for this first
        // page.
        mWebView.loadUrl(loadUrl);
	}
	
	private class MyWebViewClient extends WebViewClient{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Uri uri = Uri.parse(url);
			// Both branches keep navigation inside this WebView: the matching host and port loads
			// normally, and any other URL is loaded explicitly.
			if("www.healthweb.example".equals(uri.getHost()) && uri.getPort() == 8080) {
				return false;
			}
			view.loadUrl(url);
			return true;
		}
		
        @Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
        	// Shows the bundled net_error.html asset in place of the failed page and hides the
        	// progress bar.
        	view.loadUrl("file:///android_asset/net_error.html");
        	mPB.setVisibility(View.GONE);
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}
	
	private class MyWebChromeClient extends WebChromeClient{
        @Override
        public void onReceivedIcon(WebView view, Bitmap icon) {
        	super.onReceivedIcon(view, icon);
        }
        
        @Override
        public void onReceivedTitle(WebView view, String title) {
        	super.onReceivedTitle(view, title);
        }
        
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// Below 100 the bar shows the percentage, for example 40; at 100 it is hidden.
			if(newProgress < 100) {
				mPB.setProgress(newProgress);
			} else {
				mPB.setVisibility(View.GONE);
			}
			super.onProgressChanged(view, newProgress);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		} 
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// The WebView is torn down before super.onDestroy releases the activity.
		mWebView.destroy();
		super.onDestroy();
	}
	
}
