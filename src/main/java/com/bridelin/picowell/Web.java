/*
 * Displays one web page from the "url" extra in a WebView with JavaScript and built-in zoom on.
 * The WebChromeClient feeds load progress, 0 to 100, into the spinner bar, and the WebViewClient
 * hides the bar when a page finishes.
 */
package com.bridelin.picowell;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

/**
 * Shows the page of the "url" extra; links open in the same WebView.
 */
public class Web extends Activity {
	private ProgressBar spinner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setCustomView(R.layout.actionbar_style);
		spinner = (ProgressBar) findViewById(R.id.spinnerWeb);
		WebView webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				spinner.setProgress(newProgress);
			}
		});
		// Setting any WebViewClient makes the WebView load tapped links itself instead of passing
		// them to another app.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				spinner.setVisibility(View.GONE);
			}
		});
		webView.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// The up arrow enabled above is handled as back, returning to the previous screen.
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
