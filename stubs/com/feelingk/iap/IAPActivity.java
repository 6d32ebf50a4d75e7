// Stand-in for the T store billing library (com.feelingk.iap.IAPActivity): no store is reached.
// It answers through the listener of the setting given to IAPLibInit, after the call returns. It
// answers unpaid: the item is not owned and the purchase is not completed, unless a test's own
// call says otherwise.
package com.feelingk.iap;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.feelingk.iap.net.ItemAuthInfo;

public class IAPActivity extends Activity {
	private static boolean owned;
	private static boolean paid;
	private static int[] authError;

	public IAPLibSetting libSetting;
	/** The item id, name, transaction id and BP info of the last purchase dialog. */
	public String[] purchaseDlg;

	private final Handler handler = new Handler(Looper.getMainLooper());

	/** For a test's own call only: what the store answers from then on. */
	public static void setStoreAnswers(boolean itemOwned, boolean purchasePaid, int[] itemAuthError) {
		owned = itemOwned;
		paid = purchasePaid;
		authError = itemAuthError;
	}

	public void IAPLibInit(IAPLibSetting setting) {
		libSetting = setting;
	}

	public void sendItemAuth(String itemId) {
		final IAPLib.OnClientListener listener = libSetting.ClientListener;
		final int[] error = authError;
		final ItemAuthInfo info = new ItemAuthInfo();
		info.pExpireDate = (owned ? "99991231235959" : "00000000000000").getBytes();
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (error != null) {
					listener.onError(error[0], error[1]);
				} else {
					listener.onItemAuthInfo(info);
				}
			}
		});
	}

	public void popPurchaseDlg(String itemId, String itemName, String tid, String bpInfo) {
		purchaseDlg = new String[] { itemId, itemName, tid, bpInfo };
		final IAPLib.OnClientListener listener = libSetting.ClientListener;
		final boolean completed = paid;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (completed) {
					listener.onItemPurchaseComplete();
				} else {
					listener.onDlgPurchaseCancel();
				}
			}
		});
	}
}
