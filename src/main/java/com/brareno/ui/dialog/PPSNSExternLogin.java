package com.brareno.ui.dialog;

import android.app.Activity;
import android.content.Intent;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.model.Member;
import com.brareno.core.model.SnsService;

/**
 * The answer to an SNS login screen's PPCore.externLogin.
 */
public class PPSNSExternLogin {
	/**
	 * Signed in: the screen returns RESULT_OK with its SNS. Refused: the screen shows its
	 * DIAG_ERROR_CONFIRM, whose confirm returns RESULT_CANCELED.
	 */
	public static ApiCallbackAdapter<Member> newRegisterCallbackInstance(final String sns, String token,
			String secret, final Activity activity) {
		return new ApiCallbackAdapter<Member>() {
			@Override
			public void onSuccess(Member member) {
				Intent i = new Intent();
				i.putExtra("SNS", SnsService.valueOf(sns));
				activity.setResult(Activity.RESULT_OK, i);
				activity.finish();
			}

			@Override
			public void onError(Throwable error) {
				activity.showDialog(PPAldanexLogin.DIAG_ERROR_CONFIRM);
			}
		};
	}
}
