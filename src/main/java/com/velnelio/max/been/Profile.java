/*
 * Holds a user profile as the profile table keeps it. The database assigns ID on insert and
 * DatabaseProvider never writes it, so setID matters only when reading. name must be unique in the
 * table, and the two datetime strings are stored as text unchanged.
 */
package com.velnelio.max.been;

/**
 * A user profile: gender 0 man, 1 woman; height in cm, weight in kg.
 */
public class Profile {
	private int ID;
	/**
	 * Rows are looked up and updated by this name, so it serves as a second key.
	 */
	private String name;
	private int gender;
	private double height;
	private double weight;
	private String language;
	private String datetimeBegin;
	private String datetimeEnd;
	public int getID() {
		return ID;
	}
	public void setID(int ID) {
		this.ID = ID;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getGender() {
		return gender;
	}
	public void setGender(int gender) {
		this.gender = gender;
	}
	public double getHeight() {
		return height;
	}
	public void setHeight(double height) {
		this.height = height;
	}
	public double getWeight() {
		return weight;
	}
	public void setWeight(double weight) {
		this.weight = weight;
	}
	public String getLanguage() {
		return language;
	}
	public void setLanguage(String language) {
		this.language = language;
	}
	public String getDatetimeBegin() {
		return datetimeBegin;
	}
	public void setDatetimeBegin(String datetimeBegin) {
		this.datetimeBegin = datetimeBegin;
	}
	public String getDatetimeEnd() {
		return datetimeEnd;
	}
	public void setDatetimeEnd(String datetimeEnd) {
		this.datetimeEnd = datetimeEnd;
	}
}
