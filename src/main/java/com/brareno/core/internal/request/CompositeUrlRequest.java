package com.brareno.core.internal.request;

import java.util.ArrayList;
import java.util.List;

/**
 * Several API calls sent to the PP server in one request.
 */
public class CompositeUrlRequest {
	public final HttpMethod method;
	public final List<CompositeReqItem> items = new ArrayList<CompositeReqItem>();

	public CompositeUrlRequest(HttpMethod method) {
		this.method = method;
	}

	public void addReqItem(CompositeReqItem item) {
		items.add(item);
	}
}
