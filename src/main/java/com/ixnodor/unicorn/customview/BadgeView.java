/*
 * Builds a clickable frame holding a centred 24dp mail icon and a 9dp red dot with a white outline
 * pinned to the top end corner; the dot starts hidden and setShowNum shows or hides it.
 */
package com.ixnodor.unicorn.customview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * 消息图标，右上角红点提示未读消息
 */
public class BadgeView extends FrameLayout {

    private final View dot;

    public BadgeView(Context context) {
        this(context, null);
    }

    public BadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        // Sizes are given in dp and converted with the screen density, e.g. density 3 gives a 72px
        // icon, a 27px dot and a 3px outline.
        float density = getResources().getDisplayMetrics().density;
        ImageView icon = new ImageView(context);
        icon.setImageResource(android.R.drawable.sym_action_email);
        int iconSize = (int) (24 * density);
        addView(icon, new LayoutParams(iconSize, iconSize, Gravity.CENTER));

        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Color.RED);
        circle.setStroke((int) density, Color.WHITE);
        dot = new View(context);
        dot.setBackground(circle);
        dot.setVisibility(GONE);
        int dotSize = (int) (9 * density);
        addView(dot, new LayoutParams(dotSize, dotSize, Gravity.TOP | Gravity.END));
    }

    public void setShowNum(boolean show) {
        dot.setVisibility(show ? VISIBLE : GONE);
    }
}
