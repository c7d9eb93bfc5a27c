/*
 * Keeps alarm items in a HashMap by id; a repeated id replaces the old item, and getAllItem
 * returns the live map.
 */
package com.lanratra.ibraceletplus.rtco.utils;

import java.util.HashMap;

public class AlarmInfos
{
	private HashMap<Long, AlarmInfoItem> mapItem = new HashMap<Long, AlarmInfoItem>();
	
	public AlarmInfos()
	{
		
	}
	
	public HashMap<Long, AlarmInfoItem> getAllItem()
	{
		return mapItem;
	}
	
	public void addItem(long alarm_id, AlarmInfoItem item) {
		mapItem.put(alarm_id, item);
	}
}
