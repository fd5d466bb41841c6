/*
 * Holds the activity reminder as DatabaseProvider copies it to and from the reminder table, field
 * for field and without range checks. The underscored names match the begin_hour and end_hour
 * columns.
 */
package com.velnelio.max.been;

/**
 * The band's activity reminder: whole begin and end hours, interval in minutes, weekday flags.
 */
public class Reminder {
	private int state;
	/**
	 * Whole hours only; there is no minute field, so a reminder window starts and ends on the
	 * hour.
	 */
	private int begin_hour;
	private int end_hour;
	private int interval;
	/**
	 * Weekday flags, Monday first, in the order DatabaseProvider.putDays expects; each goes to its
	 * own INTEGER column.
	 */
	private int monday;
	private int tuesday;
	private int wednesday;
	private int thursday;
	private int friday;
	private int saturday;
	private int sunday;
	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}
	public int getBegin_hour() {
		return begin_hour;
	}
	public void setBegin_hour(int begin_hour) {
		this.begin_hour = begin_hour;
	}
	public int getEnd_hour() {
		return end_hour;
	}
	public void setEnd_hour(int end_hour) {
		this.end_hour = end_hour;
	}
	public int getInterval() {
		return interval;
	}
	public void setInterval(int interval) {
		this.interval = interval;
	}
	public int getMonday() {
		return monday;
	}
	public void setMonday(int monday) {
		this.monday = monday;
	}
	public int getTuesday() {
		return tuesday;
	}
	public void setTuesday(int tuesday) {
		this.tuesday = tuesday;
	}
	public int getWednesday() {
		return wednesday;
	}
	public void setWednesday(int wednesday) {
		this.wednesday = wednesday;
	}
	public int getThursday() {
		return thursday;
	}
	public void setThursday(int thursday) {
		this.thursday = thursday;
	}
	public int getFriday() {
		return friday;
	}
	public void setFriday(int friday) {
		this.friday = friday;
	}
	public int getSaturday() {
		return saturday;
	}
	public void setSaturday(int saturday) {
		this.saturday = saturday;
	}
	public int getSunday() {
		return sunday;
	}
	public void setSunday(int sunday) {
		this.sunday = sunday;
	}
}
