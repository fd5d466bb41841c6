/*
 * Holds one day's screen totals. DatabaseProvider keys it by profile, device and the start of
 * date's day, so any time within the day stores to and reads from the same row, and a read returns
 * date set to that day start.
 */
package com.velnelio.max.been;

import java.util.Calendar;

/**
 * Today's totals as the band shows them: distance in km, goal in percent.
 */
public class ScreenData {
	private Calendar date;
	private int step;
	private double burn;
	private double distance;
	private double goal;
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
	public double getDistance() {
		return distance;
	}
	public void setDistance(double distance) {
		this.distance = distance;
	}
	public double getGoal() {
		return goal;
	}
	public void setGoal(double goal) {
		this.goal = goal;
	}
}
