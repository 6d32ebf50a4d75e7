/*
 * Runs an OAuth-style Aldanex sign-in that asks for a token response, inside a dialog, and reports
 * the outcome to an AldanexConnectorAuthListener. authorize builds the authorize URL from fixed
 * parameters through generateURL and encodeUrl, wipes WebView cookies, and shows
 * AldanexConnectorDialog, whose callbacks are mapped onto the listener. Coded errors and the
 * not-adult case first go through an AlertDialog from openErrorDialog, which reports onAuthError
 * once the user confirms or backs out. Building a connector also replaces the process-wide default
 * HTTPS socket factory.
 */
package com.aldanex.connect;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.brareno.ui.internal.ResourceUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class AldanexConnector {

	private static final String CLIENT_ID = "client_id";
	private static final String RESPONSE_TYPE = "response_type";
	private static final String REDIRECT_URI = "redirect_uri";
	private static final String SCOPE = "scope";
	private static final String PRESENT = "present";

	private static AldanexConnector instance = null;

	/**
	 * Builds a fresh connector on every call and overwrites instance, so each call reruns the
	 * constructor and installs the default socket factory again.
	 */
	public static synchronized AldanexConnector getInstance() {
		instance = new AldanexConnector();

		return instance;
	}

	/**
	 * Installs a TLS socket factory built from the platform's default key managers, default trust
	 * managers and a new SecureRandom. It becomes the default for every HttpsURLConnection in the
	 * process that does not set its own factory.
	 */
	private AldanexConnector() {
		SSLContext sslContext = null;

		try {
			sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, null, new SecureRandom());
		} catch (GeneralSecurityException e) {
		}

		if (sslContext != null) {
			HttpsURLConnection.setDefaultSSLSocketFactory(sslContext
					.getSocketFactory());
		}

	}

	/**
	 * Signs in with GPM_CALLBACK_URL as the redirect_uri sent to the authorize endpoint.
	 */
	public void authorize(final Activity context,
			final AldanexConnectorAuthListener listener) {
		authorize(context, listener, GPM_CALLBACK_URL);
	}

	/**
	 * Selects which string resource openErrorDialog shows: ERROR formats the error code into its
	 * message, and NOTADULT takes no argument.
	 */
	private enum DIALOG_TYPE {
		ERROR, NOTADULT

	}

	private void authorize(final Activity context,
			final AldanexConnectorAuthListener listener, String redirect_url) {
		// Wipes cookies first so no earlier WebView session is reused for the sign-in page.
		// createInstance runs before the dialog is built, so the cookie sync manager exists while
		// the page loads.
		clearCookies(context);

		CookieSyncManager.createInstance(context);

		String url = generateURL(redirect_url);

		new AldanexConnectorDialog(context, url, new AldanexConnectorDialogListener() {

			@Override
			public void onAldanexError(Bundle values) {
				// A non-empty error_code is shown to the user before onAuthError fires; a missing
				// or empty one reports the error at once.
				String error_code = values.getString("error_code");

				if (!TextUtils.isEmpty(error_code)) {
					openErrorDialog(context, listener, error_code, DIALOG_TYPE.ERROR);
				} else {
					listener.onAuthError();
				}

			}

			@Override
			public void onError() {
				listener.onAuthError();
			}

			@Override
			public void onComplete(Bundle values) {
				listener.onAuthComplete(values);
			}

			@Override
			public void onCancel() {
				listener.onCancel();
			}

			@Override
			public void onAdultAuthError() {
				// Passes an empty code because the not-adult message has no placeholder.
				openErrorDialog(context, listener, "", DIALOG_TYPE.NOTADULT);
			}
		}).show();

		// Runs as soon as show() returns and wipes the whole cookie store again.
		clearCookies(context);
	}

	/**
	 * URLEncoder escapes commas, so the scope goes out as
	 * auth%2Coffline_access%2Ctermination%2Cisadult%2Cmoderation. The five pairs follow the base
	 * URL after a single ?, in whatever order the Bundle's key set yields them.
	 */
	private String generateURL(String redirect_uri) {
		Bundle parameters = new Bundle();
		parameters.putString(CLIENT_ID, ALDANEX_ID);
		parameters.putString(REDIRECT_URI, redirect_uri);
		parameters.putString(RESPONSE_TYPE, "token");
		parameters.putString(SCOPE,
				"auth,offline_access,termination,isadult,moderation");
		parameters.putString(PRESENT, "qs");

		return GPM_AUTHORIZE_URL + "?" + encodeUrl(parameters);
	}

	/**
	 * Joins key=value pairs with &, and the first flag keeps a leading & off. A null or empty
	 * Bundle yields an empty string. Both sides use form encoding, so a space becomes + rather
	 * than %20.
	 */
	private String encodeUrl(Bundle parameters) {
		if (parameters == null) {
			return "";
		}

		StringBuilder sb = new StringBuilder();
		boolean first = true;

		for (String key : parameters.keySet()) {
			if (first)
				first = false;
			else
				sb.append("&");

			// UTF-8 is a charset every Java platform must support, so the
			// UnsupportedEncodingException branch is not reached in practice.
			try {
				sb.append(URLEncoder.encode(key, "UTF-8")
						+ "="
						+ URLEncoder.encode(parameters.getString(key), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
			}
		}

		return sb.toString();
	}

	/**
	 * removeAllCookie clears every cookie in the app's WebView cookie store, not just the cookies
	 * for the Aldanex host.
	 */
	public void clearCookies(final Context context) {
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
	}
	
	private void openErrorDialog(final Activity context, final AldanexConnectorAuthListener listener, String error_code, DIALOG_TYPE type)	{
		// The listener hears of the failure only after this message is closed, never while it is
		// on screen.
		AlertDialog mNote = new AlertDialog.Builder(context).create();
		if (type == DIALOG_TYPE.ERROR) {
			// getString with a format argument inserts error_code into the resource string's
			// placeholder.
			mNote.setMessage(context.getResources().getString(ResourceUtil.get_string("pp_aldanex_error"), error_code));
		} else if (type == DIALOG_TYPE.NOTADULT) {
			mNote.setMessage(context.getResources().getString(ResourceUtil.get_string("pp_aldanex_not_adult")));
		}
		
		DialogInterface.OnClickListener dialoglistener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The confirm button reports the error to the listener; a cancel reports it below.
				if (which == DialogInterface.BUTTON_POSITIVE) {
					listener.onAuthError();
	            }
			}
		};

		mNote.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event)
			{
				// Returning true consumes the key, so every key except back and delete is
				// swallowed. Those two fall through to the dialog's default handling, where back
				// cancels the dialog.
				return !(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_DEL);
			}
		});

		mNote.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				// Back closes the dialog without confirm, so the error is reported here.
				listener.onAuthError();
			}
		});
		
		mNote.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(ResourceUtil.get_string("pp_aldanex_confirm")), dialoglistener);
		mNote.show();
	}
	
	/**
	 * GPM_CALLBACK_URL is the redirect passed by the public authorize, and GPM_AUTHORIZE_URL is
	 * the base that generateURL appends its query to.
	 */
	public static final String GPM_CALLBACK_URL = "http://brareno.com/mobile/externs/ALDANEX/callback";
	public static final String GPM_API_URL = "https://secure.m.aldanex.com/Api/me";
	public static final String GPM_API_PERMISSION_CANCEL = "https://secure.m.aldanex.com/Api/permission/cancel";
	public static final String GPM_ATOKEN_URL = "https://secure.m.aldanex.com/Oauth2/access_token";
	public static final String GPM_AUTHORIZE_URL = "https://secure.m.aldanex.com/Oauth2/authorize";
	public static final String GPM_AGREE_URL = "http://secure.m.aldanex.com/Oauth2/agree";

	/**
	 * ALDANEX_ID is the client_id value that generateURL puts into the query.
	 */
	public static final String ALDANEX_ID = "YOUR_ALDANEX_CLIENT_ID";
	public static final String ALDANEX_SEC = "YOUR_ALDANEX_CLIENT_SECRET";
}
