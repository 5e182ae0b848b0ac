package com.velsabex.c1952d.chery.enums;

/**
 * Chooses between a cancelable loading dialog, a fixed custom-message dialog, or an alert.
 */
public enum DialogKind {
    //可以按返回键取消，显示正在加载
    LOADING,
    //不可按返回键取消，可以自定义消息
    CASTOM,
    //弹出信息框
    ALTER
}
