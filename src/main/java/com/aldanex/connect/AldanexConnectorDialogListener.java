package com.aldanex.connect;

import android.os.Bundle;

/**
 * What AldanexConnectorDialog reports once the sign-in page has answered.
 */
public interface AldanexConnectorDialogListener {
	void onAldanexError(Bundle values);

	void onError();

	void onComplete(Bundle values);

	void onCancel();

	void onAdultAuthError();
}
