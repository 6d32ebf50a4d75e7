/*
 * Carries a payment to the payment screen as a Parcelable. It is built either from the request's
 * three strings or from the INAPP_MEMBER_PAYINFO answer's two quota flags, and neither public
 * constructor fills both halves. writeToParcel and CREATOR pass all five fields through a Parcel
 * in one fixed order.
 */
package com.brareno.core.internal.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.brareno.core.model.YN;

import org.json.JSONObject;

/**
 * A payment's request (product, transaction id and game auth, handed to the payment screen) and
 * the PP server's answer on whether the member and the app may still pay (the quota flags).
 */
public class PaymentRequestInfo implements Parcelable {
	private final String productId;
	private final String transactionId;
	private final String gameAuth;
	private final YN quotaMember;
	private final YN quotaApp;

	public PaymentRequestInfo(String productId, String transactionId, String gameAuth) {
		this(productId, transactionId, gameAuth, null, null);
	}

	/**
	 * A missing quota flag counts as N. Any other text than Y or N makes YN.valueOf throw
	 * IllegalArgumentException.
	 */
	public PaymentRequestInfo(JSONObject json) {
		this(null, null, null, YN.valueOf(json.optString("quota_member", "N")),
				YN.valueOf(json.optString("quota_app", "N")));
	}

	private PaymentRequestInfo(String productId, String transactionId, String gameAuth, YN quotaMember, YN quotaApp) {
		this.productId = productId;
		this.transactionId = transactionId;
		this.gameAuth = gameAuth;
		this.quotaMember = quotaMember;
		this.quotaApp = quotaApp;
	}

	public String getProductId() {
		return productId;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public String getGameAuth() {
		return gameAuth;
	}

	public YN getQuotaMember() {
		return quotaMember;
	}

	public YN getQuotaApp() {
		return quotaApp;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// CREATOR reads the fields back in exactly this order. Changing one side without the other
		// swaps values between fields.
		dest.writeString(productId);
		dest.writeString(transactionId);
		dest.writeString(gameAuth);
		// The flags go as Serializable, so the null flags left by the three-string constructor
		// come back as null.
		dest.writeSerializable(quotaMember);
		dest.writeSerializable(quotaApp);
	}

	public static final Parcelable.Creator<PaymentRequestInfo> CREATOR = new Parcelable.Creator<PaymentRequestInfo>() {
		@Override
		public PaymentRequestInfo createFromParcel(Parcel in) {
			// Java evaluates the arguments left to right, so the reads line up with the order in
			// which writeToParcel wrote the fields.
			return new PaymentRequestInfo(in.readString(), in.readString(), in.readString(),
					(YN) in.readSerializable(), (YN) in.readSerializable());
		}

		@Override
		public PaymentRequestInfo[] newArray(int size) {
			return new PaymentRequestInfo[size];
		}
	};
}
