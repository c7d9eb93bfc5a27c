/*
 * Holds a type, a start and a period as ints.
 */
package com.lanratra.ibraceletplus.rtco.utils;

public class SleepItemEx
{
	private int mType;
	private int mStart;
	private int mPeriod;
	
	/**
	 * Argument order is start, period, type, unlike the field order; all three are ints, so
	 * swapped arguments compile without error.
	 */
	public SleepItemEx( int start, int period, int type )
	{
		setmType(type);
		setmStart( start );
		setmPeriod( period );
	}

	public int getmType() {
		return mType;
	}

	public void setmType(int mType) {
		this.mType = mType;
	}

	public int getmStart() {
		return mStart;
	}

	public void setmStart(int mStart) {
		this.mStart = mStart;
	}

	public int getmPeriod() {
		return mPeriod;
	}

	public void setmPeriod(int mPeriod) {
		this.mPeriod = mPeriod;
	}
}
