package com.aldanex.connect;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the Aldanex authorize page in a WebView. When the page redirects to GPM_CALLBACK_URL, the
 * callback's query parameters (present=qs) are read into a Bundle and reported once: an
 * access_token to onComplete, isadult=N to onAdultAuthError, anything else to onAldanexError.
 * A page that fails to load reports onError; back reports onCancel. The dialog closes itself once
 * it has reported.
 */
public class AldanexConnectorDialog extends Dialog {

	private final String url;
	private final AldanexConnectorDialogListener listener;

	public AldanexConnectorDialog(Activity context, String url, AldanexConnectorDialogListener listener) {
		super(context);
		this.url = url;
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WebView webView = new WebView(getContext());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!url.startsWith(AldanexConnector.GPM_CALLBACK_URL)) {
					return false;
				}
				Uri uri = Uri.parse(url);
				Bundle values = new Bundle();
				for (String key : uri.getQueryParameterNames()) {
					values.putString(key, uri.getQueryParameter(key));
				}
				dismiss();
				if ("N".equals(values.getString("isadult"))) {
					listener.onAdultAuthError();
				} else if (!TextUtils.isEmpty(values.getString("access_token"))) {
					listener.onComplete(values);
				} else {
					listener.onAldanexError(values);
				}
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				dismiss();
				listener.onError();
			}
		});
		setContentView(webView);

		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				listener.onCancel();
			}
		});
		webView.loadUrl(url);
	}
}
