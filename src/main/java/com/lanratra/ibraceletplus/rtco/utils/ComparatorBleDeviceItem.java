package com.lanratra.ibraceletplus.rtco.utils;

import java.util.Comparator;

import com.lanratra.ibraceletplus.rtco.BleDeviceItem;

/**
 * Orders bands by signal, strongest RSSI first.
 */
public class ComparatorBleDeviceItem implements Comparator<BleDeviceItem> {

	@Override
	public int compare(BleDeviceItem lhs, BleDeviceItem rhs) {
		// Descending order: a band at -40 sorts before one at -70.
		return rhs.getRssi() - lhs.getRssi();
	}
}
