package com.lanratra.ibraceletplus.rtco.utils;

/**
 * A sleep segment from start to end, both "yyyy-MM-dd HH:mm:ss", with its type.
 */
public class SleepItemEx2
{
	private String mStart;
	private String mEnd;
	private int mType;

	public SleepItemEx2( String start, String end, int type )
	{
		mStart = start;
		mEnd = end;
		mType = type;
	}

	public String getmStart() {
		return mStart;
	}

	public String getmEnd() {
		return mEnd;
	}

	public int getmType() {
		return mType;
	}
}
