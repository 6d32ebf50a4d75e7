/*
 * Sets up and drives the PP library for Robolectric screen tests. init configures PPImpl with a
 * delegate that appends each callback, as a string, to the shared delegateCalls list. signIn logs
 * a member in through PPCore, and idleUntil pumps the main looper until a condition holds. The
 * other helpers read and press dialogs and resolve string resources. init clears delegateCalls, so
 * a test that calls it starts with an empty record.
 */
package com.brareno.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.PPConfig;
import com.brareno.core.exception.ApiFailException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.model.Member;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the PP screens' tests share: the PP library's init, a delegate that records, waiting, dialogs. */
public class ScreenSupport {
	/**
	 * Static and shared by every test in the run. Entries look like "purchase <inAppId> <tid>
	 * <success>", "fail <inAppId> <errorCode>" or "query <inAppId> <tid>". Tests compare its
	 * toString, for example "[fail 0900001001 API_ERR_PAY_USER_CANCEL]".
	 */
	public static final List<String> delegateCalls = new ArrayList<String>();

	public static void init(String apiUrl, String appId, PPConfig.ApiServer server) {
		PPConfig config = new PPConfig();
		config.apiUrl = apiUrl;
		config.appId = appId;
		config.targetServer = server;
		delegateCalls.clear();
		PPImpl.getInstance().init(RuntimeEnvironment.getApplication(), config, new PPDelegate() {
			@Override
			public void onPurchase(String inAppId, String tid, long time, boolean success) {
				delegateCalls.add("purchase " + inAppId + " " + tid + " " + success);
			}

			@Override
			public void onPurchaseFail(String inAppId, long time, ApiFailException error) {
				delegateCalls.add("fail " + inAppId + " " + error.getErrorCode());
			}

			@Override
			public void queryPurchaseProperties(String inAppId, String tid) {
				delegateCalls.add("query " + inAppId + " " + tid);
			}
		});
	}

	/** Runs the main looper until done holds; the PP server answers on another thread. */
	public static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// Runs at most 2000 rounds of idling plus a 5 ms sleep, so about 10 seconds plus idle
		// time. The sleep gives the server's thread time to answer before the looper is idled
		// again.
		for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		// Fails the test when the condition still does not hold after the last round.
		assertTrue(done.getAsBoolean());
	}

	public static void signIn(String snsToken) throws InterruptedException {
		// The member is kept in a one-element array because the anonymous callback can only
		// capture effectively final locals.
		final Member[] member = new Member[1];
		PPCore.getInstance().externLogin(new ApiCallbackAdapter<Member>() {
			@Override
			public void onSuccess(Member result) {
				member[0] = result;
			}

			// onError does nothing, so a refused login leaves member[0] null and idleUntil fails
			// after its full wait.
			@Override
			public void onError(Throwable error) {
			}
		}, "ALDANEX", snsToken, "", false);
		idleUntil(() -> member[0] != null);
	}

	/** The message of a dialog made by UIHelper.makeConfirmDiag. */
	public static String message(Dialog dialog) {
		// Finds the text view with id 888, so it works only for dialogs whose message view carries
		// that id. Any other dialog yields a null view and a NullPointerException.
		return ((TextView) dialog.findViewById(888)).getText().toString();
	}

	public static void confirm(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling after the click runs what the button handler posted, such as finishing the
		// activity, before the caller checks it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static String string(String name) {
		// Resolves the resource id by name through ResourceUtil, so tests compare against the same
		// text the screens show.
		return RuntimeEnvironment.getApplication().getString(com.brareno.ui.internal.ResourceUtil.get_string(name));
	}
}
