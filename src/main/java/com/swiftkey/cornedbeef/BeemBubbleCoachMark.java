/*
 * Builds a coach mark whose content is the message on a rounded, padded background, with a small
 * triangle of the same colour above or below it, and places the popup against the anchor's
 * rectangle. The builder's showBelowAnchor flag is true unless set, and is copied once at
 * construction. It decides which way the triangle points, whether the triangle comes before or
 * after the message in the vertical layout, and whether getPopupPosition keeps the superclass's y
 * or lifts the popup above the anchor. createContentView has to run before getPopupPosition,
 * because the latter shifts the arrow view that the former creates.
 */
package com.swiftkey.cornedbeef;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The app's coach mark: the message in a rounded bubble whose arrow points at the anchor, below
 * the anchor (the default) or above it.
 */
public class BeemBubbleCoachMark extends CoachMark {

    private static final int BUBBLE_COLOR = 0xEE333333;

    private final boolean showBelowAnchor;
    /**
     * Null until createContentView builds it; getPopupPosition moves it sideways, so it must exist
     * by then.
     */
    private View arrow;

    private BeemBubbleCoachMark(BubbleCoachMarkBuilder builder) {
        super(builder);
        showBelowAnchor = builder.showBelowAnchor;
    }

    @Override
    protected View createContentView(TextView message) {
        int padding = dp(12);
        message.setTextColor(Color.WHITE);
        message.setPadding(padding, padding, padding, padding);
        GradientDrawable bubble = new GradientDrawable();
        bubble.setColor(BUBBLE_COLOR);
        bubble.setCornerRadius(dp(8));
        message.setBackground(bubble);

        // A triangle pointing up at an anchor above the bubble, or down at one below it.
        int arrowWidth = dp(16);
        int arrowHeight = dp(8);
        Path path = new Path();
        // Coordinates lie in an arrowWidth by arrowHeight box. Below the anchor the apex is at the
        // top middle, for example (8dp, 0) in a 16 by 8dp box, so it points up at the anchor;
        // above the anchor the apex sits at the bottom middle and points down.
        if (showBelowAnchor) {
            path.moveTo(0, arrowHeight);
            path.lineTo(arrowWidth / 2f, 0);
            path.lineTo(arrowWidth, arrowHeight);
        } else {
            path.moveTo(0, 0);
            path.lineTo(arrowWidth / 2f, arrowHeight);
            path.lineTo(arrowWidth, 0);
        }
        path.close();
        // The standard size equals the path's box, so the triangle exactly fills the arrow view
        // laid out at arrowWidth by arrowHeight through arrowParams.
        ShapeDrawable triangle = new ShapeDrawable(new PathShape(path, arrowWidth, arrowHeight));
        triangle.getPaint().setColor(BUBBLE_COLOR);
        arrow = new View(mContext);
        arrow.setBackground(triangle);

        LinearLayout content = new LinearLayout(mContext);
        content.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(arrowWidth, arrowHeight);
        arrowParams.gravity = Gravity.CENTER_HORIZONTAL;
        if (showBelowAnchor) {
            content.addView(arrow, arrowParams);
            content.addView(message);
        } else {
            content.addView(message);
            content.addView(arrow, arrowParams);
        }
        return content;
    }

    /**
     * Centred on the anchor within the screen's width, under or over it; the arrow moves to stay
     * on the anchor's centre when the bubble is pushed sideways.
     */
    @Override
    protected Point getPopupPosition(Rect anchor, int popupWidth, int popupHeight) {
        Point position = super.getPopupPosition(anchor, popupWidth, popupHeight);
        if (!showBelowAnchor) {
            // Only y changes here, so the popup's bottom edge meets the anchor's top. Example:
            // anchor.top 500 and popupHeight 120 give y 380.
            position.y = anchor.top - popupHeight;
        }
        // The arrow is centred in the layout, so the offset is the anchor's centre minus the
        // popup's centre. Example: anchor centre 100, popup x 20 and width 300 give a popup centre
        // of 170, so the arrow moves 70 px left.
        arrow.setTranslationX(anchor.centerX() - (position.x + popupWidth / 2f));
        return position;
    }

    /**
     * applyDimension returns a float and the cast truncates it. For example, 12dp at density 2.75
     * gives 33, and 8dp at density 1.3 gives 10.4, which becomes 10.
     */
    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, mContext.getResources().getDisplayMetrics());
    }

    public static class BubbleCoachMarkBuilder extends CoachMarkBuilder {
        private boolean showBelowAnchor = true;

        public BubbleCoachMarkBuilder(Context context, View anchor, String message) {
            super(context, anchor, message);
        }

        public BubbleCoachMarkBuilder setShowBelowAnchor(boolean showBelowAnchor) {
            this.showBelowAnchor = showBelowAnchor;
            return this;
        }

        @Override
        public CoachMark build() {
            return new BeemBubbleCoachMark(this);
        }
    }
}
