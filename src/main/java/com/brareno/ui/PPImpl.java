package com.brareno.ui;

import android.content.Context;

import com.brareno.core.PPConfig;
import com.brareno.core.internal.PPCore;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The PP library's entry point: the game hands in its context, config and delegate, then the
 * purchase settings that the T store screens read.
 */
public class PPImpl {
	private static final PPImpl instance = new PPImpl();

	private PPDelegate delegate;
	private Map<String, Object> purchaseInitMap = new HashMap<String, Object>();

	public static PPImpl getInstance() {
		return instance;
	}

	public void init(Context context, PPConfig config, PPDelegate delegate) {
		PPCore.getInstance().init(context, config);
		this.delegate = delegate;
	}

	/**
	 * Keys: "involve_server" (Boolean, whether purchases go through the PP server) and "app_id"
	 * (String, the T store application id).
	 */
	public void initializePurchase(Map<String, Object> initInfos) {
		purchaseInitMap = initInfos;
	}

	public Map<String, Object> getPurchaseInitMap() {
		return purchaseInitMap;
	}

	/** A new transaction id for each purchase. */
	public String getGeneratedTransactionID() {
		return UUID.randomUUID().toString();
	}

	public PPDelegate getDelegate() {
		return delegate;
	}
}
