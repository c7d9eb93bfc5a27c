/*
 * Holds step, distance and calorie totals with their rates and goal rates, plus a date string.
 * Three helpers derive display values from that string: the part before a space, a month-day text,
 * and a weekday value from SysUtils.getWeekDes. Each helper catches any exception and returns its
 * starting default.
 */
package com.lanratra.ibraceletplus.rtco.utils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SportHistoryItem
{
	private int step;
	private int distance;
	private int calorie;
	
	private int stepRate;
	private int distanceRate;
	private int calorieRate;
	
	private int stepGoalRate;
	private int distanceGoalRate;
	private int calorieGoalRate;
	
	private String addDate;
	

	/**
	 * Rates and goal rates are not set here and start at zero.
	 */
	public SportHistoryItem( int step, int distance, int calorie, String addDate )
	{
		setStep(step);
		setDistance(distance);
		setCalorie(calorie);
		setAddDate( addDate );
	}

	public int getStep() {
		return step;
	}

	public void setStep(int step) {
		this.step = step;
	}

	public int getDistance() {
		return distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public int getCalorie() {
		return calorie;
	}

	public void setCalorie(int calorie) {
		this.calorie = calorie;
	}

	public int getStepRate() {
		return stepRate;
	}

	public void setStepRate(int stepRate) {
		this.stepRate = stepRate;
	}

	public int getDistanceRate() {
		return distanceRate;
	}

	public void setDistanceRate(int distanceRate) {
		this.distanceRate = distanceRate;
	}

	public int getCalorieRate() {
		return calorieRate;
	}

	public void setCalorieRate(int calorieRate) {
		this.calorieRate = calorieRate;
	}

	public int getStepGoalRate() {
		return stepGoalRate;
	}

	public void setStepGoalRate(int stepGoalRate) {
		this.stepGoalRate = stepGoalRate;
	}

	public int getDistanceGoalRate() {
		return distanceGoalRate;
	}

	public void setDistanceGoalRate(int distanceGoalRate) {
		this.distanceGoalRate = distanceGoalRate;
	}

	public int getCalorieGoalRate() {
		return calorieGoalRate;
	}

	public void setCalorieGoalRate(int calorieGoalRate) {
		this.calorieGoalRate = calorieGoalRate;
	}

	public String getAddDate() {
		return addDate;
	}

	public void setAddDate(String addDate) {
		this.addDate = addDate;
	}
	

	//	"2014-07-01 14:16:29(or "2014-07-01")"  ->  "2014-07-01"
	public String getAddDateFormatYYMMDD()
	{
		String sReturnDate = "";
		
		try {
			// An empty addDate gives ""; a null one throws inside the try, and the catch also
			// leaves "".
			sReturnDate = addDate.length() > 0  ?  addDate.split(" ")[0]  :  "";
		} catch (Exception e) {
			
		}
		
		return sReturnDate;
	}
	
	public String getAddDateFormatMMDD()
	{
		String sReturnTime = "";
		
		try {
			
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault() );
			
			ParsePosition pos = new ParsePosition(0);
			
			// With a ParsePosition, unparsable text returns null instead of throwing; format(null)
			// then throws, leaving "". Text after the date is ignored, so "2014-07-01 14:16:29"
			// still gives "07-01".
			Date strtodate = formatter.parse( addDate, pos );

			SimpleDateFormat sdf = new SimpleDateFormat("MM-dd");

			sReturnTime = sdf.format( strtodate );
			
		} catch (Exception e) {
			
		}
		
		return sReturnTime;
	}
	
	public int getAddDateFormatDayOfWeek()
	{
		int iReturnValue = -1;
		
		try {
			
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault() );
			
			ParsePosition pos = new ParsePosition(0);
			
			Date strtodate = formatter.parse(addDate, pos);

			Calendar c = Calendar.getInstance();
			// A null parse result makes setTime throw, so the method returns -1.
			c.setTime(strtodate);

			int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
			
			// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so the argument is 0 to 6; a
			// Wednesday gives 4, which passes 3.
			iReturnValue = SysUtils.getWeekDes(dayOfWeek - 1);
			
			
		} catch (Exception e) {
			
		}		

		return iReturnValue;
	}
}
