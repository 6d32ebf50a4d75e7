/*
 * Helpers for the PP screens: debug logging, and registering a paid purchase with the PP server
 * through PPCore's composite request.
 */
package com.brareno.ui.internal;

import android.app.Activity;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.request.CompositeReqItem;
import com.brareno.core.internal.request.CompositeUrlRequest;
import com.brareno.core.internal.request.HttpMethod;
import com.brareno.core.internal.request.RequestFactory;
import com.brareno.core.internal.util.Util;
import com.brareno.core.model.purchase.ProductBase.ProductType;

public class Utility {
	/**
	 * Passes its arguments straight to android.util.Log.d.
	 */
	public static class Log {
		public static void d(String tag, String msg) {
			android.util.Log.d(tag, msg);
		}
	}

	/**
	 * Registers a paid T store purchase on the PP server for the signed-in member; callback is
	 * answered on the activity's main thread.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void sendRegisterTStoreItem(Activity activity, String appId, String productId,
			ProductType productType, String tid, String time, String gameAuth, boolean retry,
			ApiCallbackAdapter callback) {
		// POST, so the purchase data go in the request body rather than in the URL.
		CompositeUrlRequest request = new CompositeUrlRequest(HttpMethod.POST);
		// One item under the id register. PPCore adds app_id and the access token, and toQuery
		// drops null values such as a missing gameAuth. retry is sent as the text true or false.
		request.addReqItem(new CompositeReqItem("register", RequestFactory.TSTORE_ITEM_REGISTER,
				Util.newMap("tstore_app_id", appId, "product_id", productId, "product_type", productType.name(),
						"tid", tid, "time", time, "game_auth", gameAuth, "retry", retry)));
		PPCore.getInstance().executeCompositeReq(callback, request, null);
	}
}
