/*
 * A GridView that measures to full content height the same way as GridViewForScroll and, after
 * drawing its children, draws divider lines along their edges with a one-pixel paint.
 */
package com.ixnodor.unicorn.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

/**
 * 带分割线的网格，放在滚动容器中时按内容撑开全部高度
 */
public class LineGridView extends GridView {

    private final Paint linePaint = new Paint();

    public LineGridView(Context context) {
        this(context, null);
    }

    public LineGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(0xFFE5E5E5);
        linePaint.setStrokeWidth(1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // At least 1, so the modulo below never works with a zero or negative column count.
        int columns = Math.max(1, getNumColumns());
        for (int i = 0; i < getChildCount(); i++) {
            View cell = getChildAt(i);
            // 每格画下边线，除每行最后一格外再画右边线
            canvas.drawLine(cell.getLeft(), cell.getBottom(), cell.getRight(), cell.getBottom(), linePaint);
            // E.g. with 3 columns, cells 0 and 1 get a right line and cell 2 does not, since (2 +
            // 1) % 3 is 0.
            if ((i + 1) % columns != 0) {
                canvas.drawLine(cell.getRight(), cell.getTop(), cell.getRight(), cell.getBottom(), linePaint);
            }
        }
    }
}
