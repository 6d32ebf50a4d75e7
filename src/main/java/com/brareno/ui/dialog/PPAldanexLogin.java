/*
 * onCreate shows a loading dialog, presets RESULT_CANCELED and then requests DIAG_ALDANEX_LOGIN.
 * That onCreateDialog case dismisses the loading dialog and starts authorization with
 * CustomListener. Auth errors and cancels finish with RESULT_CANCELED, while a completed auth
 * hands the token to PPCore.
 */
package com.brareno.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.aldanex.connect.AldanexConnector;
import com.aldanex.connect.AldanexConnectorAuthListener;
import com.brareno.core.internal.PPCore;
import com.brareno.core.model.SnsService;
import com.brareno.ui.activity.PPBaseActivity;
import com.brareno.ui.internal.ResourceUtil;
import com.brareno.ui.internal.UIHelper;

/**
 * Signs in through AldanexConnector and passes the access token to the external login.
 */
public class PPAldanexLogin extends PPBaseActivity {

	static final int DIAG_ERROR_CONFIRM = 988;

	public static final int DIAG_LOADING = 987;
	private static final int DIAG_ALDANEX_LOGIN = 989;
	
	private Dialog dialog;
	
	@Override
	protected Dialog onCreateDialog(int id) {
				
		AlertDialog diag = null;
		switch (id) {
		case DIAG_LOADING:
			diag = UIHelper.getLoadingDiag(this, ResourceUtil.get_string("pp_loading"));
			// Kept so that the DIAG_ALDANEX_LOGIN case can dismiss it, which is why onCreate must
			// show DIAG_LOADING first.
			dialog = diag;
			break;
		case DIAG_ERROR_CONFIRM:
			diag = UIHelper.makeConfirmDiag(this, getString(ResourceUtil.get_string("pp_err_message_fail")), false,new DialogInterface.OnClickListener() {
		
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setActResult(RESULT_CANCELED);		
						finish();
					}
				},ResourceUtil.get_string("pp_confirm"));
				
			break;
			
		// Starts authorization instead of building a dialog and returns null, so
		// Activity.showDialog caches nothing for this id.
		case DIAG_ALDANEX_LOGIN:
			if(dialog.isShowing()){
				dialog.dismiss();
			}
			AldanexConnector pConnector = AldanexConnector.getInstance();
			pConnector.authorize(this, new CustomListener());
			break;
		default:
			break;
		}
		return diag;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		showDialog(DIAG_LOADING);
		// Presets the cancel result so that leaving before any callback reports RESULT_CANCELED
		// with the SNS extra.
		setActResult(RESULT_CANCELED);
		showDialog(DIAG_ALDANEX_LOGIN);
	}

	protected void setActResult(int resCode) {
		Intent i = new Intent();
		// Every result carries SNS=ALDANEX, so the caller can tell which service answered.
		i.putExtra("SNS", SnsService.ALDANEX);
		setResult(resCode, i);
	}

	class CustomListener implements AldanexConnectorAuthListener{

		@Override
		public void onAuthComplete(Bundle values) {
			// The access_token is passed to externLogin with an empty third value, a false flag
			// and a register callback bound to this activity; this path neither sets a result nor
			// finishes here.
			String token = values.getString("access_token");
			PPCore.getInstance().externLogin(
					PPSNSExternLogin.newRegisterCallbackInstance(SnsService.ALDANEX.name(),token, "", PPAldanexLogin.this),
					SnsService.ALDANEX.name(), token, "",false);
		}

		@Override
		public void onAuthError() {
			setActResult(RESULT_CANCELED);
			finish();
		}

		@Override
		public void onCancel() {
			setActResult(RESULT_CANCELED);
			finish();
		}
	}
}
