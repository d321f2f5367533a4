package com.example.sonixvideostream;

/**
 * @file   GetVersion.java
 * @brief  Holds the firmware version and date.
 *
 */
public class GetVersion{
	/**
	 * Process-wide statics that stay null until assigned.
	 */
	public static String fw_version;
	public static String fw_date;
}
