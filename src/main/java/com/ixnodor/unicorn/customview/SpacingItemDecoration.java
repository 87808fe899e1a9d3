/*
 * Adds blank space below every RecyclerView item without drawing anything. The gap is space
 * pixels, 1 by default, or the value passed to the second constructor.
 */
package com.ixnodor.unicorn.customview;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/***
 * @desc：RecyclerView分隔线
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    private int space = 1;

    public SpacingItemDecoration() {
    }

    /**
     * 设置分隔线宽度
     *
     * @param space
     */
    public SpacingItemDecoration(int space) {
        this.space = space;
    }

    /**
     * Only the bottom edge gets space, the last item included, so this suits a vertical list and
     * leaves horizontal gaps at zero.
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        //只设置bottom，即xml布局中orientation="vertical"（竖直排列）
        outRect.bottom = space;
    }
}
