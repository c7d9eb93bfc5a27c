/*
 * Keeps SleepItemEx objects in a HashMap by Integer key; a repeated key replaces the old item, and
 * getAllItems returns the live map.
 */
package com.lanratra.ibraceletplus.rtco.utils;

import java.util.HashMap;

public class SleepItemExs
{
	private HashMap<Integer, SleepItemEx> mapItems = new HashMap<Integer, SleepItemEx>();
	
	public SleepItemExs()
	{
		
	}
	
	public HashMap<Integer, SleepItemEx> getAllItems()
	{
		return mapItems;
	}
	
	public void addItem( Integer key, SleepItemEx item ) {
		mapItems.put( key, item );
	}
}
