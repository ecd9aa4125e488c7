// Stand-in for Plumillon's ChipView library (com.github.Plumillon:ChipView, JitPack), which no registry serves here:
// a ViewGroup that lays its chips out in rows, wrapping to a new row when the width is used up, and reports taps.
// Like the modified copy the app was built with, it also keeps a single selection (setSingleSelection,
// setCanDeselect, getSelectedChip, setSelectedChip).
package com.plumillonforge.android.chipview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class ChipView extends ViewGroup {
    private final ChipViewAdapter mAdapter;
    private final int mSpacing;
    private OnChipClickListener mOnChipClickListener;
    private boolean mSingleSelection;
    private boolean mCanDeselect;
    private Chip mSelectedChip;

    public ChipView(Context context) {
        this(context, null);
    }

    public ChipView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChipView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mAdapter = new ChipViewAdapter(this);
        mSpacing = ChipViewAdapter.dp(context, 4);
    }

    public ChipViewAdapter getAdapter() {
        return mAdapter;
    }

    /** Shows these chips (the list is copied). The selection is kept only if the new list holds it. */
    public void setChipList(List<Chip> chipList) {
        mAdapter.setChipList(chipList);
        if (mSelectedChip != null && !mAdapter.getChipList().contains(mSelectedChip)) {
            mSelectedChip = null;
        }
        mAdapter.notifyUpdate();
    }

    public void remove(Chip chip) {
        mAdapter.getChipList().remove(chip);
        if (chip == mSelectedChip) {
            mSelectedChip = null;
        }
        mAdapter.notifyUpdate();
    }

    /** Takes effect at the next update (setChipList, remove or getAdapter().notifyUpdate()). */
    public void setChipLayoutRes(int layoutRes) {
        mAdapter.setChipLayoutRes(layoutRes);
    }

    public void setChipBackgroundColorSelected(int color) {
        mAdapter.setBackgroundColorSelected(color);
        mAdapter.notifyUpdate();
    }

    public void setOnChipClickListener(OnChipClickListener listener) {
        mOnChipClickListener = listener;
    }

    /** With single selection on, a tap selects the tapped chip in place of the one selected before. */
    public void setSingleSelection(boolean singleSelection) {
        mSingleSelection = singleSelection;
    }

    /** With single selection on, a tap on the selected chip deselects it. */
    public void setCanDeselect(boolean canDeselect) {
        mCanDeselect = canDeselect;
    }

    public Chip getSelectedChip() {
        return mSelectedChip;
    }

    public void setSelectedChip(Chip chip) {
        mSelectedChip = chip;
        mAdapter.notifyUpdate();
    }

    void refresh() {
        removeAllViews();
        for (final Chip chip : mAdapter.getChipList()) {
            View view = mAdapter.getView(this, chip, chip == mSelectedChip);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onChipClick(chip);
                }
            });
            addView(view);
        }
    }

    private void onChipClick(Chip chip) {
        if (mSingleSelection) {
            if (chip != mSelectedChip) {
                mSelectedChip = chip;
            } else if (mCanDeselect) {
                mSelectedChip = null;
            }
            mAdapter.notifyUpdate();
        }
        if (mOnChipClickListener != null) {
            mOnChipClickListener.onChipClick(chip);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                measureChild(child, widthMeasureSpec, unspecified);
            }
        }
        int maxRight = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec) - getPaddingRight();
        int[] size = placeRows(maxRight, false);
        setMeasuredDimension(resolveSize(size[0] + getPaddingRight(), widthMeasureSpec),
                resolveSize(size[1] + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        placeRows(r - l - getPaddingRight(), true);
    }

    /**
     * Walks the chips left to right, starting a new row when a chip would pass maxRight, and lays them out if
     * asked. Returns the right edge of the widest row and the bottom of the last row.
     */
    private int[] placeRows(int maxRight, boolean layout) {
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int rowHeight = 0;
        int right = x;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            if (x > getPaddingLeft() && x + width > maxRight) {
                x = getPaddingLeft();
                y += rowHeight + mSpacing;
                rowHeight = 0;
            }
            if (layout) {
                child.layout(x, y, x + width, y + height);
            }
            right = Math.max(right, x + width);
            rowHeight = Math.max(rowHeight, height);
            x += width + mSpacing;
        }
        return new int[]{right, y + rowHeight};
    }
}
