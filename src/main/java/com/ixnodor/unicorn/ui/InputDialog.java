/*
 * Keeps the title and hint in the arguments bundle via newInstance and inflates dialog_input as
 * the body in onCreateDialog. On the confirm button it passes the inflated view and the trimmed
 * text to the listener; cancel only dismisses.
 */
package com.ixnodor.unicorn.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.ixnodor.unicorn.R;

/**
 * 单行输入对话框（标题、输入框提示、确定 + 取消）
 */
public class InputDialog extends DialogFragment {

    /**
     * Not saved in the arguments, so after the system recreates the dialog it is null until set
     * again.
     */
    private OnInputConfirmListener listener;

    public static InputDialog newInstance(String title, String hint) {
        InputDialog dialog = new InputDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("hint", hint);
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnInputConfirmListener(OnInputConfirmListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Inflated with no parent because the AlertDialog attaches the view itself through
        // setView.
        final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_input, null);
        final EditText input = (EditText) view.findViewById(R.id.et_input);
        input.setHint(args.getString("hint"));
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString("title"))
                .setView(view)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            // Trimmed before delivery, e.g. "  abc " arrives as "abc" and
                            // whitespace-only input as an empty string.
                            listener.onInputConfirmed(view, input.getText().toString().trim());
                        }
                    }
                })
                .create();
    }

    public interface OnInputConfirmListener {
        void onInputConfirmed(View dialog, String text);
    }
}
