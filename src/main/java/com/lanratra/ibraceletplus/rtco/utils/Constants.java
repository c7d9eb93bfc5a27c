/*
 * Gathers shared constants as interface fields, which are implicitly public static final:
 * broadcast action names, a database file name and version, a shared file name and an avatar path.
 */
package com.lanratra.ibraceletplus.rtco.utils;

public interface Constants {
     /**
      * Senders and receivers match actions by exact string, so changing a value here breaks any
      * filter still registered for the old one.
      */
     String BROADCAST_ACTION_DATA_UPDATE = "walknot.data.update";//数据刷新	
     String BROADCAST_ACTION_DATA_UPDATE_SYNCHR_COMPLETE = "walknot.data.update.synchronization.complete";//数据刷新	
	 String BROADCAST_ACTION_CONNECTION_DEVICE = "walknot.connection";//连接上设备
	 String BROADCAST_ACTION_CONNECTION_SUCCESS = "walknot.connection.success";//连接成功
	 String BROADCAST_ACTION_SERVICE_SYNCHRONIZATION = "walknot.service_synchronization";
	 String BROADCAST_ACTION_CMD_S = "walknot.cmd.s";
	 String BROADCAST_ACTION_DISCONNECTION_DEVICE = "walknot.disconnection";//断开连接的设备
	 String BROADCAST_ACTION_SCAN_SUCCESS__DEVICE = "walknot.scan.success";//扫描成功
	 String BROADCAST_ACTION_NOSCAN_DEVICE = "walknot.noscan";//未扫描描设备
	 String BROADCAST_ACTION_STEPING_DATA = "walknot.stepsing.data";
	 String BROADCAST_ACTION_STEPING_STOP = "walknot.stepsing.stop";//停止计时循环
	 String BROADCAST_ACTION_STEPING_PAUSE = "walknot.stepsing.pause";
	 String BROADCAST_ACTION_STEPING_RESTART = "walknot.stepsing.restart";//重新计时循环
	 String BROADCAST_ACTION_BLUETOOTH_INITFAIL = "walknot.service.Bluetooth.initfail";
	 String BROADCAST_ACTION_OTA_FW = "walknot.service.ota.fw";
	 String BROADCAST_ACTION_OTA_FW_CONN_SUCCESS = "walknot.service.ota.fw.conn.success";
	 String BROADCAST_ACTION_OTA_UPDATE = "walknote.service.ota.updateiii";
	 String BROADCAST_ACTION_OTA_DOWN = "walknot.service.ota.down";
	 
	 String BROADCAST_ACTION_AUTO_5MINS = "com.walknote.auto5mins";
	 String BROADCAST_ACTION_SCAN_END = "com.walknote.auto5mins.end";


	 
	 String BROADCASR_ACTION_SLEEP_MODE = "com.walknote.sleepmode";
	 
	 String BROADCASR_ACTION_BATTERY_UPDATE = "com.walknote.battery.update";
	
	 String BROADCASR_ACTION_UPDATENEWAVATAR = "com.walknote.updatenewavatar";
	 
     String BROADCASR_ACTION_DATAPROGRESS_UPDATE = "com.walknote.dataprogress.update";
     
     String DB_NAME = "walknote.db";
     
     /**
      * As a compile-time constant it is inlined into the classes that use it, so those classes
      * must be recompiled when it changes.
      */
     int DB_VERSION = 1;
     
	 String SHARE_FILE_NAME = "walknote";  
	 String SAVEUSERIMAGE = "/walknote/avatar.jpg";
}
