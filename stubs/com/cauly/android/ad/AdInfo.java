// Stand-in for the Cauly ad service's settings (com.cauly.android.ad.AdInfo): no ads are fetched.
package com.cauly.android.ad;

public class AdInfo {
	public void initData(String appCode, String chargeType, String gender, String age, String gps,
			String effect, String dynamicReloadInterval, int reloadInterval, boolean threadPriority) {
	}
}
