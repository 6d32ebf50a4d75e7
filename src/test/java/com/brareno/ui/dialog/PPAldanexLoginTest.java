/*
 * Tests PPAldanexLogin, which shows the Aldanex sign-in page in a WebView dialog and signs the
 * member into the PP server with the token from the callback redirect. setUp starts a PPServer,
 * initializes PP against it and builds the screen, keeping the newest dialog as the sign-in page.
 * Tests feed callback URLs, back presses or load errors to that page. They check that the screen
 * finishes with the expected result code and the ALDANEX SNS extra.
 */
package com.brareno.ui.dialog;

import static com.brareno.ui.ScreenSupport.confirm;
import static com.brareno.ui.ScreenSupport.idleUntil;
import static com.brareno.ui.ScreenSupport.message;
import static com.brareno.ui.ScreenSupport.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.aldanex.connect.AldanexConnector;
import com.brareno.core.PPConfig;
import com.brareno.core.internal.PPCore;
import com.brareno.core.model.SnsService;
import com.brareno.server.PPServer;
import com.brareno.ui.ScreenSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PPAldanexLoginTest {
	private PPServer server;
	private PPAldanexLogin screen;
	private Dialog signInPage;

	@Before
	public void setUp() throws Exception {
		server = PPServer.start(0);
		ScreenSupport.init(server.getUrl(), "ringstar", PPConfig.ApiServer.QA);
		screen = Robolectric.buildActivity(PPAldanexLogin.class).setup().get();
		// Right after setup, the newest dialog is the sign-in page; later dialogs are error
		// dialogs.
		signInPage = ShadowDialog.getLatestDialog();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private WebView page() {
		// The WebView is expected to be the first child of the dialog's content view.
		return (WebView) ((ViewGroup) signInPage.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Plays the sign-in page's redirect to the callback with the given query. */
	private void redirect(String query) {
		WebView page = page();
		// The page must first have loaded the authorize URL with a query before a callback can be
		// played.
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(AldanexConnector.GPM_AUTHORIZE_URL + "?"));
		// The client must claim the callback URL by returning true, and it then closes the sign-in
		// page.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
				AldanexConnector.GPM_CALLBACK_URL + "?" + query));
		assertFalse(signInPage.isShowing());
	}

	private void assertResult(int resultCode) {
		assertTrue(screen.isFinishing());
		assertEquals(resultCode, shadowOf(screen).getResultCode());
		assertEquals(SnsService.ALDANEX, shadowOf(screen).getResultIntent().getSerializableExtra("SNS"));
	}

	@Test
	public void theAldanexTokenSignsTheMemberInOnThePPServer() throws Exception {
		// The token goes to the server's externlogin. The nickname checked below is the one the
		// server holds for the member behind that token.
		redirect("access_token=aldanex-star&expires_in=3600");
		idleUntil(() -> screen.isFinishing());

		assertResult(Activity.RESULT_OK);
		assertNotNull(PPCore.getInstance().getAccessToken());
		assertEquals("별이", PPCore.getInstance().getLoginMember().getNickname());
	}

	@Test
	public void anErrorCodeShowsItAndConfirmingCancels() {
		// An error_code in the callback shows a dialog whose message contains the code.
		redirect("error_code=E1042");
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(error).getMessage().toString().contains("E1042"));
		confirm(error);
		assertResult(Activity.RESULT_CANCELED);
	}

	@Test
	public void backOnTheErrorDialogCancelsToo() {
		redirect("error_code=E1042");
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		// Backing out of the error dialog closes it and cancels the sign-in, just as confirming
		// does.
		error.onBackPressed();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(error.isShowing());
		assertResult(Activity.RESULT_CANCELED);
	}

	@Test
	public void aFailedAdultCheckShowsItsDialog() {
		// An adult check of N shows its own dialog, and confirming it cancels.
		redirect("isadult=N");
		AlertDialog notAdult = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string("pp_aldanex_not_adult"), shadowOf(notAdult).getMessage().toString());
		confirm(notAdult);
		assertResult(Activity.RESULT_CANCELED);
	}

	@Test
	public void backCancels() {
		// Back on the sign-in page itself cancels without any error dialog.
		signInPage.onBackPressed();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertResult(Activity.RESULT_CANCELED);
	}

	@Test
	public void aPageThatFailsToLoadCancels() {
		WebView page = page();
		// A load error on the page closes it and cancels at once.
		shadowOf(page).getWebViewClient().onReceivedError(page, -2, "host lookup", AldanexConnector.GPM_AUTHORIZE_URL);
		assertFalse(signInPage.isShowing());
		assertResult(Activity.RESULT_CANCELED);
	}

	@Test
	public void aRefusedSignInShowsTheFailureAndCancels() throws Exception {
		// With the server stopped, the token is accepted from the callback but the login call
		// fails. The wait is for the failure dialog posted after that call.
		server.stop();
		redirect("access_token=aldanex-star");
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog failure = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string("pp_err_message_fail"), message(failure));
		confirm(failure);
		assertResult(Activity.RESULT_CANCELED);
	}
}
