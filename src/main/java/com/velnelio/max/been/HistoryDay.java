/*
 * Holds one day of totals for a profile. DatabaseProvider stores it in history_day under the day
 * start derived from date, keyed by profile only, so a later insert for the same day replaces the
 * row whatever time date holds.
 */
package com.velnelio.max.been;

import java.util.Calendar;

/**
 * One day of band history; date is the day's start.
 */
public class HistoryDay {
	/**
	 * Read back from the stored millis, so its time is the day start.
	 */
	private Calendar date;
	private int step;
	private double burn;
	private int activeHour;
	private int deepSleepHour;
	private int lightSleepHour;
	public Calendar getDate() {
		return date;
	}
	public void setDate(Calendar date) {
		this.date = date;
	}
	public int getStep() {
		return step;
	}
	public void setStep(int step) {
		this.step = step;
	}
	public double getBurn() {
		return burn;
	}
	public void setBurn(double burn) {
		this.burn = burn;
	}
	public int getActiveHour() {
		return activeHour;
	}
	public void setActiveHour(int activeHour) {
		this.activeHour = activeHour;
	}
	public int getDeepSleepHour() {
		return deepSleepHour;
	}
	public void setDeepSleepHour(int deepSleepHour) {
		this.deepSleepHour = deepSleepHour;
	}
	public int getLightSleepHour() {
		return lightSleepHour;
	}
	public void setLightSleepHour(int lightSleepHour) {
		this.lightSleepHour = lightSleepHour;
	}
}
