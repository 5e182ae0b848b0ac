/*
 * Lets the signed-in owner grant another registered phone number time-limited control of a
 * vehicle. The phone number is typed or picked from contacts, then checked over HTTP; a positive
 * answer stores the server's id in targetUid. Start and end times are picked through chained
 * date-then-time dialogs that edit startCalendar and endCalendar in place. authClick validates
 * these fields, asks for confirmation, fetches the car's control password and submits an
 * AUTH_TO_DEVICE socket command carrying an encrypted random six-digit temporary password. On
 * success it also submits an AUTH_TO_FRIEND record to the platform, saves the recipient locally,
 * closes the screen and opens an SMS draft containing the plaintext temporary password.
 */
package com.velsabex.c1952d.chery.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.velsabex.c1952d.chery.R;
import com.velsabex.c1952d.chery.database.UserDB;
import com.velsabex.c1952d.chery.entry.AccountEntry;
import com.velsabex.c1952d.chery.entry.EquipEntry;
import com.velsabex.c1952d.chery.entry.RegisteredEntity;
import com.velsabex.c1952d.chery.entry.UserEntry;
import com.velsabex.c1952d.chery.logic.manager.AccountManager;
import com.velsabex.c1952d.chery.logic.manager.EquipManager;
import com.velsabex.c1952d.chery.logic.manager.ProtocolManager;
import com.velsabex.c1952d.chery.logic.manager.PwdManager;
import com.velsabex.c1952d.chery.ui.adapter.PhoneNumAdapter;
import com.velsabex.c1952d.chery.ui.common.TemplateActivity;
import com.velsabex.c1952d.chery.ui.wedget.titlebar.BackItem;
import com.velsabex.c1952d.chery.ui.wedget.titlebar.TitleBar;
import com.velsabex.c1952d.chery.utils.CheckUtils;
import com.velsabex.protocol.http.ActionListener;
import com.velsabex.protocol.http.HttpAction;
import com.velsabex.protocol.http.client.HttpMethodType;
import com.velsabex.protocol.socket.SocketAction;
import com.velsabex.protocol.socket.SocketActionListener;
import com.velsabex.protocol.socket.client.constant.CommandType;
import com.velsabex.protocol.socket.client.constant.ParamsKeyConstant;
import com.velsabex.protocol.socket.client.constant.SocketType;
import com.velsabex.protocol.thread.Callback;
import com.velsabex.protocol.utils.ConvertUtils;
import com.velsabex.protocol.utils.DateUtils;
import com.velsabex.protocol.utils.SaslClientUtils;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

/**
 * Handles clicks for the contacts button, the authority row and both time rows through onClick;
 * the verify and authorize buttons use separate public View handlers.
 */
public class AuthCarActivity extends TemplateActivity implements View.OnClickListener {

	//控制级别
	public static final String CONTROL_LEVEL = "8182838485868788898C";
	/**
	 * The two request codes only need to differ so that onActivityResult can tell the results
	 * apart; this boxed Integer is unboxed when compared with the int requestCode, so == compares
	 * values.
	 */
	private static final Integer REQUEST_CODE_CONTACT = 11;
	private static final int REQUEST_CODE_CONTROL_LEVEL = 12;
	private AccountManager accountManager;
	private EditText etPhone;
	private EditText etName;
	private ProtocolManager protocolManager;
	private TextView tvStartTime;
	private TextView tvEndTime;
	/**
	 * targetName is captured on every verify tap, even when validation then fails.
	 */
	private String targetName = "";
	/**
	 * Holds the number that was last sent for verification, not whatever etPhone shows now; later
	 * commands and the SMS use this field.
	 */
	private String targetPhone = "";
	/**
	 * Set only when the server answers authorized "1", and reset to null on a negative answer;
	 * authClick refuses to continue while it is empty.
	 */
	private String targetUid = "";
	/**
	 * The authorization window, created by initAuthTime and mutated in place by the dialog
	 * listeners; both commands send it as DateUtils.getYmdHms strings.
	 */
	private Calendar startCalendar;
	private Calendar endCalendar;
	private EquipManager equipManager;
	private EquipEntry currentEquipEntry;
	/**
	 * Starts with the preset from onCreate, is passed to AuthoritySettingActivity as its initial
	 * state, and is replaced by that screen's result.
	 */
	private byte[] controlLevelBytes;
	/**
	 * The start dialogs are built once in setStartTime; the end dialogs are built lazily in
	 * setEndTime.
	 */
	private DatePickerDialog startDateDlg;
	private TimePickerDialog startTimeDlg;
	private DatePickerDialog endDateDlg;
	private TimePickerDialog endTimeDlg;
	/**
	 * Snapshots taken before a pick begins, so that cancelling can undo fields the date listener
	 * already wrote.
	 */
	private Calendar startCalendarTemp;
	private Calendar endCalendarTemp;
	/**
	 * Regenerated on every send attempt; only its encrypted form goes into the device command,
	 * while the plaintext goes into the SMS body.
	 */
	private String authTmpPwd;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires requestFeature before any content is set, so this must stay above
		// setContentView.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_auth_car);
		mTitleBar.setTitle("授权管理");
		mTitleBar.addItem(new BackItem(this), TitleBar.SIDE_TYPE.LEFT);

		accountManager = (AccountManager) getManager(AccountManager.class);
		protocolManager = (ProtocolManager) getManager(ProtocolManager.class);
		equipManager = (EquipManager) getManager(EquipManager.class);
		// Falls back to the manager's working equipment when the intent has no "equip" extra; if
		// both are null, authClick does nothing.
		this.currentEquipEntry = (EquipEntry) getIntent().getSerializableExtra("equip");
		if (this.currentEquipEntry == null) {
			EquipManager equipManager = (EquipManager) getManager(EquipManager.class);
			this.currentEquipEntry = equipManager.getWorkingEquip();
		}

		findViewById(R.id.rl_auth_car_auth_list).setOnClickListener(this);
		findViewById(R.id.rl_auth_car_start_time).setOnClickListener(this);
		findViewById(R.id.rl_auth_car_end_time).setOnClickListener(this);
		findViewById(R.id.btn_auth_car_view_contacts).setOnClickListener(this);
		tvStartTime = (TextView) findViewById(R.id.tv_auth_car_start_time);
		tvEndTime = (TextView) findViewById(R.id.tv_auth_car_end_time);
		etPhone = (EditText) findViewById(R.id.et_auth_car_phone);
		etName = (EditText) findViewById(R.id.et_auth_car_user_name);
		
		// setStartTime only builds the dialogs; their listeners read startCalendar when they fire,
		// so creating the calendars afterwards in initAuthTime is fine, and both run before any
		// row can be tapped.
		setStartTime();
		initAuthTime();
		//默认授权功能
		controlLevelBytes = new byte[] { 0x07, 0x1F };
	}


	/**
	 * Defaults the window to one day from now, so opening the screen at 09:30 shows 09:30 today to
	 * 09:30 tomorrow; seconds and milliseconds keep their current values.
	 */
	private void initAuthTime() {
		startCalendar = Calendar.getInstance();
		tvStartTime.setText(convertTime(startCalendar));
		endCalendar = Calendar.getInstance();
		endCalendar.add(Calendar.DATE, 1);
		tvEndTime.setText(convertTime(endCalendar));
	}
	
	@SuppressLint("SimpleDateFormat")
	private String convertTime(Calendar c){
		// Shows the year, month and day with Chinese unit suffixes and a 24-hour clock.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
		return sdf.format(c.getTime());
	}
	/**
	 * check user is register on server
	 */
	public void checkRegisterClick(View view) {
		String phone = etPhone.getText().toString();
		targetName = etName.getText().toString();
		// Three outcomes: an invalid number only shows a toast, the owner's own number is
		// rejected, and anything else is remembered and sent for server verification.
		if (!CheckUtils.isPhoneValid(phone)) {
			showToast(getString(R.string.hint_input_phone_wrong));
		}else if (accountManager.getUserName().equals(phone)) {
			showToast("车主无法对自己授权");
		}else{
			targetPhone = phone;
			showLoading();
			sendValidUser(targetPhone);
		}
	}
	
	/**
	 * Posts the number under otherphonenum together with the fixed otherapptype value; the loading
	 * dialog is dismissed in both callbacks.
	 */
	private void sendValidUser(String phoneNum) {
		HttpAction validUserHttp = new HttpAction(HttpMethodType.VALID_USER);
		validUserHttp.putParam("otherphonenum", phoneNum);
		validUserHttp.putParam("otherapptype", "8");
		validUserHttp.setActionListener(new ActionListener<RegisteredEntity>() {
			@Override
			public void onSuccess(RegisteredEntity result) {
				dismissLoading();
				// A null result or any authorized value other than "1" counts as not registered.
				if(result !=null &&"1".equals(result.authorized)){
					targetUid = result.uaid;
					showToast(getString(R.string.hint_account_valid));
				}else{
					targetUid =null;
					showToast(getString(R.string.hint_device_auth_phone_not_register));
				}
				
			}

			@Override
			public void onFailure(int resultCode, String error) {
				dismissLoading();
				// An empty error string falls back to a timeout message.
				showToast(TextUtils.isEmpty(error)?"验证超时":error);
			}
		});
		protocolManager.submit(validUserHttp);	
	}
	/**
	 * get control password then auth info will to send to car
	 */
	public void authClick(View view) {
		// The checks run in a fixed order and stop at the first failure: control level chosen,
		// account verified, name entered, both time labels filled, and start not after end.
		if(currentEquipEntry !=null){
			if(controlLevelBytes ==null){
				showToast("请先选择授权功能");
				return;
			}
			if(TextUtils.isEmpty(targetUid)){
				showToast("请先验证账号");
				return;
			}
			if(TextUtils.isEmpty(etName.getText())){
				showToast("请输入姓名");
				return;
			}
			String startTime = tvStartTime.getText().toString();
			String endTime = tvEndTime.getText().toString();
			if(TextUtils.isEmpty(startTime)||TextUtils.isEmpty(endTime)){
				showToast("请选择授权时间段");
				return;
			}
			// Only a strictly later start is rejected, so a start of 10:00 and an end of 10:00
			// pass this check.
			if(startCalendar.getTimeInMillis()>endCalendar.getTimeInMillis()){
				showToast("开始时间不能大于结束时间");
				return;
			}
			
			String msg = "确认授权后，被授权人将在您授权范围内享有控制车辆的权利。";
			// Only the confirm button receives a listener; the control-password request starts
			// only after the user confirms.
			showAlterDialog("", msg, "确定", "取消", new View.OnClickListener[] { new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getCtrlPwd();
				}
			} });
		}
	}


	private void getCtrlPwd() {
		// Asks EquipManager for the control password of currentEquipEntry; success continues to
		// sendAuthDataToEquip, and error only dismisses loading.
		equipManager.getPasswordManual(this,currentEquipEntry, new Callback<String>() {
				@Override
				protected void onSucceed(String object) {
					sendAuthDataToEquip(object);
				}
				@Override
				protected void onError(Object object) {
					dismissLoading();
				}
			});
	
	}

	private void sendAuthDataToEquip(final String ctrlPwd) {
		showLoading("授权指令下发中");
		final AccountEntry accountEntry = accountManager.getAccountEntry();
		// A fresh temporary password is drawn for each attempt, and SaslClientUtils.encryptCtrlPwd
		// encrypts it against targetPhone before it is added to the command.
		authTmpPwd = genRandomPwd();
		final String tempPwdEncrypt = SaslClientUtils.encryptCtrlPwd(targetPhone, authTmpPwd);
		final String equipId = currentEquipEntry.equipId;
		final String carNum = currentEquipEntry.carNum;
		DateUtils dateUtils = new DateUtils();
		SocketAction action = new SocketAction(this, CommandType.AUTH_TO_DEVICE, SocketType.PLATFORM_SOCKET);
		action.addParam(ParamsKeyConstant.KEY_EQUIP_ID, equipId);
		action.addParam(ParamsKeyConstant.KEY_UUID, accountEntry.uuid);
		action.addParam(ParamsKeyConstant.KEY_CTRL_PWD, ctrlPwd);
		action.addParam(ParamsKeyConstant.KEY_CAR_NUM, carNum);
		action.addParam(ParamsKeyConstant.KEY_AUTH_UUID, targetUid);
		action.addParam(ParamsKeyConstant.KEY_AUTH_PHONE, targetPhone);
		action.addParam(ParamsKeyConstant.KEY_AUTH_TEMP_CTRL_PWD, tempPwdEncrypt);
		action.addParam(ParamsKeyConstant.KEY_AUTH_START_VALID_TIME, dateUtils.getYmdHms(startCalendar.getTimeInMillis()));
		action.addParam(ParamsKeyConstant.KEY_AUTH_END_VALID_TIME, dateUtils.getYmdHms(endCalendar.getTimeInMillis()));
		// The device command carries the fixed CONTROL_LEVEL string, while the platform record in
		// sendAuthToFriend carries the hex of controlLevelBytes.
		action.addParam(ParamsKeyConstant.KEY_AUTH_CTRL_LEVEL, CONTROL_LEVEL);
		action.setSocketActionListener(new SocketActionListener() {
			@Override
			public void onSuccess(CommandType type, Map<String, Object> params) {
				dismissLoading();
				// runOnUiThread moves the toast, finish and SMS intent onto the main thread,
				// whatever thread this callback arrives on; the platform submit below runs
				// directly from the callback.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						sendSmsToFriend();
					}
				});
				sendAuthToFriend(equipId,accountEntry.uuid,ctrlPwd,carNum);
			}
			@Override
			public void onFailed(int errCode, int errorCount, String msg) {
				dismissLoading();
				// A zero errCode with a positive errorCount goes to PwdManager.checkPwdWrong
				// together with the equipment's password type and accredit flag; every other
				// failure shows a generic toast.
				if(errCode ==0 && errorCount>0){
					PwdManager	pwdManager = (PwdManager) getManager(PwdManager.class);
					pwdManager.checkPwdWrong(AuthCarActivity.this, errorCount, currentEquipEntry.getCtrlPwdType(), currentEquipEntry.isAccredit());
				}else{
					showToast("授权失败");
				}
			}
		});

		protocolManager.submit(action);
	}

	private void sendSmsToFriend() {
		
		// finish() only schedules the close, so the save and the SMS intent below still run.
		showToast(getString(R.string.hint_device_auth_success));
		finish();
		// A failed local save is only printed and does not stop the SMS step.
		try {
			UserDB userDB = (UserDB) getDatabase(UserDB.class);
			UserEntry userEntry = new UserEntry();
			userEntry.phone = targetPhone;
			userEntry.name = targetName;
			userEntry.time = System.currentTimeMillis();
			userDB.save(userEntry);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// ACTION_SENDTO with an smsto: URI and the sms_body extra opens a messaging app with the
		// recipient and body filled in.
		Uri uri = Uri.parse("smsto:" + targetPhone);
		Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
		intent.putExtra("sms_body", "授权控制密码：" + authTmpPwd);
		this.startActivity(intent);
	}

	/**
	 * 将授权信息发送至平台
	 */
	private void sendAuthToFriend(String equipId, String uuid, String ctrlPwd, String carNum) {
		// Repeats the device command's identifiers, adds the plate and service number, and leaves
		// out the temporary password; no listener is set, so its outcome is not reported here.
		DateUtils dateUtils = new DateUtils();
		SocketAction action = new SocketAction(this, CommandType.AUTH_TO_FRIEND, SocketType.PLATFORM_SOCKET);
		action.addParam(ParamsKeyConstant.KEY_EQUIP_ID, equipId);
		action.addParam(ParamsKeyConstant.KEY_UUID, uuid);
		action.addParam(ParamsKeyConstant.KEY_CTRL_PWD, ctrlPwd);
		action.addParam(ParamsKeyConstant.KEY_CAR_NUM, carNum);
		action.addParam(ParamsKeyConstant.KEY_AUTH_UUID, targetUid);
		action.addParam(ParamsKeyConstant.KEY_AUTH_PHONE, targetPhone);
		action.addParam(ParamsKeyConstant.KEY_AUTH_START_VALID_TIME, dateUtils.getYmdHms(startCalendar.getTimeInMillis()));
		action.addParam(ParamsKeyConstant.KEY_AUTH_END_VALID_TIME, dateUtils.getYmdHms(endCalendar.getTimeInMillis()));
		action.addParam(ParamsKeyConstant.KEY_AUTH_CTRL_LEVEL, getControlLevel());
		action.addParam(ParamsKeyConstant.KEY_CAR_PLATE,currentEquipEntry.plate);
		action.addParam(ParamsKeyConstant.KEY_CAR_SERVICE_NO,currentEquipEntry.serviceNum);
		protocolManager.submit(action);
	}
	
	private String getControlLevel() {
		// Hex-encodes the entire controlLevelBytes array, from offset zero to its length.
		return ConvertUtils.byteToHexString(controlLevelBytes, 0, controlLevelBytes.length);
	}
	/**
	 * 生成6位随机授权临时密码
	 */
	private String genRandomPwd(){
		// nextInt(900000) yields 0 to 899999, so adding 100000 gives 100000 to 999999, always six
		// digits; a draw of 42 becomes "100042".
		return String.valueOf(100000 + new SecureRandom().nextInt(900000));
	}

	@Override
	public void onClick(View v) {
		// Any view id other than these four cases is ignored.
		int id = v.getId();
		switch (id) {
		case R.id.btn_auth_car_view_contacts:
			// The picked contact's URI comes back to onActivityResult under REQUEST_CODE_CONTACT
			// and is read by setContact.
			Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
			startActivityForResult(intent, REQUEST_CODE_CONTACT);
			break;
		case R.id.rl_auth_car_auth_list:
			// The same "controlLevelBytes" key is read back in onActivityResult.
			redirectForResult(AuthoritySettingActivity.class, REQUEST_CODE_CONTROL_LEVEL, "controlLevelBytes",controlLevelBytes);
			break;
		case R.id.rl_auth_car_start_time:
			pickStartDate();
			break;
		case R.id.rl_auth_car_end_time:
			pickEndDate();
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results and results without data are ignored; super is called in every case.
		if (resultCode == Activity.RESULT_OK && data != null) {
			if (requestCode ==(REQUEST_CODE_CONTACT)) {
				setContact(data);
			}else if(requestCode == REQUEST_CODE_CONTROL_LEVEL){
				// getByteArrayExtra returns null when the extra is missing, and authClick then
				// asks the user to choose functions first.
				controlLevelBytes = data.getByteArrayExtra("controlLevelBytes");
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Runs two queries: the contact row for its display name and _ID, then every phone row with
	 * that CONTACT_ID. Each number has "+86" and spaces removed, so "+86 123 4567" becomes
	 * "1234567".
	 */
	private void setContact(Intent data) {
		Cursor cursor = null;
		try {
			ArrayList<String> phones = new ArrayList<String>();
			Uri uri = data.getData();
			String phoneNum;
			ContentResolver contentResolver = getContentResolver();
			cursor = contentResolver.query(uri, null, null, null, null);
			// Reading from an empty cursor throws, which is caught below and leaves both fields
			// unchanged.
			cursor.moveToFirst();
			final String contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
			// Closing before reassigning means the finally block only has to close the second
			// cursor.
			cursor.close();
			cursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null, null);
			cursor.moveToFirst();
			do {
				phoneNum = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1));
				if (!TextUtils.isEmpty(phoneNum)) {
					if (phoneNum.startsWith("+86")) {
						phoneNum = phoneNum.replace("+86", "");
					}
					phoneNum = phoneNum.replace(" ", "");
					phones.add(phoneNum);
				}
			} while (cursor.moveToNext());
			// With a single number, phoneNum still holds it from the last loop pass; with two or
			// more, the user picks one from a list dialog.
			if(phones.size()<2){
				etPhone.setText(phoneNum);
				etName.setText(contactName);
			}else{
				PhoneNumAdapter phoneNumAdapter =new PhoneNumAdapter(this);
				View v =getLayoutInflater().inflate(R.layout.dlg_register_device_error, null);
				final ListView lv = (ListView) v.findViewById(R.id.lv_dlg_register_device_error);
				lv.setAdapter(phoneNumAdapter);
				lv.setBackgroundColor(getResources().getColor(R.color.transparent));
				phoneNumAdapter.setList(phones);
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
						// Each row is cast to a TextView and its text copied into the phone field,
						// together with the contact's name.
						String phone =((TextView)view).getText().toString();
						etPhone.setText(phone);
						etName.setText(contactName);
						dismissAlterDialog(true);
					}
				});
				// String.valueOf turns a null name into the text "null" rather than throwing.
				String title = new StringBuilder(String.valueOf(contactName)).append(" 存在多个号码，请选择").toString();
				// The cancel button has an empty handler, so cancelling fills in no number.
				showAlterDialog(title, "", "取消","",v,true, new View.OnClickListener[]{new View.OnClickListener(){
					@Override
					public void onClick(View v) {
					}
					}});
				
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	
	/**
	 * Snapshots the current start before showing the date dialog, whose listener then opens the
	 * time dialog.
	 */
	private void pickStartDate() {
		startCalendarTemp = (Calendar) startCalendar.clone();
		startDateDlg.show();
	}
	
	private void pickStartTime() {
		startTimeDlg.show();
	}
	
	/**
	 * setEndTime runs before show, so the dialogs can be rebuilt when the end no longer lies after
	 * the start.
	 */
	private void pickEndDate() {
		endCalendarTemp = (Calendar) endCalendar.clone();
		setEndTime();
		endDateDlg.show();
	}

	private void pickEndTime() {
		endTimeDlg.show();
	}

	
	/**
	 * Builds the start dialogs, defaulting to the current moment. The date listener writes year,
	 * month and day and then opens the time dialog; only the time listener zeroes the seconds and
	 * updates the label.
	 */
	private void setStartTime() {
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int date = c.get(Calendar.DATE);

		startDateDlg = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				startCalendar.set(Calendar.YEAR, year);
				startCalendar.set(Calendar.MONTH, monthOfYear);
				startCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				pickStartTime();
			}

		}, year, month, date);

		int hourOfDay = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		startTimeDlg = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				startCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
				startCalendar.set(Calendar.MINUTE, minute);
				startCalendar.set(Calendar.SECOND, 0);
				tvStartTime.setText(convertTime(startCalendar));
			}
		}, hourOfDay, minute, true);

		startDateDlg.setCanceledOnTouchOutside(false);
		startTimeDlg.setCanceledOnTouchOutside(false);

		// Cancelling the date dialog also closes an open time dialog and restores the snapshot.
		startDateDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (startTimeDlg != null && startTimeDlg.isShowing()) {
					startTimeDlg.cancel();
				}
				startCalendar = (Calendar) startCalendarTemp.clone();
			}

		});
		// By the time the time dialog is cancelled, the date listener has already changed
		// startCalendar, so the snapshot is restored, both dialogs are realigned to it, and the
		// label is redrawn.
		startTimeDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				startCalendar = (Calendar) startCalendarTemp.clone();
				startDateDlg.updateDate(startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH),
						startCalendar.get(Calendar.DATE));
				startTimeDlg.updateTime(startCalendar.get(Calendar.HOUR_OF_DAY), startCalendar.get(Calendar.MINUTE));
				tvStartTime.setText(convertTime(startCalendar));
			}
		});
	}

	private void setEndTime() {
		// Rebuilds the end dialogs on first use, or when the end is at or before the start. For
		// example, with a start of 10:00 and an end of 09:00 the same day, they reopen at 10:00
		// the next day; endCalendar itself is not changed here.
		if (endDateDlg == null || endCalendar.getTimeInMillis() <= startCalendar.getTimeInMillis()) {
			Calendar c = (Calendar) startCalendar.clone();
			c.add(Calendar.DATE, 1);
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int date = c.get(Calendar.DATE);

			endDateDlg = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					endCalendar.set(Calendar.YEAR, year);
					endCalendar.set(Calendar.MONTH, monthOfYear);
					endCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
					pickEndTime();
				}
			}, year, month, date);

			int hourOfDay = c.get(Calendar.HOUR_OF_DAY);
			int minute = c.get(Calendar.MINUTE);
			endTimeDlg = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					endCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
					endCalendar.set(Calendar.MINUTE, minute);
					endCalendar.set(Calendar.SECOND, 0);
					tvEndTime.setText(convertTime(endCalendar));
				}
			}, hourOfDay, minute, true);

			endDateDlg.setCanceledOnTouchOutside(false);
			endTimeDlg.setCanceledOnTouchOutside(false);

			// Cancelling the end date only closes an open end-time dialog; it does not restore
			// endCalendar.
			endDateDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (endTimeDlg != null && endTimeDlg.isShowing()) {
						endTimeDlg.cancel();
					}
				}

			});
			endTimeDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// Undoes the year, month and day that the date listener already wrote, then
					// resyncs both dialogs and the label.
					endCalendar = (Calendar) endCalendarTemp.clone();
					endDateDlg.updateDate(endCalendar.get(Calendar.YEAR), endCalendar.get(Calendar.MONTH),
							endCalendar.get(Calendar.DATE));
					endTimeDlg.updateTime(endCalendar.get(Calendar.HOUR_OF_DAY), endCalendar.get(Calendar.MINUTE));
					tvEndTime.setText(convertTime(endCalendar));
				}
			});
		}
	}

}
