/*
 * Application subclass that keeps one process-wide instance reachable through the static
 * getApplication(), sets up the map SDK, the manager factory and a network receiver at start, and
 * replaces the default crash handler with one that shuts the app down. Activities register
 * themselves in a static table so that exitApp can finish every one of them. exitApp runs a fixed
 * order: stop the shake feature, run onTerminate (unregister the receiver, stop push, destroy the
 * managers), finish the activities, close the socket and call System.exit. uploadBaiduPush sends
 * the push channel and user identifiers, together with device details, as one request through
 * ProtocolManager.
 */
package com.velsabex.c1952d.chery;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;

import com.baidu.mapapi.SDKInitializer;
import com.velsabex.c1952d.chery.baidupush.BaiduPushMessageReceiver;
import com.velsabex.c1952d.chery.logic.broadcast.NetworkStatusBroadcast;
import com.velsabex.c1952d.chery.logic.manager.CommonStayManager;
import com.velsabex.c1952d.chery.logic.manager.ManagerFactory;
import com.velsabex.c1952d.chery.logic.manager.ProtocolManager;
import com.velsabex.c1952d.chery.ui.common.BaseActivity;
import com.velsabex.c1952d.chery.utils.Logger;
import com.velsabex.c1952d.chery.utils.PhoneUtils;
import com.velsabex.protocol.http.ActionListener;
import com.velsabex.protocol.http.HttpAction;
import com.velsabex.protocol.http.client.HttpMethodType;

import java.util.Hashtable;

public class BaseApplication extends Application {

    /** 当前应用的包名 */
	public static final String PACKAGE_NAME = "com.velsabex.c1952d.chery";
	/** 是否是测试模式 */
	public static boolean isTest = false;
	
    /**
     * Created with no Looper argument inside onCreate, which runs on the main thread, so anything
     * posted to it runs on the UI thread.
     */
    public Handler runUiHandler;
	
	/** 缓存的Activity，可以用于退出程序时，一键结束 */
	private static final Hashtable<Integer, BaseActivity> activityMap = new Hashtable<Integer, BaseActivity>();
	
	/**
	 * Null until some activity calls setCurrentActivity; BaiduNavigation reads it to show and
	 * dismiss loading and to launch the navigator.
	 */
	private BaseActivity currentActivity;
	
    /**
     * Assigned in onCreate, so getApplication() returns null before the application has been
     * created.
     */
    private static BaseApplication app = null;
    
    private NetworkStatusBroadcast networkStatusBroadcast;

    /** 未捕捉异常处理器 */
    private Thread.UncaughtExceptionHandler crashHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            // Because exitApp ends in System.exit(0), an uncaught exception on any thread ends the
            // process after logging rather than reaching the platform's default handler.
            Logger.e(ex);
            ex.printStackTrace();
            //退出应用
            exitApp();
        }
    };
    
	@Override
	public void onCreate() {
		super.onCreate();
		
		runUiHandler = new Handler();
		// Set before the SDK, the factory and the receiver are set up, so code they run during
		// setup can already reach getApplication().
		app = this;
		// Any Error from SDK initialization is swallowed, so the app still starts, only without a
		// working map SDK.
		try {
			SDKInitializer.initialize(this);
		} catch (Error e) {
		}
		// 捕获未捕捉异常
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        // 管理器工厂初始化
        ManagerFactory.getInstance();
        
        // 注册广播接收器
        networkStatusBroadcast = new NetworkStatusBroadcast(this);
	}
	
	@Override
	public void onTerminate() {
	    // Android calls onTerminate only in emulated process environments, so on devices this
	    // cleanup mainly runs when exitApp calls it directly.
	    super.onTerminate();
		// 广播
	    networkStatusBroadcast.unRegisterReceiver();
	    // 百度推送
		BaiduPushMessageReceiver.stopPushSdk(this);
		// 管理器清除
		ManagerFactory.getInstance().destroy();
	}
	
	public static BaseApplication getApplication(){
        return app;
    }
    
    /**
     * 判断系统中是否有指定的Activity
     * @param clazz 判断的类
     * @return true-已经运行，false-没有运行
     */
    public boolean haveActivity(Class<?> clazz) {
    	// Class names are compared exactly, so an instance of a subclass of clazz does not count
    	// as a match.
    	for(BaseActivity act : activityMap.values()) {
    		if(act.getClass().getName().equals(clazz.getName())) {
    			return true;
    		}
    	}
    	return false;
    }
    
    /**
	 * 上传百度推送服务的唯一标识
	 * 
	 */
	public void uploadBaiduPush(String userId, String channelId) {
		// The manager is looked up from the factory on every call.
		ProtocolManager protocolManager = (ProtocolManager) ManagerFactory.getInstance().getManager(this, ProtocolManager.class);
		final HttpAction httpAction = new HttpAction(HttpMethodType.UPLOADUSERINFO);
		// 参数
        httpAction.putParam("ostype", "1");// 终端标识
        httpAction.putParam("appname", "cloudrive");// 程序名称
        httpAction.putParam("appversion", PhoneUtils.getAppVersionCode());// 程序版本号
        httpAction.putParam("imei", PhoneUtils.getImei());// 手机唯一标识
        httpAction.putParam("phonemodel", PhoneUtils.getModel());//手机型号
        httpAction.putParam("phoneversion", PhoneUtils.getSDKVersion());//手机系统版本
        // The token is always sent as an empty string.
        httpAction.putParam("tokenid", "");// token
        //推送的channelid
        httpAction.putParam("channelid", channelId);
        // 用户id
        httpAction.putParam("pushuserid", userId);
		// 绑定监听器
        httpAction.setActionListener(new ActionListener<String>() {
			@Override
			public void onSuccess(String result) {
				Logger.i("devtrace uploadBaiduPush:onSuccess:result:"+result);
			}

			@Override
			public void onFailure(int resultCode, String error) {
				Logger.i("devtrace uploadBaiduPush:onFailure resultCode:"+resultCode);
				Logger.i("devtrace uploadBaiduPush:onFailure error:"+error);
			}
		});
        Logger.i("devtrace Baidupush uploadBaiduPush channelId:"+channelId);
        Logger.i("devtrace Baidupush uploadBaiduPush userId:"+userId);
		// The outcome is only logged by the listener above; nothing is retried or returned to the
		// caller.
		protocolManager.submit(httpAction);
	}
	
	/**
	 * 添加一个activity，该activity将会在需要时可以通过exitApp关闭
	 * @param activity
	 */
	public void addActivity(BaseActivity activity){
		// Keyed by hashCode: adding the same activity twice replaces its entry, and removeActivity
		// must be given the same object for its key to match.
		activityMap.put(activity.hashCode(), activity);
	}
	
	/**
	 * 删除一个指定的activity
	 * @param activity
	 */
	public void removeActivity(Activity activity){
		activityMap.remove(activity.hashCode());
	}
	
	/**
	 * 获取当前显示的Activity
	 */
	public BaseActivity getCurrentActivity() {
		return currentActivity;
	}

	/**
	 * 设置当前显示的Activity
	 * @param currentActivity
	 */
	public void setCurrentActivity(BaseActivity currentActivity) {
		this.currentActivity = currentActivity;
	}

	/**
	 * 退出客户端
	 */
	public void exitApp(){
		// 首先取消手摇
		CommonStayManager commonStayManager = (CommonStayManager) ManagerFactory.getInstance().getManager(this, CommonStayManager.class);
		// The shake feature is closed before onTerminate destroys the managers.
		commonStayManager.closeShake();
		// 其次卸载一些绑定、监听器
		onTerminate();
		// 关闭app中所有的activity
		finishAllActivity();
		// 关闭socket
		ProtocolManager protocolManager = (ProtocolManager) ManagerFactory.getInstance().getManager(this, ProtocolManager.class);
		protocolManager.closeSocket();
		// 最后再关闭程序
		System.exit(0);
	}
	
	/**
	 * 关闭Activity列表中的所有Activity
	 */
	public void finishAllActivity(){
		// Clearing happens once after the loop, so the values view is not changed while it is
		// being iterated.
		if(activityMap != null && activityMap.size() != 0){
			for(BaseActivity activity : activityMap.values()){
				activity.superFinish();	
			}
			activityMap.clear();
		}
	}
	
	
}
