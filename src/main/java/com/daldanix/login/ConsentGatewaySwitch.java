/*
 * A three-state slide switch. The user drags a thumb view sideways inside this layout, and the
 * left label's width follows the thumb so that it fills the space behind it. When the finger
 * lifts, the touch listener picks a new state from the current state and the thumb's position,
 * sets both label texts, and animates the thumb to that state's resting x with SliderAnimation.
 * When the animation ends, the delegate receives the current state, so setDelegate must be called
 * before the first release. The layout must contain the thumb and both labels, because
 * onFinishInflate looks them up by id and uses them without checks.
 */
package com.daldanix.login;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daldanix.beem.R;

public class ConsentGatewaySwitch extends RelativeLayout {
    /**
     * Stays null until setDelegate is called, and onAnimationEnd calls it without a null check.
     */
    private Delegate delegate;

    public ConsentGatewaySwitch(Context context) {
        super(context);
        init();
    }

    public ConsentGatewaySwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ConsentGatewaySwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The lookups are done here rather than in the constructors because the child views exist
        // only once inflation has finished.
        final View thumb = findViewById(R.id.cgswitch_thumb);
        final TextView left = (TextView) findViewById(R.id.cgswitch_label_left);
        final TextView right = (TextView) findViewById(R.id.cgswitch_label_right);

        thumb.setOnTouchListener(new View.OnTouchListener() {
            // dX holds the offset between the thumb's x and the raw touch x, so the thumb keeps
            // the point where it was grabbed instead of jumping under the finger.
            float dX;
            float dY;
            boolean moved = false;
            // Holds 0, 1 or 2. It starts at 0 and lives in this listener, so it carries over from
            // one gesture to the next.
            int state = 0;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int x;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        dX = view.getX() - event.getRawX();
                        dY = view.getY() - event.getRawY();
                        moved = false;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        moved = true;
                        // For example, with the thumb at x 100 and a touch at raw x 130, dX is
                        // -30; when the finger moves to raw x 180, the new x is 150.
                        x = (int) (event.getRawX() + dX);
                        // Clamping to 0..max_x keeps the thumb inside the switch: with a width of
                        // 600 and a thumb of 120, max_x is 480.
                        int max_x = ConsentGatewaySwitch.this.getMeasuredWidth() - thumb.getMeasuredWidth();
                        if (x < 0) {
                            x = 0;
                        }
                        if (x > max_x) {
                            x = max_x;
                        }

                        view.setX(x);

                        ViewGroup.LayoutParams lp = left.getLayoutParams();
                        // The left label is stretched to the thumb's right edge, so it covers
                        // everything the thumb has passed.
                        lp.width = x + thumb.getMeasuredWidth();
                        left.requestLayout();
                        break;

                    case MotionEvent.ACTION_UP:
                        // Both halves use integer division before the result is stored as a float.
                        float thumb_center = thumb.getX() + (thumb.getMeasuredWidth() / 2);
                        float main_center = ConsentGatewaySwitch.this.getMeasuredWidth() / 2;
                        int newState = state;

                        // From state 0, any release goes to state 1 at a quarter of the width,
                        // whatever the drag position. For a width of 600, main_center is 300, so x
                        // is 150.
                        if (state == 0) {
                            x = (int) (main_center / 2);
                            newState = 1;
                            left.setText("");
                            right.setText(R.string.cgateway_switch_confirm);
                        } else if (state == 1) {
                            // From state 1, a thumb centre at or left of the quarter-width point
                            // returns to state 0 at x 0; otherwise the state becomes 2 at the
                            // right edge.
                            if (thumb_center <= main_center / 2)
                            {
                                x = 0;
                                newState = 0;
                                left.setText("");
                                right.setText(R.string.cgateway_switch_no);
                            } else {
                                x = ConsentGatewaySwitch.this.getMeasuredWidth() - thumb.getMeasuredWidth();
                                newState = 2;
                                left.setText(R.string.cgateway_switch_yes);
                                right.setText("");
                            }
                        } else {
                            // Any state other than 0 or 1 animates to x 0, and state 2 becomes
                            // state 0 with the "no" text.
                            if (state == 2) {
                                newState = 0;
                                left.setText("");
                                right.setText(R.string.cgateway_switch_no);
                            }
                            x = 0;
                        }

                        SliderAnimation animation = new SliderAnimation(thumb, left, x);

                        animation.setDuration(400);
                        // state is updated before the animation runs, so a release during the
                        // animation already starts from the new state.
                        state = newState;

                        animation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // This reads the field when the animation ends, not the newState
                                // captured at release.
                                delegate.onChangeState(state);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });

                        thumb.startAnimation(animation);

                        // A touch listener has no performClick of its own, so this call fires the
                        // click on the enclosing switch.
                        performClick();
                        break;

                    default:
                        return false;
                }
                // Returning false for every event lets the thumb's own touch handling also see it.
                return false;
            }
        });
    }

    /**
     * Moves the thumb linearly from its x at construction time to targetX and resizes the left
     * label on each frame.
     */
    public class SliderAnimation extends Animation
    {
        View thumb;
        View left;
        final float startX;
        final float targetX;

        SliderAnimation(View thumb, View left, int targetX)
        {
            this.left = left;
            this.thumb = thumb;
            this.targetX = targetX;
            // The start is captured here so that the slide begins from wherever the drag left the
            // thumb.
            this.startX = thumb.getX();
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            final float diffX = targetX - startX;
            // For example, from a startX of 150 to a target of 480 at interpolatedTime 0.5, newX
            // is 150 + 330 × 0.5 = 315.
            final int newX = (int) (startX + diffX * interpolatedTime);

            thumb.setX(newX);

            ViewGroup.LayoutParams lp = left.getLayoutParams();
            lp.width = newX + thumb.getMeasuredWidth();

            // The layout of the whole switch is requested so that the changed label width takes
            // effect on this frame.
            ConsentGatewaySwitch.this.requestLayout();
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }
    }

    private void init() {

    }

    public interface Delegate {
        /**
         * Receives 0, 1 or 2, the state the switch has settled in.
         */
        void onChangeState(int state);
    }
}
