package com.zalveto.mosaicforchildren.controller;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

/**
 * Helpers for MainActivity's buttons.
 */
public class Util {
    // The shade laid over a button's background while it is pressed.
    static final int SHADOW_COLOR = Color.argb(96, 0, 0, 0);

    /**
     * The value of the static int field name of an R class (for example R.id.class), or -1 when
     * there is no such field.
     */
    public static int getResId(String name, Class<?> c) {
        try {
            return c.getField(name).getInt(null);
        }
        catch (Exception e) {
            return -1;
        }
    }

    /**
     * Shades the touched view's background while it is pressed. Returns false, so the view still
     * handles the touch and its click happens.
     */
    public static View.OnTouchListener getTouchListenerShadow() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Drawable background = v.getBackground();
                if (background == null)
                    return false;
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        background.setColorFilter(SHADOW_COLOR, PorterDuff.Mode.SRC_ATOP);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        background.clearColorFilter();
                        break;
                }
                return false;
            }
        };
    }
}
