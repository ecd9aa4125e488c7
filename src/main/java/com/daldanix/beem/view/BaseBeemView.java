package com.daldanix.beem.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A View that draws itself with one Paint and keeps its current size for the drawing code.
 */
public class BaseBeemView extends View {

	private final Paint paint = new Paint();
	private int w;
	private int h;

	public BaseBeemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public BaseBeemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaseBeemView(Context context) {
		super(context);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		this.w = w;
		this.h = h;
		super.onSizeChanged(w, h, oldw, oldh);
	}

	public Paint getPaint() {
		return paint;
	}

	public int getW() {
		return w;
	}

	public int getH() {
		return h;
	}
}
