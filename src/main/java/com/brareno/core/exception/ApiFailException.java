/*
 * A failed PP API call, with an ErrorCode beside its message, such as API_ERR_SERVER when the
 * server refuses.
 */
package com.brareno.core.exception;

import com.brareno.core.ErrorCode;

public class ApiFailException extends Exception {
	private final ErrorCode errorCode;

	public ApiFailException(ErrorCode errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}
}
