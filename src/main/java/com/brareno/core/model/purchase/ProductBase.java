package com.brareno.core.model.purchase;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A product of the app on the PP server, sold as a T store in-app item.
 */
public abstract class ProductBase implements Serializable {
	public enum ProductType {
		APP, VA
	}

	private final String inappId;
	private final String productName;

	protected ProductBase(JSONObject json) {
		inappId = json.optString("inapp_id");
		productName = json.optString("product_name");
	}

	public String getInappId() {
		return inappId;
	}

	public String getProductName() {
		return productName;
	}
}
