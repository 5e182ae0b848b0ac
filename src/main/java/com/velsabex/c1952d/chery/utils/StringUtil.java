/*
 * Holds string checks; isNullOrEmpty tests only length, so whitespace counts as content.
 */
package com.velsabex.c1952d.chery.utils;

public class StringUtil {

    /**
     * null或长度为0的字符串返回true；只含空格的字符串不算空
     */
    public static boolean isNullOrEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
