/*
 * The SNS services a login can use; PPSNSExternLogin resolves its sns string here.
 */
package com.brareno.core.model;

public enum SnsService {
	ALDANEX
}
