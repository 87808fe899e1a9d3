/*
 * Confirmation dialog for a membership upgrade. newInstance stores the level name and price text
 * as fragment arguments, and onCreateView reads them back into two labels. The confirm button
 * closes the dialog and then calls the listener set through setOnConfirmListener, while cancel
 * only closes it.
 */
package com.ixnodor.unicorn.ui;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixnodor.unicorn.R;

/**
 * 会员升级确认弹窗：显示目标等级和费用，确认后去支付
 */
public class MemberUpgradeDialog extends DialogFragment {

    private OnConfirmListener listener;

    /**
     * The values go into the argument Bundle rather than fields, so the framework can restore them
     * when it recreates the fragment.
     */
    public static MemberUpgradeDialog newInstance(String levelName, String priceText) {
        MemberUpgradeDialog dialog = new MemberUpgradeDialog();
        Bundle args = new Bundle();
        args.putString("levelName", levelName);
        args.putString("priceText", priceText);
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnConfirmListener(OnConfirmListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_member_upgrade, container, false);
        ((TextView) view.findViewById(R.id.tv_level)).setText(getArguments().getString("levelName"));
        ((TextView) view.findViewById(R.id.tv_price)).setText(getArguments().getString("priceText"));
        view.findViewById(R.id.btn_cancel).setOnClickListener(v -> dismiss());
        // The dialog is dismissed before the callback, so the listener runs with it already
        // closed; with no listener set, the tap only closes it.
        view.findViewById(R.id.btn_confirm).setOnClickListener(v -> {
            dismiss();
            if (listener != null) {
                listener.onConfirm(v);
            }
        });
        return view;
    }

    public interface OnConfirmListener {
        void onConfirm(View view);
    }
}
