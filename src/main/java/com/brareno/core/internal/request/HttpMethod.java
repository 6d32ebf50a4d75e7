/*
 * The HTTP method of a composite request; with POST the query travels as the request body.
 */
package com.brareno.core.internal.request;

public enum HttpMethod {
	GET, POST
}
