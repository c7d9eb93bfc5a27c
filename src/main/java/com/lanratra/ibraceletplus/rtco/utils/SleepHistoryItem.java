/*
 * Holds sleep figures for four stages, awake, extremely light, light and deep, as amounts, rates
 * and goal rates. The constructor sets only the amounts; rates and goal rates stay zero until set.
 * add sums another item's amounts and rates into this one, so several items can be combined; goal
 * rates are not summed.
 */
package com.lanratra.ibraceletplus.rtco.utils;

public class SleepHistoryItem
{
	private int mAwake;
	private int mExtremelyLight;
	private int mLight;
	private int mDeep;

	private int mAwakeRate;
	private int mExtremelyLightRate;
	private int mLightRate;
	private int mDeepRate;

	private int mAwakeGoalRate;
	private int mExtremelyLightGoalRate;
	private int mLightGoalRate;
	private int mDeepGoalRate;

	/**
	 * The extremely-light amount goes through its setter, which does the same plain assignment as
	 * the other three.
	 */
	public SleepHistoryItem( int awake, int extremelylight, int light, int deep )
	{
		mAwake = awake;
		setmExtremelyLight(extremelylight);
		mLight = light;
		mDeep = deep;

	}
	public int getmAwake() {
		return mAwake;
	}
	public void setmAwake(int mAwake) {
		this.mAwake = mAwake;
	}
	public int getmLight() {
		return mLight;
	}
	public void setmLight(int mLight) {
		this.mLight = mLight;
	}
	public int getmDeep() {
		return mDeep;
	}
	public void setmDeep(int mDeep) {
		this.mDeep = mDeep;
	}
	
	/**
	 * The three single-amount adders have no extremely-light counterpart; only
	 * add(SleepHistoryItem) increases that amount.
	 */
	public void addAwake( int awake )
	{
		mAwake += awake;;
	}
	public void addLight( int light )
	{
		mLight += light;
	}
	
	public void addDeep( int deep )
	{
		mDeep += deep;
	}
	
	/**
	 * Example: adding deep 30 with rate 20 to deep 50 with rate 40 gives deep 80 and rate 60, so
	 * summed rates can exceed one item's range. A null item throws NullPointerException, and sums
	 * overflow int silently.
	 */
	public void add( SleepHistoryItem item )
	{
		this.mAwake += item.getmAwake();
		this.mExtremelyLight += item.getmExtremelyLight();
		this.mLight += item.getmLight();
		this.mDeep += item.getmDeep();
		
		this.mAwakeRate += item.getmAwakeRate();
		this.mExtremelyLightRate += item.getmExtremelyLightRate();
		this.mLightRate += item.getmLightRate();
		this.mDeepRate += item.getmDeepRate();
	}
	public int getmAwakeRate() {
		return mAwakeRate;
	}
	public void setmAwakeRate(int mAwakeRate) {
		this.mAwakeRate = mAwakeRate;
	}
	public int getmLightRate() {
		return mLightRate;
	}
	public void setmLightRate(int mLightRate) {
		this.mLightRate = mLightRate;
	}
	public int getmDeepRate() {
		return mDeepRate;
	}
	public void setmDeepRate(int mDeepRate) {
		this.mDeepRate = mDeepRate;
	}
	public int getmAwakeGoalRate() {
		return mAwakeGoalRate;
	}
	public void setmAwakeGoalRate(int mAwakeGoalRate) {
		this.mAwakeGoalRate = mAwakeGoalRate;
	}
	public int getmLightGoalRate() {
		return mLightGoalRate;
	}
	public void setmLightGoalRate(int mLightGoalRate) {
		this.mLightGoalRate = mLightGoalRate;
	}
	public int getmDeepGoalRate() {
		return mDeepGoalRate;
	}
	public void setmDeepGoalRate(int mDeepGoalRate) {
		this.mDeepGoalRate = mDeepGoalRate;
	}
	public int getmExtremelyLight() {
		return mExtremelyLight;
	}
	public void setmExtremelyLight(int mExtremelyLight) {
		this.mExtremelyLight = mExtremelyLight;
	}
	public int getmExtremelyLightGoalRate() {
		return mExtremelyLightGoalRate;
	}
	public void setmExtremelyLightGoalRate(int mExtremelyLightGoalRate) {
		this.mExtremelyLightGoalRate = mExtremelyLightGoalRate;
	}
	public int getmExtremelyLightRate() {
		return mExtremelyLightRate;
	}
	public void setmExtremelyLightRate(int mExtremelyLightRate) {
		this.mExtremelyLightRate = mExtremelyLightRate;
	}
	
	
}
