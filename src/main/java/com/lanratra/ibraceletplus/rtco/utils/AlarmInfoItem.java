/*
 * Holds one alarm's settings as eighteen public fields, filled either from eighteen positional
 * arguments or by copying another item field by field. Getters and setters cover only some fields;
 * endhour, endminute, subtype, snooze_repeat and repeat_schedule are reachable only as public
 * fields.
 */
package com.lanratra.ibraceletplus.rtco.utils;

public class AlarmInfoItem 
{
	/**
	 * AlarmInfos.addItem takes its map key as a separate argument, so that key need not equal this
	 * field.
	 */
	public long alarm_id;
	public int enable;	
	public String name;	
	public String fireday;
	public int hour;
	public int minute;
	public int starthour;
	public int startminute;
	public int endhour;
	public int endminute;
	public int repeat_hour;
	public int repeat_times;
	public int weekly;
	public int type;
	public int subtype;
	public int snooze;
	public int snooze_repeat;
	public int repeat_schedule;
	
	public long getAlarm_id() {
		return alarm_id;
	}
	public void setAlarm_id(long alarm_id) {
		this.alarm_id = alarm_id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getFireday() {
		return fireday;
	}
	public void setFireday(String fireday) {
		this.fireday = fireday;
	}
	public int getStarthour() {
		return starthour;
	}
	public void setStarthour(int starthour) {
		this.starthour = starthour;
	}
	public int getStartminute() {
		return startminute;
	}
	public void setStartminute(int startminute) {
		this.startminute = startminute;
	}
	public int getRepeat_hour() {
		return repeat_hour;
	}
	public void setRepeat_hour(int repeat_hour) {
		this.repeat_hour = repeat_hour;
	}
	public int getRepeat_times() {
		return repeat_times;
	}
	public void setRepeat_times(int repeat_times) {
		this.repeat_times = repeat_times;
	}
	public int getWeekly() {
		return weekly;
	}
	public void setWeekly(int weekly) {
		this.weekly = weekly;
	}
	public int getSnooze() {
		return snooze;
	}
	public void setSnooze(int snooze) {
		this.snooze = snooze;
	}
	
	/**
	 * All arguments after the first are positional ints or strings, so swapping two of them, such
	 * as hour and starthour, compiles silently; callers must keep this exact order.
	 */
	public AlarmInfoItem(long alarm_id, int enable, String name, String fireday, int hour, int minute, int starthour,
			int startminute, int endhour, int endminute, int repeat_hour, int repeat_times, int weekly, int type, int subtype, int snooze, int snooze_repeat, int repeat_schedule)
	{
		this.alarm_id = alarm_id;
		this.name = name;
		this.enable = enable;
		this.fireday = fireday;
		this.hour = hour;
		this.minute = minute;
		this.starthour = starthour;
		this.startminute = startminute;
		this.endhour = endhour;
		this.endminute = endminute;
		this.repeat_hour = repeat_hour;
		this.repeat_times = repeat_times;
		this.weekly = weekly;
		this.type = type;
		this.subtype = subtype;
		this.snooze = snooze;
		this.snooze_repeat = snooze_repeat;
		this.repeat_schedule = repeat_schedule;
	}
	
	/**
	 * Copies all eighteen fields, sharing the two String references, which is harmless because
	 * strings are immutable. A null item throws NullPointerException on the first read. A field
	 * added to the class must also be copied here, or copies keep its default.
	 */
	public AlarmInfoItem(AlarmInfoItem item) {
		this.alarm_id = item.alarm_id;
		this.name = item.name;
		this.enable = item.enable;
		this.fireday = item.fireday;
		this.hour = item.hour;
		this.minute = item.minute;
		this.starthour = item.starthour;
		this.startminute = item.startminute;
		this.endhour = item.endhour;
		this.endminute = item.endminute;
		this.repeat_hour = item.repeat_hour;
		this.repeat_times = item.repeat_times;
		this.weekly = item.weekly;
		this.type = item.type;
		this.subtype = item.subtype;
		this.snooze = item.snooze;
		this.snooze_repeat = item.snooze_repeat;
		this.repeat_schedule = item.repeat_schedule;		
	}

	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public int getEnable() {
		return enable;
	}
	public void setEnable(int enable) {
		this.enable = enable;
	}
	

	public int getHour() {
		return hour;
	}
	public void setHour(int hour) {
		this.hour = hour;
	}
	public int getMinute() {
		return minute;
	}
	public void setMinute(int minute) {
		this.minute = minute;
	}
}
