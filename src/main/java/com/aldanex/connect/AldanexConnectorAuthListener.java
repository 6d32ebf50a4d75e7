package com.aldanex.connect;

import android.os.Bundle;

/**
 * What AldanexConnector.authorize reports to its caller.
 */
public interface AldanexConnectorAuthListener {
	void onAuthComplete(Bundle values);

	void onAuthError();

	void onCancel();
}
