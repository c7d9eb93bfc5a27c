package com.sollavel.Ble;

/**
 * Listener for connection changes, service discovery and incoming data.
 */
public interface BleServiceListener {
	public void onConnected();
	public void onDisconnected();
	public void onServiceDiscovered();
	/**
	 * 
	 * @param serviceUuid the service UUID when this characteristic is found
	 * @param characteristicUuid the characteristic UUID that has changed
	 * @param descriptorUuid descriptor UUID if this callback was called for a descriptor read, null otherwise
	 * @param value characteristic data
	 */
	public void onDataAvailable(String serviceUuid, String characteristicUuid, String descriptorUuid, byte[] value);
}
