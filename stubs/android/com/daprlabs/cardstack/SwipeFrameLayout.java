// Stand-in for the SwipeDeck card stack library: the FrameLayout that holds the deck in a layout.
package com.daprlabs.cardstack;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SwipeFrameLayout extends FrameLayout {

    public SwipeFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
