/*
 * Shows one blocking spinner dialog at a time, held in a shared static field.
 */
package com.ixnodor.unicorn.ui;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/**
 * 加载中对话框
 */
public class LoadingDialog {

    private static Dialog dialog;

    public static void show(Context context) {
        // Closes any earlier spinner first, so repeated calls never leave one on screen with no
        // way to close it.
        dismiss();
        dialog = new Dialog(context);
        dialog.setContentView(new ProgressBar(context));
        dialog.setCancelable(false);
        dialog.show();
    }

    public static void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }
}
