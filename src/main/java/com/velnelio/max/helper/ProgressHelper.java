/*
 * Turns a value and its goal into a whole percent, capped at 100, for a GoalProgressbar.
 */
package com.velnelio.max.helper;

import com.velnelio.max.view.GoalProgressbar;

public class ProgressHelper {

	// Set progress
	public static void setProgress(double value, double goalValue, GoalProgressbar progress_goal) {
		int goalPercent = 0;
		// A zero goal shows 0 instead of dividing by zero; 7500 of 10000 gives 75, and a fraction
		// such as 99.9 truncates to 99.
		if (goalValue != 0) {
			goalPercent = (int) (value / goalValue * 100);
			if (goalPercent > 100) {
				goalPercent = 100;
			}
		}
		progress_goal.setProgress(goalPercent);
	}

}
