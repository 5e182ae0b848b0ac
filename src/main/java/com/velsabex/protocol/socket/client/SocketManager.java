/*
 * Wraps the native JniClient singleton behind one shared SocketManager, which offers log and
 * library path setup, login data, adding and removing sockets by type, and sending commands as
 * JSON parameter maps. Apart from getSocketManager, each method forwards to JniClient. The manager
 * itself keeps only the log directory and user name, so either can be resent together with the
 * other.
 */
package com.velsabex.protocol.socket.client;

import android.app.PendingIntent;
import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.velsabex.protocol.socket.SocketAction;
import com.velsabex.protocol.socket.client.constant.ParamsKeyConstant;
import com.velsabex.protocol.socket.client.constant.SocketType;
import com.velsabex.tsp.JniClient;

import java.util.Properties;

public class SocketManager {

	/**
	 * Created lazily by the first getSocketManager call and reused by all later calls.
	 */
	private static SocketManager socketManager;
	private PendingIntent mPendIntent;
	private String userName;
	private String logFileDir;
	private Properties errorMap;
	public static final long REQUEST_TIMEOUT = 60 * 1000;

	/**
	 * 初始化管理器
	 */
	protected SocketManager() {
	}

	/**
	 * The context is not used. Each call overwrites logFileDir, even on an existing instance, but
	 * unlike setLogPath it does not pass the path on to JniClient.
	 */
	public static SocketManager getSocketManager(Context context, String logPath) {
		if (null == socketManager) {
			socketManager = new SocketManager();
		}
		socketManager.logFileDir = logPath;
		return socketManager;
	}

	public static void startSocket() {
		JniClient.getJniClient().startJniClient();
	}

	public void setLogPath(String path, String userName) {
		logFileDir = path;
		this.userName = userName;
		JniClient.getJniClient().setLogPath(path, userName);
	}

	/**
	 * Resends the last stored log directory along with the new name, because the native call takes
	 * both values together.
	 */
	public void setUserName(String userName) {
		this.userName = userName;
		JniClient.getJniClient().setLogPath(logFileDir, userName);
	}

	public void setLibPath(String name) {
		JniClient.getJniClient().setLibPath(name);
	}

	/**
	 * Each type maps to a fixed host and port. A type with no case here falls out of the switch
	 * and adds nothing.
	 */
	public void addSocket(SocketType type) {
		switch (type) {
			case PLATFORM_SOCKET:
				JniClient.addJniSocket(SocketType.PLATFORM_SOCKET.getValue(), "mobile.platform.example", 6900);
				break;
			case CAR_WIFI_SOCKET:
				JniClient.addJniSocket(SocketType.CAR_WIFI_SOCKET.getValue(), "192.168.6.1", 8089);
				break;
		}
	}

	public void removeSocket(SocketType type) {
		JniClient.removeJniSocket(type.getValue());
	}

	public void stopSockets() {
		JniClient.getJniClient().releaseSocket();
	}


	/**
	 * The caller's action is changed in place: socket type and timeout are added to its params
	 * before serializing, so both the log line and the native call include them.
	 */
	public void sendMessage(SocketAction msgBlock) {
		Gson gson = new Gson();
		msgBlock.addParam(ParamsKeyConstant.KEY_SOCKET_TYPE, msgBlock.getType().getValue());
		msgBlock.addParam(ParamsKeyConstant.KEY_TIMEOUT, msgBlock.getTimeout());
		Log.i("SocketManager","CMD->"+msgBlock.getCommand() +"  Param->"+gson.toJson(msgBlock.getParams()));
		JniClient.SocketAction(msgBlock.getCommand(), gson.toJson(msgBlock.getParams()));
	}

	public boolean isLogin() {
		return JniClient.getJniClient().isLogin();
	}

	public boolean isAuth() {
		return JniClient.getJniClient().isAuth();
	}

	public void setLoginUser(String phone, String pwd, String ks, String apptype) {
		JniClient.getJniClient().setUser(phone, pwd, ks, apptype);
	}

	public static void setServerList(int plantform, String serverList){
		JniClient.getJniClient().setServerList(plantform, serverList);
	}

	public void setWifiAuth(boolean bAuth) {
		JniClient.getJniClient().setWifiAuth(bAuth);
	}
}
