package com.velsabex.c1952d.chery.ui.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.android.pushservice.PushManager;
import com.velsabex.c1952d.chery.BaseApplication;
import com.velsabex.c1952d.chery.R;
import com.velsabex.c1952d.chery.entry.EquipEntry;
import com.velsabex.c1952d.chery.entry.FeedbackCountEntry;
import com.velsabex.c1952d.chery.entry.MsgCountEntry;
import com.velsabex.c1952d.chery.entry.UserInfoEntry;
import com.velsabex.c1952d.chery.logic.manager.AccountManager;
import com.velsabex.c1952d.chery.logic.manager.CacheManager;
import com.velsabex.c1952d.chery.logic.manager.ConfigurationManager;
import com.velsabex.c1952d.chery.logic.manager.EquipManager;
import com.velsabex.c1952d.chery.logic.manager.ProtocolManager;
import com.velsabex.c1952d.chery.logic.manager.SmsVerifyManager;
import com.velsabex.c1952d.chery.logic.manager.UpdateManager;
import com.velsabex.c1952d.chery.ui.AboutUsActivity;
import com.velsabex.c1952d.chery.ui.DeviceManageActivity;
import com.velsabex.c1952d.chery.ui.FeedbackActivity2;
import com.velsabex.c1952d.chery.ui.LoginActivity;
import com.velsabex.c1952d.chery.ui.MainActivity;
import com.velsabex.c1952d.chery.ui.MsgListActivity_New;
import com.velsabex.c1952d.chery.ui.SettingActivity;
import com.velsabex.c1952d.chery.ui.common.BaseActivity;
import com.velsabex.c1952d.chery.ui.common.TemplateFragment;
import com.velsabex.c1952d.chery.ui.views.NewEditText;
import com.velsabex.c1952d.chery.ui.views.UserImageView;
import com.velsabex.c1952d.chery.ui.wedget.titlebar.ImageButtonItem;
import com.velsabex.c1952d.chery.ui.wedget.titlebar.TitleBar;
import com.velsabex.c1952d.chery.utils.AppUtils;
import com.velsabex.c1952d.chery.utils.CheckUtils;
import com.velsabex.c1952d.chery.utils.FileUtils;
import com.velsabex.c1952d.chery.utils.Logger;
import com.velsabex.c1952d.chery.utils.PhoneUtils;
import com.velsabex.protocol.http.ActionListener;
import com.velsabex.protocol.http.HttpAction;
import com.velsabex.protocol.http.client.HttpMethodType;
import com.velsabex.protocol.socket.client.constant.ParamsKeyConstant;
import com.velsabex.protocol.socket.client.constant.SocketType;
import com.velsabex.protocol.thread.Callback;

import java.io.File;

public class SettingFragment extends TemplateFragment implements OnClickListener {
	private ProtocolManager protocolManager;
	private AccountManager accountManager;
	private EquipManager equipManager;
	private ConfigurationManager configurationManager;
	private CacheManager cacheManager;
	private boolean isCanClick;
	private static final String USER_ICON_PATH = "user_icon_path";
	private String oldPlate;
	public static final String HAS_NEW_MESSAGE = "com.velsabex.c1952d.chery.ui.fragments.HAS_NEW_MESSAGE";
	private String oldName;
	private String newName;
	public static final int PHOTOZOOM = 19;

	private File userPhotoFile;
	private RelativeLayout mRlEditPlate;
	private ImageView mIvIcUserEdit;

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (HAS_NEW_MESSAGE.equals(action)) {
				findViewById(R.id.message_new_redpoint).setVisibility(
						View.VISIBLE);
			}
		}
	};
	private DefaultCarChangedReceiver mDefaultCarChangedReceiver;

	private class DefaultCarChangedReceiver extends BroadcastReceiver {
		public void unregister() {
			try {
				getActivity().unregisterReceiver(this);
			} catch (Exception e) {
			}
		}

		public void register() {
			if (SettingFragment.this.equipManager.getWorkingEquip() == null) {
				return;
			}
			IntentFilter intentFilter = new IntentFilter(
					"com.velsabex.c1952d.chery.logic.manager.CHANGE_DEFAULT_CAR");
			getActivity().registerReceiver(this, intentFilter);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						SettingFragment.this.setData();
						SettingFragment.this.checkCanSet();
					} catch (Exception e) {
						Logger.e(e.getMessage());
					}
				}
			});
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		templateLayout = R.layout.activity_template_2;
		accountManager = (AccountManager) getManager(AccountManager.class);
		equipManager = (EquipManager) getManager(EquipManager.class);
		protocolManager = (ProtocolManager) getManager(ProtocolManager.class);
		cacheManager = (CacheManager) getManager(CacheManager.class);
		configurationManager = (ConfigurationManager) getManager(ConfigurationManager.class);

		if (equipManager.getWorkingEquip() == null) {
			isCanClick = false;
		} else {
			isCanClick = true;
		}
		if (mDefaultCarChangedReceiver == null) {
			mDefaultCarChangedReceiver = new DefaultCarChangedReceiver();
			mDefaultCarChangedReceiver.register();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		setContentView(R.layout.fragment_setting);
		mTitleBar.setTitle("我");
		mTitleBar.addItem(
				new ImageButtonItem(getActivity(), R.drawable.btn_acbar_menu,
						new OnClickListener() {
							@Override
							public void onClick(View v) {
								((MainActivity) BaseApplication
										.getApplication().getCurrentActivity())
										.toggleMenu();
							}
						}), TitleBar.SIDE_TYPE.LEFT);
		initView();
		checkCanSet();
		return view;
	}

	private void initView() {
		findViewById(R.id.logout).setOnClickListener(this);
		findViewById(R.id.iv_item_header_setting_avatar).setOnClickListener(
				this);
		findViewById(R.id.setting).setOnClickListener(this);
		findViewById(R.id.equip_manager).setOnClickListener(this);
		findViewById(R.id.msg).setOnClickListener(this);
		findViewById(R.id.offline_map).setOnClickListener(this);
		findViewById(R.id.feedback).setOnClickListener(this);
		findViewById(R.id.about_us).setOnClickListener(this);
		findViewById(R.id.update).setOnClickListener(this);
		mIvIcUserEdit = (ImageView) findViewById(R.id.iv_ic_user_edit);
		mRlEditPlate = (RelativeLayout) findViewById(R.id.iv_user_edit_panel);
		EquipEntry settingEquip = equipManager.getWorkingEquip();
		if (settingEquip != null && settingEquip.isAccredit()) {
			mIvIcUserEdit.setVisibility(View.INVISIBLE);
		} else {
			mIvIcUserEdit.setVisibility(View.VISIBLE);
			mRlEditPlate.setOnClickListener(this);
		}
		findViewById(R.id.rl_user_edit_panel_name).setOnClickListener(this);
		if (configurationManager.getShareBoolean(
				"HASH_UNREAD_MSG", false)) {
			findViewById(R.id.message_new_redpoint).setVisibility(View.VISIBLE);
		}

		getActivity().registerReceiver(
				broadcastReceiver,
				new IntentFilter(
						"com.velsabex.c1952d.chery.ui.fragments.HAS_NEW_MESSAGE"));
	}

	private void setData() {

		oldName = "";

		oldPlate = "";
		((TextView) findViewById(R.id.tv_user_phone)).setText(accountManager
				.getUserName());
		String path = configurationManager.getShareString(USER_ICON_PATH
				+ accountManager.getUserName(), "");
		if (!path.equals("")) {
			cacheManager.loadImage(cacheManager.getFile2Uri(path),
					(UserImageView) findViewById(R.id.iv_item_header_setting_avatar));
		} else {
			((UserImageView) findViewById(R.id.iv_item_header_setting_avatar))
					.setImageResource(R.drawable.ic_user_icon_car_3);
		}

		if (equipManager.getWorkingEquip() != null) {
			if (!TextUtils.isEmpty(equipManager.getWorkingEquip().plate)) {
				((TextView) findViewById(R.id.tv_item_header_plate))
						.setText(equipManager.getWorkingEquip().plate);
				oldPlate = equipManager.getWorkingEquip().plate;
			}
		} else {
			((TextView) findViewById(R.id.tv_item_header_plate))
					.setText("暂无车牌");
		}

		accountManager.loadUserInfo(new Callback<UserInfoEntry>() {
			@Override
			protected void onSucceed(UserInfoEntry object) {
				String userNickName = object.nickname;
				if (!TextUtils.isEmpty(userNickName)) {
					((TextView) findViewById(R.id.tv_item_header_name))
							.setText(userNickName);
				} else {
					((TextView) findViewById(R.id.tv_item_header_name))
							.setText("姓名");
				}
				accountManager.getAccountEntry().nickName = userNickName;
			}

			@Override
			protected void onError(Object object) {

			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.iv_item_header_setting_avatar:
			userPhotoFile = editUserPhoto(PHOTOZOOM);
			break;
		case R.id.iv_user_edit_panel:
			editPlate();
			break;
		case R.id.rl_user_edit_panel_name:
			changeNickName();
			break;
		case R.id.setting:
			startActivity(new Intent(getActivity(), SettingActivity.class));
			break;
		case R.id.equip_manager:
			redirect(DeviceManageActivity.class);
			break;
		case R.id.msg:
			if (equipManager.getWorkingEquip() == null) {
				AppUtils.showToastInfo(BaseApplication.getApplication(),
						BaseApplication.getApplication().getString(
								R.string.hint_guest_cannot_do_this));
				break;
			} else if (equipManager.getWorkingEquip().isAccredit()) {
				AppUtils.showToastInfo(BaseApplication.getApplication(),
						BaseApplication.getApplication().getString(
								R.string.hint_auth_car_cannot_do_this));
				break;
			}
			findViewById(R.id.message_new_redpoint).setVisibility(View.GONE);
			redirect(MsgListActivity_New.class);
			break;
		case R.id.update:
			((UpdateManager) getManager(UpdateManager.class)).checkAppUpdateInfo(true);
			break;
		case R.id.about_us:
			redirect(AboutUsActivity.class);
			break;
		case R.id.feedback:
			redirect(FeedbackActivity2.class);
			break;
		case R.id.logout:
			logout();
			break;
		default:
			break;
		}
	}

	private void editPlate() {
		if (equipManager.getWorkingEquip() == null) {
			showToast("需要绑定设备才能修改车牌");
			return;
		}
		final NewEditText plate = new NewEditText(getActivity());
		plate.setBackgroundColor(0xff333333);
		plate.setTextColor(0xffffffff);
		plate.setSingleLine();
		if (!TextUtils.isEmpty(oldPlate)) {
			plate.setText(oldPlate);
		}
		((BaseActivity) getActivity()).showAlterDialog("当前车辆："
				+ oldPlate, "", "确定", "取消",
				plate, true,
				new OnClickListener[] { new OnClickListener() {
					@Override
					public void onClick(View v) {
						String newPlate = plate.getText().toString().trim();
						if (!checkPlate(newPlate)) {
							showToast("郑重提示：确保车牌号（含临牌）真实，否则影响《全车盗抢综合保险》的覆约！");
						} else {
							if (!oldPlate.equals(newPlate)) {
								((TextView) findViewById(R.id.tv_item_header_plate)).setText(newPlate);
								HttpAction sendUserPlateAction = new HttpAction(
										HttpMethodType.SET_CAR_PLATE);
								sendUserPlateAction.putParam(
										ParamsKeyConstant.KEY_UUID,
										accountManager.getUuid());
								sendUserPlateAction.putParam("cnum",
										equipManager.getWorkingEquip().carNum);
								sendUserPlateAction.putParam("plate", newPlate);
								sendUserPlateAction.putParam("engine", null);
								sendUserPlateAction.putParam("brand", null);
								sendUserPlateAction
										.setActionListener(sendUserPlateListener);
								protocolManager.submit(sendUserPlateAction);
							}
						}

					}

				} });

	}

	private void changeNickName() {

		final NewEditText name = new NewEditText(getActivity());
		name.setBackgroundColor(0xff333333);
		name.setTextColor(0xffffffff);
		name.setSingleLine();
		if (!TextUtils.isEmpty(accountManager.getAccountEntry().nickName)) {
			name.setText(accountManager.getAccountEntry().nickName);
			oldName = accountManager.getAccountEntry().nickName;
		}

		((BaseActivity) getActivity()).showAlterDialog(
				"姓名：", "", "确定", "取消", name,
				true, new OnClickListener[] { new OnClickListener() {
					@Override
					public void onClick(View v) {
						newName = name.getText().toString().trim();
						if (checkName(newName)) {
							HttpAction sendUserNameAction = new HttpAction(
									HttpMethodType.SET_USER_INFO);
							sendUserNameAction.putParam(
									ParamsKeyConstant.KEY_UUID,
									accountManager.getUuid());
							sendUserNameAction.putParam("phonenum",
									accountManager.getAccountEntry().userName);
							sendUserNameAction.putParam("idcard", "");
							sendUserNameAction.putParam("username", newName);
							sendUserNameAction.putParam("gender", "1");
							sendUserNameAction.putParam("birthday", "");
							sendUserNameAction.putParam("email", "");
							sendUserNameAction.putParam("weixin", "");
							sendUserNameAction.putParam("qq", "");
							sendUserNameAction
									.setActionListener(sendUserNameListener);
							protocolManager.submit(sendUserNameAction);
						}
					}

				} });

	}

	private boolean checkName(String name) {
		if (TextUtils.isEmpty(name))
			return false;
		if (oldName.equals(name))
			return false;
		return true;
	}

	private boolean checkPlate(String plate) {
		if (TextUtils.isEmpty(plate))
			return false;
		if (plate.length() != 7)
			return false;
		return true;
	}

	/**
	 * 修改用户头像 <br>
	 */
	private File editUserPhoto(int photoZoom) {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setDataAndType(MediaStore.Images.Media.INTERNAL_CONTENT_URI,
				"image/*");
		File tempFile = FileUtils.getTempFile();
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);

		try {
			getActivity().startActivityForResult(intent, photoZoom);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
		return tempFile;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == 0) {
			return;
		}
		if (data == null) {
			return;
		}
		switch (requestCode) {
		case PHOTOZOOM:
			try {
				if (userPhotoFile != null && userPhotoFile.exists()) {
					cacheManager.loadImage(cacheManager
							.getFile2Uri(userPhotoFile.getPath()),
							(UserImageView) findViewById(R.id.iv_item_header_setting_avatar));
				}
			} catch (Exception e) {
				Logger.e(e);
			}
			configurationManager.putShareString(USER_ICON_PATH
					+ accountManager.getUserName(), userPhotoFile.getPath());
			break;
		default:
			break;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		try {
			if (mDefaultCarChangedReceiver != null) {
				mDefaultCarChangedReceiver.unregister();
				mDefaultCarChangedReceiver = null;
				getActivity().unregisterReceiver(broadcastReceiver);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		setData();
		initFeedback();
		if (!protocolManager.isOpen(SocketType.PLATFORM_SOCKET)) {
			findViewById(R.id.message_new_redpoint).setVisibility(View.GONE);
		} else {
			getMsgUnread();
		}
	}

	private void getMsgUnread() {
		EquipEntry workingEquip = equipManager.getWorkingEquip();
		if (workingEquip == null || workingEquip.isAccredit()) {
			findViewById(R.id.message_new_redpoint).setVisibility(View.GONE);
			return;
		}
		HttpAction getMsgCountAction = new HttpAction(
				HttpMethodType.GET_MSG_COUNT);
		getMsgCountAction.putParam(ParamsKeyConstant.KEY_UUID,
				accountManager.getUuid());
		getMsgCountAction.putParam("phonenum",
				accountManager.getAccountEntry().userName);
		getMsgCountAction.putParam("type", "1");
		getMsgCountAction.setActionListener(new ActionListener<MsgCountEntry>() {
			@Override
			public void onSuccess(MsgCountEntry result) {
				if (result != null && result.getCount() > 0) {
					findViewById(R.id.message_new_redpoint).setVisibility(
							View.VISIBLE);
				} else {
					findViewById(R.id.message_new_redpoint).setVisibility(
							View.GONE);
				}
			}

			@Override
			public void onFailure(int resultCode, String error) {
				findViewById(R.id.message_new_redpoint).setVisibility(View.GONE);
			}
		});
		protocolManager.submit(getMsgCountAction);

	}

	private void logout() {
		String phone = accountManager.getUserName();
		cleanBaiduPush();

		PushManager.stopWork(BaseApplication.getApplication());
		getActivity().finish();
		redirect(LoginActivity.class, "user", phone);
	}

	private void checkCanSet() {
		if (!CheckUtils.isNetAvaliable(getActivity()))
			isCanClick = false;
		else {
			if (equipManager.getWorkingEquip() == null) {
				isCanClick = false;
			} else {
				if (equipManager.getWorkingEquip().isAccredit()) {
					isCanClick = false;
					return;
				}
				SocketType currentSocketType;
				if (protocolManager.isOpen(SocketType.CAR_WIFI_SOCKET)) {
					currentSocketType = SocketType.CAR_WIFI_SOCKET;
				} else {
					currentSocketType = SocketType.PLATFORM_SOCKET;
				}
				if (currentSocketType == SocketType.CAR_WIFI_SOCKET) {
					isCanClick = false;
				} else {
					isCanClick = true;
				}
			}
		}
	}

	public void cleanBaiduPush() {

		HttpAction uploadHttp = new HttpAction(HttpMethodType.UPLOADUSERINFO);
		uploadHttp.putParam("ostype", "1");

		uploadHttp.putParam("appname", "cloudrive");
		uploadHttp.putParam("appversion", PhoneUtils.getAppVersionCode());
		uploadHttp.putParam("imei", PhoneUtils.getImei());
		uploadHttp.putParam("phonemodel", PhoneUtils.getModel());
		uploadHttp.putParam("phoneversion", PhoneUtils.getSDKVersion());

		uploadHttp.putParam("tokenid", "");
		uploadHttp.putParam("channelid", "");

		uploadHttp.putParam("pushuserid", "");

		uploadHttp.setActionListener(new ActionListener<String>() {

			@Override
			public void onSuccess(String result) {
				Logger.i("devuser" + " cleanBaiduPush:onSuccess" + ":" + "result"
						+ ":" + result);
				new Thread(new Runnable() {
					@Override
					public void run() {
						((SmsVerifyManager) getManager(SmsVerifyManager.class))
								.clearVerifyCode(accountManager.getUserName());
						accountManager.logout();
					}
				}).start();

			}

			@Override
			public void onFailure(int resultCode, String error) {

				Logger.i("devuser" + " cleanBaiduPush:onFailure " + "resultCode"
						+ resultCode);
				Logger.i("devuser" + " cleanBaiduPush:onFailure " + "error"
						+ error);
				new Thread(new Runnable() {
					@Override
					public void run() {
						((SmsVerifyManager) getManager(SmsVerifyManager.class))
								.clearVerifyCode(accountManager.getUserName());
						accountManager.logout();
					}
				}).start();

			}
		});
		Logger.i("devuser" + " cleanBaiduPush");
		protocolManager.submit(uploadHttp);

	}

	private void initFeedback() {
		HttpAction httpAction = new HttpAction(HttpMethodType.HAS_NEW_FEEDBACK);
		httpAction.setActionListener(new ActionListener<FeedbackCountEntry>() {
			@Override
			public void onSuccess(FeedbackCountEntry result) {
				if (result != null && !TextUtils.isEmpty(result.count)
						&& Integer.parseInt(result.count) > 0) {
					findViewById(R.id.feedback_new_redpoint).setVisibility(
							View.VISIBLE);
				} else {
					findViewById(R.id.feedback_new_redpoint).setVisibility(
							View.GONE);
				}
			}

			@Override
			public void onFailure(int resultCode, String error) {

			}
		});
		protocolManager.submit(httpAction);
	}

	private ActionListener<Void> sendUserNameListener = new ActionListener<Void>() {
		@Override
		public void onSuccess(Void result) {
			showToast("用户名称修改成功");
			((TextView) findViewById(R.id.tv_item_header_name)).setText(newName);
			oldName = newName;
			accountManager.getAccountEntry().nickName = oldName;
		}

		@Override
		public void onFailure(int resultCode, String error) {
			oldName = accountManager.getAccountEntry().nickName;
			showToast("修改名称失败");
		}

	};

	private ActionListener<Void> sendUserPlateListener = new ActionListener<Void>() {
		@Override
		public void onSuccess(Void result) {
			showToast("车牌修改成功");
			equipManager.getWorkingEquip().plate = ((TextView) findViewById(R.id.tv_item_header_plate))
					.getText().toString().trim();
			oldPlate = equipManager.getWorkingEquip().plate;
			equipManager.refreshEquipList(null);
		}

		@Override
		public void onFailure(int resultCode, String error) {
			if (resultCode == 12) {
				showToast("该设备已被锁定");
				((TextView) findViewById(R.id.tv_item_header_plate))
						.setText(oldPlate);
			} else if (resultCode == 0) {
				showToast("车牌修改失败");
				((TextView) findViewById(R.id.tv_item_header_plate))
						.setText(oldPlate);
			} else {
				error = TextUtils.isEmpty(error) ? "修改名称超时" : error;
				showToast(error);
			}
		}
	};
}
