/*
 * Untitled dialog that lists pack names in a grid, pinned to the top of the window at a vertical
 * offset the caller gives and stretched to full width. newInstance stores the names and the offset
 * as arguments. onCreateView binds the names, and a tap closes the dialog and reports the tapped
 * position to the listener. onStart then places the window.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.ixnodor.unicorn.R;

import java.util.ArrayList;

/**
 * 券包名称选择对话框，显示在下拉按钮下方，选中后回调其位置
 */
public class PackNameDialog extends DialogFragment {

    private OnPackSelectedListener listener;

    public static PackNameDialog newInstance(ArrayList<String> names, int yOffsetPx) {
        PackNameDialog dialog = new PackNameDialog();
        Bundle args = new Bundle();
        args.putStringArrayList("names", names);
        // Offset in pixels from the top of the window, read back in onStart as the window's y
        // position.
        args.putInt("y", yOffsetPx);
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnPackSelectedListener(OnPackSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate because the style has to be chosen before the dialog is built.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_pack_name, container, false);
        GridView gridView = view.findViewById(R.id.gv_pack);
        gridView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1,
                getArguments().getStringArrayList("names")));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                dismiss();
                if (listener != null) {
                    // The position is the index into the names list passed to newInstance, so the
                    // caller can map it back to its own data.
                    listener.onPackSelected(v, position);
                }
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Done in onStart because the dialog window exists by then; setAttributes applies the
        // changed gravity, offset and width.
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.TOP;
        params.y = getArguments().getInt("y");
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
    }

    public interface OnPackSelectedListener {
        void onPackSelected(View view, int position);
    }
}
