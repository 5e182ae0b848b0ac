/*
 * Collects the string constants shared by the socket and HTTP code: type markers, socket parameter
 * names, four-character status and data codes, and HTTP parameter names. SocketManager.sendMessage
 * relies on KEY_SOCKET_TYPE and KEY_TIMEOUT when it fills a message's params. Several constants
 * hold the same text as another, so editing one leaves its twin unchanged. Since these are plain
 * strings, a value that differs only in case is a different key.
 */
package com.velsabex.protocol.socket.client.constant;

public class ParamsKeyConstant {


	/**
	 * Matches the leading field of CommandType values: LOGIN uses 1, most car commands use 0, and
	 * the RSP_WIFI entries use 100. Like many fields in the upper groups, these lack final, so
	 * they are not compile-time constants and cannot be switch case labels.
	 */
	public static String TYPE_AUTH = "1";
	public static String TYPE_CTRL_CAR = "0";
	public static String TYPE_WIFI_ACTION = "100";
	public static String TYPE_WIFI_CTRL_CAR = "200";

	public static String KEY_CODE = "code";
	public static String KEY_ERR_CODE = "errCode";
	public static String KEY_ERROR_CODE_LIST = "errList";

	/**
	 * The upper-case keys from VER to UUID differ in case from the camel-case keys below, and any
	 * JSON key built from them keeps that case, so the exact spelling must be kept.
	 */
	public static String KEY_VER = "VER";
	public static String KEY_CMD = "CMD";
	public static String KEY_SEQ = "SEQ";
	public static String KEY_M5 = "M5";
	public static String KEY_MSG = "MSG";
	public static String KEY_USER_NAME = "UNAME";
	public static String KEY_PDW = "PW";
	public static String KEY_KS = "KS";
	public static String KEY_ENT = "ENT";
	public static String KEY_MECH = "MECH";
	public static String KEY_TYPE = "TYPE";
	public static String KEY_ST = "ST";
	public static String KEY_SESSION = "SESSION";
	public static String KEY_UUID = "UUID";
	/**
	 * sendMessage in SocketManager writes each message's socket type and timeout into its params
	 * under these two names, so both reach the JSON passed to JniClient.
	 */
	public static String KEY_SOCKET_TYPE = "socketType";
	public static String KEY_TIMEOUT = "timeout";
	public static String KEY_EVENT_ACTION = "eventAction";
	public static String KEY_CAR_NUM = "carNum";
	public static String KEY_EQUIP_ID = "equipId";
	public static String KEY_CTRL_PWD = "ctrlPwd";
	public static String KEY_CTRL_PWD_NEW = "ctrlNewPwd";
	public static String KEY_CTRL_PWD_TYPE = "ctrlPwdType";
	public static String KEY_TIME = "time";
	public static String KEY_SERIAL_NO = "serialNo";
	public static String KEY_CAR_ACTION = "carAction";
	public static String KEY_CAR_RESULT = "carResult";
	public static String KEY_IGNITION_TIME = "carTime";
	public static String KEY_TEMPERATURE = "temperature";
	public static String KEY_TICKET = "ticket";
	public static String KEY_CAR_STATUS_REQ_LIST = "carStatusReqList";
		public static String KEY_CTRL = "ctrl";
		public static String KEY_CTRL_STATUS = "ctrlStatus";
		public static String KEY_CAR_PLATE = "carPlate";
		public static String KEY_CAR_SERVICE_NO = "carServiceNo";
		public static String KEY_OPTIMIZE_STATUS = "optimizeStatus";
		public static String KEY_AUTH_UUID = "authUUID";
		public static String KEY_AUTH_PHONE = "authPhone";
		public static String KEY_AUTH_TEMP_CTRL_PWD = "authTempCtrlPwd";
		/**
		 * Several KEY_AUTH_ constants, such as these and controlLevel, currentNumber and
		 * totalNumber, hold values without the auth prefix, so the wire name cannot be derived
		 * from the constant name.
		 */
		public static String KEY_AUTH_START_VALID_TIME = "startValidTime";
		public static String KEY_AUTH_END_VALID_TIME = "endValidTime";
		public static String KEY_AUTH_CTRL_LEVEL = "controlLevel";
		public static String KEY_AUTH_CURRENT_NUMBER = "currentNumber";
		public static String KEY_AUTH_TOTAL_NUMBER = "totalNumber";
		public static String KEY_WIFI_WORK_TIME = "wifiWorkTime";
		public static String KEY_WIFI_CLOSE = "wifiClose";
		public static String KEY_WIFI_OPEN = "wifiOpen";
		public static String KEY_WIFI_SSID = "wifiSSID";
		public static String KEY_WIFI_PWD = "wifiPwd";
		public static String KEY_WIFI_TURNON = "wifiTurnOn";
		public static String KEY_WIFI_TIME = "wifiTime";
		/**
		 * The value carUserTrial does not follow the constant's name, so trace its uses by the
		 * string itself.
		 */
		public static final String KEY_BIND_TYPE = "carUserTrial";
		public static String KEY_MMI_CONTROL = "mmiControl";
		public static String KEY_MMI_ADDR = "mmiAddress";
		public static final String KEY_REASON = "reason";
		public static final String KEY_IGNITION_TYPE = "ignition_type";//点火下发的星火100或快充0值
		public static final String KEY_IGNITION_DURATION = "ignition_duration";//点火下发的秒数
		public static final String KEY_POWER_DURATION = "power_duration";//打开电源下发的秒数
		public static final String KEY_USER_PHONE = "userPhone";//获取userPhone用于TSP服务
		public static final String KEY_USER_TYPE = "userType";//获取userType用于TSP服务
		/**
		 * These two values begin with an underscore, unlike every other key here, so any match
		 * must include that exact text.
		 */
		public static final String KEY_HARDWARE_SOFTWARE_TYPE = "_software_type";
		public static final String KEY_HARDWARE_PROGRAM_TYPE = "_programe_type";
		public static final String KEY_FLAME_TYPE = "flame_type";//电量/汽油
		public static String KEY_EQUIP_VERSION = "equipVersion";//版本号
		public static String KEY_VAR_ID = "variableID";
		public static String KEY_VAR_DATA = "variableData";
		//数据定义
		public static String DOOR_LOCK_STATUS = "0101";//门锁状态
		public static String WINDOWS_STATUS = "0102";//窗状态
		public static String TRUNK_STATUS = "0103";//车尾箱状态
		public static String SKYLIGHT_STATUS = "0104";//天窗状态
		public static String GEAR_STATUS = "0105";	// 档位状态
		public static String TRAIL_STATUS = "0106";//拖车状态
		public static String HAND_BRAKE_STATUS = "0107";//电子手刹状态
		public static String OIL_STATUS = "0108";//剩余燃油
		public static String WINDOWS_SKY_STATUS = "0109";	// 车窗天窗状态
		/**
		 * After 0109 the codes continue with letters, 010A to 010F, then 0110. A code arriving in
		 * lower case would not equal these upper-case strings.
		 */
		public static String DRIVING_STATUS = "010A";	// 行驶状态
		public static String IGNITE_STATUS = "010B";	// 点火状态
		public static String DOOR_STATUS = "010C";	// 车门状态
		public static String LIGHT_STATUS = "010D";	// 车灯状态
		public static String FIND_CAR_STATUS = "010E";	// 找车状态
		public static String POWER_STATUS = "010F";	// 车电源状态
		public static String LOCK_STATUS = "0110";	// 锁车状态
		public static String CTRL_PWD_STATUS = "0111";	// 控车密码状态反馈
		public static String GET_DEVICE_TYPE = "0112";	// 车联网类型反馈
		public static String Get_REPAIR_TYPE = "0113";// 维保信息反馈
		public static String HOOP_OPEN = "0114";//围栏告警
		public static String CAR_AIR_CONDITION = "0115";	// 车内空气质量
		/**
		 * No constant holds 0116, so the sequence jumps from 0115 to 0117.
		 */
		public static String GET_PROGRAM_TYPE = "0117";	// 程序版本号
		public static String GET_DEVICE_TYPE_NEW = "0118";	// 车联网类型
		public static String GET_DEVICE_SHARE = "0119";//是否为共享车辆

		public static String IGNITION_PLATE_EXCEPTION = "0301";// 车牌号异常下发WIFI错误码面板
		//车辆状态代码

		public static final String CHELIANGDAHUOZHUANGTAI="4013";//*车辆打火状态*/
		/**
		 * The door codes are not ordered left and right by value: left-rear is 805A while
		 * right-front is 8059, so declaration order does not follow the numbers.
		 */
		public static final String MENZHUANGTAI_ZUOQIANMEN="8058";//*车门状态 左前门*/
		public static final String MENZHUANGTAI_ZUOHOUMEN="805A";//*车门状态 左后门*/
		public static final String MENZHUANGTAI_YOUQIANMEN="8059";//*车门状态 右前门*/
		public static final String MENZHUANGTAI_YOUHOUMEN="805B";//*车门状态 右后门*/
		public static final String MENZHUANGTAI_WEIXIANG="805C";//*车门状态 尾箱*/
		public static final String MENSUO_ZUOQIANMEN="805E";//*门锁状态 左前门*/
		public static final String MENSUO_ZUOHOUMEN="8060";//*门锁状态 左后门*/
		public static final String MENSUO_YOUQIANMEN="805F";//*门锁状态 右前门*/
		public static final String MENSUO_YOUHOUMEN="8061";//*门锁状态 右后门*/
		public static final String MENSUO_WEIXIANG="8062";//*门锁状态 尾箱*/
		/**
		 * Together with the door and window codes, each of 8058 through 8067 is used once. 805D
		 * sits between the door-status range and the single-lock range even though it is declared
		 * last.
		 */
		public static final String MENSUO_QUANCHE="805D";//*门锁状态 全车*/
		public static final String CHUANGZHUANGTAI_ZUOQIANCHUANG="8063";//*车窗状态 左前窗*/
		public static final String CHUANGZHUANGTAI_ZUOHOUCHUANG="8065";//*车窗状态 左后窗*/
		public static final String CHUANGZHUANGTAI_YOUQIANCHUANG="8064";//*车窗状态 右前窗*/
		public static final String CHUANGZHUANGTAI_YOUHOUCHUANG="8066";//*车窗状态 右后窗*/
		public static final String CHUANGZHUANGTAI_TIANCHUANG="8067";//*车窗状态 天窗*/

//数据定义 车辆状态
		public static final String CAR_ABNORMAL_FLAME = "0509";//*车辆异常熄火*/
		public static final String XUDIANCHIDIANYA = "0010";//*蓄电池电压 V*/
		public static final String FADONGJIZHUANSU = "0009";//*发动机转速 rpm*/
		/**
		 * Shares 0014 with ENGINE_OIL below, so the two names cannot be told apart by code.
		 */
		public static final String JIYOUYEWEI = "0014";//*机油液位 L*/
		public static final String CHEWAIWENDU = "0051";//* 车外温度 摄氏度*/
		public static final String CHENEIWENDU = "0050";//* 车内温度 摄氏度*/
		/**
		 * Written in lower case, unlike the other codes, and SHUNSHIYOUHAO uses the same form.
		 * String.equals is case-sensitive, so 7D0C would not match this value.
		 */
		public static final String SHENGYUYOULIANG = "7d0c";//* 剩余油量 升*/
		public static final String SHENGYUBAOYANGLICHENG = "0024";//*剩余保养路程 km*/
		public static final String SHUNSHIYOUHAO = "7d09";//* 瞬时油耗*/
		public static final String ENGINE_OIL_LOW_LINE = "001F";//*机油压力低*/
		public static final String ENGINE_OIL = "0014";//*机油液位低*/
		public static final String ZONGLICHENG = "0004";//*总里程 km*/
		public static final String BENCIZONGLICHENG = "0005";//* 本次总里程 km*/
		public static final String GPS_LAT = "0002";
		public static final String GPS_LNG = "0003";
		public static final String XUHANGLICHENG = "0028";//* 续航里程 km*/

		public static final String SUDU = "0006";//*速度*/
		public static final String SHUIWEN = "0007";//*水温*/
		public static final String YOUWEI = "0008";//*油位*/

	// Message
	public static final String KEY_HTTP_MSG_IDS = "msgids";
	public static final String KEY_HTTP_CONTENT = "content";
	// 报警信息提醒
	public static final String KEY_HTTP_ACCIDENTREMIND = "accidentremind";
	public static final String KEY_HTTP_WARNINGREMIND = "warningremind";
	public static final String KEY_HTTP_BURGLARAMREMIND = "burglaralarmremind";
	public static final String KEY_HTTP_KEYALARMREMIND = "keyalarmremind";
	public static final String KEY_HTTP_SAFEREMIND = "saferemind";
	public static final String KEY_HTTP_PARKINGSTATUSREMIND = "parkingstatusremind";

	public static final String KEY_HTTP_CHANNELID = "channelid";
	public static final String KEY_HTTP_OSTYPE = "ostype";

	public static final String KEY_HTTP_PAGE = "page";
	public static final String KEY_HTTP_SIZE = "size";
	public static final String KEY_HTTP_PAGESIZE = "pagesize";
	public static final String KEY_HTTP_COUNT = "count";
	public static final String KEY_HTTP_SPEED_COUNT = "speedc";
	public static final String KEY_HTTP_BRAKE_COUNT = "brakec";
	public static final String KEY_HTTP_ROUND_COUNT = "roundc";
	public static final String KEY_HTTP_PROFILEPHOTO = "profilephoto";

	/**
	 * The value is the three letters wid, not the full word in the constant's name.
	 */
	public static final String KEY_HTTP_SCREEN_WIDTH = "wid";

	public static final String KEY_HTTP_SESSIONID = "sessionid";
	public static final String KEY_HTTP_TOKENID = "tokenid";
	public static final String KEY_HTTP_PHONE_NUM = "phonenum";
	public static final String KEY_HTTP_PASSWORD = "pwd";
	public static final String KEY_HTTP_IMEI = "imei";
	public static final String KEY_HTTP_UUID = "uuid";
	public static final String KEY_HTTP_PHONEMODEL = "phonemodel";
	public static final String KEY_HTTP_PUSHUSERID = "pushuserid";
	public static final String KEY_HTTP_PHONEVERSION = "phoneversion";
	public static final String KEY_HTTP_SMS_PWD = "smspwd";
	public static final String KEY_HTTP_LOGIN_SMS_PWD = "loginsmspwd";
	public static final String KEY_HTTP_UNBIND_DEVICE_SMS = "unbindsmspwd";

	// 设置
	public static final String KEY_HTTP_FIELDS = "fields";
	public static final String KEY_HTTP_SETTINGS = "settings";

	// device
	public static final String KEY_HTTP_CAR_NUM = "cnum";
	public static final String KEY_HTTP_EQUIP_NUM = "eid";
	public static final String KEY_HTTP_DEVICE_ID = "equipid";
	public static final String KEY_HTTP_PLATE = "plate";
	public static final String KEY_HTTP_APP_TYPE = "apptype";
	public static final String KEY_HTTP_CTRL_PWD_TYPE = "ctlpwdtype";
	public static final String KEY_HTTP_CTRL_PWD = "ctlpwd";
	/**
	 * Holds the same text as KEY_HTTP_OTHER_PHONE_NUM, and the next line matches
	 * KEY_HTTP_OTHER_APP_TYPE, so both pairs name the same field.
	 */
	public static final String KEY_HTTP_UN_AUTH_PHONE_NUM = "otherphonenum";
	public static final String KEY_HTTP_UN_AUTH_TYPE = "otherapptype";
	public static final String KEY_HTTP_CTL_SMS_PWD = "ctlsmspwd";
	public static final String KEY_HTTP_UPDATE_TIME = "updatetime";
	/**
	 * The HTTP name ignitontype differs from the socket key ignition_type, so a map filled under
	 * one key is not read under the other.
	 */
	public static final String KEY_HTTP_IGNITE_TYPE = "ignitontype";//点火下发的星火100或快充0值

	// Statisticts
	public static final String KEY_HTTP_TYPE = "type";
	public static final String KEY_HTTP_DATE = "date";
	public static final String KEY_HTTP_APP_VERSION = "v";
	public static final String KEY_HTTP_TIMESTAMP = "timestamp";
	/**
	 * Unlike the other keys, this value carries a leading ? and a trailing =, so it reads as the
	 * start of a URL query string rather than a bare field name.
	 */
	public static final String KEY_HTTP_LOAD_BALANCE_MSG = "?msg=";

	public static final String KEY_HTTP_ANALOGS = "analogs";
	public static final String KEY_HTTP_MILEAGE = "mileage";
	public static final String KEY_HTTP_TOTAL_MILEAGE = "totalmileage";
	public static final String KEY_HTTP_MAX_SPEED = "maxspeed";
	public static final String KEY_HTTP_AVG_OIL = "avgoil";
	public static final String KEY_HTTP_OIL = "oil";
	public static final String KEY_HTTP_IGNITIONDURATION = "ignitionduration";
	public static final String KEY_HTTP_OIL_COST = "oilcost";
	/**
	 * Same text as KEY_TEMPERATURE in the socket keys above.
	 */
	public static final String KEY_HTTP_TEMPERATURE = "temperature";

	// tracks
	public static final String KEY_HTTP_START_ADD_DETAIL = "startaddrdetail";
	public static final String KEY_HTTP_END_ADD_DETAIL = "endaddrdetail";
	public static final String KEY_HTTP_START_TIME = "starttime";
	public static final String KEY_HTTP_END_TIME = "endtime";
	public static final String KEY_HTTP_START_GPS_TIME = "startgpstime";
	public static final String KEY_HTTP_END_GPS_TIME = "endgpstime";
	public static final String KEY_HTTP_START_LAT = "startlat";
	public static final String KEY_HTTP_START_LNG = "startlng";
	public static final String KEY_HTTP_END_LAT = "endlat";
	public static final String KEY_HTTP_END_LNG = "endlng";
	public static final String KEY_HTTP_START_PROVINCE = "startprovince";
	public static final String KEY_HTTP_START_CITY = "startcity";
	public static final String KEY_HTTP_END_PROVINCE = "endprovince";
	public static final String KEY_HTTP_END_CITY = "endcity";

	public static final String KEY_HTTP_OTHER_PHONE_NUM = "otherphonenum";
	public static final String KEY_HTTP_OTHER_APP_TYPE = "otherapptype";
	public static final String KEY_HTTP_APP_NAME = "appname";

	/**
	 * Holds the same appname text as KEY_HTTP_APP_NAME two lines up.
	 */
	public static final String KEY_HTTP_APPNAME = "appname";
	public static final String KEY_HTTP_APPVERSION = "appversion";

	/**
	 * Camel case like the socket keys, unlike the HTTP keys just above it.
	 */
	public static final String KEY_ERROR_COUNT = "errorCount";

}
