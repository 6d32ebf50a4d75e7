package com.brareno.core.internal.request.dto;

/**
 * The answer to one item of a composite request.
 */
public class CompositeRespItem {
	private final Object resultObject;

	public CompositeRespItem(Object resultObject) {
		this.resultObject = resultObject;
	}

	public Object getResultObject() {
		return resultObject;
	}
}
