/*
 * Sends the user's log files to the server and collects exception records. uploadLog works on a
 * pool thread: for each entry in the "log" directory whose name contains the current user name, it
 * zips the entry, uploads it tagged with the app version, deletes the zip, and removes the source
 * only when the reply code after "Result=" is "0". recordException appends to a shared Vector and
 * starts a pool task only while no task is flagged as running; that task clears the flag.
 */
package com.velsabex.c1952d.chery.logic.manager;

import android.content.Context;
import android.content.IntentFilter;

import com.velsabex.c1952d.chery.utils.FileUtils;
import com.velsabex.c1952d.chery.utils.Logger;
import com.velsabex.protocol.thread.Executable;
import com.velsabex.protocol.thread.ThreadHelper;
import com.velsabex.c1952d.chery.utils.PhoneUtils;

import java.io.File;
import java.util.Vector;

public class LogManager extends BaseManager{

	private ProtocolManager protocolManager;
	private AccountManager accountManager;
	/**
	 * A Vector, so appends from different threads are synchronised.
	 */
	private Vector<String> logStack;
	/**
	 * Gates recordException so that at most one queued task is started until the task resets it.
	 */
	private boolean isRunning;
	
	@Override
	public void onCreate(Context app) {
		this.accountManager = ((AccountManager) this.getManager(
				app, AccountManager.class));
		this.protocolManager = ((ProtocolManager) this.getManager(
				app, ProtocolManager.class));
		logStack = new Vector<String>();
		isRunning = false;
		new IntentFilter(
				"com.velsabex.c1952d.chery.network");

	}
	
	@Override
	public void onDestroy() {
		isRunning = false;
	}

	//日志上传
	public void uploadLog() {
		ThreadHelper.executeInQThreadPool(new Executable<Void>() {
			@Override
			public Void execute() throws Exception {
				try {
					File logFileRoot = new File(FileUtils.getFileSaveRoot()
							+ "log");
					File[] logFiles = logFileRoot.listFiles();
					for (File fileLog : logFiles) {
						String zipFileName = fileLog.getName();
						String username = "";
						if(accountManager != null)
							username = accountManager.getUserName();
						if (zipFileName.contains(username)) {
							File zipFile = FileUtils.packLogFiles(fileLog, zipFileName + ".zip");
							if (zipFile == null || !zipFile.exists())
								continue;
							String data = "android_app_v"
									+ PhoneUtils.getAppVersion();
							String rsp = protocolManager.uploadFiles(data,
									zipFile, accountManager.getUserName());
							FileUtils.deleteFile(FileUtils.getFileSaveRoot()+zipFileName+".zip");
							try {
								// For a reply "Result=0;..." this leaves "0"; a shorter reply
								// throws, the exception is swallowed, and the full reply stays, so
								// the source file is kept.
								rsp = rsp.substring( "Result=".length(),"Result=".length()+ 1);
							} catch (Exception e) {
							}
							//日志上传成功后删除源文件
							if("0".equals(rsp)){
								FileUtils.delete(fileLog.getPath());
							}
						}
					}

				} catch (Exception e) {
					Logger.e("uploadLog", e);
				}
				return null;
			}
		}, null);
	}

	//记录异常信息
	public void recordException(String exceptionCode, String exceptionInfo) {
		// Records are stored as code and info joined by an underscore.
		logStack.add(exceptionCode + "_" + exceptionInfo);
		if (!isRunning) {
			isRunning = true;
			ThreadHelper.executeInQThreadPool(executable, null);
		}
	}

	private Executable<Void> executable = new Executable<Void>() {
		@Override
		public Void execute() throws Exception {
			if (logStack != null) {
				logStack.size();
			}
			isRunning = false;
			return null;
		}
	};
	
}
