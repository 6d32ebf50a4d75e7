package com.brareno.core.model.purchase;

import org.json.JSONObject;

/**
 * A product of type APP: bought once, then owned.
 */
public class AppProduct extends ProductBase {
	public AppProduct(JSONObject json) {
		super(json);
	}
}
