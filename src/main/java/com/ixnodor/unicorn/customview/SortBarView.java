/*
 * Lays out four equal-width text items. A click toggles that item's own direction flag, highlights
 * it in red with an arrow, resets the others to their plain names in dark gray, and reports the
 * new flag through the listener method for that item. The flags persist per item, so coming back
 * to an item continues from its last direction.
 */
package com.ixnodor.unicorn.customview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/***
 * @desc：排序栏（综合/销量/价格/人气），每次点击切换该项的箭头方向
 */
public class SortBarView extends LinearLayout {

    /**
     * Index order here decides which listener method select calls: 0, 1, 2, then any other index.
     */
    private static final String[] NAMES = {"综合", "销量", "价格", "人气"};

    private final TextView[] items = new TextView[NAMES.length];
    /**
     * All false at first, so the first click on an item sets true and shows "↓", and the second
     * click shows "↑".
     */
    private final boolean[] downArrows = new boolean[NAMES.length];
    private OnSortChangeListener listener;

    public SortBarView(Context context) {
        this(context, null);
    }

    public SortBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        for (int i = 0; i < NAMES.length; i++) {
            final int index = i;
            items[i] = new TextView(context);
            items[i].setText(NAMES[i]);
            items[i].setGravity(Gravity.CENTER);
            items[i].setPadding(0, 24, 0, 24);
            items[i].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(index);
                }
            });
            // Zero width with weight 1 gives each item an equal share of the bar.
            addView(items[i], new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    public void setOnItemClickListener(OnSortChangeListener listener) {
        this.listener = listener;
    }

    private void select(int index) {
        downArrows[index] = !downArrows[index];
        for (int i = 0; i < items.length; i++) {
            items[i].setTextColor(i == index ? Color.RED : Color.DKGRAY);
            items[i].setText(i == index ? NAMES[i] + (downArrows[i] ? "↓" : "↑") : NAMES[i]);
        }
        // Without a listener the bar still updates its own text and colors.
        if (listener == null) {
            return;
        }
        switch (index) {
            case 0:
                listener.onSynthesize(downArrows[index]);
                break;
            case 1:
                listener.onSales(downArrows[index]);
                break;
            case 2:
                listener.onPrice(downArrows[index]);
                break;
            default:
                listener.onPopularity(downArrows[index]);
                break;
        }
    }

    public interface OnSortChangeListener {
        void onSynthesize(boolean downArrow);

        void onSales(boolean downArrow);

        void onPrice(boolean downArrow);

        void onPopularity(boolean downArrow);
    }
}
