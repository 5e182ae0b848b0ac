/*
 * Checks a server for a newer app version and, when one exists, downloads the APK in the
 * background under a custom progress notification, then hands the file to the system installer.
 * checkAppUpdateInfo submits an HTTP request. Its listener compares the server version string with
 * the installed one and, for user-initiated checks, shows a dialog that calls startDownload.
 * DownloadTask streams the file on a worker thread and reports each stage as a Message to handler,
 * which updates the shared notification. Cancel and install broadcasts from the notification reach
 * NotificationInfoReceiver, and isCancelDownload is the flag shared between that side and the
 * worker.
 */
package com.velsabex.c1952d.chery.logic.manager;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.velsabex.c1952d.chery.BaseApplication;
import com.velsabex.c1952d.chery.R;
import com.velsabex.c1952d.chery.entry.AppVersionEntry;
import com.velsabex.c1952d.chery.ui.common.BaseActivity;
import com.velsabex.c1952d.chery.ui.wedget.dialog.AlertDialog;
import com.velsabex.c1952d.chery.utils.AppUtils;
import com.velsabex.c1952d.chery.utils.FileUtils;
import com.velsabex.protocol.http.ActionListener;
import com.velsabex.protocol.http.HttpAction;
import com.velsabex.protocol.http.client.HttpMethodType;
import com.velsabex.c1952d.chery.utils.PhoneUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;

public class UpdateManager extends BaseManager {

    private Context mContext;
    private NotificationManager notificationManager;
    private Notification mNotification;
    /**
     * Fixed id, so every notify and cancel call targets the same single download notification.
     */
    private static final int NOTIFY_ID = 10110;
    private ProtocolManager protocolManager;
    private AlertDialog alertDialog;
    /**
     * Copied from the last version response. "1" selects the dialog whose second button exits the
     * app; any other value, including null, offers a later-update button instead.
     */
    private String updateFlag = null;
    private boolean isEqual = false;
    /**
     * URL of the latest APK from the version response. Its last path segment also names the local
     * file, so the download, stopDownload and installAPK find the same file only while this value
     * is unchanged.
     */
    private String apkUrl = "";

    /**
     * Timestamp in milliseconds of the last progress repaint, not a progress value; it limits
     * in-progress repaints to one per 800 ms.
     */
    private long tempProgress = 0;

    /**
     * Message codes posted to handler; each one maps to a single notification state.
     */
    private final static int DOWNLOAD_PREPARE = 0;
    private final static int DOWNLOAD_WORK = 1;
    private final static int DOWNLOAD_OK = 2;
    private final static int DOWNLOAD_ERROR = 3;
    private final static int DOWNLOAD_CANCEL = 4;
    /**
     * Broadcast actions fired from the notification and matched by the filter in
     * NotificationInfoReceiver.
     */
    private static final String ACTION_DOWNLOAD_INSTALL = "com.velsabex.c1952d.chery.logic.manager.ACTION_DOWNLOAD_INSTALL";
    private static final String ACTION_DOWNLOAD_CANCEL = "com.velsabex.c1952d.chery.logic.manager.ACTION_DOWNLOAD_CANCEL";
    private RemoteViews contentView;
    private NotificationInfoReceiver notificationInfoReceiver;

    @Override
    public void onCreate(Context context) {
        // The application context is stored for receiver registration, notifications and toasts,
        // none of which depend on one activity.
        this.mContext = context.getApplicationContext();
        this.protocolManager = getManager(context, ProtocolManager.class);
    }

    @Override
    public void onDestroy() {
    }

    // check updateflag show different alerDialog
    private void showUpdateDialog() {
        // Forced update: the second button exits the whole app rather than dismissing the dialog.
        if ("1".equals(updateFlag)) {
            ((BaseActivity) context).showAlterDialog("更新软件",
                    context.getString(R.string.hint_apk_has_new_version),
                    "马上更新", "退出应用", new View.OnClickListener[] {
                            new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    ((BaseActivity) context).dismissAlterDialog();
                                    AppUtils.showToastInfo(mContext, "开始下载楼兰宝盒");
                                    // Downloads from the apkUrl stored by the last version
                                    // response.
                                    startDownload(apkUrl);
                                }
                            }, new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    BaseApplication.getApplication().exitApp();
                                }
                            } });
        } else {
            ((BaseActivity) context).showAlterDialog("更新软件",
                    context.getString(R.string.hint_apk_has_new_version),
                    "马上更新", "稍后更新", new View.OnClickListener[] {
                            new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    ((BaseActivity) context).dismissAlterDialog();
                                    AppUtils.showToastInfo(mContext, "开始下载楼兰宝盒");
                                    startDownload(apkUrl);
                                }
                            } });
        }
    }

    private HttpAction appVersionHttp;

    /**
     * Toasts and the dialog appear only while isCheckAppUpdateClicked is true. A background check
     * still overwrites updateFlag and apkUrl, but it shows nothing.
     */
    private ActionListener<AppVersionEntry> appVersionListener = new ActionListener<AppVersionEntry>() {

        @Override
        public void onSuccess(AppVersionEntry appVersionEntry) {
            ((BaseActivity)context).dismissLoading();
            // A null entry is reported to a manual checker as already up to date.
            if (null == appVersionEntry) {
                if (isCheckAppUpdateClicked) {
                    // The flag is cleared once the manual check has shown its message, so a later
                    // automatic response stays silent.
                    isCheckAppUpdateClicked = false;
                    String msgString = mContext
                            .getString(R.string.hint_apk_update_new);
                    AppUtils.showToastInfo(mContext, msgString);
                }
                return;
            }
            String serverVersion = appVersionEntry.version;
            String phoneVersion = PhoneUtils.getAppVersion();
            updateFlag = appVersionEntry.updateFlag; // 0更新不强制，1强制更新

            apkUrl = appVersionEntry.url;
            // If either version string is empty, no comparison runs, but updateFlag and apkUrl
            // have already been replaced above.
            if (!TextUtils.isEmpty(serverVersion)
                    && !TextUtils.isEmpty(phoneVersion)) {
                // Plain string equality, not ordering. Server "1.2" against phone "1.10" counts as
                // a different version, just as "1.3" would, and so does a phone version newer than
                // the server's.
                if (phoneVersion.equals(serverVersion)) {
                    if (isCheckAppUpdateClicked) {
                        isCheckAppUpdateClicked = false;
                        String msgString = mContext
                                .getString(R.string.hint_apk_update_new);
                        AppUtils.showToastInfo(mContext, msgString);
                    }
                    isEqual = true;
                } else {// 手机软件版本跟服务器上的软件版本不一致时，手动检查则直接出提示框
                    isEqual = false;
                    if (isCheckAppUpdateClicked) {
                        showUpdateDialog();
                    }
                }
            }
        }

        @Override
        public void onFailure(int resultCode, String description) {
            ((BaseActivity)context).dismissLoading();
            if (isCheckAppUpdateClicked) {
                isCheckAppUpdateClicked = false;
                // Result code 9 is shown with the same up-to-date message; any other failure shows
                // the description text passed in.
                if (resultCode == 9) {
                    AppUtils.showToastInfo(mContext,
                            mContext.getString(R.string.hint_apk_update_new));
                } else {
                    AppUtils.showToastInfo(mContext, description);
                }
            }
        }
    };

    /**
     * The no-argument Handler binds to the looper of the thread that creates the manager, so all
     * RemoteViews and NotificationManager work posted here runs on that thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            switch (msg.what) {
                case DOWNLOAD_PREPARE:
                    // startDownload has already built the notification. PREPARE rebuilds it with a
                    // fresh 0% view unless a cancel arrived in between.
                    if (!isCancelDownload) {
                        createNotification();
                    }
                    break;
                case DOWNLOAD_WORK:
                    updateProgress(msg.arg1);
                    break;
                case DOWNLOAD_OK:

                    // Forces the finished layout before the installer is launched.
                    updateProgress(100);
                    installAPK();
                    break;
                case DOWNLOAD_ERROR:
                    // Any negative value selects the error layout in updateProgress.
                    updateProgress(-1);
                    AppUtils.showToastInfo(BaseApplication.getApplication().getCurrentActivity(),
                            "下载出错");
                    break;
                case DOWNLOAD_CANCEL:
                    AppUtils.showToastInfo(BaseApplication.getApplication().getCurrentActivity(),
                            "下载已取消");
                    break;
            }
        }
    };
    /**
     * Set by stopDownload and polled by the worker before each chunk is written, so a cancel takes
     * effect at the next 1024-byte read.
     */
    private boolean isCancelDownload = false;
    /**
     * True only for user-initiated checks. It decides whether the listener shows toasts and the
     * update dialog.
     */
    private boolean isCheckAppUpdateClicked = false;

    /**
     * Shows the notification at once, before the connection opens, then starts the background
     * transfer.
     */
    public void startDownload(String url) {
        isCancelDownload = false;
        createNotification();
        new DownloadTask().execute(url);
    }

    /**
     * Runs on the cancel broadcast. It sets the flag the worker polls, deletes the partial file,
     * removes the notification and unregisters the receiver. notificationManager is nulled, so
     * later updateProgress calls stop reposting the notification.
     */
    public void stopDownload() {
        isCancelDownload = true;

        File fileApk = new File(getApkPath(apkUrl));
        if (fileApk.exists()) {
            fileApk.delete();
        }

        if (notificationManager != null) {
            notificationManager.cancel(NOTIFY_ID);
            notificationManager = null;
        }
        if (notificationInfoReceiver != null) {
            notificationInfoReceiver.unregister();
            notificationInfoReceiver = null;
        }
    }

    /**
     * Builds the layout from scratch on each call, which resets text, progress and button
     * visibility left over from an earlier error or completed state.
     */
    private void createNotification() {

        contentView = new RemoteViews(mContext.getPackageName(),
                R.layout.view_download_notification);
        contentView.setTextViewText(R.id.tv_download_apk_name, "正在下载楼兰宝盒 ");
        contentView.setTextViewText(R.id.tv_download_progress, "0%");
        contentView.setProgressBar(R.id.pb_download_bar, 100, 0, false);
        // 点击事件绑定
        contentView.setOnClickPendingIntent(R.id.btn_download_cancel,
                PendingIntent.getBroadcast(mContext, 0, new Intent(
                        ACTION_DOWNLOAD_CANCEL), PendingIntent.FLAG_UPDATE_CURRENT));
        contentView.setViewVisibility(R.id.pb_download_bar, View.VISIBLE);
        contentView.setViewVisibility(R.id.btn_download_cancel, View.VISIBLE);

        // One receiver object is reused across builds, and stopDownload clears it.
        if (notificationInfoReceiver == null)
            notificationInfoReceiver = new NotificationInfoReceiver();
        notificationInfoReceiver.register();
        CharSequence tickerText = "开始下载楼兰宝盒";

        // Jelly Bean and later use Notification.Builder. Older releases construct the Notification
        // directly and attach the layout through its contentView field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mNotification = new Notification.Builder(mContext)
                    .setTicker(tickerText)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContent(contentView).setContentText("")
                    .setContentTitle("开始下载楼兰宝盒").build();
        } else {
            mNotification = new Notification(R.drawable.ic_launcher, tickerText,
                    System.currentTimeMillis());
            mNotification.contentView = contentView;
        }

        // While the download runs, the ongoing flag keeps the notification from being swiped away.
        // updateProgress swaps it for auto-cancel on completion or error.
        mNotification.flags = Notification.FLAG_ONGOING_EVENT;
        notificationManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFY_ID, mNotification);
    }

    /**
     * Takes a percentage: a negative value means error, 100 or more means finished, and anything
     * else is in progress. It changes the shared contentView and mNotification and reposts them
     * under the same id, so createNotification must have run first.
     */
    private void updateProgress(int progress) {
        if (progress < 0) {
            mNotification.flags = Notification.FLAG_AUTO_CANCEL;
            contentView.setTextViewText(R.id.tv_download_progress, "");
            contentView.setViewVisibility(R.id.pb_download_bar, View.GONE);
            contentView.setTextViewText(R.id.tv_download_apk_name, "下载出错");
            contentView.setViewVisibility(R.id.btn_download_cancel, View.GONE);
        } else if (progress >= 100) {

            mNotification.flags = Notification.FLAG_AUTO_CANCEL;
            contentView.setTextViewText(R.id.tv_download_progress, "");
            contentView.setViewVisibility(R.id.pb_download_bar, View.GONE);
            contentView.setTextViewText(R.id.tv_download_apk_name, "下载完成");
            contentView.setViewVisibility(R.id.btn_download_cancel, View.GONE);
            // Tapping the finished notification broadcasts the install action, which the
            // registered receiver turns into installAPK.
            PendingIntent intent = PendingIntent.getBroadcast(context, 0,
                    new Intent(ACTION_DOWNLOAD_INSTALL),
                    PendingIntent.FLAG_UPDATE_CURRENT);
            mNotification.setLatestEventInfo(context, "下载完成", "点击安装", intent);
        } else {
            // 限制通知刷新频率
            if (System.currentTimeMillis() - tempProgress < 800) {
                return;
            }
            tempProgress = System.currentTimeMillis();
            contentView.setTextViewText(R.id.tv_download_progress, progress
                    + "%");
            contentView.setProgressBar(R.id.pb_download_bar, 100, progress,
                    false);
        }

        if (notificationManager != null) {
            notificationManager.notify(NOTIFY_ID, mNotification);
        }

    }

    /**
     * Runs the transfer on a worker thread. Its result says whether the stream finished without an
     * exception, and every state change is reported through handler messages.
     */
    private class DownloadTask extends AsyncTask<String, Integer, Boolean> {

        private int fileSize = 0;


        @Override
        protected Boolean doInBackground(String... params) {
            InputStream is = null;
            FileOutputStream fos = null;
            try {
                URL u = new URL(params[0]);

                URLConnection conn = u.openConnection();
                conn.connect();
                is = conn.getInputStream();
                // The length comes from the response header and is -1 when unknown. It is rejected
                // below along with a null stream, which also keeps the percentage from dividing by
                // zero.
                fileSize = conn.getContentLength();

                if (fileSize < 1 || is == null) {
                    sendMessage(DOWNLOAD_ERROR);
                    return false;
                }
                sendMessage(DOWNLOAD_PREPARE);
                // The local name is the URL's last path segment inside the download directory, the
                // same path installAPK and stopDownload build from apkUrl.
                String apkDownPath = getApkPath(params[0]);
                fos = new FileOutputStream(apkDownPath);
                int downloadSize = 0;

                byte[] bytes = new byte[1024];
                int len;
                while ((len = is.read(bytes)) != -1) {
                    // Breaking out here still returns true; the isCancelDownload check in
                    // onPostExecute keeps a cancelled download from reaching install.
                    if (isCancelDownload) {
                        sendMessage(DOWNLOAD_CANCEL);
                        break;
                    }
                    fos.write(bytes, 0, len);
                    downloadSize += len;
                    // onProgressUpdate then runs on the main thread once per chunk, and the
                    // throttle in updateProgress limits the repaints.
                    publishProgress(downloadSize);
                }
                is.close();
                fos.close();
                return true;

            } catch (Exception e) {
                sendMessage(DOWNLOAD_ERROR);
                e.printStackTrace();
                return false;
            } finally {
                try {
                    if (fos != null) fos.close();
                } catch (Exception ignored) {
                }
                try {
                    if (is != null) is.close();
                } catch (Exception ignored) {
                }
            }

        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Bytes to percent: 512000 of 1024000 bytes gives 50. Double arithmetic keeps
            // downloadSize * 100 from overflowing int for files over about 21 MB.
            sendMessage(DOWNLOAD_WORK, (int) (progress[0] * 100.0 / fileSize));
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Install is requested only when the stream completed and no cancel arrived.
            if (result && !isCancelDownload)
                sendMessage(DOWNLOAD_OK);
        }
    }

    /**
     * Finds the file from apkUrl, not from the URL the task received. A missing file does nothing.
     * A file whose package name or signatures differ from the installed app is deleted and
     * reported as a download error.
     */
    private void installAPK() {

        File file = new File(getApkPath(apkUrl));
        if (file.exists()) {
            if (!isSignedLikeInstalledApp(file)) {
                file.delete();
                sendMessage(DOWNLOAD_ERROR);
                return;
            }
            // The installer is started from the application context rather than an activity, which
            // requires FLAG_ACTIVITY_NEW_TASK.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(android.content.Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file),
                    "application/vnd.android.package-archive");
            BaseApplication.getApplication().startActivity(intent);
        }
    }

    /**
     * Accepts the archive only if it parses, carries at least one signature and declares this
     * app's package name, and only if its signature array equals the installed app's, element by
     * element and in order.
     */
    private boolean isSignedLikeInstalledApp(File file) {
        PackageManager pm = mContext.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(),
                PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null
                || archive.signatures.length == 0
                || !mContext.getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(mContext.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            return Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Example: "a/b/app.apk" gives the download directory followed by "app.apk". A string with no
     * slash gives lastIndexOf -1, so the whole string is used.
     */
    private String getApkPath(String apkUrl) {
        return FileUtils.getAPKDownLoadDir()
                + apkUrl.substring(apkUrl.lastIndexOf("/") + 1);
    }


    /**
     * Posting to handler means the calling thread, worker or main, never touches the notification
     * views directly.
     */
    private void sendMessage(int what) {
        Message m = new Message();
        m.what = what;
        handler.sendMessage(m);
    }

    private void sendMessage(int what, int arg1) {
        Message m = new Message();
        m.what = what;
        m.arg1 = arg1;
        handler.sendMessage(m);
    }

    /**
     * Shows a loading indicator and submits the version request. When isCheckClicked is true, the
     * result is reported with a toast or the dialog. The HttpAction and its listener are created
     * once and reused, and the type parameter is set again on each call.
     */
    public void checkAppUpdateInfo(boolean isCheckClicked) {
        ((BaseActivity)context).showLoading();
        // 记录点击事件
        isCheckAppUpdateClicked = isCheckClicked;
        if (appVersionHttp == null) {
            appVersionHttp = new HttpAction(HttpMethodType.GET_APP_VERSION);
            appVersionHttp.setActionListener(appVersionListener);
        }
        appVersionHttp.putParam("type", "7");
        protocolManager.submit(appVersionHttp);
    }

    /**
     * Registered on the application context for the notification's cancel and install broadcasts.
     * register must come before unregister, and stopDownload is the only caller of unregister.
     */
    class NotificationInfoReceiver extends BroadcastReceiver {
        public void register() {
            IntentFilter mNotificationIntentFilter = new IntentFilter();
            mNotificationIntentFilter.addAction(ACTION_DOWNLOAD_CANCEL);
            mNotificationIntentFilter.addAction(ACTION_DOWNLOAD_INSTALL);
            mContext.registerReceiver(this, mNotificationIntentFilter);
        }

        public void unregister() {
            mContext.unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_DOWNLOAD_INSTALL.equals(intent.getAction())) {
                installAPK();
            } else if (ACTION_DOWNLOAD_CANCEL.equals(intent.getAction())) {
                stopDownload();
            }
        }
    }
}
