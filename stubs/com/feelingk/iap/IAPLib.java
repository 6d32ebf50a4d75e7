// Stand-in for the T store billing library (com.feelingk.iap): the listener that the library answers.
package com.feelingk.iap;

import com.feelingk.iap.net.ItemAuthInfo;
import com.feelingk.iap.net.ItemUse;

public class IAPLib {
	public interface OnClientListener {
		void onItemPurchaseComplete();

		Boolean onItemQueryComplete();

		void onItemAuthInfo(ItemAuthInfo info);

		void onItemUseQuery(ItemUse itemUse);

		default void onWholeQuery(ItemAuthInfo[] items) {
		}

		void onError(int errorCode, int subErrorCode);

		void onDlgError();

		void onDlgPurchaseCancel();

		void onJoinDialogCancel();

		void onJuminNumberDlgCancel();
	}
}
