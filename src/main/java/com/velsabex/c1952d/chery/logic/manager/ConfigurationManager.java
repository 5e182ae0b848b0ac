/*
 * Wraps one private SharedPreferences file for string, boolean and int settings. The file is
 * opened in onCreate, so the getters and setters only work on an instance obtained through
 * ManagerFactory.
 */
package com.velsabex.c1952d.chery.logic.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.velsabex.c1952d.chery.logic.configuration.AppConstant;

/**
 * 配置管理，读写SharedPreferences文件AppConstant.SHARE_NAME
 */
public class ConfigurationManager extends BaseManager {

    private SharedPreferences sharedPreferences;

    @Override
    public void onCreate(Context context) {
        sharedPreferences = context.getSharedPreferences(AppConstant.SHARE_NAME,
                Context.MODE_PRIVATE);
    }

    @Override
    public void onDestroy() {
    }

    public String getShareString(String key, String defValue) {
        return sharedPreferences.getString(key, defValue);
    }

    public void putShareString(String key, String value) {
        // commit writes to disk synchronously on the calling thread, unlike apply.
        sharedPreferences.edit().putString(key, value).commit();
    }

    public boolean getShareBoolean(String key, boolean defValue) {
        return sharedPreferences.getBoolean(key, defValue);
    }

    public void putShareBoolean(String key, boolean value) {
        sharedPreferences.edit().putBoolean(key, value).commit();
    }

    public int getShareInt(String key, int defValue) {
        // A key stored with a different type makes the SharedPreferences getter throw
        // ClassCastException.
        return sharedPreferences.getInt(key, defValue);
    }

    public void putShareInt(String key, int value) {
        sharedPreferences.edit().putInt(key, value).commit();
    }
}
