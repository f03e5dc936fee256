/*
 * Fills the screen with a WebView page, and its title bar follows the page title. Every navigation
 * the page starts is first offered to the delegate. A true answer blocks the load and dismisses
 * the dialog without calling closeWebView. The close button, and back with no history left,
 * dismiss the dialog and then call closeWebView. closeWebView therefore means the user left, never
 * that a redirect matched. The back button only steps through history and does nothing on the
 * first page.
 */
package com.velverel.lib;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

/**
 * 全屏网页对话框（开心网登录、支付页面）。页面要去的每个URL先交给delegate.checkRedirectUrl
 */
public class WebViewDialog extends Dialog {

	public interface WebViewDialogDelegate {
		boolean checkRedirectUrl(String url);
		void closeWebView();
	}

	private final WebViewDialogDelegate delegate;
	private final WebView webView;

	public WebViewDialog(Activity context, String url, WebViewDialogDelegate delegate, boolean showBack) {
		super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		this.delegate = delegate;
		setContentView(R.layout.webview_fullscreen);

		webView = findViewById(R.id.webview);
		final TextView title = findViewById(R.id.title);
		View back = findViewById(R.id.back);
		// INVISIBLE rather than GONE keeps the back button's space, so the title does not shift.
		back.setVisibility(showBack ? View.VISIBLE : View.INVISIBLE);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(webView.canGoBack())
					webView.goBack();
			}
		});
		findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});

		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if(delegate.checkRedirectUrl(url)) {
					dismiss();
					return true;
				}
				return false;
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String pageTitle) {
				title.setText(pageTitle);
			}
		});
		webView.loadUrl(url);
	}

	@Override
	public void onBackPressed() {
		if(webView.canGoBack())
			webView.goBack();
		else
			close();
	}

	private void close() {
		dismiss();
		delegate.closeWebView();
	}
}
