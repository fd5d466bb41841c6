/*
 * Holds the daily goals as doubles, but getStep and getBurn truncate toward zero. For example,
 * 7999.9 reads as 7999, and only that whole number reaches the goal table.
 */
package com.velnelio.max.been;

/**
 * Daily goals: steps, calories and sleep hours. Steps and calories are read back as whole
 * numbers, as the screens use them.
 */
public class Goal {
	private double step;
	private double burn;
	private double sleep;
	public int getStep() {
		return (int) step;
	}
	public void setStep(double step) {
		this.step = step;
	}
	public int getBurn() {
		return (int) burn;
	}
	public void setBurn(double burn) {
		this.burn = burn;
	}
	public double getSleep() {
		return sleep;
	}
	public void setSleep(double sleep) {
		this.sleep = sleep;
	}
}
