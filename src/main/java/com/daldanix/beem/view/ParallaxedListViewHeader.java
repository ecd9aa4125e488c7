/*
 * Shifts a header view vertically through a weak reference, so the header is not kept alive by
 * this object. setOffset uses setTranslationY when Utils.hasHoneycomb() is true, and otherwise a
 * filled, zero-length TranslateAnimation.
 */
package com.daldanix.beem.view;

import android.view.View;
import android.view.animation.TranslateAnimation;

import com.daldanix.beem.utils.Utils;

import java.lang.ref.WeakReference;

public class ParallaxedListViewHeader {

	protected WeakReference<View> view;
	protected int lastOffset = 0;

	public ParallaxedListViewHeader(View v) {
		view = new WeakReference<View>(v);
	}

	public boolean is(View v) {
		return null != v && null != view && null != view.get()
				&& view.get().equals(v);
	}

	public void setOffset(float offset) {
		View v = view.get();
		if (null != v) {
			if (Utils.hasHoneycomb()) {
				v.setTranslationY(offset);
			} else {
				translatePreICS(v, offset);
			}
		}
	}

	protected void translatePreICS(View v, float offset) {
		// Start and end Y are equal and fill-after keeps the result, so the view stays at the
		// offset.
		TranslateAnimation anim = new TranslateAnimation(0, 0, offset, offset);
		anim.setDuration(0);
		anim.setFillAfter(true);
		v.setAnimation(anim);
		anim.start();
	}

	public void setView(View v) {
		view = new WeakReference<View>(v);
	}

}
