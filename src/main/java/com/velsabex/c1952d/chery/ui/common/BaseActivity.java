/*
 * Base activity that registers itself with the application and tracks whether it is in the
 * foreground. It sends loading, custom-view and alert dialogs through one dialog queue held in a
 * static field, so every activity of this type shares it. Each show call builds a DialogDataEntry
 * and drops it if an equal entry is already queued. Otherwise it starts the entry through
 * startDialog, or it checks through makeSureFirstDialogShow that the head is really on screen;
 * each dialog's dismiss listener then removes the queue head and starts the next. Loading dialogs
 * close after a one-minute timer, loading text and toasts asked for while paused are replayed in
 * onResume, and the redirect helpers ignore a repeat of the same target.
 */
package com.velsabex.c1952d.chery.ui.common;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;

import com.velsabex.c1952d.chery.BaseApplication;
import com.velsabex.c1952d.chery.R;
import com.velsabex.c1952d.chery.database.BaseDB;
import com.velsabex.c1952d.chery.database.DatabaseHelper;
import com.velsabex.c1952d.chery.entry.DialogDataEntry;
import com.velsabex.c1952d.chery.enums.DialogKind;
import com.velsabex.c1952d.chery.logic.manager.AccountManager;
import com.velsabex.c1952d.chery.logic.manager.BaseManager;
import com.velsabex.c1952d.chery.logic.manager.ManagerFactory;
import com.velsabex.c1952d.chery.logic.manager.ProtocolManager;
import com.velsabex.c1952d.chery.ui.views.IOSStyleProgressDialog;
import com.velsabex.c1952d.chery.ui.wedget.dialog.AlertDialog;
import com.velsabex.c1952d.chery.ui.wedget.dialog.ViewDialog;
import com.velsabex.c1952d.chery.utils.AppUtils;
import com.velsabex.c1952d.chery.utils.Logger;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * app基础activity类
 */
public abstract class BaseActivity extends FragmentActivity {

    /**
     * One loading dialog per activity, created lazily by showLoading while resumed and reused
     * afterwards; its message is also read by the timeout check.
     */
    protected IOSStyleProgressDialog loadingDialog = null;
    /**
     * Timeout in milliseconds (60000, one minute) after which a loading dialog still showing the
     * same message is closed.
     */
    private static final int LOADING_TIME_OUT = 1000 * 60;

    // 当前界面是否处于前台
    protected boolean isResumed = false;
    private ViewDialog mViewDialog;
    // 最近一次跳转的目标Activity类名
    protected String redirectClass;
    // 待显示的加载文字
    protected String loadingStr;
    /**
     * Handler bound to the Looper of the thread that constructs the activity; it runs the delayed
     * iOS-toast dismissal kept in mRunnable, which showLoading removes.
     */
    private Handler mHandler = new Handler();
    private Runnable mRunnable;
    /**
     * 弹出对话框
     */
    protected AlertDialog mAlertDialog;
    //是否结束
    private boolean isFinish;
    //对话框队列
    protected static LinkedList dialogQueue;

    private Timer loadingTimer;
    private TimerTask dismissLoadingTimerTask;
    /**
     * Message of the loading dialog the current timer was started for; dismissLoadingTimer closes
     * the dialog only while it still shows this text.
     */
    private String currentLoadingStr = "";
    
    public BaseApplication mApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset here because finish() and onBackPressed() set it to true.
        isFinish = false;
        /**
         * 加入队列
         */
        mApp = BaseApplication.getApplication();
        // Registered with the application here and removed again in finish().
        mApp.addActivity(this);

        // The queue is static, so only the first activity created allocates it and later ones
        // reuse the same list.
        if (dialogQueue == null) {
            dialogQueue = new LinkedList();
        }

    }

    /**
     * 恢复意外销毁状态
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);

        // Restores the socket login after the activity is recreated. If a token or, failing that,
        // a user name is stored, the same account entry and credentials are handed to
        // ProtocolManager, with an empty second argument and "8" as the last.
        AccountManager accountManager = getManager(AccountManager.class);
        ProtocolManager protocolManager = getManager(ProtocolManager.class);
        if (!TextUtils.isEmpty(accountManager.getToken())) {
            protocolManager.setSocketAccountEntry(accountManager.getAccountEntry());
            protocolManager.setLoginUser(accountManager.getUserName(), "", accountManager.getToken(), "8");
        } else if (!TextUtils.isEmpty(accountManager.getUserName())) {
            protocolManager.setSocketAccountEntry(accountManager.getAccountEntry());
            protocolManager.setLoginUser(accountManager.getUserName(), "", accountManager.getToken(), "8");
        }
    }

    public boolean isFinish(){
        return isFinish;
    }

    /**
     * 从视图中移除当前activity
     */
    @Override
    public void finish() {

        // Requests registered by this context are removed from ProtocolManager before the activity
        // finishes; then the application's activity list forgets it.
        ProtocolManager pm = getManager(ProtocolManager.class);
        pm.removeByContextHash(this);

        super.finish();
        ((BaseApplication) getApplication()).removeActivity(this);
        isFinish = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        isFinish = true;
    }

    /**
     * 直接调用父类的finish
     */
    public void superFinish(){
        // Skips the ProtocolManager cleanup, the removal from the application's activity list and
        // the isFinish flag that finish() performs.
        super.finish();
    }

    /**
     * 显示数据加载界面 通常用于请求服务器时
     */
    public void showLoading() {
        showLoading("请稍候");
    }

    public void showLoading(String msg, boolean isCancelable) {

        // Cancels a pending iOS-toast dismissal so it cannot close the loading dialog shown now.
        mHandler.removeCallbacks(mRunnable);

        // Empty text does nothing. While paused the text stays in loadingStr and onResume calls
        // showLoading with it again; once the entry is queued, loadingStr is cleared so it is not
        // replayed.
        if (!TextUtils.isEmpty(msg)) {
            loadingStr = msg;
            try {
                if (isResumed) {
                    if (loadingDialog == null) {
                        loadingDialog = new IOSStyleProgressDialog(this);
                        loadingDialog.setCanceledOnTouchOutside(false);
                    }
                    loadingDialog.setCancelable(isCancelable);

                    DialogDataEntry dialogData = DialogDataEntry.buildLoad(msg);
                    // Loading entries go to the front of the queue, ahead of waiting alerts and
                    // custom views, which are appended at the back.
                    if (dialogQueue.isEmpty()) {
                        dialogQueue.addFirst(dialogData);
                        startDialog();
                    } else {
                        if (!checkQueueOldData(dialogData)) {
                            dialogQueue.addFirst(dialogData);
                        }
                        makeSureFirstDialogShow();
                    }
                    loadingStr = null;
                }
            } catch (Exception e) {
                Logger.e(e);
            }
        }
    }

    private void loadingRealDialog(String msg)
    {
    	// Does nothing if the loading dialog is already showing, so a second request neither
    	// changes its text nor restarts the timer.
    	if(loadingDialog != null){
    		if(!loadingDialog.isShowing())
    		{
    			loadingDialog.setMessage(msg);
    			loadingDialog.show();

    			loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
    				@Override
    				public void onDismiss(DialogInterface dialogInterface) {
    					removeCurrentDialog();
    					startDialog();
    				}
    			});

    			// Remembers the text this timer belongs to; after 60 seconds dismissLoadingTimer
    			// closes the dialog only if it still shows that text.
    			currentLoadingStr = msg;
    			startLoadingTimer();
    		}
    	}
    }

    /**
     * 超时关闭loading界面
     */
    private void startLoadingTimer(){

        // Any earlier timer and task are cancelled so only one timeout is pending at a time.
        if(loadingTimer != null ){
            loadingTimer.cancel();
            loadingTimer = null;
        }
        if(dismissLoadingTimerTask != null) {
            dismissLoadingTimerTask.cancel();
            dismissLoadingTimerTask = null;
        }

        dismissLoadingTimerTask = new TimerTask() {
            @Override
            public void run() {
                // The Timer thread cannot touch views, so the work is posted to the UI thread. The
                // identity check there skips a task that fired just before a newer
                // startLoadingTimer call replaced it.
                final TimerTask task = this;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (task == dismissLoadingTimerTask) {
                            dismissLoadingTimer();
                        }
                    }
                });
            }
        };
        loadingTimer = new Timer();
        loadingTimer.schedule(dismissLoadingTimerTask, LOADING_TIME_OUT);
    }

    /**
     * 判断当前dialog同时dismiss
     */
    private void dismissLoadingTimer(){

        // Runs on the UI thread. If the dialog now shows a different message, it belongs to a
        // newer request and stays open.
        if(loadingDialog != null && loadingDialog.isShowing() && loadingDialog.getMessage().equals(currentLoadingStr)){
            dismissLoading();
            currentLoadingStr = "";
        }

        // The timer is cleared whether or not the dialog was closed, so the next loadingRealDialog
        // starts a fresh one.
        if(loadingTimer != null ){
            loadingTimer.cancel();
            loadingTimer = null;
        }
        if(dismissLoadingTimerTask != null) {
            dismissLoadingTimerTask.cancel();
            dismissLoadingTimerTask = null;
        }


    }


    /**
     * 显示数据加载界面 通常用于请求服务器时
     *
     * @param msg
     */
    public void showLoading(String msg) {

        showLoading(msg, false);

    }

    /**
     * 隐藏数据加载界面
     */
    public void dismissLoading() {
        // Posted to the UI thread so it is safe to call from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
        });
        // Clearing loadingStr stops onResume from reopening a loading dialog requested while
        // paused.
        loadingStr = null;
    }

    /**
     * 显示iosToast
     * @param icon 资源文件
     * @param text 字符文字
     */
    public void showIosToast(int icon,String text){

        // The icon and text are applied only if the loading dialog is visible, but the dismissal
        // is scheduled either way.
        if(loadingDialog != null && loadingDialog.isShowing())
            loadingDialog.setIosToast(icon,text);

        mRunnable = new Runnable() {

            @Override
            public void run() {
                if(loadingDialog != null && loadingDialog.isShowing()){
                    loadingDialog.dismiss();
                    loadingDialog.cleanIosToast();
                }
            }
        };

        // After 1300 ms the dialog is dismissed and the toast content cleared, unless showLoading
        // removes this runnable first.
        mHandler.postDelayed(mRunnable,1300);
        loadingStr = null;
    }

    /**
     *  显示信息
     * @param text 显示的信息内容,
     */

    public void showToast(String text) {
        if (!TextUtils.isEmpty(text)) {
            // While paused only the latest text is kept in toastStr, and onResume shows it once.
            if (!isResumed) {
                toastStr = text;
            } else {
                AppUtils.showToastInfo(this, text);
                Logger.d(text);
            }
        }

    }

    private String toastStr;

    @Override
    protected void onPause() {
        isResumed = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
    	// Clearing redirectClass lets redirect open the same target again once the user is back on
    	// this screen.
    	redirectClass = null;
        super.onResume();
        isResumed = true;
        // Marks this activity as the application's current one each time it comes to the
        // foreground.
        BaseApplication.getApplication().setCurrentActivity(this);

        if(!TextUtils.isEmpty(loadingStr)){
            showLoading(loadingStr);
            loadingStr = null;
        }

        // Replays a toast requested while the activity was paused.
        if (!TextUtils.isEmpty(toastStr)) {
            String text = toastStr;
            toastStr = null;
            showToast(text);
        }

    }

    @Override
    protected void onDestroy() {
        // Stops a pending loading timeout so its task does not post work for a destroyed activity.
        if (loadingTimer != null) {
            loadingTimer.cancel();
            loadingTimer = null;
        }
        if (dismissLoadingTimerTask != null) {
            dismissLoadingTimerTask.cancel();
            dismissLoadingTimerTask = null;
        }
        super.onDestroy();
    }

    /**
     * 动态activity重定向
     *
     * @param ActiviyClass
     *            :跳转目标Activity类
     * @param args
     *            :传递给目标activity的参数（键值对）
     */
    public void redirect(Class<? extends Activity> ActiviyClass, Object... args) {
        // 同一目标重复跳转时忽略
        if (ActiviyClass.getName().equals(redirectClass)) {
            return;
        } else {
            redirectClass = ActiviyClass.getName();
        }
        // The args are read in pairs, the key as a String and the value as a Serializable, so the
        // count must be even: redirect(A.class, "id", 5, "name", "x") puts the extras id=5 and
        // name=x.
        Intent intent = new Intent(this, ActiviyClass);
        if (null != args) {
            int len = args.length;
            for (int i = 0; i < len; i += 2) {
                intent.putExtra((String) args[i], (Serializable) args[i + 1]);
            }
        }
        startActivity(intent);
    }

    /**
     * @param ActiviyClass : 跳转目标Activity类
     * @param args :传递给目标activity的参数（键值对）
     */
    public void redirectForResult(Class<? extends Activity> ActiviyClass, int requestCode, Object... args) {
        // Uses the same repeat guard as redirect. Both methods share redirectClass, so a target
        // opened by either one blocks both until onResume.
        if (ActiviyClass.getName().equals(redirectClass)) {
            return;
        } else {
            redirectClass = ActiviyClass.getName();
        }
        Intent intent = new Intent(this, ActiviyClass);
        if (null != args) {
            int len = args.length;
            for (int i = 0; i < len; i += 2) {
                intent.putExtra((String) args[i], (Serializable) args[i + 1]);
            }
        }
        startActivityForResult(intent, requestCode);
    }

    /**
     * 获取Manager.
     *
     * @param ownerClass :Manager的类
     * @return Manager实例
     */
    @SuppressWarnings("unchecked")
    public <T extends BaseManager> T getManager(
            Class<? extends BaseManager> ownerClass) {
        // Delegates to the ManagerFactory singleton with this activity as the context; the manager
        // is cast unchecked to the type the caller expects.
        return (T) ManagerFactory.getInstance().getManager(this, ownerClass);
    }

    /**
     * 获取数据库实例.
     *
     * @param ownerClass :数据库的类
     * @return 数据库实例
     */
    @SuppressWarnings("unchecked")
    public <T extends BaseDB> T getDatabase(Class<? extends BaseDB> ownerClass) {
        // The database comes from the helper obtained for this context and is also cast unchecked.
        return (T) DatabaseHelper.getHelper(this).getDatabase(this, ownerClass);
    }


    /**
     * 显示自定义dialog
     *
     * @param v 作为对话框内容
     */
    public void showCustomDialog(View v) {
        showCustomDialog(v, false);
    }
    /**
     * @param v
     * @param style 是否使用AlterCustomDialog样式
     */
    public void showCustomDialog(View v, boolean style) {

        // The dialog is created only once. The style flag matters only on the first call, and
        // later calls reuse the dialog with its first style.
        if (mViewDialog == null) {
            if (style) {
                mViewDialog = new ViewDialog(this, R.style.AlterCustomDialog);
            } else {
                mViewDialog = new ViewDialog(this);
            }

        }

        	// Custom views are appended behind queued dialogs; an entry whose view equals one
        	// already queued is not added twice.
        	DialogDataEntry dialogData = DialogDataEntry.buildCastom(v);
        	if (dialogQueue.isEmpty()) {
        		dialogQueue.addLast(dialogData);
        		startDialog();
        	} else {
                // 是否存在相同的对话框
            if (!checkQueueOldData(dialogData)) {
                dialogQueue.addLast(dialogData);
            }
            makeSureFirstDialogShow();

        }
    }

    /**
     * 显示真正的对话框
     *
     * @param v 自定义view
     */
    private void showRealCustomDialog(View v)
    {
    	// The content is replaced with the given view each time, and the dismiss listener advances
    	// the queue when the dialog closes.
    	mViewDialog.setContentView(v);
    	mViewDialog.show();
    	mViewDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
    		@Override
    		public void onDismiss(DialogInterface dialogInterface) {
    			removeCurrentDialog();
    			startDialog();
    		}
    	});
    }
    /**
     * 关闭自定义dialog
     */
    public void dismissCustomDialog() {
        // Dismissing fires the listener set in showRealCustomDialog, which advances the queue.
        if (mViewDialog != null && mViewDialog.isShowing())
            mViewDialog.dismiss();
    }

    public void showAlterDialog(String title, String text, String sureBtn,
                                String cancelBtn, boolean cancelable,
                                View.OnClickListener... listener) {
        // Same as the full overload, but with no extra view.
        showAlterDialog(title, text, sureBtn, cancelBtn, null, cancelable, listener);

    }

    /**
     * 弹出对话框
     *
     * @param title     头title
     * @param text      文字
     * @param sureBtn   确定键的文字
     * @param cancelBtn 取消建的文字
     * @param listener  listener[0]监听确定监听器,  listener[1]取消监听器.listener[0] is for sureBtn click,listener[1] is for cancelBtn click.
     */
    public void showAlterDialog(String title, String text, String sureBtn,
                                String cancelBtn, View.OnClickListener... listener) {
        // Alerts from this overload are always cancelable.
        showAlterDialog(title, text, sureBtn, cancelBtn, null, true, listener);
    }


    public void showAlterDialog(String title, String text, String sureBtn,
                                String cancelBtn, View view, boolean cancelable,
                                View.OnClickListener... listener) {

        // A null title is replaced by an empty string before it is stored and later set on the
        // dialog.
        String tTitle = title != null ? title : "";

        DialogDataEntry dialogData = DialogDataEntry.buildAlert(tTitle, text, sureBtn, cancelBtn, view, listener);
        // The cancelable flag is not part of the duplicate check, so a queued alert with the same
        // view, title, buttons and text causes this one to be dropped even if the flag differs.
        dialogData.cancelable = cancelable;
        if (dialogQueue.isEmpty()) {
            dialogQueue.addLast(dialogData);
            startDialog();
        } else {
            //判断新加入的dialog是否已经存在
            if (!checkQueueOldData(dialogData)) {
                dialogQueue.addLast(dialogData);
            }
            makeSureFirstDialogShow();
        }

    }
    /**
     * 确保第一个对话框是正确显示
     */
    private void makeSureFirstDialogShow() {

        // If the head entry's kind of dialog is not on screen, the head is removed and startDialog
        // shows what comes next; if it is showing, the new entry waits.
        if (!dialogQueue.isEmpty()) {
            DialogDataEntry data = (DialogDataEntry) dialogQueue.getFirst();
            boolean isShowing = false;
            if (data != null) {
                switch (data.kind) {
                    case LOADING:
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            isShowing = true;
                        }
                        break;
                    case CASTOM:
                        if (mViewDialog != null && mViewDialog.isShowing()) {
                            isShowing = true;
                        }
                        break;
                    case ALTER:
                        if (mAlertDialog != null && mAlertDialog.isShowing()) {
                            isShowing = true;
                        }
                        break;
                }
            }

            if (!isShowing) {
                dialogQueue.removeFirst();
                startDialog();
            }
        }
    }

    /**
     * 显示警告对话框
     */
    private void showRealAlertDialog(String title, String text, String sureBtn, String cancelBtn, View view, boolean cancelable, View.OnClickListener[] listener) {
        // While an alert is visible this call returns and the popped entry is not shown; otherwise
        // a new AlertDialog is built for each entry.
        if (mAlertDialog == null || !mAlertDialog.isShowing()) {
            mAlertDialog = new AlertDialog(this, R.style.DefDialog);
        } else {
            return;
        }
        mAlertDialog.setTitle(title);
        if (view != null) {
            mAlertDialog.setView(view);
        }
        mAlertDialog.setContent(text);
        mAlertDialog.setCancelable(cancelable);
        mAlertDialog.setPositiveButton(sureBtn, new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The alert is dismissed before listener[0] runs, so the listener may open another
                // dialog; with no first listener, or a null one, the click only closes the alert.
                dismissAlterDialog(true);
                if (listener.length > 0 && listener[0] != null) {
                    listener[0].onClick(view);
                }
            }
        });
        mAlertDialog.setCanceledOnTouchOutside(false);
        // An empty cancel label hides the cancel button. A custom cancel handler is used only when
        // exactly two listeners were given; otherwise the button keeps the dialog's default
        // behaviour.
        if (TextUtils.isEmpty(cancelBtn)) {
            mAlertDialog.getCancelButton().setVisibility(View.GONE);
        } else {
            if (listener.length == 2) {
                mAlertDialog.setNegativeButton(cancelBtn, new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        dismissAlterDialog(true);
                        if (listener[1] != null) {
                            listener[1].onClick(arg0);
                        }
                    }
                });
            } else {
                mAlertDialog.setNegativeButton(cancelBtn);
            }
        }
        // A failing show is logged rather than thrown, and the dismiss listener is still attached
        // afterwards.
        try {
            if (!mAlertDialog.isShowing()) {
                mAlertDialog.show();
            }
        } catch (Exception e) {
            Logger.e(e);
        }
        mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                removeCurrentDialog();
                startDialog();
            }
        });
    }

    /**
     * 普通activity的结果业务
     *
     * @param args 传递Intent参数（键值对）
     */
    public void backActivityResult(Object... args) {
        // Uses the same key/value pair layout as redirect; the result is set to RESULT_OK, but the
        // activity does not finish here.
        Intent intent = new Intent();
        if (null != args) {
            int len = args.length;
            for (int i = 0; i < len; i += 2) {
                intent.putExtra((String) args[i], (Serializable) args[i + 1]);
            }
        }
        setResult(RESULT_OK, intent);
    }

    public void dismissAlterDialog(boolean isDismiss) {
        try {
            // Passing false does nothing, and exceptions from dismiss are logged.
            if (isDismiss) {
                if (mAlertDialog != null && mAlertDialog.isShowing()) {
                    mAlertDialog.dismiss();
                }
            }
        } catch (Exception e) {
            Logger.e(e);
        }
    }

    /**
     * 关闭警告对话框
     */
    public void dismissAlterDialog() {
        dismissAlterDialog(true);
    }

    public boolean checkQueueOldData(DialogDataEntry dialogData) {
        // Checks each queued entry of the same kind: loading entries by text, custom entries by
        // view, alerts by view, title, both button labels and text. Listeners are not compared, so
        // two alerts that differ only in their handlers count as duplicates.
        for (int i = 0; i < dialogQueue.size(); ++i) {
            DialogDataEntry data = (DialogDataEntry) dialogQueue.get(i);
            if (data != null && dialogData != null) {
                if (data.kind == dialogData.kind) {
                    switch (data.kind) {
                        case LOADING:
                            if (compare(data.text, dialogData.text))
                                return true;
                            break;
                        case CASTOM:
                            if (compare(data.view, dialogData.view))
                                return true;
                            break;
                        case ALTER:
                            if (compare(data.view, dialogData.view) &&
                                    compare(data.title, dialogData.title) &&
                                    compare(data.sureBtn, dialogData.sureBtn) &&
                                    compare(data.cancelBtn, dialogData.cancelBtn) &&
                                    compare(data.view, dialogData.view) &&
                                    compare(data.text, dialogData.text))
                                return true;
                            break;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Equality that accepts null: two nulls match, a single null never matches, and otherwise
     * equals decides.
     */
    private boolean compare(Object compare1, Object compare2) {
        boolean result = false;
        if (compare1 != null && compare2 != null) {
            result = compare1.equals(compare2);
        } else if (compare1 == null && compare2 == null) {
            result = true;
        }

        return result;
    }

    public void startDialog() {
        if (!dialogQueue.isEmpty()) {
            // The entry is taken off the queue before it is shown. Each dialog's dismiss listener
            // then calls removeCurrentDialog and startDialog to move on.
            DialogDataEntry dialogdata = (DialogDataEntry) dialogQueue.removeFirst();

            switch (dialogdata.kind) {
                case LOADING:
                    loadingRealDialog(dialogdata.text);
                    break;
                case CASTOM:
                    showRealCustomDialog(dialogdata.view);
                    break;
                case ALTER:
                    showRealAlertDialog(dialogdata.title, dialogdata.text, dialogdata.sureBtn, dialogdata.cancelBtn, dialogdata.view,dialogdata.cancelable, dialogdata.listener);
                    break;
            }
        }
    }

    private void removeCurrentDialog() {

        // An empty or unallocated queue is left alone, so repeated dismiss callbacks do not throw.
        if (dialogQueue != null && !dialogQueue.isEmpty()) {
            dialogQueue.removeFirst();
        }
    }

    /**
     * 显示注销对话框
     */
    public void showLogoutDlg(String title, String text, String sureBtn,
                              String cancelBtn, boolean cancelable,
                              View.OnClickListener... listener) {
        // Every queued dialog is discarded and each visible one is closed before the logout alert
        // is queued, so earlier requests are not shown after it.
        if(dialogQueue != null && !dialogQueue.isEmpty()){
            dialogQueue.clear();
        }

        dismissAlterDialog(true);
        dismissCustomDialog();
        dismissLoading();

        showAlterDialog(title, text, sureBtn, cancelBtn, null, cancelable, listener);
    }
}
