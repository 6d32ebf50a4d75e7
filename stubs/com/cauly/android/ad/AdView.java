// Stand-in for the Cauly ad service's banner (com.cauly.android.ad.AdView): a plain view that keeps
// whether it is loading; no ads are fetched.
package com.cauly.android.ad;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	public boolean loading;

	public AdView(Context context) {
		super(context);
	}

	public void startLoading() {
		loading = true;
	}

	public void stopLoading() {
		loading = false;
	}
}
