/*
 * Draws a thick half-ring. onDraw strokes a 180-degree arc around (centerX, centerY) in the set
 * color, and isPositive picks the lower or upper half. The setters only store values, and onDraw
 * reads them, so changes show on the next draw.
 */
package com.daldanix.beem.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class AddSentimentArticleIconImageView extends View {
    private int centerX;
    private int centerY;
    private int color;
    private Paint paint;
    private int radius;
    /**
     * Reused bounding box for the arc, refilled on each draw so that drawing allocates nothing.
     */
    private RectF rect;
    private boolean isPositive;


    public AddSentimentArticleIconImageView(Context context) {
        super(context);
        initAddSentimentArticleIcon();
    }

    public AddSentimentArticleIconImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAddSentimentArticleIcon();
    }

    public AddSentimentArticleIconImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAddSentimentArticleIcon();
    }


    private void initAddSentimentArticleIcon(){
        paint = new Paint();
        rect = new RectF();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A square of side 2*radius around the center; for example, center (30,30) and radius 20
        // give (10,10)-(50,50).
        rect.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        paint.setColor(getColor());
        // The cast happens before the division, so odd radii keep the half (radius 5 gives 2.5).
        // The stroke straddles the circle, so radius 20 paints a band from 15 to 25 away from the
        // center.
        paint.setStrokeWidth((float)radius/2);
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setStyle(Paint.Style.STROKE);

        // Canvas angles start at 3 o'clock and sweep clockwise, so 0..180 covers the lower half
        // and 180..360 the upper half.
        if (isPositive)
            canvas.drawArc(rect, 0, 180, false, paint);
        else
            canvas.drawArc(rect, 180, 180, false, paint);

    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public int getCenterX() {
        return centerX;
    }

    public void setCenterX(int centerX) {
        this.centerX = centerX;
    }

    public int getCenterY() {
        return centerY;
    }

    public void setCenterY(int centerY) {
        this.centerY = centerY;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public boolean isPositive() {
        return isPositive;
    }

    public void setPositive(boolean isPositive) {
        this.isPositive = isPositive;
    }
}
