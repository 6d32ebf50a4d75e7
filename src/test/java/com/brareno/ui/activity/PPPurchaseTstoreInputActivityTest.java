/*
 * Tests PPPurchaseTstoreInputActivity, which buys T store item 0900001001 through IAPActivity and
 * reports the outcome to the PP delegate recorded in delegateCalls. setUp initializes PP with no
 * API url, resets the store answers to unowned and unpaid, and turns server involvement off. Tests
 * then override the store answers or purchase settings before calling open. open builds the
 * activity with INAPP_ID and idles the main looper once, which runs the store's posted answers.
 */
package com.brareno.ui.activity;

import static com.brareno.ui.ScreenSupport.confirm;
import static com.brareno.ui.ScreenSupport.delegateCalls;
import static com.brareno.ui.ScreenSupport.message;
import static com.brareno.ui.ScreenSupport.string;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.brareno.core.PPConfig;
import com.brareno.core.internal.util.Util;
import com.brareno.ui.PPImpl;
import com.brareno.ui.ScreenSupport;
import com.feelingk.iap.IAPActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class PPPurchaseTstoreInputActivityTest {
	private static final String ITEM = "0900001001";

	@Before
	public void setUp() {
		// No PPServer is started in this class, not even in the tests that enable involve_server.
		ScreenSupport.init(null, "ringstar", PPConfig.ApiServer.QA);
		// The answers are static, so this reset keeps each test independent of the ones before it.
		IAPActivity.setStoreAnswers(false, false, null);
		PPImpl.getInstance().initializePurchase(Util.newMap("involve_server", false, "app_id", "TSTORE_APP"));
	}

	private static PPPurchaseTstoreInputActivity open() {
		Intent intent = new Intent().putExtra("INAPP_ID", ITEM);
		PPPurchaseTstoreInputActivity activity = Robolectric
				.buildActivity(PPPurchaseTstoreInputActivity.class, intent).setup().get();
		// One idle runs the item check, the purchase dialog answer and whatever dialogs they post.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** The success dialog shows; dismissing it reports the purchase and returns 1123899. */
	private static void assertPurchaseReported(PPPurchaseTstoreInputActivity activity) {
		AlertDialog success = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string("pp_payment_success"), message(success));
		// Dismissing the dialog, rather than pressing its button, is what delivers the purchase
		// report and the 1123899 result.
		success.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1123899, shadowOf(activity).getResultCode());
		// The reported tid is the one the activity generated and passed to the purchase dialog.
		assertEquals("[purchase " + ITEM + " " + activity.tid + " true]", delegateCalls.toString());
	}

	@Test
	public void notOwnedOpensThePurchaseDialogAndUnpaidReportsTheCancel() {
		PPPurchaseTstoreInputActivity activity = open();

		assertEquals("TSTORE_APP", activity.libSetting.AppID);
		assertEquals("", activity.libSetting.BP_IP);
		assertEquals(0, activity.libSetting.BP_Port);
		// Without the server, the name and BP info passed to the dialog are null, not empty
		// strings.
		assertArrayEquals(new String[] { ITEM, null, activity.tid, null }, activity.purchaseDlg);
		assertTrue(activity.tid.length() > 0);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		// An unpaid dialog still reaches the delegate, as a failure with the user-cancel code.
		assertEquals("[fail " + ITEM + " API_ERR_PAY_USER_CANCEL]", delegateCalls.toString());
	}

	@Test
	public void paidThroughTheQaServerReportsThePurchase() {
		PPImpl.getInstance().initializePurchase(Util.newMap("involve_server", true, "app_id", "TSTORE_APP"));
		IAPActivity.setStoreAnswers(false, true, null);
		PPPurchaseTstoreInputActivity activity = open();

		// Server involvement on the QA target fills in both the BP address and the BP port.
		assertEquals("203.0.113.12", activity.libSetting.BP_IP);
		assertEquals(4411, activity.libSetting.BP_Port);
		assertEquals(ITEM, activity.purchaseDlg[0]);
		assertPurchaseReported(activity);
	}

	@Test
	public void anOwnedNonConsumableSucceedsWithoutAPurchaseOnTheRealServer() {
		// Re-initializing for the REAL target changes the BP address to a value that differs from
		// the QA one.
		ScreenSupport.init(null, "ringstar", PPConfig.ApiServer.REAL);
		PPImpl.getInstance().initializePurchase(Util.newMap("involve_server", true, "app_id", "TSTORE_APP"));
		IAPActivity.setStoreAnswers(true, false, null);
		PPPurchaseTstoreInputActivity activity = open();

		assertEquals("203.0.113.45", activity.libSetting.BP_IP);
		// An owned item needs no purchase dialog, yet is reported as a successful purchase.
		assertNull(activity.purchaseDlg);
		assertPurchaseReported(activity);
	}

	@Test
	public void withoutAnAppIdThePaymentErrorShowsAndConfirmingReportsTheFailure() {
		// Both a map without app_id and an empty app_id give the same payment error. delegateCalls
		// is cleared by hand because init is not re-run in the loop.
		for (Object init : new Object[] { new HashMap<String, Object>(), Util.newMap("involve_server", false, "app_id", "") }) {
			delegateCalls.clear();
			PPImpl.getInstance().initializePurchase((java.util.Map<String, Object>) init);
			PPPurchaseTstoreInputActivity activity = open();

			AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(string("pp_payment_error"), message(error));
			assertEquals("", activity.libSetting.AppID);
			confirm(error);
			assertTrue(activity.isFinishing());
			// The failure is reported with a null in-app id.
			assertEquals("[fail null API_ERR_PAY_USER_CANCEL]", delegateCalls.toString());
		}
	}

	@Test
	public void aBillingErrorShowsTheErrorThenReportsTheFailure() {
		// The store's item check answers with an error, so no purchase dialog opens.
		IAPActivity.setStoreAnswers(false, false, new int[] { 1001, 2 });
		PPPurchaseTstoreInputActivity activity = open();

		assertNull(activity.purchaseDlg);
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string("pp_payment_error"), message(error));
		confirm(error);
		assertTrue(activity.isFinishing());
		// After an item-check error, the failure is still reported with the user-cancel code.
		assertEquals("[fail " + ITEM + " API_ERR_PAY_USER_CANCEL]", delegateCalls.toString());
	}
}
