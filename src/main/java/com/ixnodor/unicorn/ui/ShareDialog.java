/*
 * Full-width share sheet with no title, anchored to the bottom of the screen, with four target
 * buttons and a cancel button that all use one click method. A tap on any of them closes the
 * dialog. A tap on a target also reports its index in ITEM_IDS to the listener, matching the 0 to
 * 3 numbering in the class comment.
 */
package com.ixnodor.unicorn.ui;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.ixnodor.unicorn.R;

/**
 * 分享对话框：0 微信好友，1 朋友圈，2 QQ图片，3 QQ链接
 */
public class ShareDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Order matters: each id's index in this array is the position passed to the listener.
     */
    private static final int[] ITEM_IDS = {R.id.share_wechat, R.id.share_moments, R.id.share_qq_image, R.id.share_qq_link};
    private OnItemPickListener listener;

    public static ShareDialog newInstance() {
        return new ShareDialog();
    }

    public void setOnItemPickListener(OnItemPickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_share, container, false);
        for (int id : ITEM_IDS) {
            view.findViewById(id).setOnClickListener(this);
        }
        // Cancel shares the click handler but is not in ITEM_IDS, so a tap on it only dismisses.
        view.findViewById(R.id.share_cancel).setOnClickListener(this);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.BOTTOM;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
    }

    @Override
    public void onClick(View v) {
        dismiss();
        // Linear search over the four ids; for share_moments the loop reports index 1.
        for (int i = 0; i < ITEM_IDS.length; i++) {
            if (v.getId() == ITEM_IDS[i] && listener != null) {
                listener.onItemPicked(v, i);
            }
        }
    }

    public interface OnItemPickListener {
        void onItemPicked(View view, int position);
    }
}
