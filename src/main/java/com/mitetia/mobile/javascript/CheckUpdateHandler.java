/*
 * Runs an update check when the page asks for one and offers the download if a newer build exists.
 * The page is answered with OK as soon as the check finishes. The fetched info is then compared
 * with the installed version: a newer one opens a confirm dialog whose confirm button starts the
 * download, and otherwise a toast says the app is current.
 */
package com.mitetia.mobile.javascript;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.mitetia.mobile.update.UpdateCenter;
import com.mitetia.mobile.update.UpdateInfo;
import com.mitetia.mobile.util.AppUtils;
import com.mitetia.mobile.view.CustomDialog;

public class CheckUpdateHandler extends AbstractJavascriptHandler {

    public CheckUpdateHandler(Context context) {
        super(context);
    }

    @Override
    public void handle(String params, final AbstractCallback callback) {
        UpdateCenter.getInstance(context).checkUpdate(new UpdateCenter.CheckUpdateCallback() {

            @Override
            public void onFinish(final UpdateInfo updateInfo) {
                callback.call("OK");
                // 手动检查更新时不强制更新
                updateInfo.setIsForce(false);

                String newVersionName = updateInfo.getVersionName();
                int newVersionCode = updateInfo.getVersionCode();
                String oldVersionName = AppUtils.getVersionName(context);
                int oldVersionCode = AppUtils.getVersionCode(context);

                // A higher version name wins outright. Equal names fall back to the integer code,
                // so codes 12 against 11 under the same name still open the dialog.
                if (AppUtils.compareVersionName(newVersionName, oldVersionName) > 0 ||
                        (AppUtils.compareVersionName(newVersionName, oldVersionName) == 0 && newVersionCode > oldVersionCode)) {
                    // Because isForce was cleared above, both flags derived from it are true for
                    // every manual check.
                    CustomDialog.show((Activity) context, "升级提示", updateInfo.getUpdateMessage(), !updateInfo.isForce(), "取消", "更新", !updateInfo.isForce(), new CustomDialog.SimpleCustomDialogListener() {
                        @Override
                        public void onClickConfirm() {
                            UpdateCenter.getInstance().startDownload(updateInfo);
                        }
                    });
                } else {
                    Toast.makeText(context, "当前版本已经是最新版本", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
