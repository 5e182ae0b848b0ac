/*
 * Receives callbacks from the native layer. Both data and errors pass their raw JSON string to one
 * lazily created shared HandleMsg, which turns it into an event.
 */
package com.velsabex.tsp;

import com.velsabex.protocol.utils.Logger;

/**
 * 客户端输入消息接收类
 */
public class SocketReturnMsg {

	private static final String SOCKET_READ_BUFFER_NAME = "JNI.msg.buff";
	// 接收消息的Handler
	private static HandleMsg mHandleMsgHandler = null;
	
	
	private SocketReturnMsg() {
		if (mHandleMsgHandler == null) {
			mHandleMsgHandler = new HandleMsg();
		}
	}
	
	
	/**
	 * 发送消息
	 * @param what
	 * @param obj
	 */
	public static void sendMessage(int what,Object obj){
		if (mHandleMsgHandler == null) {
			mHandleMsgHandler = new HandleMsg();
		}
		mHandleMsgHandler.sendMessage((String) obj);
	}
	
	/**
	 * jni C层返回错误处理
	 * @param errCode
	 * @param retMsg
	 */
	public static void onError(int errCode, String retMsg) {
		// errCode is dropped, and the error text goes through the same JSON parsing as data, so it
		// needs a valid cmd field to be delivered.
		sendMessage(HandleMsg.NET_ERROR, retMsg);
	}

	/**
	 * jni C层返回数据入口
	 * @param retMsg
	 */
	public static void onReturnMsg(String retMsg) {
		Logger.i("==CurrentThred==" + Thread.currentThread());
        sendMessage(HandleMsg.NET_DATA, retMsg);
	}
}
