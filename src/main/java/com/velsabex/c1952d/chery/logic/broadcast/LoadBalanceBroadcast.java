/*
 * Event listener that passes a load-balancing message to its own LoadBalancer when the event's
 * code is 1.
 */
package com.velsabex.c1952d.chery.logic.broadcast;

import com.velsabex.c1952d.chery.utils.Logger;
import com.velsabex.protocol.event.EventListener;
import com.velsabex.protocol.socket.Load.LoadBalancer;
import com.velsabex.protocol.socket.client.constant.ParamsKeyConstant;

import java.util.Map;

/**
 * 负载均衡事件监听器
 */
public class LoadBalanceBroadcast extends EventListener {
	private LoadBalancer loadBalance = new LoadBalancer();

	public LoadBalanceBroadcast() {
		Logger.d("负载均衡监听器启动");
	}

	@Override
	public void onEvent(Map<String, Object> params) {
		Logger.d("负载均衡监听器接收到消息");
		// The code entry must be present and an Integer; a missing entry fails at unboxing with a
		// NullPointerException.
		int code = (Integer) params.get(ParamsKeyConstant.KEY_CODE);
		if (code == 1) {
			String msg = (String) params.get(ParamsKeyConstant.KEY_MSG);
			loadBalance.loadBalance(msg);
		}
	}
}
