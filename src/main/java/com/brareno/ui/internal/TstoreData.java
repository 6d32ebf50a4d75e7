/*
 * Plain holder for the ids and start time of one store purchase.
 */
package com.brareno.ui.internal;

public class TstoreData {
	public String storeInAppId;
	public String tstoreAppId;
	public String tid;
	public long time;
	
	public TstoreData() {

	}
}
