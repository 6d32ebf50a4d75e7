/*
 * PPCore.send builds each item's URL from path. It then turns that item's JSON answer into a
 * result with parse.
 */
package com.brareno.core.internal.request;

import com.brareno.core.internal.model.App;
import com.brareno.core.internal.model.PaymentRequestInfo;
import com.brareno.core.model.purchase.AppProduct;
import com.brareno.core.model.purchase.VaProduct;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The PP API calls: each one's path on the server and the model its answer is read into.
 */
public enum RequestFactory {
	APP_INFO("app/info"),
	GET_PRODUCT("product/get"),
	PURCHASABLE_PRODUCT("product/purchasable"),
	VA_PRODUCT_GET("vaproduct/get"),
	INAPP_MEMBER_PAYINFO("inapp/member/payinfo"),
	EXTERN_LOGIN("member/externlogin"),
	TSTORE_ITEM_REGISTER("tstore/register");

	public final String path;

	RequestFactory(String path) {
		this.path = path;
	}

	/**
	 * PPCore.send calls this once per item, on the object stored under that item's id. It throws
	 * JSONException when a PURCHASABLE_PRODUCT answer lacks a boolean purchasable.
	 */
	public Object parse(JSONObject result) throws JSONException {
		switch (this) {
		case APP_INFO:
			return new App(result);
		case GET_PRODUCT:
			return new AppProduct(result);
		case PURCHASABLE_PRODUCT:
			return result.getBoolean("purchasable");
		case VA_PRODUCT_GET:
			return new VaProduct(result);
		case INAPP_MEMBER_PAYINFO:
			return new PaymentRequestInfo(result);
		// EXTERN_LOGIN and TSTORE_ITEM_REGISTER answer the raw JSONObject, which externLogin casts
		// back to read access_token and nickname.
		default:
			return result;
		}
	}
}
