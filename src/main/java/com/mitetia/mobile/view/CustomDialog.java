/*
 * Builds and shows a modal dialog sized to 80% of the screen width from the custom_dialog layout,
 * filling the title, message and button texts only when they are non-empty so the layout's own
 * texts stay otherwise. Three static show overloads exist: one takes a message gravity and a
 * confirm-only listener, one takes the full listener that also hears show, cancel, cancel-click
 * and back-key events, and one fills in centered gravity and delegates to the first. Each call
 * builds its own Dialog, and the click and key listeners capture it so they can close it. Default
 * back and outside-touch cancelling are turned off, so the key listener alone decides what the
 * back key does.
 */
package com.mitetia.mobile.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mitetia.mobile.R;
import com.mitetia.mobile.util.UIUtils;

/**
 * 自定义对话框
 */
public class CustomDialog {

    /**
     * 显示自定义对话框
     */
    public static void show(final Activity activity, String title, String message, int gravity, boolean showCancel,
                            String cancelText, String confirmText, final boolean isCancleOnBackDown,
                            final SimpleCustomDialogListener listener) {
        // A new Dialog is made on every call, so showing twice stacks two dialogs.
        final Dialog dialog = new Dialog(activity, R.style.CustomDialog);

        int[] wh = UIUtils.getScreenWH(activity);
        int width = wh[0];
        // The cast truncates the width, e.g. a 1080 px wide screen gives 864 px and 1081 px gives
        // 864 px as well.
        int layoutWidth = (int) (width * 0.8);
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.width = layoutWidth;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(layoutParams);

        // Inflated with a null parent, so the root's own layout width is not applied and the
        // window size set here and below decides the width.
        LinearLayout layout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.custom_dialog, null);

        TextView titleTextView = (TextView) layout.findViewById(R.id.custom_dialog_title_textview);
        // A null or empty title leaves whatever text the layout defines.
        if (!TextUtils.isEmpty(title)) {
            titleTextView.setText(title);
        }

        TextView messageTextView = (TextView) layout.findViewById(R.id.custom_dialog_message_textview);
        // Gravity is applied even when the message is empty and the layout text is kept.
        messageTextView.setGravity(gravity);
        if (!TextUtils.isEmpty(message)) {
            messageTextView.setText(message);
        }

        final Button confirmButton = (Button) layout.findViewById(R.id.custom_dialog_confirm_button);
        if (!TextUtils.isEmpty(confirmText)) {
            confirmButton.setText(confirmText);
        }
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is closed before the listener runs, so the listener may show another
                // dialog without this one still on screen.
                dialog.cancel();
                listener.onClickConfirm();
            }
        });

        Button cancelButton = (Button) layout.findViewById(R.id.custom_dialog_cancel_button);
        // With two buttons the confirm button gets the right-side background; with the cancel
        // button hidden it gets the single-button background so it spans alone.
        if (showCancel) {
            cancelButton.setVisibility(View.VISIBLE);
            confirmButton.setBackgroundResource(R.drawable.custom_dialog_button_right_selector);
            if (!TextUtils.isEmpty(cancelText)) {
                cancelButton.setText(cancelText);
            }
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In this overload the cancel button only closes the dialog and reports
                    // nothing.
                    dialog.cancel();
                }
            });
        } else {
            cancelButton.setVisibility(View.GONE);
            confirmButton.setBackgroundResource(R.drawable.custom_dialog_button_single_selector);
        }

        dialog.setContentView(layout);
        // Turning off cancelable stops the platform's own back-key cancel, leaving the key
        // listener below as the only back handling.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes the back key even when isCancleOnBackDown is false, so
                // then back does nothing at all.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    if (isCancleOnBackDown) {
                        dialog.cancel();
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });
        // Width is applied again after setContentView so the window keeps the computed width once
        // content is set.
        dialog.getWindow().setLayout(layoutWidth, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    /**
     * 显示自定义对话框(扩展监听器)
     */
    public static void show(final Activity activity, String title, String message, boolean showCancel,
                            String cancelText, String confirmText, final boolean isCancleOnBackDown, final CustomDialogListener listener) {
        // Same building steps as the first overload, but the message gravity is left as the layout
        // defines it and every event is reported to the full listener.
        final Dialog dialog = new Dialog(activity, R.style.CustomDialog);

        int[] wh = UIUtils.getScreenWH(activity);
        int width = wh[0];
        int layoutWidth = (int) (width * 0.8);
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.width = layoutWidth;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(layoutParams);

        LinearLayout layout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.custom_dialog, null);

        TextView titleTextView = (TextView) layout.findViewById(R.id.custom_dialog_title_textview);
        if (!TextUtils.isEmpty(title)) {
            titleTextView.setText(title);
        }

        TextView messageTextView = (TextView) layout.findViewById(R.id.custom_dialog_message_textview);
        if (!TextUtils.isEmpty(message)) {
            messageTextView.setText(message);
        }

        Button confirmButton = (Button) layout.findViewById(R.id.custom_dialog_confirm_button);
        if (!TextUtils.isEmpty(confirmText)) {
            confirmButton.setText(confirmText);
        }
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                listener.onClickConfirm();
            }
        });

        Button cancelButton = (Button) layout.findViewById(R.id.custom_dialog_cancel_button);
        if (showCancel) {
            cancelButton.setVisibility(View.VISIBLE);
            confirmButton.setBackgroundResource(R.drawable.custom_dialog_button_right_selector);
            if (!TextUtils.isEmpty(cancelText)) {
                cancelButton.setText(cancelText);
            }
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                    // Cancel-click is reported after the dialog closes, just as confirm is.
                    listener.onClickCancel();
                }
            });
        } else {
            cancelButton.setVisibility(View.GONE);
            confirmButton.setBackgroundResource(R.drawable.custom_dialog_button_single_selector);
        }

        dialog.setContentView(layout);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        // onShow runs once the dialog window is actually displayed, after show() below.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                listener.onShow();
            }
        });

        // Confirm, cancel and an allowed back press all call dialog.cancel(), so onCancel is
        // reported for each of them in addition to their own callback.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.onCancel();
            }
        });
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    if (isCancleOnBackDown) {
                        dialog.cancel();
                    }
                    // onBackKeyDown is reported whether or not isCancleOnBackDown let the dialog
                    // close.
                    listener.onBackKeyDown();
                    return true;
                } else {
                    return false;
                }
            }
        });
        dialog.getWindow().setLayout(layoutWidth, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    /**
     * 显示自定义对话框
     */
    public static void show(Activity activity, String title, String message, boolean showCancel,
                            String cancelText, String confirmText, boolean isCancleOnBackDown, final SimpleCustomDialogListener listener) {
        // Uses centered message text as the default gravity.
        show(activity, title, message, Gravity.CENTER, showCancel, cancelText, confirmText, isCancleOnBackDown, listener);
    }

    /**
     * 简单对话框监听器-仅确认
     *
     */
    public interface SimpleCustomDialogListener {

        /**
         * 点击确认
         */
        void onClickConfirm();
    }

    /**
     * 自定义对话框监听器
     *
     */
    public interface CustomDialogListener {
        /**
         * Called when the dialog window has been shown.
         */
        void onShow();

        void onClickConfirm();

        /**
         * Only reachable when showCancel is true, since the cancel button is hidden otherwise.
         */
        void onClickCancel();

        void onCancel();

        /**
         * Called on back-key events even when the dialog stays open.
         */
        void onBackKeyDown();
    }
}
