/*
 * Keeps BleDeviceItem entries keyed by integer id. Adding an existing id replaces its item, and
 * getAllItems returns the live map.
 */
package com.lanratra.ibraceletplus.rtco;

import java.util.HashMap;

public class BleDeviceItems {
	private HashMap<Integer, BleDeviceItem> mapItems = new HashMap<Integer, BleDeviceItem>();

	public HashMap<Integer, BleDeviceItem> getAllItems(){
		return mapItems;
	}

	public void addItem(Integer id, BleDeviceItem item){
		mapItems.put(id, item);
	}
}
