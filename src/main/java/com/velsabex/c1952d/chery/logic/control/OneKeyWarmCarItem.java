/*
 * Toggles the vehicle's air conditioning remotely and keeps the cached on/off value in step with
 * server replies. onStatusChange stores the inverse of the cached air-conditioning value as this
 * item's status. onClick sends that status as the KEY_CTRL parameter, so a cached 0 leads to a
 * click that sends "1". Replies are decoded from hex, reduced to 0 or 1, and written back under
 * CAR_AIR_CONDITION. This lets the button state follow the server's answer, and failure messages
 * are rewritten into clearer texts before they are shown.
 */
package com.velsabex.c1952d.chery.logic.control;

import android.view.View;

import com.velsabex.c1952d.chery.BaseApplication;
import com.velsabex.c1952d.chery.R;
import com.velsabex.c1952d.chery.entry.AccountEntry;
import com.velsabex.c1952d.chery.entry.EquipEntry;
import com.velsabex.c1952d.chery.logic.manager.ConfigurationManager;
import com.velsabex.c1952d.chery.logic.manager.ManagerFactory;
import com.velsabex.c1952d.chery.ui.wedget.ControlButton;
import com.velsabex.c1952d.chery.utils.AppUtils;
import com.velsabex.c1952d.chery.utils.Logger;
import com.velsabex.protocol.socket.SocketAction;
import com.velsabex.protocol.socket.SocketActionListener;
import com.velsabex.protocol.socket.client.constant.CommandType;
import com.velsabex.protocol.socket.client.constant.ParamsKeyConstant;
import com.velsabex.protocol.socket.client.constant.SocketType;

import java.util.Map;

/**
 * 空调
 *
 */
public class OneKeyWarmCarItem extends ControlItem {

	/**
	 * Binds this item to the CAR_AIR_CONDITION status key and draws the button in its off
	 * appearance until the first status change arrives.
	 */
	public OneKeyWarmCarItem(View ctrlBtn, int status) {
		super(ParamsKeyConstant.CAR_AIR_CONDITION, ctrlBtn, status);
		((ControlButton) getButtonView()).setText("空调");
		((ControlButton) getButtonView()).setIcon(R.drawable.ic_control_item_kongtiao);
		((ControlButton) getButtonView()).setBackground(R.drawable.ic_btn_6_off);
		((ControlButton) getButtonView()).setStatusText(getButtonView().getResources().getString(R.string.ctrl_status_off));
	}
	@Override
	public void onStatusChange(long status) {
		// For example, a cached 0 sets status 1, and a cached 1 or any other non-zero value sets
		// status 0.
		if (status == 0) {
			setStatus(1);
		} else {
			setStatus(0);
		}
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public void onClick(EquipEntry equipEntry, String password, SocketType socketType, View v) {
		SocketAction socketAction;
		AccountEntry accountEntry = accountManager.getAccountEntry();
		int wormCarCtrl;
		// For example, status 0 sends "0" and status 1 sends "1". Any non-zero status is clamped
		// to 1.
		if (getStatus() == 0) {
			wormCarCtrl = 0;
		} else {
			wormCarCtrl = 1;
		}
		String igTime;

		ConfigurationManager configurationManager = (ConfigurationManager) ManagerFactory.getInstance().getManager(v.getContext(), ConfigurationManager.class);
		// The stored duration is parsed with new Integer below, so it must be a decimal integer
		// string or a NumberFormatException is thrown.
		igTime = configurationManager.getShareString("ignitionduration", "15");
		configurationManager.getShareString("temperature", "0");
		// Accredited equipment uses the AUTH variant of the command and adds its authInstrument as
		// the ticket.
		if (equipEntry.isAccredit()) {

			socketAction = new SocketAction(v.getContext(), CommandType.WORM_CAR_AUTH, socketType);
			socketAction.addParam(ParamsKeyConstant.KEY_TICKET, equipEntry.authInstrument);

		} else {
			socketAction = new SocketAction(v.getContext(), CommandType.WORM_CAR, socketType);
		}
		socketAction.addParam("ignition_duration", new Integer(igTime));
		socketAction.addParam(ParamsKeyConstant.KEY_CTRL, "" + wormCarCtrl);
		socketAction.addParam(ParamsKeyConstant.KEY_CTRL_PWD, password);
		socketAction.addParam(ParamsKeyConstant.KEY_CAR_NUM, equipEntry.carNum);
		socketAction.addParam(ParamsKeyConstant.KEY_EQUIP_ID, equipEntry.equipId);
		socketAction.addParam(ParamsKeyConstant.KEY_UUID, accountEntry.uuid);
		socketAction.addParam(ParamsKeyConstant.KEY_USER_NAME, accountEntry.userName);
		// The keep flag is set on the shared listener before it is registered under the fixed tag
		// "ONE_KEY_WARM_CAR".
		socketActionListener.setKeepListener(true);
		socketAction.setSocketActionListener("ONE_KEY_WARM_CAR", socketActionListener);
		protocolManager.submit(socketAction);
		((ControlButton) ctrlBtn).showLoading();
	}

	private SocketActionListener socketActionListener = new SocketActionListener() {

		@Override
		public void onSuccess(CommandType cmd, Map<String, Object> params) {
			errorCountTemp = 0;
			Logger.i("空调返回数据：" + cmd + params);

			((ControlButton) ctrlBtn).dismissLoading();
			// The control status is read as hex digits. For example, "0A" decodes to 10 and is
			// stored as 1, while "00" stays 0.
			long status = Long.decode("0x" + params.get(ParamsKeyConstant.KEY_CTRL_STATUS));
			if (status != 0) {// 打开空调
				status = 1L;
				AppUtils.showToastInfo(BaseApplication.getApplication(), "空调已打开");
			} else {
				AppUtils.showToastInfo(BaseApplication.getApplication(), "空调已关闭");
			}
			carStatusManager.setStatusMap(ParamsKeyConstant.CAR_AIR_CONDITION, status);

			carStatusManager.refreshCarStatus(params, true);
		}

		@Override
		public void onFailed(int what, Map<String, Object> params) {
			Logger.i("空调返回数据：" + params);

			((ControlButton) ctrlBtn).dismissLoading();

			// A failed reply updates the cached value only when it carries KEY_CTRL_STATUS, using
			// the same hex decoding and 0/1 clamping as a success.
			if (params.containsKey(ParamsKeyConstant.KEY_CTRL_STATUS)) {
				long status = Long.decode("0x" + params.get(ParamsKeyConstant.KEY_CTRL_STATUS));
				if (status != 0) {// 打开空调
					status = 1L;
				}
				carStatusManager.setStatusMap(ParamsKeyConstant.CAR_AIR_CONDITION, status);
			}
			carStatusManager.refreshCarStatus(params, true);
		}

		@Override
		public void onFailed(int what, int count, String msg) {

			((ControlButton) ctrlBtn).dismissLoading();
			// Code 1283 goes to checkPwdErrorCount. Other codes show msg after two possible
			// rewrites.
			switch (what) {
			case 1283:
				checkPwdErrorCount(count, msg);
				break;
			default:
				// The "车辆已熄火" reply is reworded using the cached air-conditioning value, which
				// must be a Long. A value of 1 gives the "cannot turn off" text, and anything else
				// gives the "cannot turn on" text.
				if ("车辆已熄火".equals(msg)) {
					long status = (Long) carStatusManager.getStatus().get(ParamsKeyConstant.CAR_AIR_CONDITION);
					if (status == 1L) {
						msg = "车辆熄火状态下无法关闭空调";
					} else {
						msg = "车辆熄火状态下无法开启空调";
					}
				}
				// The null check comes before contains, so a null msg skips this rewrite.
				if (msg != null && msg.contains("防盗锁功能已开启")) {
					msg = "防盗锁已开启，无法执行该操作";
				}
				AppUtils.showToastInfo(BaseApplication.getApplication(), msg);
				break;
			}
		}
	};
}
