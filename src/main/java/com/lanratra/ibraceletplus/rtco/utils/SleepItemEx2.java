package com.lanratra.ibraceletplus.rtco.utils;

/**
 * A sleep segment from start to end, both "yyyy-MM-dd HH:mm:ss".
 */
public class SleepItemEx2
{
	/**
	 * Zero-padded timestamps, so string order is chronological order.
	 */
	private String mStart;
	private String mEnd;

	public String getmStart() {
		return mStart;
	}

	public String getmEnd() {
		return mEnd;
	}
}
