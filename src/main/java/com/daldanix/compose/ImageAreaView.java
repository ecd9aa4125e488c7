package com.daldanix.compose;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.daldanix.beem.R;
import com.daldanix.beem.commons.AppLogger;

/**
 * Holds an image with a movable selection area on top: one finger drags the area, a pinch resizes
 * it, and getSelectedArea maps it to drawable pixels. The layout height is used as both width and
 * height, so the view is treated as square.
 */
public class ImageAreaView extends ConstraintLayout implements View.OnTouchListener, ScaleGestureDetector.OnScaleGestureListener {

    // Attributes
    private ImageView   image_view;
    private View        area_view;

    private float sX;
    private float sY;
    private float dX;
    private float dY;
    private float scaleFactor;
    private boolean inScale;

    private ScaleGestureDetector gestureScale;

    // Construct
    public ImageAreaView(Context context) {
        super(context);
        init(context);
    }

    public ImageAreaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ImageAreaView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        init(context);
    }

    // init
    private void init(Context context) {
        inflate(getContext(), R.layout.image_area_view, this);

        // Init scale factor
        scaleFactor = 1.f;
        inScale     = false;

        // Get views
        image_view = (ImageView)this.findViewById(R.id.image_view);
        area_view = this.findViewById(R.id.area_view);

        // Set scale gesture detector
        gestureScale = new ScaleGestureDetector(context, this);

        // Set this listener
        setOnTouchListener(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        ViewGroup.LayoutParams pView = getLayoutParams();
        // The base area size comes from the declared layout height, not the measured one, and
        // keeps a 3:2 ratio. For example, a height of 900 gives a base of 900 x 600.
        sX = (float)pView.height;
        sY = sX * 2.f / 3.f;
    }

    // View overrides
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Manage scale gesture
        gestureScale.onTouchEvent(event);

        // Gesture move
        if (!inScale && event.getPointerCount() <= 1) {
            // Get view layout
            ViewGroup.LayoutParams pView = getLayoutParams();
            // The same size bounds both axes, matching the square assumption in onMeasure.
            int size = pView.height;

            // Scroll top/left
            switch (event.getAction()) {
                // On touch down remember the offset to the area
                case MotionEvent.ACTION_DOWN:
                    // Stores the gap between the finger (screen coordinates) and the area's
                    // top-left corner, so the grabbed point stays under the finger while moving.
                    dX = area_view.getX() - event.getRawX();
                    dY = area_view.getY() - event.getRawY();
                    AppLogger.log_d("scale", "ACTION_DOWN "+dX+","+dY);
                    break;
                // On move drag the area, kept inside the view
                case MotionEvent.ACTION_MOVE:
                    float x = event.getRawX() + dX;
                    float y = event.getRawY() + dY;

                    // Keeps the area inside the view. For example, with size 900 and area width
                    // 450, x stays within 0..450.
                    if (x < 0) x = 0;
                    if (y < 0) y = 0;
                    if (x > (size - area_view.getLayoutParams().width)) x = size - area_view.getLayoutParams().width;
                    if (y > (size - area_view.getLayoutParams().height)) y = size - area_view.getLayoutParams().height;

                    AppLogger.log_d("scale", "ACTION_MOVE "+x+","+y);

                    // A zero duration moves the area at once instead of animating.
                    area_view.animate()
                            .x(x)
                            .y(y)
                            .setDuration(0)
                            .start();
                    break;
                default:
                    AppLogger.log_d("scale", "ACTION_OTHER "+event.getAction());
                    // Other actions, including ACTION_UP, report the event as not handled.
                    return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Use factor to change size
        scaleFactor *= detector.getScaleFactor();
        AppLogger.log_d("scale",""+scaleFactor);

        // Don't let the object get too small or too large.
        scaleFactor = Math.max(.25f, scaleFactor );
        // The factor stays within 0.25..1, so the area never grows past its base size.
        scaleFactor = Math.min(1.f, scaleFactor );

        // Round to two digits for the size only, so that small steps still add up in scaleFactor
        float rounded = (int)(scaleFactor * 100.f) / 100.f;

        // For example, base 900 x 600 at factor 0.5 gives 450 x 300.
        area_view.getLayoutParams().width  = (int)(sX * rounded);
        area_view.getLayoutParams().height = (int)(sY * rounded);
        area_view.requestLayout();
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        AppLogger.log_d("scale","onScaleBegin");
        // While this is true, onTouch skips dragging so a pinch does not also move the area.
        inScale = true;
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        AppLogger.log_d("scale","onScaleEnd");
        AppLogger.log_d("scale",getSelectedArea().toString());
        inScale = false;
    }

    // Attributes
    public Rect getSelectedArea() {
        // A drawable must be set; its intrinsic size is the target scale.
        Drawable dDrawable = image_view.getDrawable();

        // View layout
        float layout_size = (float)getLayoutParams().height;

        // Selection properties
        float x = area_view.getX();
        float y = area_view.getY();

        float pw = (float)area_view.getMeasuredWidth() / layout_size;
        float ph = (float)area_view.getMeasuredHeight() / layout_size;

        // Drawable dimensions
        float dw = dDrawable.getIntrinsicWidth();
        float dh = dDrawable.getIntrinsicHeight();

        // With a 900 layout and an 1800 x 1200 drawable, x = 90 maps to 180. The last two values
        // are the right and bottom edges: the left and top plus the selection size in drawable pixels.
        return new Rect(
                (int)(x / layout_size * dw),
                (int)(y / layout_size * dh),
                (int)(x / layout_size * dw + dw * pw),
                (int)(y / layout_size * dh + dh * ph)
            );
    }
}
