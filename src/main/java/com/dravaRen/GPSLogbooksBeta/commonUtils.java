package com.dravaRen.GPSLogbooksBeta;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Time stamps and the password hash used in the requests sent to the server.
 */
public class commonUtils {
	private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/** The time now on the phone's clock, in its own time zone */
	public static String getLocalTime() {
		return new SimpleDateFormat(TIME_FORMAT).format(new Date());
	}

	/** The time now in GMT */
	public static String getGMTTime() {
		SimpleDateFormat format = new SimpleDateFormat(TIME_FORMAT);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date());
	}

	/** The MD5 hash of the text as 32 lower case hex digits */
	public static String generateMD5Hash(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest)
				hex.append(String.format("%02x", b));
			return hex.toString();
		}
		catch (Exception e) {
			return "";
		}
	}
}
