package com.brareno.core.internal.request;

import java.util.Map;

/**
 * One API call of a composite request; its answer comes back under the same id.
 */
public class CompositeReqItem {
	public final String id;
	public final RequestFactory request;
	public final Map<String, Object> params;

	public CompositeReqItem(String id, RequestFactory request, Map<String, Object> params) {
		this.id = id;
		this.request = request;
		this.params = params;
	}
}
