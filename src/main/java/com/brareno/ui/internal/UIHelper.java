package com.brareno.ui.internal;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

public class UIHelper {
	/** The id of a confirm dialog's message view, which the T store screens look up. */
	public static final int MESSAGE_VIEW_ID = 888;

	public static AlertDialog getLoadingDiag(Context context, int textId) {
		ProgressDialog diag = new ProgressDialog(context);
		diag.setMessage(context.getString(textId));
		diag.setIndeterminate(true);
		diag.setCancelable(false);
		return diag;
	}

	public static AlertDialog makeConfirmDiag(Context context, String message, boolean cancelable,
			DialogInterface.OnClickListener listener, int buttonTextId) {
		TextView text = new TextView(context);
		text.setId(MESSAGE_VIEW_ID);
		text.setText(message);
		AlertDialog diag = new AlertDialog.Builder(context).setView(text).setCancelable(cancelable)
				.setPositiveButton(buttonTextId, listener).create();
		// Created now, so that the message view can be found before the dialog is shown.
		diag.create();
		return diag;
	}

	public static AlertDialog makeConfirmDiag(Context context, String message) {
		return makeConfirmDiag(context, message, true, null, ResourceUtil.get_string("pp_confirm"));
	}
}
