// Stand-in for cpiz's BubbleView (com.github.cpiz:BubbleView, JitPack), which no registry serves here:
// BubbleLinearLayout as a plain LinearLayout, without the bubble frame and arrow.
package com.cpiz.android.bubbleview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class BubbleLinearLayout extends LinearLayout {
    public BubbleLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
