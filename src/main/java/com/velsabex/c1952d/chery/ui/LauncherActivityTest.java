/*
 * Provides a scratch activity for manual checks, built in code with four buttons and a text view.
 * "start" opens the contact picker, and onActivityResult fills the text view with the picked
 * contact's phone numbers. "finish" logs date comparisons and intervals made with DateUtils, and
 * "test" toasts the result of splitting a string built from a null. While the activity is resumed,
 * a runnable prints a counter every five seconds. The "stop" button or onPause ends that loop, and
 * onResume starts it again. Screen on/off broadcasts arrive through ReceiverScreenOnOff and are
 * printed in onScreenEvent.
 */
package com.velsabex.c1952d.chery.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velsabex.c1952d.chery.entry.DrivingSegmentEntry;
import com.velsabex.c1952d.chery.ui.common.BaseActivity;
import com.velsabex.c1952d.chery.utils.ReceiverScreenOnOff;
import com.velsabex.protocol.utils.DateUtils;
import com.velsabex.protocol.utils.Logger;

import java.util.Date;
import java.util.Map;

public class LauncherActivityTest extends BaseActivity implements ReceiverScreenOnOff.IReceiveScreenOnOff
{
    /**
     * Registered in onResume and unregistered in onDestroy; it reports events to onScreenEvent.
     */
    ReceiverScreenOnOff mReceiverScreenOnOff;

    /**
     * Polling period in milliseconds: 5 * 1000 = 5000.
     */
    int INTERVAL_REFRESH = 5 * 1000;
    private Handler drivingDataPostHandler;
    /**
     * Set by the "stop" button and by onPause, and cleared by startGetDriving(); the runnable
     * checks it after each run.
     */
    private boolean isPostStop = false;
    /**
     * Each run prints the counter and then posts itself again. If isPostStop is already true, the
     * callback it just posted is removed at once, so the loop ends after this run.
     */
    private Runnable drivingDataPostRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            getDrivingData();
            drivingDataPostHandler.postDelayed(this, INTERVAL_REFRESH);
            if (isPostStop)
                drivingDataPostHandler.removeCallbacks(this);
        }
    };

    int count = 0;

    /**
     * Prints and then increments the counter, so the first line shows "count:0".
     */
    private void getDrivingData()
    {
        System.out.println("count:" + count++);
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(getApplicationContext());
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        layout.setGravity(Gravity.CENTER);
        Button button = new Button(getApplicationContext());
        button.setText("start");
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Request code 0 is not checked in onActivityResult, which acts on any RESULT_OK.
                startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), 0);
            }
        });

        textView = new TextView(getApplicationContext());
        Button button2 = new Button(getApplicationContext());
        button2.setText("stop");
        // Only sets the flag; the loop stops at its next five-second tick.
        button2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                isPostStop = true;
            }
        });

        Button button3 = new Button(getApplicationContext());
        button3.setText("finish");
        button3.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The first future value is one hour after the start, and the second is one day,
                // 47 minutes and 27 seconds after the first.
                DrivingSegmentEntry historyEntry = new DrivingSegmentEntry();
                historyEntry.startTime = "2015-08-15 11:12:33";
                String future1 = "2015-08-15 12:12:33", future2 = "2015-08-16 13:00:00";
                Date start = DateUtils.getDateFromString(historyEntry.startTime, DateUtils.PATTERN_NORMAL);
                Date datFuture = DateUtils.getDateFromString(future1, DateUtils.PATTERN_NORMAL);
                Date datFuture2 = DateUtils.getDateFromString(future2, DateUtils.PATTERN_NORMAL);
                // The start is earlier than both future values, so both checks log "false".
                if (start.after(datFuture))
                    Logger.i(historyEntry.startTime + "after " + future1 + "---" + "true");
                else
                    Logger.i(historyEntry.startTime + "after " + future1 + "---" + "false");
                if (start.after(datFuture2))
                    Logger.i(historyEntry.startTime + "after " + future2 + "---" + "true");
                else
                    Logger.i(historyEntry.startTime + "after " + future2 + "---" + "false");
                // Interval between the start and the first future value: 3600000 ms, logged as
                // 3600 seconds.
                long jiange = datFuture.getTime() - start.getTime();
                Logger.i("datFuture2.getTime()：" + datFuture2.getTime() / 1000);
                Logger.i(String.format("datFuture：%s", DateUtils.getStringFromDate(datFuture, DateUtils.PATTERN_NORMAL)));
                Logger.i("start.getTime()：" + start.getTime() / 1000);
                Logger.i(String.format("start：%s", DateUtils.getStringFromDate(start, DateUtils.PATTERN_NORMAL)));
                Logger.i("间隔：" + (jiange / 1000));
                Logger.i("间隔2：" + ((datFuture2.getTime() - start.getTime()) / 1000));
                Logger.i("datFuture2：" + DateUtils.longToDateString(datFuture2.getTime(), DateUtils.PATTERN_NORMAL));
                // 3600 <= 60 * 60, so this logs true; the check includes the one-hour boundary.
                Logger.i("小于等于1小时---" + (jiange / 1000 <= 60 * 60));
                // Subtracts one day from the gap between the two future values: 47 min 27 s, which
                // is 2847000 ms.
                long jiange3 = datFuture2.getTime() - datFuture.getTime() - 1000 * 60 * 60 * 24;
                Logger.i("future间隔： " + jiange3);
                // Adds one hour to the start, so start2 should log the same seconds and date as
                // datFuture.
                Date start2 = TrajectoryActivity.getDateFutureByHour(start, 1);
                Logger.i("datFuture.getTime()：" + datFuture.getTime() / 1000);
                Logger.i("start2.getTime()：" + start2.getTime() / 1000);
                Logger.i("datFuture 转日期：" + DateUtils.longToDateString(datFuture.getTime(), DateUtils.PATTERN_NORMAL));
                Logger.i("start2转日期：" + DateUtils.longToDateString(start2.getTime(), DateUtils.PATTERN_NORMAL));


                // Shows the day text the entry gives for its start time.
                showToast(historyEntry.getDay());
            }
        });

        Button button4 = new Button(getApplicationContext());
        button4.setText("test");
        button4.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                testString();
            }
        });

        layout.addView(button);
        layout.addView(button2);
        layout.addView(button3);
        layout.addView(button4);
        layout.addView(textView);
        // Must exist before onResume posts the polling runnable.
        drivingDataPostHandler = new Handler();
        setContentView(layout);
        mReceiverScreenOnOff = new ReceiverScreenOnOff(this.getApplicationContext(), this);
    }

    @Override
    protected void onUserLeaveHint()
    {
        System.out.println("退到后台");
    }

    /**
     * Registers the screen receiver and starts the polling loop each time the activity comes to
     * the front.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        System.out.println("onResume");
        mReceiverScreenOnOff.register();
        startGetDriving();
    }

    /**
     * Clears the stop flag first, or the first run would cancel its own repost at once.
     */
    private void startGetDriving()
    {
        isPostStop = false;
        drivingDataPostHandler.post(drivingDataPostRunnable);
    }

    /**
     * Stops polling in two ways: the flag stops a run that is already executing, and
     * removeCallbacks drops any pending post.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        System.out.println("onPause");
        isPostStop = true;
        drivingDataPostHandler.removeCallbacks(drivingDataPostRunnable);
    }

    @Override
    protected void onDestroy()
    {
        mReceiverScreenOnOff.unRegister();
        super.onDestroy();
    }

    @Override
    public void onScreenEvent(String action)
    {
        // Screen-on and screen-off are printed as fixed messages; any other action is printed as
        // it is.
        if (action.equals(Intent.ACTION_SCREEN_ON))
            System.out.println("屏幕点亮");
        else if (action.equals(Intent.ACTION_SCREEN_OFF))
            System.out.println("屏幕关闭");
        else
            System.out.println(action);
    }

    TextView textView;
    Map<String, String> testMap;
    String usernumber;
    String username;

    /**
     * Handles a picked contact: the first query reads its display name and _ID from the returned
     * URI. The second query fetches the phone rows for that contact ID.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK)
        {
            // 获取联系人信息
            ContentResolver reContentResolverol = getContentResolver();
            Uri contactData = data.getData();
            // 查询联系人数据
            Cursor cursor = reContentResolverol.query(contactData, null, null, null, null);
            cursor.moveToFirst();
            // 获取联系人姓名
            username = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            // 查询联系人电话号码
            String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            // The selection uses a "?" placeholder, so the contact ID goes in as an argument and
            // not as part of the SQL text.
            Cursor phone = reContentResolverol.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                            new String[] { contactId }, null);
            // Each number found replaces the text view and shows a toast, so the last number stays
            // on screen. A contact with no number leaves the view as it was.
            if (phone.moveToFirst())
            do
            {
                usernumber = phone.getString(phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                textView.setText(usernumber + " (" + username + ")");
                showToast(usernumber);
            } while (phone.moveToNext());
            phone.close();
            cursor.close();

        }
    }

    /**
     * Joining a null String gives "null", so kk is "null-2-NUll" and splits into three parts. Both
     * the first and the third part lower-case to "null", so both toasts are shown.
     */
    private void testString(){
        String a = null, b = "2", c = "NUll";
        String kk = a + "-" + b + "-" + c;
        showToast(kk);
        String[] kkk = kk.split("-");
        if (kkk[0].toLowerCase().equals("null"))
        {
            showToast("第一个" + kkk[0]);
        }
        if (kkk[2].toLowerCase().equals("null"))
        {
            showToast("第三个" + kkk[2]);
        }
    }
}
