/*
 * Month picker dialog that offers the current year and the nine before it and opens on the current
 * year and month. On confirm it closes itself and gives the listener the choice as the year, a
 * dash and the month, with no zero padding.
 */
package com.ixnodor.unicorn.ui;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.ixnodor.unicorn.R;

import java.util.Calendar;

/**
 * 月份选择对话框（近十年），选中后回调 "yyyy-M"，如 "2025-3"
 */
public class MonthPickerDialog extends DialogFragment {

    private OnDateSelectedListener listener;

    public MonthPickerDialog() {
    }

    public void setOnDateSelectedListener(OnDateSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(R.string.month_picker_title);
        View view = inflater.inflate(R.layout.dialog_month_picker, container, false);
        final NumberPicker yearPicker = view.findViewById(R.id.np_year);
        final NumberPicker monthPicker = view.findViewById(R.id.np_month);

        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // Ten years in all: in 2025 the year range is 2016 to 2025.
        yearPicker.setMinValue(year - 9);
        yearPicker.setMaxValue(year);
        yearPicker.setValue(year);
        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(12);
        // Calendar counts months from 0, so 1 is added to fit the 1 to 12 range of the month
        // picker.
        monthPicker.setValue(calendar.get(Calendar.MONTH) + 1);

        view.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    // March 2025 gives "2025-3", not "2025-03", because the two ints are joined as
                    // they are.
                    listener.onDateSelected(v, yearPicker.getValue() + "-" + monthPicker.getValue());
                }
            }
        });
        return view;
    }

    public interface OnDateSelectedListener {
        void onDateSelected(View view, String date);
    }
}
