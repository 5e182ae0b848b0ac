/*
 * Collects the fixed values the protocol client shares: platform identity strings, a request
 * timeout, host and port settings for TCP and HTTP services, hex-string status and command IDs,
 * on/off bytes for body-control settings, negative error codes and a broadcast action tag. Every
 * member is a static final constant, so the class carries no state of its own.
 */
package com.velsabex.protocol.socket.client.constant;

public final class ProtocolConstant {

    /**
     * 平台信息
     */
    public final static String APP_NAME = "cloudrive";
    public final static String APP_TYPE = "8";
    public final static String TCPPROTOCOL_VERSION = "1.0";
    public final static String PhoneType = "1";

    /**
     * 设备服务请求超时
     */
    public final static long REQUEST_OVER_TIME = 60000;

    /**
     * 平台链接信息 端口号
     */
    public final static int TCP_PORT = 6900;
    /**
     * Host of the platform link, grouped under the same heading as TCP_PORT.
     */
    public final static String TCP_IP = "mobile.example";
    //cloudrive地址
    public final static String HTTP_CLOUDRIVE_URL = "https://drive-api.example/";
    /**
     * 幻影 http地址
     */
    public final static String HTTP_URL = "https://box-api.example/";
    //下载http
    public final static String HTTP_DOWNLOAD_FILE_URL = "http://files.service.example/manage_file.cgi?action=download_file&devid=%s&fid=%s";
    /**
     * The download address above is a String.format template with two %s slots, filled in order
     * with a device id and a file id. The upload address is a plain base URL with an explicit
     * port.
     */
    public final static String HTTP_UPLOAD_FILE_URL = "http://files.service.example:80/";
    /**
     * 获取云端历史报告服务地址
     */
    public final static String HTTP_GET_HISTORY_REPORT_URL = "https://report-api.example";
    /**
     * 云端诊断分享报告地址
     */
    public final static String HTTP_DIAGNOSIS_REPORT = "https://report.example/diagnosisReport/report.do?reportId=";

    /**
     * Master and slave load-balance base URLs are kept as two separate constants.
     */
    public static final String HTTP_LOAD_BALANCE_URL_MASTER = "http://master-lb.example/";
    public static final String HTTP_LOAD_BALANCE_URL_SLAVE = "http://slave-lb.example/";

    public final static String URL_SERVICE_AGREEMENT = "http://www.example/Cloudrive/formal/serviceagreement/rgbox/v1/index.html";
    public final static String URL_COMMON_QA = "http://www.example/Cloudrive/formal/faq/rgbox/v1/index.html";

    //分享地址
    public final static String HTTP_SHARE_URL = "https://openapi.example";

    /**
     * 字典管理服务地址
     */
    public final static String DICT_TCP_IP = "192.168.6.1";
    /**
     * The dictionary service uses its own literal IP address and port, apart from the platform
     * host.
     */
    public final static int DICT_TCP_PORT = 8089;

    //车身控制状态设置指令
    public static final String CAR_FIND_CTRL_CMD = "03010303";  //寻车灯指令

    // 车门组合状态ID
    public static final String STATUS_CAR_DOOR = "010C";   //车门组合
    // 锁车门状态ID
    public static final String STATUS_CAR_DOOR_LOCK = "0101";   //锁车门
    //车窗
    public static final String STATUS_CAR_WINDOW = "0102";
    //天窗
    public static final String STATUS_CAR_TOP_WINDOW = "0104";
    //后备箱
    public static final String STATUS_TRUNK = "0103";
    // 锁车控制状态ID
    public static final String STATUS_CAR_LOCK = "0110";  	//车载控制(锁车)
    //点火
    public static final String STATUS_IGNITE = "010B";
    //控制密码类型
    public static final String STATUS_PWD_TYPE = "0111";


    //车身控制状态设置自定义状态
    public static final byte CAR_BODY_CTRL_OFF = 0x01;    // 关闭
    /**
     * The encoding is inverted, as the inline comments show: 0x00 means on and 0x01 means off. A
     * check for "on" must therefore compare with CAR_BODY_CTRL_ON and must not treat a nonzero
     * value as true.
     */
    public static final byte CAR_BODY_CTRL_ON = 0x00;    // 开启


    //L3错误码
    public static final int E_NETWORK = -101;
    /**
     * The error codes are all negative and run from -101 to -110. No constant here has the value
     * -103.
     */
    public static final int E_ILLEGAL_ARGUMENT = -102;
    public static final int E_WRITE_NETWORK = -104;
    public static final int E_REQUEST_OVER_TIME = -105;
    public static final int E_START_NET_FAILED = -106;
    public static final int E_NET_DATA_ERROR = -107;
    public static final int E_NET_CLOSE = -108;
    /**
     * The two EQUIP_ codes have no E_ prefix but use the same numbering range as the E_ codes.
     */
    public static final int EQUIP_FREEZE = -109;
    public static final int EQUIP_NO_SUPPORT = -110;

    //清除控制密码时记录的广播tag
    public final static String CLEAR_CTRL_PASSWORD = "com.velsabex.protocol.CLEAR_CTRL_PASSWORD";


}
