/*
 * Drives the in-app update flow: CheckUpdateTask fetches an UpdateInfo in the background, then
 * either hands it to a caller's callback or compares versions and shows an update dialog.
 * Confirming calls startDownload, which shows a ProgressDialog and starts DownloadService once the
 * dialog appears. The service reports back through the static getInstance() into updateProgress
 * and installApk. So the singleton must exist, and startDownload must have created progressDialog,
 * before any download. The stored context is cast to Activity for the dialogs.
 */
package com.mitetia.mobile.update;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.mitetia.mobile.network.FsClient;
import com.mitetia.mobile.network.Response;
import com.mitetia.mobile.util.AppUtils;
import com.mitetia.mobile.util.StorageUtils;
import com.mitetia.mobile.view.CustomDialog;
import com.mitetia.mobile.view.ProgressDialog;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.IOException;

public class UpdateCenter {

	/**
	 * Set only by getInstance(Context), since the public constructor makes instances that are
	 * never stored here. getInstance() returns null before the first getInstance(Context).
	 */
	private static UpdateCenter instance;
	private CheckUpdateCallback callback;
	private Context context;

	ProgressDialog progressDialog;

	public static UpdateCenter getInstance() {
		return instance;
	}

	/**
	 * The first caller's context is kept for the life of the singleton, and later contexts are
	 * ignored.
	 */
	public static UpdateCenter getInstance(Context ctx) {
		if (instance == null) {
			instance = new UpdateCenter(ctx);
		}
		return instance;
	}

	public UpdateCenter(Context ctx) {
		context = ctx;
	}

	/**
	 * Clears any earlier callback so the result goes to the built-in dialog, and skips the check
	 * while the activity is finishing.
	 */
	public void checkUpdate() {
		callback = null;
		Activity activity = (Activity) context;
		if (!activity.isFinishing()) {
			new CheckUpdateTask(context).execute();
		}
	}

	public void checkUpdate(CheckUpdateCallback callback) {
		this.callback = callback;
		new CheckUpdateTask(context).execute();
	}

	public class CheckUpdateTask extends AsyncTask<Void, Void, UpdateInfo> {

		private Context ctx;

		CheckUpdateTask(Context context) {
			ctx = context;
		}

		@Override
		protected UpdateInfo doInBackground(Void... params) {
			UpdateInfo info = null;
			// The timestamp makes each request URL unique, so no cache returns an older version
			// file.
			String url = "https://update.example/appres/apk/version2.json?v=" + System.currentTimeMillis();
			Response<UpdateInfo> r = FsClient.getInstance().url(url).get().<UpdateInfo>makeCall(UpdateInfo.class).execute();
			if (r.isSuccess()) {
				info = r.getResult();
			} else {
				Logger.e("检查更新失败!" + r.getError().toString());
			}
			return info;
		}

		@Override
		protected void onPostExecute(UpdateInfo info) {
			if (info == null) {
				return;
			}
			if (callback != null) {
				callback.onFinish(info);
			} else {
				final UpdateInfo updateInfo = info;
				String serverVersionName = updateInfo.getVersionName();
				int serverVersionCode = updateInfo.getVersionCode();
				String clientVersionName = AppUtils.getVersionName(ctx);
				int clientVersionCode = AppUtils.getVersionCode(ctx);
				boolean isUpdate = false;
				// Example: when compareVersionName finds both names equal, a server code of 30
				// against a client code of 29 still sets isUpdate.
				if (AppUtils.compareVersionName(serverVersionName, clientVersionName) > 0) {
					isUpdate = true;
				} else if (AppUtils.compareVersionName(serverVersionName, clientVersionName) == 0 && serverVersionCode > clientVersionCode) {
					isUpdate = true;
				}

				if (isUpdate) {
					CustomDialog.show(
							(Activity) ctx,
							"升级提示",
							updateInfo.getUpdateMessage(),
							!updateInfo.isForce(),
							"取消",
							"更新",
							!updateInfo.isForce(),
							new CustomDialog.SimpleCustomDialogListener() {
								@Override
								public void onClickConfirm() {
									startDownload(updateInfo);
								}
							});
				}
			}
		}
	}

	/**
	 * The service starts only in onShow, so the download begins once the dialog is visible.
	 * Cancelling stops the service, whose onDestroy makes DownloadService drop the partial file.
	 * Cancel is offered only when the update is not forced.
	 */
	public void startDownload(final UpdateInfo info) {
		progressDialog = new ProgressDialog(context);
		progressDialog.setOnProgressDialogListener(new ProgressDialog.ProgressDialogListener() {

			@Override
			public void onShow() {
				Intent intent = new Intent(context.getApplicationContext(), DownloadService.class);
				intent.putExtra("updateInfo", info);
				context.startService(intent);
			}

			@Override
			public void onCancel() {
				Intent intent = new Intent(context.getApplicationContext(), DownloadService.class);
				context.stopService(intent);
				progressDialog.cancel();
			}
		});
		progressDialog.setShowCancel(!info.isForce());
		progressDialog.show();
		progressDialog.updateProgress(0);
	}

	/**
	 * Called from the download worker after each chunk, and reaching 100 closes the dialog.
	 */
	public void updateProgress(int progress) {
		progressDialog.updateProgress(progress);
		if (progress == 100) {
			progressDialog.cancel();
		}
	}

	/**
	 * Names the file after the last URL segment, so ".../apk/app-2.3.apk" becomes "app-2.3.apk". A
	 * URL with no slash keeps its full text.
	 */
	public static File getLocalFile(Context context, String apkUrl) {
		return new File(StorageUtils.getCacheDirectory(context), apkUrl.substring(apkUrl.lastIndexOf("/") + 1, apkUrl.length()));
	}

	public static void installApk(Context context, File file) {
		UpdateCenter.getInstance().progressDialog.dismiss();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		try {
			new ProcessBuilder("chmod", "777", file.toString()).start();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				Uri contentUri = FileProvider.getUriForFile(context, "com.mitetia.mobile.qhsw.provider", file);
				intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
			} else {
				Uri uri = Uri.fromFile(file);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setDataAndType(uri, "application/vnd.android.package-archive");
			}
			context.startActivity(intent);
		} catch (IOException e) {
			Logger.e(e, "安装apk失败!");
		}
	}

	public interface CheckUpdateCallback {

		void onFinish(UpdateInfo info);
	}
}
