/*
 * Shows a centered loading dialog with a message that can be changed; the view is inflated once at
 * construction and attached as content only when shown.
 */
package com.mitetia.mobile.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.mitetia.mobile.R;

public class LoadingDialog extends Dialog {
    private TextView loadingText;
    private View dialogView;
    private Context context;
    public LoadingDialog(Context context) {
        super(context,R.style.CustomDialog);
        this.context = context;
        init();
    }

    private void init() {
        dialogView = LayoutInflater.from(context).inflate(R.layout.loading_dialog, null);
        loadingText = (TextView) dialogView.findViewById(R.id.loading_text);
        // Neither the back key nor outside taps dismiss it, so the caller must call dismiss.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    public void setText(String text){
        loadingText.setText(text);
    }

    @Override
    public void show() {
        // Content is set on each show, so setText works before or after showing.
        setContentView(dialogView);
        getWindow().setGravity(Gravity.CENTER);
        super.show();
    }
}
