/*
 * Runs one in-app purchase through the Tstore IAP library, in one of two modes chosen by the
 * involve_server flag in PPImpl's purchase init map. With the server involved, onCreate fetches
 * app, product and payment-eligibility data in one composite request, then opens the library's
 * purchase dialog and, once the purchase completes, registers the item with the server. Without
 * the server, the library's item auth query first checks whether the item is already owned. The
 * listener, the dialog handlers and the composite callback all write currentResultCode and
 * resultIntent, and the overridden finish reports them as the activity result. Message dialogs use
 * Android's managed dialog calls, and currentDialogId ties pause, resume and dismiss together.
 */
package com.brareno.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.feelingk.iap.IAPActivity;
import com.feelingk.iap.IAPLib;
import com.feelingk.iap.IAPLibSetting;
import com.feelingk.iap.net.ItemAuth;
import com.feelingk.iap.net.ItemAuthInfo;
import com.feelingk.iap.net.ItemUse;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.PPConfig;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.App;
import com.brareno.core.internal.model.PaymentRequestInfo;
import com.brareno.core.internal.request.CompositeReqItem;
import com.brareno.core.internal.request.CompositeUrlRequest;
import com.brareno.core.internal.request.HttpMethod;
import com.brareno.core.internal.request.RequestFactory;
import com.brareno.core.internal.request.dto.CompositeRespItem;
import com.brareno.core.internal.util.Util;
import com.brareno.core.model.YN;
import com.brareno.core.model.purchase.AppProduct;
import com.brareno.core.model.purchase.ProductBase;
import com.brareno.core.model.purchase.ProductBase.ProductType;
import com.brareno.core.model.purchase.VaProduct;
import com.brareno.ui.PPImpl;
import com.brareno.ui.internal.ResourceUtil;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.Utility;

import java.util.Map;

/**
 * The store library is reached through the inherited IAPLibInit, sendItemAuth and popPurchaseDlg
 * calls.
 */
public class PPPaymentTstoreInputActivity extends IAPActivity {
    /**
     * These billing hosts reach IAPLibSetting only in server-involved mode; onCreate picks one by
     * the configured target server, and the port goes with either.
     */
    private final String QA_BP_IP = "203.0.113.12";
    private final String REAL_BP_IP = "203.0.113.45";
    private final int BP_Port = 4411;

    /**
     * This is the result code that finish reports. It starts as RESULT_CANCELED, so leaving before
     * any callback reports a cancel; callbacks later overwrite it with RESULT_OK, 1123899 or
     * 1123905.
     */
    int currentResultCode = RESULT_CANCELED;
    /**
     * This stays null unless setResultIntent runs or the already-purchased path builds it, so a
     * plain RESULT_OK in non-server mode carries no data.
     */
    Intent resultIntent = null;

    // for ui handle
    boolean isPaused = false;
    /**
     * True only while the composite product request is outstanding.
     */
    boolean isPaymentProcessing = false;

    private final int DIAG_ERROR = 890;
    private final int DIAG_NORMAL = 891;
    private final int DIAG_LOADING_PAYMENT = 888;
    private final int DIAG_LOADING_CHECK_ACCOUNT = 918;
    private final int DIAG_ID_PAYMENT_SUCCESS = 906;

    /**
     * Holds the id of the message dialog last prepared, DIAG_ERROR or DIAG_NORMAL, and 0 once the
     * user confirms it. onResume re-shows a nonzero id, and the error dialog finishes the activity
     * only at 0.
     */
    int currentDialogId;
    String errorDialogMsg = "";
    String normalDialogMsg = "";

    // resource
    VaProduct vaProduct;
    AppProduct appProduct;
    App app;
    ProductType productType;

    /**
     * Read from the launching intent. In server mode it supplies the product id, transaction id
     * and game auth; in the other mode only its transaction id is used, for the purchase dialog.
     */
    private PaymentRequestInfo reqInfo;
    private boolean isInvolvePP;
    private String applicationId;
    String inAppId;
    long payId;

    /**
     * Guards the non-server ownership check, so only the first onItemAuthInfo or onError callback
     * after sendItemAuth chooses between refusing and opening the purchase dialog.
     */
    boolean bNonconsumableCheckStart = true;
    boolean isSendBPErrorPopuped = false;

    /**
     * These keys tie each item of the composite request in generateRequest to its response in
     * getProductInfo; both places must use the same constant, or the map lookup returns null.
     */
    final String reqIdAppInfo = "appinfo";
    final String reqIdAppProductInfo = "appproductinfo";
    final String reqIdVaProductInfo = "vaproductinfo";
    final String reqIdCheckPayment = "checkpayment";
    final String reqIdPurchasableNonconsumable = "nonconsumable";

    /**
     * Callbacks from the IAP library. The purchase, join and jumin number cancels end the activity
     * with RESULT_CANCELED, and handlers with empty bodies leave all state unchanged.
     */
    IAPLib.OnClientListener mClientListener = new IAPLib.OnClientListener() {
        public void onItemAuthInfo(ItemAuthInfo itemAuthInfo) {
            if (!isInvolvePP && bNonconsumableCheckStart) {
                bNonconsumableCheckStart = false;

                // If the item is owned, the code set here reaches the caller when the error dialog
                // is confirmed, because that dialog's dismiss listener calls finish.
                if (isPurchasedNonconsumable(itemAuthInfo)) {
                    currentResultCode = 1123899; // already purchased
                    showErrorDialog(getString(ResourceUtil.get_string("pp_payment_error_already_have_product")));
                } else {
                    // Non-server mode passes the in-app id with an empty product name and
                    // reqInfo's transaction id.
                    popPurchaseDlg(inAppId, "", reqInfo.getTransactionId(), "");
                }
            }
        }

        public void onItemUseQuery(ItemUse itemUse) {
        }

        public void onWholeQuery(ItemAuth[] itemAuth) {
        }

        public void onItemPurchaseComplete() {
            if (isInvolvePP) {
                // Registration gets the current epoch milliseconds, as a decimal string, for its
                // time argument.
                String currentTime = String.valueOf(System.currentTimeMillis());

                // tstore 결제 후 tstore Item 서버에 등록 시작
                Utility.sendRegisterTStoreItem(PPPaymentTstoreInputActivity.this, applicationId, reqInfo.getProductId(), productType, reqInfo
                        .getTransactionId(), currentTime, reqInfo.getGameAuth(), false, new ApiCallbackAdapter() {
                    @Override
                    public void onError(Throwable error) {
                        // The store purchase has already completed, but registration failed; the
                        // code set next reaches the caller once the error dialog is confirmed.
                        Log.e("pplus", "registerTstoreItem failed... next launched app, it will be retried.");
                        currentResultCode = 1123905; // failed to deliver
                        showErrorDialog(getString(ResourceUtil.get_string("pp_tstorepayment_msg_not_deiliver")));
                    }

                    @Override
                    public void onSuccess(Object obj) {
                        // Only a successful registration returns RESULT_OK with the product
                        // attached, through setResultIntent.
                        currentResultCode = RESULT_OK;
                        setResultIntent();
                        finish();
                    }
                });
            } else {
                // A non-server purchase ends at once with RESULT_OK and whatever resultIntent
                // holds, normally null.
                currentResultCode = RESULT_OK;
                finish();
            }
        }

        public Boolean onItemQueryComplete() {
            return true;
        }

        public void onDlgAutoPurchaseInfoCancel() {
        }

        public void onError(int errorNo, int errorDetailNo) {
            String log = String.format("Tstore sdk onError:(%d,%d)", errorNo, errorDetailNo);
            Log.e("pplus_ui", log);

            // An error during the non-server ownership check also ends the check. The pair (2007,
            // 4) alone still opens the purchase dialog, here with an empty transaction id; any
            // other error falls through.
            if (!isInvolvePP && bNonconsumableCheckStart) {
                bNonconsumableCheckStart = false;
                // 2007, 4
                if (errorNo == 2007 && errorDetailNo == 4) {
                    popPurchaseDlg(inAppId, "", "", "");
                    return;
                }
            }

            // Other errors only set the code; the activity stays open until a later callback or
            // dialog finishes it.
            currentResultCode = RESULT_CANCELED;
        }

        public void onDlgError() {
            Log.e("pplus_ui", "Tstore onDlgError");
            currentResultCode = RESULT_CANCELED;

            // error dialog실행 시에는 finish하면 안됨.
            // error dialog가 취소 되었을 때만 finish 할 것.
            if (isSendBPErrorPopuped == false)
                finish();
        }

        public void onDlgPurchaseCancel() {
            currentResultCode = RESULT_CANCELED;
            finish();
        }

        public void onJoinDialogCancel() {
            currentResultCode = RESULT_CANCELED;
            finish();
        }

        public void onJuminNumberDlgCancel() {
            currentResultCode = RESULT_CANCELED;
            finish();
        }

        public void onPurchaseDismiss() {
        }
    };

    /**
     * Parameters are validated first, because the library settings and the next step depend on
     * isInvolvePP, applicationId and inAppId, which purchaseInitialize sets.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!purchaseInitialize()) {
            // purchaseInitialize()함수에서 에러가 났을 경우 자체적으로 alert를 띄움.
            IAPLibSetting setting = new IAPLibSetting();
            // Even on failure the library is initialised, with an empty app id and host, port 0
            // and the same listener. No product lookup or item auth follows, so the error dialog
            // already shown leads to finish.
            setting.AppID = "";
            setting.BP_IP = "";
            setting.BP_Port = 0;
            setting.ClientListener = mClientListener;
            IAPLibInit(setting);
        } else { // 성공적으로 초기화가 완료되었을 때.
            IAPLibSetting setting = new IAPLibSetting();
            String bpIp = "";
            int bpPort = 0;
            // Only server mode sets a billing host and port; otherwise they stay empty and 0. For
            // example, a QA target server selects QA_BP_IP, and any other value selects
            // REAL_BP_IP.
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

            // Server mode starts with the composite product request. The other mode queries
            // ownership of inAppId, which is answered through onItemAuthInfo or onError.
            if (isInvolvePP) {
                getProductInfo();
            } else {
                sendItemAuth(inAppId);
            }
        }
    }

    /**
     * Reports ownership when pCount is 0 and the first four bytes of pExpireDate, decoded with the
     * platform default charset, read "9999"; a null argument gives false. pExpireDate must hold at
     * least four bytes, or arraycopy throws.
     */
    public boolean isPurchasedNonconsumable(ItemAuthInfo itemAuthInfo) {
        boolean ret = false;

        if (itemAuthInfo != null) {
            byte[] realExpireDateBytes = new byte[4];

            System.arraycopy(itemAuthInfo.pExpireDate, 0, realExpireDateBytes, 0, 4);
            String realExpireDate = new String(realExpireDateBytes);

            if (itemAuthInfo.pCount == 0) {
                if (realExpireDate.equals("9999")) {
                    ret = true;
                }
            }
        }

        return ret;
    }

    /**
     * Loads the mode and app id from the purchase init map, then the product parameters from the
     * intent. Each stage shows the error dialog and returns false when it fails, so onCreate needs
     * no dialog of its own.
     */
    protected boolean purchaseInitialize() {
        // Customer 추가 값들 초기화
        Map<String, Object> initExtraInfos = PPImpl.getInstance().getPurchaseInitMap();

        boolean bSucceed = true;

        // check initialize parameter
        try {
            // A missing involve_server entry unboxes null and throws, and a null map throws too;
            // the catch turns either into failure, as it does a null or empty app_id.
            isInvolvePP = (Boolean) initExtraInfos.get("involve_server");
            applicationId = (String) initExtraInfos.get("app_id");

            if (applicationId == null || applicationId.length() == 0) {
                bSucceed = false;
            }
        } catch (Exception e) {
            bSucceed = false;
        } finally {
            // The return inside finally makes the result false on any failure, whether a check or
            // an exception found it.
            if (!bSucceed) {
                Log.e("pplus_ui",
                        "Failed to initialize Tstore payment: you must call initializePurchase API.(REQUIRED_INVOLVE_PP_SERVER, TSTORE_APPLICATION_ID)");
                showErrorDialog(getString(ResourceUtil.get_string("pp_payment_error")));

                return false;
            }
        }

        // check product parameter
        bSucceed = true;

        try {
            // Only the non-server branch validates here: it fails on a null or empty INAPP_ID,
            // while server mode takes PRODUCT_TYPE and PAYMENT_REQUEST_INFO as given.
            if (isInvolvePP) {
                // Involve PP server
                productType = (ProductType) getIntent().getSerializableExtra("PRODUCT_TYPE");
                reqInfo = getIntent().getParcelableExtra("PAYMENT_REQUEST_INFO");
            } else {
                inAppId = (String) getIntent().getSerializableExtra("INAPP_ID");
                reqInfo = getIntent().getParcelableExtra("PAYMENT_REQUEST_INFO");

                if (inAppId == null || inAppId.length() == 0) {
                    bSucceed = false;
                }
            }
        } catch (Exception e) {
            bSucceed = false;
        } finally {
            if (!bSucceed) {
                Log.e("pplus_ui", "Tstore parameter is invalid. check the parameter!");
                showErrorDialog(getString(ResourceUtil.get_string("pp_payment_error")));

                return false;
            }
        }

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-shows the message dialog that was open at pause time. Dismissing and showing it again
        // runs onPrepareDialog, which reapplies the stored message, and currentDialogId stays
        // nonzero, so the error dialog's dismiss listener does not finish.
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
        // The flag makes onResume re-show dialogs only after a real pause, not on the first start.
        isPaused = true;
    }

    /**
     * The message is kept in a field because showDialog takes only an id; onPrepareDialog reads it
     * from there.
     */
    private void showErrorDialog(String msg) {
        this.errorDialogMsg = msg;
        this.showDialog(DIAG_ERROR);
    }

    private void showNormalDialog(String msg) {
        this.normalDialogMsg = msg;
        this.showDialog(DIAG_NORMAL);
    }

    /**
     * showDialog reuses the dialog built once in onCreateDialog, so the current message is applied
     * here on every show. This needs a TextView with id UIHelper.MESSAGE_VIEW_ID inside the dialog;
     * otherwise tv is null.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case DIAG_ERROR: {
                // update resource
                TextView tv = dialog.findViewById(UIHelper.MESSAGE_VIEW_ID);
                tv.setText(errorDialogMsg);
                // Recorded so onResume can re-show this dialog and the dismiss listener can tell a
                // confirm from a re-show.
                currentDialogId = id;

                break;
            }
            case DIAG_NORMAL: {
                // update resource
                TextView tv = dialog.findViewById(UIHelper.MESSAGE_VIEW_ID);
                tv.setText(normalDialogMsg);
                currentDialogId = id;

                break;
            }
        }
    }

    protected Dialog onCreateDialog(int id) {
        Dialog diag = null;
        // Loading dialogs never set currentDialogId, so onResume does not re-show them; callers
        // close them with dismissDialog.
        if (id == DIAG_LOADING_CHECK_ACCOUNT) {
            diag = UIHelper.getLoadingDiag(this, ResourceUtil.get_string("pp_payment_check_account"));
        } else if (id == DIAG_LOADING_PAYMENT) {
            diag = UIHelper.getLoadingDiag(this, ResourceUtil.get_string("pp_loading_payment"));
        } else if (id == DIAG_ERROR) {
            // The message given here is a placeholder that onPrepareDialog replaces. Dismissing
            // this dialog by confirm finishes the activity, delivering whatever result code is
            // set; onResume's dismiss and show again leaves it open.
            diag = UIHelper.makeConfirmDiag(this, getString(ResourceUtil.get_string("pp_error_network_diag")), false, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    dialog.dismiss();
                    currentDialogId = 0;
                }
            }, ResourceUtil.get_string("pp_confirm"));
            diag.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(final DialogInterface dialog) {
                    if (currentDialogId == 0)
                        PPPaymentTstoreInputActivity.this.finish();
                }
            });
        } else if (id == DIAG_NORMAL) {
            // The normal dialog has no dismiss listener, so confirming it only clears
            // currentDialogId and leaves the activity open.
            diag = UIHelper.makeConfirmDiag(this, getString(ResourceUtil.get_string("pp_loading_payment")), false, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    dialog.dismiss();
                    currentDialogId = 0;
                }
            }, ResourceUtil.get_string("pp_confirm"));
        } else if (id == DIAG_ID_PAYMENT_SUCCESS) {
            // Any dismiss of the success dialog finishes the activity with the current result.
            diag = UIHelper.makeConfirmDiag(this, getString(ResourceUtil.get_string("pp_payment_success")));
            diag.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(final DialogInterface dialog) {
                    PPPaymentTstoreInputActivity.this.finish();
                }
            });
        }

        return diag;
    }

    /**
     * Builds one GET composite request that always holds app info and payment eligibility. APP
     * type adds the product and purchasable-check items, four items in all; any other type, null
     * included, adds the VA product item, three in all.
     */
    private CompositeUrlRequest generateRequest(final PaymentRequestInfo reqInfo) {
        CompositeUrlRequest compReq = new CompositeUrlRequest(HttpMethod.GET);

        // 앱정보
        compReq.addReqItem(new CompositeReqItem(reqIdAppInfo, RequestFactory.APP_INFO, Util.newMap("app_id", PPCore.getInstance().getConfig().appId)));

        if (ProductType.APP == productType) {
            compReq.addReqItem(new CompositeReqItem(reqIdAppProductInfo, RequestFactory.GET_PRODUCT, Util.newMap("app_id",
                    PPCore.getInstance().getConfig().appId, "product_id", reqInfo.getProductId())));

            compReq.addReqItem(new CompositeReqItem(reqIdPurchasableNonconsumable, RequestFactory.PURCHASABLE_PRODUCT, Util.newMap("access_token", PPCore
                    .getInstance().getAccessToken(), "productId", reqInfo.getProductId())));
        } else {
            compReq.addReqItem(new CompositeReqItem(reqIdVaProductInfo, RequestFactory.VA_PRODUCT_GET, Util.newMap("app_id", PPCore.getInstance()
                    .getConfig().appId, "product_id", reqInfo.getProductId())));
        }

        // 결제가능체크
        compReq.addReqItem(new CompositeReqItem(reqIdCheckPayment, RequestFactory.INAPP_MEMBER_PAYINFO, Util.newMap("pay_type", PPCore
                .getInstance().getConfig().optionalConfig.pg.name(), "currency", PPCore.getInstance().getConfig().targetCountry.currency)));

        return compReq;
    }

    /**
     * Shows the check-account loader and sends generateRequest's composite request. On success it
     * chooses between refusing and opening the Tstore purchase dialog, and both callbacks close
     * the loader first.
     */
    protected void getProductInfo() {
        showDialog(DIAG_LOADING_CHECK_ACCOUNT);
        isPaymentProcessing = true;

        PPCore.getInstance().executeCompositeReq(new ApiCallbackAdapter<Map<String, CompositeRespItem>>() {
            @Override
            public void onError(Throwable error) {
                dismissDialog(DIAG_LOADING_CHECK_ACCOUNT);
                isPaymentProcessing = false;

                showErrorDialog(getString(ResourceUtil.get_string("pp_payment_error")));
            }

            @Override
            public void onSuccess(Map<String, CompositeRespItem> obj) {
                dismissDialog(DIAG_LOADING_CHECK_ACCOUNT);
                isPaymentProcessing = false;

                ProductBase productBase;
                // Stays true for VA products, which are never checked for a prior purchase.
                Boolean bCanPurchaseNonconsumable = true;

                if (ProductType.APP == productType) {
                    appProduct = (AppProduct) obj.get(reqIdAppProductInfo).getResultObject();
                    productBase = appProduct;

                    bCanPurchaseNonconsumable = (Boolean) obj.get(reqIdPurchasableNonconsumable).getResultObject();
                } else {
                    vaProduct = (VaProduct) obj.get(reqIdVaProductInfo).getResultObject();
                    productBase = vaProduct;
                }

                // An already-owned APP product gets its product attached to the result, which the
                // caller receives once the error dialog is confirmed.
                if (bCanPurchaseNonconsumable == false) {
                    currentResultCode = 1123899; // already purchased
                    resultIntent = new Intent();

                    if (productType == ProductType.APP) {
                        resultIntent.putExtra("data", appProduct);
                    } else {
                        resultIntent.putExtra("data", vaProduct);
                    }

                    showErrorDialog(getString(ResourceUtil.get_string("pp_payment_error_already_have_product")));
                } else {
                    app = (App) obj.get(reqIdAppInfo).getResultObject();
                    PaymentRequestInfo paymentInfo = (PaymentRequestInfo) obj.get(reqIdCheckPayment).getResultObject();
                    // Member quota is checked before app quota, so when both are flagged only the
                    // member message shows, formatted with the logged-in nickname. Either quota
                    // leaves the result code unchanged.
                    if (paymentInfo.getQuotaMember() == YN.Y) {
                        String msg = String.format(getString(ResourceUtil.get_string("pp_payment_error_limit_member")), PPCore.getInstance()
                                .getLoginMember().getNickname());

                        // 구매 회수를 초과하였습니다
                        // show error dialog
                        showErrorDialog(msg);
                    } else if (paymentInfo.getQuotaApp() == YN.Y) {
                        String msg = String.format(getString(ResourceUtil.get_string("pp_payment_error_limit_app")), app.getAppTitle());

                        // show error dialog
                        showErrorDialog(msg);
                    } else {
                        // The purchase dialog needs the product's in-app id; a null or empty id
                        // stops here with the generic error.
                        if (productBase.getInappId() == null || productBase.getInappId().length() == 0) {
                            Log.e("pplus_ui", "inappId is invalid!");
                            showErrorDialog(PPPaymentTstoreInputActivity.this.getString(ResourceUtil.get_string("pp_payment_error")));

                            return;
                        }

                        // popup payment dialog of tstore sdk
                        Log.i("test", " inAppId : " + productBase.getInappId());
                        // Server mode passes the product name and reqInfo's transaction id;
                        // completion comes back through onItemPurchaseComplete.
                        popPurchaseDlg(productBase.getInappId(), productBase.getProductName(), reqInfo.getTransactionId(), "");
                    }
                }
            }
        }, generateRequest(reqInfo), null);
    }

    /**
     * Attaches appProduct for APP type and vaProduct for any other type, null included, under the
     * key "data". The value is whatever getProductInfo stored, or null if that never ran.
     */
    protected void setResultIntent() {
        this.resultIntent = new Intent();

        if (productType == ProductType.APP) {
            resultIntent.putExtra("data", appProduct);
        } else {
            resultIntent.putExtra("data", vaProduct);
        }
    }

    /**
     * Each call to finish passes through here, so setResult reports the latest currentResultCode
     * and resultIntent before the activity closes.
     */
    public void finish() {
        this.setResult(this.currentResultCode, this.resultIntent);

        super.finish();
    }
}
