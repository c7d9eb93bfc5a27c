/*
 * Pairs an int type with a float angle, both set through setters and changeable afterwards.
 */
package com.lanratra.ibraceletplus.rtco.utils;

public class SleepItem
{
	private int mType;
	private float mAngle;
	
	public SleepItem( int type, float angle )
	{
		setmType(type);
		setmAngle(angle);
	}

	public int getmType() {
		return mType;
	}

	public void setmType(int mType) {
		this.mType = mType;
	}

	public float getmAngle() {
		return mAngle;
	}

	public void setmAngle(float mAngle) {
		this.mAngle = mAngle;
	}
	
	
}
