/*
 * Tests PPPaymentTstoreInputActivity against a PPServer on a free local port, with IAPActivity
 * answering as setStoreAnswers says. Each test starts a new server and resets the store answers to
 * unowned and unpaid. It then initializes PP against that server, enables server-involved
 * purchases for TSTORE_APP, and signs a member in. The helpers open the activity from an intent
 * and pump the main looper until processing has stopped and the activity is finishing or an alert
 * dialog is showing. Checks read the result code, the result intent's "data" extra, the activity's
 * libSetting, and the arguments of the last purchase dialog.
 */
package com.brareno.ui.activity;

import static com.brareno.ui.ScreenSupport.confirm;
import static com.brareno.ui.ScreenSupport.idleUntil;
import static com.brareno.ui.ScreenSupport.message;
import static com.brareno.ui.ScreenSupport.string;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.brareno.core.PPConfig;
import com.brareno.core.internal.model.PaymentRequestInfo;
import com.brareno.core.internal.util.Util;
import com.brareno.core.model.purchase.AppProduct;
import com.brareno.core.model.purchase.ProductBase;
import com.brareno.core.model.purchase.ProductBase.ProductType;
import com.brareno.core.model.purchase.VaProduct;
import com.brareno.server.PPServer;
import com.brareno.ui.PPImpl;
import com.brareno.ui.ScreenSupport;
import com.feelingk.iap.IAPActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PPPaymentTstoreInputActivityTest {
	/**
	 * A new server for each test, stopped in tearDown so its port and thread are released.
	 */
	private PPServer server;

	@Before
	public void setUp() throws Exception {
		server = PPServer.start(0);
		// The store answers are static, so without this reset one test's setStoreAnswers would
		// carry into the next test.
		IAPActivity.setStoreAnswers(false, false, null);
		usePPServer("ringstar", "aldanex-star");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Re-running init also clears delegateCalls. The SNS token decides which member the server
	 * maps the new access token to, so tests call this again mid-test to switch app or member.
	 */
	private void usePPServer(String appId, String snsToken) throws Exception {
		ScreenSupport.init(server.getUrl(), appId, PPConfig.ApiServer.QA);
		PPImpl.getInstance().initializePurchase(Util.newMap("involve_server", true, "app_id", "TSTORE_APP"));
		ScreenSupport.signIn(snsToken);
	}

	private static PPPaymentTstoreInputActivity open(Intent intent) throws Exception {
		// setup() runs the activity through create, start and resume, which starts the payment.
		PPPaymentTstoreInputActivity activity = Robolectric
				.buildActivity(PPPaymentTstoreInputActivity.class, intent).setup().get();
		idleUntil(() -> !activity.isPaymentProcessing
				&& (activity.isFinishing() || ShadowAlertDialog.getLatestAlertDialog().isShowing()));
		return activity;
	}

	/** Pays through the PP server for a product of the app. */
	private static PPPaymentTstoreInputActivity pay(ProductType type, String productId, String tid) throws Exception {
		// The product id and tid go to the server in a PaymentRequestInfo, with "game-auth" as its
		// third value.
		return open(new Intent().putExtra("PRODUCT_TYPE", type)
				.putExtra("PAYMENT_REQUEST_INFO", new PaymentRequestInfo(productId, tid, "game-auth")));
	}

	/** Pays without the PP server for a T store item. */
	private static PPPaymentTstoreInputActivity payInApp(String inAppId) throws Exception {
		// With no product id, only the T store in-app id drives the purchase; the tid is fixed at
		// "tid-7".
		return open(new Intent().putExtra("INAPP_ID", inAppId)
				.putExtra("PAYMENT_REQUEST_INFO", new PaymentRequestInfo(null, "tid-7", null)));
	}

	/** The error dialog shows the message; confirming it returns resultCode. */
	private static void assertError(PPPaymentTstoreInputActivity activity, String message, int resultCode) {
		// Takes the latest alert dialog, so call it only after the error dialog has appeared.
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, message(error));
		confirm(error);
		assertTrue(activity.isFinishing());
		assertEquals(resultCode, shadowOf(activity).getResultCode());
	}

	private static ProductBase data(Activity activity) {
		// Reads the product the activity returned under "data". This throws if the activity set no
		// result intent.
		return (ProductBase) shadowOf(activity).getResultIntent().getSerializableExtra("data");
	}

	@Test
	public void aPaidAppProductIsRegisteredAndThenOwned() throws Exception {
		IAPActivity.setStoreAnswers(false, true, null);
		PPPaymentTstoreInputActivity activity = pay(ProductType.APP, "noads", "tid-1");

		// With the server involved, the store setting gets a BP address; in the no-server test
		// below it stays empty.
		assertEquals("203.0.113.12", activity.libSetting.BP_IP);
		// The dialog gets the in-app id and name from the server's product entry, the caller's
		// tid, and empty BP info.
		assertArrayEquals(new String[] { "0900001001", "광고 제거", "tid-1", "" }, activity.purchaseDlg);
		idleUntil(() -> activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(data(activity) instanceof AppProduct);

		// The server recorded the first registration for this member, app and product, so it now
		// reports "noads" as not purchasable. No purchase dialog opens, and the owned product
		// still comes back with result 1123899.
		PPPaymentTstoreInputActivity again = pay(ProductType.APP, "noads", "tid-2");
		assertEquals(null, again.purchaseDlg);
		assertError(again, string("pp_payment_error_already_have_product"), 1123899);
		assertTrue(data(again) instanceof AppProduct);
		assertEquals("0900001001", data(again).getInappId());
	}

	@Test
	public void aPaidVaProductReturnsIt() throws Exception {
		IAPActivity.setStoreAnswers(false, true, null);
		PPPaymentTstoreInputActivity activity = pay(ProductType.VA, "energy10", "tid-3");

		assertEquals("0900001002", activity.purchaseDlg[0]);
		idleUntil(() -> activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(data(activity) instanceof VaProduct);
	}

	@Test
	public void quotasAndProductsTheServerCannotSellShowTheirErrors() throws Exception {
		// Each switch makes one check fail in turn: a member over quota, an app over quota, a
		// product the server cannot sell, and an app it does not know. Only the two quota cases
		// have their own messages.
		usePPServer("ringstar", "aldanex-limit");
		assertError(pay(ProductType.APP, "noads", "tid-4"),
				String.format(string("pp_payment_error_limit_member"), "한도"), Activity.RESULT_CANCELED);

		usePPServer("quotastar", "aldanex-star");
		assertError(pay(ProductType.APP, "noads", "tid-4"),
				String.format(string("pp_payment_error_limit_app"), "쿼터스타"), Activity.RESULT_CANCELED);

		usePPServer("ringstar", "aldanex-star");
		assertError(pay(ProductType.APP, "nostore", "tid-4"), string("pp_payment_error"), Activity.RESULT_CANCELED);

		usePPServer("nosuchapp", "aldanex-star");
		assertError(pay(ProductType.APP, "noads", "tid-4"), string("pp_payment_error"), Activity.RESULT_CANCELED);
	}

	@Test
	public void aRegistrationTheServerRefusesOrNeverAnswersIsNotDelivered() throws Exception {
		IAPActivity.setStoreAnswers(false, true, null);
		// An empty tid makes the server refuse tstore/register with 400, so the paid purchase ends
		// as not delivered. The extra wait is needed because that reply arrives on the server's
		// thread after open returns.
		PPPaymentTstoreInputActivity refused = pay(ProductType.APP, "noads", "");
		idleUntil(() -> refused.currentResultCode == 1123905);
		assertError(refused, string("pp_tstorepayment_msg_not_deiliver"), 1123905);

		Intent intent = new Intent().putExtra("PRODUCT_TYPE", ProductType.APP)
				.putExtra("PAYMENT_REQUEST_INFO", new PaymentRequestInfo("noads", "tid-5", "game-auth"));
		// create() alone, and then single tasks rather than idle(), stop the flow as soon as the
		// purchase dialog exists.
		PPPaymentTstoreInputActivity unanswered = Robolectric
				.buildActivity(PPPaymentTstoreInputActivity.class, intent).create().get();
		// One task at a time, so that the server stops once the purchase dialog is open, before it is paid.
		for (int i = 0; i < 2000 && unanswered.purchaseDlg == null; i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
			Thread.sleep(5);
		}
		// Stopping the server here leaves the registration after payment unanswered, which must
		// also end in 1123905.
		server.stop();
		idleUntil(() -> unanswered.currentResultCode == 1123905);
		assertError(unanswered, string("pp_tstorepayment_msg_not_deiliver"), 1123905);
	}

	@Test
	public void withoutThePPServerTheStoreDecides() throws Exception {
		// Switches off server involvement for this test only, after setUp signed in.
		PPImpl.getInstance().initializePurchase(Util.newMap("involve_server", false, "app_id", "TSTORE_APP"));

		PPPaymentTstoreInputActivity cancelled = payInApp("0900001001");
		// Without the server, the BP address stays empty and the port stays 0.
		assertEquals("", cancelled.libSetting.BP_IP);
		assertEquals(0, cancelled.libSetting.BP_Port);
		// The name and BP info are empty strings, and the tid comes from the request. The store's
		// default unpaid answer cancels the purchase.
		assertArrayEquals(new String[] { "0900001001", "", "tid-7", "" }, cancelled.purchaseDlg);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());

		// Even with the store's item check answering an error, the dialog opens, this time with an
		// empty tid, and the paid purchase finishes with RESULT_OK.
		IAPActivity.setStoreAnswers(false, true, new int[] { 2007, 4 });
		PPPaymentTstoreInputActivity paid = payInApp("0900001001");
		assertArrayEquals(new String[] { "0900001001", "", "", "" }, paid.purchaseDlg);
		assertTrue(paid.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(paid).getResultCode());

		// An owned item skips the purchase dialog and reports it as already owned.
		IAPActivity.setStoreAnswers(true, false, null);
		PPPaymentTstoreInputActivity owned = payInApp("0900001001");
		assertEquals(null, owned.purchaseDlg);
		assertError(owned, string("pp_payment_error_already_have_product"), 1123899);

		// An empty in-app id gives the generic payment error and a cancelled result.
		assertError(payInApp(""), string("pp_payment_error"), Activity.RESULT_CANCELED);
	}
}
