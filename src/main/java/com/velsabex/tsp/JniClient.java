/*
 * Wraps the native Velsabex_TSP socket manager behind one lazily created shared instance.
 * startJniClient loads the library once, starts the native manager and registers default hosts for
 * the car Wi-Fi and platform sockets, setting the static bIsRunning flag. Most wrappers check that
 * flag and skip the native call, returning 0, false or "" instead, until start has run, because
 * the natives only link after the library loads. The status queries compare native socket codes
 * against the SOCKET_* constants.
 */
package com.velsabex.tsp;

import com.velsabex.protocol.socket.client.constant.CommandType;
import com.velsabex.protocol.socket.client.constant.SocketType;

import java.io.File;

/**
 * Jni接口类
 */
public class JniClient {
	
	private static JniClient mJni;
	private String soFilePath;
	/**
	 * The status checks treat any code at or above SOCKET_LOGIN as authorised, so
	 * SOCKET_DEV_ONLINE and SOCKET_DEV_OFFLINE also count.
	 */
	public static final int SOCKET_DISCONNECT = 0;
	public static final int SOCKET_CONNECTING = 1;
	public static final int SOCKET_CONNECTED = 2;
	public static final int SOCKET_LOGIN = 3;
	public static final int SOCKET_DEV_ONLINE = 5;
	public static final int SOCKET_DEV_OFFLINE = 6;
	
	/**
	 * Set only by startJniClient, and read by the wrappers to decide whether a native call is
	 * allowed.
	 */
	public static boolean bIsRunning = false;
	
	// 当前jni函数是否正在调用
	public static boolean bJniRunning = false;
	
	
	/**
	 * 获取jni的实例
	 * @return
	 */
	public static JniClient getJniClient(){
		if(mJni == null)
			mJni = new JniClient();
		return mJni;
	}
	
	
	
	/**
	 * 装载so库与jni连接
	 */
	private void load(){
		// Appends a fixed relative path to the directory given by setLibPath. If that file exists
		// it is loaded by absolute path; otherwise the library is found by name on the system
		// search path.
		soFilePath += "/libs/armeabi/libVelsabex_TSP.so";
		File file = new File(soFilePath);
		try {
				if(file.exists()){
					System.load(file.getAbsolutePath());
				}else{
					System.loadLibrary("Velsabex_TSP");
				}
			}catch (Exception e) {}
	}
	
	/**
	 * 启动Jni服务
	 */
	public void startJniClient(){
		// The guard makes repeat calls no-ops. The library must be loaded before
		// StartSocketManage, and the hosts are set only after the manager has started.
		if (!bIsRunning) {
			System.loadLibrary("Velsabex_TSP");
			bIsRunning = true;
			StartSocketManage();
			// 加载默认Socket配置
			setDefaultHost();
		}
	}
	
	/**
	 * 添加SOCKET服务，并设置IP与PORT
	 * @param nSockType
	 * @param pszIp
	 * @param nPort
	 */
	public static void addJniSocket(int nSockType, String pszIp, int nPort) {
		// Before startJniClient has run, the request is silently ignored.
		if (bIsRunning) {
			addSocket(nSockType, pszIp, nPort);
		}
	}
	
	/**
	 * 移除socket服务
	 * @param nSockType
	 */
	public static void removeJniSocket(int nSockType) {
		if (bIsRunning) {
			removeSocket(nSockType);
		}
	}
	
	/**
	 * 设置默认的IP与PORT
	 * @return
	 */
	public static boolean setDefaultHost(){
		// This method does not check bIsRunning, so it relies on the library already being loaded;
		// startJniClient calls it only after loading.
		SetHost(SocketType.CAR_WIFI_SOCKET.getValue(), "192.168.6.1", 8089);
		SetHost(SocketType.PLATFORM_SOCKET.getValue(), "platform.example", 6900);
		return true;
	}
	
	/**
	 * 获取车机热点连接状态
	 * @return
	 */
	public int getCarWifiConnectStatus() {
		// Returns 0, equal to SOCKET_DISCONNECT, before start, so isAuth then reports false.
		int nRet = 0;
		if (bIsRunning) {
			JniClient.getJniClient();
			nRet = getSocketStatus(SocketType.CAR_WIFI_SOCKET.getValue());
		}
		return nRet;
	}
	
	/**
	 * 是否连接上热点(车机是否授权过)
	 * @return
	 */
	public boolean isAuth(){
		// For example, status 2 (connected) gives false, while 3 (login) or 5 gives true.
		return getCarWifiConnectStatus() >= SOCKET_LOGIN;
	}
	
	/**
	 * 获取平台连接状态
	 * @return
	 */
	public  int getPlatformConnectStatus() {
		int nRet = 0;
		if (bIsRunning) {
			JniClient.getJniClient();
			nRet = getSocketStatus(SocketType.PLATFORM_SOCKET.getValue());
		}
		 return nRet;
	}
	
	/**
	 * 是否登录了平台
	 * @return
	 */
	public boolean isLogin(){
		return getPlatformConnectStatus() >= JniClient.SOCKET_LOGIN;
	}
	
	/**
	 * 将密码加密
	 * @param pszId
	 * @param pszPwd
	 * @return
	 */
	public static String  encryptPwd(String  pszId,String  pszPwd){
		// Before start this returns an empty string rather than an encrypted value, so callers
		// cannot tell it apart from an empty result.
		return bIsRunning ? EncryptPwd( pszId, pszPwd) : "";
	}
	
	/**
	 * 将控制密码加密
	 * @param pszId
	 * @param pszPwd
	 * @return
	 */
	public static String  encryptCtrlPwd(String  pszId,String  pszPwd){
		return bIsRunning ? EncryptCtrlPwd( pszId, pszPwd) : "";
	}
	
	/**
	 * 设置用户名,密码等信息
	 * @param username
	 * @param pwd
	 * @param ks
	 * @param apptype
	 */
	public void setUser(String username, String pwd, String ks, String apptype){
		if (bIsRunning) {
			SetUser(username, pwd, ks, apptype);
		}
	}
	
	/**
	 * 设置服务器列表
	 * @param ret
	 * @param msg
	 */
	public void setServerList(int ret, String msg){
		if (bIsRunning) {
			SetServerList(ret,msg);
		}
	}

	/**
	 * 设置日志路径
	 * @param path
	 * @param name
	 */
	public void setLogPath(String path,String name){
		if (bIsRunning) {
			SetLogPath(path,name);
		}
	}
	
	/**
	 * 设置Jni层的支持库文件路径
	 * @param path
	 */
	public void setLibPath(String path){
		// Only stores the directory; load later appends the library's relative path to it.
		soFilePath = path;
	}
	
	/**
	 *设置WIFI认证结果
	 * @param bAuth
	 */
	public void setWifiAuth(boolean bAuth){
		if (bIsRunning) {
		    SetWifiAuth(bAuth);
		}
	}
	
	/**
	 * 释放所有Socket
	 */
	public void releaseSocket(){
		if (bIsRunning) {
			releaseAllSocket();
		}
	}

	/**
	 * These resolve against the Velsabex_TSP library. Any call made before it loads throws
	 * UnsatisfiedLinkError, which is why the wrappers check bIsRunning.
	 */
	public static native void StartSocketManage();
	public static native int SocketAction(CommandType cmdType, String pszData);
	/**
	 * The result is compared against the SOCKET_* codes by getCarWifiConnectStatus and
	 * getPlatformConnectStatus.
	 */
	public static native int getSocketStatus(int nSockType);
	
	public static native String EncryptPwd(String username, String pwd);
	public static native String EncryptCtrlPwd(String username, String intpwd);
	public static native void SetUser(String username, String pwd,String ks, String apptype);
	
	public static native void SetLogPath(String path,String name);
	
	public static native void SetServerList(int ret,String msg);
	
	public static native void SetHost(int nSockType, String hostname, int port);
	public static native void addSocket(int nSockType, String hostname, int port);
	public static native void removeSocket(int nSockType);
	
	public static native void SetWifiAuth(boolean bAuth);
	public static native boolean GetSmIsAlive();
	
	public static native void releaseAllSocket();
}
