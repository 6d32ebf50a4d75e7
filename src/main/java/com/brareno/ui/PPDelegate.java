package com.brareno.ui;

import com.brareno.core.exception.ApiFailException;

/**
 * The game's delegate, handed to PPImpl.init: told how each purchase ended.
 */
public interface PPDelegate {
	void onPurchase(String inAppId, String tid, long time, boolean success);

	void onPurchaseFail(String inAppId, long time, ApiFailException error);

	void queryPurchaseProperties(String inAppId, String tid);
}
