package com.brareno.core;

public enum ErrorCode {
	API_ERR_PAY_USER_CANCEL,
	/** The PP server refused the request. */
	API_ERR_SERVER
}
