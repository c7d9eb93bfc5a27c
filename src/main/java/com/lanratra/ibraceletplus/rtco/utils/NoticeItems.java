/*
 * Stores NoticeItem objects in a HashMap by Integer key; a repeated key replaces the old item and
 * the live map is returned.
 */
package com.lanratra.ibraceletplus.rtco.utils;

import java.util.HashMap;

public class NoticeItems
{
	private HashMap<Integer, NoticeItem> mapNoticeItems = new HashMap<Integer, NoticeItem>();
	
	public NoticeItems()
	{
		
	}
	
	public HashMap<Integer, NoticeItem> getAllNoticeItems()
	{
		return mapNoticeItems;
	}
	
	public void addItem(Integer key, NoticeItem item) {
		mapNoticeItems.put(key, item);
	}
}
