package com.dravaRen.GPSLogbooksBeta;

/**
 * A live user listed on the live view screen.
 */
public class Users {
	private final String userName;

	public Users(String userName) {
		this.userName = userName;
	}

	public String getUserName() {return userName;}
}
