package com.duapps.ad;

import android.view.Gravity;
import android.widget.PopupWindow;

/**
 * Places a popup shown as a drop-down of the root view: offsets are from the root's bottom-left
 * corner, anchor is a Gravity value.
 */
public class PopupHelper {
    /**
     * Example: root 1080 wide, parent 600 wide: RIGHT gives 480, CENTER_HORIZONTAL gives 240,
     * anything else 0.
     */
    public static int computeX(int anchor, int parentWidth, int rootWidth) {
        switch (anchor & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.RIGHT:
                return rootWidth - parentWidth;
            case Gravity.CENTER_HORIZONTAL:
                return (rootWidth - parentWidth) / 2;
            default:
                return 0;
        }
    }

    public static int computeY(int anchor, int parentHeight, int rootHeight) {
        switch (anchor & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.BOTTOM:
                // Example: root 1000 high, parent 200: BOTTOM gives -200, CENTER_VERTICAL gives
                // -600, and the default -1000 puts it at the root's top.
                return -parentHeight;
            case Gravity.CENTER_VERTICAL:
                return -(rootHeight + parentHeight) / 2;
            default:
                return -rootHeight;
        }
    }

    public static void setWindowLayoutType(PopupWindow popup, int type) {
        popup.setWindowLayoutType(type);
    }
}
