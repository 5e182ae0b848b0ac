/*
 * Static constants: two integer flags and string names for the shared store, the database file and
 * a login flag key.
 */
package com.velsabex.c1952d.chery.logic.configuration;

/**
 * 作为App的配置初始化项，以及常量定义
 */
public class AppConstant {

    /*调试模式*/
    public static final int isDebug = 0;

    public static final int isLogin = 1;

    public static final String SHARE_NAME = "Cloudrive";
    public static final String DATABASE_NAME = "Cloudrive.db";
    public static final String LOGIN_FLAG = "login_flag";

}
