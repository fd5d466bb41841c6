/*
 * Derives distance and goal progress from step counts, using a step length taken from the profile
 * named in the shared preferences.
 */
package com.velnelio.max.helper;

import android.content.Context;

import com.velnelio.max.been.Profile;
import com.velnelio.max.database.DatabaseProvider;

import java.text.DecimalFormat;

public class DistanceHelper {

	/**
	 * Step length in cm of the current profile: 41.5% of its height, or 50 with no profile or
	 * no height. The settings frame sends the same value.
	 */
	public static int getStepLength(Context context) {
		String name = context.getSharedPreferences("KEY_MAX", Context.MODE_PRIVATE).getString("KEY_PROFILE_NAME", "NAME");
		Profile profile = DatabaseProvider.queryProfile(context, name);
		if (profile == null || profile.getHeight() == 0) {
			return 50;
		}
		// For example, height 170 gives round(70.55) = 71 cm.
		return (int) Math.round(profile.getHeight() * 0.415);
	}

	/**
	 * Steps as a percent of the goal, e.g. 2500 of 10000 gives 25.0.
	 */
	public static double calculateGoalPercent(int step, int goal) {
		// The division is in double, so a goal of 0 gives Infinity (NaN with 0 steps) instead of
		// throwing.
		return step * 100.0 / goal;
	}

	/**
	 * Distance in km.
	 */
	public static double calculateDistance(Context context, int steps) {
		// Step length is in cm and 100000 cm make a km, so 10000 steps at 71 cm give 7.1. Each
		// call reads the profile from the database again.
		return steps * getStepLength(context) / 100000.0;
	}

	/**
	 * Whole percent, e.g. 25.6 gives "26".
	 */
	public static String goalFormat(double percent) {
		return new DecimalFormat("0").format(percent);
	}

	/**
	 * Two decimals, e.g. 3.5 gives "3.50".
	 */
	public static String distanceFormat(double distance) {
		return new DecimalFormat("0.00").format(distance);
	}
}
