/*
 * Lists the server endpoints, each as a full URL built from a base address plus a path, together
 * with the HTTP method to use. The one-argument constructor defaults the method to POST, and
 * GET_CAR_INFO is the only constant given GET. URLs are fixed when the enum class initializes, so
 * the base must be in place before the enum is first used.
 */
package com.velsabex.protocol.http.client;

import com.velsabex.protocol.http.HttpAction;
import com.velsabex.protocol.socket.client.constant.ProtocolConstant;

/**
 * Http接口：每个接口是同一个服务地址加上各自的路径。
 * 服务地址默认为 ProtocolConstant.HTTP_CLOUDRIVE_URL，系统属性 "chery.http.base" 可以替换它。
 */
public enum HttpMethodType {
    GET_SMS_PASSWORD("user/getSmsPassword"),
    GET_SMS_VERIFY_CODE("user/getSmsVerifyCode"),
    CHECK_LOGIN_SMS("user/checkLoginSms"),
    REGISTER_USER("user/register"),
    RESET_LOGIN_PWD("user/resetLoginPwd"),
    VALID_USER("user/validUser"),
    GET_USER_INFO("user/getUserInfo"),
    SET_USER_INFO("user/setUserInfo"),
    GET_USER_SETTING("user/getUserSetting"),
    UPDATE_USER_SETTING("user/updateUserSetting"),
    UPLOADUSERINFO("user/uploadUserInfo"),
    CAR_EQUIP_LIST("equip/list"),
    GET_EQUIP_INFO("equip/getEquipInfo"),
    GET_CAR_INFO("equip/getCarInfo", HttpAction.GET),
    SET_DEFAULT_CAR("equip/setDefaultCar"),
    SET_CAR_PLATE("equip/setCarPlate"),
    UN_BIND_EQUIPMENT("equip/unbind"),
    FORGET_REMOTE_CTRL_PWD("equip/forgetRemoteCtrlPwd"),
    GET_RTS_STATUS("car/getRtsStatus"),
    GET_CAR_SNAP_SHOT("car/getCarSnapShot"),
    GET_CARTESTREPORT("car/getCarTestReport"),
    GET_DRIVING_DATE("driving/getDrivingDate"),
    GET_DRIVING_SEGMENTS("driving/getDrivingSegments"),
    GET_DRIVING_GPS("driving/getDrivingGps"),
    DELETE_DRIVING_SEGMENTS("driving/deleteDrivingSegments"),
    GET_MSG_LIST("msg/getMsgList"),
    GET_MSG_COUNT("msg/getMsgCount"),
    SET_MSG_READ("msg/setMsgRead"),
    DELETE_MSG("msg/deleteMsg"),
    FEEDBACK("feedback/feedback"),
    GET_FEEDBACK_INFOS("feedback/getFeedbackInfos"),
    HAS_NEW_FEEDBACK("feedback/hasNewFeedback"),
    GET_APP_VERSION("app/getAppVersion"),
    GET_ADV("app/getAdv");

    public final String URL;
    public final int method;

    HttpMethodType(String path) {
        this(path, HttpAction.POST);
    }

    HttpMethodType(String path, int method) {
        // Example: with a base ending in "/", REGISTER_USER gets that base followed by
        // "user/register"; a base without the trailing slash would join the two with no separator.
        this.URL = baseUrl() + path;
        this.method = method;
    }

    /**
     * 服务地址，以 "/" 结尾
     */
    public static String baseUrl() {
        // The property is read on every call, but the URL fields captured it once, so a later
        // change to chery.http.base reaches only direct callers of baseUrl.
        return System.getProperty("chery.http.base", ProtocolConstant.HTTP_CLOUDRIVE_URL);
    }
}
