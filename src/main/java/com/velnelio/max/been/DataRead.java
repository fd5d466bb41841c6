/*
 * Carries a three-day snapshot of counts together with the dates they belong to. The three
 * Calendar fields are filled at construction by their initializers from CalendarHelper: today
 * first, then the two earlier days derived from it. The constructor then sets the nine counts and
 * the battery level. The getters return the stored Calendar objects themselves, so a caller that
 * changes one changes it here too.
 */
package com.velnelio.max.been;

import com.velnelio.max.helper.CalendarHelper;

import java.util.Calendar;

/**
 * Holds step, calorie and sleep counts for today, yesterday and the day before, plus the battery
 * level.
 */
public class DataRead {
	/**
	 * Each instance takes its own today at construction, so an object kept for a long time still
	 * holds the value taken then.
	 */
	private Calendar today = CalendarHelper.getToday();
	public Calendar getToday() {
		return today;
	}
	/**
	 * Does not recompute yesterday or beforeYesterday, which stay tied to the date set at
	 * construction.
	 */
	public void setToday(Calendar today) {
		this.today = today;
	}
	public Calendar getYesterday() {
		return yesterday;
	}
	/**
	 * Like setBeforeYesterday, this setter is independent of today; nothing keeps the three dates
	 * consistent after a setter runs.
	 */
	public void setYesterday(Calendar yesterday) {
		this.yesterday = yesterday;
	}
	public Calendar getBeforeYesterday() {
		return beforeYesterday;
	}
	public void setBeforeYesterday(Calendar beforeYesterday) {
		this.beforeYesterday = beforeYesterday;
	}
	/**
	 * Field initializers run in textual order, so these must stay below today; moved above it,
	 * they would receive a null today.
	 */
	private Calendar yesterday = CalendarHelper.getYesterday(today);
	private Calendar beforeYesterday = CalendarHelper.getDateBeforeYesterday(today);
	private int todayStep;
	private int yesterdayStep;
	private int beforeYesterdayStep;
	private int todayCal;
	private int yesterdayCal;
	private int beforeYesterdayCal;
	private int todaySleep;
	private int yesterdaySleep;
	private int beforeYesterdaySleep;
	private int battaryLevel;
	/**
	 * The date fields are already filled by their initializers before this body runs; only the
	 * counts and battery level come from the arguments.
	 */
	public DataRead(int todayStep, int yesterdayStep,
			int beforeYesterdayStep, int todayCal, int yesterdayCal,
			int beforeYesterdayCal, int todaySleep, int yesterdaySleep,
			int beforeYesterdaySleep, int battaryLevel) {
		super();
		// All ten parameters are ints, so swapped arguments still compile. The order is steps,
		// calories and sleep, each with today first, then the battery level.
		this.todayStep = todayStep;
		this.yesterdayStep = yesterdayStep;
		this.beforeYesterdayStep = beforeYesterdayStep;
		this.todayCal = todayCal;
		this.yesterdayCal = yesterdayCal;
		this.beforeYesterdayCal = beforeYesterdayCal;
		this.todaySleep = todaySleep;
		this.yesterdaySleep = yesterdaySleep;
		this.beforeYesterdaySleep = beforeYesterdaySleep;
		this.battaryLevel = battaryLevel;
	}
	public int getTodayStep() {
		return todayStep;
	}
	public void setTodayStep(int todayStep) {
		this.todayStep = todayStep;
	}
	public int getTodayCal() {
		return todayCal;
	}
	public void setTodayCal(int todayCal) {
		this.todayCal = todayCal;
	}
	public int getYesterdayStep() {
		return yesterdayStep;
	}
	public void setYesterdayStep(int yesterdayStep) {
		this.yesterdayStep = yesterdayStep;
	}
	public int getYesterdayCal() {
		return yesterdayCal;
	}
	public void setYesterdayCal(int yesterdayCal) {
		this.yesterdayCal = yesterdayCal;
	}
	public int getBeforeYesterdayStep() {
		return beforeYesterdayStep;
	}
	public void setBeforeYesterdayStep(int beforeYesterdayStep) {
		this.beforeYesterdayStep = beforeYesterdayStep;
	}
	public int getBeforeYesterdayCal() {
		return beforeYesterdayCal;
	}
	public void setBeforeYesterdayCal(int beforeYesterdayCal) {
		this.beforeYesterdayCal = beforeYesterdayCal;
	}
	public int getTodaySleep() {
		return todaySleep;
	}
	public void setTodaySleep(int todaySleep) {
		this.todaySleep = todaySleep;
	}
	public int getYesterdaySleep() {
		return yesterdaySleep;
	}
	public void setYesterdaySleep(int yesterdaySleep) {
		this.yesterdaySleep = yesterdaySleep;
	}
	public int getBeforeYesterdaySleep() {
		return beforeYesterdaySleep;
	}
	public void setBeforeYesterdaySleep(int beforeYesterdaySleep) {
		this.beforeYesterdaySleep = beforeYesterdaySleep;
	}
	public int getBattaryLevel() {
		return battaryLevel;
	}
	public void setBattaryLevel(int battaryLevel) {
		this.battaryLevel = battaryLevel;
	}
	
}
