/*
 * Runs one in-app purchase through the IAPLib store client and reports the outcome to the PPImpl
 * delegate. onCreate reads the init map and the INAPP_ID extra, initialises the library with
 * mClientListener and requests item auth info. The listener either treats an already owned
 * nonconsumable item as bought or opens the purchase dialog. Each success path stores the success
 * code and shows a confirmation dialog whose dismissal calls finish, which maps currentResultCode
 * to a delegate call and then sets it as the activity result.
 */
package com.brareno.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.feelingk.iap.IAPActivity;
import com.feelingk.iap.IAPLib;
import com.feelingk.iap.IAPLibSetting;
import com.feelingk.iap.net.ItemAuthInfo;
import com.feelingk.iap.net.ItemUse;
import com.brareno.core.ErrorCode;
import com.brareno.core.PPConfig;
import com.brareno.core.exception.ApiFailException;
import com.brareno.core.internal.PPCore;
import com.brareno.ui.PPImpl;
import com.brareno.ui.internal.ResourceUtil;
import com.brareno.ui.internal.TstoreData;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.Utility;

import java.util.Map;

public class PPPurchaseTstoreInputActivity extends IAPActivity {

	private String applicationId;
	/** BP 서버 정보 */
	private final String QA_BP_IP = "203.0.113.12";
	private final String REAL_BP_IP = "203.0.113.45";
	private final int BP_Port = 4411;

	/** 상품 정보 */
	String storeInAppId;
	String tid;
	private boolean isInvolvePP;
	TstoreData tstoreData;
	
	/**
	 * finish() chooses the delegate callback from this code: 1123899 means success,
	 * RESULT_CANCELED means a user-cancel failure, and RESULT_OK means query the purchase properties.
	 */
	int currentResultCode = Activity.RESULT_CANCELED;
	boolean isPaused = false;
	
	private final int DIAG_ERROR = 890;
	private final int DIAG_NORMAL = 891;
	private final int DIAG_LOADING_PAYMENT = 888;
	private final int DIAG_LOADING_CHECK_ACCOUNT = 918;
	private final int DIAG_ID_PAYMENT_SUCCESS = 906;
	/**
	 * Set only for DIAG_ERROR and DIAG_NORMAL in onPrepareDialog, and reset to 0 when the error
	 * dialog is dismissed; onResume reshows the dialog only while this is above 0.
	 */
	int currentDialogId;
	String errorDialogMsg = "";
	String normalDialogMsg = "";

	/**
	 * Starts true so that only the first onItemAuthInfo callback runs the owned-item check; later
	 * callbacks go straight to the purchase dialog.
	 */
	boolean bNonconsumableCheckStart = true;

	IAPLib.OnClientListener mClientListener = new IAPLib.OnClientListener() {

		@Override
		public void onItemPurchaseComplete() {
			// 결제 완료
			currentResultCode = 1123899;
			showDialog(DIAG_ID_PAYMENT_SUCCESS);
		}

		@Override
		public Boolean onItemQueryComplete() {
			return true;
		}

		@Override
		public void onItemAuthInfo(ItemAuthInfo info) {
			// 이미 구매한 비소모성 상품이면 결제창을 띄우지 않는다
			if (bNonconsumableCheckStart) {
				bNonconsumableCheckStart = false;
				if (isPurchasedNonconsumable(info)) {
					// An owned item ends like a completed purchase: the success code makes finish
					// call onPurchase once the confirmation dialog is dismissed.
					currentResultCode = 1123899;
					showDialog(DIAG_ID_PAYMENT_SUCCESS);
					return;
				}
			}
			tstoreData = new TstoreData();
			tstoreData.storeInAppId = storeInAppId;
			tstoreData.tid = tid;
			tstoreData.tstoreAppId = applicationId;
			tstoreData.time = System.currentTimeMillis();
			popPurchaseDlg(storeInAppId, null, tid, null);
		}

		@Override
		public void onItemUseQuery(ItemUse itemUse) {
		}

		@Override
		public void onWholeQuery(ItemAuthInfo[] items) {
		}

		@Override
		public void onError(int errorCode, int subErrorCode) {
			// Every library error shows the same message whatever errorCode and subErrorCode are;
			// confirming it finishes with RESULT_CANCELED, which is reported as a user cancel.
			showErrorDialog(getString(ResourceUtil.get_string("pp_payment_error")));
		}

		@Override
		public void onDlgError() {
			finish();
		}

		@Override
		public void onDlgPurchaseCancel() {
			finish();
		}

		@Override
		public void onJoinDialogCancel() {
			finish();
		}

		@Override
		public void onJuminNumberDlgCancel() {
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		tid = PPImpl.getInstance().getGeneratedTransactionID();
		
		// On failure the library is still initialised with empty settings so the listener is
		// registered, but no item auth is requested; the error dialog that purchaseInitialize
		// showed ends the activity.
		if (!purchaseInitialize()) {
			IAPLibSetting setting = new IAPLibSetting();
			setting.AppID = "";
			setting.BP_IP = "";
			setting.BP_Port = 0;
			setting.ClientListener = mClientListener;
			IAPLibInit(setting);

		} else {
			IAPLibSetting setting = new IAPLibSetting();
			String bpIp = "";
			int bpPort = 0;
			if (isInvolvePP) {
				if (PPCore.getInstance().getConfig().targetServer == PPConfig.ApiServer.QA) {
					bpIp = QA_BP_IP;
				} else {
					bpIp = REAL_BP_IP;
				}
				bpPort = BP_Port;
			}
			setting.AppID = applicationId;
			setting.BP_IP = bpIp;
			setting.BP_Port = bpPort;
			setting.ClientListener = mClientListener;
			IAPLibInit(setting);
			// Requests auth info for the item named by the INAPP_ID extra, which is null if the
			// extra is absent.
			sendItemAuth(storeInAppId);
		}
	}

	/**
	 * Returns true only for a non-null item with pCount 0 whose first four pExpireDate bytes,
	 * decoded with the default charset, read "9999"; pExpireDate must hold at least four bytes.
	 * For example, pCount 0 with prefix "9999" gives true, while pCount 1 gives false.
	 */
	public boolean isPurchasedNonconsumable(ItemAuthInfo pItemInfo) {
		boolean bPurchased = false;
		boolean bExpired = true;
		if (pItemInfo != null) {
			byte[] b = new byte[4];
			System.arraycopy(pItemInfo.pExpireDate, 0, b, 0, 4);
			String sExpireDate = new String(b);
			bExpired = !sExpireDate.equals("9999");
			if (pItemInfo.pCount == 0 && !bExpired) {
				bPurchased = true;
			}
		}

		return bPurchased;
	}

	/**
	 * 결제 모듈의 초기화를 수행한다.
	 */
	@SuppressWarnings("unchecked")
	protected boolean purchaseInitialize() {
		// A null map, a missing or non-Boolean involve_server, or a non-String app_id throws here
		// and is caught below as a failure.
		Map<String, Object> initExtraInfos = PPImpl.getInstance().getPurchaseInitMap();

		boolean bSucceed = true;
		try {
			isInvolvePP = (Boolean) initExtraInfos
					.get("involve_server");
			applicationId = (String) initExtraInfos
					.get("app_id");

			// An empty or missing app_id also fails; failure logs, shows the error dialog and
			// returns false before INAPP_ID is read.
			if (applicationId == null || applicationId.length() == 0) {
				bSucceed = false;
			}
		}

		catch (Exception e) {
			bSucceed = false;
		} catch (Throwable e) {
			if (bSucceed == false) {
				Log.e("pplus_ui", "Failed to initialize Tstore payment: " +
						"you must call initializePurchase API." +
						"(REQUIRED_INVOLVE_PP_SERVER, TSTORE_APPLICATION_ID)");
				showErrorDialog(getString(ResourceUtil.get_string("pp_payment_error")));
				return false;
			} else
				throw e;
		}

		if (bSucceed == false) {
			Log.e("pplus_ui",
					"Failed to initialize Tstore payment: you must call initializePurchase API."
							+ "(REQUIRED_INVOLVE_PP_SERVER, TSTORE_APPLICATION_ID)");
			showErrorDialog(getString(ResourceUtil.get_string("pp_payment_error")));
			return false;
		}
		
		storeInAppId = getIntent().getStringExtra("INAPP_ID");

		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// After a pause, the tracked dialog is dismissed and shown again so that onPrepareDialog
		// reapplies its stored message.
		if (isPaused) {
			isPaused = false;
			if (currentDialogId > 0) {
				dismissDialog(currentDialogId);
				showDialog(currentDialogId);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		isPaused = true;
	}

	private void showErrorDialog(String errorMsg) {
		errorDialogMsg = errorMsg;
		showDialog(DIAG_ERROR);
	}

	private void showNormalDialog(String msg) {
		normalDialogMsg = msg;
		showDialog(DIAG_NORMAL);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DIAG_ERROR:
			// Managed dialogs are built once, so on every show the text is replaced from
			// errorDialogMsg, overriding the message given in onCreateDialog.
			TextView text = dialog.findViewById(UIHelper.MESSAGE_VIEW_ID);
			text.setText(errorDialogMsg);
			currentDialogId = id;
			break;
		case DIAG_NORMAL:
			TextView textNormal = dialog.findViewById(UIHelper.MESSAGE_VIEW_ID);
			textNormal.setText(normalDialogMsg);
			currentDialogId = id;
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog diag = null;
		if (id == DIAG_LOADING_CHECK_ACCOUNT) {
			diag = UIHelper.getLoadingDiag(this,
					ResourceUtil.get_string("pp_payment_check_account"));
		} else if (id == DIAG_LOADING_PAYMENT) {
			diag = UIHelper.getLoadingDiag(this,
					ResourceUtil.get_string("pp_loading_payment"));
		} else if (id == DIAG_ERROR) {
			diag = UIHelper.makeConfirmDiag(this,
					getString(ResourceUtil.get_string("pp_error_network_diag")),
					false,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// removeDialog drops the cached dialog before finish, which reports
							// RESULT_CANCELED unless a success code was set.
							removeDialog(DIAG_ERROR);
							finish();
						}
					}, ResourceUtil.get_string("pp_confirm"));
			diag.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					currentDialogId = 0;
				}
			});
		} else if (id == DIAG_NORMAL) {
			diag = UIHelper.makeConfirmDiag(this,
					getString(ResourceUtil.get_string("pp_loading_payment")),
					false, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							removeDialog(DIAG_NORMAL);
							finish();
						}
					}, ResourceUtil.get_string("pp_confirm"));

		} else if (id == DIAG_ID_PAYMENT_SUCCESS) {
			diag = UIHelper.makeConfirmDiag(this,
					getString(ResourceUtil.get_string("pp_payment_success")));
			// Dismissing the success dialog in any way calls finish, which sends onPurchase for
			// the success code.
			diag.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					finish();		
				}
			});
		}
		return diag;
	}

	@Override
	public void finish() {

		// The delegate is called before setResult and super.finish; a code other than the three
		// handled sends nothing to the delegate but still becomes the activity result.
		if (currentResultCode == 1123899) { // 결제 완료
			PPImpl.getInstance().getDelegate()
					.onPurchase(storeInAppId, tid, System.currentTimeMillis(), true);
		} else if (currentResultCode == Activity.RESULT_CANCELED) {
			PPImpl.getInstance()
					.getDelegate()
					.onPurchaseFail(storeInAppId, System.currentTimeMillis(),
										new ApiFailException(
												ErrorCode.API_ERR_PAY_USER_CANCEL, null));

		} else if (currentResultCode == Activity.RESULT_OK) {
			Utility.Log.d("pplus", "TTTstore TstoreInputActivity finish. RESULT_OK : " + tstoreData.storeInAppId + ", tid :" + tstoreData.tid);
			// Uses the ids captured in tstoreData rather than the fields, so this branch depends
			// on onItemAuthInfo having run.
			PPImpl.getInstance().getDelegate()
					.queryPurchaseProperties(tstoreData.storeInAppId, tstoreData.tid);
		}

		setResult(currentResultCode, null);
		super.finish();
	}
}
