/*
 * Extends ListView to bound and track pulling past the top of the list. overScrollBy records
 * native overscroll in overScrollDeflection and caps it at density × 300 px unless the
 * OnOverScrollByListener asks otherwise. When a downward drag at the top finds no native
 * overscroll and a wrapper layout is set, onTouchEvent switches to a fake mode that moves the
 * wrapper's top margin with the finger. actionUpProcessing then restores the margin and slides the
 * wrapper back. The wrapper, screen sizes and wrapper top should be set through the setters before
 * touches reach that mode.
 */
package com.daldanix.beem.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class OverScrollListView extends ListView {

	/**
	 * Vertical overscroll cap in pixels, computed once in initBounceListView; for example, density
	 * 2.0 gives 600.
	 */
	private int mMaxYOverscrollDistance;

	OverScrollListViewListenerInfo overScrollListViewListenerInfo;

	public static final int MAX_Y_OVERSCROLL_DISTANCE = 300;

	/**
	 * getMaxScrollAmount returns this fraction of the view height; a view 1000 px tall gives 30.
	 */
	private static final float MAX_SCROLL_FACTOR = 0.03f;

	private OverScrollRefreshStatus overScrollRefreshStatus = OverScrollRefreshStatus.PULL_TO_REFRESH;

	TouchViewListenerInfo touchViewListenerInfo;

	private Context mContext;

	/**
	 * Float.MIN_VALUE marks that there is no previous sample, so the next move only sets a
	 * reference point; the checks lastRawY > Float.MIN_VALUE skip that first sample.
	 */
	private float lastRawY = Float.MIN_VALUE;

	/**
	 * Finger travel in the current fake direction since the last direction change; it is folded
	 * into lastWrapperPosition when the direction flips.
	 */
	private float sum = 0;

	/**
	 * Direction of the last fake-mode move; it decides whether sum is added to or subtracted from
	 * lastWrapperPosition.
	 */
	private LastMove lastMove = LastMove.NONE;

	private enum LastMove {
		UP, DOWN, NONE;
	};

	private OverScrollMoveStatus overScrollMoveStatus;

	private int screenWidth;

	private int screenHeight;

	private LinearLayout wrapperLinearLayout;

	/**
	 * Wrapper top margin offset as of the last direction change; it is the start of the release
	 * animation.
	 */
	int lastWrapperPosition = 0;

	/**
	 * Starts as TO_DETERMINE. overScrollBy sets YES on any negative scrollY, and a downward move
	 * with offset 0 sets NO once a wrapper is set. Nothing shown sets it back to TO_DETERMINE.
	 */
	private IsOverScrollWorks isOverScrollWorks = IsOverScrollWorks.TO_DETERMINE;

	/**
	 * Set once a fake pull-down has moved the wrapper; upward moves push the wrapper back only
	 * while this is true.
	 */
	private boolean isInMotion = false;

	/**
	 * Base top margin that is restored on release; the wrapper height is screenHeight minus this.
	 */
	private int wrapperLinearLayoutTopPostion = 0;

	/**
	 * Consecutive downward moves at the top; the wrapper starts moving only from the third one,
	 * and any upward move resets the count.
	 */
	private int constantDownMovesCounter = 0;

	/**
	 * Net fake pull distance; overScrollDeflection is set to its negation so it reads like a
	 * native negative scrollY.
	 */
	private float fakeOverscrollY = 0;

	private enum IsOverScrollWorks {
		TO_DETERMINE, YES, NO
	};

	/**
	 * Constructor
	 */
	public OverScrollListView(Context context) {
		super(context);
		mContext = context;
		initBounceListView();
	}

	public OverScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initBounceListView();
	}

	public OverScrollListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		initBounceListView();
	}

	/**
	 * Creates the holder lazily, so the listener lists exist before the first add or dispatch.
	 */
	TouchViewListenerInfo getTouchViewListenerInfo() {
		if (touchViewListenerInfo != null) {
			return touchViewListenerInfo;
		}
		touchViewListenerInfo = new TouchViewListenerInfo();
		return touchViewListenerInfo;
	}

	static class TouchViewListenerInfo {
		private List<OnTouchActionMoveListener> onTouchActionMoveListeners = new ArrayList<OnTouchActionMoveListener>();
		private List<OnTouchActionUpListener> onTouchActionUpListeners = new ArrayList<OnTouchActionUpListener>();
		private List<OnTouchActionDownListener> onTouchActionDownListeners = new ArrayList<OnTouchActionDownListener>();
		private List<OnScrollChangedListener> onScrollChangedListeners = new ArrayList<OnScrollChangedListener>();
	}

	public void addOnTouchActionMoveListener(OnTouchActionMoveListener l) {
		getTouchViewListenerInfo().onTouchActionMoveListeners.add(l);
	}

	public interface OnTouchActionMoveListener {
		public boolean onOverScrollActionMove(View v, MotionEvent event);
	}

	public void addOnTouchActionUpListener(OnTouchActionUpListener l) {
		getTouchViewListenerInfo().onTouchActionUpListeners.add(l);
	}

	public interface OnTouchActionUpListener {
		public boolean onOverScrollActionUp(View v, MotionEvent event);
	}

	public void addOnTouchActionDownListener(OnTouchActionDownListener l) {
		getTouchViewListenerInfo().onTouchActionDownListeners.add(l);
	}

	public interface OnTouchActionDownListener {
		public boolean onOverScrollActionDown(View v, MotionEvent event);
	}

	public void addOnScrollChangedListener(OnScrollChangedListener l) {
		getTouchViewListenerInfo().onScrollChangedListeners.add(l);
	}

	public interface OnScrollChangedListener {
		public void onScrollChanged(View v);
	}

	private void initBounceListView() {
		final DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		final float density = metrics.density;
		overScrollMoveStatus = OverScrollMoveStatus.IDLE;
		overScrollDeflection = 0;
		// Scales the dp constant to pixels for this display.
		mMaxYOverscrollDistance = (int) (density * MAX_Y_OVERSCROLL_DISTANCE);
	}

	/**
	 * Get the max allowed scroll amount, needed for when we specify bounded
	 * over scrolling
	 */
	@Override
	public int getMaxScrollAmount() {
		return (int) (MAX_SCROLL_FACTOR * (getBottom() - getTop()));
	}

	/**
	 * bounded scroll by y
	 */
	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
			int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
		// Any negative scrollY proves native overscroll works, so the fake wrapper mode is never
		// entered after that.
		if (scrollY < 0) {
			isOverScrollWorks = IsOverScrollWorks.YES;
		}
		if (scrollY >= 0) {
			this.overScrollMoveStatus = OverScrollMoveStatus.IDLE;
		} else if (scrollY < 0) {
			this.overScrollMoveStatus = OverScrollMoveStatus.OVERSCROLLING;
		}

		// In TAP_TO_REFRESH the deflection is left unchanged, holding whatever value it had.
		if (!OverScrollRefreshStatus.TAP_TO_REFRESH.equals(overScrollRefreshStatus)) {
			this.overScrollDeflection = scrollY;
		}

		// The listener returning true caps Y at mMaxYOverscrollDistance, false passes the caller's
		// maxOverScrollY through; with no listener the cap is used.
		if (getOverScrollListViewListenerInfo().onOverScrollByListener != null) {
			if (getOverScrollListViewListenerInfo().onOverScrollByListener.onOverScrollBy(deltaX, deltaY, scrollX,
					scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent)) {
				return super
						.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
								maxOverScrollX, mMaxYOverscrollDistance, isTouchEvent);
			} else {
				return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
						maxOverScrollX, maxOverScrollY, isTouchEvent);
			}
		} else {
			return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX,
					mMaxYOverscrollDistance, isTouchEvent);
		}
	}

	@Override
	protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
		super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float rawY = event.getRawY();

		// Stays Float.MIN_VALUE with no children, so the offset == 0 checks below fail on an empty
		// list.
		float offset = Float.MIN_VALUE;

		// top of the first child, shifted by the first visible position
		if (getChildCount() > 0) {
			// Each first-visible position subtracts screenWidth × 0.4; with screenWidth 1080 that
			// is 432 per position, and position 0 with the child top at 0 gives offset 0.
			float eventMovingOffset = (-1) * getFirstVisiblePosition() * (screenWidth / 2.0f / 1.25f);
			offset = getChildAt(0).getTop() + eventMovingOffset;
		}

		int action = event.getAction();

		// a situation when List is already overscrolled, but we initiate fake
		// overscroll
		if (IsOverScrollWorks.YES.equals(isOverScrollWorks) && overScrollDeflection < 0
				&& MotionEvent.ACTION_UP == action && getChildAt(0).getTop() == 0) {
			// finish the overscroll and hand the event on as a cancel
			actionUpProcessing(event);
			// As a cancel the list does not process this lift as a normal release, such as an item
			// click.
			event.setAction(MotionEvent.ACTION_CANCEL);
			return super.onTouchEvent(event);
		}

		// The list handles every event first; the fake-mode branches and the move listeners may
		// then replace its result.
		boolean processedTouchEvent = super.onTouchEvent(event);

		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			if (getTouchViewListenerInfo().onTouchActionDownListeners.size() > 0) {
				for (OnTouchActionDownListener l : getTouchViewListenerInfo().onTouchActionDownListeners) {
					l.onOverScrollActionDown(this, event);
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:

			// Finger moving up, so raw Y decreases.
			if (rawY < lastRawY) {

				constantDownMovesCounter = 0;

				// Upward moves only push back a fake pull already in progress.
				if (IsOverScrollWorks.NO.equals(isOverScrollWorks) && isInMotion) {

					// On a flip from down, the pending sum is folded in (lastWrapperPosition 0 and
					// sum 50 become 50) and lastRawY is dropped, so this sample only sets a new
					// reference.
					if (LastMove.DOWN.equals(lastMove)) {
						lastWrapperPosition = (int) (lastWrapperPosition + sum);
						sum = 0;
						lastRawY = Float.MIN_VALUE;
					}

					if (lastRawY > Float.MIN_VALUE) {
						// For example, lastWrapperPosition 50 and a 20 px move up give a top
						// margin of 30 and lower fakeOverscrollY by 20.
						sum = sum + lastRawY - rawY;
						fakeOverscrollY = fakeOverscrollY - lastRawY + rawY;

						// The params are rebuilt for whichever parent layout type the wrapper has,
						// keeping full width and height screenHeight minus the base top.
						if (wrapperLinearLayout.getLayoutParams() instanceof FrameLayout.LayoutParams) {
							FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
									FrameLayout.LayoutParams.MATCH_PARENT, screenHeight - wrapperLinearLayoutTopPostion,
									Gravity.TOP);
							params.topMargin = (int) (lastWrapperPosition - sum);
							wrapperLinearLayout.setLayoutParams(params);
						}

						if (wrapperLinearLayout.getLayoutParams() instanceof LinearLayout.LayoutParams) {
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
									FrameLayout.LayoutParams.MATCH_PARENT, screenHeight - wrapperLinearLayoutTopPostion);
							params.topMargin = (int) (lastWrapperPosition - sum);
							wrapperLinearLayout.setLayoutParams(params);
						}
					}

					overScrollDeflection = (int) (-1 * fakeOverscrollY);

					lastMove = LastMove.UP;
					// Marked as handled so the caller sees a fake-mode move as consumed.
					processedTouchEvent = true;
				}
			} else if (rawY > lastRawY) {

				// The first downward move with the list at its top, before any native overscroll
				// has been seen and with a wrapper set, switches to fake mode.
				if (offset == 0.0f && IsOverScrollWorks.TO_DETERMINE.equals(isOverScrollWorks) && wrapperLinearLayout != null) {
					isOverScrollWorks = IsOverScrollWorks.NO;
				}

				if (IsOverScrollWorks.NO.equals(isOverScrollWorks) && offset == 0.0f) {

					constantDownMovesCounter++;

					// On a flip from up, the pending sum is subtracted and lastRawY is dropped, as
					// in the upward branch.
					if (LastMove.UP.equals(lastMove)) {
						lastWrapperPosition = (int) (lastWrapperPosition - sum);
						sum = 0;
						lastRawY = Float.MIN_VALUE;
					}

					// Counts 1 and 2 are ignored, so the wrapper moves from the third consecutive
					// downward sample on.
					if (lastRawY > Float.MIN_VALUE && constantDownMovesCounter > 2) {
						sum = sum + rawY - lastRawY;
						fakeOverscrollY = fakeOverscrollY + rawY - lastRawY;

						if (wrapperLinearLayout.getLayoutParams() instanceof FrameLayout.LayoutParams) {
							FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
									FrameLayout.LayoutParams.MATCH_PARENT, screenHeight - wrapperLinearLayoutTopPostion,
									Gravity.TOP);
							params.topMargin = (int) (lastWrapperPosition + sum);
							wrapperLinearLayout.setLayoutParams(params);
						} else if (wrapperLinearLayout.getLayoutParams() instanceof LinearLayout.LayoutParams) {
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
									FrameLayout.LayoutParams.MATCH_PARENT, screenHeight - wrapperLinearLayoutTopPostion);
							params.topMargin = (int) (lastWrapperPosition + sum);
							wrapperLinearLayout.setLayoutParams(params);
						}

						// From here upward moves may push the wrapper back, and release takes the
						// animated path.
						isInMotion = true;
						this.overScrollMoveStatus = OverScrollMoveStatus.OVERSCROLLING;
					}

					overScrollDeflection = (int) (-1 * fakeOverscrollY);

					// Receives this sample's downward distance, for example rawY 520 after 500
					// gives 20; it is called even before the third move, but not right after a
					// direction flip.
					if (getOverScrollListViewListenerInfo().onOverScrollByListener != null && lastRawY > Float.MIN_VALUE) {
						getOverScrollListViewListenerInfo().onOverScrollByListener
								.onCustomOverScrollBy((int) (rawY - lastRawY));
					}

					lastMove = LastMove.DOWN;
					processedTouchEvent = true;
				}
			}

			// Each listener's return value overwrites processedTouchEvent, so the last listener
			// added decides the result.
			if (getTouchViewListenerInfo().onTouchActionMoveListeners.size() > 0) {
				for (OnTouchActionMoveListener l : getTouchViewListenerInfo().onTouchActionMoveListeners) {
					processedTouchEvent = l.onOverScrollActionMove(this, event);
				}
			}

			break;
		case MotionEvent.ACTION_UP:
			actionUpProcessing(event);
			break;
		case MotionEvent.ACTION_CANCEL:
			// Only isInMotion is cleared here; sum, fakeOverscrollY and the wrapper margin keep
			// their values.
			isInMotion = false;
			break;
		}

		// Recorded after every handled event, including down, so the first move is measured from
		// the press position.
		lastRawY = rawY;
		return processedTouchEvent;
	}

	/**
	 * In fake mode after a pull, this restores the margin, animates back and notifies the up
	 * listeners when the animation ends. In fake mode without a pull, it resets at once and
	 * notifies nobody. Otherwise it notifies the up listeners immediately with the original event.
	 */
	private void actionUpProcessing(final MotionEvent event) {
		if (IsOverScrollWorks.NO.equals(isOverScrollWorks)
				&& OverScrollMoveStatus.OVERSCROLLING.equals(this.overScrollMoveStatus)) {
			// The listeners run after the animation, when the dispatched event has been recycled.
			final MotionEvent upEvent = MotionEvent.obtain(event);
			this.overScrollDeflection = (int) (-1 * fakeOverscrollY);

			// The pending sum is folded in so lastWrapperPosition equals the wrapper's current
			// visual offset.
			if (LastMove.UP.equals(lastMove)) {
				lastWrapperPosition = (int) (lastWrapperPosition - sum);
			}

			if (LastMove.DOWN.equals(lastMove)) {
				lastWrapperPosition = (int) (lastWrapperPosition + sum);
			}

			// The margin jumps back to the base top, and the animation starts at
			// lastWrapperPosition, so the wrapper appears to stay under the finger and slide up.
			if (wrapperLinearLayout.getLayoutParams() instanceof FrameLayout.LayoutParams) {
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
						screenHeight - wrapperLinearLayoutTopPostion, Gravity.TOP);
				params.topMargin = wrapperLinearLayoutTopPostion;
				wrapperLinearLayout.setLayoutParams(params);
			}

			if (wrapperLinearLayout.getLayoutParams() instanceof LinearLayout.LayoutParams) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
						screenHeight - wrapperLinearLayoutTopPostion);
				params.topMargin = wrapperLinearLayoutTopPostion;
				wrapperLinearLayout.setLayoutParams(params);
			}

			// For example, lastWrapperPosition 120 animates from +120 px to 0 over 200 ms.
			TranslateAnimation anim = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
					Animation.ABSOLUTE, lastWrapperPosition, Animation.ABSOLUTE, 0);
			anim.setDuration(200);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Until this runs, the status stays OVERSCROLLING and the fake state keeps its
					// values.
					lastWrapperPosition = 0;
					sum = 0;
					OverScrollListView.this.overScrollMoveStatus = OverScrollMoveStatus.IDLE;
					lastRawY = Float.MIN_VALUE;
					isInMotion = false;
					fakeOverscrollY = 0;

					if (getTouchViewListenerInfo().onTouchActionUpListeners.size() > 0) {
						for (OnTouchActionUpListener l : getTouchViewListenerInfo().onTouchActionUpListeners) {
							l.onOverScrollActionUp(OverScrollListView.this, upEvent);
						}
					}
					// Releases the copy obtained before the animation, once the last listener has
					// used it.
					upEvent.recycle();

				}
			});
			wrapperLinearLayout.startAnimation(anim);

		} else if (IsOverScrollWorks.NO.equals(isOverScrollWorks)) {
			if (LastMove.UP.equals(lastMove)) {
				lastWrapperPosition = (int) (lastWrapperPosition - sum);
			}

			if (LastMove.DOWN.equals(lastMove)) {
				lastWrapperPosition = (int) (lastWrapperPosition + sum);
			}

			if (wrapperLinearLayout.getLayoutParams() instanceof FrameLayout.LayoutParams) {
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
						screenHeight - wrapperLinearLayoutTopPostion, Gravity.TOP);
				params.topMargin = wrapperLinearLayoutTopPostion;
				wrapperLinearLayout.setLayoutParams(params);
			}

			if (wrapperLinearLayout.getLayoutParams() instanceof LinearLayout.LayoutParams) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
						screenHeight - wrapperLinearLayoutTopPostion);
				params.topMargin = wrapperLinearLayoutTopPostion;
				wrapperLinearLayout.setLayoutParams(params);
			}

			// Resets immediately; no up listeners are called on this path.
			lastWrapperPosition = 0;
			sum = 0;
			OverScrollListView.this.overScrollMoveStatus = OverScrollMoveStatus.IDLE;
			lastRawY = Float.MIN_VALUE;
			isInMotion = false;
			fakeOverscrollY = 0;
		} else {
			if (getTouchViewListenerInfo().onTouchActionUpListeners.size() > 0) {
				for (OnTouchActionUpListener l : getTouchViewListenerInfo().onTouchActionUpListeners) {
					l.onOverScrollActionUp(this, event);
				}
			}
		}
	}

	public OverScrollMoveStatus getOverScrollMoveStatus() {
		return overScrollMoveStatus;
	}

	/**
	 * Zero or negative while the list is pulled past its top: native scrollY, or the negated fake
	 * pull. Callers may also set it directly.
	 */
	private int overScrollDeflection;

	public void setOverScrollDeflection(int overScrollDeflection) {
		this.overScrollDeflection = overScrollDeflection;
	}

	public int getOverScrollDeflection() {
		return overScrollDeflection;
	}

	public int getMaxYOverscrollDistance() {
		return mMaxYOverscrollDistance;
	}

	public OverScrollRefreshStatus getOverScrollRefreshStatus() {
		return overScrollRefreshStatus;
	}

	public void setOverScrollRefreshStatus(OverScrollRefreshStatus overScrollRefreshStatus) {
		this.overScrollRefreshStatus = overScrollRefreshStatus;
	}

	static class OverScrollListViewListenerInfo {
		private OnOverScrollByListener onOverScrollByListener;
	}

	/**
	 * Lazily creates the holder, so a null listener check is enough when none has been set.
	 */
	OverScrollListViewListenerInfo getOverScrollListViewListenerInfo() {
		if (overScrollListViewListenerInfo != null) {
			return overScrollListViewListenerInfo;
		}
		overScrollListViewListenerInfo = new OverScrollListViewListenerInfo();
		return overScrollListViewListenerInfo;
	}

	public void setOnOverScrollByListener(OnOverScrollByListener l) {
		getOverScrollListViewListenerInfo().onOverScrollByListener = l;
	}

	public interface OnOverScrollByListener {
		/**
		 * Called with the vertical move distance while the list is pulled
		 * down past its top.
		 * 
		 * @param distance
		 * @return the result is ignored by OverScrollListView
		 */
		public boolean onCustomOverScrollBy(int distance);

		/**
		 * 
		 * 
		 * @return true if vertical overscroll should be bounded by
		 *         getMaxYOverscrollDistance(), false if the passed
		 *         maxOverScrollY should be used
		 */

		public boolean onOverScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
				int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent);
	}

	public void setScreenWidth(int width) {
		this.screenWidth = width;

	}

	public void setScreenHeight(int height) {
		this.screenHeight = height;
	}

	/**
	 * Without a wrapper, fake mode is never entered.
	 */
	public void setWrapperLinearLayout(LinearLayout wrapperLinearLayout) {
		this.wrapperLinearLayout = wrapperLinearLayout;
	}

	public void setWrapperLinearLayoutTopPostion(int position) {
		this.wrapperLinearLayoutTopPostion = position;
	}

}
