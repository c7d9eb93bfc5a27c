/*
 * Maps a date string to its SleepHistoryItem in a HashMap; a repeated date replaces the old item,
 * and the live map is returned.
 */
package com.lanratra.ibraceletplus.rtco.utils;

import java.util.HashMap;

public class SleepHistory
{
	private HashMap<String, SleepHistoryItem> mapHistoryItem = new HashMap<String, SleepHistoryItem>();
	
	public SleepHistory()
	{
		
	}
	
	public HashMap<String, SleepHistoryItem> getAlHistoryItem()
	{
		return mapHistoryItem;
	}
	
	public void addHistoryItem( String adddate, SleepHistoryItem item ) {
		mapHistoryItem.put( adddate, item );
	}
}
