/*
 * Maps a date string to its SportHistoryItem in a HashMap; a repeated date replaces the old item,
 * and the live map is returned.
 */
package com.lanratra.ibraceletplus.rtco.utils;

import java.util.HashMap;

public class SportHistory
{
	private HashMap<String, SportHistoryItem> mapHistoryItem = new HashMap<String, SportHistoryItem>();
	
	public SportHistory()
	{
		
	}
	
	public HashMap<String, SportHistoryItem> getAlHistoryItem()
	{
		return mapHistoryItem;
	}
	
	public void addHistoryItem( String adddate, SportHistoryItem item ) {
		mapHistoryItem.put( adddate, item );
	}
}
