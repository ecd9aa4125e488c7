package com.daldanix.beem.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.daldanix.beem.ppg.R;
import com.daldanix.beem.utils.RecyclingBitmapDrawable;

/**
 * ImageView that tells RecyclingBitmapDrawable instances when they start and stop being displayed,
 * and hides a sibling loading spinner once an image is set.
 */
public class RecyclingImageView extends ImageView {
	
	public RecyclingImageView(Context context) {
		super(context);
	}

	public RecyclingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @see android.widget.ImageView#onDetachedFromWindow()
	 */
	@Override
	protected void onDetachedFromWindow() {
		// This has been detached from Window, so clear the drawable
		setImageDrawable(null);

		// The drawable was cleared above, so the old drawable has already been marked as not
		// displayed.
		super.onDetachedFromWindow();
	}

	/**
	 * width, height and resizeType are not used. With a ViewGroup parent this behaves as the
	 * one-argument overload; otherwise it only sets the drawable.
	 */
	public void setImageDrawableAndDisableLoadingImage(Drawable drawable, int width, int height,
			int resizeType) {
		if (getParent() instanceof ViewGroup) {
			setImageDrawableAndDisableLoadingImage(drawable);
		} else {
			// No parent group holding a spinner, so just set the drawable
			setImageDrawable(drawable);
		}
	}

	public void setImageDrawableAndDisableLoadingImage(Drawable drawable) {
		final ViewParent parent = getParent();
		if (parent instanceof ViewGroup) {
			ViewGroup parentView = ((ViewGroup) parent);
			if (parentView != null) {
				// The spinner is looked up by R.id.spinner anywhere under the parent. If there is
				// none, the child at index 1 (the second child) is used instead.
				View loadingSpinner = parentView.findViewById(R.id.spinner);
				if (loadingSpinner == null && parentView.getChildCount() > 0) {
					loadingSpinner = parentView.getChildAt(1);
				}
				// Only a ProgressBar is hidden, so another view at that index is left alone.
				// INVISIBLE keeps its layout space.
				if (loadingSpinner != null
						&& loadingSpinner instanceof ProgressBar) {
					loadingSpinner.setVisibility(View.INVISIBLE);
				}
			}
		}
		setImageDrawable(drawable);
	}

	/**
	 * Same spinner handling as the drawable overload, but sets a resource id.
	 */
	public void setImageResourceAndDisableLoadingImage(int resource) {

		final ViewParent parent = getParent();
		if (parent instanceof ViewGroup) {
			ViewGroup parentView = ((ViewGroup) parent);
			if (parentView != null) {
				View loadingSpinner = parentView.findViewById(R.id.spinner);
				if (loadingSpinner == null && parentView.getChildCount() > 0) {
					loadingSpinner = parentView.getChildAt(1);
				}
				if (loadingSpinner != null
						&& loadingSpinner instanceof ProgressBar) {
					loadingSpinner.setVisibility(View.INVISIBLE);
				}
			}
		}
		setImageResource(resource);
	}

	/**
	 * @see android.widget.ImageView#setImageDrawable(android.graphics.drawable.Drawable)
	 */
	@Override
	public void setImageDrawable(Drawable drawable) {
		// Keep hold of previous Drawable
		final Drawable previousDrawable = getDrawable();

		// Call super to set new Drawable
		super.setImageDrawable(drawable);

		// Notify new Drawable that it is being displayed
		notifyDrawable(drawable, true);

		// Notify old Drawable so it is no longer being displayed
		notifyDrawable(previousDrawable, false);
	}

	/**
	 * Notifies the drawable that it's displayed state has changed.
	 * 
	 * @param drawable
	 * @param isDisplayed
	 */
	private static void notifyDrawable(Drawable drawable,
			final boolean isDisplayed) {
		if (drawable instanceof RecyclingBitmapDrawable) {
			// The drawable is a RecyclingBitmapDrawable, so notify it
			((RecyclingBitmapDrawable) drawable).setIsDisplayed(isDisplayed);
		} else if (drawable instanceof LayerDrawable) {
			// The drawable is a LayerDrawable, so recurse on each layer
			LayerDrawable layerDrawable = (LayerDrawable) drawable;
			// Recursion reaches nested LayerDrawables. Drawables of any other type, and null, get
			// no notification.
			for (int i = 0, layerCount = layerDrawable.getNumberOfLayers(); i < layerCount; i++) {
				notifyDrawable(layerDrawable.getDrawable(i), isDisplayed);
			}
		}
	}

	/**
	 * Hides the spinner the same way as the drawable and resource setters before handing the
	 * bitmap to ImageView.
	 */
	@Override
	public void setImageBitmap(Bitmap bm) {
		final ViewParent parent = getParent();
		if (parent instanceof ViewGroup) {
			ViewGroup parentView = ((ViewGroup) parent);
			if (parentView != null) {
				View loadingSpinner = parentView.findViewById(R.id.spinner);
				if (loadingSpinner == null && parentView.getChildCount() > 0) {
					loadingSpinner = parentView.getChildAt(1);
				}
				if (loadingSpinner != null
						&& loadingSpinner instanceof ProgressBar) {
					loadingSpinner.setVisibility(View.INVISIBLE);
				}
			}
		}
		super.setImageBitmap(bm);
	}
	
}
