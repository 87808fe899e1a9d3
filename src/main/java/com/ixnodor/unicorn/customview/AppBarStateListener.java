/*
 * Turns the AppBarLayout's continuous offset callbacks into three discrete states and notifies the
 * subclass only when the state changes. The last state is kept in a field that starts as IDLE. So
 * a first callback at offset zero reports EXPANDED, while a first callback in the middle of a
 * scroll reports nothing.
 */
package com.ixnodor.unicorn.customview;

import android.support.design.widget.AppBarLayout;

/***
 * @desc：appbar状态监听器
 */
public abstract class AppBarStateListener implements AppBarLayout.OnOffsetChangedListener {
    public enum State {
        EXPANDED,       //展开
        COLLAPSED,    //收缩
        IDLE;     //中间状态
    }

    private State state = State.IDLE;

    @Override
    public final void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        if (verticalOffset == 0) {
            if (state != State.EXPANDED) {
                onStateChanged(appBarLayout, State.EXPANDED);
            }

            state = State.EXPANDED;
        } else if (Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange()) {
            if (state != State.COLLAPSED) {
                onStateChanged(appBarLayout, State.COLLAPSED);
            }

            state = State.COLLAPSED;
        } else {
            if (state != State.IDLE) {
                onStateChanged(appBarLayout, State.IDLE);
            }

            state = State.IDLE;
        }
    }

    /**
     * Called when the offset enters a different state, before the stored state is updated.
     */
    public abstract void onStateChanged(AppBarLayout appBarLayout, State state);
}
