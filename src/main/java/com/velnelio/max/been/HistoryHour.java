/*
 * Holds one hour of activity. DatabaseProvider stores date's millis as given, so date must already
 * be the hour's start for the exact-match lookup and the replace-on-insert to find the row.
 */
package com.velnelio.max.been;

import java.util.Calendar;

/**
 * One hour of band history; date is the hour's start.
 */
public class HistoryHour {
	private Calendar date;
	private int step;
	private double burn;
	private int sleepMove;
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
	public int getSleepMove() {
		return sleepMove;
	}
	public void setSleepMove(int sleepMove) {
		this.sleepMove = sleepMove;
	}
}
