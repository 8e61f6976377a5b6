/*
 * Shows a modal progress dialog sized to 80% of screen width and 18% of screen height, with a
 * percent label and an optional cancel button. show builds the layout each time it runs, so it
 * must come before updateProgress, which uses the views it sets up. A listener must be set before
 * show, since both the show and cancel callbacks call it without a check. The context passed in
 * must be an Activity.
 */
package com.mitetia.mobile.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mitetia.mobile.R;
import com.mitetia.mobile.util.MainThreadExecutor;
import com.mitetia.mobile.util.UIUtils;

/**
 * 自定义带进度条的对话框
 */
@SuppressWarnings("deprecation")
public class ProgressDialog extends Dialog {

    private ProgressBar progressBar;
    private TextView percent;

    /**
     * Defaults to true; when false the button is hidden and its 44dp row goes to the progress
     * area.
     */
    private boolean showCancel = true;
    private ProgressDialogListener listener;

    private Activity activity;

    /**
     * Casts the context to Activity, so any other Context throws ClassCastException.
     */
    public ProgressDialog(Context activity) {
        super(activity, R.style.CustomDialog);
        this.activity = (Activity) activity;
    }

    public void setOnProgressDialogListener(ProgressDialogListener listener) {
        this.listener = listener;
    }

    public void setShowCancel(boolean showCancel) {
        this.showCancel = showCancel;
    }

    @Override
    public void show() {
        int[] wh = UIUtils.getScreenWH(activity);
        int width = wh[0], height = wh[1];
        // On a 1080x1920 screen this gives 864x345, since the cast truncates 345.6.
        int layoutWidth = (int) (width * 0.8), layoutHeight = (int) (height * 0.18);
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = layoutWidth;
        layoutParams.height = layoutHeight;
        getWindow().setAttributes(layoutParams);

        LinearLayout layout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.progess_dialog, null);

        LinearLayout progressBarLayout = (LinearLayout) layout.findViewById(R.id.progress_dialog_progressbar_layout);
        ViewGroup.LayoutParams progressBarLayoutLayoutParams = progressBarLayout.getLayoutParams();
        // The progress area takes the full height, minus 44dp for the cancel row when that row is
        // shown.
        progressBarLayoutLayoutParams.height = layoutHeight - (showCancel ? UIUtils.dip2px(activity, 44) : 0);
        progressBarLayout.setLayoutParams(progressBarLayoutLayoutParams);

        progressBar = (ProgressBar) layout.findViewById(R.id.progress_dialog_progressbar);
        ViewGroup.LayoutParams progressBarLayoutParams = progressBar.getLayoutParams();
        // Leaves 44dp of the dialog width free beside the bar.
        progressBarLayoutParams.width = layoutWidth - UIUtils.dip2px(activity, 44);
        progressBar.setLayoutParams(progressBarLayoutParams);

        percent = (TextView) layout.findViewById(R.id.progress_dialog_percent);

        Button cancelButton = (Button) layout.findViewById(R.id.progress_dialog_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the dialog before the listener is told of the cancel.
                cancel();
                listener.onCancel();
            }
        });

        if (!showCancel) {
            cancelButton.setVisibility(View.GONE);
        }

        setContentView(layout);
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                listener.onShow();
            }
        });
        setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning false leaves keys to default handling; with setCancelable(false) the
                // back key does not close the dialog.
                return false;
            }
        });
        // Fixes the window to the computed size again after the content view has been set.
        getWindow().setLayout(layoutWidth, layoutHeight);
        super.show();
    }

    public interface ProgressDialogListener {
        void onShow();

        void onCancel();
    }

    /**
     * The bar is updated on the calling thread, while the label text is posted to the main thread,
     * so the label can trail the bar by one main-loop pass.
     */
    public void updateProgress(final int progress) {
        progressBar.setProgress(progress);
        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                percent.setText(progress + "%");
            }
        });
    }
}
