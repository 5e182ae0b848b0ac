/*
 * Shows a vehicle check report passed in through the intent, and lets the user clear fault codes
 * or run the check again. onCreate reads the TestReportEntry extra, initDatas parses its three
 * JSON lists, and setTestReport renders the score animation, the maintenance notice, the part and
 * item lists and the drawer. Each onResume requests live mileage and fuel values over HTTP, and
 * their listener fills the mileage, oil-life and consumption views. The clean button's current
 * text picks the path: the fault-code path is an ignition check over the socket, then a confirm
 * dialog, then the clear command tracked by an event listener; the re-check path fetches a new
 * report over HTTP and renders it again.
 */
package com.velsabex.c1952d.chery.ui;

import android.animation.ValueAnimator;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velsabex.c1952d.chery.BaseApplication;
import com.velsabex.c1952d.chery.R;
import com.velsabex.c1952d.chery.entry.AccountEntry;
import com.velsabex.c1952d.chery.entry.CarRtsStatusEntry;
import com.velsabex.c1952d.chery.entry.TestReportEntry;
import com.velsabex.c1952d.chery.entry.TestReportEstimateEntry;
import com.velsabex.c1952d.chery.entry.TestReportPartListEntry;
import com.velsabex.c1952d.chery.logic.manager.AccountManager;
import com.velsabex.c1952d.chery.logic.manager.EquipManager;
import com.velsabex.c1952d.chery.logic.manager.ProtocolManager;
import com.velsabex.c1952d.chery.ui.common.TemplateActivity;
import com.velsabex.c1952d.chery.ui.wedget.titlebar.BackItem;
import com.velsabex.c1952d.chery.ui.wedget.titlebar.TitleBar;
import com.velsabex.c1952d.chery.utils.Logger;
import com.velsabex.protocol.event.EventListener;
import com.velsabex.protocol.event.EventManager;
import com.velsabex.protocol.http.ActionListener;
import com.velsabex.protocol.http.HttpAction;
import com.velsabex.protocol.http.client.HttpMethodType;
import com.velsabex.protocol.socket.SocketAction;
import com.velsabex.protocol.socket.SocketActionListener;
import com.velsabex.protocol.socket.client.constant.CommandType;
import com.velsabex.protocol.socket.client.constant.ParamsKeyConstant;
import com.velsabex.protocol.socket.client.constant.SocketType;
import com.velsabex.protocol.utils.ConvertUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 车况检测报告
 */
public class TestReportActivity extends TemplateActivity {

    /**
     * Managers are looked up in onCreate and used by every request method; equipManager must hold
     * a working equipment for the report, status and clear requests to read its carNum and
     * equipId.
     */
    private ProtocolManager protocolManager;
    private AccountManager accountManager;
    private EquipManager equipManager;
    private EventManager eventManager;
    /**
     * Milliseconds of score animation per 5 points; setScore multiplies it by score / 5.
     */
    private final int ANIM_INTERVAL = 200;
    /**
     * Comma-separated keys sent as the "analogs" parameter; carRtsStatusActionListener switches on
     * these same four keys.
     */
    private final static String PARAMS = "0004,0024,0008,0028";//总里程 ， 机油剩余寿命 ， 单次油耗 ， 单次里程
    /**
     * Filled only when the live-status response arrives; until then it is empty, so setTestReport
     * hides the maintenance notice.
     */
    private String maintenanceRemainingMileage = "";//机油剩余寿命 ，保养剩余里程
    /**
     * Built once on the first resume and reused; only the "cnum" parameter is replaced on later
     * calls.
     */
    private HttpAction carRtsStatusHttpAction;
    /**
     * Parsed from the report's errorCodeJson; only entries whose isWarn is "1" count as faults to
     * clear.
     */
    private List<TestReportEstimateEntry> errorCodeList = null;
	/**
	 * Rebuilt from errorCodeList by both setTestReport and beginCleanCode, so it always reflects
	 * the current report, not earlier clears.
	 */
	private List<String> ecuids = new ArrayList<>();
    /**
     * Array copy of ecuids sent as KEY_CTRL with the clear command; it stays empty until a clear
     * is started.
     */
    private String[] faultedEcuIds = new String[0];

    /**
     * Spare parts from partListJson, rendered as one "-name" line each.
     */
    private List<TestReportPartListEntry> partList = null;

    /**
     * Check items from itemListJson, rendered in the same dash-line format as partList.
     */
    private List<TestReportPartListEntry> itemList = null;

	/**
	 * Current report; replaced by the response of a re-check in testReportListener.
	 */
	private TestReportEntry mTestReportEntry = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_template_2,
				R.layout.activity_testreport);
		mTitleBar.setTitle("检测报告");
		mTitleBar.addItem(new BackItem(this), TitleBar.SIDE_TYPE.LEFT);
		protocolManager = (ProtocolManager) getManager(ProtocolManager.class);
		accountManager = (AccountManager) getManager(AccountManager.class);
		equipManager = (EquipManager) getManager(EquipManager.class);
		eventManager = EventManager.getEventManager(this);

		// Falls back to an empty entry when the extra is missing, so initDatas and setTestReport
		// never dereference null; with no JSON, Gson yields null lists and those sections are
		// hidden.
		mTestReportEntry = (TestReportEntry)getIntent().getSerializableExtra("TestReportEntry");
		if (mTestReportEntry == null) {
			mTestReportEntry = new TestReportEntry();
		}

		// Drawer listeners are attached before the report is rendered, because setTestReport may
		// hide the drawer and its bottom view straight away.
		initViews();
		initDatas();
	}

	private void initViews() {
		// The handle icon starts in its closed image, matching a drawer that starts closed.
		SlidingDrawer slidingDrawer = ((SlidingDrawer) findViewById(R.id.sliding));
		((ImageView) findViewById(R.id.imageViewIcon))
				.setImageResource(R.drawable.ic_handler_close);
		// Opening the drawer swaps the handle icon and reveals vw_sv_bottom; the close listener
		// below reverses both.
		slidingDrawer
				.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {

					@Override
					public void onDrawerOpened() {
						((ImageView) findViewById(R.id.imageViewIcon))
								.setImageResource(R.drawable.ic_handler_open);
						findViewById(R.id.vw_sv_bottom).setVisibility(
								View.VISIBLE);
					}
				});
		slidingDrawer
				.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {

					@Override
					public void onDrawerClosed() {
						((ImageView) findViewById(R.id.imageViewIcon))
								.setImageResource(R.drawable.ic_handler_close);
						findViewById(R.id.vw_sv_bottom).setVisibility(
								View.GONE);
					}
				});
	}

	private void initDatas(){
		// Also reached from testReportListener after a re-check, which re-renders the whole page
		// from mTestReportEntry.
		if (mTestReportEntry != null) {
            Gson gson=new Gson();
			// A TypeToken supplies the generic List type to Gson; a null JSON string gives a null
			// list, which setTestReport treats like an empty one.
			partList=gson.fromJson(mTestReportEntry.partListJson, new TypeToken<List<TestReportPartListEntry>>(){}.getType());
			itemList=gson.fromJson(mTestReportEntry.itemListJson, new TypeToken<List<TestReportPartListEntry>>(){}.getType());
			errorCodeList=gson.fromJson(mTestReportEntry.errorCodeJson, new TypeToken<List<TestReportEstimateEntry>>(){}.getType());
			setTestReport();
		}
	}

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so mileage and oil values refresh when the user returns; it is
        // skipped when no equipment is selected.
        if(equipManager.getWorkingEquip() != null){
            submitCarRtsStatusHttp(equipManager.getWorkingEquip().carNum);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Makes the loading dialog cancelable again, since the clear flow may have locked it.
        if(loadingDialog != null){
            loadingDialog.setCancelable(true);
        }
        // Both socket listeners are unregistered so replies that arrive after the activity is gone
        // are not delivered to its views.
        eventManager.removeEvent(getOptimizeCarActionListener);
        eventManager.removeEvent(carStatusSocketActionListener);
    }

    private void setScore(int score){
        // Example: score 85 gives count 17, so the number counts from 0 to 85 over 17 × 200 = 3400
        // ms.
        int count=score/5;
        ValueAnimator anim=ValueAnimator.ofInt(0, score);
        anim.setDuration(count * ANIM_INTERVAL);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ((TextView)findViewById(R.id.tv_car_test_report_circle)).setText(animation.getAnimatedValue().toString());
            }
        });
        anim.start();

        // One-shot frame animation set on the circle image and started next to the number
        // animation.
        AnimationDrawable drawable=new AnimationDrawable();
        drawable.setOneShot(true);
        for (int i=0;i<count;i++){
        }
        ((ImageView)findViewById(R.id.iv_car_test_report_circle)).setImageDrawable(drawable);
        drawable.start();
    }
	
	 /**
     * 设置检测报告
     */
    private void setTestReport() {
       int score;
        // A missing, empty or below-40 score is shown as 40; for example "25" shows 40 and "87"
        // shows 87.
        if(mTestReportEntry.scores == null || "".equals(mTestReportEntry.scores) || Integer.parseInt(mTestReportEntry.scores) < 40){
            score = 40;
        }else{
            score = Integer.parseInt(mTestReportEntry.scores);
        }
        setScore(score);
        // The notice appears only when remaining mileage is 200 or less; for example "150" shows
        // it with the value in red, and "350" hides it.
        if(maintenanceRemainingMileage == null || "".equals(maintenanceRemainingMileage)){
        	findViewById(R.id.ll_checkup_mainmile).setVisibility(View.GONE);
        }else{
        	if( Double.valueOf(maintenanceRemainingMileage) > 200){
        		findViewById(R.id.ll_checkup_mainmile).setVisibility(View.GONE);
        	}else{
        		findViewById(R.id.ll_checkup_mainmile).setVisibility(View.VISIBLE);
        		 String mileage = "您的爱车距离下次保养还有<font color='red'>" + maintenanceRemainingMileage + "</font>公里，<br>建议您提前预约4S店，进行车辆保养!";
        	        ((TextView)findViewById(R.id.tv_mainmile)).setText(Html.fromHtml(mileage));
        	}
        }
        
        // Parts are joined as "-name" lines, with a newline after each entry except the last; for
        // A, B and C the text is "-A\n-B\n-C", because the 1-based counter i is below the size j
        // for every entry but the last.
        if(partList == null || partList.size() <= 0){
            findViewById(R.id.ll_checkup_sparecheck).setVisibility(View.GONE);
        }else{
            findViewById(R.id.ll_checkup_sparecheck).setVisibility(View.VISIBLE);
            findViewById(R.id.tv_sparecheck).setVisibility(View.VISIBLE);
            int i = 1;
            String parts = "";
            final int j = partList.size();
            for (TestReportPartListEntry it: partList){
                if( i < j){
                	parts += ("-" + it.name + "\n");
                }else{
                	parts += ("-" + it.name);
                }
                i++;
            }
            ((TextView)findViewById(R.id.tv_sparecheck)).setText(parts);
        }
        // Check items use the same dash-line join as the parts above.
        if(itemList == null || itemList.size() <= 0){
            findViewById(R.id.ll_checkup_checkitems).setVisibility(View.GONE);
        }else{
            findViewById(R.id.ll_checkup_checkitems).setVisibility(View.VISIBLE);
         
            String parts = "";
            int i = 1;
            final int j = itemList.size();
            for (TestReportPartListEntry it: itemList){
                if( i < j){
                	parts += ("-" + it.name + "\n");
                }else{
                	parts += ("-" + it.name);
                }
                i++;
            }
            ((TextView)findViewById(R.id.tv_checkitems)).setText(parts);
        }

        // Any score other than exactly 100, including a missing one, keeps the drawer visible. At
        // 100 the drawer shows only if some error code has isWarn "1", and the good-condition
        // toast is always shown.
        if (mTestReportEntry.scores == null || "".equals(mTestReportEntry.scores)
                || Integer.parseInt(mTestReportEntry.scores) !=  100){
            findViewById(R.id.sliding).setVisibility(View.VISIBLE);
        }
        else{
        	if (errorCodeList != null && errorCodeList.size() >= 1) {
        		ecuids.clear(); // 只看本次报告的故障，清码时加入的不算
        		for (TestReportEstimateEntry it : errorCodeList) {
        			String isWarn = it.isWarn;
        			if ("1".equals(isWarn)) {
        				String ecuid = it.ecuid;
        				ecuids.add(ecuid);
        			}
        		}
        		if (ecuids.size() <= 0) {
        			findViewById(R.id.sliding).setVisibility(View.GONE);
        			findViewById(R.id.vw_sv_bottom).setVisibility(View.GONE);
        		}else{
        			findViewById(R.id.sliding).setVisibility(View.VISIBLE);
        		}
        	}else{
        		findViewById(R.id.sliding).setVisibility(View.GONE);
        		findViewById(R.id.vw_sv_bottom).setVisibility(View.GONE);
        	}
        	showToast("您当前车况良好，请继续保持");
        }
    }
    
    /**
     * 一键清理故障码
     */
    private void beginCleanCode(){
    	// With no error list the user is told there is no fault; with a list but no warned entries
    	// the user is told the code list is empty, and nothing is sent.
    	if (errorCodeList != null && errorCodeList.size() >= 1) {
    		ecuids.clear();
    		for (TestReportEstimateEntry it : errorCodeList) {
    			String isWarn = it.isWarn;
    			if ("1".equals(isWarn)) {
    				String ecuid = it.ecuid;
    				ecuids.add(ecuid);
    			}
    		}
    		if (ecuids.size() != 0) {
    			// Warned ECU ids are copied into an array because the clear command takes them as
    			// the KEY_CTRL parameter.
    			faultedEcuIds = new String[ecuids.size()];
    			for (int i = 0; i < ecuids.size(); i++) {
    				faultedEcuIds[i] = ecuids.get(i);
    			}
    			//禁用按钮
    			findViewById(R.id.bt_onekey_clean).setBackgroundResource(R.drawable.btn_black_long_disable);
    			findViewById(R.id.bt_onekey_clean).setClickable(false);
    			((Button)findViewById(R.id.bt_onekey_clean)).setText("车辆故障码清理中...");

    			// The account uuid goes with the command, so an account entry must already be
    			// loaded.
    			AccountEntry accountEntry = accountManager.getAccountEntry();
    			//故障码清理
    			SocketAction getOptimizeCar = new SocketAction(this, CommandType.FAULT_CODE_CLEAR, SocketType.PLATFORM_SOCKET);
    			getOptimizeCar.addParam(ParamsKeyConstant.KEY_EQUIP_ID, equipManager.getWorkingEquip().equipId);
    			getOptimizeCar.addParam(ParamsKeyConstant.KEY_CTRL,faultedEcuIds);
    			getOptimizeCar.addParam(ParamsKeyConstant.KEY_UUID, accountEntry.uuid);
    			// The 300000 ms timeout is five minutes, matching the duration given in the
    			// confirm dialog of processStatus.
    			getOptimizeCar.setTimeout(300000L);
    			// The listener is registered under the FAULT_CODE_CLEAR value before the command
    			// is submitted, so progress events that follow reach getOptimizeCarActionListener.
    			EventManager.getEventManager(this).addEventListener(CommandType.FAULT_CODE_CLEAR.getValue(), getOptimizeCarActionListener);
    			protocolManager.submit(getOptimizeCar);
    			//设置一秒后出现等待框
    			new Handler().postDelayed(new Runnable() {
    				@Override
    				public void run() {
    					showLoading("正在清码，请耐心等待");
    					if (loadingDialog != null) {
    						// Made non-cancelable during the clear; the success and failure
    						// handlers and onDestroy make it cancelable again.
    						loadingDialog.setCancelable(false);

						}
    				}
    			}, 1000L);
    		}else{
    			showToast("故障码为空");
    		}
    	}else{
    		showToast("您的车没有故障可处理");
    	}

    }

    private void beginCheckCar() {
        // The loading dialog is dismissed by testReportListener on both success and failure.
        showLoading("正在准备体检...");
        carTestReport();
    }

    private void carTestReport() {
        HttpAction testReportAction = new HttpAction(HttpMethodType.GET_CARTESTREPORT);
        // The report is requested for the working equipment's car number.
        testReportAction.putParam("cnum", equipManager.getWorkingEquip().carNum);
        testReportAction.setActionListener(testReportListener);
        protocolManager.submit(testReportAction);
    }

    /**
     * Dispatch depends on the button's current text. "一键清码" starts the ignition check that leads
     * to clearing, and "再次检测" fetches a new report. Any other text, such as the in-progress label,
     * does nothing.
     */
    public void cleanCodeClick (View v){
    	switch (v.getId()) {
    	case R.id.bt_onekey_clean://一键清码或再次检测
    		if("一键清码".equals(((Button)findViewById(R.id.bt_onekey_clean)).getText().toString())){
                showLoading("车辆状态检测中");
                checkCarStatus();
            }else if("再次检测".equals(((Button)findViewById(R.id.bt_onekey_clean)).getText().toString())) {
                beginCheckCar();
            }
    		break;
    	}	
    }

    private void checkCarStatus() {
        AccountEntry accountEntry = accountManager.getAccountEntry();
        // Built with the application context rather than this activity.
        SocketAction action = new SocketAction(
                BaseApplication.getApplication(),
                CommandType.CAR_STATUS_REQUEST, SocketType.PLATFORM_SOCKET);
        // Seven status ids are requested, but the reply handler reads only IGNITE_STATUS.
        List<String> idsList = new ArrayList<>();
        idsList.add(ParamsKeyConstant.DOOR_STATUS);
        idsList.add(ParamsKeyConstant.DOOR_LOCK_STATUS);
        idsList.add(ParamsKeyConstant.WINDOWS_STATUS);
        idsList.add(ParamsKeyConstant.TRUNK_STATUS);
        idsList.add(ParamsKeyConstant.IGNITE_STATUS);
        idsList.add(ParamsKeyConstant.LOCK_STATUS);
        idsList.add(ParamsKeyConstant.CTRL_PWD_STATUS);
        action.addParam(ParamsKeyConstant.KEY_USER_NAME, accountEntry.userName);
        action.addParam(ParamsKeyConstant.KEY_EQUIP_ID, equipManager.getWorkingEquip().equipId);
        action.addParam(ParamsKeyConstant.KEY_CAR_NUM, equipManager.getWorkingEquip().carNum);
        action.addParam(ParamsKeyConstant.KEY_CAR_STATUS_REQ_LIST, idsList);
        action.addParam(ParamsKeyConstant.KEY_UUID, accountEntry.uuid);
        // Removing before adding keeps repeated taps from registering the listener more than once.
        eventManager.removeEvent(carStatusSocketActionListener);
        eventManager.addEventListener(CommandType.CAR_STATUS_REQUEST.getValue(), carStatusSocketActionListener);
        protocolManager.submit(action);
    }

    /**
     * 提交获取实时工况数据
     */
    private void submitCarRtsStatusHttp(String carNum){
        /**获取车里程数、保养里程、单次油耗、单次里程*/
        if(carRtsStatusHttpAction == null) {
            carRtsStatusHttpAction = new HttpAction(HttpMethodType.GET_RTS_STATUS);
            carRtsStatusHttpAction.putParam("analogs", PARAMS);
            carRtsStatusHttpAction.setActionListener(carRtsStatusActionListener);
        }
        // Set on every call, so the reused action always targets the car passed in.
        carRtsStatusHttpAction.putParam("cnum", carNum);
        protocolManager.submit(carRtsStatusHttpAction);
    }


    private ActionListener<TestReportEntry> testReportListener = new ActionListener<TestReportEntry>() {
        @Override
        public void onSuccess(TestReportEntry testReportEntry) {
            dismissLoading();
            if (testReportEntry != null) {
                // The response is stamped with the current car number and the current time before
                // its JSON fields are parsed.
                testReportEntry.cnum = equipManager.getWorkingEquip().carNum;
                testReportEntry.testTime = System.currentTimeMillis();
                testReportEntry.parsePartJson();
                testReportEntry.parseItemJson();
                testReportEntry.parseErrorCodeJson();
				// A null response keeps the previous report, but initDatas below still re-renders
				// it.
				mTestReportEntry = testReportEntry;
            }
            initDatas();
            // The button is reset to the "一键清码" text and made clickable, so the next tap starts
            // the clear path again.
            findViewById(R.id.bt_onekey_clean).setBackgroundResource(R.drawable.ic_btn_onekey_clean);
            findViewById(R.id.bt_onekey_clean).setClickable(true);
            ((Button)findViewById(R.id.bt_onekey_clean)).setText("一键清码");
        }

        @Override
        public void onFailure(int resultCode, String error) {
        	dismissLoading();
            showToast("获取车辆体检数据失败");
        }
    };

    private SocketActionListener carStatusSocketActionListener = new SocketActionListener() {
        @Override
        public void onSuccess(CommandType commandType, Map<String, Object> map) {
            if (map != null) {
                if (map.containsKey(ParamsKeyConstant.KEY_CAR_STATUS_REQ_LIST)) {
                    try {
                        // Each entry is a "KEY_value" string: it is split on "_", the key is
                        // upper-cased, and the value part is converted by
                        // ConvertUtils.hexStringToHexNum into the map.
                        JSONArray statusList = (JSONArray) map.get(ParamsKeyConstant.KEY_CAR_STATUS_REQ_LIST);
                        Map<String, Long> carStatusMap = new HashMap<String, Long>();
                        if (statusList != null && statusList.length() > 0) {
                            String[] statusValue = null;
                            for (int i = 0, size = statusList.length(); i < size; i++) {
                                statusValue = statusList.getString(i).split("_");
                                carStatusMap.put(statusValue[0].toUpperCase(), ConvertUtils.hexStringToHexNum(statusValue[1]));
                            }
                        }
                        // Ignition counts as on only when the IGNITE_STATUS value equals 1; a
                        // missing entry or any other value means off.
                        boolean isTheIgnition = false;
                        for (Map.Entry<String, Long> item : carStatusMap.entrySet()) {
                            if(ParamsKeyConstant.IGNITE_STATUS.equals(item.getKey())){
                                if (item.getValue() == 1) {//点火
                                    isTheIgnition = true;
                                }else{
                                    isTheIgnition = false;
                                }
                                break;
                            }
                        }
                        // processStatus closes the "vehicle status checking" dialog opened in
                        // cleanCodeClick, then either asks for confirmation or reports that the
                        // engine is off.
                        processStatus(isTheIgnition);
                    } catch (JSONException e) {
                        Logger.e(e);
                    }
                }
            }

        }

        @Override
        public void onFailed(int errCode, int errorCount, String msg) {
            dismissLoading();
            // An empty error message falls back to the ignition-query timeout text.
            String tips = TextUtils.isEmpty(msg) ? "查询车辆点火状态超时，清码失败!" : msg;
            showToast(tips);

        }
    };


    private ActionListener<ArrayList<CarRtsStatusEntry>> carRtsStatusActionListener = new ActionListener<ArrayList<CarRtsStatusEntry>>() {
        @Override
        public void onSuccess(ArrayList<CarRtsStatusEntry> carRtsStatusEntries) {
            com.velsabex.protocol.utils.Logger.d("carRtsStatusActionListener-->onSuccess");
            // Fuel used and trip mileage are collected across all entries in any order, and the
            // consumption figure is computed only after the loop, when both are present.
            String fuelConsumed = null,mileage = null;
            if (carRtsStatusEntries != null) {
                String value = null,key = null;
                for (CarRtsStatusEntry mEntry : carRtsStatusEntries) {
                    value = mEntry.value;
                    key = mEntry.key;
                    if (key.equals("0004")) {//总里程
                        totalDistance(value);
                    } else if (key.equals("0024")) {//机油剩余寿命
                        maintenanceRemainaining(value);
                    } else if (key.equals("0008")) {
                        ((TextView) findViewById(R.id.tv_car_test_report_last_oil)).setText(value+"L");
                        fuelConsumed = value;//单次油耗
                    } else if (key.equals("0028")) {
                        mileage = value;//单次里程
                    }
                }
                if(!TextUtils.isEmpty(fuelConsumed) && !TextUtils.isEmpty(mileage)) {
                    oilMileage(fuelConsumed,mileage);
                }
            }
        }

        @Override
        public void onFailure(int resultCode, String error) {
            com.velsabex.protocol.utils.Logger.d("carRtsStatusActionListener-->onFailure."+error);
            showToast(error);
        }

    };

	/**
	 * @param value 机油剩余寿命
	 */
	private void maintenanceRemainaining(String value) {
		((TextView) findViewById(R.id.tv_car_test_report_shengyubaoyanglicheng)).setText(value + "km");
		// Stored so that a later setTestReport, for example after a re-check, applies the same 200
		// threshold to this value.
		maintenanceRemainingMileage = value;
		if (maintenanceRemainingMileage == null || "".equals(maintenanceRemainingMileage)) {
			findViewById(R.id.ll_checkup_mainmile).setVisibility(View.GONE);
		} else {
			// A value that does not parse as a number leaves the notice's visibility unchanged,
			// because the exception is swallowed.
			try {
				if (Double.valueOf(maintenanceRemainingMileage) > 200) {
					findViewById(R.id.ll_checkup_mainmile).setVisibility(View.GONE);
				} else {
					findViewById(R.id.ll_checkup_mainmile).setVisibility(View.VISIBLE);
					String mileage = "您的爱车距离下次保养还有<font color='red'>" + maintenanceRemainingMileage + "</font>公里，<br>建议您提前预约4S店，进行车辆保养!";
					((TextView) findViewById(R.id.tv_mainmile)).setText(Html.fromHtml(mileage));
				}
			} catch (Exception e) {
			}
		}
	}
   /**
     * @param value 总里程
     */
    private void totalDistance(String value) {
        String mileage ="--";
        try {
           // The raw value is divided by 1000 and printed with Double's toString; for example
           // "123456" becomes "123.456km", and text that does not parse stays "--km".
           mileage = ((Double.valueOf(value) ) / 1000)+"";
        } catch (NumberFormatException e) {
        }
        ((TextView) findViewById(R.id.tv_car_test_report_all_mileage)).setText(mileage + "km");
    }

    /**
     * @param fuelConsumed 单次油耗
     * @param mileage 单次里程
     */
    private void oilMileage(String fuelConsumed,String mileage) {
        String oilConsume = "--";
        try {
            // Consumption is fuel ÷ (mileage ÷ 100), formatted with one decimal; for example fuel
            // "6" and mileage "80" give 6 ÷ 0.8 = 7.5, shown as "7.5L/100km".
            oilConsume = new DecimalFormat("#.0").format((Double.valueOf(fuelConsumed) /( Double.valueOf(mileage) / 100)))+"L/100km";
        } catch (NumberFormatException e) {
        }
        ((TextView) findViewById(R.id.tv_car_test_report_oil_consume)).setText(oilConsume);
    }



    private EventListener getOptimizeCarActionListener = new EventListener() {
        @Override
        public void onEvent(Map<String, Object> map) {
            // Code 1 is passed to onSuccess only when the "action" string matches a CommandType
            // value, and an unmatched action is ignored. Any other code goes to onFailed with the
            // message.
            int code = (Integer)map.get(ParamsKeyConstant.KEY_CODE);
            if(code==1){//收到控车返回
                String action = (String)map.get("action");
                for(CommandType type:CommandType.values()){
                    if(type.getValue().equals(action)){
                        onSuccess(type, map);
                        break;
                    }
                }
            }else{
                onFailed((Integer)map.get(ParamsKeyConstant.KEY_CODE), (String)map.get(ParamsKeyConstant.KEY_MSG));
            }
        }

        public void onSuccess(CommandType type, Map<String, Object> map){
            // Status 5 keeps the button disabled with a "starting to clear" label and waits for
            // later events. Statuses 6, 7 and 4 end the flow, and any other value is ignored.
            int result  = (Integer)map.get(ParamsKeyConstant.KEY_OPTIMIZE_STATUS);
            if(result==5){
                findViewById(R.id.bt_onekey_clean).setClickable(false);
                findViewById(R.id.bt_onekey_clean).setBackgroundResource(R.drawable.btn_black_long_disable);
                ((Button)findViewById(R.id.bt_onekey_clean)).setText("开始清除故障码...");
                return;
            }
            // Only this success path unregisters the listener before showing the "再次检测" label;
            // otherwise the listener is removed only in onDestroy.
            if (result == 6) {//优化结果  6 优化成功
                dismissLoading();
                findViewById(R.id.bt_onekey_clean).setClickable(true);
                ((Button)findViewById(R.id.bt_onekey_clean)).setText("再次检测");
                EventManager.getEventManager(TestReportActivity.this).removeEvent(getOptimizeCarActionListener);
                showToast("故障码清理成功");
                if(loadingDialog != null) {
                    loadingDialog.setCancelable(true);
                }
                return;
            }
            // An aborted clear re-enables the button with the normal background and switches it to
            // re-check.
            if( result == 7){//异常中止
                dismissLoading();
                findViewById(R.id.bt_onekey_clean).setClickable(true);
                findViewById(R.id.bt_onekey_clean).setBackgroundResource(R.drawable.btn_black_long);
                ((Button)findViewById(R.id.bt_onekey_clean)).setText("再次检测");
                showToast("故障码清理异常终止!");
                return;
            }
            // A failed clear is handled the same way as an abort, apart from the toast text.
            if( result == 4){//故障码清理失败
                dismissLoading();
                findViewById(R.id.bt_onekey_clean).setClickable(true);
                findViewById(R.id.bt_onekey_clean).setBackgroundResource(R.drawable.btn_black_long);
                ((Button)findViewById(R.id.bt_onekey_clean)).setText("再次检测");
                showToast("故障码清理失败!");
                return;
            }
            return;
        }


        // A failure or timeout code re-enables the button for a re-check; an empty message falls
        // back to the clear-timeout text.
        public void onFailed(int errCode, String msg) {
            dismissLoading();
            findViewById(R.id.bt_onekey_clean).setClickable(true);
            ((Button)findViewById(R.id.bt_onekey_clean)).setText("再次检测");
            String tips = TextUtils.isEmpty(msg) ? "故障码清理超时！" : msg;
            showToast(tips);
            if(loadingDialog != null) {
                loadingDialog.setCancelable(true);
            }
        }
    };

    private void processStatus(boolean isTheIgnition){
        // This closes the status-check dialog first. When the ignition is on, a confirm dialog is
        // shown with one click listener that starts beginCleanCode; when it is off, only a toast
        // explains that one-key clearing is unavailable.
        dismissLoading();
        if(isTheIgnition){
            showAlterDialog("", "清码过程需要约五分钟，期间无法进行其他操作", "确定", "取消", true, new View.OnClickListener[]{new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    beginCleanCode();
                }
            }});
        }else {
            showToast("车辆处于熄火状态，一键清码功能不可用");
        }
    }

}
