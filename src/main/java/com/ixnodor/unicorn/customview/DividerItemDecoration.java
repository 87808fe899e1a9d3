/*
 * Draws divider lines between RecyclerView items. getItemOffsets reserves dividerSize pixels
 * beside each item, and onDraw paints the theme's list divider into that gap for every visible
 * child. The orientation chosen at construction picks both the side of the gap and the drawing
 * routine. The routines place each line exactly where the offset leaves room, so changing one side
 * means changing the other too.
 */
package com.ixnodor.unicorn.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/***
 * @desc：RecyclerView分隔线
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Theme attribute read once in the constructor to fetch the platform's list divider drawable.
     */
    private final static int[] ATTRS = new int[]{android.R.attr.listDivider};

    /**
     * Thickness in pixels of the gap reserved and drawn. Both getItemOffsets and the draw routines
     * use it rather than the drawable's intrinsic size, which keeps the line and the gap the same
     * size.
     */
    private int dividerSize = 1;
    private Drawable divider;
    private int orientation;
    private Paint paint;

    public DividerItemDecoration(Context context, int orientation) {
        // Only the two LinearLayoutManager constants are accepted; any other value fails here, at
        // construction, instead of drawing wrongly later.
        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("请输入正确的参数！");
        }
        this.orientation = orientation;
        // The TypedArray must be recycled after reading. The drawable can be null when the theme
        // defines no list divider, which is why the draw routines check it.
        TypedArray typedArray = context.obtainStyledAttributes(ATTRS);
        divider = typedArray.getDrawable(0);
        typedArray.recycle();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // In VERTICAL mode the gap goes on each item's right edge, and in HORIZONTAL mode on its
        // bottom edge. With dividerSize 1, every item, the last one included, gets one extra pixel
        // on that side.
        if (orientation == LinearLayoutManager.VERTICAL) {
            //竖直排列
            outRect.set(0, 0, dividerSize, 0);
        } else {
            //水平排列
            outRect.set(0, 0, 0, dividerSize);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
        if (orientation == LinearLayoutManager.VERTICAL) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }
    }

    //竖直绘制
    private void drawVertical(Canvas c, RecyclerView parent) {
        // The line spans the parent's height inside its top and bottom padding, the same for every
        // child.
        int top = parent.getPaddingTop();
        int bottom = parent.getMeasuredHeight() - parent.getPaddingBottom();
        int childSize = parent.getChildCount();
        for (int i = 0; i < childSize; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The gap from getItemOffsets begins just past the child's right margin, so a child
            // ending at x=300 with no margin gets a line from 300 to 301.
            int left = child.getRight() + layoutParams.rightMargin;
            int right = left + dividerSize;
            if (divider != null) {
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
            // When a paint is present, the same bounds are filled again with it; otherwise only
            // the drawable shows.
            if (paint != null) {
                c.drawRect(left, top, right, bottom, paint);
            }
        }
    }

    //水平绘制
    private void drawHorizontal(Canvas c, RecyclerView parent) {
        int left = parent.getPaddingLeft();
        int right = parent.getMeasuredWidth() - parent.getPaddingRight();
        int childSize = parent.getChildCount();
        for (int i = 0; i < childSize; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Mirrors drawVertical: the line starts below the child's bottom margin, is
            // dividerSize tall and spans the parent's padded width.
            int top = child.getBottom() + layoutParams.bottomMargin;
            int bottom = top + dividerSize;
            if (divider != null) {
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
            if (paint != null) {
                c.drawRect(left, top, right, bottom, paint);
            }
        }
    }
}
