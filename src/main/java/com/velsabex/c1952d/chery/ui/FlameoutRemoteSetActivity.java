/*
 * Lets the user choose an ignition duration and a temperature on two NumberPickers and saves them
 * to the account through AccountManager. onCreate fetches the managers, builds and styles the
 * pickers, then loadSetting selects the values stored in the shared configuration under
 * "ignitionduration" and "temperature". Confirming needs the platform socket to be open; it sends
 * both values with setUserSettings and, only on success, writes them back to the configuration and
 * closes, while cancelling just closes. The temperature entry at index 0 is sent and stored as
 * "0".
 */
package com.velsabex.c1952d.chery.ui;

import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.velsabex.c1952d.chery.R;
import com.velsabex.c1952d.chery.logic.manager.AccountManager;
import com.velsabex.c1952d.chery.logic.manager.ConfigurationManager;
import com.velsabex.c1952d.chery.logic.manager.ProtocolManager;
import com.velsabex.c1952d.chery.ui.common.TemplateActivity;
import com.velsabex.protocol.socket.client.constant.SocketType;
import com.velsabex.protocol.thread.Callback;

import java.lang.reflect.Field;

/**
 * 远程熄火设置页面
 */


public class FlameoutRemoteSetActivity extends TemplateActivity {

    private NumberPicker timePicker;
    private NumberPicker tempPicker;

    /**
     * Filled in initViews with "1" to "30", so picker index i shows i + 1.
     */
    private String[] mTimeStrings = new String[30];
    /**
     * Index 0 means no temperature: modify turns it into "0", and loadSetting turns a stored "0"
     * or empty value back into index 0.
     */
    private String[] mTempStrings = {"无", "18", "19", "20", "21", "22", "23", "24", "25", "26"};

    private String mTime;
    private String mTemp;

    private ConfigurationManager configurationManager;
    private AccountManager accountManager;
    private ProtocolManager protocolManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature has to be requested before content is added, so this comes before
        // super.onCreate and setContentView.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_template_2, R.layout.activity_flameout_remote_set);

        // All three managers are needed before initViews and loadSetting, which read settings and
        // wire the buttons that use them.
        configurationManager = (ConfigurationManager) getManager(ConfigurationManager.class);
        accountManager = (AccountManager) getManager(AccountManager.class);
        protocolManager = (ProtocolManager) getManager(ProtocolManager.class);

        initViews();
        loadSetting();
    }

    private void initViews() {
        for (int i = 0; i < 30; i++) {
            // i + 1 is added first and then turned into a string, so i = 0 gives "1" and i = 29
            // gives "30".
            mTimeStrings[i] = i + 1 + "";
        }
        timePicker = (NumberPicker) this.findViewById(R.id.np_car_ignition_time);
        timePicker.setMinValue(0);
        timePicker.setMaxValue(mTimeStrings.length - 1);
        timePicker.setDisplayedValues(mTimeStrings);
        // Makes each picker's first child unfocusable.
        timePicker.getChildAt(0).setFocusable(false);

        tempPicker = (NumberPicker) this.findViewById(R.id.np_car_ignition_temp);
        tempPicker.setMinValue(0);
        tempPicker.setMaxValue(mTempStrings.length - 1);
        tempPicker.setDisplayedValues(mTempStrings);
        tempPicker.getChildAt(0).setFocusable(false);

        ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.divide_line));
        // Reflection replaces NumberPicker's private mSelectionDivider with a divide_line-coloured
        // drawable; only the temperature picker also gets white text.
        setNumberPickerField(timePicker, "mSelectionDivider", colorDrawable);
        setNumberPickerField(tempPicker, "mSelectionDivider", colorDrawable);
        setNumberPickerText(tempPicker, getResources().getColor(R.color.white));

        findViewById(R.id.btn_dlg_common_bottom_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the platform socket is closed, a toast is shown and nothing is sent or
                // saved.
                if (!protocolManager.isOpen(SocketType.PLATFORM_SOCKET)) {
                    showToast(FlameoutRemoteSetActivity.this.getString(R.string.hint_service_outline));
                    return;
                }
                modify();
            }
        });
        findViewById(R.id.btn_dlg_common_bottom_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlameoutRemoteSetActivity.this.finish();
            }
        });
    }

    private void loadSetting() {
        mTemp = configurationManager.getShareString("temperature", "");
        mTime = configurationManager.getShareString("ignitionduration", "");
        // The stored duration is matched against the display strings, e.g. "20" selects index 19;
        // a value with no match leaves the picker where it is.
        if (!TextUtils.isEmpty(mTime)) {
            for (int i = 0; i < mTimeStrings.length; i++) {
                if (mTime.equals(mTimeStrings[i])) {
                    timePicker.setValue(i);
                    break;
                }
            }
        } else {
            // With no stored duration, index 14 is selected, which shows "15".
            timePicker.setValue(14);
        }

        // Any other stored temperature is matched by text, e.g. "22" selects index 5; no match
        // leaves index 0.
        if (TextUtils.isEmpty(mTemp) || "0".equals(mTemp)) {
            tempPicker.setValue(0);
        } else {
            for (int i = 0; i < mTempStrings.length; i++) {
                if (mTemp.equals(mTempStrings[i])) {
                    tempPicker.setValue(i);
                    break;
                }
            }
        }
    }

    private void modify() {
        // Picker indexes map back to display strings, e.g. indexes 14 and 0 give "15" and "0".
        mTime = mTimeStrings[timePicker.getValue()];
        mTemp = mTempStrings[tempPicker.getValue()];
        if (mTemp.equals("无")) {
            mTemp = "0";
        }
        // The configuration is written only after the server reports success, so on error the old
        // stored values stay and the screen stays open.
        Callback<Void> callback = new Callback<Void>() {
            @Override
            protected void onSucceed(Void object) {
                configurationManager.putShareString("ignitionduration", mTime);
                configurationManager.putShareString("temperature", mTemp);
                finish();
            }

            @Override
            protected void onError(Object object) {
                // Shows the error text from the callback, or a fixed message when it is empty.
                String msg = (String) object;
                showToast(TextUtils.isEmpty(msg) ? "设置失败" : msg);
            }
        };
        // Both settings go in one call as key and value pairs, using the same keys loadSetting
        // reads.
        accountManager.setUserSettings(callback, "ignitionduration", mTime, "temperature", mTemp);
    }

    /**
     * Sets the colour on each EditText child and on the private mSelectorWheelPaint paint the
     * picker draws its wheel with; any reflection error is printed and the default colours stay.
     */
    private void setNumberPickerText(NumberPicker picker, int color) {
        final int count = picker.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = picker.getChildAt(i);
            if (child instanceof EditText) {
                try {
                    ((EditText) child).setTextColor(color);
                    Field selectorWheelPaintField = picker.getClass().getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintField.setAccessible(true);
                    Paint paint = (Paint) selectorWheelPaintField.get(picker);
                    paint.setColor(color);
                    picker.invalidate();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Looks for the named field among NumberPicker's declared fields and sets the first match;
     * with no match nothing changes, and access errors are only printed.
     */
    private void setNumberPickerField(NumberPicker picker, String fieldStr, Object value) {
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals(fieldStr)) {
                pf.setAccessible(true);
                try {
                    pf.set(picker, value);
                    picker.invalidate();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }

    }
}
