/*
 * Declares callbacks matching the Android BluetoothGatt callback events. An implementer receives
 * connection-state changes, the end of service discovery, and the results of reads, writes and
 * value changes on characteristics and descriptors, each with the BluetoothGatt it came from.
 */
package com.sollavel.Ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

public interface BleExecutorListener {
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState);
	public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);
	public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);
	public void onServicesDiscovered(BluetoothGatt gatt, int status);
}
