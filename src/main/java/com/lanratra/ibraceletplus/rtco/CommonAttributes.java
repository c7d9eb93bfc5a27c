/*
 * Holds the app's shared constants in one class with no methods: connection and sync state codes,
 * timing periods, broadcast action strings, preference keys with their defaults, bit masks for
 * repeat days and alert types, and result codes. Most members are final compile-time constants. A
 * few near the end are plain statics that act as global settings read by other classes, so an
 * assignment anywhere changes what later readers see. Values are grouped by type rather than by
 * feature, and groups reuse the same numbers, so a constant only has meaning next to the others of
 * its own group.
 */
package com.lanratra.ibraceletplus.rtco;

/**
 * Every member is static and read as CommonAttributes.NAME. Final primitive and String members are
 * compile-time constants that Java copies into each class using them, so changing one means
 * rebuilding those classes too.
 */
public class CommonAttributes {
	/**
	 * The comma list is a single final String declaration, so every name up to the semicolon is a
	 * String constant.
	 */
	public final static String
	BUILD_NO= "151201.1",
	APP_DBNAME="ibraceletplus.db";
	/**
	 * APP_DBVER is a plain int kept apart from the file name, so the number can change while the
	 * name stays fixed. In the int list that follows, values repeat across groups: ble_connecting,
	 * notice_type_disconnected_user and history_date_daily are all 1, and notice_type_none equals
	 * history_date_sleep at 1024. The sleep levels step by 10, from deep at 0 to awake at 30.
	 */
	public static final int APP_DBVER=7;
	//0:未连接 1:正在连接 2:已连接 3:连接完成 4:连接失败 5:发送数据失败 6:正在同步
   public final static int
   				ble_disconnected=0,
				ble_connecting=1,
				ble_connected=2,
				ble_connected_completed=3,
				ble_connected_failed=4,
				ble_send_data_failed=5,
				ble_sync_processing=6,
				//蓝牙断开的方式 0：系统自动断开 1:用户断开
				notice_type_disconnected_system=0,
				notice_type_disconnected_user=1,
				notice_type_none=1024,
   				sleep_deep=0,
   				sleep_light=10,
				sleep_extremely_light=20,
				sleep_awake=30,
				RESULT_CHECK_OTA=100,
				RESULT_CHECK_NLS=101,
				history_date_sleep=1024,
				history_date_daily=1,
				history_date_running=2;
	/**
	 * Declared as a float so a fractional step like 2.5 is kept; as an int it would be cut to 2.
	 * At 2.5 per item, 144 items add up to 360.
	 */
	public final static float sleep_item_angle=2.5f;
	/**
	 * Default goals, one per metric. Being final, they cannot hold a user's own goal, which has to
	 * be stored somewhere else.
	 */
	public final static int goal_step_default=4000;
	public final static int goal_distance_default=2000;
	public final static int goal_calorie_default=300;
	public final static int goal_activitytime_default=30;
	public final static int goal_sleep_default=8;
	/**
	 * If read as milliseconds like the other periods, 2000 is two seconds, 10000 is ten and 3000
	 * is three. A rescan at 3000 therefore falls due more often than a reconnect at 10000.
	 */
	public final static int detectBleStateChangingPeriod=2000;
	public final static int reconnectBleDevicePeriod=10000;
	public final static int reScanBleDevicePeriod=3000;
	/**
	 * Declared as a float like sleep_item_angle even though the value is whole, so arithmetic with
	 * it stays in floating point.
	 */
	public final static float temp_item_angle=1;
	/**
	 * 3600000 is 60 × 60 × 1000, which is one hour when counted in milliseconds.
	 */
	public final static int updateTempPeriod=3600000;
	/**
	 * One of two RSSI thresholds set 5 apart, -195 here and -200 for outOfDistanceRssi. A reading
	 * of -197 falls between them: above the out-of-distance mark but below this one.
	 */
	public final static int intOfDistanceRssi=-195;
	/**
	 * The retry limits share one declaration. Three of them are 1, and only the service discovery
	 * limit, 5, allows more than one.
	 */
	public final static int MAX_TRY_TIMES=1,MAX_PLAY_ALARM_TIMES=1,MAX_ALARM_TRY_TIMES=1,MAX_DISCOVERY_SERVICE_TIMES=5;
	public final static int outOfDistanceRssi=-200;
	/**
	 * The password length bounds are 6 and 16. If both ends are inclusive, that allows 11
	 * different lengths.
	 */
	public static final int PWD_LEN_MIN=6;
	public static final int PWD_LEN_MAX=16;
    /**
     * Discovery states rise in order from 0 to 2, and this group has no separate failure value.
     */
    public static final int
            DISCOVERY_SERVICE_INIT=0,
            DISCOVERY_SERVICE_PROCCESSING=1,
            DISCOVERY_SERVICE_SUCCESS=2;
	/**
	 * The positional String.format pattern puts argument 1, then a space, then argument 2, so "A"
	 * and "B" become "A B". Because of the explicit indexes, the order can change without
	 * reordering the arguments.
	 */
	public static final String
	   PHONENAME_FMT="%1$s %2$s",
	   ACCOUNT_TYPE_ORIGIN = "origin";
	/**
	 * The first two actions are the platform's own Bluetooth adapter state and A2DP
	 * connection-state actions; every other ACTION_ value starts with RTCO. After the actions come
	 * P_ keys, many paired with a _DEFAULT. These defaults are text even when numeric, so "90" and
	 * "127" must be parsed before use. The default idle-alarm period of 127 equals
	 * BIT_OF_REPEAT_SCHEDULE_ALL, every day bit set.
	 */
	public static final String //根据设置中蓝牙开关的广播的动作
	  ACTION_BLE_STATE_CHANGE="android.bluetooth.adapter.action.STATE_CHANGED", ACTION_BLE_CONNECTION_STATE_CHANGE="android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED", 
	  	ACTION_NEW_CALL= "RTCO.NEWCALL_BROADCAST",//来电
	   ACTION_NEW_SMS="RTCO.NEWSMS_BROADCAST",//短信
	   ACTION_NOTIFY_BLE_STATE_CHANGED="RTCO.BLESTATECHANGED_BROADCAST",  //蓝牙状态改变
	   ACTION_NOTIFY_BATTERY_DATA="RTCO.BATTERYDATA_BROADCAST", //电池电量数据
	   ACTION_NOTIFY_RUNNING_DATA="RTCO.RUNNINGDATA_BROADCAST", //实时运动数据
	   ACTION_NOTIFY_RSSI_DATA="RTCO.RSSIDATA_BROADCAST", //RSSI数据
	   ACTION_NOTIFY_SPORT_DATA="RTCO.ACTION_NOTIFY_SPORT_DATA", //运动数据
	   ACTION_TAKE_PICTURE="RTCO.TAKE_PICTURE", //拍照
	   ACTION_NOTIFY_WEATHER_DATA_3="RTCO.WEATHER_DATA_3",
	   ACTION_NOTIFY_SCAN_DEVICE_DATA="RTCO.SCANDEVICEDATA_BROADCAST", //扫描的设备信息
	   ACTION_NOTIFY_SETTING_UPDATED="RTCO.SETTINGUPDATE_BROADCAST", //设置已更新
	   ACTION_NOTIFY_RELOAD_DATA="RTCO.ACTION_NOTIFY_RELOAD_DATA", //重新加载数据

	   ACTION_NOTIFY_SWITCH_SPORT_MODE_SUCCESS="RTCO.ACTION_NOTIFY_SWITCH_SPORT_MODE_SUCCESS", //切换运动模式成功
	   ACTION_NOTIFY_SWITCH_SPORT_MODE_ERROR="RTCO.ACTION_NOTIFY_SWITCH_SPORT_MODE_ERROR", //切换运动模式失败

	   ACTION_NOTIFY_DEVICE_FIRMWARE_VERSION="RTCO.ACTION_NOTIFY_DEVICE_FIRMWARE_VERSION", //设备固件版本

	   ACTION_NOTIFY_UPDATED_BINDED_DEVICE="RTCO.ACTION_NOTIFY_UPDATED_BINDED_DEVICE", //更新绑定的设备信息

	   ACTION_REMINDER_CMD="RTCO.ACTION_REMINDER_CMD",

	   ACTION_TIMEOUT_CMD="RTCO.ACTION_TIMEOUT_CMD", //命令超时广播

	   //重启服务
	   ACTION_RESTART_SERVICE="RTCO.RESTART_SERVICE",
    //退出登陆命令
	   ACTION_APP_LOGOUT="RTCO.ACTION_APP_LOGOUT",

	   //刷新天气
	   ACTION_NOTIFY_REFRESH_WEATHER="RTCO.ACTION_NOTIFY_REFRESH_WEATHER",
	   ACTION_HISTORY_GOAL_BACK="RTCO.HISTORY_GOAL_BACK",
	   //同步个人信息成功
	   ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_SUCCESS ="RTCO.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_SUCCESS",
	   //同步个人信息失败
	   ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_ERROR="RTCO.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_ERROR",
	   //手环认证
	   ACTION_NOTIFY_AUTH_DEVICE="RTCO.ACTION_NOTIFY_AUTH_DEVICE",
	   ACTION_NOTIFY_NLS="RTCO.ACTION_NOTIFY_NLS",
	   //保存睡眠配置信息失败
	ACTION_NOTIFY_SAVE_SLEEP_PREFERENCE_ERROR ="RTCO.ACTION_NOTIFY_SAVE_SLEEP_PREFERENCE_ERROR",
	   //保存睡眠配置信息成功
	ACTION_NOTIFY_SAVE_SLEEP_PREFERENCE_SUCCESS ="RTCO.ACTION_NOTIFY_SAVE_SLEEP_PREFERENCE_SUCCESS",
	//同步数据完成
	ACTION_NOTIFY_BLE_SYNC_DATA_FINISH ="RTCO.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH",
	//取消同步
	ACTION_NOTIFY_BLE_SYNC_DATA_FINISH_CANCELING ="RTCO.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH_CANCELING",
	//取消同步成功
	ACTION_NOTIFY_BLE_SYNC_DATA_FINISH_BY_CANCEL ="RTCO.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH_BY_CANCEL",
	//同步数据失败
	ACTION_NOTIFY_BLE_SYNC_DATA_ERROR ="RTCO.ACTION_NOTIFY_BLE_SYNC_DATA_ERROR",

	//开始固件升级
	ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_START ="RTCO.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_START",	
	//开始下载固件
	ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_START ="RTCO.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_START",
	ACTION_NOTIFY_BLE_CONNECT_FALSE_ERROR="RTCO.ACTION_NOTIFY_BLE_CONNECT_FALSE_ERROR",
	ACTION_NOTIFY_BLE_SEND_CMD_TIMEOUT="RTCO.ACTION_NOTIFY_BLE_SEND_CMD_TIMEOUT",
	ACTION_NOTIFY_BLE_CLEAR_DATA_ERROR="RTCO.ACTION_NOTIFY_BLE_CLEAR_DATA_ERROR",
	ACTION_NOTIFY_BLE_CLEAR_DATA_SUCCESS="RTCO.ACTION_NOTIFY_BLE_CLEAR_DATA_SUCCESS",
	ACTION_NOTIFY_BLE_SYNC_DATETIME="RTCO.ACTION_NOTIFY_BLE_SYNC_DATETIME",
	ACTION_NOTIFY_BLE_SLEEPING_MODE_CHANGE="RTCO.ACTION_NOTIFY_BLE_SLEEPING_MODE_CHANGE",
	ACTION_NOTIFY_BLE_SYNC_DATA_UPDATE_PERSONAL_ERROR="RTCO.ACTION_NOTIFY_BLE_SYNC_DATA_UPDATE_PERSONAL_ERROR",
	ACTION_NOTIFY_SERVER_FIRMWARE_VERSION="RTCO.ACTION_NOTIFY_SERVER_FIRMWARE_VERSION",
	ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_SUCCESS="RTCO.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_SUCCESS",
	ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_ERROR="RTCO.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_ERROR",
	ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_SUCCESS="RTCO.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_SUCCESS",
	ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_ERROR="RTCO.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_ERROR",
	ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_PROCEEDING="RTCO.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_PROCEEDING",
	//第一次同步历史记录数据
	P_FIRST_SYNC_HISTORYDATA="first_sync_historydata",
	P_FIRMWARE_bin="OTA_HSK_E06+VFFF.bin",
	SPECIAL_FW_CODE="48 53 4B 5F 45 30 36 2B 56 30 30 36 00 00 00 00",
	P_UPDATE_USERINFO_STATE = "update_userinfo_state",
	P_UPDATE_USERINFO_LATITUDE = "latitude",
	P_UPDATE_USERINFO_LONGITUDE = "longitude",
	P_CUR_BLE_STATE="cur_ble_state",
	P_BLE_DISCONNECT_MODE = "ble_disconnect_mode",
	P_FIRMWARE_PATH = "/rtco/firmware",
	P_LOCAL_CITI_NAME = "Local_City_Name",
	P_WEATHER_FROM_IMG_ID = "WeatherFromImgId",
	//天气状态
	P_WEATHER_TEMP_CONDITION = "WeatherCondition",
	P_WEATHER_TO_IMG_ID = "WeatherToImgId",
	P_WEATHER_TEMP_CITY = "WeatherTempCity",
	P_WEATHER_TEMP_TODAY = "WeatherTempToday",
	P_WEATHER_TEMP_WINDSPEED = "WeatherWindSpeed",
	P_WEATHER_TIMESTAMP = "WeatherTimeStamp",
	//智能防丢
	P_ENABLE_ANTI_LOST="Enable_Anti_Lost",
	P_ENABLE_ALARM_IDLE="Enable_Alarm_Idle",
	P_ENABLE_ALARM_IDLE_PERIOD="Enable_Alarm_Idle_Period",
	P_ENABLE_ALARM_IDLE_PERIOD_1="Enable_Alarm_Idle_Period_1",
	P_ENABLE_ALARM_IDLE_PERIOD_2="Enable_Alarm_Idle_Period_2",
	P_ENABLE_ALARM_IDLE_PERIOD_3="Enable_Alarm_Idle_Period_3",
	P_ENABLE_ALARM_IDLE_PERIOD_4="Enable_Alarm_Idle_Period_4",
	P_ENABLE_ALARM_IDLE_PERIOD_5="Enable_Alarm_Idle_Period_5",
	P_ENABLE_ALARM_IDLE_PERIOD_6="Enable_Alarm_Idle_Period_6",
	P_ENABLE_ALARM_IDLE_PERIOD_7="Enable_Alarm_Idle_Period_7",
	P_ENABLE_ALARM_IDLE_BEGIN_HOUR="Enable_Alarm_Idle_Begin_Hour",
	P_ENABLE_ALARM_IDLE_END_HOUR="Enable_Alarm_Idle_End_Hour",
	P_ENABLE_ALARM_IDLE_MINUTES="Enable_Alarm_Idle_Minutes",
	P_ENABLE_ALARM_IDLE_MINUTES_DEFAULT="90",
	P_ENABLE_ALARM_IDLE_DEFAULT="false",
	P_ENABLE_ALARM_IDLE_PERIOD_DEFAULT = "127",
	P_ENABLE_ALARM_IDLE_BEGIN_HOUR_DEFAULT="8",
	P_ENABLE_ALARM_IDLE_END_HOUR_DEFAULT="18",
	P_ENABLE_ALARM_SIT_LONG="Enable_Alarm_Sit_Long",
	P_ENABLE_ALARM_SIT_LONG_DEFAULT="false",
	//闹钟1
	P_ENABLE_ALARM_1_CLOCK="Enable_Alarm_1_Clock",
	P_ENABLE_ALARM_1_CLOCK_HOUR_1="Enable_Alarm_1_Clock_Hour_1",
	P_ENABLE_ALARM_1_CLOCK_MINUTE_1="Enable_Alarm_1_Clock_Minute_1",
	P_ENABLE_ALARM_1_CLOCK_PERIOD_1="Enable_Alarm_1_Clock_Period_1",
	P_ENABLE_ALARM_1_CLOCK_PERIOD_2="Enable_Alarm_1_Clock_Period_2",
	P_ENABLE_ALARM_1_CLOCK_PERIOD_3="Enable_Alarm_1_Clock_Period_3",
	P_ENABLE_ALARM_1_CLOCK_PERIOD_4="Enable_Alarm_1_Clock_Period_4",
	P_ENABLE_ALARM_1_CLOCK_PERIOD_5="Enable_Alarm_1_Clock_Period_5",
	P_ENABLE_ALARM_1_CLOCK_PERIOD_6="Enable_Alarm_1_Clock_Period_6",
	P_ENABLE_ALARM_1_CLOCK_PERIOD_7="Enable_Alarm_1_Clock_Period_7",
	P_ENABLE_ALARM_1_CLOCK_SMART_1="Enable_Alarm_1_Clock_Smart_1",
	P_ENABLE_ALARM_1_CLOCK_SMART_ALARM_1="Enable_Alarm_1_Clock_Smart_Alarm_1",
	//闹钟2
	P_ENABLE_ALARM_2_CLOCK="Enable_Alarm_2_Clock",
	P_ENABLE_ALARM_2_CLOCK_HOUR_1="Enable_Alarm_2_Clock_Hour_1",
	P_ENABLE_ALARM_2_CLOCK_MINUTE_1="Enable_Alarm_2_Clock_Minute_1",
	P_ENABLE_ALARM_2_CLOCK_PERIOD_1="Enable_Alarm_2_Clock_Period_1",
	P_ENABLE_ALARM_2_CLOCK_PERIOD_2="Enable_Alarm_2_Clock_Period_2",
	P_ENABLE_ALARM_2_CLOCK_PERIOD_3="Enable_Alarm_2_Clock_Period_3",
	P_ENABLE_ALARM_2_CLOCK_PERIOD_4="Enable_Alarm_2_Clock_Period_4",
	P_ENABLE_ALARM_2_CLOCK_PERIOD_5="Enable_Alarm_2_Clock_Period_5",
	P_ENABLE_ALARM_2_CLOCK_PERIOD_6="Enable_Alarm_2_Clock_Period_6",
	P_ENABLE_ALARM_2_CLOCK_PERIOD_7="Enable_Alarm_2_Clock_Period_7",
	P_ENABLE_ALARM_2_CLOCK_SMART_1="Enable_Alarm_2_Clock_Smart_1",
	P_ENABLE_ALARM_2_CLOCK_SMART_ALARM_1="Enable_Alarm_2_Clock_Smart_Alarm_1",
	//闹钟3
	P_ENABLE_ALARM_3_CLOCK="Enable_Alarm_3_Clock",
	P_ENABLE_ALARM_3_CLOCK_HOUR_1="Enable_Alarm_3_Clock_Hour_1",
	P_ENABLE_ALARM_3_CLOCK_MINUTE_1="Enable_Alarm_3_Clock_Minute_1",
	P_ENABLE_ALARM_3_CLOCK_PERIOD_1="Enable_Alarm_3_Clock_Period_1",
	P_ENABLE_ALARM_3_CLOCK_PERIOD_2="Enable_Alarm_3_Clock_Period_2",
	P_ENABLE_ALARM_3_CLOCK_PERIOD_3="Enable_Alarm_3_Clock_Period_3",
	P_ENABLE_ALARM_3_CLOCK_PERIOD_4="Enable_Alarm_3_Clock_Period_4",
	P_ENABLE_ALARM_3_CLOCK_PERIOD_5="Enable_Alarm_3_Clock_Period_5",
	P_ENABLE_ALARM_3_CLOCK_PERIOD_6="Enable_Alarm_3_Clock_Period_6",
	P_ENABLE_ALARM_3_CLOCK_PERIOD_7="Enable_Alarm_3_Clock_Period_7",
	P_ENABLE_ALARM_3_CLOCK_SMART_1="Enable_Alarm_3_Clock_Smart_1",
	P_ENABLE_ALARM_3_CLOCK_SMART_ALARM_1="Enable_Alarm_3_Clock_Smart_Alarm_1",
	//闹钟4
	P_ENABLE_ALARM_4_CLOCK="Enable_Alarm_4_Clock",
	P_ENABLE_ALARM_4_CLOCK_HOUR_1="Enable_Alarm_4_Clock_Hour_1",
	P_ENABLE_ALARM_4_CLOCK_MINUTE_1="Enable_Alarm_4_Clock_Minute_1",
	P_ENABLE_ALARM_4_CLOCK_PERIOD_1="Enable_Alarm_4_Clock_Period_1",
	P_ENABLE_ALARM_4_CLOCK_PERIOD_2="Enable_Alarm_4_Clock_Period_2",
	P_ENABLE_ALARM_4_CLOCK_PERIOD_3="Enable_Alarm_4_Clock_Period_3",
	P_ENABLE_ALARM_4_CLOCK_PERIOD_4="Enable_Alarm_4_Clock_Period_4",
	P_ENABLE_ALARM_4_CLOCK_PERIOD_5="Enable_Alarm_4_Clock_Period_5",
	P_ENABLE_ALARM_4_CLOCK_PERIOD_6="Enable_Alarm_4_Clock_Period_6",
	P_ENABLE_ALARM_4_CLOCK_PERIOD_7="Enable_Alarm_4_Clock_Period_7",
	P_ENABLE_ALARM_4_CLOCK_SMART_1="Enable_Alarm_4_Clock_Smart_1",
	P_ENABLE_ALARM_4_CLOCK_SMART_ALARM_1="Enable_Alarm_4_Clock_Smart_Alarm_1",
	//吃药提醒
	P_ENABLE_ALARM_MEDICINE_1="Enable_Alarm_Medicine_1",
	P_ENABLE_ALARM_MEDICINE_1_HOUR_1="Enable_Alarm_Medicine_1_Hour_1",
	P_ENABLE_ALARM_MEDICINE_1_MINUTE_1="Enable_Alarm_Medicine_1_Minute_1",
	P_ENABLE_ALARM_MEDICINE_2="Enable_Alarm_Medicine_2",
	P_ENABLE_ALARM_MEDICINE_2_HOUR_1="Enable_Alarm_Medicine_2_Hour_1",
	P_ENABLE_ALARM_MEDICINE_2_MINUTE_1="Enable_Alarm_Medicine_2_Minute_1",
	P_ENABLE_ALARM_MEDICINE_3="Enable_Alarm_Medicine_3",
	P_ENABLE_ALARM_MEDICINE_3_HOUR_1="Enable_Alarm_Medicine_3_Hour_1",
	P_ENABLE_ALARM_MEDICINE_3_MINUTE_1="Enable_Alarm_Medicine_3_Minute_1",
	P_ENABLE_ALARM_MEDICINE_PERIOD_1="Enable_Alarm_Medicine_Period_1",
	P_ENABLE_ALARM_MEDICINE_PERIOD_2="Enable_Alarm_Medicine_Period_2",
	P_ENABLE_ALARM_MEDICINE_PERIOD_3="Enable_Alarm_Medicine_Period_3",
	P_ENABLE_ALARM_MEDICINE_PERIOD_4="Enable_Alarm_Medicine_Period_4",
	P_ENABLE_ALARM_MEDICINE_PERIOD_5="Enable_Alarm_Medicine_Period_5",
	P_ENABLE_ALARM_MEDICINE_PERIOD_6="Enable_Alarm_Medicine_Period_6",
	P_ENABLE_ALARM_MEDICINE_PERIOD_7="Enable_Alarm_Medicine_Period_7",
	P_ENABLE_ALARM_MEDICINE_SMART_1="Enable_Alarm_Medicine_Smart_1",
	P_ENABLE_ALARM_MEDICINE_SMART_ALARM_1="Enable_Alarm_Medicine_Smart_Alarm_1",
	//来电提醒
	P_ENABLE_NEW_CALL="Enable_New_Call",
	//短信提醒
	P_ENABLE_NEW_SMS="Enable_New_Sms",
	//邮件提醒
	P_ENABLE_NEW_EMAIL="Enable_New_Email",
	//用手环遥控手机拍照功能
	P_ENABLE_REMOTE_CONTROL_CAMERA="Enable_Remote_Control_Camera",
	//遥控音乐
	P_ENABLE_REMOTE_CONTROL_MUSIC="Enable_Remote_Control_Music",
	//微信提醒
	P_ENABLE_NEW_WECHAT="Enable_New_WeChat",
	//手Q提醒
	P_ENABLE_NEW_MOBILEQQ="Enable_New_MobileQQ",

	P_TEMP_BATTERY_VALUE="temp_battery_value",
	P_TEMP_RUNNING_DATA_STEP="temp_running_data_step",
	P_TEMP_RUNNING_DATA_DISTANCE="temp_running_data_distance",
	P_TEMP_RUNNING_DATA_CALORIE="temp_running_data_calorie",
	P_TEMP_RUNNING_DATA_TIMESTAMP="temp_running_data_timestamp",
	P_AUTO_SLEEP_1_ENABLE = "Auto_Sleep_1_Enable",
	P_AUTO_SLEEP_2_ENABLE = "Auto_Sleep_2_Enable",
	P_AUTO_SLEEP_3_ENABLE = "Auto_Sleep_3_Enable",
	P_AUTO_SLEEP_1_START_HOUR = "Auto_Sleep_1_start_hour",
	P_AUTO_SLEEP_1_START_HOUR_DEFAULT = "23",
	P_AUTO_SLEEP_1_START_MIN = "Auto_Sleep_1_start_min",
	P_AUTO_SLEEP_1_START_MIN_DEFAULT = "0",
	P_AUTO_SLEEP_1_END_HOUR = "Auto_Sleep_1_end_hour",
	P_AUTO_SLEEP_1_END_HOUR_DEFAULT = "7",
	P_AUTO_SLEEP_1_END_MIN = "Auto_Sleep_1_end_min",
	P_AUTO_SLEEP_1_END_MIN_DEFAULT = "0",
	P_AUTO_SLEEP_2_START_HOUR = "Auto_Sleep_2_start_hour",
	P_AUTO_SLEEP_2_START_HOUR_DEFAULT = "23",
	P_AUTO_SLEEP_2_START_MIN = "Auto_Sleep_2_start_min",
	P_AUTO_SLEEP_2_START_MIN_DEFAULT = "0",
	P_AUTO_SLEEP_2_END_HOUR = "Auto_Sleep_2_end_hour",
	P_AUTO_SLEEP_2_END_HOUR_DEFAULT = "7",
	P_AUTO_SLEEP_2_END_MIN = "Auto_Sleep_2_end_min",
	P_AUTO_SLEEP_2_END_MIN_DEFAULT = "0",
	P_AUTO_SLEEP_3_START_HOUR = "Auto_Sleep_3_start_hour",
	P_AUTO_SLEEP_3_START_HOUR_DEFAULT = "23",
	P_AUTO_SLEEP_3_START_MIN = "Auto_Sleep_3_start_min",
	P_AUTO_SLEEP_3_START_MIN_DEFAULT = "0",
	P_AUTO_SLEEP_3_END_HOUR = "Auto_Sleep_3_end_hour",
	P_AUTO_SLEEP_3_END_HOUR_DEFAULT = "7",
	P_AUTO_SLEEP_3_END_MIN = "Auto_Sleep_3_end_min",
	P_AUTO_SLEEP_3_END_MIN_DEFAULT = "0",
    P_ENABLE_SYNC_HISTORY_DATA = "Enable_Sync_History_data",
	P_ENABLE_ALARM_NOTIFY = "Enable_Alarm_Notify",
	P_LAST_READ_BAND_DATA_TIME ="Last_Read_Band_Data_Time",
	P_LAST_READ_BAND_SLEEP_DATA_TIME ="Last_Read_Band_Sleep_Data_Time",
	P_ALARM_CHANGED = "sync_alarm_state",
	P_USER_ID="userid",
	P_USER_NAME = "username",
	P_USER_ADDR = "addr",
	//开启数据后台同步
	P_ENABLE_SYNC_BACKGROUND = "Enable_Sync_Background",
	//用于判断开启和关闭铃声模式
	P_ENABLE_RING_MODE = "Enable_Ring_Mode",
	//用于判断开启和关闭震动模式
	P_ENABLE_VIBRATE_MODE = "Enable_Vibrate_Mode",
	P_NICK_NAME = "nickname",
	P_NICK_NAME_DEFAULT = "",
	P_IMAGE_PATH = "/rtco/imgs",
	P_IMAGE_HEADIMG = "headimg.jpg",
	P_IMAGE_HEADIMG_TEMP = "headimg_temp.jpg",
	P_USER_PASSPORT="",
	P_USER_GENDER="Gender",
	P_USER_HEIGHT="Height",
	P_USER_WEIGHT="Weight",
	P_USER_BIRTHDAY="Birthday",
	
	P_USER_NAME_DEFAULT = "",
	P_USER_ID_DEFAULT = "",

	P_USER_HEIGHT_DEFAULT="172",
	P_USER_WEIGHT_DEFAULT="60",
	P_USER_GENDER_DEFAULT = "1",
	P_USER_BIRTHDAY_DEFAULT="1980-01-01",
	P_USER_PASSPORT_DEFAULT="",
	//距离单位，默认0
	P_USER_DISTANCEUNIT = "DistanceUnit",
	P_USER_DISTANCEUNIT_DEFAULT = "0",
	
	P_USER_STEPSTRIDE = "StepStride",
	P_USER_STEPSTRIDE_DEFAULT = "45",
	//用户跑步步幅
	P_USER_RUNTRIDE_DEFAULT = "60",
	//睡眠模式
	P_SLEEPING_MODE="Sleeping_Mode",
	P_ENABLE_RECV_NEWS = "Enable_Recv_News",
	DEVICE_TYPE = "deviceType",
	VID = "000006001002",
	GEAR_TYPE_BAND = "001",
	//设备的分类名
	DEVICE_TYPE_BASE_NAME="base",
	DEVICE_TYPE_PRIME_NAME="prime",
	DEVICE_TYPE_BASE_NAME_FITBAND="fitband",
	GEAR_SUB_TYPE_BASE = "base",
	GEAR_SUB_TYPE_PRIME = "prime",
	GEAR_SUB_TYPE_NONE = "none",
	CONFIGURE_DEVICE_MODE = "configure_mode",
	CONFIGURE_DEVICE_MODE_NONE = "mode_none",
	CONFIGURE_DEVICE_MODE_REGISTER = "mode_register",
	P_ENABLE_DEBUG_SEND_SIGNAL_TO_IBRACELETPLUS="Enable_Debug_send_signal_to_ibraceletplus",

	IPSVR_URL="ronaldo-ipsvr",
	IPSVR_URL_GEAR="ronaldo-gearcenter",
	IPSVR_URL_GPS="ronaldo-dc",
	IPSVR_URL_MEMBER="ronaldo-member",
	IPSVR_VERSION="1.0",
	VERIFY_CODE = "abcdef",
	/*客户端服务器地址*/
	SERVER_URL = "http://api.bandcloud.example:8081/",
	OS="Android";
	/**
	 * Unlike the string defaults above, these defaults are typed booleans and need no parsing.
	 * Only the first auto-sleep slot is on by default. Slots 2 and 3 start off even though they
	 * share the same 23 and 7 default hours.
	 */
	public final static boolean
	P_AUTO_SLEEP_1_ENABLE_DEFAULT = true,
	P_AUTO_SLEEP_2_ENABLE_DEFAULT = false,
	P_AUTO_SLEEP_3_ENABLE_DEFAULT = false,
	//是否开启防丢设置，默认开启=true
	ENABLE_ANTI_LOST_DEFAULT = true,
	//是否开启来电提醒，默认开启=true
	ENABLE_CALL_NOTIFY_DEFAULT=true,
	//是否开启短信提醒，默认开启=true
	ENABLE_SMS_NOTIFY_DEFAULT = true,
	ENABLE_RECV_NEWS_DEFAULT = true,
	ENABLE_CONTROL_CAMERA_DEFAULT = true,//手环拍照默认打开
	ENABLE_CONTROL_MUSIC_DEFAULT = true,
	//是否开启微信提醒，默认不开启=fasle
	ENABLE_WECHAT_NOTIFY_DEFAULT=false,
	//是否开启手Q提醒，默认不开启=fasle
	ENABLE_MOBILEQQ_NOTIFY_DEFAULT=false,
	//是否开启后台运动数据同步，默认不开启=fasle
	ENABLE_SYNC_BACKGROUND_DEFAULT = false;
	/**
	 * Values above 0x7f need an explicit cast: (byte)0x80 stores -128, so BIT_OF_ALARM_CALL is
	 * negative as a byte. Widened to an int it becomes 0xFFFFFF80 unless masked with 0xFF. The
	 * seven day bits sum to 0x7f (127). Monday, Wednesday and Friday together are 0x2|0x8|0x20,
	 * which is 0x2A or 42. The weather codes fit a byte without casts, are not listed in numeric
	 * order, and no constant uses 2.
	 */
	public final static byte
	BIT_OF_REPEAT_SCHEDULE_NONE=(byte)0x0,
	BIT_OF_REPEAT_SCHEDULE_SUN=(byte)0x1,
	BIT_OF_REPEAT_SCHEDULE_MON=(byte)0x2,
	BIT_OF_REPEAT_SCHEDULE_TUE=(byte)0x4,
	BIT_OF_REPEAT_SCHEDULE_WED=(byte)0x8,
	BIT_OF_REPEAT_SCHEDULE_THU=(byte)0x10,
	BIT_OF_REPEAT_SCHEDULE_FRI=(byte)0x20,
	BIT_OF_REPEAT_SCHEDULE_SAT=(byte)0x40,
	BIT_OF_REPEAT_SCHEDULE_ALL=(byte)0x7f,

	BIT_OF_ALARM_NONE=(byte)0x0,
	BIT_OF_ALARM_WEIXIN=(byte)0x1,
	BIT_OF_ALARM_TWITTER=(byte)0x2,
	BIT_OF_ALARM_FACEBOOK=(byte)0x4,
	BIT_OF_ALARM_LOW_BATTERY=(byte)0x8,
	BIT_OF_ALARM_CALL=(byte)0x80,
	BIT_OF_ALARM_SCHEDULE=(byte)0x10,
	BIT_OF_ALARM_EX_MOBILEQQ=(byte)0x40,
	BIT_OF_ALARM_SMS=(byte)0x40,
	BIT_OF_ALARM_EMAIL=(byte)0x20,
	BIT_OF_ALARM_EX_WECHAT=(byte)0x80,

	     WEATHER_TYPE_CLEAR=1,//clear
	     WEATHER_TYPE_CLOUDY=3,//cloudy
		 WEATHER_TYPE_DRIZZLE=4,//drizzle
		 WEATHER_TYPE_RAIN=5,//rain
		 WEATHER_TYPE_HEAVYRAIN=6,//heavy  rain
		 WEATHER_TYPE_THUNDERRAIN=7,//thunder rain
		 WEATHER_TYPE_SNOW=9,//snow
		 WEATHER_TYPE_LIGHTSNOW=8,//light  snow
		 WEATHER_TYPE_HEAVYSNOW=10,//heavy snow
		 WEATHER_TYPE_SNOWRAIN=11,
		 WEATHER_TYPE_HAIL=13,
		 WEATHER_TYPE_HAILRAIN=14,
		 WEATHER_TYPE_STORM=16,
		 WEATHER_TYPE_TORNADO=20,
		 WEATHER_TYPE_FOG=12,
		 WEATHER_TYPE_SAND=15,
		 WEATHER_TYPE_WIND=17,
		 WEATHER_TYPE_THONDERSTORM=21,
		 WEATHER_TYPE_GALE=18,
		 WEATHER_TYPE_HEAVYGALE=19,
		 WEATHER_TYPE_HEAVYTHONDERSTORM=22;
	/**
	 * Many groups share this declaration and reuse values. FW_VER_SHOW_INDEX and
	 * RESULT_LEAVE_SLEEPING_MODE are both 8, DEVICE_TYPE_PRIME and ble_connect_mode_forever are
	 * both 1, and the E_CHART_ groups each start at 0, so values only differ within a group.
	 * Device types use the negatives -1 and -2 next to 0 and 1. The cmd_ codes list distance 3
	 * after calorie 4. The snooze bounds are 1 to 30, and snooze repeats run 0 to 10.
	 */
	public final static int
	//设备类型
	DEVICE_TYPE_NONE=-1,
	DEVICE_TYPE_BASE=0,
	DEVICE_TYPE_PRIME=1,
	DEVICE_TYPE_BUY=-2,
	RESULT_SELECT_CITY=1,
	RESULT_SETTING_USERINFO=2,
	FW_VER_SHOW_INDEX=8,
	RESULT_SETTING_GOALINFO=3,
	RESULT_SETTING_DEVICEINFO=4,
	RESULT_SETTING_NOTIFYINFO=5,
	RESULT_SYNC_BAND_DATA=6,
	RESULT_SETTING_ALARM_PERIOD=7,
	RESULT_LEAVE_SLEEPING_MODE=8,
	RESULT_SETTING_DEL_DEVICEINFO=9,
    RESULT_REGISTER_USER=10,
	RESULT_CONFIGURE_SETTING=11,
	RESULT_SETTING_ALARM_INFO=12,
	ble_connect_mode_forever=1,//永久连接
	REFRESH_WEATHER_BEGIN_HOUR=6,
	REFRESH_WEATHER_END_HOUR=22,
	//连接一次
	ble_connect_mode_once=2,
	UPGRADE_REQUIRE_BRACELET_BATTERY_VALUE=30,
	UPGRADE_REQUIRE_PHONE_BATTERY_VALUE=30,
	MAX_SYNC_HISTORY_DATA_HOUR=3,
	LIST_VIEW_DATE=0,
	LIST_VIEW_LIST=1,
	LIST_VIEW_ADAPTER=2,

	ALARM_CALENDAR_MAP_INDEX_ITEMS=1,
	ALARM_CALENDAR_SUB_TYPE_NONE=-1,
	ALARM_CALENDAR_SUB_TYPE_KEEPFIT=0,
	ALARM_CALENDAR_SUB_TYPE_DOEXCERCISE=1,
	ALARM_CALENDAR_SUB_TYPE_SEEDOCTOR=2,
	ALARM_DEFAULT_ENABLE=0,
	ALARM_DEFAULT_REPEAT_HOUR=6,
	ALARM_DEFAULT_REPEAT_TIMES=3,
	ALARM_DEFAULT_SNOOZE=1,
	ALARM_DEFAULT_SNOOZE_REPEAT=0,
	ALARM_DEFAULT_START_HOUR=7,
	ALARM_DEFAULT_START_MINUTE=0,
	ALARM_SNOOZE_MIN=1,//分钟
	ALARM_SNOOZE_MAX=30,
	ALARM_SNOOZE_REPEAT_MIN=0,
	ALARM_SNOOZE_REPEAT_MAX=10,

	E_CHART_ACTIVITY_DAILY=0,
	E_CHART_ACTIVITY_SLEEP=1,
	E_CHART_ACTIVIT_ACTIVITY=0,
	E_CHART_ACTIVIT_STEPS=1,
	E_CHART_ACTIVIT_CALORIES=2,
	E_CHART_ACTIVIT_DISTANCE=3,
	E_CHART_PERIOD_DAY=0,
	E_CHART_PERIOD_WEEK=1,
	E_CHART_PERIOD_MONTH=2,
	E_CHART_PERIOD_YEAR=3,
	E_CHART_SLEEP_TOTAL=4,
	E_CHART_SLEEP_DEEP=5,
	E_CHART_SLEEP_LIGHT=6,
	E_CHART_SLEEP_EXTREMELY_LIGHT=7,
	E_CHART_SLEEP_AWAKE=8,

		 cmd_device=0,
	     cmd_walk=1,
	     cmd_hearbeat=2,
	     cmd_calorie=4,
	     cmd_distance=3,
	     cmd_stair=5,
	     cmd_activity_time=6,
	     cmd_sleep=7,
	    
	     ble_protocol_type_no_response=1,
    	 ble_protocol_type_has_response=2,
    	 alarm_type_simple=1,
    	 alarm_type_pill=2,
    	 alarm_type_drink=3,
    	 alarm_type_interval=4,
    	 alarm_type_reminder=5,
    	 alarm_type_long_sit=6,
	    
    	/*运动模式的定义*/
		sport_mode_walk=0,
		sport_mode_jump_rope=1,
		sport_mode_jump_jack=2,
		sport_mode_sit_up=3,
		sport_mode_treadmill=4,
		
		 more_sport_type_disable=0,//关闭更多运动类型
		 more_sport_type_enable=1,//打开更多运动类型
		
		autoSyncPeriod=5000,//同步倒计时
		reDiscoverServicePeriod=20000,//重新发现服务的周期
		switchPagePeriod=4000,
		readBatteryPeriod=1000,
		readWeatherFromPreferencePeriod=10000,
		getDeviceTimePeriod=5000,
		reconnectDeviceTimeout=2000,
		ble_connect_type_premier=1,
		ble_connect_type_xd=2,
		
		detectBleCmdPeriod=100,
		detectBleCmdTimeout=6000,
		writeNoRespBleCmdPeriod=2000,
		detectBleSyncHistoryCmdTimeout=15000,
		connectBleDeviceTimeout=15000,//BLE连接超时
		readRssiPeriod=1000,
		readNewSmsAndMissCallPeriod=5000,
		refreshWeatherPeriod=60000,
		networkTimeoutPeriod=15000,
		noNewerHistorydataWatingPeriod=3000,
		checkNoticePeriod=2000,
		detectEmailPeriod=60000,
		alarmDelayPeriod=6000,
		alarmSearchingPeriod=3000,
		alarmSearchingPeriodInteval=2000,
		scaningBandAnimationPeriod=300,
		searchingBandAnimationPeriod=200,
		searchingBandTimeOutPeriod=15000,
		syncBandCurDataPeriod=4000,
		syncBandDataPeriod=300000,
		wizardSetPersonalInfoTimeout=8000,
		ota_type_disable=0,
		ota_type_enable=1,
		reminder_type_disable=0,
		reminder_type_enable=1,
		sleep_preference_type_disable=0,
		sleep_preference_type_enable=1;
	/**
	 * A plain static rather than a constant, so it holds run-time state that every reader shares.
	 * It starts false.
	 */
	public static boolean  enable_rssi_alarm = false;//RSSI报警是否已经打开，默认没有打开
	/**
	 * Not final, so it is not copied into callers at compile time. Every read sees the current
	 * value, and a reassignment here reaches all later readers.
	 */
	public static String PREFERENCES_NOTIFYINFO_NAME = "notifyinfo";
	/**
	 * Run-time settings seeded from the final constants above: ble_protocol_type starts at
	 * ble_protocol_type_no_response (1) and ble_connect_mode at ble_connect_mode_forever (1). They
	 * are read live, so a change made while the app runs affects later readers, unlike the final
	 * values.
	 */
	public static int
	ble_protocol_type=ble_protocol_type_no_response,
	ble_type=1,
		 ble_connect_mode=ble_connect_mode_forever,
		 app_count = 6,
		 ble_maxCmdLen=20;
	/**
	 * Unit factors are mutable statics, so an assignment anywhere changes every later conversion.
	 * Worked examples: the default weight of 60 kg times KG2LB is about 132.3 lb, the default
	 * height of 172 cm times CM2INCH is about 67.7 in, and 2 km times KM2MILE is about 1.24 mi.
	 */
	public static float
		CALORIEQUOTE=0.78f,
		KG2LB=2.2046225f,
		M2FEET=3.2808f,
		M2INCH=39.37008f,
		KM2MILE=0.6213712f,
		CM2INCH=0.3937008f;
	/**
	 * Android package names held as non-final strings, so like the other statics here they can be
	 * replaced at run time.
	 */
	public static String NOTIFICATION_PACKAGE_WECHAT="com.tencent.mm";
	public static String NOTIFICATION_PACKAGE_MOBILEQQ="com.tencent.mobileqq";
}
