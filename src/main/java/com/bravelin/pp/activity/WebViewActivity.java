/*
 * Opens the address from the "url" extra in an embedded WebView with JavaScript on. Every followed
 * link stays in the same view, and each page's title is copied to the title bar.
 */
package com.bravelin.pp.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravelin.pp.R;

/**
 * Web page screen: loads the "url" extra; the page's title goes to the title bar.
 */
public class WebViewActivity extends BaseActivity implements View.OnClickListener {
	private TextView mTitle;
	private ImageView mBack;
	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		findViewById();
		initEvent();
		initView();
	}

	private void findViewById() {
		mTitle = (TextView) findViewById(R.id.text_title);
		mBack = (ImageView) findViewById(R.id.button_bar_left);
		mWebView = (WebView) findViewById(R.id.webview);
	}

	private void initEvent() {
		mBack.setOnClickListener(this);
	}

	private void initView() {
		mBack.setVisibility(View.VISIBLE);
		// JavaScript is turned on before any page loads, so the first page can run its scripts.
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Links open inside this screen instead of the system browser.
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				// The code sets no title of its own; each title a page reports replaces the
				// previous one as the user navigates.
				mTitle.setText(title);
			}
		});
		// The load comes last, after both clients are attached, so the first page's links and
		// title are handled too.
		mWebView.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_bar_left:
			onTopBackPressed();
			break;
		default:
			break;
		}
	}
}
