/*
 * A TextView whose constructors all lead to the three-argument one, which reads the icon font
 * asset on the first construction and sets it as the typeface, so each glyph in the text draws
 * from that font.
 */
package com.ixnodor.unicorn.customview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/***
 * @desc：图标字体TextView，字体取自assets/fonts/iconfont.ttf
 */
public class FontIconView extends TextView {
    /**
     * Loaded once and shared by every instance, since list rows create many of these views.
     */
    private static Typeface iconFont;

    public FontIconView(Context context) {
        this(context, null);
    }

    public FontIconView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FontIconView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (iconFont == null) {
            iconFont = Typeface.createFromAsset(context.getAssets(), "fonts/iconfont.ttf");
        }
        setTypeface(iconFont);
    }
}
