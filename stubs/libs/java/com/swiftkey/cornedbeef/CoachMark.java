// Stand-in for SwiftKey's CornedBeef library (com.swiftkey.cornedbeef.CoachMark), which no registry serves here:
// a coach mark shows a message in a PopupWindow placed at its anchor view, dismissed by a tap, by a touch outside
// it or after its timeout, and then tells its OnDismissListener. Subclasses (the app's BeemBubbleCoachMark)
// give the look in createContentView and may move the popup in getPopupPosition; their builders extend
// CoachMarkBuilder and build() them with the CoachMark(CoachMarkBuilder) constructor.
package com.swiftkey.cornedbeef;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public abstract class CoachMark {
    protected final Context mContext;
    protected final View mAnchor;
    protected final PopupWindow mPopup;
    private final String mMessage;
    private final long mTimeout;
    private final OnDismissListener mDismissListener;
    private final Runnable mDismissRunnable = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    protected CoachMark(CoachMarkBuilder builder) {
        mContext = builder.context;
        mAnchor = builder.anchor;
        mMessage = builder.message;
        mTimeout = builder.timeout;
        mDismissListener = builder.dismissListener;

        mPopup = new PopupWindow(mContext);
        mPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopup.setAnimationStyle(builder.animationStyle);
        mPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mPopup.setOutsideTouchable(true);
        mPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                mAnchor.removeCallbacks(mDismissRunnable);
                if (mDismissListener != null) {
                    mDismissListener.onDismiss();
                }
            }
        });
    }

    /**
     * Wraps the message (a TextView holding it) in the view the popup shows. Called once, from the first show().
     */
    protected abstract View createContentView(TextView message);

    /**
     * Where the popup's top left corner goes on the screen, given the anchor's rectangle on the screen and the
     * popup's measured size. By default: below the anchor, centred on it, kept inside the screen's width.
     */
    protected Point getPopupPosition(Rect anchor, int popupWidth, int popupHeight) {
        int screenWidth = mAnchor.getRootView().getWidth();
        int x = Math.max(0, Math.min(anchor.centerX() - popupWidth / 2, screenWidth - popupWidth));
        return new Point(x, anchor.bottom);
    }

    /** Shows the coach mark; if the anchor is not in a window yet, as soon as it is. */
    public void show() {
        if (mAnchor.getWindowToken() == null) {
            mAnchor.post(new Runnable() {
                @Override
                public void run() {
                    show();
                }
            });
            return;
        }
        if (mPopup.getContentView() == null) {
            TextView message = new TextView(mContext);
            message.setText(mMessage);
            View content = createContentView(message);
            content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            mPopup.setContentView(content);
        }
        View content = mPopup.getContentView();
        content.measure(View.MeasureSpec.makeMeasureSpec(mAnchor.getRootView().getWidth(), View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int[] location = new int[2];
        mAnchor.getLocationOnScreen(location);
        Rect anchor = new Rect(location[0], location[1], location[0] + mAnchor.getWidth(), location[1] + mAnchor.getHeight());
        Point position = getPopupPosition(anchor, content.getMeasuredWidth(), content.getMeasuredHeight());
        mPopup.showAtLocation(mAnchor, Gravity.NO_GRAVITY, position.x, position.y);
        if (mTimeout > 0) {
            mAnchor.postDelayed(mDismissRunnable, mTimeout);
        }
    }

    public void dismiss() {
        mPopup.dismiss();
    }

    public interface OnDismissListener {
        void onDismiss();
    }

    public static abstract class CoachMarkBuilder {
        protected final Context context;
        protected final View anchor;
        protected final String message;
        protected long timeout;
        protected OnDismissListener dismissListener;
        protected int animationStyle = -1;

        public CoachMarkBuilder(Context context, View anchor, String message) {
            this.context = context;
            this.anchor = anchor;
            this.message = message;
        }

        /** Milliseconds before the coach mark dismisses itself; 0 (the default) keeps it until tapped. */
        public CoachMarkBuilder setTimeout(long timeout) {
            this.timeout = timeout;
            return this;
        }

        public CoachMarkBuilder setOnDismissListener(OnDismissListener listener) {
            this.dismissListener = listener;
            return this;
        }

        /** The popup's window animation style (PopupWindow.setAnimationStyle); -1 (the default) is the platform's. */
        public CoachMarkBuilder setAnimation(int animationStyle) {
            this.animationStyle = animationStyle;
            return this;
        }

        public abstract CoachMark build();
    }
}
