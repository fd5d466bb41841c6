package com.velnelio.max.helper;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

public class DialogHelper {

	/**
	 * Create a spinner progress dialog; the caller shows it
	 * @param context        The context of this dialog
	 * @param msgString      the string of message
	 */
	public static ProgressDialog showProgressDialog(Context context, String msgString) {
		ProgressDialog   mpDialog = new ProgressDialog(context);
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mpDialog.setMessage(msgString);
		return mpDialog;
	}

	/**
	 * Cancel dialog
	 * @param dialog
	 */
	public static void cancelDialog(Dialog dialog) {
		// A null dialog is ignored, so callers may pass one that was never created.
		if (dialog != null) {
			dialog.cancel();
		}
	}

	/**
	 * Hide dialog
	 * @param dialog
	 */
	public static void hideDialog(Dialog dialog) {
		// hide keeps the dialog for reuse, unlike cancel.
		if (dialog != null) {
			dialog.hide();
		}
	}
}
