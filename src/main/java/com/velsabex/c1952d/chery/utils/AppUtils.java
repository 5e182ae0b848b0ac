/*
 * App-wide UI helpers: a single toast reused for every message, opening the dialer, and a dialog
 * that offers to call the service number.
 */
package com.velsabex.c1952d.chery.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.velsabex.c1952d.chery.BaseApplication;
import com.velsabex.c1952d.chery.R;
import com.velsabex.c1952d.chery.ui.common.BaseActivity;

public class AppUtils {

    private static Toast mToast;

    public static void showToastInfo(Context cxt, final String msg) {
        // Posting to the context's main looper lets callers on any thread show a toast. The one
        // static Toast is built from the application context and only has its text replaced, so a
        // new message updates a toast that is still showing rather than queuing another.
        Handler mHandler = new Handler(cxt.getMainLooper());
        mHandler.post(new Runnable() {
            public void run() {
                if (mToast == null) {
                    mToast = Toast.makeText(BaseApplication.getApplication(), "", Toast.LENGTH_SHORT);
                }
                mToast.setText(msg);

                mToast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, BaseApplication.getApplication().getResources().getDimensionPixelOffset(R.dimen.toast_marge_bottom));
                mToast.show();
            }
        });
    }

    public static void dial(Context context, String tel) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel));
        context.startActivity(intent);
    }

    public static void contactService(final Context context, String serviceNum) {
        // The number that is shown and dialed comes from the about_us_service_num string resource;
        // serviceNum is only passed as the dialog's first argument. The context must be a
        // BaseActivity. The first listener dials and then dismisses the dialog; the second only
        // dismisses it.
        final String tel = context.getString(R.string.about_us_service_num);
        ((BaseActivity) context).showAlterDialog(serviceNum, "客服电话 "+tel, "拨打", "返回", new View.OnClickListener[]{new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dial(context, tel);
                ((BaseActivity) context).dismissAlterDialog();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity) context).dismissAlterDialog();
            }
        }
});
    }
}
