/*
 * Runs a sign-in from start to finish against a local PP server. PPImpl.init hands the config to
 * PPCore, and the login screen opens AldanexConnectorDialog. The test then calls the dialog's
 * WebViewClient itself with the callback URL, as the sign-in page's redirect would. The sign-in
 * goes on through PPCore off the main thread, so the test waits for the screen to finish before it
 * prints the result code, SNS and member.
 */
package com.brareno.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.aldanex.connect.AldanexConnector;
import com.brareno.core.PPConfig;
import com.brareno.core.internal.PPCore;
import com.brareno.server.PPServer;
import com.brareno.ui.dialog.PPAldanexLogin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The PP library as a game uses it: init with a config that points at the PP server (here the
 * stand-in on 127.0.0.1), then the Aldanex login screen. The sign-in page's redirect is played here.
 */
@RunWith(RobolectricTestRunner.class)
public class PPLoginExample {
	@Test
	public void signIn() throws Exception {
		PPServer server = PPServer.start(0);
		PPConfig config = new PPConfig();
		// The config points at wherever the server listens, as the server itself reports it.
		config.apiUrl = server.getUrl();
		config.appId = "ringstar";
		// A null delegate is enough here, since no purchase is made.
		PPImpl.getInstance().init(RuntimeEnvironment.getApplication(), config, null);

		PPAldanexLogin screen = Robolectric.buildActivity(PPAldanexLogin.class).setup().get();
		// The dialog's content view holds the WebView as its first child, put there by
		// AldanexConnectorDialog's setContentView.
		WebView page = (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		System.out.println("sign-in page: " + shadowOf(page).getLastLoadedUrl());
		// A non-empty access_token and no isadult=N, so the dialog dismisses itself and calls
		// onComplete.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
				AldanexConnector.GPM_CALLBACK_URL + "?access_token=aldanex-star");
		// PPCore makes its network call on its executor and answers through the main looper. The
		// test therefore idles until the screen finishes rather than checking at once.
		ScreenSupport.idleUntil(() -> screen.isFinishing());

		System.out.println("result: " + (shadowOf(screen).getResultCode() == Activity.RESULT_OK ? "RESULT_OK" : "RESULT_CANCELED")
				+ ", SNS=" + shadowOf(screen).getResultIntent().getSerializableExtra("SNS"));
		System.out.println("signed in: " + PPCore.getInstance().getLoginMember().getNickname());
		server.stop();
	}
}
