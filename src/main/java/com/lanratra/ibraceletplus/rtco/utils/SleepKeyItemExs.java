/*
 * Stores SleepItemEx2 objects in a HashMap by Integer key; a repeated key replaces the old item,
 * and the live map is returned.
 */
package com.lanratra.ibraceletplus.rtco.utils;

import java.util.HashMap;

public class SleepKeyItemExs
{
	private HashMap<Integer, SleepItemEx2> mapItems = new HashMap<Integer, SleepItemEx2>();

	public SleepKeyItemExs()
	{

	}

	public HashMap<Integer, SleepItemEx2> getAllItems()
	{
		return mapItems;
	}

	public void addItem( Integer key, SleepItemEx2 item ) {
		mapItems.put( key, item );
	}
}
