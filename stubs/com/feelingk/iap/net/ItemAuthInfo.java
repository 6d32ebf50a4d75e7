// Stand-in for the T store billing library (com.feelingk.iap.net): an item's auth info.
package com.feelingk.iap.net;

public class ItemAuthInfo {
	public byte[] pExpireDate;
	public int pCount;
}
