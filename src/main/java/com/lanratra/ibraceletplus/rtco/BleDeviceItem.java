package com.lanratra.ibraceletplus.rtco;

/**
 * A band: advertised name, MAC address "AA:BB:...", nickname (alias on the server), type
 * ("base"/"prime") and last RSSI. A null address means no band.
 */
public class BleDeviceItem {
	private String bleDeviceName;
	private String bleDeviceAddress;
	private String nickname;
	private String type;
	private int rssi;

	/**
	 * timestamp is accepted but not stored.
	 */
	public BleDeviceItem(String name, String address, String nickname, String type, int rssi, String timestamp) {
		this.bleDeviceName = name;
		this.bleDeviceAddress = address;
		this.nickname = nickname;
		this.type = type;
		this.rssi = rssi;
	}

	public String getBleDeviceName() {
		return bleDeviceName;
	}

	public void setBleDeviceName(String bleDeviceName) {
		this.bleDeviceName = bleDeviceName;
	}

	public String getBleDeviceAddress() {
		return bleDeviceAddress;
	}

	public String getNickname() {
		return nickname;
	}

	public String getType() {
		return type;
	}

	public int getRssi() {
		return rssi;
	}

	/**
	 * Only the name and RSSI have setters; address, nickname and type stay as constructed.
	 */
	public void setRssi(int rssi) {
		this.rssi = rssi;
	}
}
