/*
 * Stores the title, message and confirm label in the arguments bundle via newInstance and builds
 * an AlertDialog from them in onCreateDialog; the confirm button calls the listener from
 * setConfirmListener and the cancel button only dismisses.
 */
package com.ixnodor.unicorn.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * 确认对话框（标题、内容、确认按钮 + 取消）
 */
public class ConfirmDialog extends DialogFragment {

    /**
     * Kept only in this field, not in the arguments, so a dialog recreated by the system has no
     * listener until one is set again, and confirm then does nothing.
     */
    private ConfirmDialogListener listener;

    public static ConfirmDialog newInstance(String title, String msg, String confirmText) {
        ConfirmDialog dialog = new ConfirmDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("msg", msg);
        args.putString("confirmText", confirmText);
        dialog.setArguments(args);
        return dialog;
    }

    public void setConfirmListener(ConfirmDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments are expected to come from newInstance; reading the text from them rather than
        // from fields lets it survive recreation.
        Bundle args = getArguments();
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString("title"))
                .setMessage(args.getString("msg"))
                .setNegativeButton("取消", null)
                .setPositiveButton(args.getString("confirmText"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onConfirm();
                        }
                    }
                })
                .create();
    }

    public interface ConfirmDialogListener {
        void onConfirm();
    }
}
