package com.brareno.core.model.purchase;

import org.json.JSONObject;

/**
 * A product of type VA: a virtual asset that can be bought again.
 */
public class VaProduct extends ProductBase {
	public VaProduct(JSONObject json) {
		super(json);
	}
}
