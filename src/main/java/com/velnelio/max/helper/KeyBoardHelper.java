/*
 * Closes the soft keyboard by asking the InputMethodManager to hide input for the window that
 * holds the activity's focused view.
 */
package com.velnelio.max.helper;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyBoardHelper {

	/**
	 * Hides the soft keyboard of the focused view; nothing to do when no view has focus.
	 */
	public static void hideKeyboard(Activity activity) {
		View view = activity.getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
}
