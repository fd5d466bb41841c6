/*
 * Holds one alarm setting exactly as DatabaseProvider reads it from and writes it to the alarm
 * table. Each field goes to the INTEGER column of the same name with no range check, and hour,
 * minute and duration pass through unchanged.
 */
package com.velnelio.max.been;

/**
 * The band's alarm: state and each weekday flag are stored as the settings screen writes them.
 */
public class Alarm {
	private int state;
	private int hour;
	private int minute;
	private int duration;
	/**
	 * Weekday flags, listed Monday first to match the order in which DatabaseProvider.putDays
	 * writes them. Each is stored as given, so any int value survives a round trip.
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
	public int getHour() {
		return hour;
	}
	public void setHour(int hour) {
		this.hour = hour;
	}
	public int getMinute() {
		return minute;
	}
	public void setMinute(int minute) {
		this.minute = minute;
	}
	public int getDuration() {
		return duration;
	}
	public void setDuration(int duration) {
		this.duration = duration;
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
