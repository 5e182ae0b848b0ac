/*
 * Enumerates the keys for stored settings; each constant carries its own key string, which
 * getValue returns and the constructor sets once.
 */
package com.velsabex.c1952d.chery.enums;

/**
 * 分装SharedPreferences中的值
 */
public enum ConfigValueTag {
    //手机号码
    ACCOUNT_PHONENUM("PHONENUM"),
    //加密后的账户登录密码
    ACCOUNT_LOGINPWD("ACCOUNT_LOGINPWD"),
    ACCOUNT_NICKNAME("ACCOUNT_NICKNAME"),
    //用户UUID
    UUID("UUID"),
    //短信返回的SessionID
    SESSIONID("SESSIONID"),
    //是否需要横竖屏的状态
    KS_MSG("KS_MSG"),
    //登录返回的Array里面取出cnum
    CNUM("CNUM"),
    //是否已成功上传百度push服务端用户信息
    UPLOADUSERINFOSUCC("UPLOADUSERINFOSUCC"),
    BaiduPush_UserId("BaiduPush_UserId"),
    BaiduPush_ChannelId("BaiduPush_ChannelId"),
    //录像仪设备ID
    EQUIPMENTID("EQUIPMENTID"),
    //车检的更新的时间
    UPDATETIME_CARDIAGNOSIS("UPDATETIME_CARDIAGNOSIS"),
    //标识Push是否已经绑定
    HASBINDBAIDUPUSH("HASBINDBAIDUPUSH"),
    HASH_UNREAD_MSG("HASH_UNREAD_MSG"),
    //短信验证码
    ACCOUNT_VERIFY_CODE("ACCOUNT_VERIFY_CODE"),
    //录像仪IP地址
    DVR_IP("DVR_IP"),
    //手机的IMEI
    PHONE_IMEI("PHONE_IMEI");

    private String value;

    /**
     * Callers need this rather than name(): ACCOUNT_PHONENUM maps to "PHONENUM", so the two differ
     * for that constant, while every other constant's key equals its name.
     */
    public String getValue() {
        return value;
    }

    ConfigValueTag(String value) {
        this.value = value;
    }
}
