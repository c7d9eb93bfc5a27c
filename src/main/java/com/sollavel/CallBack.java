/*
 * One-method callback that hands back a GATT descriptor with an integer status.
 */
package com.sollavel;

import android.bluetooth.BluetoothGattDescriptor;

public interface CallBack {
	public void callBack(BluetoothGattDescriptor descriptor, int status);
}
