package com.brareno.core;

/**
 * Receives the answer of a PP API call, on the main thread.
 */
public abstract class ApiCallbackAdapter<T> {
	public abstract void onSuccess(T result);

	public abstract void onError(Throwable error);
}
