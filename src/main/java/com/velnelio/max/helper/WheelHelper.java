/*
 * Shows, hides and positions kankan WheelView pickers whose entries are the string arrays in
 * Global.
 */
package com.velnelio.max.helper;

import android.view.View;

import java.util.Arrays;

import kankan.wheel.widget.WheelView;

public class WheelHelper {

	public static void showWheel(View view) {
		view.setVisibility(View.VISIBLE);
	}

	public static void hideWheel(View view) {
		view.setVisibility(View.GONE);
	}

	/**
	 * Selects the index of value in array; a value not in the array leaves the wheel unchanged.
	 */
	public static void setWheelCurrentItem(String value, String[] array, WheelView wheel) {
		// Matching uses String.equals, so "5" does not find "05" in ARRAY_MINUTE.
		int index = Arrays.asList(array).indexOf(value);
		if (index != -1) {
			wheel.setCurrentItem(index);
		}
	}
}
